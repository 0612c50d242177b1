/*
 * Modal consent dialog that shows the feedback terms as wrapped HTML text. Agree sets bOK to true;
 * Decline, the close box and Escape set it to false. Each path goes through close, which stores
 * the answer and disposes, and the caller reads bOK after the modal display returns.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Zustimmung zu den Feedback-Bedingungen.
 */
public class FeedbackAgreementDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public boolean bOK;

	JButton buttonOK;
	JButton buttonCancel;

	public FeedbackAgreementDialog(JFrame owner) {
		super(owner, true);
		setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));

		JPanel contentPane = new JPanel(new BorderLayout(10, 10));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The body width of 350px makes the JLabel wrap the text at that width instead of showing
		// one long line.
		contentPane.add(new JLabel("<html><body style='width:350px'>"
				+ "<p>Mit Ihren Rückmeldungen (Größe und Höhe von Orten, Zustand, Einbahn und Sperrung von Wegen) "
				+ "helfen Sie, die Daten für alle Nutzer zu verbessern.</p><br>"
				+ "<p>Jede Rückmeldung wird zusammen mit Ihrer Benutzerkennung an den Server gesendet, "
				+ "geprüft und kann in die Daten übernommen werden. Bis dahin gilt sie nur auf diesem Rechner.</p><br>"
				+ "<p>Sind Sie damit einverstanden?</p></body></html>"), BorderLayout.CENTER);

		buttonOK = new JButton("Zustimmen");
		buttonCancel = new JButton("Ablehnen");
		// The cancel action is close(false), so closing the window counts as declining. Agree
		// becomes the Enter default because it is passed first.
		contentPane.add(DialogButtons.create(this, contentPane, () -> close(false), buttonOK, buttonCancel), BorderLayout.SOUTH);
		setContentPane(contentPane);

		buttonOK.addActionListener(e -> close(true));
		buttonCancel.addActionListener(e -> close(false));
		pack();
		setLocationRelativeTo(owner);
	}

	private void close(boolean ok) {
		bOK = ok;
		dispose();
	}
}
