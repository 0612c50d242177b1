/*
 * Mutable drawing state for the classic map: the coordinate-to-pixel mapping (scale in pixels per
 * degree; offsetx and offsety give the longitude and latitude of the top-left corner), extents,
 * label fonts and colors, marker images and display flags. userToScreen and screenToUser are
 * inverse transforms through the same scale and offsets, so the fields must be changed together to
 * keep them consistent. gradperpixel is set to 1/scale only in the constructor and no method here
 * updates it. Most flags are private and are reached through setters, getters and, for some of
 * them, invert methods.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * Zeichenzustand der klassischen Karte: Maßstab, Verschiebung, Bildschirm- und Nutzerausschnitt,
 * Schriften, Farben und die Anzeigeoptionen.
 */
public class DrawSettings {

	/**
	 * Shared color constant with RGB 0, 128, 0.
	 */
	public static final Color DARKGREEN = new Color(0, 128, 0);
	/** Farbe hervorgehobener Pfade; gilt für alle Instanzen. */
	public static Color markedPathColor = Color.MAGENTA;

	/**
	 * Pixels per degree: userToScreen multiplies by it and screenToUser divides by it, so a zero
	 * value would make screenToUser return infinite or NaN coordinates.
	 */
	public double scale;
	/**
	 * Longitude at the left screen edge (pixel x 0).
	 */
	public double offsetx;
	/**
	 * Latitude at the top screen edge; pixel y is counted downward from here.
	 */
	public double offsety;
	/**
	 * Degrees per pixel, 0.001 at the default scale of 1000. It is not recomputed when scale
	 * changes.
	 */
	public double gradperpixel;
	public double accuracy;
	public int screenwidth;
	public int screenheight;
	/** Bildschirmausschnitt in Pixeln; ll/ur werden vom Kartenpanel gesetzt. */
	public Extent screenextent = new Extent(new Position3D(0, 0), new Position3D(0, 0));
	/** Sichtbarer Ausschnitt in Koordinaten. */
	public Extent userextent;

	/** Bereits belegte Beschriftungsflächen, kann null sein. */
	public Area textLabels;
	public int textLabelCount;

	public Color passColorText;
	public Color ortsColorText;
	public Color krzColorText;
	public Font passTextFont;
	public Font ortTextFont;
	public Font passTextFontHi;
	public Font ortTextFontHi;
	public BufferedImage imgYellowBullet;
	public BufferedImage imgSelectedItem;
	public boolean showAllPaths;

	/** Bits: 0x1 Pässe, 0x10 Orte, 0x100 Kreuzungen. */
	private int textDisplayMode;
	private boolean textDisplayRegion;
	private boolean markElbelioPaesse;
	private boolean showRelief;
	private boolean showNotAcceptedRoads;
	private boolean showRegionBoundaries;
	private boolean showLakes;
	private boolean showHotels;
	private boolean showShops;
	private boolean showOnlyCurrentStage;
	private boolean suppressNonHighlightedPaths;
	private boolean showOnlyElbelio;
	private boolean showOrtSize;
	private boolean markNotclassifiedPaths;
	private boolean markNotclassifiedLandmarks;
	/** 1 verbunden, 16 unverbunden, 17 beide, 256 ohne Höhe. */
	private int connectionStateMode;
	private int markPathMode;
	private String markAuthor;
	private int markMinImportedVersion;
	private int markMaxImportedVersion;

	/**
	 * Voreinstellungen: Maßstab 1000 Pixel pro Grad, sichtbarer Ausschnitt wie Extent.defaultExtent,
	 * Beschriftung von Pässen und Orten, Hotels sichtbar, verbundene Landmarks.
	 */
	public DrawSettings() {
		// With 1000 pixels per degree, a 0.5 degree wide area is 500 pixels wide.
		scale = 1000;
		gradperpixel = 1 / scale;
		// userextent is a new Extent with new corner objects, not Extent.defaultExtent itself.
		userextent = new Extent(new Position3D(Extent.defaultExtent.getLl()), new Position3D(Extent.defaultExtent.getUr()));
		// The top-left corner is made from the lower-left x and the upper-right y, so the default
		// extent's top-left lands on pixel (0, 0).
		offsetx = userextent.getLl().getX();
		offsety = userextent.getUr().getY();
		passColorText = new Color(0, 0, 160);
		ortsColorText = Color.BLACK;
		krzColorText = Color.DARK_GRAY;
		passTextFont = new Font("SansSerif", Font.PLAIN, 11);
		ortTextFont = new Font("SansSerif", Font.PLAIN, 11);
		passTextFontHi = new Font("SansSerif", Font.BOLD, 12);
		ortTextFontHi = new Font("SansSerif", Font.BOLD, 12);
		imgYellowBullet = ImageProvider.getBufferedImage("bullet_ball_yellow.gif");
		imgSelectedItem = ImageProvider.getBufferedImage("bullet_ball_green.gif");
		// 0x11 turns on the pass bit 0x1 and the place bit 0x10 and leaves crossing labels (0x100)
		// off.
		textDisplayMode = 0x11;
		textDisplayRegion = true;
		showHotels = true;
		showRegionBoundaries = true;
		showLakes = true;
		// 1 selects connected landmarks only.
		connectionStateMode = 1;
	}

	/**
	 * Bildschirmposition (Pixel, y nach unten) einer Position: (x - offsetx) * scale,
	 * (offsety - y) * scale; offsetx/offsety sind Länge und Breite der linken oberen Ecke.
	 */
	public Point2D.Double userToScreen(Position3D pos) {
		// Example: with scale 1000, offsetx 10 and offsety 48, the position (10.5, 47.8) maps to
		// pixel (500, 200).
		return new Point2D.Double((pos.getX() - offsetx) * scale, (offsety - pos.getY()) * scale);
	}

	/**
	 * Der Ausschnitt in Koordinaten zu einem Bildschirmausschnitt (Pixel); ll ist die linke untere
	 * Ecke.
	 */
	public Extent screenToUser(Extent screen) {
		Position3D a = screen.getLl(), b = screen.getUr();
		// Inverse of userToScreen: x = offsetx + px / scale and y = offsety - py / scale.
		double x1 = offsetx + a.getX() / scale, x2 = offsetx + b.getX() / scale;
		double y1 = offsety - a.getY() / scale, y2 = offsety - b.getY() / scale;
		// min and max sort the corners whatever order the screen corners come in. Example: scale
		// 1000, offsets 10 and 48, screen (0, 400) to (600, 0) gives (10, 47.6) to (10.6, 48).
		return new Extent(new Position3D(Math.min(x1, x2), Math.min(y1, y2)),
				new Position3D(Math.max(x1, x2), Math.max(y1, y2)));
	}

	/** Schaltet ein Bit der Beschriftungsart (0x1 Pässe, 0x10 Orte, 0x100 Kreuzungen). */
	public void setTextDisplayMode(int bit, boolean on) {
		if (on) {
			// OR sets only the given bits and AND-NOT clears only them. Example: from 0x11,
			// (0x100, true) gives 0x111, and then (0x1, false) gives 0x110.
			textDisplayMode |= bit;
		} else {
			textDisplayMode &= ~bit;
		}
	}

	/**
	 * This overload replaces the whole mask instead of changing single bits.
	 */
	public void setTextDisplayMode(int mask) {
		this.textDisplayMode = mask;
	}

	public int getTextDisplayMode() {
		return textDisplayMode;
	}

	public void setTextDisplayRegion(boolean textDisplayRegion) {
		this.textDisplayRegion = textDisplayRegion;
	}

	public boolean isTextDisplayRegion() {
		return textDisplayRegion;
	}

	public void setMarkElbelioPaesse(boolean markElbelioPaesse) {
		this.markElbelioPaesse = markElbelioPaesse;
	}

	public boolean isMarkElbelioPaesse() {
		return markElbelioPaesse;
	}

	public void setShowRelief(boolean showRelief) {
		this.showRelief = showRelief;
	}

	/**
	 * The invert methods flip a flag in place, so a menu toggle needs no read-modify-write.
	 */
	public void invertShowRelief() {
		showRelief = !showRelief;
	}

	public boolean isShowRelief() {
		return showRelief;
	}

	public void setShowNotAcceptedRoads(boolean showNotAcceptedRoads) {
		this.showNotAcceptedRoads = showNotAcceptedRoads;
	}

	public void invertShowNotAcceptedRoads() {
		showNotAcceptedRoads = !showNotAcceptedRoads;
	}

	public boolean isShowNotAcceptedRoads() {
		return showNotAcceptedRoads;
	}

	public void setShowRegionBoundaries(boolean showRegionBoundaries) {
		this.showRegionBoundaries = showRegionBoundaries;
	}

	public void invertShowRegionBoundaries() {
		showRegionBoundaries = !showRegionBoundaries;
	}

	public boolean isShowRegionBoundaries() {
		return showRegionBoundaries;
	}

	public void setShowLakes(boolean showLakes) {
		this.showLakes = showLakes;
	}

	public void invertShowLakes() {
		showLakes = !showLakes;
	}

	public boolean isShowLakes() {
		return showLakes;
	}

	public void setShowHotels(boolean showHotels) {
		this.showHotels = showHotels;
	}

	public boolean isShowHotels() {
		return showHotels;
	}

	public void setShowShops(boolean showShops) {
		this.showShops = showShops;
	}

	public boolean isShowShops() {
		return showShops;
	}

	public void setShowOnlyCurrentStage(boolean showOnlyCurrentStage) {
		this.showOnlyCurrentStage = showOnlyCurrentStage;
	}

	public void invertShowOnlyCurrentStage() {
		showOnlyCurrentStage = !showOnlyCurrentStage;
	}

	public boolean isShowOnlyCurrentStage() {
		return showOnlyCurrentStage;
	}

	public void setSuppressNonHighlightedPaths(boolean suppressNonHighlightedPaths) {
		this.suppressNonHighlightedPaths = suppressNonHighlightedPaths;
	}

	public void invertSuppressNonHighlightedPaths() {
		suppressNonHighlightedPaths = !suppressNonHighlightedPaths;
	}

	public boolean isSuppressNonHighlightedPaths() {
		return suppressNonHighlightedPaths;
	}

	public void setShowOnlyElbelio(boolean showOnlyElbelio) {
		this.showOnlyElbelio = showOnlyElbelio;
	}

	public boolean getShowOnlyElbelio() {
		return showOnlyElbelio;
	}

	public void setShowOrtSize(boolean showOrtSize) {
		this.showOrtSize = showOrtSize;
	}

	public boolean getShowOrtSize() {
		return showOrtSize;
	}

	public void setMarkNotclassifiedPaths(boolean markNotclassifiedPaths) {
		this.markNotclassifiedPaths = markNotclassifiedPaths;
	}

	public boolean isMarkNotclassifiedPaths() {
		return markNotclassifiedPaths;
	}

	public void setMarkNotclassifiedLandmarks(boolean markNotclassifiedLandmarks) {
		this.markNotclassifiedLandmarks = markNotclassifiedLandmarks;
	}

	public boolean isMarkNotclassifiedLandmarks() {
		return markNotclassifiedLandmarks;
	}

	public void setConnectionStateMode(int connectionStateMode) {
		this.connectionStateMode = connectionStateMode;
	}

	public int getConnectionStateMode() {
		return connectionStateMode;
	}

	public void setMarkPathMode(int markPathMode) {
		this.markPathMode = markPathMode;
	}

	public int getMarkPathMode() {
		return markPathMode;
	}

	public void setMarkAuthor(String markAuthor) {
		this.markAuthor = markAuthor;
	}

	public String getMarkAuthor() {
		return markAuthor;
	}

	public void setMarkMinImportedVersion(int markMinImportedVersion) {
		this.markMinImportedVersion = markMinImportedVersion;
	}

	public void setMarkMaxImportedVersion(int markMaxImportedVersion) {
		this.markMaxImportedVersion = markMaxImportedVersion;
	}

	public int getMarkMinImportedVersion() {
		return markMinImportedVersion;
	}

	public int getMarkMaxImportedVersion() {
		return markMaxImportedVersion;
	}
}
