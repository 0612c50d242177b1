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

	/** Smallest and largest side of the picture in pixels. */
	static final int MIN_SIZE = 100;
	static final int MAX_SIZE = 10000;

	/** Last accepted size, offered again the next time. */
	private static int lastWidth = 1024;
	private static int lastHeight = 768;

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
		txtWidth = new JTextField(String.valueOf(lastWidth), 6);
		txtHeight = new JTextField(String.valueOf(lastHeight), 6);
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

	/** Takes the size only when both sides are whole numbers within the limits. */
	private void onOK() {
		int width = parseSize(txtWidth.getText());
		int height = parseSize(txtHeight.getText());
		if (width < 0 || height < 0) {
			lblError.setText("Breite und Höhe: " + MIN_SIZE + " bis " + MAX_SIZE + " Pixel");
			return;
		}
		iWidth = lastWidth = width;
		iHeight = lastHeight = height;
		isCancelled = false;
		dispose();
	}

	private void onCancel() {
		isCancelled = true;
		dispose();
	}

	/** The size, or -1 when the text is no number within MIN_SIZE..MAX_SIZE. */
	static int parseSize(String text) {
		try {
			int v = Integer.parseInt(text.trim());
			return v >= MIN_SIZE && v <= MAX_SIZE ? v : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
