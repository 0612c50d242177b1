/*
 * Modal dialog asking for a width and height in pixels, starting at 1024 by 768. OK stores both
 * values in iWidth and iHeight and clears isCancelled, but only when both parse; otherwise it
 * shows a message and stays open.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the size of a picture in pixels.
 */
public class ImageSizeDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * True until onOK accepts, so Cancel and any other way out count as cancelled, and iWidth and
	 * iHeight then stay 0.
	 */
	public boolean isCancelled = true;
	public int iWidth;
	public int iHeight;

	JTextField txtWidth;
	JTextField txtHeight;
	JLabel lblError;
	JButton buttonOK;
	JButton buttonCancel;

	public ImageSizeDialog(JFrame owner) {
		super(owner, true);
		setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
		txtWidth = new JTextField("1024", 6);
		txtHeight = new JTextField("768", 6);
		fields.add(new JLabel("Breite (Pixel):"));
		fields.add(txtWidth);
		fields.add(new JLabel("Höhe (Pixel):"));
		fields.add(txtHeight);
		contentPane.add(fields, BorderLayout.CENTER);

		lblError = new JLabel(" ");
		buttonOK = new JButton("OK");
		buttonCancel = new JButton("Abbrechen");
		contentPane.add(DialogButtons.withMessage(lblError,
				DialogButtons.create(this, contentPane, this::onCancel, buttonOK, buttonCancel)), BorderLayout.SOUTH);
		setContentPane(contentPane);

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> onCancel());
		pack();
		setLocationRelativeTo(owner);
	}

	/** Takes the size only when both sides are whole numbers. */
	private void onOK() {
		Integer width = parseSize(txtWidth.getText());
		Integer height = parseSize(txtHeight.getText());
		// If either side fails, the dialog stays open with one message covering both.
		if (width == null || height == null) {
			lblError.setText("Breite und Höhe: ganze Zahl in Pixel");
			return;
		}
		iWidth = width;
		iHeight = height;
		isCancelled = false;
		dispose();
	}

	private void onCancel() {
		isCancelled = true;
		dispose();
	}

	/** The size, or null when the text is no whole number. */
	static Integer parseSize(String text) {
		try {
			// Only the format is checked: " 800 " gives 800, "800px" or an empty field gives null,
			// and "0" and "-5" parse as 0 and -5.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
