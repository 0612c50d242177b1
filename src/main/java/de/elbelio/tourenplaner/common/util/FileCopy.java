package de.elbelio.tourenplaner.common.util;

/**
 * Copies files.
 */
public class FileCopy {

	private FileCopy() {
	}

	/** Failures are thrown unchecked; not every caller catches. */
	public static void copyFile(String src, String dst) {
		throw new UnsupportedOperationException("TODO area 1");
	}
}
