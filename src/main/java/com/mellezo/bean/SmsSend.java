/*
 * Sends one text message through Client.mt and returns a response string built by GetError. The mt
 * result picks one of two responses, and any exception's message becomes the response instead.
 */
package com.mellezo.bean;

import com.mellezo.util.Client;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***
 * 短信发送
 * 
 */
public class SmsSend {

	private static final Log logger = LogFactory.getLog(SmsSend.class);

	/**
	 * Static, so every call overwrites it for all instances.
	 */
	private static boolean _Debugger = true;

	public String sendMessage(String requestParams, HttpSession session, String clazz, String appTitle, String UITYPE, String sobjSTr, boolean _DebuggerAll) {
		String xml = "";
		String content = "";
		try {
			_Debugger = _DebuggerAll;
			
			String sn = "";
			String pwd = ""; 		
			Client client = new Client(sn, pwd);
			
			if (content.indexOf("") >= 0) {
				content = content.replace("", "");
			}
			if (content.indexOf("") >= 0) {
				content = content.replace("", "");
			}
			if (content.indexOf("") >= 0) {
				content = content.replace("", "");
			}
			
			String result_mt = client.mt(
				"",
				content,
				"",
				"",
				"");
			if (!result_mt.startsWith("") && !result_mt.equals("")) {
				System.out.print("" + result_mt);
				xml = GetError("", "", appTitle);
			} else {
				// This branch also logs the raw mt result at error level and puts it into the
				// response text.
				logger.error(sobjSTr + ""+ result_mt); // 记录Error日志
				xml = GetError("" + result_mt + "", "", appTitle);
			}
			
		} catch (Exception e) {
			// getMessage may be null here. The stack trace goes to standard error.
			xml = GetError(e.getMessage(), "", appTitle);
	
			e.printStackTrace();
		}

		return xml;
	}

	private String GetError(String sDsc, String lNum, String sScr) {
		String TempStr = "" + sDsc + "" + lNum + "" + sScr + "";
		return TempStr;
	}
}
