package com.mellezo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.SmsGateway;
import standin.StandIns;

/** Starts the stand-ins of stubs/ once for all tests, on the ports the shipped settings name. */
public class TestSupport {
	static final File FTP = new File("target/test-standin/ftp");
	private static StandIns standIns;

	static synchronized StandIns standIns() throws Exception {
		if (standIns == null) {
			standIns = new StandIns().start(8090, new File("target/test-standin"));
		}
		return standIns;
	}

	static List<String> sms() throws Exception {
		// Copied under the list's own lock, so the snapshot cannot change while it is taken.
		synchronized (SmsGateway.received) {
			return new ArrayList<String>(SmsGateway.received);
		}
	}
}
