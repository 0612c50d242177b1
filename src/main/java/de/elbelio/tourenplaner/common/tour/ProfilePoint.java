package de.elbelio.tourenplaner.common.tour;

/**
 * Ein Punkt des Höhenprofils: Entfernung (km) und Höhe (m).
 */
public class ProfilePoint {

	private double distance;
	private double height;

	public ProfilePoint(double distance, double height) {
		this.distance = distance;
		this.height = height;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getHeight() {
		return height;
	}
}
