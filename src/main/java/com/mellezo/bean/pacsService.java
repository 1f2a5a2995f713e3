/*
 * Hands files named in request XML to a dcmToJpeg converter that writes into the web application's
 * ftptemp folder, then lists that folder as relative paths. Each DS element supplies DATA1, a
 * folder, and DATA2, a file; the source is Z:/DATA1/DATA2 and the target folder is
 * <webroot>/ftptemp/DATA1. The result is <APP><ERR NUM='0'/><DS><C>...</C></DS></APP>. No DS
 * elements, or any exception, yields a NUM "1" error element instead.
 */
package com.mellezo.bean;

import com.mellezo.util.dcmToJpeg;

import java.io.File;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class pacsService {
	private static final Log logger = LogFactory.getLog(pacsService.class);
	private static final String XMLPath = "WEB-INF/classes/com/mellezo/config/sys/config.xml";
	private static boolean _Debugger = true;
	private String objStr = "";

	public Element getPacs(String requestParams, String appTitle, HttpSession session, String sobjSTr, Element dataElem,
			boolean _DebuggerAll) {
		Element oElem = null;
		Document oDoc = null;
		String folderstr = "";
		String folderstr1 = "";
		File fileOutput = null;
		try {
			_Debugger = _DebuggerAll;
			this.objStr = sobjSTr;
			if (_Debugger)
				logger.info("PACS-STARTING");
			// "//DS" searches the whole document that dataElem belongs to, not only its children.
			List oList = dataElem.selectNodes("//DS");
			ServletContext context = session.getServletContext();
			Integer fdnum = oList.size();
			if (_Debugger)
				logger.info("DSSIZE=" + fdnum.toString());
			if (fdnum > 0) {
				dcmToJpeg converter = new dcmToJpeg();
				for (int i = 0; i <= (fdnum - 1); i++) {
					Element oItem = (Element) oList.get(i);
					folderstr = oItem.attributeValue("DATA1");
					if (_Debugger)
						logger.info("SOURCE=Z:/" + oItem.attributeValue("DATA1") + "/" + oItem.attributeValue("DATA2"));
					folderstr1 = context.getRealPath("/") + "ftptemp/" + oItem.attributeValue("DATA1");
					folderstr1 = replace(folderstr1, "\\", "/");
					if (_Debugger)
						logger.info("TO=" + folderstr1);
					converter.dcmjpeg3(
							new File("Z:/" + oItem.attributeValue("DATA1") + "/" + oItem.attributeValue("DATA2")),
							new File(folderstr1));
				}
				// Only the folder of the last DS item is listed, and folderstr also holds that
				// item's DATA1, so every C path points there.
				File folder = new File(folderstr1);
				// numberFile gives 0 for a missing or unreadable folder, so the loop below never
				// indexes a null list.
				fdnum = numberFile(folder);
				File[] list = folder.listFiles();
				DocumentFactory df = new DocumentFactory();
				oElem = df.createElement("APP");
				Element oItem = oElem.addElement("ERR", "");
				oItem.addAttribute("DSC", "\u05b4\ufffd\u0433\u0279\ufffd");
				oItem.addAttribute("NUM", "0");
				oItem.addAttribute("SCR", appTitle);
				oItem = oElem.addElement("DS");
				// Every file in the folder is listed, including any that were already there before
				// this call.
				for (int i = 0; i <= (fdnum - 1); i++) {
					fileOutput = list[i];
					String filepath = fileOutput.toString();
					// Splits on either separator and keeps the last part:
					// "C:\app\ftptemp\s1\a.jpg" yields "a.jpg" and the text "ftptemp/s1/a.jpg".
					String[] parts = filepath.split("[\\\\/]");
					Element oItem1 = oItem.addElement("C", "");
					oItem1.setText("ftptemp/" + folderstr + "/" + parts[parts.length - 1]);
				}
				if (_Debugger)
					logger.info("out=" + oElem.asXML());
				if (_Debugger)
					logger.info("PACS-ENDED");
			} else {
				oDoc = DocumentHelper.parseText(this.GetError("\ufffd\ufffd\u04f0\ufffd\ufffd\ufffd\ufffd\u0763\ufffd", "1", appTitle));
				oElem = oDoc.getRootElement();
			}
			return oElem;
		} catch (Exception e) {
			oElem = null;
			oDoc = null;
			logger.error(this.objStr + e.getMessage());
			try {
				oDoc = DocumentHelper.parseText(this.GetError(e.getMessage(), "1", appTitle));
				oElem = oDoc.getRootElement();
			} catch (DocumentException e1) {
				e1.printStackTrace();
			}
			return oElem;
		}
	}

	/**
	 * Counts the entries of a directory. A non-directory gives 0, and so does a null listFiles
	 * result, which also prints a message to stderr.
	 */
	public static int numberFile(File folder) {
		int nb = 0;
		if (folder.isDirectory()) {
			File[] list = folder.listFiles();
			if (list != null) {
				nb = list.length;
				return nb;
			} else {
				System.err.println(folder + " : Erreur de lecture.");
				return nb;
			}
		}
		return nb;
	}

	/**
	 * Only '&' is escaped in DSC; NUM and SCR go into the single-quoted attributes as given.
	 */
	private String GetError(String sDsc, String lNum, String sScr) {
		sDsc = this.replace(sDsc, "&", "&amp;");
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
	 * Literal replace-all from left to right; a null or empty strFrom returns strSource unchanged.
	 * "C:\a\b" with "\" replaced by "/" gives "C:/a/b".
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
