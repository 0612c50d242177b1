package de.elbelio.tourenplaner.common.util;

/**
 * Debug helpers.
 */
public class QDebug {

	private QDebug() {
	}

	/** Short identity of the object for logs. */
	public static String id(Object o) {
		throw new UnsupportedOperationException("TODO area 1");
	}
}
