package de.elbelio.tourenplaner.common.map;

/**
 * Der einer Abfrageposition nächste Punkt auf einem Pfad, für Path.getHTMLToolTipText.
 */
public class MatchPosition {

	public Position3D position;
}
