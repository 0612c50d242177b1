package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;

/**
 * Landes- bzw. Regionsgrenze als Linienzug (border.gz, regionborder.gz).
 */
public class Border extends Path implements Serializable {

	public static final long serialVersionUID = 1L;

	public Border() {
	}
}
