package de.elbelio.tourenplaner.common.tour;

import com.google.common.collect.ImmutableList;
import com.waldura.tw.DijkstraEngine;
import com.waldura.tw.DijkstraEngine.DjkMode;

import de.elbelio.tourenplaner.client.StatusOrTourItem;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Ein Wegpunkt einer Etappe: die Landmarke, der Pfad vom Vorgänger (beim ersten Item ein
 * Dummy-Pfad), der Typ und die Zeitplan- und Roadbook-Angaben.
 */
public class TourItem implements StatusOrTourItem {

	/** SELECTABLE: vom Benutzer gewählt; GENERATED: Zwischenpunkt eines gerouteten Abschnitts. */
	public enum TYPE {
		SELECTABLE, GENERATED
	}

	@FunctionalInterface
	public interface TiMatcher {
		TiMatcher all = item -> true;

		boolean matches(TourItem item);
	}

	private final Landmark landmark;
	private final Path pathTo;
	private TYPE type;
	private final DjkMode routingMode;

	/** Kumulierte Entfernung ab Etappenstart in km. */
	private double distance = 0;
	private double totalclimb = 0;
	private double gradient = 0;
	private double gradientLastNamed = 0;
	/** Pause in s. */
	private double delay = 0;
	/** Ankunftszeit in s ab Start. */
	private double time = 0;

	private TourItemMarkerType markerType = null;
	private int markerPosition = 0;
	private boolean showInRoadbook = false;
	private String gpsMarkerType = null;
	private String customName = null;
	private String roadbookName = null;
	private String gpsName = null;

	/** Zwischengespeicherte Geosynonyme und die Etappe, für die sie gelten. */
	private ImmutableList<TourItem> geosynonyms = null;
	private Day geosynonymsDay = null;

	private static final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
	private static final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");

	public TourItem(Landmark landmark, Path pathTo, TYPE type, DjkMode routingMode) {
		this.landmark = landmark;
		this.pathTo = pathTo;
		this.type = type;
		this.routingMode = routingMode;
	}

	/**
	 * Kopie von src.
	 */
	public TourItem(TourItem src, double distance, double totalclimb) {
		this(src.landmark, src.pathTo, src.type, src.routingMode);
		withMetaCopy(src);
		this.distance = distance;
		this.totalclimb = totalclimb;
	}

	/**
	 * Ein Item, das in keiner Liste steht.
	 */
	public static TourItem disconnected(Landmark landmark) {
		return new TourItem(landmark, Path.dummyPathForStartTourItem(landmark), TYPE.SELECTABLE,
				DijkstraEngine.MODE_SHORTEST);
	}

	public Landmark getLandmark() {
		return landmark;
	}

	/** Der Pfad vom Vorgänger; beim ersten Item ein Dummy-Pfad. */
	public Path getPathTo() {
		return pathTo;
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public boolean isType(TYPE type) {
		return this.type == type;
	}

	/** Vom Benutzer gewählter (SELECTABLE) Punkt. */
	public boolean isSelected() {
		return type == TYPE.SELECTABLE;
	}

	public DjkMode getRoutingMode() {
		return routingMode;
	}

	/**
	 * Die Items der Etappe am selben Ort, einschließlich dieses, in Etappenreihenfolge.
	 */
	public ImmutableList<TourItem> getGeosynonyms(Day day) {
		if (geosynonyms == null || geosynonymsDay != day) {
			Position3D pos = landmark.getPosition();
			List<TourItem> peers = new ArrayList<TourItem>();
			for (TourItem item : day.getTourItems()) {
				Position3D other = item.getLandmark().getPosition();
				if (item.getLandmark() == landmark || (other.x == pos.x && other.y == pos.y)) {
					peers.add(item);
				}
			}
			// Ohne ein weiteres Item am selben Ort (oder außerhalb der Etappe) bleibt die Liste leer.
			geosynonyms = peers.size() > 1 && peers.contains(this) ? ImmutableList.copyOf(peers) : ImmutableList.of();
			geosynonymsDay = day;
		}
		return geosynonyms;
	}

	public void resetGeosynonyms() {
		geosynonyms = null;
		geosynonymsDay = null;
	}

	/**
	 * Übernimmt Markierung, Namen, Pause usw. von src; liefert this.
	 */
	public TourItem withMetaCopy(TourItem src) {
		markerType = src.markerType;
		markerPosition = src.markerPosition;
		showInRoadbook = src.showInRoadbook;
		gpsMarkerType = src.gpsMarkerType;
		customName = src.customName;
		roadbookName = src.roadbookName;
		gpsName = src.gpsName;
		delay = src.delay;
		return this;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getTotalclimb() {
		return totalclimb;
	}

	public void setTotalclimb(double totalclimb) {
		this.totalclimb = totalclimb;
	}

	public void setGradient(double gradient) {
		this.gradient = gradient;
	}

	public void setGradientLastNamed(double gradientLastNamed) {
		this.gradientLastNamed = gradientLastNamed;
	}

	public double getDelay() {
		return delay;
	}

	public void setTime(double time) {
		this.time = time;
	}

	public TourItemMarkerType getMarkerType() {
		return markerType;
	}

	public void setMarkerType(TourItemMarkerType markerType) {
		this.markerType = markerType;
	}

	/** 0 keine, 1-8 Richtung des Symbols. */
	public int getMarkerPosition() {
		return markerPosition;
	}

	public boolean isShowInRoadbook() {
		return showInRoadbook;
	}

	public void setShowInRoadbook(boolean showInRoadbook) {
		this.showInRoadbook = showInRoadbook;
	}

	public String getGPSMarkerType() {
		return gpsMarkerType;
	}

	public void setGPSMarkerType(String gpsMarkerType) {
		this.gpsMarkerType = gpsMarkerType;
	}

	public String getCustomName() {
		return customName;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public void setRoadbookName(String roadbookName) {
		this.roadbookName = roadbookName;
	}

	public void setGPSName(String gpsName) {
		this.gpsName = gpsName;
	}

	public String getRoadbookName() {
		return roadbookName;
	}

	public String getGPSName() {
		return gpsName;
	}

	/** Pause in s. */
	public void setDelay(double delay) {
		this.delay = delay;
	}

	/** Angezeigter Name: eigener Name, sonst Name oder Id der Landmarke. */
	private String label() {
		return customName != null && customName.length() > 0 ? customName : landmark.getNameOrID();
	}

	/**
	 * Tabelle mit Entfernung, Höhenmetern, Ankunftszeit und Markierung, mit "&lt;/html&gt;" am
	 * Ende; full: eigenständig mit "&lt;html&gt;" und Namen, sonst zum Anhängen an den Tooltip der
	 * Landmarke.
	 */
	public String getHtmlToolTipText(boolean full) {
		StringBuilder sb = new StringBuilder();
		if (full) {
			sb.append("<html><b>").append(label()).append("</b>");
		}
		sb.append("<table>");
		if (!full && customName != null && customName.length() > 0) {
			sb.append("<tr><td colspan=\"2\"><b>").append(customName).append("</b></td></tr>");
		}
		sb.append("<tr><td>Entfernung:</td><td>")
				.append(fmtDistance.format(distance)).append(" km</td></tr>");
		sb.append("<tr><td>Höhenmeter:</td><td>")
				.append(fmtAltitude.format(totalclimb)).append(" Hm</td></tr>");
		if (time > 0) {
			long minutes = Math.round(time / 60);
			sb.append("<tr><td>Zeit:</td><td>")
					.append(minutes / 60).append(String.format(":%02d h", minutes % 60)).append("</td></tr>");
		}
		if (markerType != null) {
			sb.append("<tr><td colspan=\"2\">").append(TPStrings.get(markerType.name)).append("</td></tr>");
		}
		sb.append("</table></html>");
		return sb.toString();
	}

	/** Zeichnet die Landmarke, mit img als Symbol, falls angegeben. */
	public void draw(Graphics2D g2, DrawSettings settings, BufferedImage img) {
		landmark.draw(g2, settings, img, null, null);
	}

	/** Zeichnet die Landmarke in die Kachelkarte; Namen nur bei gewählten Punkten. */
	public void drawGM(Graphics2D g2, DrawSettings settings, MercatorProjection projection, int zoomlevel,
			long offsetx, long offsety, BufferedImage img) {
		landmark.drawGM(g2, settings, projection, zoomlevel, settings.ortsColorText, settings.passColorText, null,
				offsetx, offsety, type == TYPE.SELECTABLE, img, null);
	}

	/**
	 * Schreibt den Namen senkrecht unter die Landmarke (an ihrer zuletzt gezeichneten Position),
	 * den aktuellen Punkt dunkelgrün, die anderen grau.
	 */
	public void describteVerticallyBelow(Graphics2D g2, boolean isCurrent, Font font) {
		Position3D screenpos = landmark.getScreenpos();
		AffineTransform oldtransform = g2.getTransform();
		Font oldfont = g2.getFont();
		Color oldcolor = g2.getColor();
		g2.translate(screenpos.x, screenpos.y + 10);
		g2.rotate(Math.PI / 2);
		if (font != null) {
			g2.setFont(font);
		}
		g2.setColor(isCurrent ? DrawSettings.DARKGREEN : Color.GRAY);
		g2.drawString(label(), 0, g2.getFontMetrics().getAscent() / 2);
		g2.setColor(oldcolor);
		g2.setFont(oldfont);
		g2.setTransform(oldtransform);
	}

	@Override
	public String toString() {
		return "TourItem[" + landmark.shortStringName() + " " + type + "]";
	}

	@Override
	public InsertStatus status() {
		return InsertStatus.OK;
	}

	@Override
	public TourItem asTourItem() {
		return this;
	}
}
