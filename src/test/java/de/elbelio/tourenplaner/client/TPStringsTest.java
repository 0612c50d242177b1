/*
 * Checks the text lookup of TPStrings: a forced language picks the bundle, and placeholders take
 * their arguments. getOrNull gives null for a missing key, and a language without its own bundle
 * gets the German texts. A second test loads the raw property files and requires each listed
 * translation to have exactly the base file's keys.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TPStringsTest {

	/**
	 * Resetting with null after every test keeps a forced language from leaking into later tests
	 * that use the same TPStrings.
	 */
	@AfterEach
	void systemLanguage() {
		TPStrings.forceLanguage(null);
	}

	@Test
	void textsFollowTheChosenLanguage() {
		TPStrings.forceLanguage("de");
		assertEquals("Tour laden", TPStrings.get("BUTTON_TOOLTIP_LOADTOUR"));
		assertEquals("Die Datei a.qdtp konnte nicht geöffnet werden.", TPStrings.get("ERROR_OPENFILE", "a.qdtp"));
		TPStrings.forceLanguage("en");
		assertEquals("Load tour", TPStrings.get("BUTTON_TOOLTIP_LOADTOUR"));
		// Arguments need not be strings: an int and a StringBuilder are both formatted into the
		// text.
		assertEquals("3 existing files will be deleted. Example: x.gpx",
				TPStrings.get("EXPORTUI_PREDICT_DELETE_x_AND_EXAMPLE_x", 3, new StringBuilder("x.gpx")));
		assertEquals("Alle", TPStrings.get("Alle"));
		assertNull(TPStrings.getOrNull("REGION_North_Tyrol"));
		TPStrings.forceLanguage("it");
		// Italian has no bundle here, so the lookup ends at the German base text.
		assertEquals("Tour laden", TPStrings.get("BUTTON_TOOLTIP_LOADTOUR"));
	}

	/** Every language has every key; place sizes keep the " (F" that Landmark cuts at. */
	@Test
	void everyBundleHoldsEveryKey() throws IOException {
		Properties base = load("TPStrings.properties");
		for (String lang : new String[] { "en", "fr", "es", "no" }) {
			Properties texts = load("TPStrings_" + lang + ".properties");
			assertEquals(base.keySet(), texts.keySet(), lang);
			for (int size = 0; size <= 10; size++)
				assertTrue(texts.getProperty("MENU_FEEDBACK_PLACE_SIZE_" + size).contains(" (F"), lang + size);
		}
	}

	private static Properties load(String name) throws IOException {
		Properties p = new Properties();
		// getResourceAsStream resolves a relative name against the package of TPStrings, so the
		// bundles must sit beside that class on the classpath.
		try (InputStream in = TPStrings.class.getResourceAsStream(name)) {
			p.load(in);
		}
		return p;
	}
}
