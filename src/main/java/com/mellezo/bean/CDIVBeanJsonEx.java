/*
 * Renders a response for a UI request. The short class name in clazz is resolved under
 * com.mellezo.interFace.CDIV, instantiated as an ICDIVDataEx and asked for a data map, and that
 * map fills the FreeMarker template UITYPE + ".ftl" from the web app's UIXml folder. Before that
 * final rendering, marker substrings in UITYPE pick at most one side step that reads and enriches
 * the same map: writing a chart XML file, sending text messages through Client or smsClient, or
 * zipping uploaded files. Exceptions are caught and logged instead of thrown, and the caller gets
 * the text last rendered into xml, empty if none.
 */
package com.mellezo.bean;

import com.mellezo.interFace.base.ICDIVDataEx;
import com.mellezo.util.Client;
import com.mellezo.util.ZipCompress;
import com.mellezo.util.smsClient;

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

/**
 * Builds the response XML for a UI request by loading a data class from com.mellezo.interFace.CDIV,
 * then rendering a FreeMarker template named after UITYPE. Failures never throw to the caller; an
 * error is logged and the returned string stays empty.
 */
public class CDIVBeanJsonEx {
    private static final Log logger = LogFactory.getLog(CDIVBeanJsonEx.class);
    /**
     * Template folder, relative to the web root returned by getRealPath("/").
     */
    private final static String XMLPath = "WEB-INF/classes/com/mellezo/config/UIXml/";	
	/**
	 * Folder under the web root where chart XML files are written; the relative path is also
	 * handed to the template as "chartpath".
	 */
	private final static String  XMLPath1 = "tempfile/chart/";
	/**
	 * Folder under the web root where ZipCompress is told to place archives.
	 */
	private final static String  XMLPath2 = "tempfile/download/";
	/**
	 * Folder under the web root that download file names in "sets" are resolved against.
	 */
	private final static String  XMLPath3 = "uploads/";
	/**
	 * Static, so it is shared by all instances and requests; every getDataXml call overwrites it
	 * with its _DebuggerAll argument, and it gates the info logging.
	 */
	private static boolean _Debugger = true;
	
    /**
     * 读取xml数据及标签转换应属于框架功能
     *
     * @param requestParams 从前台传入的条件
     * @param session       会话
     * @param clazz         要执行的负责xml数据生成的类
     * @param appTitle      执行程序名称
     * @param UITYPE        界面类型
     * @param sobjSTr       传递给类的输入内容
     * @return xml
     */

    public String getDataXml(String requestParams, HttpSession session, String clazz, String appTitle, String UITYPE, String sobjSTr,boolean _DebuggerAll, HashMap<String, Object> DATAmap) {
        Element oElem = null;
        Document oDoc = null;
        // This account pair is used with Client in the _SMSSEND_ and _SMSSENDEX_ branches; the
        // pair below goes to smsClient.
        String SMSsn="YOUR_SMS_SN";
        String SMSpwd="YOUR_SMS_PASSWORD";		  
        String SMSsn1="YOUR_SMS_SN_1";
        String SMSpwd1="YOUR_SMS_PASSWORD_1";
        // Set to false when the data class cannot be created or its data call fails, which skips
        // all template work.
        Boolean runFlag = true;
        // Used only for getRealPath, to locate templates and the chart, download and upload
        // folders on disk.
        ServletContext context = session.getServletContext();
        HashMap<String, Object> data = null;
        Template template;
        String xml = "";
       	
        try {
            _Debugger = _DebuggerAll;
            // For example, clazz "Foo" becomes "com.mellezo.interFace.CDIV.Foo".
            clazz = "com.mellezo.interFace.CDIV." + clazz;
            ICDIVDataEx cdivdata = null;
            try {
                // Needs a public no-argument constructor; a class that does not implement
                // ICDIVDataEx throws ClassCastException, which lands in the outer catch.
                cdivdata = (ICDIVDataEx) Class.forName(clazz).newInstance();
            } catch (InstantiationException e) {
                oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1", appTitle));
                oElem = oDoc.getRootElement();
                logger.error(sobjSTr + e.getMessage());
                runFlag = false;
            } catch (IllegalAccessException e) {
                oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1", appTitle));
                oElem = oDoc.getRootElement();
                logger.error(sobjSTr + e.getMessage());
                runFlag = false;
            } catch (ClassNotFoundException e) {
                oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1", appTitle));
                oElem = oDoc.getRootElement();
                logger.error(sobjSTr + e.getMessage());
                runFlag = false;
            }
            try {
                // The returned map is the model for every template, and the branches below read
                // its "sets" and "d1" entries and add "chartpath", "dsc", "code" or "filename" to
                // it.
                data = cdivdata.getDataXml(requestParams, session, appTitle, UITYPE, sobjSTr,_DebuggerAll,DATAmap);
            } catch (UnsupportedEncodingException e) {
                oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1", appTitle));
                oElem = oDoc.getRootElement();
                logger.error(sobjSTr + e.getMessage());
                runFlag = false;
            }
            if (runFlag == true) {
                //FreeMarker配置
                Configuration config = new Configuration();
                config.setDirectoryForTemplateLoading(new File(context.getRealPath("/") + XMLPath));
                config.clearTemplateCache();
                //设定文本编码,
                config.setEncoding(Locale.CHINA, "GBK");
                template = null;
                try {
                    // The first marker found in UITYPE wins; a UITYPE with none of them goes
                    // straight to the main template.
                    if (UITYPE.indexOf("_CHART_")>=0){
                    	//图表xml生成并写入临时文件
                    	
                    	if(_Debugger)logger.info(sobjSTr+"=====start chartfile====");
                        // For example, UITYPE "A_CHART_B" renders "A_CHART_B_CHART.ftl" here and
                        // later "A_CHART_B.ftl" as the main template.
                        template = config.getTemplate(UITYPE + "_CHART.ftl", Locale.CHINA);
                        if(_Debugger)logger.info(sobjSTr+"=====start charttemple====");
                        //将hashMap代入，就可以替换掉xml文件里的占位符${xxxx}[空值与无值按空处理]
                        StringWriter sw = new StringWriter();
                        template.process(data, sw);
                        sw.flush();
                        xml = sw.toString();
                        // Parsing re-serializes the output with indentation; a parse failure is a
                        // DocumentException, which is not an IOException and so reaches the outer
                        // catch.
                        Document document =  DocumentHelper.parseText(xml);
                        if(_Debugger)logger.info(sobjSTr+">>>>>>>>>>" + xml);
                        OutputFormat format = new OutputFormat("    ", true);
                        format.setEncoding("GBK");
                        // The file name is milliseconds since the epoch followed by UITYPE, e.g.
                        // 123 and "A_CHART_B" give "tempfile/chart/123A_CHART_B.xml".
                        Long id=new Date().getTime();
                        String tempstr=context.getRealPath("/")+XMLPath1+id.toString()+UITYPE+".xml";
                        // Stored in the map before the main template is rendered, so that template
                        // can point at the chart file.
                        data.put("chartpath", XMLPath1+id.toString()+UITYPE+".xml");
                        OutputStream out = new FileOutputStream(tempstr);
                        Writer wr = new OutputStreamWriter(out, "GBK");
                        document.write(wr);
                        wr.close();
                    	out.close();                    	
                    }else if(UITYPE.indexOf("_SMSSEND_")>=0){
                		Client client=new Client(SMSsn,SMSpwd);
                		ArrayList<HashMap<String, Object>>	data1 = null;
                		// Each row of "sets" supplies d1, the mobile number, and d2, the message
                		// text; the loop makes one mt call per row.
                		data1=(ArrayList<HashMap<String, Object>>) data.get("sets");
                		int sendflag=1;
                		for(int i=0;i<data1.size();i++){
                            String result_mt = client.mt(data1.get(i).get("d1").toString(),data1.get(i).get("d2").toString(), "", "", "");
                            // An empty reply or one starting with "-" counts as failure; the loop
                            // stops there, and rows before it have already been sent.
                            if(result_mt.startsWith("-")||result_mt.equals("")){
                                logger.error(sobjSTr+"短信发送失败，返回值为："+result_mt);
                                sendflag=0;
                                break;
                            } 
                		}
                		// The main template reports the outcome through "code" ("1" failed, "0"
                		// succeeded) and the matching "dsc" text.
                		if (sendflag==0){
                    		data.put("dsc", "发送失败");
                    		data.put("code", "1");
                		}else{
                    		data.put("dsc", "发送成功");
                    		data.put("code", "0");                			
                		}
                    }else if(UITYPE.indexOf("_SMSSENDEX_")>=0){
                		Client client=new Client(SMSsn,SMSpwd);
                		ArrayList<HashMap<String, Object>>	data1 = null;
                		data1=(ArrayList<HashMap<String, Object>>) data.get("sets");
                		int sendflag=1;
                		String tempstr="";
                		// Joins every row's d1 with commas, e.g. rows "a", "b", "c" give "a,b,c",
                		// so all numbers go out in one mt call.
                		for(int i=0;i<data1.size();i++){
                			if(i==0){tempstr=data1.get(i).get("d1").toString();}else{
                				tempstr+=","+data1.get(i).get("d1").toString();
                			}
                		}
                		// Here the message text is the top-level "d1" of the map, not a per-row
                		// value.
                		String tempstr1=data.get("d1").toString();
                		// When either the number list or the message is empty, no request is made,
                		// sendflag stays 1 and the result reads as success.
                		if (tempstr.compareTo("")!=0 && tempstr1.compareTo("")!=0){
                            logger.info("mobile="+tempstr);
                            logger.info("msg="+tempstr1);
                            // Passes "1" as the third argument, where the per-row branches pass an
                            // empty string.
                            String result_mt = client.mt(tempstr,tempstr1, "1", "", "");
                            if(result_mt.startsWith("-")||result_mt.equals("")){
                                logger.error(sobjSTr+"短信发送失败，返回值为："+result_mt);
                                sendflag=0;
                            }                			
                		}
                		if (sendflag==0){
                    		data.put("dsc", "发送失败");
                    		data.put("code", "1");
                		}else{
                    		data.put("dsc", "发送成功");
                    		data.put("code", "0");                			
                		}
                    }
                    else if(UITYPE.indexOf("_SMSSEND1_")>=0){
                		// Same per-row flow as the _SMSSEND_ branch, but through smsClient with
                		// the second account pair.
                		smsClient client=new smsClient(SMSsn1,SMSpwd1);
                		ArrayList<HashMap<String, Object>>	data1 = null;
                		data1=(ArrayList<HashMap<String, Object>>) data.get("sets");
                		int sendflag=1;
                		for(int i=0;i<data1.size();i++){
                            String result_mt = client.mt(data1.get(i).get("d1").toString(),data1.get(i).get("d2").toString(), "", "", "");
                            if(result_mt.startsWith("-")||result_mt.equals("")){
                                logger.error(sobjSTr+"短信发送失败，返回值为："+result_mt);
                                sendflag=0;
                                break;
                            } 
                		}
                		if (sendflag==0){
                    		data.put("dsc", "发送失败");
                    		data.put("code", "1");
                		}else{
                    		data.put("dsc", "发送成功");
                    		data.put("code", "0");                			
                		}
                    }
                    else if(UITYPE.indexOf("_SMSSENDEX1_")>=0){
                		// Same joined-number flow as the _SMSSENDEX_ branch, but through smsClient
                		// with the second account pair.
                		smsClient client=new smsClient(SMSsn1,SMSpwd1);
                		ArrayList<HashMap<String, Object>>	data1 = null;
                		data1=(ArrayList<HashMap<String, Object>>) data.get("sets");
                		int sendflag=1;
                		String tempstr="";
                		for(int i=0;i<data1.size();i++){
                			if(i==0){tempstr=data1.get(i).get("d1").toString();}else{
                				tempstr+=","+data1.get(i).get("d1").toString();
                			}
                		}
                		String tempstr1=data.get("d1").toString();
                		if (tempstr.compareTo("")!=0 && tempstr1.compareTo("")!=0){
                            logger.info("mobile="+tempstr);
                            logger.info("msg="+tempstr1);
                            String result_mt = client.mt(tempstr,tempstr1, "1", "", "");
                            if(result_mt.startsWith("-")||result_mt.equals("")){
                                logger.error(sobjSTr+"短信发送失败，返回值为："+result_mt);
                                sendflag=0;
                            }                			
                		}
                		if (sendflag==0){
                    		data.put("dsc", "发送失败");
                    		data.put("code", "1");
                		}else{
                    		data.put("dsc", "发送成功");
                    		data.put("code", "0");                			
                		}
                    }
                    else if(UITYPE.indexOf("_DOWNLOAD_")>=0){
                		ArrayList<HashMap<String, Object>> data1 = null;
                		data1=(ArrayList<HashMap<String, Object>>) data.get("sets");
                		String tempstr[]=new String[data1.size()];
                		for(int i=0;i<data1.size();i++){
                			// Each d1 is a file name relative to the uploads folder.
                			tempstr[i]=context.getRealPath("/")+XMLPath3+data1.get(i).get("d1").toString();
                			// Throws IOException for a name that resolves outside the uploads
                			// folder or to the folder itself; the handler below logs it, and no
                			// archive is built.
                			checkInsideFolder(context.getRealPath("/")+XMLPath3, tempstr[i]);
                		}
                		ZipCompress ozip=new ZipCompress();
                		// Whatever getZipFile returns is exposed to the template as "filename".
                		data.put("filename",ozip.getZipFile(tempstr,context.getRealPath("/")+XMLPath2));
                	}
                	// Runs after every branch, so each UITYPE ends with its own ".ftl" template
                	// rendering the possibly enriched map.
                	template = config.getTemplate(UITYPE + ".ftl", Locale.CHINA);
                } catch (IOException e) {
                    oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1", appTitle));
                    oElem = oDoc.getRootElement();
                    logger.error(sobjSTr + e.getMessage());
                }
                StringWriter sw = new StringWriter();
                try {
                    // 将hashMap代入，就可以替换掉xml文件里的占位符${xxxx}[空值与无值按空处理]
                    template.process(data, sw);
                    sw.flush();
                    xml = sw.toString();
                    if(_Debugger)logger.info(sobjSTr + ">>>>>>>>>>" + xml);
                } catch (TemplateException e) {
                    oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1", appTitle));
                    oElem = oDoc.getRootElement();
                    logger.error(sobjSTr + e.getMessage());
                } catch (IOException e) {
                    oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1", appTitle));
                    oElem = oDoc.getRootElement();
                    logger.error(sobjSTr + e.getMessage());
                } finally {
                    try {
                        // StringWriter.close has no effect, so the ignored IOException cannot
                        // actually occur.
                        sw.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (Exception e) {
            oElem = null;
            oDoc = null;
            try {
                oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1", appTitle));
                oElem = oDoc.getRootElement();
            } catch (DocumentException e1) {
                e1.printStackTrace();
            }
            runFlag = false;
        }
        return xml;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and Path.startsWith compares whole name
     * elements, so "/web/uploads2/f" is not inside "/web/uploads", while "/web/uploads/a/b" is.
     */
    private static void checkInsideFolder(String baseDir, String filePath) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(filePath).getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid file name: " + filePath);
        }
    }

    /**
     * Values are concatenated unescaped into single-quoted attributes, and a null message shows up
     * as the text "null".
     */
    private String GetError(String sDsc, String lNum, String sScr) {
        String TempStr;
        TempStr = "<APP><ERR DSC='" + sDsc + "' NUM='" + lNum + "' SCR='" + sScr + "'></ERR></APP>";
        return TempStr;
    }
}
