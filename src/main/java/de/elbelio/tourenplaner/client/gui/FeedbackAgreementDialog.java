package de.elbelio.tourenplaner.client.gui;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Zustimmung zu den Feedback-Bedingungen.
 */
public class FeedbackAgreementDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public boolean bOK;

	public FeedbackAgreementDialog(JFrame owner) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
