package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Info zum Programm: Version, Copyright, Datenquelle.
 */
public class AboutDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** The caller appends the version to its text. */
	public JLabel lblVersion;
	public JLabel lblCopyright;

	public AboutDialog(JFrame owner, TourenplanerDataSource datasource) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
