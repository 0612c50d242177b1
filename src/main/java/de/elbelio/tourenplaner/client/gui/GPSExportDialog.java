package de.elbelio.tourenplaner.client.gui;

import java.util.GregorianCalendar;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;

/**
 * Options of a day export: name and start time.
 */
public class GPSExportDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public boolean isCancelled = true;
	/** Start time of the export. */
	public GregorianCalendar cal;
	/** Name of the export. */
	public JTextField txtBezeichnung;

	public GPSExportDialog(JFrame owner, String title, boolean showBezeichnung) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
