package de.elbelio.tourenplaner.client;

/**
 * UI texts per language (de, en, fr, es, no; otherwise the JVM's user.language). An unknown key
 * gives the key itself.
 */
public class TPStrings {

	/** Language set by forceLanguage; null = none forced. */
	private static String forcedLanguage;

	private TPStrings() {
	}

	public static String get(String key) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	/** Text of the key formatted with the arguments. */
	public static String get(String key, Object... args) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	/** Text of the key, null when the key is unknown. */
	public static String getOrNull(String key) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	public static void forceLanguage(String lang) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	public static String getForceLanguage() {
		return forcedLanguage;
	}
}
