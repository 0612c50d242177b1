// Stand-in for com.waldura.tw.DijkstraEngine (Dijkstra routing library, not served by any registry): shortest route over a RoutesMap.
package com.waldura.tw;

/**
 * Kürzeste Wege über eine {@link RoutesMap}. Nach {@link #execute(RouteNode, RouteNode)} liefert
 * {@link #getPredecessor(RouteNode)} den Weg rückwärts vom Ziel zum Start.
 */
public class DijkstraEngine {

	/** Routing-Modus; modeNum ist der gespeicherte Wert (UserSettings key_ROUTING_MODE). */
	public enum DjkMode {
		shortest(0), fastest(1), minimalclimb(2), external(3), none(4);

		public final int modeNum;

		DjkMode(int modeNum) {
			this.modeNum = modeNum;
		}

		/**
		 * Accepts the constant's name or its modeNum.
		 */
		public static DjkMode parse(String s) {
			throw new UnsupportedOperationException("TODO area 2");
		}
	}

	public static final DjkMode MODE_SHORTEST = DjkMode.shortest;
	public static final DjkMode MODE_FASTEST = DjkMode.fastest;
	public static final DjkMode MODE_MINIMAL_CLIMB = DjkMode.minimalclimb;

	/** Ids of up to four landmarks for the ALT heuristic (Landmark.distanceALTLandmarks). */
	public static long[] landmarksALT = { 0, 0, 0, 0 };

	private final RoutesMap map;
	public DjkMode mode = MODE_SHORTEST;

	public DijkstraEngine(RoutesMap map) {
		this.map = map;
	}

	public void execute(RouteNode start, RouteNode end) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/**
	 * The node before node on the route found by execute, null at the start or if unreached.
	 */
	public RouteNode getPredecessor(RouteNode node) {
		throw new UnsupportedOperationException("TODO area 2");
	}
}
