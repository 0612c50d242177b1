package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Path2;

import javax.swing.JDialog;

/**
 * Einbahnstrasse eines Weges waehlen: 0 keine, 1 Start nach Ende, 2 Ende nach Start.
 */
public class OneWaySelectDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final TourenplanerApp tpa;
	private final Path2 path;

	public boolean bOK;
	public short newVal;

	public OneWaySelectDialog(TourenplanerApp tpa, Path2 path) {
		throw new UnsupportedOperationException("TODO area 7");
	}

	public void center() {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
