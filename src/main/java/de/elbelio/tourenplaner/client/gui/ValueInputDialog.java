package de.elbelio.tourenplaner.client.gui;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Modaler Dialog zur Eingabe eines Werts (mode 1 = Text, mode 2 = Zahl mit Einheit).
 */
public class ValueInputDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	/**
	 * true, wenn mit OK geschlossen
	 */
	public boolean pressedOK = false;

	/**
	 * eingegebener Wert; Zahlen parst der Aufrufer
	 */
	public String val = null;

	/**
	 * @param unit
	 *            Einheit hinter dem Eingabefeld, darf null sein
	 * @param mode
	 *            1 = Text, 2 = Zahl
	 */
	public ValueInputDialog(JFrame owner, String titleKey, String labelKey, String unit, int mode, Object initial) {
		throw new UnsupportedOperationException("TODO area 4");
	}
}
