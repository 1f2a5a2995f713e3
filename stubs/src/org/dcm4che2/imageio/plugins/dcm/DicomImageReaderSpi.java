/*
 * Stand-in registration of an ImageIO reader named "DICOM" (dcm4che2 is not on Maven Central),
 * listed in META-INF/services; the decoding is handed on to ImageJ.
 */
package org.dcm4che2.imageio.plugins.dcm;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

public class DicomImageReaderSpi extends ImageReaderSpi {

	public DicomImageReaderSpi() {
		super("stubs", "1.0", new String[] { "DICOM", "dicom" }, new String[] { "dcm" },
				new String[] { "application/dicom" }, DicomImageReader.class.getName(),
				new Class<?>[] { ImageInputStream.class }, null, false, null, null, null, null, false, null,
				null, null, null);
	}

	@Override
	public boolean canDecodeInput(Object source) throws IOException {
		if (!(source instanceof ImageInputStream)) {
			return false;
		}
		ImageInputStream in = (ImageInputStream) source;
		byte[] magic = new byte[4];
		in.mark();
		try {
			in.seek(128);
			in.readFully(magic);
		} catch (IOException e) {
			return false;
		} finally {
			in.reset();
		}
		return new String(magic, "US-ASCII").equals("DICM");
	}

	@Override
	public ImageReader createReaderInstance(Object extension) {
		return new DicomImageReader(this);
	}

	@Override
	public String getDescription(Locale locale) {
		return "DICOM reader (stand-in, decoded by ImageJ)";
	}
}
