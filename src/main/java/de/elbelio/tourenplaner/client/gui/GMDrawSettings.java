/*
 * Holds the drawing styles of the tile map for each line kind (borders, region borders, paths,
 * selected and highlighted paths, GPS tracks, tour stages), plus text colors and show flags,
 * starting from the defaults set in the constructor. getStroke maps a stroke key to a field
 * prefix, reads that prefix's width and dash-pattern fields by reflection, and caches the
 * resulting BasicStroke per key. Dash patterns come from setSafeLinestyle. After a width or
 * pattern changes, resetStrokes must be called, because cached strokes keep the values they were
 * built with.
 */
package de.elbelio.tourenplaner.client.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.HashMap;

/**
 * Zeichenstile der Kachelkarte je Kachelquelle (aus mapdefinitions.xml). Die öffentlichen Felder
 * werden auch per Reflection über ihren Namen gelesen und gesetzt.
 */
public class GMDrawSettings {

	/**
	 * Each line kind has four fields under one prefix: color, width, dash pattern and pattern
	 * name. getStroke finds a field by appending "_linewidth" or "_linetype" to the prefix from
	 * prefixOf, so renaming these fields makes getStroke throw IllegalStateException at run time.
	 */
	public Color map_border_color;
	public float map_border_linewidth;
	public float[] map_border_linetype;
	public String map_border_linetypename;

	public Color map_regionborder_color;
	public float map_regionborder_linewidth;
	public float[] map_regionborder_linetype;
	public String map_regionborder_linetypename;

	public Color map_path_color;
	public float map_path_linewidth;
	public float[] map_path_linetype;
	public String map_path_linetypename;

	public Color map_unpavedpath_color;
	public float map_unpavedpath_linewidth;
	public float[] map_unpavedpath_linetype;
	public String map_unpavedpath_linetypename;

	public Color map_selectedpath_color;
	public float map_selectedpath_linewidth;
	public float[] map_selectedpath_linetype;
	public String map_selectedpath_linetypename;

	public Color map_highlightedpath_color;
	public float map_highlightedpath_linewidth;
	public float[] map_highlightedpath_linetype;
	public String map_highlightedpath_linetypename;

	public Color gps_selectedpath_color;
	public float gps_selectedpath_linewidth;
	public float[] gps_selectedpath_linetype;
	public String gps_selectedpath_linetypename;

	public Color gps_nonselectedpath_color;
	public float gps_nonselectedpath_linewidth;
	public float[] gps_nonselectedpath_linetype;
	public String gps_nonselectedpath_linetypename;

	public Color tour_selectedstage_color;
	public float tour_selectedstage_linewidth;
	public float[] tour_selectedstage_linetype;
	public String tour_selectedstage_linetypename;

	public Color tour_nonselectedstage_color;
	public float tour_nonselectedstage_linewidth;
	public float[] tour_nonselectedstage_linetype;
	public String tour_nonselectedstage_linetypename;

	public Color gps_nonselectedpath_color2;
	public Color col_text_color;
	public Color col_text_backgroundcolor;
	public boolean map_border_draw;
	public boolean map_col_showtext;
	public boolean map_site_showtext;

	/** Die aus Breite und Linienart gebauten Striche, je Schlüssel. */
	private final HashMap<String, BasicStroke> strokes = new HashMap<String, BasicStroke>();

	/** Voreinstellungen; mapdefinitions.xml überschreibt sie je Kachelquelle. */
	public GMDrawSettings() {
		map_border_color = Color.DARK_GRAY;
		map_border_linewidth = 2f;
		map_regionborder_color = Color.GRAY;
		map_regionborder_linewidth = 1f;
		map_regionborder_linetypename = "DASH";
		map_path_color = new Color(200, 0, 0, 180);
		map_path_linewidth = 2f;
		map_unpavedpath_color = new Color(153, 102, 51, 200);
		map_unpavedpath_linewidth = 2f;
		map_unpavedpath_linetypename = "DASH";
		map_selectedpath_color = Color.BLUE;
		map_selectedpath_linewidth = 3f;
		map_highlightedpath_color = Color.MAGENTA;
		map_highlightedpath_linewidth = 3f;
		gps_selectedpath_color = Color.RED;
		gps_selectedpath_linewidth = 3f;
		gps_nonselectedpath_color = Color.GREEN;
		gps_nonselectedpath_color2 = new Color(128, 255, 128);
		gps_nonselectedpath_linewidth = 2f;
		tour_selectedstage_color = Color.RED;
		tour_selectedstage_linewidth = 4f;
		tour_nonselectedstage_color = Color.ORANGE;
		tour_nonselectedstage_linewidth = 3f;
		col_text_color = Color.BLACK;
		col_text_backgroundcolor = Color.WHITE;
		map_border_draw = true;
		map_col_showtext = true;
		map_site_showtext = true;
		// getStroke reads only the pattern arrays, so each name is turned into its array here.
		// Kinds whose name stays null keep a null array and are drawn solid. A later change of a
		// name takes effect only once its array is rebuilt with setSafeLinestyle.
		map_regionborder_linetype = setSafeLinestyle(map_regionborder_linetypename);
		map_unpavedpath_linetype = setSafeLinestyle(map_unpavedpath_linetypename);
	}

	/** Feldpräfix zu einem Strichschlüssel. */
	private static String prefixOf(String key) {
		// An unknown key yields null, and getStroke then builds a plain solid stroke of width 1.
		switch (key) {
		case "STROKE_SELECTEDSTAGE":
			return "tour_selectedstage";
		case "STROKE_NONSELECTEDSTAGE":
			return "tour_nonselectedstage";
		case "STROKE_HIGHLIGHTEDPATH":
			return "map_highlightedpath";
		case "STROKE_UNPAVEDPATH":
			return "map_unpavedpath";
		case "STROKE_PATH":
			return "map_path";
		case "STROKE_SELECTEDPATH":
			return "map_selectedpath";
		case "STROKE_SELECTEDGPS":
			return "gps_selectedpath";
		case "STROKE_NONSELECTEDGPS":
			return "gps_nonselectedpath";
		case "STROKE_REGIONBORDER":
			return "map_regionborder";
		case "STROKE_BORDER":
			return "map_border";
		default:
			return null;
		}
	}

	/**
	 * Strich für STROKE_SELECTEDSTAGE, STROKE_NONSELECTEDSTAGE, STROKE_HIGHLIGHTEDPATH,
	 * STROKE_UNPAVEDPATH, STROKE_PATH, STROKE_SELECTEDPATH, STROKE_SELECTEDGPS,
	 * STROKE_NONSELECTEDGPS, STROKE_REGIONBORDER, STROKE_BORDER.
	 */
	public synchronized BasicStroke getStroke(String key) {
		BasicStroke stroke = strokes.get(key);
		if (stroke == null) {
			float width = 1f;
			float[] dash = null;
			String prefix = prefixOf(key);
			if (prefix != null) {
				try {
					// A missing field or a field of the wrong type surfaces as an
					// IllegalStateException.
					width = getClass().getField(prefix + "_linewidth").getFloat(this);
					dash = (float[]) getClass().getField(prefix + "_linetype").get(this);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
			// A zero or negative width falls back to 1.
			if (width <= 0) {
				width = 1f;
			}
			if (dash != null) {
				// Das Muster ist in Linienbreiten angegeben.
				float[] scaled = new float[dash.length];
				for (int i = 0; i < dash.length; i++) {
					// DASH {4, 2} at width 2 becomes {8, 4}, while at width 0.5 it stays {4, 2}.
					// Writing into a new array leaves the field's own array unchanged.
					scaled[i] = dash[i] * Math.max(1f, width);
				}
				dash = scaled;
			}
			// Dashed lines get butt caps and solid lines round caps, since round caps would
			// lengthen every dash by half the width at each end.
			stroke = new BasicStroke(width, dash == null ? BasicStroke.CAP_ROUND : BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_ROUND, 10f, dash, 0f);
			strokes.put(key, stroke);
		}
		return stroke;
	}

	/** Baut die Striche nach einer Änderung von Breite oder Linienart neu. */
	public synchronized void resetStrokes() {
		// The next getStroke for each key reads the current fields again.
		strokes.clear();
	}

	/**
	 * Strichmuster zu SOLID, DASH, LONGDASH, DOT, DASHDOT, DASHDOTDOT, DASHDOTDOTDOT; unbekannt =
	 * durchgezogen.
	 */
	public static float[] setSafeLinestyle(String linetypename) {
		// Null, SOLID and any unknown name all return null, which BasicStroke draws as a solid
		// line. Names are trimmed and upper-cased, so " dash " matches DASH, and each call returns
		// a new array.
		if (linetypename == null) {
			return null;
		}
		switch (linetypename.trim().toUpperCase()) {
		case "DASH":
			return new float[] { 4f, 2f };
		case "LONGDASH":
			return new float[] { 8f, 3f };
		case "DOT":
			return new float[] { 1f, 2f };
		case "DASHDOT":
			return new float[] { 4f, 2f, 1f, 2f };
		case "DASHDOTDOT":
			return new float[] { 4f, 2f, 1f, 2f, 1f, 2f };
		case "DASHDOTDOTDOT":
			return new float[] { 4f, 2f, 1f, 2f, 1f, 2f, 1f, 2f };
		default:
			return null;
		}
	}
}
