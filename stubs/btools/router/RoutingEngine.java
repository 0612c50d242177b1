// Stands in for the BRouter routing library (btools.router), which no registry serves.
package btools.router;

import java.util.List;

/**
 * Calculates a route through the waypoints over the rd5 segment files of segmentDir.
 */
public class RoutingEngine {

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
		throw new UnsupportedOperationException("TODO area 7");
	}

	public OsmTrack getFoundTrack() {
		return foundTrack;
	}
}
