package de.elbelio.tourenplaner.common.maptile;

/**
 * Wird aus den Lade-Threads benachrichtigt, sobald eine Kachel (oder ein Mapsforge-Zeichenschritt)
 * vorliegt.
 */
public interface MapTileLoaderObserver {

	void onTileAvailable(Boolean complete);
}
