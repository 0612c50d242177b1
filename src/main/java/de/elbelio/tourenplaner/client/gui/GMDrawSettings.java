package de.elbelio.tourenplaner.client.gui;

import java.awt.BasicStroke;
import java.awt.Color;

/**
 * Zeichenstile der Kachelkarte je Kachelquelle (aus mapdefinitions.xml). Die öffentlichen Felder
 * werden auch per Reflection über ihren Namen gelesen und gesetzt.
 */
public class GMDrawSettings {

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

	public GMDrawSettings() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Strich für STROKE_SELECTEDSTAGE, STROKE_NONSELECTEDSTAGE, STROKE_HIGHLIGHTEDPATH,
	 * STROKE_UNPAVEDPATH, STROKE_PATH, STROKE_SELECTEDPATH, STROKE_SELECTEDGPS,
	 * STROKE_NONSELECTEDGPS, STROKE_REGIONBORDER, STROKE_BORDER.
	 */
	public BasicStroke getStroke(String key) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/** Baut die Striche nach einer Änderung von Breite oder Linienart neu. */
	public void resetStrokes() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Strichmuster zu SOLID, DASH, LONGDASH, DOT, DASHDOT, DASHDOTDOT, DASHDOTDOTDOT; unbekannt =
	 * durchgezogen.
	 */
	public static float[] setSafeLinestyle(String linetypename) {
		throw new UnsupportedOperationException("TODO area 2");
	}
}
