package de.elbelio.tourenplaner.client.gui;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Anmeldung fuer das Feedback: Benutzername, Passwort, Cookie speichern.
 */
public class LoginDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public String username;
	public String password;
	public boolean storeCookie;
	public boolean bOK;

	public LoginDialog(JFrame owner) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
