package de.elbelio.tourenplaner.common.maptile;

import javax.swing.Icon;

/**
 * Eine Kachel mit ihrem Ladezustand: 0 neu, 1 wird geladen, 2 fertig (ohne Icon: fehlgeschlagen).
 */
public class LoadedTile {

	private int status = 0;
	private Icon icon = null;

	public int getStatus() {
		return status;
	}

	public Icon getIcon() {
		return icon;
	}
}
