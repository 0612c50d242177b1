/*
 * Modal dialog that shows a landmark's name and current altitude and asks for a new altitude in
 * metres plus a comment. OK parses the number; if it can't be read, it shows a red error and the
 * dialog stays open. Otherwise OK stores newVal and the trimmed sComment and sets bOK to true.
 * Cancel, the close box and Escape set bOK to false. Enter does not send.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.map.Landmark;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Asks for a corrected value of an object (e.g. a place's height) and a comment.
 */
public class FeedbackDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final String objType;
	private final String mode;
	private final Landmark mark;

	public boolean bOK;
	public double newVal;
	public String sComment;

	JTextField txtValue;
	JTextArea txtComment;
	JLabel lblError;
	JButton buttonOK;
	JButton buttonCancel;

	public FeedbackDialog(JFrame owner, String objType, String mode, Landmark mark) {
		super(owner, true);
		this.objType = objType;
		this.mode = mode;
		this.mark = mark;
		setTitle(TPStrings.get("MENU_FEEDBACK"));

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel fields = new JPanel(new GridLayout(3, 2, 5, 5));
		fields.add(new JLabel("Ort:"));
		fields.add(new JLabel(mark.getNameAndID()));
		// The altitude is rounded to a whole number, e.g. 1234.6 becomes "1235". The same text is
		// used for the "bisher" label and as the prefilled input.
		String current = new DecimalFormat("0").format(mark.getAltitude());
		fields.add(new JLabel(TPStrings.get("COMMON_ALTITIUDE") + " bisher:"));
		fields.add(new JLabel(current + " m"));
		txtValue = new JTextField(current, 8);
		fields.add(new JLabel(TPStrings.get("COMMON_ALTITIUDE") + " neu (m):"));
		fields.add(txtValue);
		JPanel center = new JPanel(new BorderLayout(5, 5));
		center.add(fields, BorderLayout.NORTH);
		center.add(new JLabel("Kommentar (z.B. Quelle):"), BorderLayout.CENTER);
		txtComment = new JTextArea(4, 30);
		txtComment.setLineWrap(true);
		txtComment.setWrapStyleWord(true);
		center.add(new JScrollPane(txtComment), BorderLayout.SOUTH);
		contentPane.add(center, BorderLayout.CENTER);

		lblError = new JLabel(" ");
		buttonOK = new JButton("Senden");
		buttonCancel = new JButton("Abbrechen");
		// withMessage puts the red lblError above the button row. The label starts as a single
		// space so its line is reserved before any error appears.
		contentPane.add(DialogButtons.withMessage(lblError,
				DialogButtons.create(this, contentPane, this::onCancel, buttonOK, buttonCancel)), BorderLayout.SOUTH);
		setContentPane(contentPane);
		// no default button: Enter does not send
		getRootPane().setDefaultButton(null);

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> onCancel());
		pack();
		setLocationRelativeTo(owner);
	}

	/** Takes the value only when it is a number. */
	private void onOK() {
		double value;
		try {
			// The text is trimmed and every comma becomes a dot, so "1234,5" reads as 1234.5,
			// while "1,234,5" turns into "1.234.5" and fails.
			value = Double.parseDouble(txtValue.getText().trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			// A parse failure is mapped to NaN so a single check covers it. The typed text "NaN"
			// is rejected the same way.
			value = Double.NaN;
		}
		if (Double.isNaN(value)) {
			lblError.setText(TPStrings.get("COMMON_ALTITIUDE") + ": Zahl in m");
			return;
		}
		newVal = value;
		// The comment may be empty; it is only trimmed.
		sComment = txtComment.getText().trim();
		bOK = true;
		dispose();
	}

	private void onCancel() {
		bOK = false;
		dispose();
	}
}
