package de.elbelio.tourenplaner.client.gui.options;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Startoptionen (STARTUP_*, UPDATE_INTERVAL).
 */
public class StartOptionsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public StartOptionsDialog(JFrame owner) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
