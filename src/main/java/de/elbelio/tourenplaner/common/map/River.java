package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;

/**
 * Ein Fluss als Linienzug für den Hintergrund der klassischen Karte (rivers.gz).
 */
public class River extends Path implements Serializable {

	public static final long serialVersionUID = 1L;
}
