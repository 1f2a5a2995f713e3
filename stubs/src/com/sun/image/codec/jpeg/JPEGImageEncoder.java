/*
 * Stand-in for the removed com.sun.image.codec.jpeg encoder type; see JPEGCodec.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {

	/**
	 * Only encode is declared.
	 */
	void encode(BufferedImage image) throws IOException;
}
