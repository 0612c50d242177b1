package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.sql.Connection;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Walks through the landmarks without a connecting path (admin, database).
 */
public class ProcessUnconnectedLandmarksDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final TourenplanerApp tpa;
	private final Connection con;

	public ProcessUnconnectedLandmarksDialog(TourenplanerApp tpa, JFrame owner, Connection con) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
