/*
 * Copies one file from a folder named in config.xml into ftptemp under the web root. It answers
 * with an APP/ERR element: NUM 0 with the path ftptemp/<name> on success, or NUM 1 with the
 * exception message on any failure.
 */
package com.mellezo.bean;

import com.mellezo.util.FormatTool;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 目录文件提取：与 ftpFileService 相同的参数和配置结点，文件取自结点所指的目录（加 basefolder）
 * 而不是FTP服务器，复制到 ftptemp/ 下
 */
public class folderFileService {

	private static final Log logger = LogFactory.getLog(folderFileService.class);

	/**
	 * Resolved against getRealPath("/") by plain concatenation, so the web root path must end in a
	 * separator.
	 */
	private static final String XMLPath = "WEB-INF/classes/com/mellezo/config/sys/config.xml";

	public Element getConfig(String requestParams, String appTitle, HttpSession session, String sobjSTr,
			boolean _DebuggerAll) {
		Document oDoc = null;
		try {
			// 与 ftpFileService 一样，第一段参数同时为配置结点ID和文件名
			String fileName = requestParams.split("\\*")[0];
			ServletContext context = session.getServletContext();
			oDoc = new SAXReader().read(new File(context.getRealPath("/") + XMLPath));
			Element tempnode = (Element) configService.selectById(oDoc, fileName);
			String basefolder = tempnode.attributeValue("basefolder", "");
			// The node text is the parent and basefolder a child of it: text folderdoc with
			// basefolder docs reads folderdoc/docs/letter.txt.
			File folder = new File(tempnode.getTextTrim(), basefolder);
			File source = new File(folder, fileName);
			File tempBase = new File(context.getRealPath("/") + "ftptemp").getCanonicalFile();
			File target = new File(tempBase, fileName);
			// Both resolved paths must lie strictly inside their base folder. A name such as
			// ../x.txt therefore lands in the catch block as NUM 1 before anything is copied.
			if (!source.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)
					|| !target.getCanonicalPath().startsWith(tempBase.getPath() + File.separator)) {
				throw new IOException("invalid file path: " + fileName);
			}
			if (_DebuggerAll)
				logger.info(sobjSTr + "folder-file=" + source);
			// ftptemp may not exist yet in a fresh web root; mkdirs does nothing when it already
			// does.
			tempBase.mkdirs();
			// An earlier copy with the same name is overwritten.
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			oDoc = DocumentHelper.parseText(GetError("ftptemp/" + fileName, "0", appTitle));
		} catch (Exception e) {
			logger.error(sobjSTr + e.getMessage());
			try {
				// String.valueOf keeps a null message from failing here; it becomes the text null.
				oDoc = DocumentHelper.parseText(GetError(String.valueOf(e.getMessage()), "1", appTitle));
			} catch (DocumentException e1) {
				e1.printStackTrace();
			}
		}
		return oDoc.getRootElement();
	}

	private String GetError(String sDsc, String lNum, String sScr) {
		// Only DSC goes through toXmlAttr; NUM and SCR are placed into the single-quoted markup as
		// given.
		return "<APP><ERR DSC='" + FormatTool.toXmlAttr(sDsc)
				+ "' NUM='" + lNum + "' SCR='" + sScr + "'></ERR></APP>";
	}
}
