package de.elbelio.tourenplaner.client.gui;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Picks the range of import versions whose paths are highlighted (DrawSettings marks,
 * key_VIEW_HIGHLIGHTPATHS_MIN/MAX).
 */
public class SelectImportVersionDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final boolean validate;

	public SelectImportVersionDialog(JFrame owner, boolean validate) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
