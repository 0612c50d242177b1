/*
 * Maps longitude and latitude linearly to pixels through scale, offsetx and offsety.
 * calcTransformation fits ll..ur into the panel and resets all four fields. The coordinate
 * conversions and getExtent compute the transformation on first use. paintLandscape draws the
 * engine's lakes, rivers, region borders and country borders, then the ruler, and restores the
 * original colour and stroke.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.JPanel;

/**
 * Basis der klassischen (nicht-Mercator) Kartenansicht: lineare Abbildung Laenge/Breite auf
 * Bildschirmpixel (y nach unten), Landschaft (Seen, Fluesse, Grenzen) und Massstab.
 * <p>
 * Bildschirm x = (Laenge - offsetx) * scale, y = (offsety - Breite) * scale; offsetx/offsety ist
 * also die Laenge/Breite der linken oberen Ecke.
 */
public abstract class TourenplanerMapPanel extends JPanel {
	private static final long serialVersionUID = -1L;

	private static final Color LAKECOLOR = new Color(170, 210, 240);
	private static final Color RIVERCOLOR = new Color(80, 140, 220);
	private static final Stroke BORDERSTROKE = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1f,
			new float[] { 10f, 4f, 2f, 4f }, 0f);
	private static final Stroke REGIONBORDERSTROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_ROUND, 1f, new float[] { 4f, 4f }, 0f);
	private static final Font RULERFONT = new Font("SansSerif", Font.BOLD, 12);
	/**
	 * Uses the default locale's separators, so 1000 may print as "1,000" and 0.5 as "0.5".
	 */
	private final DecimalFormat fmtRuler = new DecimalFormat("###,##0.#");

	/**
	 * Pixel pro Grad
	 */
	protected double scale;

	protected double offsetx;

	protected double offsety;

	/**
	 * untere linke Ecke des sichtbaren Ausschnitts
	 */
	protected Position3D ll;

	/**
	 * obere rechte Ecke des sichtbaren Ausschnitts
	 */
	protected Position3D ur;

	protected boolean showRuler;

	/**
	 * Passt ll..ur in ein Fenster der Groesse w x h ein; -1, -1 = aktuelle Panelgroesse. Danach
	 * sind ll und ur die Ecken des ganzen sichtbaren Ausschnitts.
	 */
	public void calcTransformation(int w, int h) {
		// With -1, -1 the current size is used; an unshown panel of size 0 falls back to its
		// preferred size.
		if (w == -1 && h == -1) {
			w = getWidth();
			h = getHeight();
		}
		if (w <= 0 || h <= 0) {
			w = getPreferredSize().width;
			h = getPreferredSize().height;
		}
		// Without a section set yet, the default extent is fitted.
		if (ll == null || ur == null) {
			ll = Extent.defaultExtent.getLl();
			ur = Extent.defaultExtent.getUr();
		}
		double dx = Math.abs(ur.getX() - ll.getX());
		double dy = Math.abs(ur.getY() - ll.getY());
		// A single point gives a box of 0.01 degrees, so the scale stays finite.
		if (dx <= 0 && dy <= 0) {
			dx = dy = 0.01;
		}
		double minx = Math.min(ll.getX(), ur.getX());
		double maxy = Math.max(ll.getY(), ur.getY());
		// The smaller scale lets the whole section fit; a side of zero size gets MAX_VALUE so the
		// other side decides. Example: w=800, h=600, dx=4, dy=2 gives min(200, 300) = 200.
		scale = Math.min(dx > 0 ? w / dx : Double.MAX_VALUE, dy > 0 ? h / dy : Double.MAX_VALUE);
		// der Ausschnitt wird im Fenster zentriert
		offsetx = minx - (w / scale - dx) / 2;
		offsety = maxy + (h / scale - dy) / 2;
		// ll and ur become the window corners, so a later call with the same size fits them
		// exactly and keeps the view.
		ll = new Position3D(offsetx, offsety - h / scale);
		ur = new Position3D(offsetx + w / scale, offsety);
	}

	public Point2D.Double screenToUser(Point2D ptSrc) {
		// A scale of 0 means the transformation has not been computed yet.
		if (scale == 0) {
			calcTransformation(-1, -1);
		}
		return new Point2D.Double(ptSrc.getX() / scale + offsetx, offsety - ptSrc.getY() / scale);
	}

	public Point2D.Double userToScreen(Point2D ptSrc) {
		if (scale == 0) {
			calcTransformation(-1, -1);
		}
		return new Point2D.Double((ptSrc.getX() - offsetx) * scale, (offsety - ptSrc.getY()) * scale);
	}

	/**
	 * sichtbarer Ausschnitt
	 */
	public Extent getExtent() {
		if (ll == null || ur == null) {
			calcTransformation(-1, -1);
		}
		// Returns new positions, so callers cannot change ll and ur through the result.
		return new Extent(new Position3D(ll.getX(), ll.getY()), new Position3D(ur.getX(), ur.getY()));
	}

	/**
	 * Zeichnet Seen, Fluesse, Grenzen und, falls eingeschaltet, den Massstab.
	 */
	public void paintLandscape(Graphics2D g2, DrawSettings drawsettings) {
		TourenplanerEngine engine = TourenplanerEngine.getInstance();
		Extent visible = getExtent();
		Color oldcolor = g2.getColor();
		Stroke oldstroke = g2.getStroke();
		// Rivers are drawn only while lakes are switched on.
		if (drawsettings.isShowLakes()) {
			g2.setColor(LAKECOLOR);
			for (Path lake : nonNull(engine.getLakelist())) {
				GeneralPath shape = toScreen(lake, visible);
				if (shape != null) {
					// Closed so the lake outline is filled as an area.
					shape.closePath();
					g2.fill(shape);
				}
			}
			g2.setColor(RIVERCOLOR);
			g2.setStroke(new BasicStroke(1.5f));
			for (Path river : nonNull(engine.getRiverlist())) {
				GeneralPath shape = toScreen(river, visible);
				if (shape != null) {
					g2.draw(shape);
				}
			}
		}
		if (drawsettings.isShowRegionBoundaries()) {
			g2.setColor(Color.gray);
			g2.setStroke(REGIONBORDERSTROKE);
			for (Path border : nonNull(engine.getRegionborderlist())) {
				GeneralPath shape = toScreen(border, visible);
				if (shape != null) {
					g2.draw(shape);
				}
			}
		}
		// Country borders are drawn regardless of the draw settings.
		g2.setColor(Color.darkGray);
		g2.setStroke(BORDERSTROKE);
		for (Path border : nonNull(engine.getBorderlist())) {
			GeneralPath shape = toScreen(border, visible);
			if (shape != null) {
				g2.draw(shape);
			}
		}
		// The stroke is restored before the ruler, but the colour only after it, because the ruler
		// changes the colour.
		g2.setStroke(oldstroke);
		if (showRuler) {
			paintRuler(g2);
		}
		g2.setColor(oldcolor);
	}

	/**
	 * Turns a missing engine list into an empty one so the loops simply skip it.
	 */
	private static <T> List<T> nonNull(List<T> list) {
		return list == null ? java.util.Collections.<T> emptyList() : list;
	}

	/**
	 * @return der Linienzug in Bildschirmkoordinaten, null wenn er nicht sichtbar ist
	 */
	private GeneralPath toScreen(Path path, Extent visible) {
		List<Position3D> points = path.getPoints();
		// Fewer than two points make no line.
		if (points == null || points.size() < 2) {
			return null;
		}
		Extent ext = path.getExtent();
		// Paths whose bounding extent lies wholly outside the view are skipped; a missing or
		// invalid extent means the path is drawn anyway.
		if (visible != null && ext != null && ext.isValid() && ext.isDisjunct(visible)) {
			return null;
		}
		GeneralPath shape = new GeneralPath();
		for (int i = 0; i < points.size(); i++) {
			Point2D.Double p = userToScreen(points.get(i));
			if (i == 0) {
				shape.moveTo(p.x, p.y);
			} else {
				shape.lineTo(p.x, p.y);
			}
		}
		return shape;
	}

	/**
	 * Massstabsleiste unten links, etwa 100 Pixel lang
	 */
	private void paintRuler(Graphics2D g2) {
		int h = getHeight();
		// Map position of the bar's start, 20 px from the left and bottom; its latitude goes into
		// getRulerLength.
		Point2D.Double pos = screenToUser(new Point2D.Double(20, h - 20));
		double[] steps = { 0.1, 0.2, 0.5, 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000 };
		double dist = steps[steps.length - 1];
		// Takes the first step whose bar is at least 100 px long; if none reaches that, 1000 km is
		// used.
		for (double step : steps) {
			if (CoordinateUtils.getRulerLength(step, pos.y) * scale >= 100) {
				dist = step;
				break;
			}
		}
		double length = CoordinateUtils.getRulerLength(dist, pos.y) * scale;
		Rectangle2D.Double bar = new Rectangle2D.Double(20, h - 20, length, 5);
		g2.setColor(Color.white);
		g2.fill(bar);
		g2.setColor(Color.black);
		g2.draw(bar);
		// A black segment of equal length follows the white one, so the whole bar covers twice
		// dist while the label gives dist per segment.
		g2.fill(new Rectangle2D.Double(20 + length, h - 20, length, 5));
		String s = fmtRuler.format(dist) + " km";
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		// The scale factor is appended only while the application's showScale is on.
		if (tpa != null && tpa.showScale) {
			s += ", Skalierungsfaktor: " + fmtRuler.format(scale);
		}
		g2.setFont(RULERFONT);
		g2.drawString(s, 20f, h - 30f);
	}

	public double getBorderFac() {
		// Returns 0 here.
		return 0;
	}

	public void setShowRuler(boolean showRuler) {
		this.showRuler = showRuler;
	}
}
