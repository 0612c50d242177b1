package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.Window;
import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Small static helpers for strings, file names, file filters and dialogs.
 */
public class OtherUtils {

	private OtherUtils() {
	}

	/** Non-null and non-empty. */
	public static boolean isValid(String s) {
		return s != null && !s.isEmpty();
	}

	/** Null or empty. */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** "a/b.qdtp" gives "a/b". */
	public static String removeFileExtension(String filename) {
		if (filename == null)
			return null;
		int dot = filename.lastIndexOf('.');
		int separator = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		return dot > separator + 1 ? filename.substring(0, dot) : filename;
	}

	/**
	 * Filter for one extension such as ".gpx"; description is a TPStrings key or a literal text.
	 * Directories stay visible.
	 */
	public static FileFilter getFileFilter(String ext, String description) {
		return getFileFilter(new String[] { ext }, description);
	}

	public static FileFilter getFileFilter(String[] exts, String description) {
		return new ExtensionFilter(exts, TPStrings.get(description), true);
	}

	/** A null extension accepts all files; acceptDirectories: directories are shown. */
	public static FileFilter getFileFilter(String ext, String description, boolean acceptDirectories) {
		return new ExtensionFilter(ext == null ? null : new String[] { ext }, TPStrings.get(description), acceptDirectories);
	}

	public static void centerDialog(Window window) {
		window.setLocationRelativeTo(null);
	}

	/** Accepts files ending in one of the extensions (any case; null = all files), directories when asked. */
	private static final class ExtensionFilter extends FileFilter {
		private final String[] exts;
		private final String description;
		private final boolean acceptDirectories;

		ExtensionFilter(String[] exts, String description, boolean acceptDirectories) {
			this.exts = exts;
			this.description = description;
			this.acceptDirectories = acceptDirectories;
		}

		@Override
		public boolean accept(File f) {
			if (f.isDirectory())
				return acceptDirectories;
			if (exts == null)
				return true;
			String name = f.getName().toLowerCase(Locale.ROOT);
			for (String ext : exts) {
				if (ext != null && name.endsWith(ext.toLowerCase(Locale.ROOT)))
					return true;
			}
			return false;
		}

		@Override
		public String getDescription() {
			return description;
		}
	}
}
