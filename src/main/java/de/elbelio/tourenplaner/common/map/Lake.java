package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;

/**
 * Ein See als Polygon für den Hintergrund der klassischen Karte (lake.gz).
 */
public class Lake extends Path implements Serializable {

	public static final long serialVersionUID = 1L;
}
