package de.elbelio.tourenplaner.common.maptile;

/**
 * Wird aus den Lade-Threads benachrichtigt, sobald eine Kachel (oder ein Mapsforge-Zeichenschritt)
 * vorliegt.
 */
public interface MapTileLoaderObserver {

	/**
	 * @param complete
	 *            Boolean.FALSE = nichts steht mehr aus (letzte Kachel), Boolean.TRUE = weitere folgen
	 */
	void onTileAvailable(Boolean complete);
}
