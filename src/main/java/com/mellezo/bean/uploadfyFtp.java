/*
 * Stores each file of a multipart upload under <webroot>/uploads/ with a random UUID name, and
 * returns the stored names joined by ';'. The sParams parameter may hold at least six
 * '$'-separated fields: host$port$user$password$dir$subdir. If the host and port also match a node
 * of config.xml, the method logs in to that FTP server, enters dir, makes sure subdir exists and
 * sends each stored file under its stored name. knownFtpServer does the config check and
 * isDirExist the subdirectory step.
 */
package com.mellezo.bean;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import sun.net.TelnetOutputStream;
import sun.net.ftp.FtpClient;

public class uploadfyFtp {
	private static final Log logger = LogFactory.getLog(uploadfyFtp.class);

	public String uploadfile(HttpServletRequest request, HttpSession session, String sobjSTr, boolean _DebuggerAll)
			throws ServletException, IOException {
		String sParams = request.getParameter("sParams");
		ServletContext context = session.getServletContext();
		FtpClient ftpclient = null;
		if (sParams == null || sParams.isEmpty()) {
			sParams = "";
		}
		String savePath = request.getSession().getServletContext().getRealPath("/");
		savePath += "uploads/";
		File f1 = new File(savePath);
		System.out.println(savePath);
		if (!f1.exists()) {
			f1.mkdirs();
		}
		DiskFileItemFactory fac = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(fac);
		upload.setHeaderEncoding("utf-8");
		List fileList = null;
		try {
			// If the body cannot be parsed, nothing is saved and "" is returned.
			fileList = upload.parseRequest(request);
		} catch (FileUploadException ex) {
			return "";
		}
		Iterator<FileItem> it = fileList.iterator();
		String name = "";
		String extName = "";
		String namelist = "";
		while (it.hasNext()) {
			FileItem item = it.next();
			if (!item.isFormField()) {
				name = item.getName();
				long size = item.getSize();
				String type = item.getContentType();
				System.out.println(size + " " + type);
				// File parts with no name are skipped.
				if (name == null || name.trim().equals("")) {
					continue;
				}
				// 扩展名格式：
				extName = "";
				// The extension runs from the last dot and keeps the dot and its case:
				// "scan.v2.PDF" gives ".PDF", and a name without a dot gives "".
				if (name.lastIndexOf(".") >= 0) {
					extName = name.substring(name.lastIndexOf("."));
				}
				// a page the container would run (.jsp, .jspx, .jspf) keeps no extension in uploads/
				if (extName.toLowerCase().startsWith(".jsp")) {
					extName = "";
				}
				File file = null;
				// New UUIDs are drawn until no file with that name and extension exists; the
				// client's file name is not kept.
				do {
					// 生成文件名：
					name = UUID.randomUUID().toString();
					file = new File(savePath + name + extName);
				} while (file.exists());
				File saveFile = new File(savePath + name + extName);
				try {
					item.write(saveFile);
					// A name joins the list only after its write succeeds, so failed writes are
					// left out of the returned value and of the FTP step.
					if (namelist.compareTo("") == 0) {
						namelist = name + extName;
					} else {
						namelist = namelist + ";" + name + extName;
					}
					logger.info(sobjSTr + namelist);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (sParams.compareTo("") != 0) {
			// the fourth field is the FTP password and is masked in the log
			logger.info(sobjSTr + "=" + sParams.replaceAll("^((?:[^$]*\\$){3})[^$]*", "$1***"));
			String[] paramParts = sParams.split("\\$");
			// files go only to an FTP server that a node of config.xml names (host as text, port)
			if (paramParts.length > 5 && knownFtpServer(context, paramParts[0], paramParts[1])) {
				ftpclient = new FtpClient();
				ftpclient.openServer(paramParts[0], Integer.valueOf(paramParts[1]));
				logger.info(sobjSTr + "=\ufffd\udabe\udeb7\ufffd\ufffd\ufffd");
				ftpclient.login(paramParts[2], paramParts[3]);
				logger.info(sobjSTr + "=\ufffd\ufffd\u00bc\ufffd\u0279\ufffd");
				ftpclient.cd(paramParts[4]);
				logger.info(sobjSTr + "=\ufffd\ufffd\ufffd\ufffd\u013f\u00bc" + paramParts[4]);
				// After this call the working directory is dir/subdir, which is where the puts
				// below write.
				isDirExist(ftpclient, paramParts[5]);
				logger.info(sobjSTr + "=\ufffd\ufffd\ufffd\ufffd\u013f\u00bc" + paramParts[5]);
				String[] names = namelist.split(";");
				for (int i = 0; i < names.length; i++) {
					String localPath = context.getRealPath("/") + "uploads/" + names[i];
					TelnetOutputStream os = null;
					FileInputStream is = null;
					try {
						File file = new File(localPath);
						os = ftpclient.put(names[i]);
						DataOutputStream dataOut = new DataOutputStream(os);
						is = new FileInputStream(file);
						byte[] bytes = new byte[1024 * 1024];
						int c = 0;
						while ((c = is.read(bytes)) != -1) {
							dataOut.write(bytes, 0, c);
						}
						is.close();
						os.close();
						dataOut.close();
						logger.info(sobjSTr + "=\ufffd\u013c\ufffd\ufffd\u03f4\ufffd\ufffd\u0279\ufffd\ufffd\ufffd" + names[i]);
					} catch (Exception e) {
						e.printStackTrace();
						if (is != null) is.close();
						if (os != null) os.close();
					}
				}
				ftpclient.closeServer();
				ftpclient = null;
				logger.info(sobjSTr + "=\ufffd\u02f3\ufffdFTP");
				return namelist;
			}
		}
		return namelist;
	}

	/**
	 * Reads config.xml afresh on each call. It accepts only a D child of an xml-body root that has
	 * a port attribute, whose trimmed text equals host and whose port equals port. A read failure
	 * is logged and counts as no match.
	 */
	private boolean knownFtpServer(ServletContext context, String host, String port) {
		try {
			Document oDoc = new SAXReader().read(new File(context.getRealPath("/") + "WEB-INF/classes/com/mellezo/config/sys/config.xml"));
			for (Object node : oDoc.selectNodes("xml-body/D[@port]")) {
				if (((Element) node).getTextTrim().equals(host) && ((Element) node).attributeValue("port").equals(port)) {
					return true;
				}
			}
		} catch (DocumentException e) {
			logger.error(e.getMessage());
		}
		logger.info("FTP server not in config.xml: " + host + ":" + port);
		return false;
	}

	/**
	 * Tries to enter dir. If cd fails, it sends a raw MKD command, reads the reply and enters dir
	 * again. Binary transfer mode is set on both paths. Failures of the second attempt are printed
	 * rather than thrown.
	 */
	public void isDirExist(FtpClient ftpClient, String dir) {
		try {
			// 尝试切入目录
			ftpClient.cd(dir);
			ftpClient.binary();
		} catch (IOException e1) {
			logger.info("\ufffd\ufffd\u02bc\ufffd\ufffd\ufffd\ufffd\u013f\u00bc\ufffd\ufffd" + dir);
			ftpClient.sendServer("MKD " + dir + " \r\n");
			logger.info("\ufffd\ufffd\ufffd\ufffd\u013f\u00bc\ufffd\ufffd\ufffd\ufffd" + dir);
			try {
				ftpClient.binary();
				ftpClient.readServerResponse();
				ftpClient.cd(dir);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
