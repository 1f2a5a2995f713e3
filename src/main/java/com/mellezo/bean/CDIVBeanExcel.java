/*
 * Handles CSV export and import. getDataXml renders a provider's map through the UITYPE_EXCEL.ftl
 * template, writes the text to a CSV file under tempfile/excel/ in the web root, and returns
 * brace-style text whose DSC holds that relative path. saveDataXml reads an uploaded
 * comma-separated file line by line, turns each data row into a D1..Dn map and passes it to
 * CDIVBeanJsonEx for saving, stopping at a row whose chosen check column is empty. Both methods
 * answer with GetError text, which is not XML.
 */
package com.mellezo.bean;

import com.mellezo.interFace.base.ICDIVData;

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

public class CDIVBeanExcel {

	private static final Log logger = LogFactory.getLog(CDIVBeanExcel.class);
	private static final String XMLPath = "WEB-INF/classes/com/mellezo/config/UIXml/";
	/**
	 * Export folder relative to the web root. It appears both in the file written and in the path
	 * returned to the caller.
	 */
	private static final String XMLPath1 = "tempfile/excel/";
	private static boolean _Debugger = true;

	public String getDataXml(String requestParams, HttpSession session,
			String clazz, String appTitle, String UITYPE, String sobjSTr,
			boolean _DebuggerAll) {

		Element oElem = null;
		Document oDoc = null;
		Boolean runFlag = true;
		String xml = "";
		ServletContext context = session.getServletContext();
		HashMap<String, Object> data = null;
		try {
			_Debugger = _DebuggerAll;

			// 生成接口类名称
			clazz = "com.mellezo.interFace.CDIV." + clazz;
			ICDIVData cdivdata = null;
			try {
				cdivdata = (ICDIVData) Class.forName(clazz).newInstance();
			} catch (InstantiationException e) {
				// xml is set before the parse because the outer catch keeps xml unchanged for a
				// DocumentException, so this error text is what gets returned.
				xml = GetError(e.getMessage(), "1", appTitle);
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle));
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			} catch (IllegalAccessException e) {
				xml = GetError(e.getMessage(), "1", appTitle);
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle));
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			} catch (ClassNotFoundException e) {
				xml = GetError(e.getMessage(), "1", appTitle);
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle));
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			}
			// 取数据
			try {
				data = cdivdata.getDataXml(requestParams, session, appTitle,
						UITYPE, sobjSTr, _DebuggerAll);
			} catch (UnsupportedEncodingException e) {
				xml = GetError(e.getMessage(), "1", appTitle);
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle));
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			}

			if (runFlag) {
				// 获取模板文本
				Configuration mark = new Configuration();
				mark.setDirectoryForTemplateLoading(new File(context
						.getRealPath("/") + XMLPath));
				mark.clearTemplateCache();
				mark.setEncoding(Locale.CHINA, "GBK");
				Template tp = null;
				try {
					tp = mark.getTemplate(UITYPE + "_EXCEL.ftl", Locale.CHINA);

					// 模板生成CSV文本
					StringWriter sw = new StringWriter();
					tp.process(data, sw);
					sw.flush();
					xml = sw.toString();

					// 写入临时CSV文件，返回其相对路径
					Long id = new Date().getTime();
					String tempstr = context.getRealPath("/") + XMLPath1
							+ id.toString() + UITYPE + ".csv";
					BufferedWriter w = new BufferedWriter(new FileWriter(
							tempstr));
					try {
						w.write(xml);

						w.flush();
					} finally {
						w.close();
					}
					// On success DSC carries the relative path with NUM '0', e.g.
					// {DSC:'tempfile/excel/12345LIST.csv',NUM:'0',SCR:'T'} for appTitle "T".
					xml = GetError(XMLPath1 + id.toString() + UITYPE + ".csv",
							"0", appTitle);

				} catch (IOException e) {
					xml = GetError(e.getMessage(), "1", appTitle);
					oDoc = DocumentHelper.parseText(GetError(e.getMessage(),
							"1", appTitle));
					oElem = oDoc.getRootElement();
					logger.error(sobjSTr + e.getMessage());
				}
			}
		} catch (Exception e) {
			// the catches above answer first; their error text is no XML, so it fails to parse here
			if (!(e instanceof DocumentException)) {
				// Failures other than a parse, such as an error from the provider, replace xml
				// with their own message.
				xml = GetError(e.getMessage(), "1", appTitle);
			}
			oElem = null;
			oDoc = null;
			try {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle));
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
	 * 读取文件
	 * 
	 * @param requestParams
	 * @param session
	 * @param clazz
	 * @param appTitle
	 * @param UITYPE
	 * @param sobjSTr
	 * @param _DebuggerAll
	 */
	public String saveDataXml(String requestParams, HttpSession session,
			String clazz, String appTitle, String UITYPE, String sobjSTr,
			boolean _DebuggerAll) {

		Element oElem = null;
		String xml = "";
		String s = "";
		ServletContext context = session.getServletContext();
		BufferedReader br = null;
		boolean rowFailed = false;
		try {
			_Debugger = _DebuggerAll;

			// 取客户端传过来的参数
			String[] d1 = requestParams.split("\\*");
			String tempPama = d1[4];// 取第五个参数
			String[] d3 = tempPama.split("\\$");// 分割第五个参数

			String filename = d3[0];// 文件名称
			String XMLPath2;// 本次导入的目录，不与其它请求共用
			// A value of 0 means that check is off.
			Integer col1 = 0, col2 = 0, col3 = 0;// 验证列
			if (d3.length > 1) {
				XMLPath2 = d3[1] + "/";
			} else {
				XMLPath2 = "fileUpload/";
			}
			if (d3.length > 2)
				col1 = Integer.parseInt(d3[2]);
			if (d3.length > 3)
				col2 = Integer.parseInt(d3[3]);
			if (d3.length > 4)
				col3 = Integer.parseInt(d3[4]);
			// 读文件
			String filePath = context.getRealPath("/") + XMLPath2 + filename;
			logger.info("开始导入：" + filePath);
			File rootDir = new File(context.getRealPath("/"));
			// Both the folder and the file name come from the request, so each is resolved against
			// its parent and rejected if it would land outside it.
			File baseDir = resolveInside(rootDir, XMLPath2);
			File importFile = resolveInside(baseDir, filename);
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(importFile), "gb2312"));
			logger.info("文件读取成功！");
			long loopi = 0;

			CDIVBeanJsonEx subjBean = new CDIVBeanJsonEx();
			// This default answer with NUM '0' is returned when the file has no data rows, or when
			// the first data row already fails a check.
			xml = GetError("处理成功！", "0", appTitle);
			HashMap<String, Object> DATAmap = new HashMap<String, Object>();
			int totallen = 0;
			logger.info("开始导入数据。。。");
			// 按行读取，第一行是表头
			while ((s = br.readLine()) != null) {
				logger.info("line" + (loopi + 1) + ":" + s);
				// 第一行得到有几列，以后每行都应该是该数列
				if (loopi == 0) {
					String[] d2 = s.split(",");
					totallen = d2.length;
					logger.info("列数:" + totallen);
				} else if (loopi > 0 && !s.trim().equals("")) {
					String[] d2 = s.split(",");
					// One map is reused for every row. It is cleared first so that values from a
					// longer previous row do not remain.
					DATAmap.clear();
					for (int i = 0; i < d2.length; i++) {
						String key = "D" + (i + 1);
						String value = d2[i];
						if (value == null)
							value = "";
						DATAmap.put(key, value);
					}
					// String.split drops trailing empty fields, and this loop restores them. With
					// header A,B,C,D, totallen is 4; the row x,,y, splits into three values,
					// giving D1=x, D2='', D3=y and a padded D4=''.
					for (int i = d2.length; i < totallen; i++) {
						String key = "D" + (i + 1);
						String value = "";
						DATAmap.put(key, value);
					}
					logger.info("数据组装完成...");
					// 指定的验证列（最多3个）出现空值时停止导入
					boolean check1 = false, check2 = false, check3 = false;
					if (col1 > 0) {
						String temp1 = (String) DATAmap.get("D" + col1);
						if (temp1.equals("")) {
							check1 = true;
						}
					}
					if (col2 > 0) {
						String temp1 = (String) DATAmap.get("D" + col2);
						if (temp1.equals("")) {
							check2 = true;
						}
					}
					if (col3 > 0) {
						String temp1 = (String) DATAmap.get("D" + col3);
						if (temp1.equals("")) {
							check3 = true;
						}
					}
					// An empty check column ends the whole import. Later rows are neither read nor
					// saved, and rows already passed to the save call are not undone here.
					if(check1||check2||check3){
						break;
					}
					// 以下为保存数据
					logger.info("数据保存中...");

					// Each row is saved through CDIVBeanJsonEx with the provider name COMMONEX and
					// the current DATAmap.
					String rowXml = subjBean.getDataXml(requestParams, session,
							"COMMONEX", appTitle, UITYPE, sobjSTr,
							_DebuggerAll, DATAmap);
					// the first failed row's answer stays the result, later rows do not hide it
					if (!rowFailed) {
						xml = rowXml;
					}
					// A row counts as successful only when its answer contains "code":"0".
					rowFailed = rowFailed || rowXml.indexOf("\"code\":\"0\"") < 0;

					logger.info("数据保存完成...");
				}
				loopi++;

			}
			logger.info("数据导入结束。");
			return xml;
		} catch (Exception e) {
			oElem = null;
			try {
				// The error text holds the exception message and the line that was being read when
				// it occurred.
				xml = GetError(e.getMessage() + "," + s, "1", appTitle);
				xml = oElem.asXML();
			} catch (Exception e1) {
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
	 * 返回错误消息
	 * 
	 * @param sDsc
	 * @param lNum
	 * @param sScr
	 * @return
	 */
	private String GetError(String sDsc, String lNum, String sScr) {
		String TempStr = "{DSC:'" + sDsc + "',NUM:'" + lNum + "',SCR:'" + sScr
				+ "'}";
		return TempStr;
	}

	/**
	 * 解析相对路径，要求结果位于指定目录之内
	 */
	private static File resolveInside(File base, String name)
			throws IOException {
		// Both paths are canonical, so '..' segments and symbolic links are resolved before they
		// are compared. The target must equal the base or start with the base plus a separator.
		// With base /app, the name ../etc resolves to /etc and is rejected, and /app2 does not
		// count as inside /app.
		String basePath = base.getCanonicalPath();
		File target = new File(base, name);
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath)
				&& !targetPath.startsWith(basePath.endsWith(File.separator)
						? basePath : basePath + File.separator)) {
			throw new IOException("文件路径无效：" + name);
		}
		return target;
	}

}
