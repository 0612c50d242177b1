package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;

import java.awt.Graphics2D;

/**
 * Reliefschattierung der klassischen Karte.
 */
public class Relief {

	private static final Relief theInstance = new Relief();

	private Relief() {
	}

	public static Relief getInstance() {
		return theInstance;
	}

	/**
	 * Zeichnet die Schattierung für extent. Die Daten enthalten kein Höhenraster, aus dem sie
	 * berechnet werden könnte; daher bleibt die Karte unschattiert.
	 */
	public void draw(IMapPanelInterface panel, Graphics2D g2, Extent extent) {
	}
}
