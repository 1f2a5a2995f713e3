/*
 * Looks up settings in config.xml under WEB-INF/classes by selecting the D element whose id
 * attribute equals the requested id. getConfig, getConfigString and getConfigNode each re-read the
 * file through getDocument. They differ only in what they return: an APP/ERR element, the raw
 * text, or the node itself. selectById is package-visible and is shared with ftpFileService.
 * _Debugger is static and overwritten by every call; objStr is per instance.
 */
package com.mellezo.bean;

import com.mellezo.util.FormatTool;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;

/**
 * 参数配置语言取得
 * 
 */
public class configService {

	private static final Log logger = LogFactory.getLog(configService.class);

	private static final String XMLPath = "WEB-INF/classes/com/mellezo/config/sys/config.xml";

	private static boolean _Debugger = true;

	/**
	 * Error-log prefix. getConfigNode does not set it, so its errors carry whatever an earlier
	 * call on the same instance left here.
	 */
	private String objStr = "";

	public Element getConfig(String requestParams, String appTitle, HttpSession session, String sobjSTr, boolean _DebuggerAll) {

		Element oElem = null;
		Document oDoc = null;
		Node objNode = null;
		try {
			_Debugger = _DebuggerAll;
			objStr = sobjSTr;
			ServletContext context = session.getServletContext();
			String filePath = context.getRealPath("/") + XMLPath;
			oDoc = getDocument(filePath);

			if (_Debugger)
				logger.info("config-pama=" + requestParams);
			objNode = selectById(oDoc, requestParams);
			// A missing id still yields code 0, but without any matched text in the description.
			if (objNode == null) {
				if (_Debugger)
					logger.info("");
				oDoc = DocumentHelper.parseText(GetError("", "0", appTitle));
			} else {
				if (_Debugger)
					logger.info("config-content=" + objNode.getText());
				oDoc = DocumentHelper.parseText(GetError(objNode.getText(), "0", appTitle));
			}
			oElem = oDoc.getRootElement();

		} catch (Exception e) {
			oElem = null;
			oDoc = null;

			logger.error(objStr + e.getMessage());// 记录Error日志

			try {
				// Failures give code 1 with the exception message. If that text cannot be parsed
				// either, the method returns null.
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1", appTitle));

				oElem = oDoc.getRootElement();
			} catch (DocumentException e1) {
				e1.printStackTrace();
			}

		}

		return oElem;
	}
	
	public String getConfigString(String requestParams, String appTitle, HttpSession session, String sobjSTr, boolean _DebuggerAll) {

		Document oDoc = null;
		Node objNode = null;
		try {
			_Debugger = _DebuggerAll;
			objStr = sobjSTr;
			ServletContext context = session.getServletContext();
			String filePath = context.getRealPath("/") + XMLPath;
			oDoc = getDocument(filePath);

			if (_Debugger)
				logger.info("config-pama=" + requestParams);
			objNode = selectById(oDoc, requestParams);
			// A missing id makes getText throw NullPointerException, which lands in the catch. So
			// a missing id and a read failure both return the literal error.
			if (_Debugger)
				logger.info("config-content=" + objNode.getText());			
			
			return objNode.getText();
		} catch (Exception e) {
			
			logger.error(objStr + e.getMessage());// 记录Error日志

			return "error";
		}

		
	}
	
	public Node getConfigNode(String requestParams, String appTitle, HttpSession session, String sobjSTr, boolean _DebuggerAll) {

		Document oDoc = null;
		Node objNode = null;
		try {
			_Debugger = _DebuggerAll;
			ServletContext context = session.getServletContext();
			String filePath = context.getRealPath("/") + XMLPath;
			if (_Debugger)
				logger.info(filePath);
			oDoc = getDocument(filePath);

			if (_Debugger)
				logger.info("config-pama=" + requestParams);
			// With debug on, a missing id throws at getText below and the catch returns null. With
			// debug off, selectById's null is returned directly.
			objNode = selectById(oDoc, requestParams);
			if (_Debugger)
				logger.info("config-content=" + objNode.getText());
			
			return objNode;
		} catch (Exception e) {
			
			logger.error(objStr + e.getMessage());// 记录Error日志

			e.printStackTrace();
			return null;
		}

		
	}

	private String GetError(String sDsc, String lNum, String sScr) {

		// Each & is replaced before FormatTool.toXmlAttr is applied. lNum and sScr land in the NUM
		// attribute unchanged.
		sDsc = replace(sDsc,"&","");
		sDsc = FormatTool.toXmlAttr(sDsc);
		
		String TempStr = "<APP><ERR DSC='" + sDsc + "' NUM='" + lNum + "" + sScr + "'></ERR></APP>";

		return TempStr;
	}

	// the id is bound as an XPath variable, so its text never changes the query
	static Node selectById(Document oDoc, String id) {
		// Evaluated against the document node, so it matches D children of a root element named
		// xml-body. selectSingleNode gives the first match in document order, or null.
		XPath oPath = DocumentHelper.createXPath("xml-body/D[@id=$id]");
		SimpleVariableContext vars = new SimpleVariableContext();
		vars.setVariableValue("id", id);
		oPath.setVariableContext(vars);
		return oPath.selectSingleNode(oDoc);
	}

	private Document getDocument(String fileName) {
		SAXReader oReader = new SAXReader();
		try {
			return oReader.read(new File(fileName));
		} catch (Exception e) {
			if (_Debugger)
				System.out.println("CommandService Servlet: createXmlDocument: " + e.toString());
			// Any read or parse failure becomes an unchecked IllegalStateException carrying the
			// original as cause, which the callers' generic catch blocks handle.
			throw new IllegalStateException(e.toString(), e);
		}
	}
	
	private String replace(String strSource, String strFrom,
			String strTo) {
			//如果要替换的字符串为空，则直接返回源字符串
			if (strFrom == null || strFrom.equals("")) {
			return strSource;
			}
			String strDest = "";
			//要替换的字符串长度
			int intFromLen = strFrom.length();
			// Consumes the source from the left. For replace("a&b&c", "&", "+") it appends a and
			// +, keeps b&c, then appends b and +, keeps c, and finally appends c to give a+b+c.
			// Each pass resumes after the match, so matched text is never rescanned.
			int intPos;
			//循环替换字符串
			while((intPos=strSource.indexOf(strFrom))!= -1) {
			//取得要替换的字符串的前段
			strDest = strDest + strSource.substring(0,intPos);
			//加上替换后的字符串
			strDest = strDest + strTo;
			//从源字符串中去掉前段和要替换的字符串
			//下一次就从源字符串剩余的字符串中查找要替换的字符串
			strSource = strSource.substring(intPos+intFromLen);
			}
			//加上没有替换的剩余字符串
			strDest = strDest + strSource;
			return strDest;
			}

}
