/*
 * A servlet that relays XML: it parses the POST body, forwards its root element as UTF-8 to a
 * command-center URL, parses the reply and writes that reply's root element back as UTF-8
 * text/xml. Any exception along this path is answered instead with an APP/ERR document whose NUM
 * is 1.
 */
package com.mellezo.Service;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class Jk_ZZ_CommandProcessCenter extends HttpServlet {

	private static final long serialVersionUID = 9014497830154179981L;
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// 数据来源
		try {
			InputStream oIns1 = request.getInputStream();
			Document oDoc1 = getDocument(oIns1);
			Element oElem1 = oDoc1.getRootElement();
			// 命令中心地址取自 web.xml 的 commandUrl 参数
			String sTmp = getInitParameter("commandUrl");
			// Falls back to a built-in URL when the init parameter is absent or empty.
			if (sTmp == null || sTmp.isEmpty()) {
				sTmp = "http://203.0.113.2:8080/sxnh/Jk_CommandProcessCenter";
			}

			URL url = new URL(sTmp);
			HttpURLConnection connect = (HttpURLConnection) url.openConnection();
			connect.setRequestMethod("POST");
			connect.setDoInput(true);
			connect.setDoOutput(true);

			connect.connect();
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					connect.getOutputStream(), "UTF-8"));
			out.write(oElem1.asXML());
			out.flush();
			// The request body is closed before the response is read; getInputStream is what waits
			// for the remote reply.
			out.close();
			// HttpURLConnection throws IOException here for error statuses such as 500, and the
			// catch block turns that into an ERR reply.
			InputStream oIns = connect.getInputStream();
			
			Document oDoc = getDocument(oIns);
			Element oElem = oDoc.getRootElement();
			response.setHeader("content-type", "text/xml;charset=UTF-8");
			response.setContentType("text/xml;charset=UTF-8");
			
			// Only the root element is re-serialised, so the remote XML declaration and anything
			// outside the root is dropped.
			putDocument(response.getOutputStream(), oElem.asXML());

		} catch (Exception e) {
			// Reached by any failure, including a null document from getDocument; a null exception
			// message becomes the text null through escapeAttr.
			Element oElem = null;
			Document oDoc = null;
			
			try {
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1", ""));
			} catch (DocumentException e1) {
				e1.printStackTrace();
			}
			oElem = oDoc.getRootElement();
			response.setHeader("content-type", "text/xml;charset=UTF-8");
			response.setContentType("text/xml;charset=UTF-8");
			putDocument(response.getOutputStream(), oElem.asXML());
		}
	}

	private String GetError(String sDsc, String lNum, String sScr) {
		String TempStr;

		// lNum and sScr are joined into NUM without escaping, so lNum "1" with sScr "" gives
		// NUM='1'; only sDsc is escaped.
		TempStr = "<APP><ERR DSC='" + escapeAttr(sDsc) + "' NUM='" + lNum + "" + sScr
				+ "'></ERR></APP>";
		return (TempStr);
	}

	// 转义属性值中的XML特殊字符
	private static String escapeAttr(String s) {
		if (s == null)
			return "null";
		// & is replaced first so the entities added by the later replacements are not escaped
		// again; for example, a<b becomes a&lt;b.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}

	private Document getDocument(final InputStream oIns) {
		SAXReader oReader = new SAXReader();
		Document oDoc = null;

		// If the feature cannot be set, this is only logged and parsing continues.
		try {
			// 禁止DOCTYPE，防止外部实体注入
			oReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			System.out.println("QueryService Servlet: createXmlDocument: "
					+ e.toString());
		}

		try {
			oDoc = oReader.read(oIns);
			return (oDoc);
		} catch (DocumentException e) {
			System.out.println("QueryService Servlet: createXmlDocument: "
					+ e.toString());
		}

		// Returns null when the stream is not well-formed XML.
		return (null);
	}

	private void putDocument(final OutputStream oOuts, final String sOut) {
			XMLWriter oWriter;
			OutputFormat oFormat = new OutputFormat();
			try
			{
				oFormat.setEncoding("UTF-8");
				oWriter = new XMLWriter(oOuts, oFormat);
				// With escaping off, the string is written as it stands, so sOut must already be
				// well-formed XML.
				oWriter.setEscapeText(false);
				oWriter.write(sOut);
			}
			catch (Exception e)
			{
				System.out.println("QueryService Servlet: putDocument: " + e.toString());
			}
	}
}
