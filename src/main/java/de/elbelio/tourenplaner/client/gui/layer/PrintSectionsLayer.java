package de.elbelio.tourenplaner.client.gui.layer;

import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.common.map.Extent;

import java.awt.Graphics2D;
import java.util.List;

/**
 * Zeigt die Druckseiten (Abschnitte) des Roadbooks als Rechtecke auf der Kachelkarte.
 */
public class PrintSectionsLayer implements MapPanelLayer {

	private final GMMapPanel panel;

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

	@Override
	public void printGMMap(Graphics2D g2, int width, int height) {
		throw new UnsupportedOperationException("TODO area 4");
	}
}
