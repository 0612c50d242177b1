package de.elbelio.tourenplaner.common.maptile.mapsforge;

import de.elbelio.tourenplaner.client.UserSettings;

/**
 * Welche lokalen Mapsforge-Karten (.map) und welches Render-Theme benutzt werden; wird in den
 * Benutzereinstellungen gespeichert.
 */
public class MapsForgeConfig {

	public MapsForgeConfig() {
	}

	public void load(UserSettings settings) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	public void store(UserSettings settings) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	/**
	 * Namen der verfuegbaren Themes (Menue "MAPSFORGE:&lt;theme&gt;")
	 */
	public Iterable<String> getAvailableThemes() {
		throw new UnsupportedOperationException("TODO area 4");
	}

	/**
	 * @param theme
	 *            "MAPSFORGE:&lt;theme&gt;"
	 */
	public void setSelectedTheme(String theme) {
		throw new UnsupportedOperationException("TODO area 4");
	}
}
