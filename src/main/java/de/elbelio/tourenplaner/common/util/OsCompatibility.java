package de.elbelio.tourenplaner.common.util;

import org.jdesktop.swingx.util.OS;

public class OsCompatibility {

	/**
	 * Lowercases the input on Windows, where file names are case insensitive. On all other systems, where file names
	 * are case sensitive, nothing happens.<br>
	 * <br>
	 * Example:<br>
	 * &nbsp;&nbsp;<b>Windows</b>: "MAP.TPY" becomes "map.tpy"<br>
	 * &nbsp;&nbsp;<b>Other*like</b>: "MAP.TPY" stays "MAP.TPY"<br>
	 * 
	 * @param in
	 *            e.g. a file name or filter; may be {@code null}.
	 * @return on Windows: the lowercased input, on other OS: the same input. {@code null} if the input is
	 *         {@code null}.
	 */
	public static String toLowerCaseIfCaseInsensitiveSystem(String in) {
		if (in != null) {
			// toLowerCase() uses the default locale, so the result can differ between locales.
			if (OS.isWindows()) {
				return in.toLowerCase();
			}
			return in;
		}
		return in;
	}

}
