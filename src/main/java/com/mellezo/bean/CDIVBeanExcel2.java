/*
 * Exports and imports CSV data for a web application. getDataXml loads a handler class by
 * reflection and asks it for a data map. It renders a FreeMarker template with that map, writes
 * the text as a gb2312 CSV file under the web root, and returns a brace string that names the file
 * or an error. saveDataXml reads an uploaded gb2312 CSV line by line, maps each data row to keys
 * D1, D2 and so on, and hands each row to CDIVBeanJsonEx for saving, stopping at the first row
 * whose check column is empty. Both methods keep file paths under the web root through checkInRoot
 * and report results through GetError's string.
 */
package com.mellezo.bean;

import com.mellezo.interFace.base.ICDIVData;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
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

public class CDIVBeanExcel2 {

	private static final Log logger = LogFactory.getLog(CDIVBeanExcel2.class);
	/* 页面模板所在路径 */
	private static final String XMLPath = "WEB-INF/classes/com/mellezo/config/UIXml/";

	/**
	 * Relative to the web root; this is the export folder used when the request gives no fileName.
	 */
	private static final String XMLPath1 = "tempfile/excel/";
	
	/**
	 * Static, so each call of either public method replaces the value for every instance.
	 */
	private static boolean _Debugger = true; // 是否开启调试模式输出日志

	/**
	 * 按模板生成CSV文件并返回文件路径
	 */
	
	public String getDataXml(String requestParams, HttpSession session,
			String clazz, String appTitle, String UITYPE, String sobjSTr,
			boolean _DebuggerAll, HttpServletRequest request) {
		Element oElem = null;
		Document oDoc = null;
		Boolean runFlag = true;
		String xml ="";  

		ServletContext context = session.getServletContext();

		HashMap<String, Object> data = null;

		// Every '2' in the name is removed, not only a trailing one: "Foo2" becomes "Foo" and
		// "A2B2" becomes "AB", and the package prefix is added next.
		clazz = clazz.replace("2", "");
		/* 处理业务请求start */
		try {
			_Debugger = _DebuggerAll;
			clazz = "com.mellezo.interFace.CDIV." + clazz;
			ICDIVData cdivdata = null;
			// 实例化业务处理类
			try {
				// The named class must have a no-argument constructor and implement ICDIVData; a
				// failure lands in one of the catches below or in the outer catch.
				cdivdata = (ICDIVData) Class.forName(clazz).newInstance();
			} catch (InstantiationException e) {
				// xml is set before parsing because GetError's brace string is not XML, so the
				// parse throws DocumentException and the outer catch keeps this message; each
				// catch below follows the same order.
				xml = GetError(e.getMessage(), "1", appTitle);
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle)); // 返回处理标识0 成功 1 失败
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			} catch (IllegalAccessException e) {
				xml = GetError(e.getMessage(), "1", appTitle);
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle)); // 返回处理标识0 成功 1 失败
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			} catch (ClassNotFoundException e) {
				xml = GetError(e.getMessage(), "1", appTitle);
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle)); // 返回处理标识0 成功 1 失败
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			}
			// 获取业务逻辑处理后的数据
			try {
				// Reached only after instantiation succeeded, because every catch above leaves the
				// try at its parse step.
				data = cdivdata.getDataXml(requestParams, session, appTitle,
						UITYPE, sobjSTr, _DebuggerAll); /* 处理业务请求 */
			} catch (UnsupportedEncodingException e) {
				xml = GetError(e.getMessage(), "1", appTitle);
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",
						appTitle)); // 返回处理标识0 成功 1 失败
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr + e.getMessage());
				runFlag = false;
			}
			/* 获取界面模板XML串 start */
			if (runFlag) {
				// A new Configuration with a cleared cache is built on each call, so template
				// files are re-read as gb2312 from the UIXml folder under the context's real path.
				Configuration mark = new Configuration();
				mark.setDirectoryForTemplateLoading(new File(context
						.getRealPath("/")
						+ XMLPath));
				mark.clearTemplateCache();
				mark.setEncoding(Locale.CHINA, "gb2312");
				Template tp = null;
				try {
					// The template name is UITYPE plus "_EXCEL.ftl", e.g. UITYPE "ORDER" loads
					// ORDER_EXCEL.ftl; a missing template raises IOException, which is handled
					// below.
					tp = mark.getTemplate(UITYPE + "_EXCEL.ftl", Locale.CHINA);
					StringWriter sw = new StringWriter();
					tp.process(data, sw);
					sw.flush();
					xml = sw.toString();
					logger.info("前台数据："+xml);
					// 创建CSV文件
					String fileName = request.getParameter("fileName");  
					SimpleDateFormat sdf 
                    = new SimpleDateFormat("yyyyMMddhhmm"); 
					String time = sdf.format(new Date());
					// A non-empty fileName is taken relative to the web root with ".csv" appended,
					// e.g. "out/list" becomes "out/list.csv"; otherwise a minute-stamped name
					// under XMLPath1 is used.
					fileName = ((fileName != null) && !"".equals(fileName)) ? fileName+".csv" :XMLPath1+time+".csv";
					// tempstr 为文件完整路径
					String tempstr = checkInRoot(context.getRealPath("/"),
							context.getRealPath("/")+ fileName);
					// checkInRoot throws IOException for a name that resolves outside the web
					// root, e.g. "../x", so nothing is written; the text is encoded as gb2312.
					OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(     
		                tempstr), "gb2312");    
					@SuppressWarnings("resource")
					BufferedWriter w = new BufferedWriter(out);
					w.write(xml);
					w.flush();
					w.close();
					// 将文件路径返回
					xml = GetError(fileName, "0",
							appTitle); // 返回处理标识0 成功 1 失败
				} catch (IOException e) {
					xml = GetError(e.getMessage(), "1", appTitle);
					oDoc = DocumentHelper.parseText(GetError(e.getMessage(),
							"1", appTitle)); // 返回处理标识0 成功 1 失败
					oElem = oDoc.getRootElement();
					logger.error(sobjSTr + e.getMessage());
				}
			}
		} catch (Exception e) {
			// the catches above answer first; their error text is no XML, so it fails to parse here
			if (!(e instanceof DocumentException)) {
				// A DocumentException here comes from one of the inner catches, whose xml already
				// holds the specific error, so only other exceptions replace it.
				xml = GetError(e.getMessage(), "1", appTitle);
			}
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
		// The result is a GetError brace string: NUM '0' with the relative file name on success,
		// NUM '1' with an exception message otherwise.
		return xml;
	}
	
	/**
	 * 导入CSV文件数据，col1 检查列1 col2检查列2 col3检查列3
	 * 
	 */
	
	public String saveDataXml(String requestParams, HttpSession session,
			String clazz, String appTitle, String UITYPE, String sobjSTr,
			boolean _DebuggerAll) {
		Element oElem = null;
		String xml = "",s = "";

		ServletContext context = session.getServletContext();

		BufferedReader br = null;
		boolean rowFailed = false;

		/* 处理业务请求start */
		try {
			_Debugger = _DebuggerAll;

			// requestParams is split on '*' and its fifth part split on '$' into file name,
			// optional folder and up to three 1-based check columns, e.g.
			// "a*b*c*d*list.csv$up$2$5" reads up/list.csv and checks D2 and D5; fewer than five
			// parts throws into the catch below.
			String[] d1 = requestParams.split("\\*");

			String tempPama = d1[4];

			String[] d3 = tempPama.split("\\$");

			String filename = d3[0];
			String XMLPath2;// 本次导入的目录，不与其它请求共用
			
			// A value of 0 turns the matching column check off.
			Integer col1 = 0;
			Integer col2 = 0;
			Integer col3 = 0;

			// 判断路径参数
			if(d3.length>1){
				XMLPath2 = d3[1]+"/";
			}else{
				// Without a folder part, the file is read from fileUpload/ under the web root.
				XMLPath2 = "fileUpload/";
			}	
			
			// 检查列
			if(d3.length>2){
				col1 = Integer.parseInt(d3[2]);
			}
			if(d3.length>3){
				col2 = Integer.parseInt(d3[3]);
			}
			if(d3.length>4){
				col3 = Integer.parseInt(d3[4]);
			}
				
			// The file must resolve inside the chosen folder, so a name such as "../x.csv" is
			// refused with IOException.
			String filePath = checkInRoot(context.getRealPath("/")+XMLPath2, context
					.getRealPath("/")+XMLPath2+ filename);
			logger.info("开始导入："+filePath);

			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(filePath), "gb2312"));
			logger.info("文件读取成功！");
			long loopi = 0;
			CDIVBeanJsonEx subjBean = new CDIVBeanJsonEx();
			// This stays the result when the file holds only a header or no data rows.
			xml = GetError("处理成功！", "0",
					appTitle); // 返回处理标识0 成功 1 失败
			// One map is cleared and refilled for each row and passed to the saver each time.
			HashMap<String, Object> DATAmap = new HashMap<String, Object>();
			int totallen = 0;
			logger.info("开始导入数据。。。");
			while ((s = br.readLine()) != null) {
				logger.info("line" + (loopi + 1) + ":" + s);
				// 获取标题
				if (loopi == 0) {
					// The header only fixes the column count used to pad later rows; its titles
					// are not used as keys.
					String[] d2 = s.split(",");
					totallen = d2.length;
					logger.info("列数:"+totallen);
				}
				// 获取内容
				else if (loopi > 0 && !s.trim().isEmpty()) {
					// String.split drops trailing empty fields, so "a,b,," gives two values under
					// a four-column header; the padding loop below adds D3 and D4 as "".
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
					logger.info("数据组装完成...");
					boolean check1 = false;
					boolean check2 = false;
					boolean check3 = false;
					
					// 检查空白列
					if (col1 > 0) {
						// An empty check column ends the whole import at this row: it and all
						// later rows are not saved, and rows saved earlier stay saved.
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
					if(check1 || check2 || check3){
						// 检查列为空时结束导入
						break;
					}
					logger.info("数据保存中...");
					// Each row is saved through CDIVBeanJsonEx under the fixed name "COMMONEX"; an
					// answer lacking the text "code":"0" counts as failed.
					String rowXml = subjBean.getDataXml(requestParams, session, "COMMONEX",
							appTitle, UITYPE, sobjSTr, _DebuggerAll, DATAmap);
					// the first failed row's answer stays the result, later rows do not hide it
					if (!rowFailed) {
						xml = rowXml;
					}
					// Example: rows answering ok, failed, ok leave xml as the second row's answer;
					// with no failure, xml is the last row's answer.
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
				// The last line read, s, is appended to the message so the failing row can be
				// found.
				xml = GetError(e.getMessage()+","+s, "1",
						appTitle);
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
	 * Canonicalises both paths, resolving "..", and accepts the target only if it equals the root
	 * or starts with the root plus a separator, so "/web/app2" does not pass as inside "/web/app";
	 * the path is returned as given.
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

	/**
	 * Builds single-quoted DSC, NUM and SCR values in braces; NUM "0" marks success and "1"
	 * failure, and sDsc is inserted as given.
	 */
	private String GetError(String sDsc, String lNum, String sScr) {
		String TempStr = "{DSC:'" + sDsc + "',NUM:'" + lNum + "',SCR:'" + sScr
				+ "'}";
		return TempStr;
	}
}
