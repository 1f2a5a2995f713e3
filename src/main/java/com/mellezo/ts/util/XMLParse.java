/*
 * Compares a remote update list's version with the one in a local properties file and, when they
 * differ, lists the update's file items.
 */
package com.mellezo.ts.util;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 读取远程更新列表：
 * <update version="2" restart="1"><file from="http://…/a.jar" folder="/WEB-INF/lib" url="…"/></update>
 * 返回各文件项（from；folder 或 from；folder；url），需要重启时再加 R，最后为版本号；
 * 版本与 configPath 属性文件中的 version 相同时返回空列表。
 */
public class XMLParse {
	private String configPath;

	public XMLParse(String configPath) {
		this.configPath = configPath;
	}

	public List<String> xmlReader(String remotePath) throws Exception {
		List<String> data = new ArrayList<String>();
		Document oDoc = new SAXReader().read(remotePath);
		Element oRoot = oDoc.getRootElement();
		String version = oRoot.attributeValue("version", "");
		Properties pop = new Properties();
		// The properties file is read on every call, so a newly stored version takes effect on the
		// next check.
		FileInputStream fis = new FileInputStream(configPath);
		pop.load(fis);
		fis.close();
		// A missing version attribute is compared as an empty string, which never equals a missing
		// property.
		if (version.equals(pop.getProperty("version"))) {
			return data;
		}
		for (Object oNode : oRoot.elements("file")) {
			Element oFile = (Element) oNode;
			// Items are joined with a full-width semicolon: from a.jar and folder /WEB-INF/lib
			// give a.jar；/WEB-INF/lib, with ；url added when a url attribute exists.
			String str = oFile.attributeValue("from") + "；" + oFile.attributeValue("folder", "");
			if (oFile.attributeValue("url") != null) {
				str = str + "；" + oFile.attributeValue("url");
			}
			data.add(str);
		}
		// The order is fixed: file items first, then R if restart is 1, then the version last.
		if ("1".equals(oRoot.attributeValue("restart"))) {
			data.add("R");
		}
		data.add(version);
		return data;
	}
}
