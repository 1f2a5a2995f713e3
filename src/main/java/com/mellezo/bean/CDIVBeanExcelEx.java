/*
 * Exports and imports CSV data like CDIVBeanExcel2, but its results are XML. getDataXml loads an
 * ICDIVDataEx handler by reflection, passes it a caller-supplied row map, renders UITYPE_EXCEL.ftl
 * with the returned data and writes it as a CSV under tempfile/excel/. It returns APP/ERR XML that
 * names the file. saveDataXml reads a gb2312 CSV from fileUpload/, maps each data row to keys D1,
 * D2 and so on, and saves each row through CDIVBeanJsonEx without check columns. checkInRoot keeps
 * file paths under the web root, and GetError builds the XML that the parse steps read back.
 */
package com.mellezo.bean;

import com.mellezo.util.FormatTool;

import com.mellezo.interFace.base.ICDIVDataEx;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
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

/**
 * 数据导出导入逻辑处理
 * 
 */

public class CDIVBeanExcelEx{

	private static final Log logger = LogFactory.getLog(CDIVBeanExcelEx.class);
	/* 页面模板所在路径 */
	private static final String XMLPath = "WEB-INF/classes/com/mellezo/config/UIXml/";

	private static final String XMLPath1 = "tempfile/excel/";
	
	private static final String XMLPath2 = "fileUpload/";

	/**
	 * Static, so each call of either public method replaces the value for every instance.
	 */
	private static boolean _Debugger = true; // 是否开启调试模式输出日志

	/**
	 * 按模板生成CSV文件并返回文件路径
	 */
	@SuppressWarnings("unchecked")
	public String getDataXml(String requestParams, HttpSession session,
			String clazz, String appTitle, String UITYPE, String sobjSTr,
			boolean _DebuggerAll,HashMap<String, Object> DATAmap) {
		Element oElem = null;
		Document oDoc = null;
		Boolean runFlag = true;
		String xml ="";  

		ServletContext context = session.getServletContext();

		HashMap<String, Object> data = null;

		/* 处理业务请求start */
		try {
			_Debugger = _DebuggerAll;
			// Unlike CDIVBeanExcel2, the class name is used unchanged after the package prefix.
			clazz = "com.mellezo.interFace.CDIV." + clazz;
			ICDIVDataEx cdivdata = null;
			// 实例化业务处理类
			try {
				cdivdata = (ICDIVDataEx) Class.forName(clazz).newInstance();
			} catch (InstantiationException e) {
				// GetError returns well-formed XML here, so the parse succeeds and the early
				// return below hands the error back.
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle)); // 返回处理标识0 成功 1 失败
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			} catch (IllegalAccessException e) {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle)); // 返回处理标识0 成功 1 失败
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			} catch (ClassNotFoundException e) {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle)); // 返回处理标识0 成功 1 失败
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			}
			// Returns before any call on a handler that was never created.
			if (!runFlag) {
				return oElem.asXML();
			}
			// 获取业务逻辑处理后的数据
			try {
				// DATAmap is passed to the handler along with the request, so the handler can
				// build its data from one row.
				data = cdivdata.getDataXml(requestParams, session, appTitle,
						UITYPE, sobjSTr, _DebuggerAll,DATAmap); /* 处理业务请求 */
			} catch (UnsupportedEncodingException e) {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle)); // 返回处理标识0 成功 1 失败
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			}
			/* 获取界面模板XML串 start */
			if (runFlag) {
				// Templates are re-read on each call from a cleared cache and decoded as GBK.
				Configuration mark = new Configuration();
				mark.setDirectoryForTemplateLoading(new File(context
						.getRealPath("/")
						+ XMLPath));
				mark.clearTemplateCache();
				mark.setEncoding(Locale.CHINA, "GBK");
				Template tp = null;
				try {
					tp = mark.getTemplate(UITYPE + "_EXCEL.ftl", Locale.CHINA);
					StringWriter sw = new StringWriter();
					tp.process(data, sw);
					sw.flush();
					xml = sw.toString();
					// 创建CSV文件
					Long id = new Date().getTime();  											
					// tempstr 为文件完整路径
					String tempstr = checkInRoot(context.getRealPath("/"),
							context.getRealPath("/")+XMLPath1+id.toString()+UITYPE+".csv");
					// The name is the current time in milliseconds followed by UITYPE, e.g. 1000
					// and "ORDER" give tempfile/excel/1000ORDER.csv; FileWriter uses the platform
					// default charset.
					BufferedWriter w = new BufferedWriter(new FileWriter(tempstr));
					try {
						w.write(xml);
						w.flush();
					} finally {
						// Closing in finally releases the file handle even when the write throws.
						w.close();
					}
					// 将文件路径返回
					xml = GetError(XMLPath1+id.toString()+UITYPE+".csv", "0",
							appTitle); // 返回处理标识0 成功 1 失败
				} catch (IOException e) {
					// An IOException, including a path outside the web root from checkInRoot,
					// becomes the error XML that is returned.
					oDoc = DocumentHelper.parseText(GetError(e.getMessage(),
							"1", appTitle)); // 返回处理标识0 成功 1 失败
					oElem = oDoc.getRootElement();
					xml = oElem.asXML();
					logger.error(sobjSTr + e.getMessage());
				}
			}
		} catch (Exception e) {
			oElem = null;
			oDoc = null;
			try {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle)); // 返回处理标识0 成功 1 失败
				logger.error(sobjSTr + e.getMessage());
				oElem = oDoc.getRootElement();
			} catch (DocumentException e1) {
				e1.printStackTrace();
			}
			runFlag = false;
		}
		return xml;
	}
	
	/**
	 * 导入CSV文件数据
	 * 
	 */
	@SuppressWarnings("unchecked")
	public String saveDataXml(String requestParams, HttpSession session,
			String clazz, String appTitle, String UITYPE, String sobjSTr,
			boolean _DebuggerAll) {
		Element oElem = null;
		Document oDoc = null;
		String xml = "",s = "";

		ServletContext context = session.getServletContext();

		BufferedReader br = null;
		boolean rowFailed = false;

		/* 处理业务请求start */
		try {
			_Debugger = _DebuggerAll;

			// Only the part before the first '$' in the fifth '*'-separated field is used; the
			// folder is always fileUpload/.
			String[] d1 = requestParams.split("\\*");

			String tempPama = d1[4];

			String[] d3 = tempPama.split("\\$");

			String filename = d3[0];
				
			String filePath = checkInRoot(context.getRealPath("/")+XMLPath2, context
					.getRealPath("/")+XMLPath2+ filename);

			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(filePath), "gb2312"));
			long loopi = 0;
			CDIVBeanJsonEx subjBean = new CDIVBeanJsonEx();
			// This success XML stays the result when no data row is saved.
			oDoc = DocumentHelper.parseText(GetError("处理成功！", "0",
					appTitle)); // 返回处理标识0 成功 1 失败
			oElem = oDoc.getRootElement();
			xml = oElem.asXML();
			HashMap<String, Object> DATAmap = new HashMap<String, Object>();
			int totallen = 0;
			while ((s = br.readLine()) != null) {
				logger.info("line" + (loopi + 1) + ":" + s);
				// 获取标题
				if (loopi == 0) {
					// The header only sets the width used to pad short rows.
					String[] d2 = s.split(",");
					totallen = d2.length;
				}
				// 获取内容
				else if (loopi > 0 && !s.trim().isEmpty()) {
					// Trailing empty fields are dropped by split and restored as "" by the padding
					// loop below.
					String[] d2 = s.split(",");
					DATAmap.clear();
					for (int i = 0; i < d2.length; i++) {
						String key = "D" + (i + 1);
						String value = d2[i];
						if(value == null) value = "";
						DATAmap.put(key, value);
					}
					for (int i = d2.length; i < totallen; i++) {
						String key = "D" + (i + 1);
						String value = "";
						DATAmap.put(key, value);
					}
					//保存当前行数据
					String rowXml = subjBean.getDataXml(requestParams, session, "COMMONEX",
							appTitle, UITYPE, sobjSTr, _DebuggerAll, DATAmap);
					// the first failed row's answer stays the result, later rows do not hide it
					if (!rowFailed) {
						xml = rowXml;
					}
					// A row counts as failed when its answer lacks "code":"0"; from then on xml
					// keeps that first failed answer.
					rowFailed = rowFailed || rowXml.indexOf("\"code\":\"0\"") < 0;
				}
				loopi++;
			}
			return xml;
		} catch (Exception e) {
			oElem = null;
			oDoc = null;
			try {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle)); // 返回处理标识0 成功 1 失败
				logger.error(sobjSTr + e.getMessage());
				oElem = oDoc.getRootElement();
				// The exception message is turned into the returned error XML.
				xml = oElem.asXML();
			} catch (DocumentException e1) {
				e1.printStackTrace();
			}
		} finally {
			// the imported file is released whatever the outcome
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.error(sobjSTr + e.getMessage());
				}
			}
		}

		return xml;
	}
	
	/**
	 * Accepts a target whose canonical form equals the root or starts with the root plus a
	 * separator, and returns the path as given.
	 */
	private static String checkInRoot(String root, String path) throws IOException {
		String base = new File(root).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("文件路径无效");
		}
		return path;
	}

	private String GetError(String sDsc, String lNum, String sScr) {
		// The description passes through FormatTool.toXmlAttr before going into a single-quoted
		// attribute; NUM "0" marks success and "1" failure.
		sDsc = FormatTool.toXmlAttr(sDsc);
		String TempStr = "<APP><ERR DSC='" + sDsc + "' NUM='" + lNum
				+ "' SCR='" + sScr + "'></ERR></APP>";
		return TempStr;
	}
}
