/*
 * Loads a data provider by class name from package com.mellezo.interFace.CDIV, asks it for a data
 * map, and renders a FreeMarker template named after UITYPE from the UIXml folder under the web
 * application root. Before that final render, a marker inside UITYPE can pick one side task.
 * _CHART_ writes a chart XML file and records its path in the map. _SMSSEND_ sends one message per
 * row of "sets" and records dsc/code. _DOWNLOAD_ zips the uploaded files named in "sets" and
 * records the zip name. An IOException in these steps returns a short JSON-style error; other
 * failures leave the result as "".
 */
package com.mellezo.bean;

import com.mellezo.interFace.base.ICDIVData;
import com.mellezo.util.Client;
import com.mellezo.util.ZipCompress;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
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
import org.dom4j.io.OutputFormat;

public class CDIVBeanJson {
	private final static Log logger = LogFactory.getLog(CDIVBeanJson.class);

	/**
	 * These paths are relative to context.getRealPath("/"). They hold the .ftl templates, chart
	 * output, zip output and the uploaded files that a download may name.
	 */
	private static final String XMLPath="WEB-INF/classes/com/mellezo/config/UIXml/";
	private static final String XMLPath1="tempfile/chart/";
	private static final String XMLPath2="tempfile/download/";
	private static final String XMLPath3="uploads/";
	/**
	 * This field is static, so the _DebuggerAll value set by one call is what every instance sees
	 * until the next call changes it. It only gates info logging.
	 */
	private static boolean _Debugger=true;

	public String getDataXml(String requestParams,
			HttpSession session,
			String clazz,
			String appTitle,
			String UITYPE,
			String sobjSTr,
			boolean _DebuggerAll) {
		Element oElem = null;
		Document oDoc = null;
		Boolean runFlag = true;
		String xml="";
		String SMSsn = "YOUR_SMS_SN";
		String SMSpwd = "YOUR_SMS_PASSWORD";
		ServletContext context = session.getServletContext();
		HashMap<String, Object> data = null;
		try {
			_Debugger = _DebuggerAll;
			// Prefixing the package means the caller's name is only ever looked up inside
			// com.mellezo.interFace.CDIV.
			clazz = "com.mellezo.interFace.CDIV."+ clazz;
			ICDIVData cdivdata = null;
			try {
				// Each of the three reflective failures below turns runFlag off so nothing is
				// rendered. A loaded class that is not an ICDIVData fails the cast and ends in the
				// outer catch instead.
				cdivdata = (ICDIVData) Class.forName(clazz).newInstance();
			} catch (InstantiationException e) {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",appTitle));
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr+e.getMessage());
				runFlag=false;
			} catch (IllegalAccessException e) {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",appTitle));
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr+e.getMessage());
				runFlag=false;
			} catch (ClassNotFoundException e) {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",appTitle));
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr+e.getMessage());
				runFlag=false;
			}
			try {
				data = cdivdata.getDataXml(requestParams, session, appTitle, UITYPE, sobjSTr, _DebuggerAll);
			} catch (UnsupportedEncodingException e) {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",appTitle));
				oElem = oDoc.getRootElement();
				logger.error(sobjSTr+e.getMessage());
				runFlag=false;
			}

			if(runFlag){
				Configuration configuration = new Configuration();
				configuration.setDirectoryForTemplateLoading(new File(
					context.getRealPath("/")+ XMLPath));
				//清空 clearTemplateCache 方法
				configuration.clearTemplateCache();
				configuration.setEncoding(Locale.CHINA,"GBK");
				Template tp=null;
				try {
					// The markers are checked in order, so a UITYPE such as R_CHART__SMSSEND_ only
					// takes the chart branch. For R_CHART_ the chart template is
					// R_CHART__CHART.ftl and the final template is R_CHART_.ftl.
					if(UITYPE.indexOf("_CHART_")>=0){
						// render the chart template and store it as a temporary XML file
						if(_Debugger) logger.info(sobjSTr+"=====start chartfile====");
						tp= configuration.getTemplate(UITYPE+"_CHART.ftl", Locale.CHINA);
						if(_Debugger) logger.info(sobjSTr+"=====start charttemple====");
						StringWriter sw = new StringWriter();
						tp.process(data, sw);
						sw.flush();
						xml=sw.toString();
						Document document= DocumentHelper.parseText(xml);
						if(_Debugger) logger.info(sobjSTr+">>>>>>>>>>"+xml);
						// Four-space indent with new lines. The declared encoding matches the GBK
						// writer below, so the XML header agrees with the bytes written.
						OutputFormat format = new OutputFormat("    ",true);
						format.setEncoding("GBK");
						// The file name is the current millisecond count followed by UITYPE. With
						// 1234 and R_CHART_ that gives 1234R_CHART_.xml, stored in "chartpath"
						// relative to the web root.
						Long id=new Date().getTime();
						String tempstr=resolveInside(context.getRealPath("/")+ XMLPath1, id.toString()+UITYPE+".xml").getPath();
						data.put("chartpath", XMLPath1+id.toString()+UITYPE+".xml");
						OutputStream out = new FileOutputStream(tempstr);
						Writer wr = new OutputStreamWriter(out, "GBK");
						try {
							document.write(wr);
						} finally {
							wr.close();
							out.close();
						}
					}else if(UITYPE.indexOf("_SMSSEND_")>=0){
						Client client=new Client(SMSsn,SMSpwd);
						ArrayList<HashMap<String, Object>> data1=null;
						data1 =(ArrayList<HashMap<String, Object>>) data.get("sets");
						int sendflag=1;
						// A reply that is empty or starts with "-" counts as a failure and stops
						// the loop. Messages already sent stay sent.
						for(int i=0;i<data1.size();i++){
							String result_mt=client.mt(data1.get(i).get("d1").toString(), data1.get(i).get("d2").toString(),
									"", "", "");
							if(result_mt.startsWith("-")||result_mt.equals("")){
								logger.error(sobjSTr+"短信发送失败，返回值为："+result_mt);
								sendflag=0;
								break;
							}
						}
						// With an empty "sets" list nothing is sent and the outcome is code "0".
						if(sendflag==0){
							data.put("dsc", "发送失败");
							data.put("code", "1");
						}else{
							data.put("dsc", "发送成功");
							data.put("code", "0");
						}
					}else if(UITYPE.indexOf("_DOWNLOAD_")>=0){
						ArrayList<HashMap<String, Object>> data1=null;
						data1 =(ArrayList<HashMap<String, Object>>) data.get("sets");
						String []tempstr=new String[data1.size()];
						// Each d1 name must resolve inside uploads/. A name that escapes it throws
						// IOException, which returns the error JSON below.
						for(int i=0;i<data1.size();i++){
							tempstr[i]=resolveInside(context.getRealPath("/")+ XMLPath3, data1.get(i).get("d1").toString()).getPath();
						}
						ZipCompress ozip=new ZipCompress();
						data.put("filename",ozip.getZipFile(tempstr,context.getRealPath("/")+ XMLPath2));
					}
					// The final template is looked up for every UITYPE, including the ones that
					// ran a side task, so the side task's keys are visible to it.
					tp= configuration.getTemplate(UITYPE+".ftl", Locale.CHINA);
				} catch (IOException e) {
					oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",appTitle));
					oElem = oDoc.getRootElement();
					logger.error(sobjSTr+e.getMessage());
					// no template is rendered after a failed branch: the answer is the error
					return GetErrorJson(e.getMessage(), "1", appTitle);
				}
				StringWriter sw = new StringWriter();
				try {
					// On a template or write failure, xml is only assigned after a full render, so
					// it stays "".
					tp.process(data, sw);
					sw.flush();
					xml=sw.toString();
					if(_Debugger) logger.info(sobjSTr+">>>>>>>>>>"+xml);
				} catch (TemplateException e) {
					oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",appTitle));
					oElem = oDoc.getRootElement();
					logger.error(sobjSTr+e.getMessage());
				} catch (IOException ee){
					oDoc = DocumentHelper.parseText(GetError(ee.getMessage(), "1",appTitle));
					oElem = oDoc.getRootElement();
					logger.error(sobjSTr+ee.getMessage());
				}  finally{
					try {
						sw.close();
					} catch (IOException e3) {
					}
				}
			}

		} catch (Exception e) {
			oElem = null;
			oDoc = null;
			try {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1",appTitle));
				logger.error(sobjSTr+e.getMessage());
				oElem = oDoc.getRootElement();
			} catch (DocumentException e1) {
				e1.printStackTrace();
			}
			runFlag=false;
		}

		// Only the rendered template text is returned (a failed branch returned its error
		// above). It stays "" when rendering did not complete.
		return xml;
	}

	/**
	 * Both paths are made canonical before comparing, so "." and ".." segments are resolved first.
	 * For example, "../x" under uploads/ falls outside the base and throws. Requiring the
	 * separator after the base also rejects a sibling folder whose name starts the same way.
	 */
	private static File resolveInside(String base, String name) throws IOException {
		File baseDir = new File(base).getCanonicalFile();
		File target = new File(baseDir, name).getCanonicalFile();
		if (!target.getPath().startsWith(baseDir.getPath() + File.separator)) {
			throw new IOException("invalid path: " + name);
		}
		return target;
	}

	private String GetError(String sDsc, String lNum,String sScr) {
		String TempStr = "<APP><ERR DSC='"+sDsc+"' NUM='"+lNum+"' SCR='"+sScr+"'></ERR></APP>";
		return TempStr;
	}

	/**
	 * The JSON-style result has unquoted keys and single-quoted values. For example,
	 * ("boom","1","App") gives {dsc:'boom',code:'1',scr:'App'}.
	 */
	private String GetErrorJson(String sDsc, String lNum,String sScr) {
		String TempStr = "{dsc:'"+sDsc+"',code:'"+lNum+"',scr:'"+sScr+"'}";
		return TempStr;
	}
}
