package de.elbelio.tourenplaner.client;

/**
 * Pruefung der Admin-Umgebung; ist sie nicht gueltig, bleibt der Admin-Modus aus.
 */
public class TPAdmin {

	public boolean isValid() {
		throw new UnsupportedOperationException("TODO area 3");
	}
}
