package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;
import java.util.List;

/**
 * Ein Pfad, wie er aus den Kartendaten geladen wird: Id, Länge, Enden und Attribute sind setzbar.
 */
public class Path2 extends Path implements Serializable {

	public static final long serialVersionUID = 1L;

	/** Von Landmark.getShortestPath gesetzt, von MapList.resetTouchedByDijkstra gelöscht. */
	public transient boolean touchedByDijkstra = false;

	public Path2() {
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLaenge(double laenge) {
		this.laenge = laenge;
	}

	public void setStartID(long startID) {
		this.startID = startID;
	}

	public void setEndID(long endID) {
		this.endID = endID;
	}

	/**
	 * Hängt die Punkte aus coords ("x,y,z x,y,z ...", durch Leerzeichen oder ';' getrennt) an out
	 * an.
	 */
	public void setPointsFromKoordinatenString(String coords, List<Position3D> out) {
		if (coords == null) {
			return;
		}
		for (String token : coords.trim().split("[\\s;]+")) {
			if (token.length() > 0) {
				out.add(new Position3D(token));
			}
		}
	}

	public void setOneWay(short oneway) {
		this.oneway = oneway;
	}

	public void setFerry(short ferry) {
		this.ferry = ferry;
	}

	public void setForbidden(short forbidden) {
		this.forbidden = forbidden;
	}
}
