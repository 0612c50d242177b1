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

	public static final Color DARKGREEN = new Color(0, 128, 0);
	/** Farbe hervorgehobener Pfade; gilt für alle Instanzen. */
	public static Color markedPathColor = Color.MAGENTA;

	public double scale;
	public double offsetx;
	public double offsety;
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

	public DrawSettings() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public Point2D.Double userToScreen(Position3D pos) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public Extent screenToUser(Extent screen) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void setTextDisplayMode(int bit, boolean on) {
		throw new UnsupportedOperationException("TODO area 2");
	}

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

	public void invertShowRelief() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public boolean isShowRelief() {
		return showRelief;
	}

	public void setShowNotAcceptedRoads(boolean showNotAcceptedRoads) {
		this.showNotAcceptedRoads = showNotAcceptedRoads;
	}

	public void invertShowNotAcceptedRoads() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public boolean isShowNotAcceptedRoads() {
		return showNotAcceptedRoads;
	}

	public void setShowRegionBoundaries(boolean showRegionBoundaries) {
		this.showRegionBoundaries = showRegionBoundaries;
	}

	public void invertShowRegionBoundaries() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public boolean isShowRegionBoundaries() {
		return showRegionBoundaries;
	}

	public void setShowLakes(boolean showLakes) {
		this.showLakes = showLakes;
	}

	public void invertShowLakes() {
		throw new UnsupportedOperationException("TODO area 2");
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
		throw new UnsupportedOperationException("TODO area 2");
	}

	public boolean isShowOnlyCurrentStage() {
		return showOnlyCurrentStage;
	}

	public void setSuppressNonHighlightedPaths(boolean suppressNonHighlightedPaths) {
		this.suppressNonHighlightedPaths = suppressNonHighlightedPaths;
	}

	public void invertSuppressNonHighlightedPaths() {
		throw new UnsupportedOperationException("TODO area 2");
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
}
