package de.elbelio.tourenplaner.client.gui.layer;

import java.awt.Graphics2D;

/**
 * Zusaetzliche Ebene der Kachelkarte; aktive Ebenen werden zuletzt, in der Reihenfolge des
 * Hinzufuegens, auf den Vektorpuffer gezeichnet.
 */
public interface MapPanelLayer {

	boolean isActive();

	void printGMMap(Graphics2D g2, int width, int height);
}
