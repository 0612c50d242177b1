package de.elbelio.tourenplaner.common.maptile;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Eine Kachel mit ihrem Ladezustand: 0 neu, 1 wird geladen, 2 fertig (ohne Icon: fehlgeschlagen).
 */
public class LoadedTile {

	private volatile int status = 0;
	private volatile Icon icon = null;

	/**
	 * Beobachter, die auf diese Kachel warten (nur solange sie geladen wird)
	 */
	final List<MapTileLoaderObserver> observers = new ArrayList<MapTileLoaderObserver>();

	public int getStatus() {
		return status;
	}

	public Icon getIcon() {
		return icon;
	}

	void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @param icon
	 *            null = Laden fehlgeschlagen
	 */
	void setLoaded(Icon icon) {
		this.icon = icon;
		this.status = 2;
	}
}
