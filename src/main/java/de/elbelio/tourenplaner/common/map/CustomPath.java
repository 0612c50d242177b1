package de.elbelio.tourenplaner.common.map;

/**
 * Gerade Verbindung zweier Landmarks außerhalb des Wegenetzes. Länge aus der Großkreisentfernung,
 * Anstieg aus den Höhen der Enden.
 */
public class CustomPath extends Path {

	public static final long serialVersionUID = 1L;

	public CustomPath(Landmark from, Landmark to) {
		throw new UnsupportedOperationException("TODO area 2");
	}
}
