/*
 * Static helpers for escaping text into HTML, XML attribute and SQL literals, re-decoding strings
 * between character sets, formatting nulls and dates, handling comma-separated lists, reading and
 * writing dom4j documents, and a few methods that query the database through DBConn. Most escaping
 * helpers chain several passes of Replace, a literal substring substitution, and the order of
 * those passes matters. Each database method creates its own DBConn and runs SQL built by string
 * concatenation. IsContains underlies Substract, and toSql and returnNull feed the category
 * methods getNewCat and getTreeXML.
 */
package com.mellezo.util;

import com.mellezo.DB.DBConn;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.util.Date;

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
 * 
 *这是一个工具包，提供了一些在系统开发中经常 用到的方法
 */
public class FormatTool {
	private static final Log logger = LogFactory.getLog(FormatTool.class);
	/**
	 * Scans left to right with indexOf, copies the text before each match followed by r, and
	 * resumes just past the match, so inserted text is never rescanned. For example,
	 * Replace("aaa","aa","b") gives "ba", and a match that ends the input ends the loop with
	 * nothing more to append.
	 */
	public static String Replace(String in, String s, String r)
	{
		StringBuffer o = new StringBuffer(in.length());
		int pos2 = 0;
		int pos = 0;
		int lens = s.length();
		int len = in.length();

		do
		{
			pos2 = in.indexOf(s, pos);
			if (pos2 == -1)
			{	o.append(in.substring(pos, len));break;}
			o.append(in.substring(pos, pos2));
			o.append(r);
			pos = pos2 + lens;
		} while (pos < len);
		return o.toString();
	}

	/**
	 * The "&" pass must run first; otherwise the ampersands introduced by &lt; and &gt; would be
	 * escaped again. Quotes are left unchanged, and a null input is returned as null.
	 */
	public static String toHtmlInput(String str)
	{
		if (str == null)	return null;
		String html = new String(str);
		html = Replace(html, "&", "&amp;");
		html = Replace(html, "<", "&lt;");
		html = Replace(html, ">", "&gt;");
		return html;
	}

	// 用于单引号括起的XML属性值（如 <ERR DSC='...'>），null 输出为 "null"
	public static String toXmlAttr(String str)
	{
		// Apostrophes are escaped after the HTML pass so that the "&" in &apos; is not turned into
		// &amp;.
		return toHtmlInput(String.valueOf(str)).replace("'", "&apos;");
	}
	/**
	 * 字符集编码转换处理用到，主要用在接收页面的值
	 * 
	 * @param sStr
	 *            页面传来的值
	 * @param sEncode
	 *            原来的编码格式，例如是gbk
	 * @return String
	 * 
	 *         可能出现的异常不抛出
	 */
	public static String getEncode(String sStr, String sEncode)
	{
		if (sStr == null) return "";
		try
		{
			if (sEncode == null) return sStr;
			// The encoding name is compared case-insensitively, and "gbk" means the text needs no
			// conversion. Names not listed here also return the input unchanged.
			if (sEncode.toLowerCase().compareTo("gbk") == 0) return sStr;
			// Each char is taken as one ISO-8859-1 byte, and those bytes are then decoded as
			// GB18030; setEncode with the same name produces strings of this form.
			if (sEncode.toLowerCase().compareTo("iso-8859-1") == 0)
				return new String(sStr.getBytes("ISO8859-1"), "GB18030");
			// The text is encoded as UTF-8 and the resulting bytes are decoded as GBK.
			if (sEncode.toLowerCase().compareTo("utf-8") == 0)
				return new String(sStr.getBytes("utf-8"), "GBK");

			return sStr;
		} catch (UnsupportedEncodingException e)
		{e.printStackTrace();return sStr;}
	}
	/**
	 * 字符集编码转换处理用到，主要用在传递页面的值，和提交页面需要处理的值时
	 * 
	 * @param sStr
	 *            传入的参数字符串
	 * @param sEncode
	 *            传回时候需要编码格式
	 * @return String
	 * 
	 *         可能出现的异常不抛出
	 */
	public static String setEncode(String sStr, String sEncode)
	{
		String iso = "";
		if (sStr == null) return "";
		try
		{
			if (sEncode == null) return sStr;
			if (sEncode.toLowerCase().compareTo("gbk") == 0) return sStr;
			// This is the inverse of getEncode's ISO-8859-1 branch: the GB18030 bytes are wrapped
			// one char per byte.
			if (sEncode.toLowerCase().compareTo("iso-8859-1") == 0)
				return new String(sStr.getBytes("GB18030"), "ISO8859-1");
			if (sEncode.toLowerCase().compareTo("utf-8") == 0)
				return new String(sStr.getBytes("GBK"), "utf-8");

			return sStr;
		} catch (UnsupportedEncodingException e)
		{e.printStackTrace();return iso;}
	}
	/**
	 * Undoes toHtmlInput in reverse order, with &amp; last, so "&amp;lt;" becomes "&lt;" rather
	 * than "<".
	 */
	public static String toHtmlOut(String str)
	{
		if (str == null) return null;
		String html = Replace(str, "&gt;", ">");
		html = Replace(html, "&lt;", "<");
		html = Replace(html, "&amp;", "&");
		return html;
	}

	public static String toHtml(String str)
	{
		if (str == null) return null;
		String html = new String(str);
		html = toHtmlInput(html);
		// CRLF is folded to LF first so that a Windows line break yields one <br>. Then every pair
		// of spaces becomes " &nbsp;" so browsers keep the run: "a\tb" becomes "a    b" and then
		// "a &nbsp; &nbsp;b".
		html = Replace(html, "\r\n", "\n");
		html = Replace(html, "\n", "<br>\n");
		html = Replace(html, "\t", "    ");
		html = Replace(html, "  ", " &nbsp;");
		return html;
	}
	/**
	 * 在做数据库插入和更新时过滤字符串
	 * 
	 * @param str
	 *            当插入数据时需要过滤的字符串
	 * @return String
	 */
	public static String toSql(String str)
	{
		// str must be non-null. Each single quote is doubled so the value can sit inside a '...'
		// SQL literal, e.g. O'Neil becomes O''Neil.
		String sql = new String(str);
		return Replace(sql, "'", "''");
	}
	/**
	 * 中文字符集转换，主要在输出时的字符串使用
	 * 
	 * @param chi
	 *            输入需要转换的字符串
	 * @return String
	 * 
	 *         可能出现的异常不抛出
	 */
	public static String trans(String chi)
	{
		String result = null;
		try
		{
			// The text is re-encoded as ISO-8859-1 and decoded with the platform default charset.
			// The result stays null if that charset is unsupported.
			byte[] temp = chi.getBytes("iso-8859-1");
			result = new String(temp);
		} catch (UnsupportedEncodingException e)
		{e.printStackTrace();}
		return result;
	}
	/**
	 * 根据当前时分秒值设定一个序列号
	 * 
	 * @return String
	 */
	public static String getRandNum()
	{
		String result = null;

		java.util.Date date = new java.util.Date();
		// getYear counts years since 1900 and getMonth runs from 0 to 11. The code is "U", then
		// the year offset, then zero-padded month, day, hour, minute and second, then two random
		// digits.
		result = "U" + String.valueOf(date.getYear());

		result = result + String.format("%02d", date.getMonth());
		result = result + String.format("%02d", date.getDate());
		result = result + String.format("%02d", date.getHours());
		result = result + String.format("%02d", date.getMinutes());
		result = result + String.format("%02d", date.getSeconds());

		// Math.random()*10 lies in [0,10), so intValue truncates it to a single digit from 0 to 9.
		// Two calls in the same second share everything except these 100 possible suffixes.
		java.lang.Double db = new java.lang.Double(Math.random() * 10);
		int number = db.intValue();
		result = result + String.valueOf(number);

		db = null;
		db = new java.lang.Double(Math.random() * 10);
		number = db.intValue();
		result = result + String.valueOf(number);

		return result;
	}
	/**
	 * 将一个null形式的数据转换为空，适合于String格式
	 * 
	 * @param s
	 *            原字符串
	 * @return String
	 */
	public static String returnNull(String s)
	{
		if (s == null) return "";
		// Both null and the literal text "null" become empty; any other value is trimmed.
		if (s.compareTo("null") == 0) return "";
		return s.trim();
	}
	/**
	 * 将一个null形式的数据转换为空，适合于Object格式
	 * 
	 * @param obj
	 *            原字符串
	 * @return String
	 */
	public static String returnNull(Object obj)
	{
		if (obj == null) return "";
		// Unlike the String overload, this one does not trim. The overload is chosen by the
		// argument's static type, so rs.getString results go to the String version.
		if (obj.toString().compareTo("null") == 0) return "";
		return obj.toString();
	}
	/**
	 * 将日期转换为字符串，日期为null时返回空串
	 * 
	 * @param oDate
	 *            java.sql.date格式，其它可能也可行
	 * @return String
	 */
	public static String returnDate(Date oDate)
	{
		if (oDate == null) return "";
		// The format comes from the runtime class's toString: java.sql.Date gives yyyy-mm-dd,
		// while java.util.Date gives its long default form.
		return oDate.toString();
	}
	/**
	 * 获得一个存在组别表中的新类别
	 * 
	 * @param selectedCat
	 *            例如01，该组别已经存在了，得到一个新的子组别，在传入的父组别后面加上这个新类目，例如传入的参数为01，返回为0101
	 * @param column
	 *            组别编码表中的字段名
	 * @param tableName
	 *            组别编码表的名称
	 * @return String
	 */
	public static String getNewCat(String selectedCat, String column, String tableName)
	{
		String newCat = "";
		String sCatList = "";
		String sqlText = "";
		ResultSet rs = null;
		// This one connection serves both queries and is closed before each of the four returns
		// below.
		DBConn dc = new DBConn();
		try
		{
			// Only quotes in the category value are escaped; column and tableName are inserted
			// into the SQL exactly as given.
			String sCat = selectedCat == null ? null : FormatTool.toSql(selectedCat);
			// 检查选中的父节点在组别数据表中存在
			sqlText = "select " + column + " from " + tableName + " where " + column + " = '" + sCat + "' ";
			// If the parent row is missing, the method returns the sentinel "####", which is also
			// what any exception in this block returns.
			rs = dc.executeQuery(sqlText);
			if (rs.next())
			{
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				// 处理的SQL语句,取得组别数据表中当前父节点的列表
				sqlText = "select " + column + " from " + tableName + " where " + column + " like '" + sCat + "__' ";
				sqlText = sqlText + " and " + column + " <> '" + sCat + "' ";
				rs = dc.executeQuery(sqlText);
				// 将当前父节点已存在的所有子节点以","分开拼接在sCatList上
				while (rs.next())
				{
					String sTempCat = FormatTool.returnNull(rs.getString(1));
					// The parent prefix is cut off so only the child suffix is collected, e.g.
					// 0103 adds "03,".
					sCatList = sCatList + sTempCat.substring(selectedCat.length(), sTempCat.length()) + ",";
				}
				if (rs != null)
				{
					rs.close();
					rs = null;
				}
				if (sCatList.length() == 0)// 父节点下属节点为空，则给原父节点加上00后作为新节点名称
				{
					newCat = selectedCat + "00";
					dc.close();
					return newCat;
				}
			} else
			{
				System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\u06b5\ufffd\ufffd\ufffd\ufffd\u0174\ufffd\ufffd\ufffd" + selectedCat + "\ufffd\u06b5\u3cbb\ufffd\ufffd\ufffd\ufffd");
				dc.close();
				return "####";
			}
		} catch (Exception e)
		{
			System.out.println("New Cat : \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0174\ufffd\ufffd\ufffd->" + e.getMessage());
			e.printStackTrace();
			dc.close();
			return "####";
		}
		// This point is reached only when at least one child exists, so sCatList is non-empty and
		// ends with a comma to drop.
		sCatList = sCatList.substring(0, sCatList.length() - 1);
		String[] tempCat = sCatList.split(",");
		// Tries suffixes 00, 01, 02 and so on in order, taking the first one not in use. With
		// children 00, 01 and 03 it returns parent+"02".
		for (int i = 0; i < 99; i++)
		{
			int j = 0;
			if (i < 10)
			{
				// 将取得键值补零
				newCat = "0" + String.valueOf(i);
			} else newCat = String.valueOf(i);
			if (tempCat.length != 0)
			{	// 将新组别编号与sCatList列表比较，看是否存在
				for (j = 0; (j < tempCat.length && newCat.compareTo(tempCat[j]) != 0); j++);
			} else if (newCat.compareTo(sCatList) == 0) continue;
			
			// A suffix is free when the inner scan ran past the end of the list without finding
			// it.
			if (j >= tempCat.length) break;
		}
		
		dc.close();
		return selectedCat + newCat;
	}
	/**
	 * 
	 * 功能:生成指定父节点的组别树
	 * 
	 * @param selectedCat
	 *            父节点
	 * @return Element 生成的DOM
	 */
	private Element getTreeXML(String selectedCat) throws Exception
	{
		Element oElem = null;
		Element oSubElem = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		DBConn dc = new DBConn();

		// The root starts as an empty item element. An existing category gets attributes and
		// children, an unknown category returns a bare <item/>, and an empty string returns null.
		Document oDoc = DocumentHelper.parseText("<item/>");
		oElem = oDoc.getRootElement();

		if (selectedCat.length() == 0) return null;

		String sCat = FormatTool.toSql(selectedCat);
		String sqlText = "select * from SYS_GROUP where category = '" + sCat + "'";
		rs = dc.executeQuery(sqlText);
		if (rs.next())
		{
			oElem.addAttribute("id", String.valueOf(rs.getInt("id")));
			oElem.addAttribute("category", FormatTool.returnNull(rs.getString("category")));
			oElem.addAttribute("name", FormatTool.returnNull(rs.getString("name")));
			oElem.addAttribute("groupno", FormatTool.returnNull(rs.getString("groupno")));

			// Direct children are codes exactly two characters longer with this prefix. Each child
			// is expanded recursively, so nesting follows code length: 01, then 0101, then 010101.
			sqlText = "select * from SYS_GROUP where category <>'" + sCat + "' and category like '" + sCat + "__' ";
			rs2 = dc.executeQuery(sqlText);
			while (rs2.next())
			{
				String category = FormatTool.returnNull(rs2.getString("category")).trim();
				// Each recursive call creates its own DBConn while this call's rs2 is still open.
				oSubElem = getTreeXML(category);
				if (oSubElem != null) oElem.add(oSubElem);
			}
			if (rs2 != null)
			{
				rs2.close();
				rs2 = null;
			}
		}

		if (rs != null)
		{
			rs.close();
			rs = null;
		}
		dc.close();
		return oElem;
	}
	/**
	 * 截取字符串，长度达到count时只保留前count个字符并在末尾加上"..."
	 * 
	 * @param s
	 *            传进来的字符串
	 * @param count
	 *            截取的长度
	 * @return String
	 */
	public static String trimString(String s, int count)
	{
		// A string exactly count long still gets "..." appended: ("abc",3) gives "abc...", and
		// ("abcd",3) gives the same. s must be non-null.
		if (s.length() >= count)
		{
			s = s.substring(0, count);
			s = s + "...";
		}
		return s;
	}
	/**
	 * 创建不加载外部实体和外部DTD的XML解析器
	 */
	private static SAXReader createSafeReader()
	{
		SAXReader reader = new SAXReader();
		try
		{
			// Turns off external general and parameter entities and external DTD loading. If one
			// setFeature call fails, the later ones are skipped, the error is printed, and the
			// reader is still returned.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e)
		{
			e.printStackTrace();
		}
		return reader;
	}
	/**
	 * 根据传进来的XML字符串，生成一个DOC的形式
	 * 
	 * @param sXml
	 *            传进来的XML字符串，Document格式
	 * @return Document
	 */
	public static Document GetDocument(String sXml)
	{
		Document oDoc = null;
		try
		{
			// 转化Xml文件为Document格式
			oDoc = createSafeReader().read(new StringReader(sXml));
		} catch (DocumentException e)
		{// 捕获异常不能正常转化为Document格式
			System.out.println("Create Document:" + e.getMessage());
			return null;
		}
		return oDoc;
	}
	/**
	 * 取得当前的xml文件
	 * 
	 * @param xmlfile
	 *            xml档名称
	 * @return Document或null
	 */
	public static Document getDocumentByUrl(String xmlfile)
	{
		Document oDocument = null;
		// An empty name returns null without parsing. Otherwise SAXReader.read(String) treats the
		// name as a system ID or URL, and parse errors are printed and yield null.
		if (xmlfile.length() == 0) return oDocument;
		// 创建一个XML解析器类
		SAXReader reader = createSafeReader();
		try
		{
			oDocument = reader.read(xmlfile);
		} catch (DocumentException e)
		{
			System.out.println("Get Rss:" + e.getMessage());
		}
		return oDocument;
	}
	/**
	 * 检测dStr是否存在于source字符串中
	 * 
	 * @param source
	 *            原字符串，以逗号分隔
	 * @param dStr
	 *            需要查询的元素
	 * @return boolean
	 */
	public static boolean IsContains(String source, String dStr)
	{
		boolean iResult = false;
		// Entries are compared case-insensitively and are not trimmed, so "a, b" contains " b" but
		// not "b". Since "".split(",") yields [""], IsContains("", "") is true.
		String[] sList = source.split(",");
		// 查询指定的元素是否属于给出的字符串的列表
		for (int i = 0; i < sList.length; i++)
		{
			String tStr = sList[i];
			// 忽略大小写的字符串比较
			if (tStr.equalsIgnoreCase(dStr))
			{
				iResult = true;
				break;
			}
		}
		return iResult;
	}
	/**
	 * 将给出的日期，转化为本地的日期格式
	 * 
	 * @param sDate
	 *            待转换的日期
	 * @return String
	 */
	public static String ChangeDate(String sDate)
	{
		// The legacy Date(String) parser throws IllegalArgumentException on text it cannot read.
		// toLocaleString then formats the date for the default locale.
		Date oDate = new Date(sDate);

		return oDate.toLocaleString();
	}
	/**
	 * 从source中去掉define里包含的元素，返回剩余元素组成的以逗号分隔的字符串
	 * 
	 * @param source
	 *            传来的串
	 * @param define
	 *            需要去掉的元素，以逗号分隔
	 * @return String
	 */
	public static String Substract(String source, String define)
	{
		String sSum = "";
		String[] sList = source.split(",");
		// 循环取出不在define中的元素
		for (int i = 0; i < sList.length; i++)
		{
			String str = sList[i];
			// Source order and duplicates are kept: Substract("a,b,c","B") collects "a,c," and
			// then returns "a,c".
			if (!IsContains(define, str)) sSum += str + ",";
		}

		// The trailing comma is removed. A result of just "," (a single empty element kept) or
		// nothing at all becomes "".
		if (sSum.length() > 1) sSum = sSum.substring(0, sSum.length() - 1);
		else sSum = "";
		return sSum;
	}
	/**
	 * 
	 * 将传进来的<code>Document</code> 保存到url中。
	 * 
	 * @param url
	 *            存储位置
	 * @param oDocument
	 *            将要保存的对象
	 */
	public static boolean save(String url, Document oDocument)
	{
		XMLWriter writer = null;
		try
		{
			OutputFormat oOutFormat = new OutputFormat();
			// The same charset is used for the XML declaration written by OutputFormat and for the
			// byte stream, so the file content matches its declared encoding. Any exception makes
			// save return false.
			oOutFormat.setEncoding("GB2312");

			// 创建文本文档
			OutputStreamWriter oFileWriter = new OutputStreamWriter(new FileOutputStream(url), oOutFormat.getEncoding());
			writer = new XMLWriter(oFileWriter, oOutFormat);
			writer.write(oDocument);
			writer.close();
			return true;
		} catch (Exception e)
		{// 存储不正常时返回false
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * 返回星期
	 * 
	 */
	public static String getWeek(int num)
	{
		String sWeek = "";
		// Any num outside 0 to 6 returns the empty string.
		switch (num)
		{
			case 0:
				sWeek = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";break;
			case 1:
				sWeek = "\ufffd\ufffd\ufffd\ufffd\u04bb";break;
			case 2:
				sWeek = "\ufffd\ufffd\ufffd\u06b6\ufffd";break;
			case 3:
				sWeek = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";break;
			case 4:
				sWeek = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";break;
			case 5:
				sWeek = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";break;
			case 6:
				sWeek = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";break;
			default:
				break;
		}
		return sWeek;
	}
	/**
	 * 取得数据字典中的指定列值相对显示的HTML
	 * 
	 * @param sValueColumn
	 *            值列名称
	 * @param sTextColumn
	 *            显示值列名称
	 * @return String
	 * 
	 */
	public static String GetDicValue(String tableName, String sValueColumn, String sTextColumn)
	{
		// The table and column names go into the SQL exactly as given.
		String sqlText = "select " + sValueColumn + "," + sTextColumn + " from " + tableName;
		String sHTML = "";
		DBConn dc = new DBConn();
		try
		{
			ResultSet oRs = dc.executeQuery(sqlText);
			while (oRs.next())
			{
				String sValue = String.valueOf(oRs.getInt(sValueColumn));
				String sText = FormatTool.returnNull(oRs.getString(sTextColumn));
				// Each row becomes one option element in result-set order. If an error occurs, the
				// options built before it are still returned.
				sHTML = sHTML + "<option value='" + sValue + "'>" + sText + "</option>";
			}
			if (oRs != null)
			{
				oRs.close();
				oRs = null;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		dc.close();
		return sHTML;
	}
	/**
	 * 将信息打印在终端上
	 * 
	 * @param name
	 *            名称
	 * @param value
	 *            内容
	 * 
	 */
	public static void ShowMsg(String name, String value)
	{
		System.out.println("Name: " + name + "   value:" + value);
	}
	/**
	 * 计算总点击次数
	 * 
	 */
	public static void PageCount()
	{
		// There is no WHERE clause, so every row of the table is incremented.
		String sqlText = "update pageCount set PageCount = PageCount + 1 ";

		DBConn dc = new DBConn();
		try
		{
			dc.executeUpdate(sqlText);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		dc.close();
	}
	/**
	 * 获取总点击次数
	 * 
	 */
	public static String getPageCount()
	{
		String sqlText = "select pageCount from PageCount";
		DBConn dc = new DBConn();
		String pageCount = "";
		try
		{
			ResultSet oRs = dc.executeQuery(sqlText);
			// Only the first row is read. An empty table or a failed query returns "".
			if (oRs.next()) pageCount = String.valueOf(oRs.getInt("pageCount"));
			if (oRs != null)
			{
				oRs.close();
				oRs = null;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		dc.close();
		return pageCount;
	}
}
