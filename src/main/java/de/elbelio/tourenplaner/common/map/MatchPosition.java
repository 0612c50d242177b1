package de.elbelio.tourenplaner.common.map;

/**
 * Der einer Abfrageposition nächste Punkt auf einem Pfad, für Path.getHTMLToolTipText.
 */
public class MatchPosition {

	/** Der Punkt auf dem Pfad, mit interpolierter Höhe. */
	public Position3D position;
	/** Index des Stützpunkts, hinter dem der Punkt liegt. */
	public int index;
	/** Entfernung in m vom Anfang des Pfads. */
	public double distance;
}
