/*
 * Marks a pass as its own Landmark subclass; coordinates pass unchanged to Landmark's constructor.
 */
package de.elbelio.tourenplaner.common.map;

/**
 * Ein Pass (Landmark-Typ 1).
 */
public class Pass extends Landmark {

	public static final long serialVersionUID = 1L;

	public Pass(double x, double y, double z) {
		super(x, y, z);
	}
}
