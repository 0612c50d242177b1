/*
 * Copies one file to another path with Files.copy, overwriting an existing target, and rethrows
 * any IOException as an UncheckedIOException whose message names both paths.
 */
package de.elbelio.tourenplaner.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Copies files.
 */
public class FileCopy {

	private FileCopy() {
	}

	/** Failures are thrown unchecked; not every caller catches. */
	public static void copyFile(String src, String dst) {
		try {
			Files.copy(Paths.get(src), Paths.get(dst), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException("Kopieren von " + src + " nach " + dst + " fehlgeschlagen", e);
		}
	}
}
