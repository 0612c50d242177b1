package de.elbelio.tourenplaner.common.maptile.mapsforge;

import de.elbelio.tourenplaner.client.gui.WindowBuffer;
import de.elbelio.tourenplaner.common.maptile.MapTileLoaderObserver;

import java.awt.Dimension;

import org.mapsforge.map.model.Model;

/**
 * Zeichnet lokale Mapsforge-Karten als Hintergrund der Kachelkarte in einen MFWindowBuffer.
 */
public class MapsforgeBackground {

	/**
	 * Monitor, auf dem blockUntilDrawn wartet
	 */
	public final Object waitOn = new Object();

	/**
	 * Mapsforge-Modell (Zoomstufe = Zoomstufe des Panels - 1, Mittelpunkt)
	 */
	public Model model;

	/**
	 * @param maxDimension
	 *            null am Bildschirm, Bildgroesse beim Export
	 */
	public MapsforgeBackground(MapsForgeConfig config, Dimension maxDimension, WindowBuffer.MFWindowBuffer target,
			MapTileLoaderObserver observer) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	/**
	 * uebernimmt ein geaendertes Theme bzw. geaenderte Kartendateien
	 */
	public void checkConfig() {
		throw new UnsupportedOperationException("TODO area 4");
	}

	/**
	 * zeichnet den Ausschnitt des Modells in den Puffer
	 */
	public void paint() {
		throw new UnsupportedOperationException("TODO area 4");
	}

	/**
	 * wartet auf waitOn, bis das Bild fertig gezeichnet ist
	 */
	public void blockUntilDrawn() {
		throw new UnsupportedOperationException("TODO area 4");
	}
}
