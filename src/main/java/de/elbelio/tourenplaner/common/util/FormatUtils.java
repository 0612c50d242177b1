package de.elbelio.tourenplaner.common.util;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Text normalisation for searching.
 */
public class FormatUtils {

	private FormatUtils() {
	}

	/** Search key of a name; applied to both the names and the search text. */
	public static String normalizeName(String name) {
		if (name == null)
			return null;
		// "Sankt-Moritz", "St. Moritz " and "sankt moritz" become alike; accents fall away (ü -> u).
		String s = Normalizer.normalize(name.toLowerCase(Locale.ROOT).replace("ß", "ss"), Normalizer.Form.NFD);
		s = s.replaceAll("\\p{M}+", "");
		s = s.replaceAll("[-_.,'/()\\s]+", " ");
		return s.trim();
	}
}
