package de.elbelio.tourenplaner.common.tour;

/**
 * Ein Punkt des Höhenprofils: Entfernung (km) und Höhe (m).
 */
public class ProfilePoint {

	private double distance;
	private double height;
	/** Name des Orts an diesem Punkt, null ohne. */
	private String name;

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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
