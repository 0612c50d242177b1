package de.elbelio.tourenplaner.common.util;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes an image of at most 256 colours as GIF. The palette is taken from the image's own
 * colours, so they are kept exactly; pixels with alpha below 128 share one transparent entry.
 * An image with more colours is left to the GIF writer's own colour reduction.
 */
public class GIFEncoder {

	private final BufferedImage image;

	public GIFEncoder(BufferedImage image) {
		this.image = image;
	}

	public void Write(OutputStream output) throws IOException {
		BufferedImage indexed = toIndexed();
		if (!ImageIO.write(indexed != null ? indexed : image, "gif", output))
			throw new IOException("Kein GIF-Writer verfügbar");
		output.flush();
	}

	/** The image with a palette of its colours, or null when it has more than 256. */
	private BufferedImage toIndexed() {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
		final Map<Integer, Integer> palette = new LinkedHashMap<>();
		for (int i = 0; i < argb.length; i++) {
			// all transparent pixels become one colour, 0x00000000
			argb[i] = (argb[i] >>> 24) < 128 ? 0 : argb[i] | 0xff000000;
			if (!palette.containsKey(argb[i])) {
				if (palette.size() == 256)
					return null;
				palette.put(argb[i], palette.size());
			}
		}
		final int size = Math.max(2, palette.size());
		final byte[] r = new byte[size];
		final byte[] g = new byte[size];
		final byte[] b = new byte[size];
		int transparent = -1;
		for (Map.Entry<Integer, Integer> e : palette.entrySet()) {
			final int c = e.getKey();
			final int idx = e.getValue();
			r[idx] = (byte) (c >> 16);
			g[idx] = (byte) (c >> 8);
			b[idx] = (byte) c;
			if (c == 0)
				transparent = idx;
		}
		final IndexColorModel icm = new IndexColorModel(8, size, r, g, b, transparent);
		final BufferedImage indexed = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, icm);
		final byte[] pixels = new byte[argb.length];
		for (int i = 0; i < argb.length; i++)
			pixels[i] = (byte) (int) palette.get(argb[i]);
		indexed.getRaster().setDataElements(0, 0, width, height, pixels);
		return indexed;
	}
}
