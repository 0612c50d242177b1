// Stands in for the BRouter routing library (btools.router), which no registry serves.
package btools.router;

import java.io.File;
import java.util.List;

/**
 * Calculates a route through the waypoints over the rd5 segment files of segmentDir.
 * <p>
 * This stand-in has no road network: like the engine it needs the profile file and the 5x5 degree
 * segment file (e.g. {@code E5_N45.rd5}) of every waypoint, and then joins the waypoints by
 * straight legs, with a node at least every {@link #NODE_SPACING_M} metres. Elevations are 0.
 */
public class RoutingEngine {

	/** Largest distance between two nodes of the found track, in metres. */
	static final double NODE_SPACING_M = 100d;

	private static final double EARTH_RADIUS_M = 6371000d;

	private final String outfileBase;
	private final String logfileBase;
	private final String segmentDir;
	private final List<OsmNodeNamed> waypoints;
	private final RoutingContext routingContext;

	/** No progress output when set. */
	public boolean quite;

	private OsmTrack foundTrack;

	public RoutingEngine(String outfileBase, String logfileBase, String segmentDir,
			List<OsmNodeNamed> waypoints, RoutingContext routingContext) {
		this.outfileBase = outfileBase;
		this.logfileBase = logfileBase;
		this.segmentDir = segmentDir;
		this.waypoints = waypoints;
		this.routingContext = routingContext;
	}

	/** Runs the routing on the calling thread; the result is then in getFoundTrack. */
	public void run() {
		if (waypoints == null || waypoints.size() < 2) {
			throw new IllegalArgumentException("at least two waypoints needed");
		}
		if (routingContext.localFunction == null || !new File(routingContext.localFunction).isFile()) {
			throw new IllegalArgumentException("profile not found: " + routingContext.localFunction);
		}
		for (OsmNodeNamed wp : waypoints) {
			String name = segmentName(wp.ilon, wp.ilat);
			if (!new File(segmentDir, name).isFile()) {
				throw new IllegalArgumentException("datafile " + name + " not found in " + segmentDir);
			}
		}
		OsmTrack track = new OsmTrack();
		track.nodes.add(new OsmPathElement(waypoints.get(0).ilon, waypoints.get(0).ilat, 0d));
		for (int i = 1; i < waypoints.size(); i++) {
			OsmNodeNamed a = waypoints.get(i - 1);
			OsmNodeNamed b = waypoints.get(i);
			int steps = Math.max(1, (int) Math.ceil(distance(a, b) / NODE_SPACING_M));
			for (int s = 1; s <= steps; s++) {
				int ilon = (int) Math.round(a.ilon + (double) (b.ilon - a.ilon) * s / steps);
				int ilat = (int) Math.round(a.ilat + (double) (b.ilat - a.ilat) * s / steps);
				track.nodes.add(new OsmPathElement(ilon, ilat, 0d));
			}
		}
		foundTrack = track;
	}

	public OsmTrack getFoundTrack() {
		return foundTrack;
	}

	/** Name of the 5x5 degree segment file holding the point, e.g. "E5_N45.rd5" or "W10_S5.rd5". */
	static String segmentName(int ilon, int ilat) {
		int lon = (int) Math.floor((ilon / 1000000d - 180d) / 5d) * 5;
		int lat = (int) Math.floor((ilat / 1000000d - 90d) / 5d) * 5;
		return (lon < 0 ? "W" + (-lon) : "E" + lon) + "_" + (lat < 0 ? "S" + (-lat) : "N" + lat) + ".rd5";
	}

	/** Great circle distance in metres. */
	private static double distance(OsmNodeNamed a, OsmNodeNamed b) {
		double lat1 = Math.toRadians(a.ilat / 1000000d - 90d);
		double lat2 = Math.toRadians(b.ilat / 1000000d - 90d);
		double dlat = lat2 - lat1;
		double dlon = Math.toRadians((b.ilon - a.ilon) / 1000000d);
		double h = Math.sin(dlat / 2) * Math.sin(dlat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1d, Math.sqrt(h)));
	}
}
