package de.elbelio.tourenplaner.common.util;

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
			throw new UnsupportedOperationException("TODO area 1");
		}
	}

	/** Translated Yes/No texts; index 0 is YES_OPTION. */
	public static Object[] dialogOptionsYesNo() {
		throw new UnsupportedOperationException("TODO area 1");
	}

	/** The texts of the TPStrings keys. */
	public static Object[] dialogOptionButtons(String... textKeys) {
		throw new UnsupportedOperationException("TODO area 1");
	}
}
