package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.gui.DrawSettings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Ein Wegstück zwischen zwei Landmarks: Stützpunkte (x = Länge, y = Breite, z = Höhe), Länge in
 * km, Höhen und Attribute. Start und Ende werden über ihre Ids nach dem Laden neu verknüpft; die
 * Landmarks selbst werden nicht mit dem Pfad serialisiert.
 */
public class Path extends MapObject implements Pathlike, Serializable {

	public static final long serialVersionUID = 1L;

	protected long id = -1;
	protected long startID = -1;
	protected long endID = -1;
	protected transient Landmark startPoint = null;
	protected transient Landmark endPoint = null;

	protected List<Position3D> points = new ArrayList<Position3D>();
	Extent extent = new Extent();

	/** Länge in km. */
	protected double laenge = 0;
	protected double maxheight = -1;
	protected double minheight = -1;
	protected int heightmode = 0;
	protected int importVersionID = -1;
	protected int state = 0;
	protected short oneway = 0;
	protected short ferry = 0;
	protected short forbidden = 0;
	protected int priority = 0;
	protected String author = null;
	protected String name = null;
	protected HashMap<String, String> additionalData = null;

	/** Teilstücke, sobald der Pfad an einem UserLandmark geteilt ist. */
	protected transient List<Path> splitinto = null;

	/** Zusätzliche Länge, die beim Routing berücksichtigt wird. */
	public double extradist = 0;

	public Path() {
	}

	/**
	 * Länge des Pfads in km.
	 */
	public static double estimateLength(Path path) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Der Pfad, den das erste TourItem einer Etappe trägt.
	 */
	public static Path dummyPathForStartTourItem(Landmark start) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Summe der Anstiege einer Folge von Pfaden, ab start.
	 */
	public static double getClimb(List<? extends Path> paths, Landmark start) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public long getId() {
		return id;
	}

	public long getStartID() {
		return startID;
	}

	public long getEndID() {
		return endID;
	}

	public Landmark getStartPoint() {
		return startPoint;
	}

	public void setStartPoint(Landmark startPoint) {
		this.startPoint = startPoint;
	}

	public Landmark getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(Landmark endPoint) {
		this.endPoint = endPoint;
	}

	/**
	 * True, wenn der Pfad a und b verbindet, in beliebiger Richtung.
	 */
	public boolean connects(Landmark a, Landmark b) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Die Stützpunkte (live-Liste).
	 */
	public List<Position3D> getPoints() {
		return points;
	}

	/**
	 * Die Stützpunkte in Fahrtrichtung ab from.
	 */
	public List<Position3D> getPointsDirected(Landmark from) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void add(Position3D point, Object unused) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public Extent getExtent() {
		return extent;
	}

	/**
	 * Der Punkt auf dem Pfad, der pos am nächsten liegt; kann null sein.
	 */
	public Point2D.Double getMinimalDistancePosition(Point2D.Double pos) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public double getMinimalDistance(Position3D pos) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public MatchPosition getMatchPosition(Position3D pos) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Entfernung in m von from bis pos entlang des Pfads.
	 */
	public double getDistanceOnPath(Point2D.Double pos, Landmark from) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Die Position distance m nach from, null außerhalb des Pfads.
	 */
	public Position3D gePositionByDistance(double distance, Landmark from) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public double guessBestDistanceAfterDistance(double distance, Position3D pos) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Der Anfang des Pfads bis zur Länge length m; kann null sein.
	 */
	public Path cutToLength(double length) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public String getPointsAsKoordinatenString() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Länge in km.
	 */
	public double getLaenge() {
		return laenge;
	}

	/**
	 * Anstieg in m in Fahrtrichtung ab from.
	 */
	public double getClimb(Landmark from) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public double getLaengeForClimb(Landmark from, double climb) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public double getMaxheight() {
		return maxheight;
	}

	public double getMinheight() {
		return minheight;
	}

	public int getHeightmode() {
		return heightmode;
	}

	public void setHeightmode(int heightmode) {
		this.heightmode = heightmode;
	}

	public int getImportVersionID() {
		return importVersionID;
	}

	public void setImportVersionID(int importVersionID) {
		this.importVersionID = importVersionID;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * 0 = keine Einbahn, 1 = start nach end, 2 = end nach start.
	 */
	public short getOneWay() {
		return oneway;
	}

	public short getFerry() {
		return ferry;
	}

	public short getForbidden() {
		return forbidden;
	}

	public boolean excludeFromRouting() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void addAdditionalData(String key, String value) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public List<Path> getSplitinto() {
		return splitinto;
	}

	public boolean isSplit() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String toStringFor(Landmark from) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void dump() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void draw(Graphics2D g2, DrawSettings settings, boolean bCheckVisibility) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void draw(Graphics2D g2, DrawSettings settings, Color color, Float width, Stroke stroke,
			boolean bCheckVisibility) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public boolean isMarked(int markPathMode, DrawSettings settings) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * {String html, Double value}; ab value 10 wird der Text weiß dargestellt.
	 */
	public Object[] getHTMLToolTipText(MatchPosition match) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Abschnitte {Länge, Steigung in %} ab from.
	 */
	public List<double[]> getGradientProfile(double len, Landmark from, double step, boolean bSmooth) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void resetMarkedProfiles() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Teilt den Pfad am Punkt mark in zwei Stücke, die dort enden.
	 */
	public List<Path> splitAtWaypointNeu(Landmark mark) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void prepareSplitAtWaypoint(Landmark mark) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void removeArtificialEndpoints() {
		throw new UnsupportedOperationException("TODO area 2");
	}
}
