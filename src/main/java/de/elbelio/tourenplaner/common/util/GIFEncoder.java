package de.elbelio.tourenplaner.common.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an image of at most 256 colours as GIF.
 */
public class GIFEncoder {

	private final BufferedImage image;

	public GIFEncoder(BufferedImage image) {
		this.image = image;
	}

	public void Write(OutputStream output) throws IOException {
		throw new UnsupportedOperationException("TODO area 1");
	}
}
