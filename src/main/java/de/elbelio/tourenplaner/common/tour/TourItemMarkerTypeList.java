/*
 * A static registry that maps each ItemMarkerType constant to one TourItemMarkerType holding its
 * menu text key, symbol image and TCX course point type. The static block fills the EnumMap once
 * at class load through add, and both lookups only read that map, by constant or by constant name.
 */
package de.elbelio.tourenplaner.common.tour;

import java.util.EnumMap;

/**
 * Verzeichnis der Markierungen für TourItems.
 */
public class TourItemMarkerTypeList {

	public enum ItemMarkerType {
		CATERING, WATER, TIMING, WARN, SUMMIT, START, ZIEL
	}

	/** Die Markierungen: Textschlüssel des Menüs, Symbolbild, GPS-Symbol (TCX-Kurspunkttyp). */
	private static final EnumMap<ItemMarkerType, TourItemMarkerType> types = new EnumMap<ItemMarkerType, TourItemMarkerType>(
			ItemMarkerType.class);

	static {
		add(ItemMarkerType.CATERING, "MENU_MARKER_CATERING", "marker_catering.png", "Food");
		add(ItemMarkerType.WATER, "MENU_MARKER_WATER", "marker_water.png", "Water");
		// TIMING, START and ZIEL all share the TCX type Generic, so the GPS symbol alone does not
		// tell them apart.
		add(ItemMarkerType.TIMING, "MENU_MARKER_TIMING", "marker_timing.png", "Generic");
		add(ItemMarkerType.WARN, "MENU_MARKER_WARN", "marker_warn.png", "Danger");
		add(ItemMarkerType.SUMMIT, "MENU_MARKER_SUMMIT", "marker_summit.png", "Summit");
		add(ItemMarkerType.START, "MENU_MARKER_START", "start.gif", "Generic");
		add(ItemMarkerType.ZIEL, "MENU_MARKER_ZIEL", "end.gif", "Generic");
	}

	private static void add(ItemMarkerType id, String name, String symbol, String symbolTCX) {
		types.put(id, new TourItemMarkerType(id, name, symbol, symbolTCX));
	}

	private TourItemMarkerTypeList() {
	}

	public static TourItemMarkerType getTourItemMarkerType(ItemMarkerType type) {
		return types.get(type);
	}

	/**
	 * Nach der Id als Text (<code>type.id.toString()</code>).
	 */
	public static TourItemMarkerType getTourItemMarkerType(String id) {
		for (ItemMarkerType type : ItemMarkerType.values()) {
			// The match is exact and case-sensitive on the enum constant name, so "ZIEL" finds a
			// marker, while "ziel" or null falls through to the null return.
			if (type.name().equals(id)) {
				return types.get(type);
			}
		}
		return null;
	}
}
