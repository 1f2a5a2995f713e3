/*
 * Converts frames of DICOM files to JPEG files, using the ImageIO reader registered under "DICOM"
 * and the com.sun JPEG encoder. dcmjpeg writes every frame next to the source file, dcmjpeg2
 * writes every frame into a given directory, and dcmjpeg3 converts the first frame of each entry
 * in a directory. The frame count comes from setNumber, and each conversion call then reopens the
 * file with a fresh reader. The fields n, number and myJpegImage are shared by all calls on one
 * instance and keep their last values.
 */
package com.mellezo.util;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.dcm4che2.imageio.plugins.dcm.DicomImageReadParam;

public class dcmToJpeg {

	/**
	 * Loop bound set by the last entry call: a frame count or a directory entry count.
	 */
	int n = 0;
	private int number = 0;
	/**
	 * Holds the most recently decoded frame, and keeps it after the call returns.
	 */
	private BufferedImage myJpegImage = null;

	// 在指定同目录下创建文件
	public void dcmjpeg(File file) throws IOException {
		// Frames are read with indices from 0, while output names number them from 1.
		this.n = setNumber(file);
		for (int i = 0; i <= this.n - 1; i++) {
			dcmconvjpeg(file, i);
		}
	}

	// 继第一步，最终执行dcm到jpg的转换
	public void dcmconvjpeg(File file, int indice) throws IOException {
		Iterator<ImageReader> iter = ImageIO
				.getImageReadersByFormatName("DICOM");
		// next() throws NoSuchElementException if no DICOM reader is registered.
		ImageReader readers = iter.next();
		DicomImageReadParam param = (DicomImageReadParam) readers
				.getDefaultReadParam();
		ImageInputStream iis = ImageIO.createImageInputStream(file);
		readers.setInput(iis, true);
		myJpegImage = readers.read(indice, param);
		readers.dispose();
		iis.close();
		// The source name keeps its extension: frame 0 of scan.dcm becomes "scan.dcm(1).jpg" in
		// the same directory.
		File myJpegFile = new File(file.getParent() + "/" + file.getName()
				+ "(" + (indice + 1) + ")" + ".jpg");
		OutputStream output = new BufferedOutputStream(new FileOutputStream(
				myJpegFile));
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(output);
		encoder.encode(myJpegImage);
		output.close();
	}

	// 获得dcm文件中图片的数量
	public int setNumber(File file) throws IOException {
		Iterator<ImageReader> iter = ImageIO
				.getImageReadersByFormatName("DICOM");
		ImageReader readers = iter.next();
		readers.getDefaultReadParam();
		ImageInputStream iis = ImageIO.createImageInputStream(file);
		// Seek-forward-only is off because getNumImages(true) may need to scan the whole stream to
		// count frames, and that search is not allowed on a seek-forward-only input.
		readers.setInput(iis, false);

		number = readers.getNumImages(true);
		readers.dispose();
		iis.close();
		System.out.println(number);
		return number;
	}

	// 在指定不同目录下创建文件
	public void dcmjpeg2(File file, File fileOutput) throws IOException {
		this.n = setNumber(file);
		for (int i = 0; i <= this.n - 1; i++) {
			dcmconvjpeg2(file, i, fileOutput);
		}
	}

	// 继第一步，最终执行dcm到jpg的转换
	public void dcmconvjpeg2(File file, int indice, File fileOutput)
			throws IOException {
		Iterator<ImageReader> iter = ImageIO
				.getImageReadersByFormatName("DICOM");
		ImageReader readers = iter.next();
		DicomImageReadParam param = (DicomImageReadParam) readers
				.getDefaultReadParam();
		ImageInputStream iis = ImageIO.createImageInputStream(file);
		readers.setInput(iis, true);
		myJpegImage = readers.read(indice, param);
		readers.dispose();
		iis.close();
		// Creates the output directory and any missing parents before writing.
		fileOutput.mkdirs();
		File myJpegFile = new File(fileOutput + "/" + file.getName() + "("
				+ (indice + 1) + ")" + ".jpg");
		OutputStream output = new BufferedOutputStream(new FileOutputStream(
				myJpegFile));
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(output);
		encoder.encode(myJpegImage);
		output.close();
	}

	// 在指定不同目录下创建文件---批量文件
	public void dcmjpeg3(File file, File fileOutput) throws IOException {
		// Every directory entry is counted, including subdirectories, and each one is passed on
		// for conversion.
		this.n = numberFile(file);
		for (int i = 0; i < n; i++) {
			// listFolder lists the directory again on each pass, so index i refers to that new
			// listing.
			File fileInput = listFolder(file, i);
			dcmconvjpeg3(fileInput, 0, fileOutput);
		}
	}

	// 继第一步，最终执行dcm到jpg的转换
	public void dcmconvjpeg3(File file, int indice, File fileOutput)
			throws IOException {
		Iterator<ImageReader> iter = ImageIO
				.getImageReadersByFormatName("DICOM");
		ImageReader readers = iter.next();
		DicomImageReadParam param = (DicomImageReadParam) readers
				.getDefaultReadParam();
		ImageInputStream iis = ImageIO.createImageInputStream(file);
		readers.setInput(iis, true);
		myJpegImage = readers.read(indice, param);
		readers.dispose();
		iis.close();
		fileOutput.mkdirs();
		// The name has no frame number, so a later input with the same name overwrites an earlier
		// output.
		File myJpegFile = new File(fileOutput + "/" + file.getName() + ".jpg");
		OutputStream output = new BufferedOutputStream(new FileOutputStream(
				myJpegFile));
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(output);
		encoder.encode(myJpegImage);
		output.close();
	}

	// 判断指定目录下有多少文件
	public static int numberFile(File folder) {
		int nb = 0;
		// A path that is not a directory, or a listing that fails, gives 0.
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

	// 获得指定目录下的文件列表
	public File listFolder(File folder, int i) {
		System.out.println(folder.getAbsolutePath());
		File fileOutput = null;
		if (folder.isDirectory()) {
			File[] list = folder.listFiles();
			if (list != null) {
				// i must be below the listing's length. A path that is not a directory returns
				// null.
				fileOutput = list[i];
				System.out.println(fileOutput.toString());
				return fileOutput;
			} else {
				System.err.println(folder + "error");
				return fileOutput;
			}
		}
		return fileOutput;
	}

	// 获得指定目录下的所有文件列表
	public File[] listeRepertoire2(File folder) {
		System.out.println(folder.getAbsolutePath());
		if (folder.isDirectory()) {
			// Returns null for a path that is not a directory, and listFiles itself returns null
			// when the listing fails.
			File[] list = folder.listFiles();
			return list;
		} else {
			return null;
		}
	}
}
