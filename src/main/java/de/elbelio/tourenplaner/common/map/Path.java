package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Ein Wegstück zwischen zwei Landmarks: Stützpunkte (x = Länge, y = Breite, z = Höhe), Länge in
 * km, Höhen und Attribute. Start und Ende werden über ihre Ids nach dem Laden neu verknüpft; die
 * Landmarks selbst werden nicht mit dem Pfad serialisiert.
 * <p>
 * Entfernungen entlang des Pfads (in m) werden aus den Stützpunkten bestimmt und auf die
 * gespeicherte Länge skaliert, damit sie zu den Etappenlängen passen.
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
	/** Der Pfad, aus dem dieses Teilstück entstanden ist. */
	protected transient Path splitfrom = null;
	/** Steile Abschnitte je Stützpunktsegment, für die Anzeige steiler Straßen. */
	private transient boolean[] markedProfile = null;

	/** Zusätzliche Länge, die beim Routing berücksichtigt wird. */
	public double extradist = 0;

	/** Nächste vorläufige (negative) Id für Teilstücke und UserLandmarks. */
	private static long nextTemporaryID = -2;

	private static final DecimalFormat fmtKm = new DecimalFormat("0.0#");
	private static final DecimalFormat fmtM = new DecimalFormat("0");
	private static final DecimalFormat fmtGradient = new DecimalFormat("0.0");

	public Path() {
	}

	/**
	 * Vergibt eine neue vorläufige Id (-2, -3, ...) für Objekte, die noch keine Datenbank-Id haben.
	 */
	public static synchronized long nextTemporaryID() {
		return nextTemporaryID--;
	}

	/**
	 * Länge des Pfads in km; ohne gesetzte Länge aus den Stützpunkten.
	 */
	public static double estimateLength(Path path) {
		if (path.getLaenge() > 0) {
			return path.getLaenge();
		}
		double[] cum = cumulate(path.points);
		return cum.length == 0 ? 0 : cum[cum.length - 1] / 1000.0;
	}

	/**
	 * Der Pfad, den das erste TourItem einer Etappe trägt: beginnt und endet am Start.
	 */
	public static Path dummyPathForStartTourItem(Landmark start) {
		Path path = new Path();
		path.startPoint = start;
		path.endPoint = start;
		path.startID = start.getId();
		path.endID = start.getId();
		path.add(start.getPosition(), null);
		return path;
	}

	/**
	 * Summe der Anstiege einer Folge von Pfaden, ab start. Jeder Pfad wird ab dem Ende
	 * durchlaufen, an dem der vorige endete; ohne start ab seinem Anfang.
	 */
	public static double getClimb(List<? extends Path> paths, Landmark start) {
		double climb = 0;
		Landmark from = start;
		for (Path path : paths) {
			climb += path.getClimb(from);
			if (from != null && path.isReverse(from)) {
				from = path.getStartPoint();
			} else {
				from = path.getEndPoint();
			}
		}
		return climb;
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

	private static boolean isEnd(Landmark end, long endid, Landmark mark) {
		return mark != null && (end == mark || (endid != -1 && endid == mark.getId()));
	}

	/**
	 * True, wenn der Pfad a und b verbindet, in beliebiger Richtung.
	 */
	public boolean connects(Landmark a, Landmark b) {
		return (isEnd(startPoint, startID, a) && isEnd(endPoint, endID, b))
				|| (isEnd(startPoint, startID, b) && isEnd(endPoint, endID, a));
	}

	/**
	 * True, wenn der Pfad ab from gegen seine Speicherrichtung (vom Ende zum Anfang) durchlaufen wird.
	 */
	protected boolean isReverse(Landmark from) {
		if (from == null || from == startPoint) {
			return false;
		}
		if (from == endPoint) {
			return true;
		}
		return from.getId() != startID && from.getId() == endID;
	}

	/**
	 * Die Stützpunkte (live-Liste).
	 */
	public List<Position3D> getPoints() {
		return points;
	}

	/**
	 * Die Stützpunkte in Fahrtrichtung ab from (neue Liste).
	 */
	public List<Position3D> getPointsDirected(Landmark from) {
		List<Position3D> list = new ArrayList<Position3D>(points);
		if (isReverse(from)) {
			Collections.reverse(list);
		}
		return list;
	}

	/**
	 * Hängt einen Stützpunkt an und erweitert den Extent; die Länge bleibt unverändert.
	 */
	public void add(Position3D point, Object unused) {
		points.add(point);
		extent.include(point);
	}

	/**
	 * Ersetzt alle Stützpunkte; Extent und Höhen werden neu bestimmt.
	 */
	protected void setPoints(List<Position3D> newpoints) {
		List<Position3D> list = new ArrayList<Position3D>();
		Extent ext = new Extent();
		for (Position3D p : newpoints) {
			list.add(p);
			ext.include(p);
		}
		points = list;
		extent = ext;
		maxheight = -1;
		minheight = -1;
		markedProfile = null;
	}

	public Extent getExtent() {
		// Punkte, die über getPoints() direkt eingefügt wurden, sind im Extent noch nicht enthalten.
		if (!extent.isValid() && !points.isEmpty()) {
			for (Position3D p : points) {
				extent.include(p);
			}
		}
		return extent;
	}

	/** Kumulierte Entfernungen in m ab dem ersten Punkt. */
	private static double[] cumulate(List<Position3D> pts) {
		double[] cum = new double[pts.size()];
		for (int i = 1; i < pts.size(); i++) {
			cum[i] = cum[i - 1] + CoordinateUtils.getRealDistance(pts.get(i - 1), pts.get(i));
		}
		return cum;
	}

	/** Faktor von der Stützpunktlänge (m) auf die gespeicherte Länge. */
	private double lengthFactor(double[] cum) {
		double geo = cum.length == 0 ? 0 : cum[cum.length - 1];
		if (laenge > 0 && geo > 0) {
			return laenge * 1000.0 / geo;
		}
		return 1.0;
	}

	/**
	 * Segment und Anteil des pos nächsten Punkts: {Index i des Segments i..i+1, Anteil 0..1}. Die
	 * Länge wird mit dem Kosinus der Breite gestaucht, damit die Abstände etwa winkeltreu sind.
	 */
	private static double[] nearest(List<Position3D> pts, Point2D.Double pos) {
		double kx = Math.cos(Math.toRadians(pos.getY()));
		double best = Double.MAX_VALUE;
		double[] rc = { 0, 0 };
		for (int i = 0; i < pts.size() - 1; i++) {
			Position3D a = pts.get(i), b = pts.get(i + 1);
			double ax = a.x * kx, ay = a.y, bx = b.x * kx, by = b.y, px = pos.x * kx, py = pos.y;
			double dx = bx - ax, dy = by - ay;
			double len2 = dx * dx + dy * dy;
			double t = len2 == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / len2;
			t = Math.max(0, Math.min(1, t));
			double qx = ax + t * dx - px, qy = ay + t * dy - py;
			double d = qx * qx + qy * qy;
			if (d < best) {
				best = d;
				rc[0] = i;
				rc[1] = t;
			}
		}
		return rc;
	}

	/** Punkt im Segment i beim Anteil t, Höhe linear interpoliert. */
	private static Position3D interpolate(List<Position3D> pts, int i, double t) {
		Position3D a = pts.get(i);
		if (i + 1 >= pts.size() || t <= 0) {
			return new Position3D(a.x, a.y, a.getZ());
		}
		Position3D b = pts.get(i + 1);
		return new Position3D(a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.getZ() + t * (b.getZ() - a.getZ()));
	}

	/** Punkt bei der Stützpunktentfernung geo (m); null außerhalb. */
	private static Position3D positionAt(List<Position3D> pts, double[] cum, double geo) {
		if (pts.isEmpty() || geo < -0.001 || geo > cum[cum.length - 1] + 0.001) {
			return null;
		}
		for (int i = 0; i < pts.size() - 1; i++) {
			if (geo <= cum[i + 1]) {
				double seg = cum[i + 1] - cum[i];
				return interpolate(pts, i, seg == 0 ? 0 : (geo - cum[i]) / seg);
			}
		}
		return interpolate(pts, pts.size() - 1, 0);
	}

	/**
	 * Der Punkt auf dem Pfad, der pos am nächsten liegt (mit interpolierter Höhe); null ohne
	 * Stützpunkte.
	 */
	public Point2D.Double getMinimalDistancePosition(Point2D.Double pos) {
		if (points.isEmpty()) {
			return null;
		}
		double[] n = nearest(points, pos);
		return interpolate(points, (int) n[0], n[1]);
	}

	/** Abstand in m von pos zum nächsten Punkt des Pfads. */
	public double getMinimalDistance(Position3D pos) {
		Point2D.Double p = getMinimalDistancePosition(pos);
		if (p == null) {
			return Double.MAX_VALUE;
		}
		return CoordinateUtils.getRealDistance(pos, p);
	}

	public MatchPosition getMatchPosition(Position3D pos) {
		if (points.isEmpty()) {
			return null;
		}
		double[] n = nearest(points, pos);
		double[] cum = cumulate(points);
		int i = (int) n[0];
		MatchPosition match = new MatchPosition();
		match.position = interpolate(points, i, n[1]);
		match.index = i;
		double seg = i + 1 < cum.length ? cum[i + 1] - cum[i] : 0;
		match.distance = (cum[i] + n[1] * seg) * lengthFactor(cum);
		return match;
	}

	/**
	 * Entfernung in m von from bis zum pos nächsten Punkt entlang des Pfads.
	 */
	public double getDistanceOnPath(Point2D.Double pos, Landmark from) {
		if (points.isEmpty()) {
			return 0;
		}
		double[] n = nearest(points, pos);
		double[] cum = cumulate(points);
		int i = (int) n[0];
		double seg = i + 1 < cum.length ? cum[i + 1] - cum[i] : 0;
		double geo = cum[i] + n[1] * seg;
		if (isReverse(from)) {
			geo = cum[cum.length - 1] - geo;
		}
		return geo * lengthFactor(cum);
	}

	/**
	 * Die Position distance m nach from, null außerhalb des Pfads.
	 */
	public Position3D gePositionByDistance(double distance, Landmark from) {
		if (points.isEmpty()) {
			return null;
		}
		double[] cum = cumulate(points);
		double geo = distance / lengthFactor(cum);
		if (isReverse(from)) {
			geo = cum[cum.length - 1] - geo;
		}
		return positionAt(points, cum, geo);
	}

	/**
	 * Entfernung in m entlang des Pfads zum pos nächsten Stützpunkt, gesucht ab etwa distance km
	 * (500 m davor); bei mehreren gleich nahen gewinnt der erste.
	 */
	public double guessBestDistanceAfterDistance(double distance, Position3D pos) {
		double target = distance * 1000.0;
		if (points.isEmpty()) {
			return target;
		}
		double[] cum = cumulate(points);
		double factor = lengthFactor(cum);
		double best = Double.MAX_VALUE;
		double rc = target;
		for (int i = 0; i < points.size(); i++) {
			if (cum[i] * factor < target - 500) {
				continue;
			}
			double d = CoordinateUtils.getRealDistance(points.get(i), pos);
			if (d < best) {
				best = d;
				rc = cum[i] * factor;
			}
		}
		return rc;
	}

	/**
	 * Der Anfang des Pfads bis zur Länge length m; null ohne Stützpunkte.
	 */
	public Path cutToLength(double length) {
		if (points.isEmpty()) {
			return null;
		}
		double[] cum = cumulate(points);
		double geo = Math.max(0, length / lengthFactor(cum));
		Path cut = new Path();
		cut.startPoint = startPoint;
		cut.startID = startID;
		for (int i = 0; i < points.size() && cum[i] <= geo; i++) {
			cut.add(points.get(i), null);
		}
		if (geo < cum[cum.length - 1]) {
			cut.add(positionAt(points, cum, geo), null);
		}
		cut.laenge = Math.min(geo, cum[cum.length - 1]) * lengthFactor(cum) / 1000.0;
		return cut;
	}

	/**
	 * Die Stützpunkte als Text "x,y,z x,y,z ..." (Spalte Wege.Stuetzpunkte).
	 */
	public String getPointsAsKoordinatenString() {
		StringBuilder sb = new StringBuilder();
		for (Position3D p : points) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(p.toGECoordinate());
		}
		return sb.toString();
	}

	/**
	 * Länge in km.
	 */
	public double getLaenge() {
		return laenge;
	}

	/**
	 * Anstieg in m in Fahrtrichtung ab from: Summe der Höhenzunahmen zwischen den Stützpunkten;
	 * mit weniger als zwei Punkten aus den Höhen der Enden.
	 */
	public double getClimb(Landmark from) {
		if (points.size() < 2) {
			if (startPoint == null || endPoint == null) {
				return 0;
			}
			double diff = endPoint.getAltitude() - startPoint.getAltitude();
			return Math.max(0, isReverse(from) ? -diff : diff);
		}
		List<Position3D> pts = getPointsDirected(from);
		double climb = 0;
		for (int i = 1; i < pts.size(); i++) {
			climb += Math.max(0, pts.get(i).getZ() - pts.get(i - 1).getZ());
		}
		return climb;
	}

	/**
	 * Entfernung in m ab from, nach der der Anstieg climb erreicht ist; die ganze Länge, wenn er
	 * nie erreicht wird.
	 */
	public double getLaengeForClimb(Landmark from, double climb) {
		List<Position3D> pts = getPointsDirected(from);
		double[] cum = cumulate(pts);
		double factor = lengthFactor(cum);
		double sum = 0;
		for (int i = 1; i < pts.size(); i++) {
			double up = pts.get(i).getZ() - pts.get(i - 1).getZ();
			if (up > 0 && sum + up >= climb) {
				double t = (climb - sum) / up;
				return (cum[i - 1] + t * (cum[i] - cum[i - 1])) * factor;
			}
			sum += Math.max(0, up);
		}
		return cum.length == 0 ? 0 : cum[cum.length - 1] * factor;
	}

	/** Größte Höhe; ohne gespeicherten Wert aus den Stützpunkten, -1 wenn keine Höhen bekannt sind. */
	public double getMaxheight() {
		if (maxheight != -1) {
			return maxheight;
		}
		double max = -1;
		for (Position3D p : points) {
			if (p.getZ() != 0) {
				max = Math.max(max, p.getZ());
			}
		}
		return max;
	}

	/** Kleinste Höhe; ohne gespeicherten Wert aus den Stützpunkten, -1 wenn keine Höhen bekannt sind. */
	public double getMinheight() {
		if (minheight != -1) {
			return minheight;
		}
		double min = Double.MAX_VALUE;
		for (Position3D p : points) {
			if (p.getZ() != 0) {
				min = Math.min(min, p.getZ());
			}
		}
		return min == Double.MAX_VALUE ? -1 : min;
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

	/** True, wenn der Pfad per Zusatzangabe "EXRT" = "1" vom Routing ausgeschlossen ist. */
	public boolean excludeFromRouting() {
		return additionalData != null && "1".equals(additionalData.get("EXRT"));
	}

	public void addAdditionalData(String key, String value) {
		if (additionalData == null) {
			additionalData = new HashMap<String, String>();
		}
		additionalData.put(key, value);
	}

	/**
	 * Die Teilstücke, solange der Pfad geteilt ist. Teilstücke, die an einem ihrer Enden nicht mehr
	 * registriert sind (z.B. weil ihr UserLandmark gelöscht wurde), fallen heraus; ohne Teilstücke
	 * ist der Pfad wieder ungeteilt (null).
	 */
	public List<Path> getSplitinto() {
		if (splitinto != null) {
			for (int i = splitinto.size() - 1; i >= 0; i--) {
				Path piece = splitinto.get(i);
				if (!isRegisteredAt(piece, piece.startPoint) || !isRegisteredAt(piece, piece.endPoint)) {
					splitinto.remove(i);
					piece.splitfrom = null;
				}
			}
			if (splitinto.isEmpty()) {
				splitinto = null;
			}
		}
		return splitinto;
	}

	private static boolean isRegisteredAt(Path piece, Landmark mark) {
		return mark != null && mark.getPaths() != null && mark.getPaths().contains(piece);
	}

	public boolean isSplit() {
		return getSplitinto() != null;
	}

	/** Löst dieses Teilstück von seinem ursprünglichen Pfad. */
	void detachFromSplit() {
		if (splitfrom != null && splitfrom.splitinto != null) {
			splitfrom.splitinto.remove(this);
			if (splitfrom.splitinto.isEmpty()) {
				splitfrom.splitinto = null;
			}
		}
		splitfrom = null;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Kurzer Text für die Fehlersuche: der Pfad von seinem anderen Ende nach mark. */
	public String toStringFor(Landmark mark) {
		Landmark other = isReverse(mark) ? startPoint : endPoint;
		return "#" + id + "[" + (other == null ? "?" : other.shortString()) + "->"
				+ (mark == null ? "?" : mark.shortString()) + " " + fmtKm.format(laenge) + "km]";
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "#" + id + "[" + startID + "->" + endID + " " + fmtKm.format(laenge) + "km]";
	}

	public void dump() {
		System.out.println(toString() + " state=" + state + " oneway=" + oneway + " ferry=" + ferry + " forbidden="
				+ forbidden + " heightmode=" + heightmode + " importversion=" + importVersionID + " author=" + author
				+ " name=" + name + " extra=" + additionalData);
		for (Position3D p : points) {
			System.out.println("  " + p);
		}
	}

	private boolean isVisibleIn(DrawSettings settings) {
		Extent ext = getExtent();
		return settings.userextent == null || !ext.isValid() || !settings.userextent.isValid()
				|| !ext.isDisjunct(settings.userextent);
	}

	private GeneralPath toScreen(DrawSettings settings, List<Position3D> pts, int from, int to) {
		GeneralPath gp = new GeneralPath();
		for (int i = from; i <= to; i++) {
			Point2D.Double p = settings.userToScreen(pts.get(i));
			if (i == from) {
				gp.moveTo(p.x, p.y);
			} else {
				gp.lineTo(p.x, p.y);
			}
		}
		return gp;
	}

	/**
	 * Zeichnet den Pfad als Straße der klassischen Karte: Farbe nach Hervorhebung, Fähre, Zustand;
	 * nicht akzeptierte Wege nur auf Wunsch oder mit showAllPaths; steile Abschnitte rot, wenn
	 * eingeschaltet.
	 */
	public void draw(Graphics2D g2, DrawSettings settings, boolean bCheckVisibility) {
		if (points.size() < 2 || isSplit() || (bCheckVisibility && !isVisibleIn(settings))) {
			return;
		}
		UserSettings us = UserSettings.getInstance();
		boolean accepted = state <= 0 || state >= us.key_PATH_ACCEPTEDSTATE.get();
		if (!accepted && !settings.isShowNotAcceptedRoads() && !settings.showAllPaths) {
			return;
		}
		int markPathMode = settings.getMarkPathMode();
		Color color;
		Stroke stroke;
		if (markPathMode != 0 && isMarked(markPathMode, settings)) {
			color = DrawSettings.markedPathColor;
			stroke = new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		} else if (markPathMode != 0 && settings.isSuppressNonHighlightedPaths()) {
			return;
		} else if (ferry == 1) {
			color = Color.BLUE;
			stroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1f, new float[] { 6f, 4f }, 0f);
		} else if (!accepted) {
			color = Color.LIGHT_GRAY;
			stroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1f, new float[] { 2f, 3f }, 0f);
		} else if (state > 0 && state < 50) {
			color = new Color(153, 102, 51);
			stroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1f, new float[] { 5f, 2f }, 0f);
		} else {
			color = settings.isMarkNotclassifiedPaths() && state == 0 ? Color.RED : Color.GRAY;
			stroke = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		}
		draw(g2, settings, color, null, stroke, false);
		if (us.key_VIEW_SHOW_STEEP_ROADS.getBoolean()) {
			drawSteepSections(g2, settings, us.key_VIEW_SHOW_STEEP_ROADS_LIMIT.getDouble());
		}
	}

	/**
	 * Zeichnet den Pfad als Linienzug in color (null = aktuelle Farbe), mit stroke oder sonst der
	 * Breite width (null = 1).
	 */
	public void draw(Graphics2D g2, DrawSettings settings, Color color, Float width, Stroke stroke,
			boolean bCheckVisibility) {
		if (points.isEmpty() || (bCheckVisibility && !isVisibleIn(settings))) {
			return;
		}
		Color oldcolor = g2.getColor();
		Stroke oldstroke = g2.getStroke();
		if (color != null) {
			g2.setColor(color);
		}
		g2.setStroke(stroke != null ? stroke
				: new BasicStroke(width != null ? width : 1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.draw(toScreen(settings, points, 0, points.size() - 1));
		g2.setStroke(oldstroke);
		g2.setColor(oldcolor);
	}

	/** Steile Segmente (über limit % auf mindestens 100 m gemessen) rot überzeichnen. */
	private void drawSteepSections(Graphics2D g2, DrawSettings settings, double limit) {
		if (markedProfile == null) {
			double[] cum = cumulate(points);
			markedProfile = new boolean[points.size()];
			for (int i = 0; i < points.size() - 1; i++) {
				int j = i + 1;
				while (j < points.size() - 1 && cum[j] - cum[i] < 100) {
					j++;
				}
				double dist = cum[j] - cum[i];
				markedProfile[i] = dist > 0 && Math.abs(points.get(j).getZ() - points.get(i).getZ()) * 100 / dist > limit;
			}
		}
		Color oldcolor = g2.getColor();
		Stroke oldstroke = g2.getStroke();
		g2.setColor(Color.RED);
		g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (int i = 0; i < points.size() - 1; i++) {
			if (markedProfile[i]) {
				g2.draw(toScreen(settings, points, i, i + 1));
			}
		}
		g2.setStroke(oldstroke);
		g2.setColor(oldcolor);
	}

	/**
	 * Ob der Pfad in der Hervorhebungsart markPathMode markiert ist: 1 mit Höhen, 2 ohne Höhen,
	 * 6 vom gewählten Autor, 8 Importversion im gewählten Bereich, 9 Importversion bis zur
	 * gewählten, 10 im gewählten Umkreis, 11 vom Routing ausgeschlossen, 12 Einbahnstraße.
	 */
	public boolean isMarked(int markPathMode, DrawSettings settings) {
		switch (markPathMode) {
		case 1:
			return getMaxheight() > 0;
		case 2:
			return getMaxheight() <= 0;
		case 6:
			return author != null && author.equals(settings.getMarkAuthor());
		case 8:
			return importVersionID >= settings.getMarkMinImportedVersion()
					&& importVersionID <= settings.getMarkMaxImportedVersion();
		case 9:
			return importVersionID >= 0 && importVersionID <= settings.getMarkMaxImportedVersion();
		case 10:
			TourenplanerApp app = TourenplanerApp.getApplicationInstance();
			return app != null && app.hsPathsInRadius != null && app.hsPathsInRadius.contains(this);
		case 11:
			return excludeFromRouting();
		case 12:
			return oneway != 0;
		default:
			return false;
		}
	}

	/** Steigung in % um den Punkt im Abstand geo (m) ab Anfang, über etwa 100 m gemessen. */
	private double gradientAround(double[] cum, double geo) {
		double total = cum[cum.length - 1];
		double a = Math.max(0, geo - 50), b = Math.min(total, geo + 50);
		Position3D pa = positionAt(points, cum, a), pb = positionAt(points, cum, b);
		if (pa == null || pb == null || b - a <= 0) {
			return 0;
		}
		return (pb.getZ() - pa.getZ()) * 100 / (b - a);
	}

	/**
	 * {String html, Double value}; value ist der Betrag der Steigung an der Stelle, ab 10 wird der
	 * Text weiß dargestellt.
	 */
	public Object[] getHTMLToolTipText(MatchPosition match) {
		StringBuilder sb = new StringBuilder("<html><table>");
		sb.append("<tr><td colspan=\"2\"><b>").append(name != null && name.length() > 0 ? name : "Weg " + id)
				.append("</b></td></tr>");
		sb.append("<tr><td>Länge:</td><td>").append(fmtKm.format(laenge)).append(" km</td></tr>");
		sb.append("<tr><td>Anstieg:</td><td>").append(fmtM.format(getClimb(startPoint))).append(" / ")
				.append(fmtM.format(getClimb(endPoint))).append(" Hm</td></tr>");
		Double value = null;
		if (match != null && match.position != null && points.size() > 1) {
			double[] cum = cumulate(points);
			double gradient = gradientAround(cum, match.distance / lengthFactor(cum));
			value = Math.abs(gradient);
			if (match.position.getZ() != 0) {
				sb.append("<tr><td>Höhe:</td><td>").append(fmtM.format(match.position.getZ())).append(" m</td></tr>");
			}
			sb.append("<tr><td>Steigung:</td><td>").append(fmtGradient.format(gradient)).append(" %</td></tr>");
		}
		if (state > 0) {
			sb.append("<tr><td>Zustand:</td><td>").append(state).append("</td></tr>");
		}
		if (author != null && author.length() > 0) {
			sb.append("<tr><td>Autor:</td><td>").append(author).append("</td></tr>");
		}
		sb.append("</table></html>");
		return new Object[] { sb.toString(), value };
	}

	/**
	 * Abschnitte {Länge in m, Steigung in %} ab from, je step km lang (der letzte kürzer); die
	 * Stützpunktlänge wird auf len km gestreckt. bSmooth glättet die Höhen über die Nachbarn.
	 */
	public List<double[]> getGradientProfile(double len, Landmark from, double step, boolean bSmooth) {
		List<double[]> rc = new ArrayList<double[]>();
		List<Position3D> pts = getPointsDirected(from);
		if (pts.size() < 2 || step <= 0) {
			return rc;
		}
		double[] cum = cumulate(pts);
		double total = cum[cum.length - 1];
		double factor = (len > 0 && total > 0) ? len * 1000 / total : 1;
		double stepGeo = step * 1000 / factor;
		int n = (int) Math.ceil(total / stepGeo);
		double[] heights = new double[n + 1];
		for (int k = 0; k <= n; k++) {
			heights[k] = positionAt(pts, cum, Math.min(total, k * stepGeo)).getZ();
		}
		if (bSmooth && n > 1) {
			double[] smooth = new double[n + 1];
			for (int k = 0; k <= n; k++) {
				smooth[k] = (heights[Math.max(0, k - 1)] + heights[k] + heights[Math.min(n, k + 1)]) / 3;
			}
			heights = smooth;
		}
		for (int k = 0; k < n; k++) {
			double geo = Math.min(total, (k + 1) * stepGeo) - k * stepGeo;
			if (geo <= 0) {
				continue;
			}
			rc.add(new double[] { geo * factor, (heights[k + 1] - heights[k]) * 100 / (geo * factor) });
		}
		return rc;
	}

	/** Verwirft die für die Anzeige steiler Straßen bestimmten Abschnitte. */
	public void resetMarkedProfiles() {
		markedProfile = null;
	}

	/** Neues Teilstück derselben Klasse mit den Attributen dieses Pfads. */
	protected Path newPiece(Landmark from, Landmark to) {
		Path piece = this instanceof Path2 ? new Path2() : new Path();
		piece.id = nextTemporaryID();
		piece.startPoint = from;
		piece.endPoint = to;
		piece.startID = from.getId();
		piece.endID = to.getId();
		piece.heightmode = heightmode;
		piece.importVersionID = importVersionID;
		piece.state = state;
		piece.oneway = oneway;
		piece.ferry = ferry;
		piece.forbidden = forbidden;
		piece.priority = priority;
		piece.author = author;
		piece.name = name;
		if (additionalData != null) {
			piece.additionalData = new HashMap<String, String>(additionalData);
		}
		piece.splitfrom = this;
		return piece;
	}

	/**
	 * Teilt den Pfad am Punkt mark (bzw. seinem nächsten Punkt auf dem Pfad) in zwei Stücke
	 * start-mark und mark-ende; die Längen teilen die Länge des Pfads. Ein UserLandmark wird auf
	 * den Pfad gesetzt und erhält dessen Höhe. Der Pfad gilt danach als geteilt, bis die Stücke
	 * wieder abgemeldet sind. null, wenn der Pfad keine zwei Punkte oder keine Enden hat.
	 */
	public List<Path> splitAtWaypointNeu(Landmark mark) {
		if (points.size() < 2 || startPoint == null || endPoint == null) {
			return null;
		}
		double[] n = nearest(points, mark.getPosition());
		int i = (int) n[0];
		Position3D q = interpolate(points, i, n[1]);
		if (mark instanceof UserLandmark) {
			mark.set(q.x, q.y, mark.getAltitude() != 0 ? mark.getAltitude() : q.getZ());
			q = mark.getPosition();
		}
		double[] cum = cumulate(points);
		double total = cum[cum.length - 1];
		double dq = cum[i] + n[1] * (cum[i + 1] - cum[i]);
		double km = laenge > 0 ? laenge : total / 1000.0;

		Path first = newPiece(startPoint, mark);
		Path second = newPiece(mark, endPoint);
		for (int k = 0; k <= i; k++) {
			if (k < i || n[1] > 0) {
				first.add(points.get(k), null);
			}
		}
		first.add(q, null);
		second.add(q, null);
		for (int k = i + 1; k < points.size(); k++) {
			if (k > i + 1 || n[1] < 1) {
				second.add(points.get(k), null);
			}
		}
		first.laenge = total > 0 ? km * dq / total : 0;
		second.laenge = km - first.laenge;

		if (splitinto == null) {
			splitinto = new ArrayList<Path>();
		}
		splitinto.add(first);
		splitinto.add(second);
		List<Path> rc = new ArrayList<Path>();
		rc.add(first);
		rc.add(second);
		return rc;
	}

	/**
	 * Fügt die Position von mark als Stützpunkt an der nächsten Stelle ein, damit der Pfad genau
	 * durch mark führt und dort geteilt werden kann.
	 */
	public void prepareSplitAtWaypoint(Landmark mark) {
		if (points.size() < 2) {
			return;
		}
		double[] n = nearest(points, mark.getPosition());
		int i = (int) n[0];
		if ((n[1] == 0 && points.get(i).isIdentical(mark.getPosition()))
				|| (n[1] == 1 && points.get(i + 1).isIdentical(mark.getPosition()))) {
			return;
		}
		Position3D p = mark.getPosition();
		double z = p.getZ() != 0 ? p.getZ() : interpolate(points, i, n[1]).getZ();
		points.add(i + 1, new Position3D(p.x, p.y, z));
		markedProfile = null;
	}

	/**
	 * Löst die Verbindung zu den an UserLandmarks (künstlichen Endpunkten) entstandenen
	 * Teilstücken, damit kein geteilter Zustand gespeichert wird.
	 */
	public void removeArtificialEndpoints() {
		if (splitinto != null) {
			for (Path piece : splitinto) {
				piece.splitfrom = null;
			}
			splitinto = null;
		}
	}
}
