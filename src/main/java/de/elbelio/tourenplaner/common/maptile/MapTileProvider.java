package de.elbelio.tourenplaner.common.maptile;

import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.common.map.Extent;

/**
 * Eine Kachelquelle aus mapdefinitions.xml (URL-Vorlage mit x/y/z oder Quadkey, 256-px-Kacheln).
 */
public class MapTileProvider {

	public String id;
	public String name;
	public String copyright;
	public int minzoom;
	public int maxzoom;
	public Extent initialextent;

	public GMDrawSettings getDrawSettings() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	/**
	 * Liefert sofort eine geladene oder eine noch ausstehende Kachel und stellt den Download in die
	 * Warteschlange; observer wird benachrichtigt, wenn sie eintrifft. Mit enforcer (Export) wird
	 * synchron mit Zeitlimit geladen.
	 */
	public LoadedTile getImage(long tileX, long tileY, String quadkey, int zoom,
			MapTileLoaderObserver observer, GMMapPanel.MapTileLoadEnforcer enforcer) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	// verwirft die wartenden Downloads (z.B. der alten Zoomstufe)
	public static void cancelAll() {
		throw new UnsupportedOperationException("TODO area 3");
	}
}
