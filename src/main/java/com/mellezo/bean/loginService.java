/*
 * Checks a login request against a one-time verification code in the session, and then against a
 * database row found by configured SQL. The "logdatabase" node from configService supplies the
 * digest algorithm, the connection name, the encoding and SQL with $userName$ and $userPass$
 * placeholders. Every outcome, exceptions included, comes back as an <APP><ERR DSC NUM SCR/></APP>
 * element from GetError, where NUM "0" means success and "1" means failure.
 */
package com.mellezo.bean;

import com.mellezo.DB.DBConn;
import com.mellezo.util.FormatTool;

import java.io.File;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class loginService {
	private static final Log logger = LogFactory.getLog(loginService.class);
	private static final String XMLPath = "WEB-INF/classes/com/mellezo/config/sys/config.xml";
	/**
	 * Static, so one value is shared by every instance, and each login call overwrites it with
	 * _DebuggerAll.
	 */
	private static boolean _Debugger = true;
	private String objStr = "";

	/**
	 * requestParams is "name$password$code" split on '$', so "alice$pw1$AB12" gives name "alice",
	 * password "pw1" and code "AB12". Fewer than three parts throws an index exception, which the
	 * catch block turns into a NUM "1" element.
	 */
	public Element login(String requestParams, String appTitle, HttpSession session, String sobjSTr,
			boolean _DebuggerAll) {

		Element oElem = null;
		Document oDoc = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		DBConn dc = null;
		String sSql = "";
		String userName = "";
		String userPass = "";
		String userVcode = "";
		try {
			_Debugger = _DebuggerAll;
			this.objStr = sobjSTr;
			if (_Debugger)
				logger.info("session-pama=" + session.getAttribute("validateCode").toString());
			String[] parts = requestParams.split("\\$");
			userName = parts[0];
			userPass = parts[1];
			userVcode = parts[2];
			Object sessionVcode = session.getAttribute("validateCode");
			// a code is good for one check only
			session.removeAttribute("validateCode");
			// compareTo is an exact, case-sensitive match. Because the code was already removed, a
			// wrong guess also uses it up.
			if (userVcode.compareTo(sessionVcode.toString()) != 0) {
				oDoc = DocumentHelper.parseText(this.GetError("\ufffd\ufffd\u05a4\ufffd\ufffd\ufffd\ufffd\ufffd", "1", appTitle));
				oElem = oDoc.getRootElement();
				return oElem;
			}

			configService subjBean = new configService();
			Node oNode = subjBean.getConfigNode("logdatabase", appTitle, session, this.objStr, _DebuggerAll);
			if (oNode == null) {
				oDoc = DocumentHelper.parseText(this.GetError(
						"\ufffd\ufffd\u0237\ufffd\ufffd\u03f5\u0373\ufffd\ufffd\u00bc\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03e2\ufffd\u01f7\ufffd\ufffd\ufffd\u0237\ufffd\ufffd",
						"1", appTitle));
				oElem = oDoc.getRootElement();
				return oElem;
			}
			oElem = (Element) oNode;
			logger.error(this.objStr + oElem.asXML());

			MessageDigest digest = MessageDigest.getInstance(oElem.attributeValue("digest"));
			digest.update(userPass.getBytes("UTF8"));
			byte[] hashBytes = digest.digest();
			userPass = hex(hashBytes).toUpperCase();
			if (_Debugger)
				logger.info("PASSWORD=" + userPass);
			sSql = oElem.getTextTrim();
			// the user name and the password digest are bound as parameters, in the order they stand in the SQL
			boolean nameFirst = sSql.indexOf("$userName$") < sSql.indexOf("$userPass$");
			// The quoted form is replaced first, so "'$userName$'" becomes a bare ? rather than
			// '?', which would be a string literal and not a parameter.
			sSql = this.replace(this.replace(sSql, "'$userName$'", "?"), "$userName$", "?");
			sSql = this.replace(this.replace(sSql, "'$userPass$'", "?"), "$userPass$", "?");
			if (_Debugger)
				logger.info("sSql=" + sSql);
			dc = new DBConn();
			dc.DBOpen(oElem.attributeValue("name"), this.objStr);
			pstmt = dc.prepareStatement(FormatTool.setEncode(sSql, oElem.attributeValue("encode")),
					ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			pstmt.setString(nameFirst ? 1 : 2, FormatTool.setEncode(userName.toUpperCase(), oElem.attributeValue("encode")));
			pstmt.setString(nameFirst ? 2 : 1, FormatTool.setEncode(userPass, oElem.attributeValue("encode")));
			rs = pstmt.executeQuery();
			// Only the presence of a row matters; its columns are never read.
			if (rs.next()) {
				oDoc = DocumentHelper.parseText(this.GetError("\ufffd\ufffd\u00bc\ufffd\u0279\ufffd\ufffd\ufffd", "0", appTitle));
			} else {
				oDoc = DocumentHelper.parseText(this.GetError("\ufffd\ufffd\u00bc\u02a7\ufffd\u0723\ufffd", "1", appTitle));
			}
			oElem = oDoc.getRootElement();
			return oElem;
		} catch (Exception e) {
			oElem = null;
			oDoc = null;
			logger.error(this.objStr + e.getMessage());
			// If the error text itself cannot be parsed, oElem stays null and null is returned.
			try {
				oDoc = DocumentHelper.parseText(this.GetError(e.getMessage(), "1", appTitle));
				oElem = oDoc.getRootElement();
			} catch (DocumentException e1) {
				e1.printStackTrace();
			}
			return oElem;
		} finally {
			// the result set, statement and connection are released whatever the outcome
			try {
				if (rs != null) rs.close();
				if (pstmt != null) pstmt.close();
			} catch (Exception e) {
				logger.error(this.objStr + e.getMessage());
			}
			if (dc != null) dc.close();
		}
	}

	/**
	 * Writes each byte as two lowercase hex digits. OR-ing 0x100 forces a three-digit string, so
	 * substring(1, 3) keeps a leading zero: 0x05 becomes "105" and then "05", and -1 masks to
	 * 0xFF, becomes "1ff" and then "ff".
	 */
	private static String hex(byte[] arr) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arr.length; ++i)
			sb.append(Integer.toHexString(arr[i] & 0xFF | 0x100).substring(1, 3));
		return sb.toString();
	}

	private String GetError(String sDsc, String lNum, String sScr) {
		sDsc = FormatTool.toXmlAttr(sDsc);
		String TempStr = "<APP>" + "<ERR DSC='" + sDsc + "' NUM='" + lNum + "' SCR='" + sScr + "'></ERR>" + "</APP>";
		return TempStr;
	}

	private Document getDocument(String fileName) {

		SAXReader oReader = new SAXReader();

		try {

			return oReader.read(new File(fileName));

		} catch (Exception e) {

			if (_Debugger)
				System.out.println("CommandService Servlet: createXmlDocument: " + e.toString());

			return null;

		}

	}

	/**
	 * Replaces every literal occurrence from left to right without regular expressions, and
	 * inserted text is not searched again: replace("a$x$b$x$", "$x$", "?") gives "a?b?". A null or
	 * empty strFrom returns strSource unchanged.
	 */
	private String replace(String strSource, String strFrom, String strTo) {

		if (strFrom == null || strFrom.equals("")) {
			return strSource;
		}
		String strDest = "";

		int intFromLen = strFrom.length();
		int intPos;

		while ((intPos = strSource.indexOf(strFrom)) != -1) {

			strDest = strDest + strSource.substring(0, intPos);
			strDest = strDest + strTo;
			strSource = strSource.substring(intPos + intFromLen);
		}

		strDest = strDest + strSource;

		return strDest;

	}
}
