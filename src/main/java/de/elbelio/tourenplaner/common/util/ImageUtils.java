package de.elbelio.tourenplaner.common.util;

import java.awt.Image;
import java.awt.image.ColorConvertOp;

/**
 * Image helpers.
 */
public class ImageUtils {

	private ImageUtils() {
	}

	/** Grey copy of the image. */
	public static Image greyScale(Image image, ColorConvertOp op) {
		throw new UnsupportedOperationException("TODO area 1");
	}
}
