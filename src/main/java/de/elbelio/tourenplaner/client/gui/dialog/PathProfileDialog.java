package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.common.map.Path;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Shows the height profile of the given paths.
 */
public class PathProfileDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final List<Path> paths;

	public PathProfileDialog(JFrame owner, List<Path> paths) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
