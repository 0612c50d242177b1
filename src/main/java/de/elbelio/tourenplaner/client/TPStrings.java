package de.elbelio.tourenplaner.client;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * UI texts per language (de, en, fr, es, no; otherwise the JVM's user.language). An unknown key
 * gives the key itself. The texts are the properties files TPStrings*.properties beside this
 * class, the base file German; {0}, {1}, ... in a text stand for the arguments of
 * {@link #get(String, Object...)}.
 */
public class TPStrings {

	private static final String BUNDLE = "de.elbelio.tourenplaner.client.TPStrings";

	/** Language set by forceLanguage; null = none forced. */
	private static String forcedLanguage;

	/** Bundle of the current language, loaded on first use. */
	private static ResourceBundle bundle;

	private TPStrings() {
	}

	public static String get(String key) {
		String text = getOrNull(key);
		return text == null ? key : text;
	}

	/** Text of the key formatted with the arguments. */
	public static String get(String key, Object... args) {
		String text = get(key);
		if (text == null || args == null)
			return text;
		for (int i = 0; i < args.length; i++)
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		return text;
	}

	/** Text of the key, null when the key is unknown. */
	public static String getOrNull(String key) {
		if (key == null)
			return null;
		ResourceBundle texts = getBundle();
		return texts != null && texts.containsKey(key) ? texts.getString(key) : null;
	}

	/** Language code such as "en"; null or empty goes back to the JVM's language. */
	public static synchronized void forceLanguage(String lang) {
		forcedLanguage = lang == null || lang.isEmpty() ? null : lang;
		bundle = null;
	}

	public static String getForceLanguage() {
		return forcedLanguage;
	}

	private static synchronized ResourceBundle getBundle() {
		if (bundle == null) {
			Locale locale = forcedLanguage != null ? new Locale(forcedLanguage) : Locale.getDefault();
			try {
				// No fallback to the default locale: a language without a bundle gets the base texts.
				bundle = ResourceBundle.getBundle(BUNDLE, locale,
						ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
			} catch (MissingResourceException e) {
				return null;
			}
		}
		return bundle;
	}
}
