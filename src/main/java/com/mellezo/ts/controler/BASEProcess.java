/*
 * Quartz job that runs the SuperProcess flow with its URLs read from the config keys "basectrl1",
 * "updatebasectrl" and "updatenexttime".
 */
package com.mellezo.ts.controler;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class BASEProcess extends SuperProcess {

	public BASEProcess() {
		setLog(BASEProcess.class);
		setSendUrl("basectrl1");
		setUpdateCtrlUrl("updatebasectrl");
		setUpdateNextTimeUrl("updatenexttime");
	}
	
	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
		super.execute(context);
	}
}
