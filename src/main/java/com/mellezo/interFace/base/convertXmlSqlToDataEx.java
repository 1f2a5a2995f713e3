/*
 * Extends the placeholder table with the entries of a DATAmap, then runs the same SQL file as the
 * parent class.
 */
package com.mellezo.interFace.base;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * 与 convertXmlSqlToData 相同，另将 DATAmap 的 D1、D2… 作为占位符 $s.D1$、$s.D2$… 代入SQL
 */
public class convertXmlSqlToDataEx extends convertXmlSqlToData {

	public HashMap<String, Object> getData(String requestParams, HttpSession session, String filePath,
			String appTitle, String sobjStr, boolean _DebuggerAll, HashMap<String, Object> DATAmap) {
		Map<String, String> values = getValues(requestParams, appTitle);
		// A null map leaves just the base placeholders.
		if (DATAmap != null) {
			for (Map.Entry<String, Object> value : DATAmap.entrySet()) {
				// Key D1 becomes $s.D1$; a null value is substituted as empty.
				values.put("$s." + value.getKey() + "$", value.getValue() == null ? "" : value.getValue().toString());
			}
		}
		return runXml(values, filePath, appTitle, sobjStr, _DebuggerAll);
	}
}
