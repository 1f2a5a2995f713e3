/*
 * Builds a page's XML element. A data provider class is loaded by name and fills a map, a
 * FreeMarker template renders that map to XML text, and dom4j parses the text into the returned
 * root element. getDataXml runs these steps in order and stops at the first one that fails,
 * answering with an error element from GetError rather than throwing.
 */
package com.mellezo.bean;

import com.mellezo.util.FormatTool;

import com.mellezo.interFace.base.ICDIVData;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class CDIVBean {

	private static final Log logger = LogFactory.getLog(CDIVBean.class);
	private static final String XMLPath = "WEB-INF/classes/com/mellezo/config/UIXml/";
	/**
	 * Static, so one value is shared by every caller and thread. Each getDataXml call overwrites
	 * it with _DebuggerAll, and it decides whether the rendered XML is logged.
	 */
	private static boolean _Debugger = true;

	/**
	 * 生成预览页面bean
	 * 
	 * @param requestParams
	 * @param session
	 * @param clazz
	 * @param appTitle
	 * @param UITYPE
	 * @param sobjSTr
	 * @param _DebuggerAll
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public Element getDataXml(String requestParams, HttpSession session,
			String clazz, String appTitle, String UITYPE, String sobjSTr,
			boolean _DebuggerAll) {

		Element oElem = null;
		Document oDoc = null;
		Boolean runFlag = true;
		ServletContext context = session.getServletContext();
		HashMap<String, Object> data = null;
		try {
			_Debugger = _DebuggerAll;

			// 生成接口类名称
			clazz = "com.mellezo.interFace.CDIV." + clazz;
			ICDIVData cdivdata = null;
			try {
				// clazz is resolved inside com.mellezo.interFace.CDIV, so "Foo" loads
				// com.mellezo.interFace.CDIV.Foo through its no-argument constructor. A class that
				// does not implement ICDIVData throws ClassCastException, which is left to the
				// outer catch.
				cdivdata = (ICDIVData) Class.forName(clazz).newInstance();
			} catch (InstantiationException e) {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle));
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			} catch (IllegalAccessException e) {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle));
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			} catch (ClassNotFoundException e) {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle));
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			}
			// cdivdata is still null after a failed load, so the error element is returned before
			// cdivdata is used.
			if (!runFlag) {
				return oElem;
			}
			// 取数据
			try {
				data = cdivdata.getDataXml(requestParams, session, appTitle,
						UITYPE, sobjSTr, _DebuggerAll);
			} catch (UnsupportedEncodingException e) {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle));
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			}

			if (runFlag) {
				// 获取模板文本
				Configuration mark = new Configuration();
				// A new Configuration on each call means the template is read again from the UIXml
				// folder under the web root every time. GBK is the encoding set for Locale.CHINA,
				// the locale requested below.
				mark.setDirectoryForTemplateLoading(new File(context
						.getRealPath("/") + XMLPath));
				mark.clearTemplateCache();
				mark.setEncoding(Locale.CHINA, "GBK");
				Template tp = null;
				try {
					// UITYPE names the template, so "LIST" reads LIST.ftl. A missing file ends the
					// call at once with an error element.
					tp = mark.getTemplate(UITYPE + ".ftl", Locale.CHINA);
				} catch (IOException e) {
					oDoc = DocumentHelper.parseText(GetError(e.getMessage(),
							"1", appTitle));
					oElem = oDoc.getRootElement();
					logger.error(sobjSTr + e.getMessage());
					return oElem;
				}
				// 模板生成XML
				StringWriter sw = new StringWriter();
				try {
					tp.process(data, sw);
					sw.flush();
					String xml = sw.toString();
					if (_Debugger) {
						logger.info(sobjSTr + ">>>>>>>>>>" + xml);
					}
					// The rendered text must be well-formed XML; otherwise the DocumentException
					// reaches the outer catch.
					oDoc = DocumentHelper.parseText(xml);
					oElem = oDoc.getRootElement();

				} catch (TemplateException e) {
					oDoc = DocumentHelper.parseText(GetError(e.getMessage(),
							"1", appTitle));
					oElem = oDoc.getRootElement();
					logger.error(sobjSTr + e.getMessage());
				} catch (IOException e) {
					oDoc = DocumentHelper.parseText(GetError(e.getMessage(),
							"1", appTitle));
					oElem = oDoc.getRootElement();
					logger.error(sobjSTr + e.getMessage());
				} finally {
					try {
						sw.close();
					} catch (IOException e) {
					}
				}
			}
		} catch (Exception e) {
			oElem = null;
			oDoc = null;
			try {
				// If this error text cannot itself be parsed, null is returned.
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle));
				oElem = oDoc.getRootElement();
			} catch (DocumentException e1) {
				e1.printStackTrace();
			}
			runFlag = false;
		}

		return oElem;
	}

	/**
	 * 返回错误消息
	 * 
	 * @param sDsc
	 * @param lNum
	 * @param sScr
	 * @return
	 */
	private String GetError(String sDsc, String lNum, String sScr) {
		// Only the description passes through FormatTool.toXmlAttr. lNum and sScr go into the
		// single-quoted attributes unchanged, so "1" and "T" give NUM='1' SCR='T'.
		sDsc = FormatTool.toXmlAttr(sDsc);
		String TempStr = "<APP><ERR DSC='" + sDsc + "' NUM='" + lNum
				+ "' SCR='" + sScr + "'></ERR></APP>";
		return TempStr;
	}

}
