/*
 * Stand-in ImageIO reader for DICOM files (dcm4che2 is not on Maven Central): reads the whole
 * input and hands the decoding on to ImageJ's DICOM opener, one image per frame.
 */
package org.dcm4che2.imageio.plugins.dcm;

import ij.ImagePlus;
import ij.plugin.DICOM;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class DicomImageReader extends ImageReader {
	private ImagePlus image;

	public DicomImageReader(ImageReaderSpi spi) {
		super(spi);
	}

	@Override
	public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
		super.setInput(input, seekForwardOnly, ignoreMetadata);
		image = null;
	}

	private ImagePlus decode() throws IOException {
		if (image == null) {
			ImageInputStream in = (ImageInputStream) getInput();
			if (in == null) {
				throw new IllegalStateException("no input");
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			DICOM dicom = new DICOM(new ByteArrayInputStream(bytes.toByteArray()));
			dicom.run("input.dcm");
			if (dicom.getWidth() == 0) {
				throw new IOException("not a readable DICOM image");
			}
			image = dicom;
		}
		return image;
	}

	@Override
	public ImageReadParam getDefaultReadParam() {
		return new DicomImageReadParam();
	}

	@Override
	public int getNumImages(boolean allowSearch) throws IOException {
		return decode().getStackSize();
	}

	@Override
	public int getWidth(int imageIndex) throws IOException {
		return decode().getWidth();
	}

	@Override
	public int getHeight(int imageIndex) throws IOException {
		return decode().getHeight();
	}

	@Override
	public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
		// This stub always reports 8-bit grayscale, whatever the file holds, unlike dcm4che2,
		// whose reader derives the image type from the file's pixel attributes.
		return Collections.singletonList(ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_BYTE_GRAY)).iterator();
	}

	@Override
	public IIOMetadata getStreamMetadata() {
		return null;
	}

	@Override
	public IIOMetadata getImageMetadata(int imageIndex) {
		return null;
	}

	/**
	 * The param argument is ignored here, so no windowing is applied, unlike dcm4che2, which
	 * applies the window settings given in DicomImageReadParam.
	 */
	@Override
	public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
		ImagePlus img = decode();
		if (imageIndex < 0 || imageIndex >= img.getStackSize()) {
			throw new IndexOutOfBoundsException("frame " + imageIndex);
		}
		return img.getStack().getProcessor(imageIndex + 1).getBufferedImage();
	}
}
