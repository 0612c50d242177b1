package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.dataimport.ImportedData;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Nicht-modaler Editor fuer importierte GPS-Tracks (Auswahl, Sichtbarkeit, Autor).
 */
public class GPSPathEditDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	/**
	 * der offene Dialog, null wenn keiner offen ist
	 */
	public static GPSPathEditDialog currentinstance = null;

	public GPSPathEditDialog(JFrame owner) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	/**
	 * @param key
	 *            "F1".."F12"
	 * @return true, wenn der Dialog die Taste verarbeitet hat
	 */
	public boolean executeFunctionKey(String key) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	/**
	 * merkt sich die Fensterposition
	 */
	public void saveCurrentPosition() {
		throw new UnsupportedOperationException("TODO area 4");
	}

	/**
	 * @return gewaehlter Autor, null wenn keiner gewaehlt ist
	 */
	public String getSelectedAuthor() {
		throw new UnsupportedOperationException("TODO area 4");
	}

	/**
	 * Schreibt die Aenderungen des Dialogs in die importierten Daten zurueck.
	 */
	public static void saveCurrentWork(ImportedData importeddata, String author, boolean bSave) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	@Override
	public void dispose() {
		if (currentinstance == this) {
			currentinstance = null;
		}
		super.dispose();
	}
}
