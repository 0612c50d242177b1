package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Info zum Programm: Version, Copyright, Datenquelle.
 */
public class AboutDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** The caller appends the version to its text. */
	public JLabel lblVersion;
	public JLabel lblCopyright;

	public AboutDialog(JFrame owner, TourenplanerDataSource datasource) {
		// Passing true makes the dialog modal, which blocks input to the owner while it is shown.
		super(owner, true);
		setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));

		JPanel contentPane = new JPanel(new BorderLayout(10, 10));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(new JLabel(TourenplanerApp.getImageIcon("offline-tourenplaner48x48.png")), BorderLayout.WEST);

		JPanel texts = new JPanel(new GridLayout(0, 1, 2, 2));
		texts.add(new JLabel(TPStrings.get("COMMON_TPLTITLE")));
		lblVersion = new JLabel("Version ");
		texts.add(lblVersion);
		lblCopyright = new JLabel(TPStrings.get("COMMON_COPYRIGHT"));
		texts.add(lblCopyright);
		// A null datasource is shown as "-". Only FileDataSource adds its directory.
		String source = datasource == null ? "-" : datasource.getClass().getSimpleName();
		if (datasource instanceof FileDataSource) {
			source += ": " + ((FileDataSource) datasource).directory;
		}
		texts.add(new JLabel("Daten: " + source));
		contentPane.add(texts, BorderLayout.CENTER);

		JButton buttonOK = new JButton("OK");
		buttonOK.addActionListener(e -> dispose());
		// The buttons are created with this::dispose as the close action, in addition to OK's own
		// listener.
		contentPane.add(DialogButtons.create(this, contentPane, this::dispose, buttonOK), BorderLayout.SOUTH);
		setContentPane(contentPane);
		pack();
		// Sized and centred once here, from the initial label texts.
		setLocationRelativeTo(owner);
	}

	/** The labels change after construction (version, year), so the size follows them. */
	@Override
	public void setVisible(boolean b) {
		if (b) {
			// Packed again before showing, so the text set after construction fits, and then
			// centred on the owner.
			pack();
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(b);
	}
}
