package de.elbelio.tourenplaner.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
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

	protected BufferedImage image = null;

	private Graphics2D graphics = null;

	private boolean reuse = false;

	/**
	 * Ausschnitt des Panels beim letzten Zeichnen; wiederverwendet wird nur bei gleichem Ausschnitt
	 */
	private Object lastView = null;

	public WindowBuffer(boolean transparent) {
		this.transparent = transparent;
	}

	/**
	 * Liefert die geleerte Zeichenflaeche der Groesse w x h, oder null, wenn das vorhandene Bild
	 * wiederverwendet werden kann (der Aufrufer zeichnet dann nicht).
	 */
	public synchronized Graphics2D getPaintTo(Component owner, int w, int h, Graphics2D parent) {
		Object view = owner instanceof IMapPanelInterface ? ((IMapPanelInterface) owner).getExtent() : null;
		boolean canReuse = reuse && image != null && image.getWidth() == w && image.getHeight() == h
				&& view == lastView;
		reuse = false;
		lastView = view;
		if (canReuse) {
			return null;
		}
		if (w <= 0 || h <= 0) {
			return null;
		}
		if (graphics != null) {
			graphics.dispose();
		}
		if (image == null || image.getWidth() != w || image.getHeight() != h) {
			image = new BufferedImage(w, h, transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		}
		graphics = image.createGraphics();
		if (transparent) {
			graphics.setComposite(AlphaComposite.Clear);
			graphics.fillRect(0, 0, w, h);
			graphics.setComposite(AlphaComposite.SrcOver);
		} else {
			graphics.setColor(Color.white);
			graphics.fillRect(0, 0, w, h);
		}
		if (parent != null) {
			graphics.setRenderingHints(parent.getRenderingHints());
		}
		return graphics;
	}

	/**
	 * Zeichnet das Bild bei 0,0 nach g; op (z.B. RescaleOp zum Aufhellen) darf null sein.
	 */
	public synchronized void paintTo(Graphics2D g, BufferedImageOp op) {
		if (image == null) {
			return;
		}
		g.drawImage(image, op, 0, 0);
	}

	/**
	 * erzwingt ein Neuzeichnen beim naechsten getPaintTo
	 */
	public synchronized void dirty() {
		reuse = false;
	}

	/**
	 * Das naechste getPaintTo liefert einmal null (nur Kacheln eingetroffen, Vektoren unveraendert).
	 */
	public synchronized void reuseOnNextPaint() {
		reuse = true;
	}

	/**
	 * Puffer des Mapsforge-Hintergrunds; MapsforgeBackground zeichnet aus eigenen Threads hinein.
	 */
	public static class MFWindowBuffer extends WindowBuffer {

		public MFWindowBuffer() {
			super(false);
		}

		/**
		 * Zeichnet mit painter in das aktuelle Bild (gesperrt gegen gleichzeitiges Ausgeben).
		 *
		 * @return false, wenn noch kein Bild angelegt ist
		 */
		public synchronized boolean draw(java.util.function.Consumer<Graphics2D> painter) {
			if (image == null) {
				return false;
			}
			Graphics2D g = image.createGraphics();
			try {
				painter.accept(g);
			} finally {
				g.dispose();
			}
			return true;
		}

		public synchronized int getWidth() {
			return image == null ? 0 : image.getWidth();
		}

		public synchronized int getHeight() {
			return image == null ? 0 : image.getHeight();
		}
	}
}
