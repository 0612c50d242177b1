package de.elbelio.tourenplaner.common.util;

import java.awt.Window;

import javax.swing.filechooser.FileFilter;

/**
 * Small static helpers for strings, file names, file filters and dialogs.
 */
public class OtherUtils {

	private OtherUtils() {
	}

	/** Non-null and non-empty. */
	public static boolean isValid(String s) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	/** Null or empty. */
	public static boolean isEmpty(String s) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	/** "a/b.qdtp" gives "a/b". */
	public static String removeFileExtension(String filename) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	/**
	 * Filter for one extension such as ".gpx"; description is a TPStrings key or a literal text.
	 * Directories stay visible.
	 */
	public static FileFilter getFileFilter(String ext, String description) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	public static FileFilter getFileFilter(String[] exts, String description) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	/** A null extension accepts all files. */
	public static FileFilter getFileFilter(String ext, String description, boolean b) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	public static void centerDialog(Window window) {
		throw new UnsupportedOperationException("TODO area 1");
	}
}
