package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.client.TPStrings;

import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Swing helpers.
 */
public class QDSwing {

	private QDSwing() {
	}

	/** Document listener that runs an action on every change. */
	public static final class TextChangeListener {

		private TextChangeListener() {
		}

		/** Runs r on insert, remove and change. */
		public static DocumentListener of(Runnable r) {
			return new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					r.run();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					r.run();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					r.run();
				}
			};
		}
	}

	/** Translated Yes/No texts; index 0 is YES_OPTION. */
	public static Object[] dialogOptionsYesNo() {
		return new Object[] { UIManager.getString("OptionPane.yesButtonText"), UIManager.getString("OptionPane.noButtonText") };
	}

	/** The texts of the TPStrings keys. */
	public static Object[] dialogOptionButtons(String... textKeys) {
		Object[] texts = new Object[textKeys.length];
		for (int i = 0; i < textKeys.length; i++)
			texts[i] = TPStrings.get(textKeys[i]);
		return texts;
	}
}
