package de.elbelio.tourenplaner.common.tour;

/**
 * Markierung eines TourItems in Karte, Roadbook und GPS.
 */
public class TourItemMarkerType {

	/** Menütext bzw. Textschlüssel. */
	public final String name;
	/** Bild für das Symbol, kann null sein. */
	public final String symbol;
	public final TourItemMarkerTypeList.ItemMarkerType id;
	/** GPS-Symbol, das in das Item geschrieben wird. */
	public final String symbolTCX;

	public TourItemMarkerType(TourItemMarkerTypeList.ItemMarkerType id, String name, String symbol, String symbolTCX) {
		this.id = id;
		this.name = name;
		this.symbol = symbol;
		this.symbolTCX = symbolTCX;
	}
}
