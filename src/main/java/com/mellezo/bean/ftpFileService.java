/*
 * Downloads one file over FTP into the ftptemp folder and answers with an XML element naming the
 * saved copy. getConfig splits the request on *, keeps the fields in DATAsys, and finds the server
 * entry through configService.selectById. It then connects with that entry's attributes and copies
 * the remote file byte by byte. The first field serves as config id, last remote folder segment
 * and both file names. Success gives code 0 with the relative path, and any failure gives code 1
 * with the exception message.
 */
package com.mellezo.bean;

import com.mellezo.util.FormatTool;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

import sun.net.TelnetInputStream;
import sun.net.ftp.FtpClient;

/**
 * FTP文件下载
 * 
 */
public class ftpFileService {

	private static final Log logger = LogFactory.getLog(ftpFileService.class);

	private static final String XMLPath = "WEB-INF/classes/com/mellezo/config/sys/config.xml";

	private static boolean _Debugger = true;

	private String objStr = "";
	
	/**
	 * Per-instance map, cleared at the start of each getConfig call, so calls on one instance
	 * share it.
	 */
	private HashMap<String, Object> DATAsys = new HashMap<String, Object>();

	public Element getConfig(String requestParams, String appTitle, HttpSession session, String sobjSTr, boolean _DebuggerAll) {

		Element oElem = null;
		Document oDoc = null;
		FtpClient ftpclient=null;
		RandomAccessFile getFile = null;
		TelnetInputStream fget = null;
		Node objNode = null;
		String userid = "";
		String userpass = "";
		String port = "";
		String basefolder = "";
		String tempPama = "";
		String ftpurl = "";
		String fileurl = "";
		try {
			_Debugger = _DebuggerAll;
			objStr = sobjSTr;
			// Fields are separated by *. For a*b*c*d*x$y, d2 has five entries: the first four go
			// into DATAsys, and x$y is split again on $ below.
			String[] d2=requestParams.split("\\*");
			if(d2.length>=5){
				tempPama = d2[4];
			}
			
			if (DATAsys != null) {
				DATAsys.clear();
			}
			DATAsys.put("$s.appTitle$", appTitle);
			if(d2.length>0){
				DATAsys.put("", d2[0]);
			}
			if(d2.length>1){
				DATAsys.put("$s.sPatientID$", d2[1]);
			}
			if(d2.length>2){
				DATAsys.put("$s.dtStartDate$", d2[2]);
			}
			if(d2.length>3){
				DATAsys.put("$s.dtEndDate$", d2[3]);
			}
			if (tempPama != "") {
				String[] d1 = tempPama.split("\\$");
				for (int i = 0; i < d1.length; i++) {
					// Each $-separated piece is stored under a key built from its 1-based
					// position.
					DATAsys.put("" + (i+1) + "$", d1[i]);
				}
			}
			
			ServletContext context = session.getServletContext();
			String filePath = context.getRealPath("/") + XMLPath;
			if (_Debugger)
				logger.info("config-content1=" + filePath);
			oDoc = getDocument(filePath);
			String ftpconfigId = (String)DATAsys.get("");
			// An unknown id gives a null node, so attributeValue below throws NullPointerException
			// and the call ends with code 1.
			objNode = configService.selectById(oDoc, ftpconfigId);
			//取得相关属性
			Element tempnode=(Element)objNode;
			userid =tempnode.attributeValue("userid");
			// Missing or empty attribute values are replaced by defaults; port defaults to 21. A
			// non-numeric port makes Integer.valueOf throw at connect.
			if(userid==null || userid.isEmpty()==true)userid="";
			if (_Debugger)
				logger.info("config-content2=" + userid);
			userpass =tempnode.attributeValue("userpass");
			if(userpass==null || userpass.isEmpty()==true)userpass="";
			// The password is masked in the log.
			if (_Debugger)
				logger.info("config-content3=******");
			port =tempnode.attributeValue("port");
			if(port==null || port.isEmpty()==true)port="21";
			basefolder =tempnode.attributeValue("basefolder");
			if(basefolder==null || basefolder.isEmpty()==true)basefolder="";
			if (_Debugger)
				logger.info("config-content4=" + basefolder);
			
			// The node's text is the server host handed to openServer.
			ftpurl = objNode.getText();
			if (_Debugger)
				logger.info("config-content5=" + ftpurl);
			
			ftpclient = new FtpClient();
			ftpclient.openServer(ftpurl,Integer.valueOf(port));
			ftpclient.login(userid, userpass);
			
			// The absolute path is written to, while the relative one is what the response
			// reports.
			String localPath=context.getRealPath("/")+"ftptemp/"+(String)DATAsys.get("");
			String localPath1="ftptemp/"+(String)DATAsys.get("");
			String remoteFile="";
			if(basefolder.compareTo("")!=0){
				remoteFile=basefolder;
			}
			// The remote directory is basefolder, when set, followed by / and the first field.
			remoteFile=remoteFile+"/"+(String)DATAsys.get("");
			if (_Debugger)
				logger.info("config-content6=" + remoteFile);
			if (_Debugger)
				logger.info("config-content7=" + localPath);
			File fi=new File(localPath);
			String localBase=new File(context.getRealPath("/")+"ftptemp").getCanonicalPath()+File.separator;
			// Canonical paths resolve .. segments. A first field such as ../x, which would land
			// outside ftptemp, is rejected before any file is opened.
			if(!fi.getCanonicalPath().startsWith(localBase)){
				throw new IOException("invalid local file path: "+localPath1);
			}
			// Mode rw creates the file if absent, and writing starts at offset 0.
			getFile =new RandomAccessFile(fi,"rw");
			getFile.seek(0);
			// Changes into the folder named after the first field, then fetches a file of that
			// same name from it.
			ftpclient.cd(remoteFile);
			fget =ftpclient.get((String)DATAsys.get(""));
			DataInputStream puts =new DataInputStream(fget);
			// Copies one byte per read until the stream returns -1.
			for(int ch; (ch=puts.read()) >=0;){
				getFile.write(ch);
			}
			
			fget.close();
			getFile.close();
			ftpclient.closeServer();			
			
			
			if (_Debugger)
				logger.info("config-content=" + localPath1);
			oDoc = DocumentHelper.parseText(GetError(localPath1, "0", appTitle));			
			oElem = oDoc.getRootElement();
			// Returning here still runs the finally block.
			return oElem;

		} catch (Exception e) {
			oElem = null;
			oDoc = null;

			logger.error(objStr + e.getMessage());// 记录Error日志

			try {
				// If the error text cannot be parsed, oElem stays null and null is returned.
				oDoc = DocumentHelper.parseText(GetError(e.getMessage(), "1", appTitle));

				oElem = oDoc.getRootElement();
			} catch (DocumentException e1) {
				e1.printStackTrace();
			}

		} finally {
			// the local file, the remote stream and the FTP connection are released on every path
			try {
				if (getFile != null) getFile.close();
				if (fget != null) fget.close();
				if (ftpclient != null) ftpclient.closeServer();
			} catch (IOException e) {
				logger.error(objStr + e.getMessage());
			}
		}

		return oElem;
	}
	
	
	/**
	 * Same lookup as configService.getConfigNode: a missing id yields null either way. objStr is
	 * not set here.
	 */
	public Node getConfigNode(String requestParams, String appTitle, HttpSession session, String sobjSTr, boolean _DebuggerAll) {

		Document oDoc = null;
		Node objNode = null;
		try {
			_Debugger = _DebuggerAll;
			ServletContext context = session.getServletContext();
			String filePath = context.getRealPath("/") + XMLPath;
			if (_Debugger)
				logger.info(filePath);
			oDoc = getDocument(filePath);

			if (_Debugger)
				logger.info("config-pama=" + requestParams);
			objNode = configService.selectById(oDoc, requestParams);
			if (_Debugger)
				logger.info("config-content=" + objNode.getText());
			
			return objNode;
		} catch (Exception e) {
			
			logger.error(objStr + e.getMessage());// 记录Error日志

			e.printStackTrace();
			return null;
		}

		
	}

	/**
	 * Only sDsc goes through FormatTool.toXmlAttr. lNum and sScr both go into the NUM attribute.
	 */
	private String GetError(String sDsc, String lNum, String sScr) {
		sDsc = FormatTool.toXmlAttr(sDsc);
		String TempStr = "<APP><ERR DSC='" + sDsc + "' NUM='" + lNum + "" + sScr + "'></ERR></APP>";

		return TempStr;
	}

	private Document getDocument(String fileName) {
		SAXReader oReader = new SAXReader();
		try {
			return oReader.read(new File(fileName));
		} catch (Exception e) {
			if (_Debugger)
				System.out.println("CommandService Servlet: createXmlDocument: " + e.toString());
			throw new IllegalStateException(e.toString(), e);
		}
	}

}
