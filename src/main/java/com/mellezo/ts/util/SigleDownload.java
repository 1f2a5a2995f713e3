/*
 * Fetches files from a URL into a local folder: one method saves the raw bytes, the other saves
 * the text after swapping one path string.
 */
package com.mellezo.ts.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 单个文件下载
 */
public class SigleDownload {

	// 下载 from 到目录 to，文件名取 from 的最后一段
	public File downloadFile(String from, String to) throws IOException {
		File folder = new File(to);
		// Creates the folder and any missing parents first.
		folder.mkdirs();
		File target = new File(folder, from.substring(from.lastIndexOf("/") + 1));
		InputStream in = new URL(from).openStream();
		try {
			FileUtils.copyInputStreamToFile(in, target);
		} finally {
			in.close();
		}
		return target;
	}

	// 下载更新列表，将其中的 oldPath 改为 newPath 后存入 projectRoot/dataload/
	public File loadAndModifyPath(String remotePath, String projectRoot, String oldPath, String newPath)
			throws IOException {
		InputStream in = new URL(remotePath).openStream();
		String text;
		try {
			text = IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
		// The swap is skipped when oldPath is null or empty or newPath is null, and the text is
		// then stored as downloaded.
		if (oldPath != null && oldPath.length() > 0 && newPath != null) {
			text = text.replace(oldPath, newPath);
		}
		// The file keeps the last segment of remotePath, under dataload below projectRoot.
		File target = new File(projectRoot + "/dataload/", remotePath.substring(remotePath.lastIndexOf("/") + 1));
		FileUtils.writeStringToFile(target, text, StandardCharsets.UTF_8);
		return target;
	}
}
