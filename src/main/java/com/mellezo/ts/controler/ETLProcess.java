/*
 * Runs the SuperProcess job flow with URLs read from the config keys "etlctrl1", "updateetlctrl"
 * and "updatenexttime".
 */
package com.mellezo.ts.controler;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ETLProcess extends SuperProcess {

	public ETLProcess() {
		setLog(ETLProcess.class);
		setSendUrl("etlctrl1");
		setUpdateCtrlUrl("updateetlctrl");
		setUpdateNextTimeUrl("updatenexttime");
	}
	
	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		super.execute(context);
	}
}
