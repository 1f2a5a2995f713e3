/*
 * Deploys a fresh copy of src/main/webapp in embedded Jetty on a free port and drives it over
 * HTTP. It posts form fields to disPatch and to bean/<name>, then checks the XML or JSON answers,
 * the files written under the copy and the rows in an H2 database. The helper servers that
 * TestSupport starts take the remote, FTP, SMS and web-service calls. The session cookie lives in
 * an instance field, and JUnit 4 builds a new instance for each test. Each test therefore starts
 * without a session and keeps one across its own requests.
 */
package com.mellezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mellezo.DB.DBConn;
import com.mellezo.util.FormatTool;
import com.mellezo.util.MatcherHTML;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIns;

/** Runs the web app in Jetty, as it is deployed, with the stand-ins of stubs/ beside it. */
public class WebAppTest {
	/**
	 * Replaced by a fresh copy in start(), so files written by an earlier run are gone.
	 */
	static final File ROOT = new File("target/test-webapp");
	/**
	 * AUTO_SERVER lets this test and the web app open the same database file at once. INIT runs
	 * the schema script on every connection, including the ones that sql() and dbSessions() open.
	 */
	static final String DB = "jdbc:h2:./target/h2/cdiv;AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'classpath:com/mellezo/config/db/cdiv.sql'";
	static Server server;
	static WebAppContext app;
	static StandIns standIns;
	static String base;
	String cookie;

	@BeforeClass
	public static void start() throws Exception {
		standIns = TestSupport.standIns();
		FileUtils.deleteDirectory(ROOT);
		FileUtils.copyDirectory(new File("src/main/webapp"), ROOT);
		// Port 0 lets the system choose a free port, and base is built from the port actually
		// bound.
		server = new Server(0);
		app = new WebAppContext(ROOT.getAbsolutePath(), "/");
		// Classes are taken from the test class path first, ahead of WEB-INF/lib of the copy.
		app.setParentLoaderPriority(true);
		server.setHandler(app);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	String post(String path, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		// fields are name/value pairs: ("clazz", "init") becomes clazz=init, and an odd count
		// fails on fields[i + 1]. An empty name is still sent, as =value.
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		return send(path, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	String send(String path, String type, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", type);
		// Sending the kept cookie back keeps one session across the requests of one test.
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body);
		}
		if (conn.getHeaderField("Set-Cookie") != null) {
			// Only the name=value part before the first semicolon is kept; attributes such as Path
			// are dropped.
			cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
		}
		// HttpURLConnection throws on an error status here, so a 404 or 500 fails the calling
		// test.
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	String dispatch(String... fields) throws Exception {
		return post("disPatch", fields);
	}

	/**
	 * Goes straight to the database, beside the web app, to prepare rows for a test.
	 */
	static void sql(String statement) throws Exception {
		try (Connection conn = DriverManager.getConnection(DB)) {
			conn.createStatement().executeUpdate(statement);
		}
	}

	/**
	 * Counts the open H2 sessions. Tests compare it before and after a call to see that the call
	 * closed every connection it opened.
	 */
	static int dbSessions() throws Exception {
		try (Connection conn = DriverManager.getConnection(DB); ResultSet rs = conn.createStatement()
				.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	static String dsc(String xml) {
		// (?s) lets .* cross line breaks. The double-quoted DSC value is kept, and a string
		// without one comes back unchanged.
		return xml.replaceAll("(?s).*DSC=\"([^\"]*)\".*", "$1");
	}

	@Test
	public void initAndConfigAnswerFromTheServer() throws Exception {
		// init answers with a date as yyyy-MM-dd and initlong with a date and time; config returns
		// the named setting.
		assertTrue(dispatch("clazz", "init").matches("<APP><ERR DSC=\"\\d{4}-\\d\\d-\\d\\d\" NUM=\"0\"/></APP>"));
		assertTrue(dispatch("clazz", "initlong").matches(".*DSC=\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\" NUM=\"0\".*"));
		assertEquals("<APP><ERR DSC=\"CDIV\" NUM=\"0\"/></APP>", dispatch("clazz", "config", "sParams", "title"));
		// An unknown clazz is answered with NUM 1.
		assertTrue(dispatch("clazz", "NOSUCH", "UITYPE", "PATIENT_LIST").contains("NUM=\"1\""));
		// a key with a quote is only a name, and a setting with quotes comes back whole
		assertEquals("<APP><ERR DSC=\"\" NUM=\"0\"/></APP>", dispatch("clazz", "config", "sParams", "user's"));
		// The loguser setting holds SQL, and its quoted value must come back inside DSC.
		assertTrue(dispatch("clazz", "config", "sParams", "loguser").contains("WHERE userid = 'admin'\" NUM=\"0\""));
	}

	@Test
	public void readDataListsTheRowsTheParamsSelect() throws Exception {
		// sParams Li narrows the patient list to the single matching row: one DS element with its
		// columns as attributes.
		String xml = dispatch("clazz", "READDATA", "UITYPE", "PATIENT_LIST", "sParams", "Li");
		assertEquals("<APP><ERR DSC=\"\" NUM=\"0\"/><DS ID=\"P002\" NAME=\"Li Si\" SEX=\"F\" MOBILE=\"13800000002\" DATE=\"2026-12-05\"/></APP>", xml);
		// A quote inside sParams still gives a normal NUM 0 answer.
		assertTrue(dispatch("clazz", "COMMON", "UITYPE", "PATIENT_LIST", "sParams", "x'y").contains("NUM=\"0\"/></APP>"));
		// a template error keeps its own message, quotes and all
		assertTrue(dsc(dispatch("clazz", "READDATA", "UITYPE", "PATIENT_CHART_")).contains("chartpath"));
	}

	@Test
	public void configiniForwardsToTheRemoteServerUntilSetBack() throws Exception {
		// configini forward turns on forwarding for this session. Each following READDATA comes
		// back from the remote helper, which echoes the request in DSC.
		assertTrue(dispatch("clazz", "configini", "sParams", "forward").contains("NUM=\"0\""));
		try {
			assertEquals("remote READDATA.PATIENT_LIST for u1 sParams=a b",
					dsc(dispatch("clazz", "READDATA", "UITYPE", "PATIENT_LIST", "", "u1", "sParams", "a b")));
			// another user's session still reads here
			String forwarding = cookie;
			cookie = null;
			assertTrue(dispatch("clazz", "READDATA", "UITYPE", "PATIENT_LIST").contains("P003"));
			cookie = forwarding;
		} finally {
			// Set back to local in finally so a failed assert cannot leave forwarding on for the
			// other tests.
			dispatch("clazz", "configini", "sParams", "local");
		}
		assertTrue(dispatch("clazz", "READDATA", "UITYPE", "PATIENT_LIST").contains("P003"));
		// a setting that is no address: the request fails with its message, quotes and all
		dispatch("clazz", "configini", "sParams", "loguser");
		try {
			assertTrue(dsc(dispatch("clazz", "READDATA", "UITYPE", "PATIENT_LIST")).contains("'admin'"));
		} finally {
			dispatch("clazz", "configini", "sParams", "local");
		}
	}

	@Test
	public void loginSetsTheSessionUserThatConfigcheckAndConfigoutUse() throws Exception {
		// Taken before login so the check after it shows that the login left no database session
		// open.
		int sessions = dbSessions();
		assertTrue(dispatch("clazz", "COMMON", "UITYPE", "LOGIN", "", "admin", "sParams", "admin$x$loguser").contains("NUM=\"0\""));
		assertEquals(sessions, dbSessions());
		// configcheck with the logged-in user gives NUM 0 and with another user NUM 1. After
		// configout the same user also gives NUM 1.
		assertTrue(dispatch("clazz", "configcheck", "", "admin").contains("NUM=\"0\""));
		assertTrue(dispatch("clazz", "configcheck", "", "other").contains("NUM=\"1\""));
		assertTrue(dispatch("clazz", "configout").contains("NUM=\"0\""));
		assertTrue(dispatch("clazz", "configcheck", "", "admin").contains("NUM=\"1\""));
		// the default node's SQL waits for loginService's placeholders, so it finds no row here
		assertTrue(dispatch("clazz", "COMMON", "UITYPE", "LOGIN", "", "admin", "sParams", "admin$x").contains("NUM=\"1\""));
	}

	@Test
	public void pacsListConvertsEachDicomFileToAJpeg() throws Exception {
		// An absolute path on Windows; elsewhere Java treats Z: as a folder name under the working
		// directory, which the finally block removes.
		File series = new File("Z:/T900/S1");
		try {
			FileUtils.copyDirectory(new File("src/test/resources/dicom"), series);
			// MERGE with KEY keeps reruns from adding a second row for T900.
			sql("MERGE INTO pacs_study KEY (patient_id) VALUES ('T900', 'T900', 'S1')");
			String xml = dispatch("clazz", "READDATA", "UITYPE", "PACS_LIST", "sPatientID", "T900");
			// Each .dcm file of the series comes back as a jpg under ftptemp/T900, named after its
			// source with .jpg appended.
			assertTrue(xml, xml.endsWith("<DS><C>ftptemp/T900/img1.dcm.jpg</C><C>ftptemp/T900/img2.dcm.jpg</C></DS></APP>"));
			BufferedImage img = ImageIO.read(new File(ROOT, "ftptemp/T900/img2.dcm.jpg"));
			// The converted jpg must be 40 by 20 pixels.
			assertEquals(40, img.getWidth());
			assertEquals(20, img.getHeight());
			// A patient without a study gives NUM 1.
			assertTrue(dispatch("clazz", "READDATA", "UITYPE", "PACS_LIST", "sPatientID", "NONE").contains("NUM=\"1\""));
		} finally {
			FileUtils.deleteDirectory(new File("Z:"));
		}
	}

	@Test
	public void ftpAndFolderBringTheFileIntoFtptemp() throws Exception {
		// ftpFileService takes both the remote folder and the file from the first request field
		FileUtils.writeStringToFile(new File(TestSupport.FTP, "docs/report.txt/report.txt"), "from ftp", "UTF-8");
		assertEquals("ftptemp/report.txt", dsc(dispatch("clazz", "ftp", "", "report.txt")));
		assertEquals("from ftp", FileUtils.readFileToString(new File(ROOT, "ftptemp/report.txt"), "UTF-8"));
		// A name missing from the FTP folder gives NUM 1.
		assertTrue(dispatch("clazz", "ftp", "", "missing.txt").contains("NUM=\"1\""));
		try {
			// folderdoc is created in the working directory and deleted in finally.
			FileUtils.writeStringToFile(new File("folderdoc/docs/letter.txt"), "from folder", "UTF-8");
			assertEquals("ftptemp/letter.txt", dsc(dispatch("clazz", "folderdoc", "", "letter.txt")));
			assertEquals("from folder", FileUtils.readFileToString(new File(ROOT, "ftptemp/letter.txt"), "UTF-8"));
			assertTrue(dispatch("clazz", "folderdoc", "", "unknown.txt").contains("NUM=\"1\""));
		} finally {
			FileUtils.deleteDirectory(new File("folderdoc"));
		}
	}

	@Test
	public void commandCentreAnswersThePostedDocument() throws Exception {
		// The command centre takes a raw XML body. Two elements are posted, and the answer is
		// expected to report NODES 2 along with the root name and the CMD attribute.
		String xml = send("Jk_ZZ_CommandProcessCenter", "text/xml", "<ORDER CMD='start'><A/></ORDER>".getBytes());
		assertEquals("<APP><ERR DSC=\"done\" NUM=\"0\"/><RESULT ROOT=\"ORDER\" CMD=\"start\" NODES=\"2\"/></APP>", xml);
		// A body that is not XML gives NUM 1.
		assertTrue(send("Jk_ZZ_CommandProcessCenter", "text/xml", "no xml".getBytes()).contains("NUM=\"1\""));
	}

	@Test
	public void jsonBeanRendersListsChartsAndDownloads() throws Exception {
		// The JSON answer starts with code 0 and an empty dsc, followed by the rows filtered by
		// sParams.
		assertTrue(post("bean/CDIVBeanJson", "clazz", "READDATA", "UITYPE", "PATIENT_JSON", "sParams", "Zhang")
				.startsWith("{\"code\":\"0\",\"dsc\":\"\",\"rows\":[{\"id\":\"P001\",\"name\":\"Zhang San\""));
		// The regex keeps only the chart value, a path under the web root to a file read back as
		// GBK.
		String chart = post("bean/CDIVBeanJson", "clazz", "READDATA", "UITYPE", "PATIENT_CHART_").replaceAll(".*\"chart\":\"([^\"]*)\".*\\s*", "$1");
		assertTrue(FileUtils.readFileToString(new File(ROOT, chart), "GBK").contains("<set label=\"F\" value=\"1\"/>"));
		// Group A's download is a zip of two files written under the web root.
		String zip = post("bean/CDIVBeanJson", "clazz", "READDATA", "UITYPE", "UPLOAD_DOWNLOAD_", "sParams", "A").replaceAll(".*\"file\":\"([^\"]*)\".*\\s*", "$1");
		try (ZipFile zf = new ZipFile(new File(ROOT, zip))) {
			assertEquals(2, zf.size());
			assertTrue(zf.getEntry("sample2.txt") != null);
		}
		// a listed file that is not there: no zip is reported
		sql("DELETE FROM upload_file WHERE grp = 'C'");
		sql("INSERT INTO upload_file VALUES ('C', 'gone.txt')");
		assertTrue(post("bean/CDIVBeanJson", "clazz", "READDATA", "UITYPE", "UPLOAD_DOWNLOAD_", "sParams", "C").contains("code:'1'"));
	}

	@Test
	public void smsScreensSendThroughTheGateway() throws Exception {
		// Counted first, since the gateway's list keeps messages from earlier tests.
		int before = TestSupport.sms().size();
		assertTrue(post("bean/CDIVBeanJson", "clazz", "READDATA", "UITYPE", "CONTACT_SMSSEND_", "sParams", "A").contains("\"code\":\"0\""));
		assertTrue(post("bean/CDIVBeanJsonEx", "clazz", "COMMONEX", "UITYPE", "CONTACT_SMSSENDEX_", "sParams", "A").contains("\"code\":\"0\""));
		assertTrue(post("bean/CDIVBeanJsonEx", "clazz", "COMMONEX", "UITYPE", "CONTACT_SMSSEND1_", "sParams", "A").contains("\"code\":\"0\""));
		assertTrue(post("bean/CDIVBeanJsonEx", "clazz", "COMMONEX", "UITYPE", "CONTACT_SMSSENDEX1_", "sParams", "A").contains("\"code\":\"0\""));
		// The four group A screens send eight messages in all. The last line holds number, sn and
		// text separated by tabs.
		assertEquals(before + 8, TestSupport.sms().size());
		assertEquals("13800000001\tYOUR_SMS_SN_1\tclinic closed on Friday", TestSupport.sms().get(before + 7));
		// group B holds a row without a number: the gateway refuses it and the screen answers 1
		assertTrue(post("bean/CDIVBeanJson", "clazz", "READDATA", "UITYPE", "CONTACT_SMSSEND_", "sParams", "B").contains("\"code\":\"1\""));
		assertTrue(post("bean/CDIVBeanJsonEx", "clazz", "COMMONEX", "UITYPE", "CONTACT_SMSSENDEX_", "sParams", "B").contains("\"code\":\"1\""));
	}

	@Test
	public void csvImportSavesEachRowAndStopsAtAnEmptyCheckColumn() throws Exception {
		// Emptied first so that the export below holds only the rows saved here.
		sql("DELETE FROM import_row");
		FileUtils.writeStringToFile(new File(ROOT, "fileUpload/two.csv"), "code,name,amount\nK1,one,1\nK2,two,2\n", "GB2312");
		// In the second file the row with an empty first column stops the import, so K3 is saved
		// and neither four nor K5 is.
		FileUtils.writeStringToFile(new File(ROOT, "fileUpload/stop.csv"), "code,name,amount\nK3,three,3\n,four,4\nK5,five,5\n", "GB2312");
		assertTrue(post("bean/CDIVBeanExcel.saveDataXml", "UITYPE", "IMPORT_ROW_SAVE", "sParams", "two.csv").contains("\"code\":\"0\""));
		// Its answer is not checked; only the export below shows what was saved.
		post("bean/CDIVBeanExcel2.saveDataXml", "UITYPE", "IMPORT_ROW_SAVE", "sParams", "stop.csv$fileUpload$1");
		// A single row sent as D1 to D3, with a quote in the name.
		post("bean/CDIVBeanJsonEx", "clazz", "COMMONEX", "UITYPE", "IMPORT_ROW_SAVE", "D1", "K6", "D2", "six's", "D3", "6");
		String csv = post("bean/CDIVBeanExcel.getDataXml", "clazz", "EXPORTEXCEL", "UITYPE", "IMPORT_ROW_LIST").replaceAll("\\{DSC:'([^']*)'.*", "$1");
		// The regex keeps the DSC path of the answer. The export must list K1, K2, K3 and K6 in
		// that order, with the quote intact.
		assertEquals("code,name,amount\nK1,one,1\nK2,two,2\nK3,three,3\nK6,six's,6\n", FileUtils.readFileToString(new File(ROOT, csv), "GBK"));
		// A name that climbs out of the upload folder gives NUM 1.
		assertTrue(post("bean/CDIVBeanExcelEx.saveDataXml", "UITYPE", "IMPORT_ROW_SAVE", "sParams", "../../x.csv").contains("NUM=\"1\""));
		// a file of another web folder is not imported
		FileUtils.writeStringToFile(new File(ROOT, "tempfile/excel/in.csv"), "code,name,amount\nK7,seven,7\n", "GB2312");
		assertTrue(post("bean/CDIVBeanExcelEx.saveDataXml", "UITYPE", "IMPORT_ROW_SAVE", "sParams", "../tempfile/excel/in.csv").contains("NUM=\"1\""));
		// a row that fails is reported, though a later row is saved
		FileUtils.writeStringToFile(new File(ROOT, "fileUpload/mixed.csv"), "code,name,amount\nK0123456789012345678901,long,8\nK9,nine,9\n", "GB2312");
		assertTrue(post("bean/CDIVBeanExcelEx.saveDataXml", "UITYPE", "IMPORT_ROW_SAVE", "sParams", "mixed.csv").contains("\"code\":\"1\""));
	}

	@Test
	public void csvExportOfEachExcelBean() throws Exception {
		String name = "tempfile/excel/export2";
		// fileName in the query string reaches CDIVBeanExcel2, the one bean given the request, and
		// the answer names the same path with .csv.
		assertTrue(post("bean/CDIVBeanExcel2.getDataXml?fileName=" + name, "clazz", "EXPORTEXCEL2", "UITYPE", "PATIENT_LIST").contains(name + ".csv"));
		assertTrue(FileUtils.readFileToString(new File(ROOT, name + ".csv"), "GB2312").contains("P003,Wang Wu,M,13800000003,2026-12-10"));
		// CDIVBeanExcelEx answers with a DSC path, and its CSV starts with the column names as a
		// header.
		String csv = post("bean/CDIVBeanExcelEx.getDataXml", "clazz", "COMMONEX", "UITYPE", "PATIENT_LIST").replaceAll(".*DSC='([^']*)'.*", "$1");
		assertTrue(FileUtils.readFileToString(new File(ROOT, csv), "GBK").startsWith("id,name,sex,mobile,visit_date\nP001,"));
	}

	@Test
	public void wordUiAndWebServiceBeans() throws Exception {
		// D0 to D5 reach CDIVBeanWord as its DATAmap; the regex keeps the DSC path of the RTF file
		// written.
		String doc = post("bean/CDIVBeanWord", "D0", "Title", "D1", "2", "D2", "1", "D3", "40$60", "D4", "1",
				"D5", "<p><table><tr><td>left</td><td>right</td></tr></table>").replaceAll("\\{DSC:'([^']*)'.*", "$1");
		String rtf = FileUtils.readFileToString(new File(ROOT, doc), "ISO-8859-1");
		assertTrue(rtf.startsWith("{\\rtf1") && rtf.contains("right"));
		// With only D0 sent, the answer carries NUM:'1'.
		assertTrue(post("bean/CDIVBeanWord", "D0", "T").contains("NUM:'1'"));
		// CDIVUI renders the template file named by UITYPE.
		assertEquals("<html><body><p>Welcome: gg</p></body></html>\n", post("bean/CDIVUI", "UITYPE", "ui/welcome.ftl"));
		assertTrue(post("bean/CDIVUI", "UITYPE", "ui/none.ftl").contains("Template not found"));
		MatcherHTML html = new MatcherHTML();
		// matchHtmlAttr reads single- and double-quoted values alike, and matchHTML keeps line
		// breaks in the content.
		assertEquals(Arrays.asList("2", "x"), html.matchHtmlAttr("<td colspan='2'>a</td><td colspan=\"x\">b</td>", "td", "colspan"));
		assertEquals("a\nb", html.matchHTML("<p>a\nb</p>", "p"));
		// The answer abc-d e is the last two $ parts of sParams joined with a dash.
		assertEquals("abc-d e", post("bean/webService", "sParams", "http://localhost:8090/ws/JoinService?wsdl$join$abc$d e"));
	}

	@Test
	public void digestLoginChecksCodeAndPassword() throws Exception {
		// Any request gives the test a session cookie to find the server-side session by.
		post("bean/CDIVUI", "UITYPE", "ui/welcome.ftl");
		// the page that shows the verification code puts it in the session
		HttpSession session = app.getSessionHandler().getSession(cookie.substring(cookie.indexOf('=') + 1).replaceAll("\\..*", ""));
		int sessions = dbSessions();
		// No validateCode field is posted, so beanService falls back to this session value.
		session.setAttribute("validateCode", "4711");
		assertTrue(post("bean/loginService", "sParams", "admin$123456$4711").contains("NUM=\"0\""));
		assertEquals(sessions, dbSessions());
		// a code is good for one try only
		assertTrue(post("bean/loginService", "sParams", "admin$123456$4711").contains("NUM=\"1\""));
		// Reset before each try, since the previous try used the code up.
		session.setAttribute("validateCode", "4711");
		assertTrue(post("bean/loginService", "sParams", "admin$wrong$4711").contains("NUM=\"1\""));
		session.setAttribute("validateCode", "4711");
		// 0000 does not match the stored code.
		assertTrue(post("bean/loginService", "sParams", "admin$123456$0000").contains("NUM=\"1\""));
	}

	@Test
	public void uploadKeepsBothFilesAndPutsThemOnTheFtpServer() throws Exception {
		// A multipart body is built by hand, with three files under the field f.
		String boundary = "XyZ";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String name : new String[] { "a.txt", "b.csv", "page.jsp" }) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"f\"; filename=\"" + name
					+ "\"\r\nContent-Type: text/plain\r\n\r\ncontent of " + name + "\r\n").getBytes());
		}
		body.write(("--" + boundary + "--\r\n").getBytes());
		// sParams travels in the query string. The answer lists the stored names separated by
		// semicolons, in the order the files were sent.
		String names = send("bean/uploadfyFtp?sParams=localhost$2121$cdiv$cdiv$docs$up", "multipart/form-data; boundary=" + boundary, body.toByteArray());
		String[] parts = names.split(";");
		assertEquals(3, parts.length);
		assertTrue(parts[1].endsWith(".csv"));
		// page.jsp is stored under a name without an extension, while b.csv keeps .csv.
		assertTrue(parts[2].indexOf('.') < 0);
		assertEquals("content of b.csv", FileUtils.readFileToString(new File(ROOT, "uploads/" + parts[1]), "UTF-8"));
		// a.txt reaches the FTP folder docs/up under its stored name.
		assertEquals("content of a.txt", FileUtils.readFileToString(new File(TestSupport.FTP, "docs/up/" + parts[0]), "UTF-8"));
		// a server that config.xml does not name gets nothing; the files stay in uploads/
		names = send("bean/uploadfyFtp?sParams=localhost$2122$cdiv$cdiv$docs$up", "multipart/form-data; boundary=" + boundary, body.toByteArray());
		assertTrue(new File(ROOT, "uploads/" + names.split(";")[0]).exists());
	}

	@Test
	public void formatToolHelpersUseTheDefaultDatabase() throws Exception {
		int sessions = dbSessions();
		// getNewCat is expected to give 0100 for 01 and 0202 for 02 from the rows of sys_category.
		// Both 09 and a missing table give ####.
		assertEquals("0100", FormatTool.getNewCat("01", "category", "sys_category"));
		assertEquals("0202", FormatTool.getNewCat("02", "category", "sys_category"));
		assertEquals("####", FormatTool.getNewCat("09", "category", "sys_category"));
		assertEquals("####", FormatTool.getNewCat("01", "category", "no_such_table"));
		// None of those calls leaves a database session open.
		assertEquals(sessions, dbSessions());
		assertEquals("<option value='1'>Male</option><option value='2'>Female</option>", FormatTool.GetDicValue("dic_sex", "id", "name"));
		// PageCount raises the count that getPageCount reports by exactly one.
		int count = Integer.parseInt(FormatTool.getPageCount());
		FormatTool.PageCount();
		assertEquals(String.valueOf(count + 1), FormatTool.getPageCount());
		File saved = new File("target/saved.xml");
		// save must write the document so that non-ASCII text reads back unchanged.
		assertTrue(FormatTool.save(saved.getPath(), DocumentHelper.parseText("<a>\u5f20\u4e09</a>")));
		assertEquals("\u5f20\u4e09", new SAXReader().read(saved).getRootElement().getText());
		// The SQL is given to the constructor, and setInt fills the ? before executeQuery.
		DBConn dc = new DBConn("SELECT name FROM dic_sex WHERE id = ?");
		dc.setInt(1, 2);
		ResultSet rs = dc.executeQuery();
		assertTrue(rs.next());
		assertEquals("Female", rs.getString(1));
		dc.close();
	}
}
