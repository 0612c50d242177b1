/*
 * Modal dialog that shows the stored paths, browser choice and proxy settings as editable rows and
 * writes them back to UserSettings on OK. The constructor builds the rows top to bottom through
 * addRow, which shares the row counter with the checkbox line, so the screen order follows the
 * call order. OK validates the proxy port first and stores nothing if it is not a number; Cancel
 * closes without storing.
 */
package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DialogButtons;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Verzeichnisse und Programme (PATH_*, HTTP_PROXY_*).
 */
public class DirectoryOptionsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	JTextField txtDataDir;
	JTextField txtTourenDir;
	JTextField txtBrowser;
	JCheckBox chkStandardBrowser;
	JTextField txtPdfViewer;
	JTextField txtGoogleEarth;
	JTextField txtProxyHost;
	JTextField txtProxyPort;
	JLabel lblError;
	JButton buttonOK;
	JButton buttonCancel;

	private final JPanel fields = new JPanel(new GridBagLayout());
	/**
	 * Next free grid row; addRow and the checkbox line each advance it by one.
	 */
	private int row = 0;

	public DirectoryOptionsDialog(JFrame owner) {
		super(owner, true);
		setTitle(TPStrings.get("MENU_OPTION_PATHS"));
		UserSettings settings = UserSettings.getInstance();

		txtDataDir = addRow("Datenverzeichnis:", settings.key_PATH_DATADIR.get(), JFileChooser.DIRECTORIES_ONLY);
		txtTourenDir = addRow("Tourenverzeichnis:", settings.key_PATH_TOURENDIR.get(), JFileChooser.DIRECTORIES_ONLY);
		chkStandardBrowser = new JCheckBox("Standard-Browser verwenden", settings.key_PATH_USESTANDARDBROWSER.getBoolean());
		// The checkbox sits in the field column of its own row, with no label beside it.
		fields.add(chkStandardBrowser, constraints(1, row++));
		txtBrowser = addRow("Browser:", settings.key_PATH_BROWSER.get(), JFileChooser.FILES_ONLY);
		txtPdfViewer = addRow("PDF-Anzeige:", settings.key_PATH_PDFVIEWER.get(), JFileChooser.FILES_ONLY);
		txtGoogleEarth = addRow("KML-Anzeige:", settings.key_PATH_GOOGLEEARTH.get(), JFileChooser.FILES_ONLY);
		// -1 gives a plain text row without a chooser button.
		txtProxyHost = addRow("HTTP-Proxy:", settings.key_HTTP_PROXY_HOST.get(), -1);
		txtProxyPort = addRow("Proxy-Port:", settings.key_HTTP_PROXY_PORT.get(), -1);

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(fields, BorderLayout.CENTER);
		lblError = new JLabel(" ");
		buttonOK = new JButton("OK");
		buttonCancel = new JButton("Abbrechen");
		contentPane.add(DialogButtons.withMessage(lblError,
				DialogButtons.create(this, contentPane, this::dispose, buttonOK, buttonCancel)), BorderLayout.SOUTH);
		setContentPane(contentPane);

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> dispose());
		pack();
		setLocationRelativeTo(owner);
	}

	private static GridBagConstraints constraints(int x, int y) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		// Column 1 holds the text fields and alone takes extra width; labels in column 0 and
		// buttons in column 2 keep their natural size.
		c.fill = x == 1 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		c.weightx = x == 1 ? 1 : 0;
		return c;
	}

	/** Label, text field and, for a file or folder (selectionMode >= 0), a "..." chooser button. */
	private JTextField addRow(String label, String value, int selectionMode) {
		JTextField field = new JTextField(value, 30);
		fields.add(new JLabel(label), constraints(0, row));
		fields.add(field, constraints(1, row));
		// JFileChooser selection modes are non-negative, so -1 marks a row without a chooser.
		if (selectionMode >= 0) {
			JButton choose = new JButton("...");
			choose.addActionListener(e -> {
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(selectionMode);
				// Starts the chooser at the current entry; if the chooser is cancelled the field
				// keeps its text.
				if (!field.getText().isEmpty()) {
					fc.setSelectedFile(new File(field.getText()));
				}
				if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
					field.setText(fc.getSelectedFile().getAbsolutePath());
				}
			});
			fields.add(choose, constraints(2, row));
		}
		row++;
		return field;
	}

	/** Stores all fields; a proxy port must be empty or a whole number. */
	private void onOK() {
		// Trimmed, so " 8080 " passes and is stored as "8080".
		String port = txtProxyPort.getText().trim();
		if (!port.isEmpty()) {
			try {
				// Only validates: "8080" passes, while "80a" shows the message below and keeps the
				// dialog open with nothing saved.
				Integer.parseInt(port);
			} catch (NumberFormatException e) {
				lblError.setText("Proxy-Port: ganze Zahl oder leer");
				return;
			}
		}
		UserSettings settings = UserSettings.getInstance();
		// Each text is trimmed before it is stored.
		settings.key_PATH_DATADIR.set(txtDataDir.getText().trim());
		settings.key_PATH_TOURENDIR.set(txtTourenDir.getText().trim());
		settings.key_PATH_USESTANDARDBROWSER.set(chkStandardBrowser.isSelected());
		settings.key_PATH_BROWSER.set(txtBrowser.getText().trim());
		settings.key_PATH_PDFVIEWER.set(txtPdfViewer.getText().trim());
		settings.key_PATH_GOOGLEEARTH.set(txtGoogleEarth.getText().trim());
		settings.key_HTTP_PROXY_HOST.set(txtProxyHost.getText().trim());
		settings.key_HTTP_PROXY_PORT.set(port);
		dispose();
	}
}
