package de.elbelio.tourenplaner.client.gui.options;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Verzeichnisse und Programme (PATH_*, HTTP_PROXY_*).
 */
public class DirectoryOptionsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public DirectoryOptionsDialog(JFrame owner) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
