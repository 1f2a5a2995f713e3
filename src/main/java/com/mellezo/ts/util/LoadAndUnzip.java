/*
 * Downloads a file through SigleDownload and, when it is a zip, extracts it beside itself and then
 * deletes it. loadAndCall additionally posts to a web address and returns the reply.
 */
package com.mellezo.ts.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 下载文件，zip 文件在目标目录中解压
 */
public class LoadAndUnzip {

	public void downloadFile(String from, String to) throws IOException {
		File zip = new SigleDownload().downloadFile(from, to);
		// Any other file stays where it was downloaded, untouched.
		if (!zip.getName().toLowerCase().endsWith(".zip")) {
			return;
		}
		// The canonical form lets the prefix check below compare fully resolved paths.
		File folder = zip.getParentFile().getCanonicalFile();
		ZipFile zf = new ZipFile(zip);
		try {
			for (ZipEntry entry : java.util.Collections.list(zf.entries())) {
				File target = new File(folder, entry.getName()).getCanonicalFile();
				// An entry that resolves outside the folder, such as ../a, aborts the extraction;
				// entries already written stay.
				if (!target.getPath().startsWith(folder.getPath() + File.separator)) {
					throw new IOException("invalid zip entry: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					InputStream in = zf.getInputStream(entry);
					FileUtils.copyInputStreamToFile(in, target);
					in.close();
				}
			}
		} finally {
			zf.close();
		}
		// Reached only after every entry is written, so a failed extraction leaves the zip in
		// place.
		zip.delete();
	}

	// 下载后调用 webRoot + url，返回应答
	public String loadAndCall(String from, String to, String webRoot, String url) throws IOException {
		downloadFile(from, to);
		// webRoot and url are joined without any separator being added.
		HttpURLConnection conn = (HttpURLConnection) new URL(webRoot + url).openConnection();
		// This is a POST with no body; the reply is read as UTF-8.
		conn.setRequestMethod("POST");
		InputStream in = conn.getInputStream();
		try {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
