package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import javax.swing.JPanel;

/**
 * Basis der klassischen (nicht-Mercator) Kartenansicht: lineare Abbildung Laenge/Breite auf
 * Bildschirmpixel (y nach unten), Landschaft (Seen, Fluesse, Grenzen) und Massstab.
 */
public abstract class TourenplanerMapPanel extends JPanel {
	private static final long serialVersionUID = -1L;

	/**
	 * Pixel pro Grad
	 */
	protected double scale;

	protected double offsetx;

	protected double offsety;

	/**
	 * untere linke Ecke des sichtbaren Ausschnitts
	 */
	protected Position3D ll;

	/**
	 * obere rechte Ecke des sichtbaren Ausschnitts
	 */
	protected Position3D ur;

	protected boolean showRuler;

	/**
	 * Passt ll..ur in ein Fenster der Groesse w x h ein; -1, -1 = aktuelle Panelgroesse.
	 */
	public void calcTransformation(int w, int h) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	public Point2D.Double screenToUser(Point2D ptSrc) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	public Point2D.Double userToScreen(Point2D ptSrc) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	/**
	 * sichtbarer Ausschnitt
	 */
	public Extent getExtent() {
		throw new UnsupportedOperationException("TODO area 4");
	}

	/**
	 * Zeichnet Seen, Fluesse, Grenzen und, falls eingeschaltet, den Massstab.
	 */
	public void paintLandscape(Graphics2D g2, DrawSettings drawsettings) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	public double getBorderFac() {
		throw new UnsupportedOperationException("TODO area 4");
	}

	public void setShowRuler(boolean showRuler) {
		this.showRuler = showRuler;
	}
}
