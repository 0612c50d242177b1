package de.elbelio.tourenplaner.tools;

import java.awt.Color;

/**
 * Darstellung der Kachelkarte
 */
public class ZoomLevelStyle {

	/**
	 * Farbe der Passbeschriftung
	 */
	public Color passColor = Color.black;

	public ZoomLevelStyle() {
	}
}
