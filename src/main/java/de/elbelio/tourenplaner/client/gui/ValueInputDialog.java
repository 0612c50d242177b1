/*
 * Modal dialog that asks for one value in a text field, with a label and an optional unit. The
 * caller shows it and, since it is modal, reads pressedOK and val once it has closed.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Modaler Dialog zur Eingabe eines Werts (mode 1 = Text, mode 2 = Zahl mit Einheit).
 */
public class ValueInputDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	/**
	 * true, wenn mit OK geschlossen
	 */
	public boolean pressedOK = false;

	/**
	 * eingegebener Wert; Zahlen parst der Aufrufer
	 */
	public String val = null;

	/**
	 * @param unit
	 *            Einheit hinter dem Eingabefeld, darf null sein
	 * @param mode
	 *            1 = Text, 2 = Zahl
	 */
	public ValueInputDialog(JFrame owner, String titleKey, String labelKey, String unit, int mode, Object initial) {
		super(owner, TPStrings.get(titleKey), true);
		// A null initial value starts the field empty; mode 2 gets a narrow 8-column field and any
		// other mode a 25-column one.
		final JTextField field = new JTextField(initial == null ? "" : initial.toString(), mode == 2 ? 8 : 25);
		if (mode == 2) {
			field.setHorizontalAlignment(JTextField.RIGHT);
		}
		JPanel input = new JPanel(new FlowLayout(FlowLayout.LEFT));
		input.add(new JLabel(TPStrings.get(labelKey)));
		input.add(field);
		if (unit != null) {
			input.add(new JLabel(unit));
		}
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		// Only OK writes val, trimmed, so " 12 " becomes "12"; Cancel or closing the window leaves
		// pressedOK false and val null.
		ok.addActionListener(e -> {
			pressedOK = true;
			val = field.getText().trim();
			dispose();
		});
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(input, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// Enter in the field triggers OK.
		getRootPane().setDefaultButton(ok);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
		// The initial text is selected so that typing replaces it.
		field.selectAll();
	}
}
