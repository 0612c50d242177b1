package de.elbelio.tourenplaner.common.tour;

import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

/**
 * Beschriftung, die bei der Tour-Animation ca. 2 s gezeigt wird, wenn die Animation sie passiert.
 */
public class VideoMarker {

	private final String name;
	private final Position3D pos;
	/** Entfernung in m entlang des Videopfads. */
	private final double distance;
	private final int size;

	public VideoMarker(String name, Position3D pos, double distance, int size) {
		this.name = name;
		this.pos = pos;
		this.distance = distance;
		this.size = size;
	}

	public double getDistance() {
		return distance;
	}

	public Point2D.Double getPos() {
		return pos;
	}

	public void draw(Graphics2D g2, Point2D screenPos) {
		throw new UnsupportedOperationException("TODO area 2");
	}
}
