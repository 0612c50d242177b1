package de.elbelio.tourenplaner.client.gui;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Legende der Steigungsfarben des Hoehenprofils (trotz des Namens ein Dialog).
 */
public class LegendPanel extends JDialog {

	private static final long serialVersionUID = 1L;

	public LegendPanel(JFrame owner) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
