package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.map.Path;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Shows the data of one path; stays open and follows the path selection.
 */
public class PathInfoDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public PathInfoDialog(JFrame owner) {
		throw new UnsupportedOperationException("TODO area 7");
	}

	public void setPathInfo(Path path) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
