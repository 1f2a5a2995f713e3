/*
 * Renders a FreeMarker template from the web application's root folder and returns its output, or
 * an APP/ERR XML element when loading, rendering or anything else fails. getDataXml builds a new
 * Configuration on each call, loads the template named by UITYPE, fills it from a small data map
 * and writes it to a StringWriter. GetError supplies the error markup, which dom4j parses and
 * serializes back with asXML.
 */
package com.mellezo.bean;

import com.mellezo.util.FormatTool;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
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

/***
 * 动态模板javabean
 * 
 */
public class CDIVUI {

	private static final Log logger = LogFactory.getLog(CDIVUI.class);
	
	private static final String XMLPath = "";
	
	/**
	 * Static, so every call overwrites it for all instances. When true, the full rendered output
	 * is logged at info level.
	 */
	private static boolean _Debugger = true;
	
	public String getDataXml(String requestParams,HttpSession session,String clazz,String appTitle,String UITYPE,String sobjSTr,boolean _DebuggerAll){

		Element oElem = null;
		Document oDoc = null;
		Boolean runFlag = true;
		String xml = "";
		ServletContext context = session.getServletContext();	

		HashMap<String, Object> data = null;
		
		String tempstr = "gg";
		
		try{
			_Debugger = _DebuggerAll;
						

			data = new HashMap<String, Object>(); 
			data.put("sss",tempstr);

			
			if(runFlag){
				
				// A new Configuration has its own empty cache, so the template file is read from
				// disk on every request.
				Configuration mark = new Configuration();
				mark.setDirectoryForTemplateLoading(new File(context.getRealPath("/") + ""));
				mark.clearTemplateCache();
				// Templates requested with Locale.CHINA are read as GBK. getTemplate below passes
				// that same locale, so this encoding applies.
				mark.setEncoding(Locale.CHINA, "GBK");
				Template tp = null;
				
				try {
					tp = mark.getTemplate(UITYPE + "",Locale.CHINA);
				}
				catch (IOException e) {
					logger.error(sobjSTr+e.getMessage());//记录Error日志
					
					// If the error text itself fails to parse, the DocumentException escapes this
					// catch. The outer catch then builds a new error element from that exception's
					// message.
					oDoc = DocumentHelper.parseText(GetError(e.getMessage(),"1",appTitle));
					
					oElem = oDoc.getRootElement();	

					logger.error(sobjSTr+e.getMessage());//记录Error日志
					return oElem.asXML();
				}
				
				StringWriter sw = new StringWriter();
				
				try {					
					
					// The template sees one variable, sss, holding tempstr.
					tp.process(data,sw);
					sw.flush();
					xml = sw.toString();
					
					if(_Debugger)logger.info(sobjSTr+">>>>>>>>>>"+xml);//记录Info日志
				}catch (TemplateException e) {
					logger.error(sobjSTr+e.getMessage());//记录Error日志
					oDoc = DocumentHelper.parseText(GetError(e.getMessage(),"1",appTitle));
					
					oElem = oDoc.getRootElement();	
					xml = oElem.asXML();				
					
					logger.error(sobjSTr+e.getMessage());//记录Error日志			
				} catch (IOException e) {
					logger.error(sobjSTr+e.getMessage());//记录Error日志
					oDoc = DocumentHelper.parseText(GetError(e.getMessage(),"1",appTitle));
					
					oElem = oDoc.getRootElement();	
					xml = oElem.asXML();					
					
					logger.error(sobjSTr+e.getMessage());//记录Error日志
				} finally {
					try {
						sw.close();
					} catch (IOException e) {				
					}
				}			
			
			}
		
		}catch(Exception e){
			oElem = null;
			oDoc = null;
			
			try {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(),"1",appTitle));
			
				oElem = oDoc.getRootElement();
				
				xml = oElem.asXML();
			} catch (DocumentException e1) {
				e1.printStackTrace();
			}
	
			runFlag=false;
		}		
		
		// Holds the rendered text or an error element. It keeps its earlier value if even the
		// outer error element could not be parsed.
		return xml;
	}
	
	/**
	 * Only sDsc passes through FormatTool.toXmlAttr. lNum and sScr both go into the single-quoted
	 * NUM attribute.
	 */
	private String GetError(String sDsc, String lNum, String sScr)
	{
		sDsc = FormatTool.toXmlAttr(sDsc);
		 String TempStr = "<APP><ERR DSC='" + sDsc + "' NUM='" + lNum + "" + sScr + "'></ERR></APP>";
		 return TempStr;
	}
}
