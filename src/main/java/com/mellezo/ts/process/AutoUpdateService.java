/*
 * Quartz job that applies an update list read from a remote path: unless "isload" is "1", and only
 * while "status" is "0", it sets status to "1", reads the list through XMLParse, fetches each
 * entry, records the list's version and fetches the sqlurl target into dataload, then sets status
 * back to "0", also after any exception. A run that reads status "1" does nothing.
 */
package com.mellezo.ts.process;

import com.mellezo.ts.util.LoadAndUnzip;
import com.mellezo.ts.util.XMLParse;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class AutoUpdateService extends UpdateBaseService {

	public void execute(JobExecutionContext arg0) throws JobExecutionException {
		String isLoad = this.getXmlContent("isload");
		String status;
		if ("1".equals(isLoad)) {
			return;
		} else {
			status = this.getXmlContent("status");
		}
		String remotePath = this.getXmlContent("remotepath");
		System.out.println("remotePath:" + remotePath);
		int i = 0;
		if ("0".equals(status)) {
			try {
				this.setXmlContent("status", "1");
				XMLParse parse = new XMLParse(CONFIG_PATH);
				List<String> data = parse.xmlReader(remotePath);
				// last entry is the version, an optional "R" marker precedes it, the rest are files
				i = data.size();
				// For [a, b, "R", v] the version is v, rstatus is set and the loop handles b then
				// a; a list of one item skips to the sqlurl download.
				if (i-- > 1) {
					String version = data.get(i);
					if (i-- > 0) {
						if (data.get(i).equals("R")) {
							this.setXmlContent("rstatus", "1");
							i--;
						}
						LoadAndUnzip objDown = new LoadAndUnzip();
						String from;
						String to;
						String str = "";
						while (i >= 0) {
							str = data.get(i--);
							// Parts are split on the full-width semicolon: "x/f.zip；s" gives from
							// "x/s/f.zip" and to projectRoot + "s/", while a single part keeps
							// from and uses projectRoot + "/".
							String[] temp = str.split("；");
							if (temp.length == 1) {
								from = temp[0];
								to = projectRoot + "/";
							} else {
								int index = temp[0].lastIndexOf("/") + 1;
								String temp1 = temp[0].substring(0, index);
								String temp2 = temp[0].substring(index, temp[0].length());
								from = temp1 + temp[1] + "/" + temp2;
								to = projectRoot + str.split("；")[1] + "/";
							}

							System.out.println("from:" + from);
							System.out.println("to:" + to);

							// an entry without a folder goes to the project root
							if (temp.length < 3) {
								// One- and two-part entries are downloaded only when to resolves
								// inside projectRoot; entries of more than three parts match
								// neither branch and are skipped.
								if (isUnderProjectRoot(to)) {
									objDown.downloadFile(from, to);
								} else {
									System.out.println("skipped:" + to);
								}
							} else if (temp.length == 3) {
								String url = temp[2];
								String webRoot = this.getXmlContent("newPath");
								if (!webRoot.endsWith("/")) {
									webRoot += "/";
								}
								// Three-part entries always target this fixed folder, with the
								// third part passed to loadAndCall as url.
								to = projectRoot + "/WEB-INF/classes/com/mellezo/config/database/";
								objDown.loadAndCall(from, to, webRoot, url);
							}
						}
						// Written only after every entry is handled, so an exception keeps the old
						// version.
						this.setXmlContent("version", version);
					}
				}

				String from = this.getXmlContent("sqlurl");
				System.out.println("sqlurl:" + from);
				String to = projectRoot + "/dataload/";
				new LoadAndUnzip().downloadFile(from, to);

				this.setXmlContent("status", "0");
			} catch (Exception e) {
				// An exception also skips the sqlurl download; rstatus, if already set, stays "1".
				e.printStackTrace();
				this.setXmlContent("status", "0");
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." and links are resolved first; appending the separator
	 * stops a sibling such as root2 passing as under root.
	 */
	private boolean isUnderProjectRoot(String path) throws IOException {
		String base = new File(projectRoot + "/").getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
}
