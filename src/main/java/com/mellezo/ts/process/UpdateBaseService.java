/*
 * Supplies shared helpers for Quartz update jobs: locating the web application from the jar that
 * holds CDIVUI, reading and writing single keys of update.properties, and POSTing a data= form
 * body. The constructor must run before the helpers are used, because it turns CONFIG_PATH into an
 * absolute path and sets the static projectRoot that subclasses read.
 */
package com.mellezo.ts.process;

import com.mellezo.bean.CDIVUI;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.quartz.Job;

public abstract class UpdateBaseService implements Job{

	protected String CONFIG_PATH = "/classes/com/mellezo/ts/res/update.properties";
	protected static final String CHARSET = "UTF-8";
	/**
	 * Static, so every construction of any subclass overwrites it with the same derived value.
	 */
	protected static String projectRoot;

	public UpdateBaseService() {
		String temp = getRealPath(CDIVUI.class);
		// Example: a location of /opt/app/WEB-INF/lib/tywl-api-1.0.jar becomes /opt/app/WEB-INF,
		// so CONFIG_PATH ends as /opt/app/WEB-INF/classes/com/mellezo/ts/res/update.properties and
		// projectRoot as /opt/app/.
		temp = temp.replace("/lib/tywl-api-1.0.jar", "");
		CONFIG_PATH = temp + CONFIG_PATH;
		System.out.println("CONFIG_PATH:" + CONFIG_PATH);

		projectRoot = temp.replaceAll("WEB-INF", "");
		System.out.println(projectRoot);
	}

	private String getRealPath(Class<?> clazz) {
		String url = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
		// 替换掉Windows路径前面的"/"标识，如 /C:/
		if (url.matches("/[A-Za-z]:/.*")) {
			url = url.replaceFirst("/", "");
		}
		return url;
	}
	public String getXmlContent(String nodeName) {
		String content = "";
		try {
				Properties pop=new Properties();
				FileInputStream fis=new FileInputStream(CONFIG_PATH);
				pop.load(fis);
				fis.close();
				// Yields null when the key is absent. It stays empty when the file cannot be read,
				// because the exception is caught.
				content = pop.getProperty(nodeName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}
	public void setXmlContent(String nodeName,String value) {

		try {
			Properties pop=new Properties();
			FileInputStream fis=new FileInputStream(CONFIG_PATH);
			pop.load(fis);
			fis.close();
			// The whole file is reloaded and rewritten for one key, so comments in it are dropped
			// and store adds a timestamp header line.
			pop.setProperty(nodeName,value);
			FileOutputStream fos = new FileOutputStream(CONFIG_PATH);
			pop.store(fos, "");
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String post(String webRoot,String data) {
		try {
			URL post = new URL(webRoot);
			HttpURLConnection conn = (HttpURLConnection)post.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setConnectTimeout(20000);
			conn.connect();

			//提交数据
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// writeBytes keeps only the low byte of each char, so data must be ASCII to arrive
			// intact.
			out.writeBytes("data="+data);
			out.flush();    //刷新
			out.close();

			//读取返回内容
			InputStreamReader isr = new InputStreamReader(conn.getInputStream(),CHARSET);
			char[] buffer = new char[1024];
			int len = -1;
			StringBuilder sb= new StringBuilder();
			while((len=isr.read(buffer))!=-1){
				sb.append(new String(buffer,0,len));
			}
			isr.close();
			conn.disconnect();//关闭连接

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Null signals any failure, including a connect that exceeds 20 seconds or an HTTP
			// error status.
			return null ;
		}
	}

}
