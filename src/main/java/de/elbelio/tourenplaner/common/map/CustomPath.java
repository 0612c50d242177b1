package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.common.util.CoordinateUtils;

/**
 * Gerade Verbindung zweier Landmarks außerhalb des Wegenetzes. Länge aus der Großkreisentfernung,
 * Anstieg aus den Höhen der Enden: die Stützpunkte sind die Positionen der beiden Landmarks selbst,
 * so folgen sie deren Höhen.
 */
public class CustomPath extends Path {

	public static final long serialVersionUID = 1L;

	public CustomPath(Landmark from, Landmark to) {
		id = nextTemporaryID();
		startPoint = from;
		endPoint = to;
		startID = from.getId();
		endID = to.getId();
		add(from.getPosition(), null);
		add(to.getPosition(), null);
		laenge = CoordinateUtils.getRealDistance(from.getPosition(), to.getPosition()) / 1000.0;
	}
}
