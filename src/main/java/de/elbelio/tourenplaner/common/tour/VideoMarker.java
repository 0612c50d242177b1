package de.elbelio.tourenplaner.common.tour;

import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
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

	/**
	 * Zeichnet den Namen in einem weißen Kasten rechts oberhalb von screenPos; size ist die
	 * Schriftgröße in Stufen von 4 pt über 8 pt (3 = 20 pt).
	 */
	public void draw(Graphics2D g2, Point2D screenPos) {
		Font oldfont = g2.getFont();
		Color oldcolor = g2.getColor();
		g2.setFont(new Font("SansSerif", Font.BOLD, 8 + 4 * size));
		FontMetrics fm = g2.getFontMetrics();
		int x = (int) screenPos.getX() + 10;
		int y = (int) screenPos.getY() - 10;
		g2.setColor(Color.WHITE);
		g2.fillRect(x - 4, y - fm.getAscent() - 2, fm.stringWidth(name) + 8, fm.getHeight() + 4);
		g2.setColor(Color.BLACK);
		g2.drawRect(x - 4, y - fm.getAscent() - 2, fm.stringWidth(name) + 8, fm.getHeight() + 4);
		g2.drawString(name, x, y);
		g2.setFont(oldfont);
		g2.setColor(oldcolor);
	}
}
