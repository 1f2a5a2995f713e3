/*
 * Runs the SQL statements of one XML file and gathers their results into a map for the page
 * templates. getData builds the placeholder table from the star-joined request string and hands it
 * to runXml. runXml substitutes every placeholder into each D node's text, runs the statement on a
 * fresh DBConn, and records row lists, update counts and a code/dsc status. Subclasses add
 * placeholders between those two steps.
 */
package com.mellezo.interFace.base;

import com.mellezo.DB.DBConn;
import com.mellezo.util.FormatTool;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 执行 config/database/<UITYPE>.xml 中的SQL，结果转为模板使用的HashMap。
 * 每个 D 结点一条语句：name 为连接串，encode 为编码，id 为结果集名称（默认 sets）。
 * 语句中的占位符：$s.appTitle$、$s.sUserID$、$s.sPatientID$、$s.dtStartDate$、$s.dtEndDate$、
 * $s.sParams$（整段）、$s.sParams1$…（以$分隔的各段）、$s.validateCode$。
 * 查询的各行以 d1、d2… 为键放入结果集列表，最后一个有数据的查询的首行另以 d1、d2… 放在顶层；
 * 其它语句按更新执行。code 为 0 成功、1 失败，dsc 为说明。
 */
public class convertXmlSqlToData {
	private static final Log logger = LogFactory.getLog(convertXmlSqlToData.class);
	/**
	 * Static, so it is shared by every instance; each runXml call overwrites it with that call's
	 * flag.
	 */
	private static boolean _Debugger = true;

	public HashMap<String, Object> getData(String requestParams, HttpSession session, String filePath,
			String appTitle, String sobjStr, boolean _DebuggerAll) {
		return runXml(getValues(requestParams, appTitle), filePath, appTitle, sobjStr, _DebuggerAll);
	}

	// 请求参数转为占位符
	protected Map<String, String> getValues(String requestParams, String appTitle) {
		String[] names = { "sUserID", "sPatientID", "dtStartDate", "dtEndDate", "sParams", "validateCode" };
		// The -1 limit keeps empty trailing fields: u1****a$b* splits into six pieces, the last
		// one empty. Any name past the end of a shorter string is filled with an empty value.
		String[] d2 = requestParams.split("\\*", -1);
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("$s.appTitle$", appTitle);
		for (int i = 0; i < names.length; i++) {
			values.put("$s." + names[i] + "$", i < d2.length ? d2[i] : "");
		}
		// sParams a$b yields $s.sParams1$=a and $s.sParams2$=b; an empty sParams still yields
		// $s.sParams1$ as empty.
		String[] d1 = values.get("$s.sParams$").split("\\$", -1);
		for (int i = 0; i < d1.length; i++) {
			values.put("$s.sParams" + (i + 1) + "$", d1[i]);
		}
		return values;
	}

	protected HashMap<String, Object> runXml(Map<String, String> values, String filePath, String appTitle,
			String sobjStr, boolean _DebuggerAll) {
		_Debugger = _DebuggerAll;
		// The map starts out as a success with no description; only the catch block below changes
		// code and dsc.
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("appTitle", appTitle);
		data.put("code", "0");
		data.put("dsc", "");
		try {
			Document oDoc = new SAXReader().read(new File(filePath));
			for (Object oNode : oDoc.getRootElement().elements("D")) {
				Element oElem = (Element) oNode;
				String sSql = oElem.getTextTrim();
				// Every placeholder is replaced in the map's insertion order. Each value is first
				// turned from null to empty and then passed through FormatTool.toSql.
				for (Map.Entry<String, String> value : values.entrySet()) {
					sSql = FormatTool.Replace(sSql, value.getKey(), FormatTool.toSql(FormatTool.returnNull(value.getValue())));
				}
				sSql = FormatTool.setEncode(sSql, oElem.attributeValue("encode"));
				if (_Debugger) {
					logger.info(sobjStr + "sSql=" + sSql);
				}
				DBConn dc = new DBConn();
				try {
					// Without a name attribute DBOpen is not called, and the DBConn is used as its
					// constructor left it.
					if (oElem.attributeValue("name") != null) {
						dc.DBOpen(oElem.attributeValue("name"), sobjStr);
					}
					PreparedStatement pstmt = dc.prepareStatement(sSql, ResultSet.TYPE_FORWARD_ONLY,
							ResultSet.CONCUR_READ_ONLY);
					// Anything not starting with select, in any case, runs as an update. count
					// keeps only the latest update's count, and continue still passes through the
					// finally that closes the connection.
					if (!sSql.trim().toLowerCase().startsWith("select")) {
						data.put("count", String.valueOf(pstmt.executeUpdate()));
						continue;
					}
					ResultSet rs = pstmt.executeQuery();
					ResultSetMetaData meta = rs.getMetaData();
					List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
					while (rs.next()) {
						HashMap<String, Object> row = new HashMap<String, Object>();
						// Columns are keyed by position, not by name: SELECT id, name gives d1 and
						// d2.
						for (int i = 1; i <= meta.getColumnCount(); i++) {
							row.put("d" + i, FormatTool.returnNull(rs.getObject(i)));
						}
						rows.add(row);
					}
					rs.close();
					// Two queries without an id both store under sets, so the later list replaces
					// the earlier one.
					data.put(oElem.attributeValue("id", "sets"), rows);
					if (rows.size() > 0) {
						// Top-level d keys from an earlier query stay unless a later non-empty
						// result overwrites them; an empty result changes none of them.
						data.putAll(rows.get(0));
					}
				} finally {
					dc.close();
				}
			}
		} catch (Exception e) {
			logger.error(sobjStr + e.getMessage());
			data.put("code", "1");
			data.put("dsc", FormatTool.returnNull(e.getMessage()));
		}
		return data;
	}
}
