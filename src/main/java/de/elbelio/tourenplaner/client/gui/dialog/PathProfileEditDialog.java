package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.common.map.Path;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Edits the height profile of one path (admin); the caller stores the changed points.
 */
public class PathProfileEditDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final Path path;

	public boolean pathWasChanged;

	public PathProfileEditDialog(JFrame owner, Path path) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
