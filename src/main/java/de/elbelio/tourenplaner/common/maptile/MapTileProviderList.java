package de.elbelio.tourenplaner.common.maptile;

import de.elbelio.tourenplaner.client.gui.GMDrawSettings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Alle Kachelquellen aus mapdefinitions.xml (Singleton, null vor initProviderList).
 */
public class MapTileProviderList {

	private static MapTileProviderList instance = null;

	// Schluessel = ID in Grossbuchstaben
	public java.util.Map<String, MapTileProvider> hsMapTileProvider = new HashMap<String, MapTileProvider>();
	// in der Reihenfolge der Datei
	public List<MapTileProvider> listMapTileProvider = new ArrayList<MapTileProvider>();
	public MapTileProvider hillshadeProvider = null;

	// liest mapdefinitions.xml, false bei Fehler
	public static boolean initProviderList(InputStream xml) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	public static MapTileProviderList getInstance() {
		return instance;
	}

	public MapTileProvider getProvider(String id) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	public MapTileProvider getNext(String id) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	public MapTileProvider getPrev(String id) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	public GMDrawSettings getDrawSettings() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	public void clearLoadedMaps() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	public void resetQDTPTiles() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	// schreibt die Definitionen (mit geaenderten GMDrawSettings) als XML zurueck
	public void dump(String filename) throws Exception {
		throw new UnsupportedOperationException("TODO area 3");
	}
}
