package de.elbelio.tourenplaner.common.tour;

/**
 * Verzeichnis der Markierungen für TourItems.
 */
public class TourItemMarkerTypeList {

	public enum ItemMarkerType {
		CATERING, WATER, TIMING, WARN, SUMMIT, START, ZIEL
	}

	private TourItemMarkerTypeList() {
	}

	public static TourItemMarkerType getTourItemMarkerType(ItemMarkerType type) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Nach der Id als Text (<code>type.id.toString()</code>).
	 */
	public static TourItemMarkerType getTourItemMarkerType(String id) {
		throw new UnsupportedOperationException("TODO area 2");
	}
}
