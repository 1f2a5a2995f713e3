/*
 * Tests the scheduled jobs against the helper servers that TestSupport starts once on port 8090.
 * One test captures the log line of a single job run. Another steps the control-centre jobs
 * through repeated BASEProcess runs. A third serves successive update.xml lists and checks which
 * files the update jobs install and which version they store. The update jobs run from a jar of
 * target/classes in their own class loader, beside a copy of WEB-INF/classes under
 * target/test-update.
 */
package com.mellezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mellezo.ts.controler.BASEProcess;
import com.mellezo.ts.process.ProcessDataService5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.ControlCentre;

public class SchedulerTest {

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.standIns();
	}

	@Test
	public void processDataServiceLogsTheAnswer() throws Exception {
		StringWriter log = new StringWriter();
		// The appender captures everything on the root logger for this run and is removed in
		// finally, so later tests do not write into it.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		try {
			// The job runs with a null JobExecutionContext, as do the other jobs in this class.
			new ProcessDataService5().execute(null);
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}
		// The log must hold the job's answer, an APP/ERR element whose DSC starts with remote
		// job5.
		assertTrue(log.toString(), log.toString().contains("ProcessDataService5:return-->>><APP><ERR DSC='remote job5.null"));
	}

	@Test
	public void controlCentreJobRunsUntilItsRateIsReached() throws Exception {
		// The first base job is expected to be due and the second disabled; the asserts below
		// check D6, D7 and D8 on these same live objects.
		JSONObject due = ControlCentre.jobs.get("base").getJSONObject(0);
		JSONObject disabled = ControlCentre.jobs.get("base").getJSONObject(1);
		String next = due.getString("D7");
		// One run sets the due job's D6 and D8 to 1 and moves its D7, while leaving the disabled
		// job at 0.
		new BASEProcess().execute(null);
		assertEquals("1", due.getString("D6"));
		assertEquals("1", due.getString("D8"));
		assertFalse(next.equals(due.getString("D7")));
		assertEquals("0", disabled.getString("D6"));
		// A second run sets D6 and D8 back to 0.
		new BASEProcess().execute(null);
		assertEquals("0", due.getString("D6"));
		assertEquals("0", due.getString("D8"));
		// a job due later today waits for its time
		String tonight = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 23:59:59";
		// With D7 at the end of today the job is not yet due, so a run changes neither D6 nor D7.
		due.put("D7", tonight).put("D8", "1");
		new BASEProcess().execute(null);
		assertEquals("0", due.getString("D6"));
		assertEquals(tonight, due.getString("D7"));
	}

	/** Runs an update job from a copy of the web app layout, WEB-INF/lib/tywl-api-1.0.jar. */
	private static void runUpdateJob(File webapp, String job) throws Exception {
		// The jar sits under WEB-INF/lib of the copied layout. Every file of target/classes is
		// stored in it at its path relative to that folder.
		File jar = new File(webapp, "WEB-INF/lib/tywl-api-1.0.jar");
		jar.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
			for (File f : FileUtils.listFiles(new File("target/classes"), null, true)) {
				zip.putNextEntry(new ZipEntry(new File("target/classes").toURI().relativize(f.toURI()).getPath()));
				zip.write(FileUtils.readFileToByteArray(f));
			}
		}
		List<URL> urls = new ArrayList<URL>();
		urls.add(jar.toURI().toURL());
		// Only jars from the test class path are added, so project classes come from the new jar
		// and not from target/classes.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (entry.endsWith(".jar")) {
				urls.add(new File(entry).toURI().toURL());
			}
		}
		// Using the platform loader as parent keeps the application loader's classes out, so the
		// job sees only this jar and the library jars.
		try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			// The context loader is set for the call and restored in finally to this class's own
			// loader.
			Thread.currentThread().setContextClassLoader(loader);
			Object instance = loader.loadClass("com.mellezo.ts.process." + job).getDeclaredConstructor().newInstance();
			// execute is looked up with the JobExecutionContext class of the same loader, because
			// the one on the test class path is a different class.
			instance.getClass().getMethod("execute", loader.loadClass("org.quartz.JobExecutionContext")).invoke(instance, (Object) null);
		} finally {
			Thread.currentThread().setContextClassLoader(SchedulerTest.class.getClassLoader());
		}
	}

	@Test
	public void updateJobsInstallTheListedFilesAndStoreTheVersion() throws Exception {
		File webapp = new File("target/test-update");
		File server = new File("target/test-standin/update");
		// Deleted first so that files from an earlier run cannot satisfy the asserts.
		FileUtils.deleteDirectory(webapp);
		FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF/classes"), new File(webapp, "WEB-INF/classes"));
		FileUtils.writeStringToFile(new File(server, "app/docs/readme.txt"), "v2", "UTF-8");
		FileUtils.writeStringToFile(new File(server, "data.sql"), "SELECT 1;", "UTF-8");
		// Version 2 asks for a restart and lists the same file twice, once for docs and once for a
		// folder outside the copy.
		FileUtils.writeStringToFile(new File(server, "update.xml"), "<update version='2' restart='1'>"
				+ "<file from='http://localhost:8090/update/files/app/readme.txt' folder='docs'/>"
				+ "<file from='http://localhost:8090/update/files/app/readme.txt' folder='../../outside'/></update>", "UTF-8");
		runUpdateJob(webapp, "AutoUpdateService");
		assertEquals("v2", FileUtils.readFileToString(new File(webapp, "docs/readme.txt"), "UTF-8"));
		assertEquals("SELECT 1;", FileUtils.readFileToString(new File(webapp, "dataload/data.sql"), "UTF-8"));
		// The ../../outside item must leave nothing outside the copy.
		assertFalse(new File(webapp, "../../outside").exists());
		Properties props = new Properties();
		File settings = new File(webapp, "WEB-INF/classes/com/mellezo/ts/res/update.properties");
		props.load(new FileInputStream(settings));
		assertEquals("2", props.getProperty("version"));
		// Both version and rstatus are read back from the properties file the jobs wrote.
		assertEquals("1", props.getProperty("rstatus"));

		FileUtils.writeStringToFile(new File(server, "update.xml"), "<update version='3'>"
				+ "<file from='http://localhost:8090/update/files/app/docs/readme.txt' folder='WEB-INF/doc'/>"
				+ "<file from='http://localhost:8090/update/files/data.sql' folder='WEB-INF/doc'/></update>", "UTF-8");
		runUpdateJob(webapp, "UpdateDownloadService");
		assertEquals("v2", FileUtils.readFileToString(new File(webapp, "WEB-INF/doc/readme.txt"), "UTF-8"));
		// UpdateDownloadService also leaves dataload/sql.txt, starting with -- update 1.
		assertTrue(FileUtils.readFileToString(new File(webapp, "dataload/sql.txt"), "UTF-8").startsWith("-- update 1"));
		// load adds to the same Properties object, so a key missing from the new file would keep
		// its earlier value.
		props.load(new FileInputStream(settings));
		assertEquals("3", props.getProperty("version"));

		// one file without a folder goes to the project root
		FileUtils.writeStringToFile(new File(server, "update.xml"), "<update version='4'>"
				+ "<file from='http://localhost:8090/update/files/data.sql'/></update>", "UTF-8");
		// Version 4 differs from the stored 3, so this list is acted on.
		runUpdateJob(webapp, "AutoUpdateService");
		assertEquals("SELECT 1;", FileUtils.readFileToString(new File(webapp, "data.sql"), "UTF-8"));
		props.load(new FileInputStream(settings));
		assertEquals("4", props.getProperty("version"));
	}
}
