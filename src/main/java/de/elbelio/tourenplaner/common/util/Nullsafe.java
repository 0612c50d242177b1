package de.elbelio.tourenplaner.common.util;

import java.util.Collection;
import java.util.function.Function;

/**
 * Helpers that accept null.
 */
public class Nullsafe {

	private Nullsafe() {
	}

	/** f(v), or null when v is null. */
	public static <T, R> R mappedOrNull(T v, Function<? super T, ? extends R> f) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	/** Non-null and not blank. */
	public static boolean hasText(String s) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	/** s, or "" for null. */
	public static String string(String s) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	/** c, or an empty Iterable for null. */
	public static <T> Iterable<T> iterable(Collection<T> c) {
		throw new UnsupportedOperationException("TODO area 1");
	}
}
