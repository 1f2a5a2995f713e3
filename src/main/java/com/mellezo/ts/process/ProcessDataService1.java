/*
 * Quartz job that POSTs the fixed body <APP></APP> to the URL stored under config key "sysconfig1"
 * and logs the whole UTF-8 reply. The static flag is shared by every instance of this class:
 * execute clears it during the post and restores it in finally, and a run that finds it false
 * returns at once. Errors are logged through ConnectionProducer and not rethrown, so Quartz
 * records each run as finished.
 */
package com.mellezo.ts.process;

import com.mellezo.ts.util.ConnectionProducer;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

// one run at a time: a trigger that fires while the last run still posts waits for it
@DisallowConcurrentExecution
public class ProcessDataService1 implements Job {
	private static Log log = LogFactory.getLog(ProcessDataService1.class);

	private String SendUrl = "";

	private static boolean flag = true;

	/**
	 * The URL is looked up only while flag is true; otherwise SendUrl keeps its empty default.
	 */
	public ProcessDataService1() {
		if (flag) {
			ConnectionProducer connP = new ConnectionProducer();
			SendUrl = connP.getConfig("sysconfig1", "url");
		}
	}

	public void execute(JobExecutionContext context) throws JobExecutionException {
		if (flag == false) {
			return;
		}
		flag = false;
		try {

			URL url = new URL(SendUrl);
			HttpURLConnection connect = (HttpURLConnection) url.openConnection();
			connect.setRequestMethod("POST");
			connect.setDoInput(true);
			connect.setDoOutput(true);
			connect.connect();
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(connect.getOutputStream(), "UTF-8"));
			out.write("<APP></APP>");
			out.flush();
			out.close();

			// getInputStream raises IOException for HTTP error statuses, which the catch below
			// logs.
			InputStream oIns = connect.getInputStream();

			String text = IOUtils.toString(oIns, "UTF-8");
			oIns.close();
			connect.disconnect();

			ConnectionProducer.logInfo(log, "ProcessDataService1:return-->>>" + text);
			flag = true;
		} catch (Exception e) {
			ConnectionProducer.logError(log, "ProcessDataService1:" + e.getMessage());
			return;
		} finally {
			flag = true;
		}
	}

	/**
	 * Parses an XML stream with dom4j, printing the error and returning null on failure.
	 */
	@SuppressWarnings("unused")
	private Document getDocument(InputStream oIns) {
		SAXReader oReader = new SAXReader();
		try {
			Document oDocument = oReader.read(oIns);
			return oDocument;

		} catch (DocumentException e) {
			System.out.println("QueryService Servlet: createXmlDocument: " + e.toString());
			return null;
		}

	}

}
