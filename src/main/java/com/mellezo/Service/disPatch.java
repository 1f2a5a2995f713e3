/*
 * Handles POST requests by reading query parameters, keeping the non-empty ones in the session,
 * and choosing a branch from the clazz parameter. Timestamp, configuration and login-state
 * requests get a small APP/ERR XML reply built by GetError; config, ftp and folderdoc go to their
 * service beans. Every other clazz goes either to CDIVBean in-process or, once the session holds a
 * forward address, to a remote HTTP POST whose XML reply getDocument parses. The chosen element
 * goes back as UTF-8 XML through putDocument, and any exception becomes an ERR reply with NUM 1.
 * The static flags are shared by every request and session, and configcheck resets them.
 */
package com.mellezo.Service;

import com.mellezo.bean.CDIVBean;
import com.mellezo.bean.configService;
import com.mellezo.bean.folderFileService;
import com.mellezo.bean.ftpFileService;
import com.mellezo.bean.pacsService;
import com.mellezo.util.FormatTool;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Servlet that dispatches requests according to the clazz parameter
 */

public class disPatch extends HttpServlet {
	private static final Log logger = LogFactory.getLog(disPatch.class);
	private static final long serialVersionUID = 9014497830154179981L;
	private static final String appTitle = "";
	/**
	 * Copied from _DebuggerAll at the start of each request, so a change made by configcheck takes
	 * effect from the next request on.
	 */
	private static boolean _Debugger = true;
	/**
	 * Set only by configcheck; being static, one setting applies to all sessions at once.
	 */
	private static boolean logincheck = false;
	private static boolean _DebuggerAll = true;
	
	/**
	 * the http server entrance, method is doPost
	 * @param request http request
	 * @param response http response
	 * */
	@SuppressWarnings("unused")
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	
		Element oElem = null;
		Document oDoc = null;
		String objStr = "";
		try {
			// Changes the JVM-wide default locale, not just the locale for this request.
			Locale.setDefault(Locale.US);	
			_Debugger = _DebuggerAll;
			HttpSession session = request.getSession();
			// the forward address set by configini belongs to this session only
			String forwardUrl = session.getAttribute("forward") == null ? "" : session.getAttribute("forward").toString();
			String sUserID = request.getParameter("");
			String sPatientID = request.getParameter("sPatientID");
			String dtStartDate = request.getParameter("dtStartDate");
			String dtEndDate = request.getParameter("dtEndDate");
			String sParams = request.getParameter("sParams");
			String clazz = request.getParameter("clazz");
			String UITYPE = request.getParameter("UITYPE");
			String validateCode=request.getParameter("validateCode");

			// Builds the log prefix: clazz "query" with UITYPE "LIST" gives "[query.LIST]", while
			// init and config give just "[init]" or "[config]".
			if (_Debugger) {
				objStr="[" + clazz;
				if (!clazz.equals("init") && !clazz.equals("config") ) {
					objStr =objStr+"."+ UITYPE;
				}
				objStr=objStr + "]";
			} 
			if (_Debugger) {
				logger.info(objStr + "" + sUserID);
				logger.info(objStr + "sParams=" + sParams);
				logger.info(objStr + "clazz=" + clazz);
				logger.info(objStr + "UITYPE=" + UITYPE);
			}
			// Missing or empty values become "" so paramList and the forward URL never carry null
			// for these five; non-empty values are also kept in the session.
			if (sUserID == null || sUserID.isEmpty()) {
				sUserID = "";
			} else {
				session.setAttribute("", sUserID);
			}
			if (sPatientID == null || sPatientID.isEmpty()) {
				sPatientID = "";
			} else {
				session.setAttribute("sPatientID", sPatientID);
			}
			
			if (dtStartDate == null || dtStartDate.isEmpty()) {
				dtStartDate = "";
			} else {
				session.setAttribute("dtStartDate", dtStartDate);
			}
			if (dtEndDate == null || dtEndDate.isEmpty()) {
				dtEndDate = "";
			} else {
				session.setAttribute("dtEndDate", dtEndDate);
			}
			if (sParams == null || sParams.isEmpty()) {
				sParams = "";
			} else {
				session.setAttribute("sPama", sParams);
			}
			// Falls back to the session's validateCode when the request has none; if the session
			// has none either, the exception is swallowed and the value stays as it was.
			try{
				if (validateCode == null || validateCode.isEmpty()) {
					validateCode =session.getAttribute("validateCode").toString();
				}
			}
			catch(Exception e){
				
			}
		
			// Fields are joined with "*" in fixed order; for sPatientID "P9", the rest empty and
			// no validateCode anywhere, the result is "*P9****null".
			String paramList = sUserID + "*" + sPatientID + "*" + dtStartDate
					+ "*" + dtEndDate + "*" + sParams+"*"+validateCode;
			// GetError serves here as a generic reply builder, carrying today's date in DSC with
			// NUM 0.
			if (clazz.compareTo("init") == 0) {
				SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd");
				String TmpStr = GetError(sm.format(new Date()), "0", "", objStr);
				oDoc = DocumentHelper.parseText(TmpStr);
				if (_Debugger) {
					logger.info(objStr + oDoc.asXML());
				}
				oElem= oDoc.getRootElement();
			} else if (clazz.compareTo("initlong") == 0) {
				SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String TmpStr = GetError(sm.format(new Date()), "0", "", objStr);
				oDoc = DocumentHelper.parseText(TmpStr);
				if (_Debugger) {
					logger.info(objStr + oDoc.asXML());
				}
				oElem= oDoc.getRootElement();
			}
			else if(clazz.compareTo("configini")==0){
				configService subjBean = new configService();
				forwardUrl = subjBean.getConfigString(sParams,
						"", session,objStr,_DebuggerAll);
				session.setAttribute("forward", forwardUrl);
				if(forwardUrl.compareTo("error")==0){
					oDoc = DocumentHelper.parseText(GetError(
							"", "1","", objStr));	
				}
				else{
					oDoc = DocumentHelper.parseText(GetError(
							"", "0","", objStr));
				}
				oElem = oDoc.getRootElement();
			}
			else if (clazz.compareTo("configcheck")==0){
				configService subjBean = new configService();
				String tempstr = subjBean.getConfigString("logincheck",
						"", session,objStr,_DebuggerAll);
				if(tempstr.compareTo("1")==0){
					logincheck=true;
				}else{
					logincheck=false;
				}
				tempstr = subjBean.getConfigString("debuger",
						"", session,objStr,_DebuggerAll);
				if(tempstr.compareTo("0")==0){
					_DebuggerAll=false;
				}
				else{
					_DebuggerAll=true;
				}
				// Compares the user id stored by a successful LOGIN with the one in this request;
				// with no stored userid, toString throws and the catch block answers NUM 1.
				if (logincheck == true) {
					tempstr=session.getAttribute("userid")
							.toString();
				
					if (_Debugger) {
						logger.info(objStr+session.getAttribute("userid")
								.toString()+","+sUserID);
					}
					if (sUserID.equals(tempstr)) {
						oDoc = DocumentHelper.parseText(GetError(
								"", "0", "", objStr));
					}  else {
						oDoc = DocumentHelper.parseText(GetError(
								"", "1","", objStr));
					}
					oElem = oDoc.getRootElement();
				} else {
					oDoc = DocumentHelper.parseText(GetError(
							"", "0", "", objStr));
					oElem = oDoc.getRootElement();
				}
			}else if(clazz.compareTo("configout")==0){
				if(_Debugger){
					logger.info( "" + sUserID);
				}
				session.setAttribute("userid", "");
				oElem = DocumentHelper.parseText(GetError("", "0", "", objStr)).getRootElement();
			} else if (clazz.compareTo("config") == 0) {
				configService subjBean = new configService();
				oElem = subjBean.getConfig(sParams, "", session,objStr,_DebuggerAll);
				if (_Debugger) {
					logger.info(objStr + oElem.asXML());
				}
			} else if (clazz.compareTo("ftp") == 0) {
				if (_Debugger) {
					logger.info("FTP-STARTING");
				}
				ftpFileService subjBean = new ftpFileService();
				oElem = subjBean.getConfig(paramList, "", session,objStr,_DebuggerAll);
				if (_Debugger) {
					logger.info(objStr+oElem.asXML());
				}
				if (_Debugger) {
					logger.info("FTP-ENDED");
				}
			} else if (clazz.compareTo("folderdoc") == 0) {
				if (_Debugger) {
					logger.info("FTP-STARTING");
				}
				folderFileService subjBean = new folderFileService();
				oElem = subjBean.getConfig(paramList, "", session,objStr,_DebuggerAll);
				if (_Debugger) {
					logger.info(objStr+oElem.asXML());
				}
				if (_Debugger) {
					logger.info("FTP-ENDED");
				}
			} 
			else{
				// With no forward address the data comes from CDIVBean, and a PACS_LIST result is
				// then passed through pacsService together with sParams.
				if (forwardUrl.compareTo("")==0) {
					CDIVBean subjBean = new CDIVBean();
					oElem = subjBean.getDataXml(paramList, session, clazz, "",
							UITYPE,objStr,_DebuggerAll);	
					if(UITYPE.compareTo("PACS_LIST") == 0){
						pacsService obj2=new pacsService();
						oElem = obj2.getPacs(sParams, "", session, objStr,oElem,_DebuggerAll);		
					}
				} else {
					// forward the request to the configured remote address
					String sTmp=forwardUrl + ""
							+ URLEncoder.encode(sUserID, "UTF-8") + "&sPatientID=" + URLEncoder.encode(sPatientID, "UTF-8")
							+ "&dtStartDate=" + URLEncoder.encode(dtStartDate, "UTF-8") + "&dtEndDate="
							+ URLEncoder.encode(dtEndDate, "UTF-8") + "&sParams=" + URLEncoder.encode(sParams, "UTF-8") + "&clazz="
							+ URLEncoder.encode(clazz, "UTF-8") + "&UITYPE=" + URLEncoder.encode(String.valueOf(UITYPE), "UTF-8")
							+ "&validateCode=" + URLEncoder.encode(String.valueOf(validateCode), "UTF-8");
					// URLEncoder already turns spaces in the values into "+", so this only
					// rewrites spaces inside forwardUrl itself.
					sTmp = replace(sTmp, " ", "%20");
					URL url = new URL(sTmp);
					HttpURLConnection connect = (HttpURLConnection) url.openConnection();
					connect.setRequestMethod("POST");
					connect.setDoInput(true);
					connect.setDoOutput(true);
					// The request body is empty; all parameters travel in the query string.
					connect.connect();
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
							connect.getOutputStream(), "UTF-8"));
					out.write("");
					out.flush();
					out.close();
					InputStream oIns = connect.getInputStream();
					// getDocument returns null when the reply is not XML, so getRootElement throws
					// and the catch block answers with NUM 1.
					oDoc = getDocument(oIns);
					oElem = oDoc.getRootElement();
				}
				
				// A LOGIN reply whose ERR has NUM "0" records sUserID as the session's userid,
				// which configcheck later checks against.
				if(UITYPE.compareTo("LOGIN")==0){
					if(_Debugger){
						logger.info(objStr+oElem.asXML());
					}
					Element temelem=(Element)oElem.selectSingleNode("//APP/ERR");
					if(_Debugger){
						logger.info(objStr + temelem.asXML());
					}
					String numstr=temelem.attributeValue("NUM","");
					if(numstr.compareTo("0")==0){
						session.setAttribute("userid",sUserID);
					}
					if(_Debugger){
						logger.info(objStr+session.getAttribute("userid").toString());
					}
				}
			}
			// The same UTF-8 XML content type is set on both the success and the error path.
			response.setHeader("content-type", "text/xml;charset=UTF-8");
			response.setContentType("text/xml;charset=UTF-8");
			putDocument(response.getOutputStream(), oElem.asXML());
		} catch (Exception e) {
			// The exception message becomes DSC, escaped by GetError, with NUM 1.
			oElem = null;
			oDoc = null;
			logger.error(objStr+e.getMessage());
			try {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1","",
						objStr));
				oElem = oDoc.getRootElement();
			} catch (DocumentException e1) {
				logger.error(objStr+ e1.getMessage());
				e1.printStackTrace();
			}
			response.setHeader("content-type", "text/xml;charset=UTF-8");
			response.setContentType("text/xml;charset=UTF-8");
			putDocument(response.getOutputStream(), oElem.asXML());
		}
	}

	/**
	 * set the xml response
	 * @param sDsc message
	 * @param lNum result
	 * @param sScr resource
	 * @param objStr debug info show information
	 * @return xml string result
	 */
	private String GetError(String sDsc, String lNum, String sScr, String objStr) {
		// GetError("x", "0", "", p) returns "<APP><ERR DSC='x' NUM='0'></ERR></APP>"; only DSC is
		// escaped, and sScr is appended straight after lNum inside NUM.
		if (_Debugger) {
			logger.info(objStr + "ERR=" + sDsc);
		}
		sDsc = FormatTool.toXmlAttr(sDsc);
		String TempStr = "<APP><ERR DSC='" + sDsc + "' NUM='" + lNum + ""
				+ sScr + "'></ERR></APP>";
		return TempStr;
	}

	/**
	 * the function show return xml to response object
	 * @param oOuts outputstream 
	 * @param sOut output string 
	 */
	private void putDocument(OutputStream oOuts, String sOut) {
		// 输出xml 数据encoding="UTF-8"
		OutputFormat oFormat = new OutputFormat();
		try // 传参数后，不换行显示
		{
			// The string passed in is already serialized markup; the writer only sets the output
			// encoding.
			oFormat.setEncoding("UTF-8");
			XMLWriter oWriter = new XMLWriter(oOuts, oFormat);
			// Without this the writer would escape the markup in sOut as text, so the client would
			// get a string instead of elements.
			oWriter.setEscapeText(false); // 自定义为不转换
			oWriter.write(sOut);
		} catch (Exception e) {
			// Write errors are only printed to standard output and do not reach the caller.
			System.out.println("QueryService Servlet: putDocument: "
					+ e.toString());
		}
	}

	/**
	 * create Document from input stream
	 * @param oIns input stream 
	 * @return parsed document, or null if parsing fails
	 */
	private Document getDocument(InputStream oIns) {
		// getDocument reads the remote reply that doPost's forwarding branch passes in.
		SAXReader oReader = new SAXReader();
		// do not resolve external entities or DTDs from the remote response
		try {
			// Turns off external general entities, parameter entities and external DTD loading for
			// this reader; if the parser does not support a feature, the error is printed and
			// parsing goes ahead.
			oReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			oReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			oReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			System.out.println("QueryService Servlet: createXmlDocument: "
					+ e.toString());
		}
		Document oDoc;
		try {
			oDoc = oReader.read(oIns);
			return oDoc;
		} catch (DocumentException e) {
			System.out
					.println("QueryService Servlet: createXmlDocument: "
							+ e.toString());
		}
		return null;
	}

	/**
	 * @param strSource source string 
	 * @param strFrom from string 
	 * @param strTo to string 
	 */
	private String replace(String strSource, String strFrom, String strTo) {
		// An empty strFrom must return early, since indexOf("") always finds position 0 and the
		// loop would never end.
		if (strFrom == null || strFrom.equals(""))
			return strSource;
		String strDest = "";
		int intFromLen = strFrom.length();
		int intPos;

		// Each pass appends the text before the match plus strTo, then drops everything through
		// the match: "a b c" with " " to "%20" gives "a%20b%20c".
		while ((intPos = strSource.indexOf(strFrom)) != -1) {
			strDest = strDest + strSource.substring(0, intPos);
			strDest = strDest + strTo;
			strSource = strSource.substring(intPos + intFromLen);
		}
		// Whatever follows the last match is appended unchanged; with no match at all, the source
		// is returned as it was.
		strDest = strDest + strSource;
		return strDest;
	}
}
