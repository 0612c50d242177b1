package de.elbelio.tourenplaner.common.util;

/**
 * Text normalisation for searching.
 */
public class FormatUtils {

	private FormatUtils() {
	}

	/** Search key of a name; applied to both the names and the search text. */
	public static String normalizeName(String name) {
		throw new UnsupportedOperationException("TODO area 1");
	}
}
