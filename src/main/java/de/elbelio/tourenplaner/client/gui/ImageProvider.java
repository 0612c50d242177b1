package de.elbelio.tourenplaner.client.gui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and caches the images from de/elbelio/tourenplaner/client/images/ on the classpath.
 */
public class ImageProvider {

	private static final ImageProvider instance = new ImageProvider();

	private static final Logger LOG = LoggerFactory.getLogger(ImageProvider.class);

	private static final String FOLDER = "/de/elbelio/tourenplaner/client/images/";

	/** Loaded images by name; a missing image is kept as null. */
	private static final Map<String, BufferedImage> cache = new HashMap<>();

	private ImageProvider() {
	}

	public static ImageProvider getInstance() {
		return instance;
	}

	/** The image of that name, null when it is missing. */
	public static synchronized BufferedImage getBufferedImage(String name) {
		if (cache.containsKey(name))
			return cache.get(name);
		BufferedImage img = null;
		try (InputStream in = ImageProvider.class.getResourceAsStream(FOLDER + name)) {
			if (in != null)
				img = ImageIO.read(in);
			else
				LOG.warn("Image {} not found", name);
		} catch (IOException e) {
			LOG.warn("Image {} unreadable", name, e);
		}
		cache.put(name, img);
		return img;
	}
}
