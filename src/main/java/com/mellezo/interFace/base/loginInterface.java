/*
 * Checks a login request against a database. It splits the *-separated request string and takes
 * the user fields from its fifth field, split on $. It may compare a verification code against the
 * one held in the session, and it loads an SQL statement from a config node. It runs that
 * statement, reporting code 0 when a row comes back and code 1 otherwise. Results are written into
 * the instance field returnSet, which is cleared on every call and returned itself, so a later
 * call on the same instance overwrites an earlier result.
 */
package com.mellezo.interFace.base;

import com.mellezo.DB.DBConn;
import com.mellezo.bean.configService;
import com.mellezo.util.FormatTool;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class loginInterface {
	private static final Log logger = LogFactory
			.getLog(loginInterface.class);

	// 配置文件的绝对目录
	private final static String XMLPath = "WEB-INF/classes/com/mellezo/config/sys/config.xml";
	// 声明调试器
	private static boolean _Debugger = true;

	public static void main(String[] args) {

	}

	// 对象
	private String objStr = "";
	// 返回结果集
	private HashMap<String, Object> returnSet = new HashMap<String, Object>();
	
	/**
	 * Exceptions in the main block are caught, so callers get the map back with code 1 instead of
	 * an exception.
	 */
	public HashMap<String, Object> getData(String requestParams, HttpSession session,
			String filePath, String appTitle,String sobjStr,boolean _DebuggerAll) {

		// 对象变量
		Element oElem = null;

		Document oDoc = null;

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		DBConn dc = null;

		// 执行标记
		String sSql = ""; // 待执行SQL语句
		String userName = ""; // 用户账号
		String userPass = ""; // 用户密码
		String userVcode = ""; // 用户验证码
		String tempPama = ""; // 存放待检查的参数信息
		String configId = "logdatabase"; // 数据库配置ID，默认为logdatabase
		String validateCode = null;//传递过来的验证码

		
		try {
			// 打开调试所有
			_Debugger = _DebuggerAll;
			
			// The map outlives each call as an instance field, so the previous call's entries must
			// be removed first.
			if(returnSet !=null){
				returnSet.clear();
			}
			// 将APPTITLE传递到returnSet即可
			returnSet.put("appTitle", appTitle);
			objStr = sobjStr;
			// 从传递参数中分隔参数
			String[] d2 = requestParams.split("\\*");

			// 读取第五段参数值
			if (d2.length >= 5) {
				// For example, a*b*c*d*user1$pw1*... gives tempPama user1$pw1. With fewer than
				// five fields it stays empty.
				tempPama = d2[4];
			}

			// 解析传递过来的验证码值
			if (d2.length >= 12) {
				// This stays null when fewer than twelve fields arrive, and that decides whether
				// the optional check below runs.
				validateCode = d2[11];
			}

			// 调试器（账号密码段不写入日志）
			if (_Debugger) {
				// String.replace masks every occurrence of the fifth field's text. An empty field
				// is skipped because replacing "" would insert asterisks between every character.
				logger.info("config-pama=" + (tempPama.length() > 0
						? requestParams.replace(tempPama, "******") : requestParams));
			}

			// 调试器
			if (_Debugger) {
				logger.info("session-pama=" + validateCode + "," + userVcode);
			}

			// 获得user数据
			String[] d1 = tempPama.split("\\$");
			// If the field has no $, d1 has one element and d1[1] throws, so the call ends as code
			// 1 through the catch.
			userName = d1[0];
			userPass = d1[1];
			// 判断登陆时候需要验证验证码是否输入正确
			configService subjBean = new configService();
			// 读取是否校验验证码的配置
			String tempstr = subjBean.getConfigString("vcodecheck", appTitle, session, objStr,_DebuggerAll);

			// 通过变量控制判断是否需要验证码
			if (tempstr.compareTo("1") == 0) {
				// 获得sessionVcode
				userVcode = session.getAttribute("validateCode").toString();
				// a code is good for one check only
				session.removeAttribute("validateCode");
				// 验证码校验
				if (userVcode.compareTo(validateCode) != 0) {//出错了！
					// If the session has no code or the client sent none, the lines above throw
					// instead, and the catch also yields code 1.
					returnSet.put("", "");
					returnSet.put("code", "1");
					return returnSet;
				}
			} else {
				// With the check switched off, a code that is still sent is verified anyway; only
				// an absent twelfth field skips the check.
				if (validateCode != null) {
					// 获得sessionVcode
					userVcode = session.getAttribute("validateCode").toString();
					session.removeAttribute("validateCode");
					// 验证码校验
					if (userVcode.compareTo(validateCode) != 0) {//出错了！
						returnSet.put("", "");
						returnSet.put("code", "1");
						return returnSet;
					}
				}
			}

			// 读取配置结点
			if (d1.length > 2) {
				// A third $-field picks the config node. For example, user1$pw1$otherdb uses node
				// otherdb instead of logdatabase.
				configId = d1[2];
			}

			// 获取数据库配置结点数据
			Node oNode = subjBean.getConfigNode(configId, appTitle, session, objStr,_DebuggerAll);
			// An unknown node ID returns code 1 before any connection is opened.
			if (oNode == null) {
				returnSet.put("","");
				returnSet.put("code", "1");
				return returnSet;
			} else {
				oElem = (Element) oNode;
			}
			// The node's trimmed text is the SQL template. Its name attribute goes to DBOpen and
			// its encode attribute to FormatTool.setEncode further down.
			sSql = oElem.getTextTrim();

			// 设置sql条件
			// 替换输入内容中的特殊字符，防止注入
			userName = replace(userName, "", ">");
			userName = replace(userName, "", "<");
			// 将&#39;还原为单引号
			userName = replace(userName, "&#39;", "'");
			// 替换单引号
			userName = replace(userName, "'", "\ufffd\ufffd");
			userName = userName.replaceAll("", "");

			// 替换输入内容中的特殊字符，防止注入
			userPass = replace(userPass, "", ">");
			userPass = replace(userPass, "", "<");
			// 将&#39;还原为单引号
			userPass = replace(userPass, "&#39;", "'");
			// 替换单引号
			userPass = replace(userPass, "'", "\ufffd\ufffd");
			userPass = userPass.replaceAll("", "");

			// 读入账号和密码
			sSql = replace(sSql, "", userName);
			sSql = replace(sSql, "", userPass);

			// 调试器（只记录未填入账号密码的语句）
			if (_Debugger) {
				logger.info("sSql=" + oElem.getTextTrim());
			}

			// 打开用户数据库配置结点
			dc = new DBConn();
			dc.DBOpen(oElem.attributeValue("name"),objStr);
			// 执行查询语句
			pstmt = dc.prepareStatement(FormatTool.setEncode(sSql,
					oElem.attributeValue("encode")), ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			// Forward-only and read-only; only the first row is read.
			rs = pstmt.executeQuery();

			// 查询到数据
			if (rs.next()) {
				// 返回登陆成功信息
				oDoc = DocumentHelper.parseText(GetError("", "0",appTitle));
				logger.info(objStr + userName
						+ ",\ufffd\ufffd\u00bc\ufffd\u0279\ufffd\ufffd\ufffd");
				// Column 2 of the first row becomes the session attribute userid. A failure here
				// is swallowed, so the login still reports success.
				try {
					// session数据处理
					session.setAttribute("userid", rs.getString(2));

					logger.info(objStr + "SESSIONID," + rs.getString(2));
				} catch (Exception e) {

				}
				// Column 1 of the first row is stored in the result next to code 0.
				returnSet.put("", rs.getString(1));
				returnSet.put("code", "0");

				// 未找到数据
			} else {
				// 返回未找到用户信息
				oDoc = DocumentHelper.parseText(GetError("", "1", appTitle));
				logger.info(objStr + userName + "");
				returnSet.put("", "");
				returnSet.put("code", "1");
			}
			oElem = oDoc.getRootElement();

			} catch (Exception e) {
			// 处理错误
			oElem = null;
			oDoc = null;

			// The exception text goes into the result, and code 1 marks the failure.
			logger.error(objStr+e.getMessage());
			returnSet.put("", e.getMessage());
			returnSet.put("code", "1");
		} finally {
			// the result set, statement and connection are released whatever the outcome
			try {
				if (rs != null) rs.close();
				if (pstmt != null) pstmt.close();
			} catch (Exception e) {
				logger.error(objStr + e.getMessage());
			}
			// This call sits outside the inner try, so it runs even when closing the result set or
			// statement failed.
			if (dc != null) dc.close();
		}
		return returnSet;
	}

	// 字节数组转十六进制字符串
	private static String hex(byte[] arr) {
		// Each byte is masked to 0..255 and ORed with 0x100, so toHexString yields three digits
		// and substring(1,3) keeps the last two. For example, byte -1 gives 1ff and then ff, and
		// byte 10 gives 10a and then 0a.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arr.length; i++)
			sb.append(Integer.toHexString(arr[i] & 0xFF | 0x100)
					.substring(1, 3));
		return sb.toString();
	}

	// 错误信息返回
	private String GetError(String sDsc, String lNum, String sScr) {
		// getData parses this text with DocumentHelper.parseText. A single quote or markup
		// character in sDsc or sScr makes parsing throw, which ends the call as code 1.
		String TempStr = "<ERR DSC='" + sDsc + "' NUM='" + lNum + "" + sScr
				+ "'>";
		TempStr = TempStr + "</ERR>";
		TempStr = "<APP>" + TempStr + "</APP>";

		return TempStr;
	}

	// 读取XML配置文件数据
	private Document getDocument(String fileName) { // 创建XML文档
		// Returns null when the file cannot be read; the error is printed only while debugging is
		// on.
		SAXReader oReader = new SAXReader();
		try {
			return oReader.read(new File(fileName)); // 利用SAXReader的read方法创建Document对象
		} catch (Exception e) {
			if (_Debugger) {
				System.out
						.println("CommandService Servlet: createXmlDocument: " + e.toString());
			}
		}
		return null;
	}
	
	// 字符替换
	private String replace(String strSource, String strFrom, String strTo) { // 如果要替换的子串为空，则直接返回源串
		// Returning early also keeps the loop below from running forever, since indexOf of an
		// empty string is always 0.
		if (strFrom == null || strFrom.equals("")) {
			return strSource;
		}
		String strDest = "";
		int intFromLen = strFrom.length();
		int intPos;
		// Each pass appends the text before the match plus strTo, then continues after the match,
		// so inserted text is never scanned again. For example, replace("a'b'c", "'", "x") gives
		// "axbxc".
		while ((intPos = strSource.indexOf(strFrom)) != -1) {
			strDest += strSource.substring(0, intPos);
			strDest += strTo;
			strSource = strSource.substring(intPos + intFromLen);
		}
		strDest += strSource;
		return strDest;
	}
}
