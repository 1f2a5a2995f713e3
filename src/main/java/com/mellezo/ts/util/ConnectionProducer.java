/*
 * Reads attribute values from named child nodes of the Config root, plus two one-line logging
 * helpers.
 */
package com.mellezo.ts.util;

import com.mellezo.DB.Config;

import org.apache.commons.logging.Log;
import org.dom4j.Element;

/**
 * 调度程序的地址配置，读取 ./Config.xml 中与名称同名的结点属性
 */
public class ConnectionProducer {

	/**
	 * The root is fetched once per instance, at construction.
	 */
	private Element oRoot = new Config().getRootElement();

	// 例如 getConfig("sysconfig1", "url") 读取 <sysconfig1 url="..."/>
	public String getConfig(String name, String attr) {
		Element oElem = oRoot.element(name);
		// A missing node gives an empty string, as does a missing attribute.
		if (oElem == null) {
			return "";
		}
		return oElem.attributeValue(attr, "");
	}

	public static void logInfo(Log log, String msg) {
		log.info(msg);
	}

	public static void logError(Log log, String msg) {
		log.error(msg);
	}
}
