/*
 * Marks a place as its own Landmark subclass; coordinates pass unchanged to Landmark's
 * constructor.
 */
package de.elbelio.tourenplaner.common.map;

/**
 * Ein Ort (Landmark-Typ 2).
 */
public class Ort extends Landmark {

	public static final long serialVersionUID = 1L;

	public Ort(double x, double y, double z) {
		super(x, y, z);
	}
}
