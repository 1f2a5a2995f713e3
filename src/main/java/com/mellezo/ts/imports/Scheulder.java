/*
 * Entry point that builds a Quartz scheduler from the resource
 * com/mellezo/ts/res/quartz.properties and starts it; failures are printed, not rethrown.
 */
package com.mellezo.ts.imports;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

public class Scheulder {

	public static void start(SchedulerFactory oSFactory) {
		try {
			Scheduler oScheduler = oSFactory.getScheduler();
			oScheduler.start();
			// Only the local reference is dropped; the started scheduler keeps running.
			oScheduler = null;
		} catch (SchedulerException e) {
			e.printStackTrace();
		}

	}

	public static void main(String[] args) {
		try {
			SchedulerFactory oSF = new StdSchedulerFactory("com/mellezo/ts/res/quartz.properties");
			start(oSF);

		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}

}
