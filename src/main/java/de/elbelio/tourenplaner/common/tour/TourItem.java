package de.elbelio.tourenplaner.common.tour;

import com.google.common.collect.ImmutableList;
import com.waldura.tw.DijkstraEngine.DjkMode;

import de.elbelio.tourenplaner.client.StatusOrTourItem;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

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
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Ein Item, das in keiner Liste steht.
	 */
	public static TourItem disconnected(Landmark landmark) {
		throw new UnsupportedOperationException("TODO area 2");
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
		throw new UnsupportedOperationException("TODO area 2");
	}

	public boolean isSelected() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public DjkMode getRoutingMode() {
		return routingMode;
	}

	/**
	 * Die Items der Etappe am selben Ort, einschließlich dieses, in Etappenreihenfolge.
	 */
	public ImmutableList<TourItem> getGeosynonyms(Day day) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void resetGeosynonyms() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * Übernimmt Markierung, Namen, Pause usw. von src; liefert this.
	 */
	public TourItem withMetaCopy(TourItem src) {
		throw new UnsupportedOperationException("TODO area 2");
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

	public String getHtmlToolTipText(boolean full) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void draw(Graphics2D g2, DrawSettings settings, BufferedImage img) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void drawGM(Graphics2D g2, DrawSettings settings, MercatorProjection projection, int zoomlevel,
			long offsetx, long offsety, BufferedImage img) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void describteVerticallyBelow(Graphics2D g2, boolean isCurrent, Font font) {
		throw new UnsupportedOperationException("TODO area 2");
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
