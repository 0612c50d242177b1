package de.elbelio.tourenplaner.client.gui;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImageOp;

/**
 * Doppelpuffer fuer eine Ebene der Kachelkarte (Hintergrund bzw. Vektoren). Das Bild wird nur neu
 * gezeichnet, wenn es nicht wiederverwendet werden kann.
 */
public class WindowBuffer {

	/**
	 * true = transparentes ARGB-Bild
	 */
	protected final boolean transparent;

	public WindowBuffer(boolean transparent) {
		this.transparent = transparent;
	}

	/**
	 * Liefert die geleerte Zeichenflaeche der Groesse w x h, oder null, wenn das vorhandene Bild
	 * wiederverwendet werden kann (der Aufrufer zeichnet dann nicht).
	 */
	public Graphics2D getPaintTo(Component owner, int w, int h, Graphics2D parent) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	/**
	 * Zeichnet das Bild bei 0,0 nach g; op (z.B. RescaleOp zum Aufhellen) darf null sein.
	 */
	public void paintTo(Graphics2D g, BufferedImageOp op) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	/**
	 * erzwingt ein Neuzeichnen beim naechsten getPaintTo
	 */
	public void dirty() {
		throw new UnsupportedOperationException("TODO area 4");
	}

	/**
	 * Das naechste getPaintTo liefert einmal null (nur Kacheln eingetroffen, Vektoren unveraendert).
	 */
	public void reuseOnNextPaint() {
		throw new UnsupportedOperationException("TODO area 4");
	}

	/**
	 * Puffer des Mapsforge-Hintergrunds; MapsforgeBackground zeichnet aus eigenen Threads hinein.
	 */
	public static class MFWindowBuffer extends WindowBuffer {

		public MFWindowBuffer() {
			super(false);
		}
	}
}
