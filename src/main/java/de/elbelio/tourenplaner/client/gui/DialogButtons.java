package de.elbelio.tourenplaner.client.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * The button row of the modal dialogs and the keys that go with it.
 */
public final class DialogButtons {

	private DialogButtons() {
	}

	/**
	 * Right-aligned row of the buttons. The first button becomes the default button (Enter); the
	 * close box and Escape (within contentPane) run cancel.
	 */
	public static JPanel create(JDialog dialog, JComponent contentPane, Runnable cancel, JButton... buttons) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (JButton button : buttons) {
			row.add(button);
		}
		dialog.getRootPane().setDefaultButton(buttons[0]);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel.run();
			}
		});
		contentPane.registerKeyboardAction(e -> cancel.run(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		return row;
	}

	/** The message label (red, for input errors) above the button row. */
	public static JPanel withMessage(JLabel message, JPanel buttons) {
		message.setForeground(Color.RED);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(message, BorderLayout.NORTH);
		panel.add(buttons, BorderLayout.SOUTH);
		return panel;
	}
}
