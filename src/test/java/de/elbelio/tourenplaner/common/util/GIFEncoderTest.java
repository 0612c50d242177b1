/*
 * Encodes an ARGB image to GIF in memory with GIFEncoder and decodes it again with ImageIO,
 * checking that every painted pixel keeps its exact colour and that unpainted pixels stay
 * transparent.
 */
package de.elbelio.tourenplaner.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class GIFEncoderTest {

	private static BufferedImage roundTrip(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new GIFEncoder(img).Write(out);
		return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	void gifReadsBackWithItsColoursAndTransparency() throws IOException {
		BufferedImage img = new BufferedImage(60, 5, BufferedImage.TYPE_INT_ARGB);
		// Only row 2 is painted: red rises by 4 per column (0 to 236), so each of the 60 opaque
		// pixels has its own colour, while the other rows keep the all-zero pixels of a new image.
		for (int x = 0; x < 60; x++)
			img.setRGB(x, 2, 0xff000000 | (x * 4 << 16) | 0x3080);
		BufferedImage read = roundTrip(img);
		assertEquals(60, read.getWidth());
		for (int x = 0; x < 60; x++)
			assertEquals(img.getRGB(x, 2), read.getRGB(x, 2));
		// Pixel (7, 0) was never painted, so its alpha must read back as zero.
		assertEquals(0, read.getRGB(7, 0) >>> 24);
	}
}
