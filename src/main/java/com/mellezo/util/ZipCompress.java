/*
 * Packs a list of files into one zip archive in a target directory, names the archive after the
 * current timestamp, and returns that name. Each file becomes a top-level entry named after its
 * base file name and is copied through a small buffer. Stream errors are printed and rethrown to
 * the caller.
 */
package com.mellezo.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipCompress {

	/**
	 * 
	 * 将指定的文件列表压缩为zip(以当前日期时间命名)
	 * 
	 * @param filepaths
	 *            待压缩的文件路径列表
	 * @param zipfilepath
	 *            zip文件所在目录
	 * @return zip文件名
	 * @throws IOException 有文件读不到或zip写不出时
	 */
	public String getZipFile(String[] filepaths,String zipfilepath) throws IOException {
		// The kk pattern is hour-of-day 1 to 24, so the hour after midnight appears as 24.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
		String zipfilename = sdf.format(new Date()) + ".zip";
		ZipOutputStream zos = null;
		FileInputStream fileIn = null;
		try {
			if (filepaths.length == 0) {
				// With no files the name becomes "", so the stream opens on zipfilepath itself and
				// "" is returned.
				zipfilename = "";
			}
			// zipfilepath is joined directly to the name, so it needs a trailing separator.
			FileOutputStream f = new FileOutputStream(zipfilepath+ zipfilename);
			CheckedOutputStream csum = new CheckedOutputStream(f,
					new Adler32());
			zos = new ZipOutputStream(csum);
			
			zos.setComment("A pic Zipping");
			for (String s : filepaths) {
				System.out.println("Writing file " + s);
				File file = new File(s);
				fileIn = new FileInputStream(file);
				// Only the base name is used, so two inputs with the same name make putNextEntry
				// throw a ZipException for a duplicate entry.
				ZipEntry ze = new ZipEntry(file.getName());
				zos.putNextEntry(ze);
				byte[] bytes = new byte[1204];
				int len;
				while ((len = fileIn.read(bytes)) > 0) {
					zos.write(bytes, 0, len);
				}
				zos.closeEntry();
				fileIn.close();
			}
			zos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// both streams are closed on the error path too
			if (fileIn != null) fileIn.close();
			if (zos != null) zos.close();
		}
		return zipfilename;
	}

	public static void main(String[] args) {
	}

}
