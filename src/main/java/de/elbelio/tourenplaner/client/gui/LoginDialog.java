/*
 * Implements a modal login form whose data travels through public fields. The caller sets username
 * and storeCookie, then calls setVisible(true). That call copies those fields into the inputs and
 * blocks until the dialog is disposed. OK copies the inputs back and sets bOK. Cancel only clears
 * bOK, so the caller must check bOK before using username or password.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Anmeldung fuer das Feedback: Benutzername, Passwort, Cookie speichern. The caller presets
 * username and storeCookie before showing the dialog and reads all fields after it.
 */
public class LoginDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public String username;
	public String password;
	public boolean storeCookie;
	/**
	 * Is true only after OK was pressed, and is cleared again by Cancel, so a reused dialog does
	 * not report an earlier success.
	 */
	public boolean bOK;

	JTextField txtUsername;
	JPasswordField txtPassword;
	JCheckBox chkStoreCookie;
	JButton buttonOK;
	JButton buttonCancel;

	public LoginDialog(JFrame owner) {
		super(owner, true);
		setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel fields = new JPanel(new GridLayout(3, 2, 5, 5));
		txtUsername = new JTextField(20);
		txtPassword = new JPasswordField(20);
		chkStoreCookie = new JCheckBox("Angemeldet bleiben");
		fields.add(new JLabel("Benutzername:"));
		fields.add(txtUsername);
		fields.add(new JLabel("Passwort:"));
		fields.add(txtPassword);
		fields.add(new JLabel());
		fields.add(chkStoreCookie);
		contentPane.add(fields, BorderLayout.CENTER);

		buttonOK = new JButton(TPStrings.get("MENU_FEEDBACK_LOGIN"));
		buttonCancel = new JButton("Abbrechen");
		contentPane.add(DialogButtons.create(this, contentPane, this::onCancel, buttonOK, buttonCancel), BorderLayout.SOUTH);
		setContentPane(contentPane);

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> onCancel());
		pack();
		setLocationRelativeTo(owner);
	}

	/** Takes the preset user name and cookie choice into the fields before showing. */
	@Override
	public void setVisible(boolean b) {
		if (b) {
			txtUsername.setText(username);
			chkStoreCookie.setSelected(storeCookie);
			// The password input is emptied on every showing, so a reused dialog never shows the
			// previous password.
			txtPassword.setText("");
			// When a user name is preset, the cursor starts in the password field, since only the
			// password is left to type.
			if (username != null && !username.isEmpty()) {
				txtPassword.requestFocusInWindow();
			}
		}
		// For this modal dialog the call blocks until dispose, which is why the inputs are filled
		// before it.
		super.setVisible(b);
	}

	private void onOK() {
		// The user name is trimmed, but the password is taken exactly as typed.
		username = txtUsername.getText().trim();
		password = new String(txtPassword.getPassword());
		storeCookie = chkStoreCookie.isSelected();
		bOK = true;
		// dispose ends the modal wait in setVisible, so the caller continues and reads the fields.
		dispose();
	}

	private void onCancel() {
		bOK = false;
		dispose();
	}
}
