package de.elbelio.tourenplaner.common.util;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;

/**
 * Helpers that accept null.
 */
public class Nullsafe {

	private Nullsafe() {
	}

	/** f(v), or null when v is null. */
	public static <T, R> R mappedOrNull(T v, Function<? super T, ? extends R> f) {
		return v == null ? null : f.apply(v);
	}

	/** Non-null and not blank. */
	public static boolean hasText(String s) {
		return s != null && !s.isBlank();
	}

	/** s, or "" for null. */
	public static String string(String s) {
		return s == null ? "" : s;
	}

	/** c, or an empty Iterable for null. */
	public static <T> Iterable<T> iterable(Collection<T> c) {
		return c == null ? Collections.emptyList() : c;
	}
}
