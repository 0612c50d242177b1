/*
 * Holds the selected Mapsforge map files, theme files and theme name, and converts the file lists
 * to and from semicolon-separated user settings. load, setSelectedTheme and the three setters
 * raise changeCount. MapsforgeBackground compares that counter in checkConfig to decide when to
 * rebuild, and then calls getRenderTheme to turn the stored name into a render theme.
 */
package de.elbelio.tourenplaner.common.maptile.mapsforge;

import de.elbelio.tourenplaner.client.UserSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes;

/**
 * Welche lokalen Mapsforge-Karten (.map) und welches Render-Theme benutzt werden; wird in den
 * Benutzereinstellungen gespeichert.
 * <p>
 * Themes sind die mitgelieferten von Mapsforge und die eigenen Theme-Dateien (Name = Dateiname
 * ohne .xml). Das gewaehlte Theme steht mit "MAPSFORGE:" davor in key_VIEW_TILEMAP.
 */
public class MapsForgeConfig {

	private static final String PREFIX = "MAPSFORGE:";

	private final List<File> mapFiles = new ArrayList<File>();

	private final List<File> themeFiles = new ArrayList<File>();

	/**
	 * After setSelectedTheme this holds the spelling used in getAvailableThemes when a match was
	 * found; otherwise it holds the text as passed in.
	 */
	private String selectedTheme = MapsforgeThemes.DEFAULT.name();

	/**
	 * zaehlt jede Aenderung, damit MapsforgeBackground sie bemerkt
	 */
	private volatile int changeCount = 0;

	public MapsForgeConfig() {
	}

	public void load(UserSettings settings) {
		setFiles(mapFiles, settings.key_MAPSFORGE_MAPFILES.get());
		setFiles(themeFiles, settings.key_MAPSFORGE_THEMEFILES.get());
		changeCount++;
	}

	public void store(UserSettings settings) {
		settings.key_MAPSFORGE_MAPFILES.set(join(mapFiles));
		settings.key_MAPSFORGE_THEMEFILES.set(join(themeFiles));
	}

	private static void setFiles(List<File> files, String value) {
		files.clear();
		if (value != null) {
			// Paths are trimmed and blank entries are dropped, so "a.map; ;b.map" yields two
			// files, and a null or empty setting yields an empty list.
			for (String name : value.split(";")) {
				if (!name.trim().isEmpty()) {
					files.add(new File(name.trim()));
				}
			}
		}
	}

	private static String join(List<File> files) {
		StringBuilder sb = new StringBuilder();
		for (File file : files) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(file.getPath());
		}
		return sb.toString();
	}

	/**
	 * Namen der verfuegbaren Themes (Menue "MAPSFORGE:&lt;theme&gt;")
	 */
	public Iterable<String> getAvailableThemes() {
		List<String> themes = new ArrayList<String>();
		for (MapsforgeThemes theme : MapsforgeThemes.values()) {
			if (theme != MapsforgeThemes.HILLSHADING) {
				themes.add(theme.name());
			}
		}
		for (File file : themeFiles) {
			themes.add(themeName(file));
		}
		return themes;
	}

	private static String themeName(File file) {
		String name = file.getName();
		return name.toLowerCase().endsWith(".xml") ? name.substring(0, name.length() - 4) : name;
	}

	/**
	 * @param theme
	 *            "MAPSFORGE:&lt;theme&gt;"
	 */
	public void setSelectedTheme(String theme) {
		// The prefix is removed regardless of case, and the name then takes the spelling of a
		// matching available theme, e.g. "mapsforge:default" becomes "DEFAULT". Own files come
		// last, so their spelling wins on a tie.
		if (theme.toUpperCase().startsWith(PREFIX)) {
			theme = theme.substring(PREFIX.length());
		}
		for (String available : getAvailableThemes()) {
			if (available.equalsIgnoreCase(theme)) {
				theme = available;
			}
		}
		selectedTheme = theme;
		changeCount++;
	}

	public List<File> getMapFiles() {
		// Returns copies, so callers can change the lists only through the setters, which count
		// the change.
		return new ArrayList<File>(mapFiles);
	}

	public void setMapFiles(List<File> files) {
		mapFiles.clear();
		mapFiles.addAll(files);
		changeCount++;
	}

	public List<File> getThemeFiles() {
		return new ArrayList<File>(themeFiles);
	}

	public void setThemeFiles(List<File> files) {
		themeFiles.clear();
		themeFiles.addAll(files);
		changeCount++;
	}

	int getChangeCount() {
		return changeCount;
	}

	/**
	 * Das gewaehlte Theme: eine eigene Theme-Datei dieses Namens, sonst das mitgelieferte, sonst
	 * DEFAULT.
	 */
	XmlRenderTheme getRenderTheme() {
		// Own theme files are tried first, so one named like a bundled theme takes precedence. If
		// it cannot be loaded, the search moves on to the bundled themes.
		for (File file : themeFiles) {
			if (themeName(file).equalsIgnoreCase(selectedTheme)) {
				try {
					return new ExternalRenderTheme(file);
				} catch (Exception e) {
					break;
				}
			}
		}
		// This loop covers every bundled theme, including HILLSHADING, which getAvailableThemes
		// leaves out of the menu.
		for (MapsforgeThemes theme : MapsforgeThemes.values()) {
			if (theme.name().equalsIgnoreCase(selectedTheme)) {
				return theme;
			}
		}
		return MapsforgeThemes.DEFAULT;
	}
}
