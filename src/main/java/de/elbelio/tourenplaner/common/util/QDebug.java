package de.elbelio.tourenplaner.common.util;

/**
 * Debug helpers.
 */
public class QDebug {

	private QDebug() {
	}

	/** Short identity of the object for logs. */
	public static String id(Object o) {
		if (o == null)
			return "null";
		return o.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(o));
	}
}
