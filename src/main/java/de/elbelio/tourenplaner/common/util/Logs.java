package de.elbelio.tourenplaner.common.util;

import java.util.function.Supplier;

/**
 * Logging helpers.
 */
public class Logs {

	private Logs() {
	}

	/** Object whose toString() calls the supplier, for lazy log arguments. */
	public static Object lazy(Supplier<String> supplier) {
		return new Object() {
			@Override
			public String toString() {
				return supplier.get();
			}
		};
	}
}
