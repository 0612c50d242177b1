/*
 * Holds a serializable map region with its ID, name, country link, optional label position and
 * boundary path. draw paints the name at the label position once the map scale is high enough. The
 * two isInRegion methods test a single position, or any point of a path, against the boundary.
 * Both turn the boundary into one cached AWT polygon, gp, built only once. The country object, the
 * cache and the screen state are transient, so after deserialization only countryID and the
 * boundary remain.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.gui.DrawSettings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.io.Serializable;
import java.util.List;

public class Region implements Serializable {

	private long ID;
	private String name;
	/**
	 * Survives serialization while country does not, so after reading an object back getCountry
	 * returns null until setCountry is called again.
	 */
	private String countryID = null;
	private transient Country country = null;
	/**
	 * Minimum scale for drawing the label; zero or less makes draw fall back to the fixed
	 * threshold 150.
	 */
	private long showTextLimit = 0;

	// eindeutige ID aus dem elbelio System
	private long quaeldichid = -1;

	private Position3D nameposition = null;
	protected transient Position3D screenpos = new Position3D(0, 0);

	// ist die Region gerade sichtbar?
	protected transient boolean isVisible = false;

	// Grenze der Region
	private Path boundary = null;

	protected transient boolean loaded = false;

	/**
	 * Closed polygon built lazily from the boundary points and shared by both containment tests.
	 */
	private transient GeneralPath gp = null;
	
	public final static transient Color REGIONCOLOR = new Color(155, 154, 204, 255);
	public final static transient Font regionFont = new Font("SansSerif", Font.BOLD, 14);

	public static final long serialVersionUID = 1L;

	public Region(long ID, String name) {
		this.ID = ID;
		this.name = name;
	}

	public long getID() {
		return ID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
		// Calls getID on the argument, so passing null throws a NullPointerException.
		this.countryID = country.getID();
	}

	public String getCountryID()
	{
		return countryID;
	}
	
	
	public Path getBoundary() {
		return boundary;
	}

	public void setBoundary(Path boundary) {
		this.boundary = boundary;
	}

	public void setNameposition(Position3D nameposition) {
		this.nameposition = nameposition;
	}

	public void setShowTextLimit(long showTextLimit) {
		this.showTextLimit = showTextLimit;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	
	public long getQuaeldichid() {
		return quaeldichid;
	}

	public void setQuaeldichid(long quaeldichid) {
		this.quaeldichid = quaeldichid;
	}

	
	public void draw(Graphics2D g2, DrawSettings settings, Color forcecolor) {
		// Name wird nur bei ausreichendem Massstab gezeichnet
		if (nameposition == null || name == null || name.length() == 0 || !settings.isTextDisplayRegion())
			return;
		// Example: with limit 500 and scale 300 no label is drawn; with limit 0 and scale 100 the
		// default 150 also suppresses it.
		if (showTextLimit > 0) {
			if (settings.scale < showTextLimit)
				return;
		} else if (settings.scale < 150)
			return;

		screenpos = new Position3D(settings.userToScreen(nameposition));
		// Half the text width, measured with the font currently on g2, so x roughly centres the
		// label on its position, shifted 5 pixels right.
		double textwidth = g2.getFontMetrics(g2.getFont()).stringWidth(name) / 2.0;
		double textheight = g2.getFontMetrics(g2.getFont()).getHeight();
		double x = screenpos.x + 5 - 1 * textwidth;
		// The baseline lies one text height below the position, so the text hangs beneath it.
		double y = screenpos.y + textheight;

		// Feldgroesse schaetzen
		Rectangle rect = new Rectangle((int) x - 1, (int) y - 1, (int) textwidth + 2, (int) textheight + 2);
		// Only the top-left corner is checked, so a label running off the right or bottom edge is
		// still drawn.
		if (rect.x < 0 || rect.y < 0 || rect.x > settings.screenwidth || rect.y > settings.screenheight) {
			isVisible = false;
			return;
		}

		// Text darstellen mit Farbe und Font
		Font oldfont = g2.getFont();
		Color oldcolor = g2.getColor();
		g2.setColor(REGIONCOLOR);
		if (forcecolor != null)
			g2.setColor(forcecolor);
		g2.setFont(regionFont);
		String s = name;
		// Unloaded regions are drawn as "(Name)".
		if (!loaded)
			s = "(" + name + ")";
		g2.drawString(s, (float)x, (float)y);
		// Restores font and colour so later drawing on the shared Graphics2D is unaffected.
		g2.setFont(oldfont);
		g2.setColor(oldcolor);
		isVisible = true;
	}

	/**
	 * Test, ob Position in Gebiet liegt.
	 * 
	 * Getestet wird ein kleines Rechteck an der Position gegen den AWT-Pfad der Grenze.
	 */
	public boolean isInRegion(Position3D position)
	{
		if(boundary==null)
			return false;
		// The extent is a cheap pre-filter; a null extent skips it and goes straight to the
		// polygon test.
		Extent extent=boundary.getExtent();
		if(extent!=null && !extent.contains(position))
			return false;
		getGeneralPath();
		// Tests a tiny square at the position, so points on or just past an edge can count as
		// inside.
		if (gp.intersects(position.getX(), position.getY(), 0.001, 0.001))
			return true;
		return false;
	}
	
	/**
	 * The first point uses moveTo and the rest lineTo; closePath joins the last point back to the
	 * first. Callers must ensure boundary is not null.
	 */
	private GeneralPath getGeneralPath()
	{
		if (gp==null) {
			gp = new GeneralPath();
			List<Position3D> points = boundary.getPoints();
			Position3D p;
			for (int i = 0; i < points.size(); i++) {
				p = points.get(i);
				if (i == 0) {
					gp.moveTo((float) p.x, (float) p.y);
				} else {
					gp.lineTo((float) p.x, (float) p.y);
				}
			}
			gp.closePath();
		}
		return gp;
	}
	
	/**
	 * Test, ob irgend ein Punkt des Pfades in Gebiet liegt.
	 * 
	 * Getestet wird gegen den AWT-Pfad der Grenze.
	 */
	public boolean isInRegion(Path path) {
		if(boundary==null)
			return false;
		Extent extent=boundary.getExtent();
		if(extent!=null) {
			Extent pathextent=path.getExtent();
			// ungueltige Extentobjekte ignorieren und auf normale Behandlung uebergehen
			if(pathextent != null && pathextent.isValid()) {
				// mit diesem extent kann es zum Schnitt kommen?
				if(extent.isDisjunct(path.getExtent())) {
					return false;
				}
			}
		}
		
		// Builds the same cached polygon as getGeneralPath.
		if (gp==null) {
			gp = new GeneralPath();
			List<Position3D> points = boundary.getPoints();
			Position3D p;
			for (int i = 0; i < points.size(); i++) {
				p = points.get(i);
				if (i == 0) {
					gp.moveTo((float) p.x, (float) p.y);
				} else {
					gp.lineTo((float) p.x, (float) p.y);
				}
			}
			gp.closePath();
		}

		List<Position3D> points = path.getPoints();
		// Stops at the first point inside; an empty path yields false.
		for (Position3D p : points) {
			if (gp.intersects(p.getX(), p.getY(), 0.001, 0.001))
				return true;
		}

		return false;
	}
}
