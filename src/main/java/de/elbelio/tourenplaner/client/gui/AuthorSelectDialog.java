package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Auswahl eines Autors zum Hervorheben seiner Wege.
 */
public class AuthorSelectDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** The chosen author, null when cancelled. */
	public String selectedAuthor;

	public AuthorSelectDialog(JFrame owner, String currentAuthor, TourenplanerDataSource datasource) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
