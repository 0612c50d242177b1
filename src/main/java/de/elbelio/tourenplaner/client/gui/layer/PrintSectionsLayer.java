/*
 * Draws the print pages held in sections as numbered red rectangles over the tile map. Callers
 * fill the list with setSections and switch the layer with setActive, and drawing only reads that
 * list and the panel's coordinate conversion.
 */
package de.elbelio.tourenplaner.client.gui.layer;

import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.common.map.Extent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Zeigt die Druckseiten (Abschnitte) des Roadbooks als Rechtecke auf der Kachelkarte.
 */
public class PrintSectionsLayer implements MapPanelLayer {

	private final GMMapPanel panel;

	/**
	 * Only reported through isActive; printGMMap itself draws whenever it is called, so the caller
	 * decides by this flag.
	 */
	private boolean active = false;

	private List<Extent> sections = null;

	public PrintSectionsLayer(GMMapPanel panel) {
		this.panel = panel;
	}

	@Override
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @param sections
	 *            Ausschnitte der Druckseiten in Benutzerkoordinaten
	 */
	public void setSections(List<Extent> sections) {
		this.sections = sections;
	}

	/**
	 * Jede Druckseite als rotes, halbtransparent gefuelltes Rechteck mit ihrer Nummer.
	 */
	@Override
	public void printGMMap(Graphics2D g2, int width, int height) {
		if (sections == null) {
			return;
		}
		Color oldcolor = g2.getColor();
		Stroke oldstroke = g2.getStroke();
		g2.setStroke(new BasicStroke(2f));
		// Counts only drawn pages: for [valid, invalid, valid] the labels are 1 and 2.
		int no = 1;
		for (Extent section : sections) {
			if (section == null || !section.isValid()) {
				continue;
			}
			Point2D.Double ll = panel.userToScreen(section.getLl());
			Point2D.Double ur = panel.userToScreen(section.getUr());
			// Min and abs give a rectangle of positive size whichever corner lies upper left on
			// screen, e.g. ll at (100, 300) and ur at (250, 120) give x 100, y 120, width 150,
			// height 180.
			Rectangle2D.Double rect = new Rectangle2D.Double(Math.min(ll.x, ur.x), Math.min(ll.y, ur.y),
					Math.abs(ur.x - ll.x), Math.abs(ur.y - ll.y));
			// Alpha 40 of 255 keeps the map visible under the fill.
			g2.setColor(new Color(255, 0, 0, 40));
			g2.fill(rect);
			g2.setColor(Color.red);
			g2.draw(rect);
			g2.drawString(String.valueOf(no++), (float) rect.x + 5, (float) rect.y + 15);
		}
		// Restores the caller's stroke and color so later drawing is unaffected.
		g2.setStroke(oldstroke);
		g2.setColor(oldcolor);
	}
}
