package com.mellezo.DB;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class Config {
	private static boolean _DEBUG = true;

	private Map oMap = new HashMap();

	private Document oCfgDoc = null;

	private Element oRoot = null;

	private Element oCfg = null;

	private String CONFIG_FILE = "./Config.xml";

	private String CONFIG_INIT = "<config></config>";

	public Config() {

		oCfgDoc = open(CONFIG_FILE);
		oRoot = oCfgDoc.getRootElement();
	}

	public String getDefaultPath() {
		return CONFIG_FILE;
	}
	public Element getRootElement(){
		return oRoot;
	}

	private Document open(String url) {
		return open(url, CONFIG_INIT);
	}

	/**
	 * Load an Xml file.
	 * 
	 * @param url
	 *            IN: the file path
	 * @param initXml
	 *            IN: If the file can't be read, parses this content instead and
	 *            creates the parent directory; <br>
	 * @return the loaded document
	 */
	private Document open(String url, String initXml) {
		Document oDocument = null;
		if (url.length() > 0) {
			SAXReader reader = new SAXReader();
			try {
				oDocument = reader.read(url);
			} catch (DocumentException e) {
				System.out.println("Load Config File:" + e.getMessage());

				try {
					oDocument = DocumentHelper.parseText(initXml);
					File oFile = new File(url);
					url = oFile.getParent();
					if (url != null)
						oFile = new File(url);
					oFile.mkdirs();

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return oDocument;
	}

	public void save(){
		save(CONFIG_FILE,oCfgDoc);
	}
	/**
	 * Write the Document Object to the designated file.
	 * 
	 * @param url
	 *            IN: the file path
	 * @param oDocument
	 *            IN: the Document Object
	 * @return TRUE: succeed FALSE: failed
	 */
	private static boolean save(String url, Document oDocument) {
		XMLWriter writer = null;

		try {
			OutputFormat oOutFormat = new OutputFormat();
			oOutFormat.setEncoding("");
			FileWriter oFileWriter = new FileWriter(url);
			writer = new XMLWriter(oFileWriter, oOutFormat);
			writer.write(oDocument);
			System.out.println(oDocument.asXML());
			writer.close();
			return true;
		} catch (Exception e) {

			e.printStackTrace();
		}

		return false;
	}

	public static void main(String[] args) {

		new Config();
	}

}
