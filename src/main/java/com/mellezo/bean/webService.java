/*
 * Calls a remote service described in the request and returns its reply as text. The fifth
 * '*'-separated field of requestParams holds "url$method$arg...", with '@' written for '&'. The
 * call is first made through an XFire Client with zero to four string arguments. If that throws,
 * the URL is requested by an HTTP POST with an empty body and the UTF-8 reply is returned; if both
 * fail, "" is returned.
 */
package com.mellezo.bean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.xfire.client.Client;

public class webService {
	private static final Log logger = LogFactory.getLog(webService.class);

	/****
	 * 取得web服务内容
	 */
	public String getWebService(String requestParams, String appTitle, HttpSession session, String sobjSTr,
			boolean _DebuggerAll) {
		String tempPama = "";
		String returnstr = "";

		/***** 参数处理 *****/
		String[] fields = requestParams.split("\\*");
		// With fewer than five fields tempPama stays "", so the URL is empty and both attempts
		// fail.
		if (fields.length >= 5) {
			// 参数
			tempPama = fields[4];
		}

		tempPama = this.replace(tempPama, "@", "&");
		if (_DebuggerAll)
			logger.info(sobjSTr + "tempPama=" + tempPama);
		String sUrl = "";
		String sMethod = "";
		Object[] sPama;
		String[] parts = tempPama.split("\\$");
		sUrl = parts[0];
		sMethod = parts.length > 1 ? parts[1] : "";
		sPama = null;
		// Only two to six parts produce an argument array; any other count leaves sPama null.
		if (parts.length == 2) {
			sPama = new Object[0];
		} else if (parts.length == 3) {
			sPama = new Object[] { parts[2] };
		} else if (parts.length == 4) {
			sPama = new Object[] { parts[2], parts[3] };
		} else if (parts.length == 5) {
			sPama = new Object[] { parts[2], parts[3], parts[4] };
		} else if (parts.length == 6) {
			sPama = new Object[] { parts[2], parts[3], parts[4], parts[5] };
		}
		Client client = null;
		try {
			client = new Client(new URL(sUrl));
			Object[] result = client.invoke(sMethod, sPama);
			// A non-String first result throws ClassCastException, and so also falls through to
			// the HTTP attempt.
			returnstr = (String) result[0];
			logger.info("webservice-return=" + returnstr);
		} catch (Exception e) {
			if (_DebuggerAll)
				logger.info(sobjSTr + "开始HttpURLConnection");
			// Spaces are encoded as %20 only for this fallback.
			sUrl = this.replace(sUrl, " ", "%20");
			try {
				URL url = new URL(sUrl);
				HttpURLConnection connect = (HttpURLConnection) url.openConnection();
				connect.setRequestMethod("POST");
				// 设置是否从HttpURLConnection输入，默认值为:true
				connect.setDoInput(true);

				// 设置是否向HttpURLConnection输出，默认值为:false
				connect.setDoOutput(true);

				connect.connect();
				// 向服务器写数据
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(connect.getOutputStream(), "GBK"));
				out.write("");
				out.flush();
				out.close();
				// 读取服务器返回值
				InputStream oIns = connect.getInputStream();
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(oIns, "utf-8"));
				StringBuffer temp = new StringBuffer();
				String line = bufferedReader.readLine();
				while (line != null) {
					// Every line, the last included, ends in "\r\n": a reply "a\nb" becomes
					// "a\r\nb\r\n".
					temp.append(line).append("\r\n");
					line = bufferedReader.readLine();
				}
				bufferedReader.close();
				returnstr = temp.toString();
				logger.info(sobjSTr + "返回=" + returnstr);
				return returnstr;
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}
		return returnstr;
	}

	/**
	 * Literal replace-all from left to right; a null or empty strFrom returns strSource unchanged.
	 */
	private String replace(String strSource, String strFrom, String strTo) {

		if (strFrom == null || strFrom.equals("")) {
			return strSource;
		}
		String strDest = "";

		int intFromLen = strFrom.length();
		int intPos;

		while ((intPos = strSource.indexOf(strFrom)) != -1) {

			strDest = strDest + strSource.substring(0, intPos);
			strDest = strDest + strTo;
			strSource = strSource.substring(intPos + intFromLen);
		}

		strDest = strDest + strSource;

		return strDest;

	}
}
