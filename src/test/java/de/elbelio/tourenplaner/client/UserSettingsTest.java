/*
 * Checks UserSettings, a shared instance, by saving to and loading from files in a temporary
 * folder. Before each test the current settings are saved to before.settings, and they are loaded
 * back afterwards, so changes do not reach later tests. One test round-trips a string, a boolean,
 * an integer, a double and a routing mode. The other loads unparsable values, expecting defaults,
 * and then a missing file, expecting no change.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.waldura.tw.DijkstraEngine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserSettingsTest {

	@TempDir
	Path dir;

	private final UserSettings settings = UserSettings.getInstance();
	private String before;

	@BeforeEach
	void remember() {
		before = dir.resolve("before.settings").toString();
		settings.saveToFile(before);
	}

	@AfterEach
	void restore() {
		settings.loadFromFile(before);
	}

	@Test
	void savedSettingsLoadBackWithTheirTypes() {
		String file = dir.resolve("user.settings").toString();
		// The value holds a colon, an equals sign, a space and ü, so the file format must carry
		// all of them through unchanged.
		settings.key_VIEW_TILEMAP.set("MAPSFORGE:Elevate=ü x");
		settings.key_VIEW_MAPSHADING.set(true);
		settings.key_GPS_EXPORT_SPEED.set(17);
		settings.key_PRINTMAP_TEXTZOOM.set(1.5);
		settings.key_ROUTING_MODE.set(DijkstraEngine.MODE_MINIMAL_CLIMB.modeNum);
		settings.saveToFile(file);

		settings.key_VIEW_TILEMAP.set("CLASSIC");
		// invert flips the stored true and returns the new value, false.
		assertFalse(settings.key_VIEW_MAPSHADING.invert());
		settings.key_GPS_EXPORT_SPEED.set(1);
		settings.key_PRINTMAP_TEXTZOOM.set(2);
		settings.key_ROUTING_MODE.set(DijkstraEngine.MODE_SHORTEST.modeNum);
		settings.loadFromFile(file);

		assertEquals("MAPSFORGE:Elevate=ü x", settings.key_VIEW_TILEMAP.get());
		assertTrue(settings.key_VIEW_MAPSHADING.get());
		assertEquals(17L, settings.key_GPS_EXPORT_SPEED.get());
		assertEquals(1.5, settings.key_PRINTMAP_TEXTZOOM.getDouble());
		// The double is written to the file as plain 1.5.
		assertEquals("1.5", settings.key_PRINTMAP_TEXTZOOM.fileRepresentation());
		assertEquals(DijkstraEngine.MODE_MINIMAL_CLIMB, settings.key_ROUTING_MODE.getMode());
	}

	@Test
	void missingOrBadValuesKeepTheDefaults() throws IOException {
		Path file = dir.resolve("user.settings");
		// Neither value parses as its key's type: a word for a number and one that is neither true
		// nor false.
		Files.write(file, "gps.export.speed=schnell\nview.mapshading=vielleicht\n".getBytes(StandardCharsets.UTF_8));
		settings.key_GPS_EXPORT_SPEED.set(99);
		settings.key_PATH_TOURENDIR.set("x");
		settings.key_VIEW_MAPSHADING.set(true);

		// withClasspathDefaultFile makes the load start from the defaults on the classpath, so
		// keys absent from the file, such as the tour folder set to x, are reset too.
		settings.withClasspathDefaultFile().loadFromFile(file.toString());
		assertEquals(30L, settings.key_GPS_EXPORT_SPEED.get());
		assertFalse(settings.key_VIEW_MAPSHADING.getBoolean());
		assertEquals(System.getProperty("user.home"), settings.key_PATH_TOURENDIR.get());
		assertEquals("System", settings.key_LANGUAGE.get());
		assertEquals("", UserSettings.getStringFromStringArray(settings.key_SPEEDCALC_PROFILES, 0));

		settings.key_GPS_EXPORT_SPEED.set(42);
		// Loading a file that does not exist changes nothing, so 42 stays.
		settings.loadFromFile(dir.resolve("none.settings").toString());
		assertEquals(42L, settings.key_GPS_EXPORT_SPEED.get());
	}
}
