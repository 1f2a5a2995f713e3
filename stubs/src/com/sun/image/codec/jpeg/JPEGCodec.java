/*
 * Stand-in for the JPEG codec that JDK 7 removed (com.sun.image.codec.jpeg): only the members
 * dcmToJpeg calls, handing the encoding on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
		return image -> {
			if (!ImageIO.write(image, "jpg", dest)) {
				throw new IOException("no JPEG writer for image type " + image.getType());
			}
		};
	}
}
