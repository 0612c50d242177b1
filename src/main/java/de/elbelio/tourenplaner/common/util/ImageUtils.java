/*
 * Makes a converted copy of an AWT image with a ColorConvertOp supplied by the caller, first
 * drawing any image that is not a BufferedImage into an ARGB buffer.
 */
package de.elbelio.tourenplaner.common.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;

/**
 * Image helpers.
 */
public class ImageUtils {

	private ImageUtils() {
	}

	/** Grey copy of the image. */
	public static Image greyScale(Image image, ColorConvertOp op) {
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		// A width or height of -1 means the image is not yet loaded, so it is returned unchanged
		// instead of being filtered.
		if (width <= 0 || height <= 0)
			return image;
		BufferedImage source;
		if (image instanceof BufferedImage) {
			source = (BufferedImage) image;
		} else {
			source = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = source.createGraphics();
			g.drawImage(image, 0, 0, null);
			g.dispose();
		}
		return op.filter(source, null);
	}
}
