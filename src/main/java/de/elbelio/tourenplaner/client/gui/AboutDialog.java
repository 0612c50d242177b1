package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Info zum Programm: Version, Copyright, Datenquelle.
 */
public class AboutDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** The caller appends the version to its text. */
	public JLabel lblVersion;
	public JLabel lblCopyright;

	public AboutDialog(JFrame owner, TourenplanerDataSource datasource) {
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
		String source = datasource == null ? "-" : datasource.getClass().getSimpleName();
		if (datasource instanceof FileDataSource) {
			source += ": " + ((FileDataSource) datasource).directory;
		}
		texts.add(new JLabel("Daten: " + source));
		contentPane.add(texts, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton buttonOK = new JButton("OK");
		buttonOK.addActionListener(e -> dispose());
		buttons.add(buttonOK);
		contentPane.add(buttons, BorderLayout.SOUTH);
		setContentPane(contentPane);
		getRootPane().setDefaultButton(buttonOK);
		contentPane.registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	/** The labels change after construction (version, year), so the size follows them. */
	@Override
	public void setVisible(boolean b) {
		if (b) {
			pack();
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(b);
	}
}
