/*
 * Posts the fixed XML body <APP></APP> as UTF-8 to the URL configured under sysconfig5, key url,
 * on each Quartz firing, and logs the complete reply. The constructor supplies SendUrl and execute
 * uses it. A static flag shared across instances marks a run in progress: it makes an overlapping
 * call return immediately, and finally restores it whatever happens.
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
public class ProcessDataService5 implements Job{
	private static Log log = LogFactory.getLog(ProcessDataService5.class);
	private String SendUrl = "";
	private static boolean flag = true;
	/**
	 * Runs once per firing under Quartz's default job factory. The lookup is skipped while flag is
	 * false, which leaves SendUrl empty.
	 */
	public ProcessDataService5(){
		if (flag) {
			ConnectionProducer connP = new ConnectionProducer();
			SendUrl = connP.getConfig("sysconfig5", "url");
		}
	}
	public void execute(JobExecutionContext context) throws JobExecutionException {
		if(!flag) {
			return;
		}
		// Cleared before the try, so that only the finally block sets it true again; that block is
		// reached on success and on any exception.
		flag = false;
		try {
			//以下为向其它系统传数据操作
			URL url = new URL(SendUrl);
			HttpURLConnection connect = (HttpURLConnection)url.openConnection();
			connect.setRequestMethod("POST");
			connect.setDoInput(true);
			connect.setDoOutput(true);
			connect.connect();
			// 创建输出流，向外发送请求参数
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					connect.getOutputStream(), "UTF-8"));


			out.write("<APP></APP>");
			out.flush();
			// Closing the writer closes the connection's output stream, which ends the request
			// body before the reply is read.
			out.close();
			// 流的获得：
			InputStream oIns = connect.getInputStream();

			String text = IOUtils.toString(oIns, "UTF-8");
			oIns.close();
			connect.disconnect();
			ConnectionProducer.logInfo(log, "ProcessDataService5:return-->>>" + text);
			flag = true;
		} catch (Exception e) {
			// No JobExecutionException is thrown, so Quartz records the run as finished even when
			// the post failed.
			ConnectionProducer.logError(log, "ProcessDataService5:" + e.getMessage());
		}finally{
			flag = true;
		}
	}
	
	private Document getDocument(InputStream oIns) {
		SAXReader oReader = new SAXReader();
		Document oDoc = null;

		try {
			oDoc = oReader.read(oIns);
		} catch (DocumentException e) {
			System.out.println("QueryService Servlet: createXmlDocument: " + e.toString());
		}

		return oDoc;
	}
}
