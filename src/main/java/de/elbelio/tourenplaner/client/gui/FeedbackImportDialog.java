package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.sql.Connection;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Lists the imported feedback rows with the given state and applies or rejects them (admin).
 */
public class FeedbackImportDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final TourenplanerApp tpa;
	private final Connection con;
	/** State filter for SQL, quotes included (e.g. "'N'"). */
	private final String filter;

	public FeedbackImportDialog(TourenplanerApp tpa, JFrame owner, Connection con, String filter) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
