package de.elbelio.tourenplaner.client.gui;

import java.awt.image.BufferedImage;

/**
 * Loads and caches the images from de/elbelio/tourenplaner/client/images/ on the classpath.
 */
public class ImageProvider {

	private static final ImageProvider instance = new ImageProvider();

	private ImageProvider() {
	}

	public static ImageProvider getInstance() {
		return instance;
	}

	/** The image of that name, null when it is missing. */
	public static BufferedImage getBufferedImage(String name) {
		throw new UnsupportedOperationException("TODO area 1");
	}
}
