package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.awt.Component;
import java.sql.Connection;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Admin-Dialog für Landmark-Änderungen in der Datenbank. mode: 0 ersetzen, 1 Duplikate entfernen,
 * 2 Landmark suchen, 3 Landmark löschen, 4 Pfad suchen.
 */
public class LandmarkReplacementDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public LandmarkReplacementDialog(TourenplanerApp tpa, JFrame owner, Connection con, int mode) {
		super(owner);
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Ersetzt dropId durch keepId und löscht dropId.
	 */
	public static void removeDuplicate(Component parent, Connection con, long keepId, long dropId) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Ersetzt oldId durch newId in den Wegen; schreibt auf Wunsch einen Landmarkreplacements-Eintrag.
	 */
	public static void replaceLandmarks(Component parent, Connection con, long oldId, long newId,
			boolean createReplacementEntry, String s1, String s2) {
		throw new UnsupportedOperationException("TODO area 2");
	}
}
