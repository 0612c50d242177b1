package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.Path;

import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.List;

/**
 * Zeichnet Pfade in Kacheln; im Batch-Betrieb werden die Kacheln der eigenen Kartendaten erzeugt,
 * die geänderte Pfade oder Landmarks berühren.
 */
public class GMTileGenerator {

	public boolean bDataAlreadyInitialized = false;

	public GMTileGenerator() {
	}

	/**
	 * Zeichnet path in der Farbe von g2 mit stroke; Pfade außerhalb von tileExtent werden übersprungen.
	 */
	public static void drawPath(Graphics2D g2, Path path, Extent tileExtent, int zoomlevel,
			MercatorProjection projection, long offsetx, long offsety, Stroke stroke) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void evaluateArgs(String[] args) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void findAffectedTiles(List<Map> maps, boolean bFlag) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public long getGeneratedCount() {
		throw new UnsupportedOperationException("TODO area 2");
	}
}
