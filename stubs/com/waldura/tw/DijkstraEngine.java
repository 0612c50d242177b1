// Stand-in for com.waldura.tw.DijkstraEngine (Dijkstra routing library, not served by any registry): shortest route over a RoutesMap.
package com.waldura.tw;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;

import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;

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
			if (s != null) {
				String t = s.trim();
				for (DjkMode mode : values()) {
					if (mode.name().equalsIgnoreCase(t) || String.valueOf(mode.modeNum).equals(t)) {
						return mode;
					}
				}
			}
			return shortest;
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

	private final HashMap<RouteNode, Double> costs = new HashMap<RouteNode, Double>();
	private final HashMap<RouteNode, RouteNode> predecessors = new HashMap<RouteNode, RouteNode>();

	/** Queue entry; equal costs are ordered by the nodes themselves. */
	private static final class Entry implements Comparable<Entry> {
		final RouteNode node;
		final double cost;

		Entry(RouteNode node, double cost) {
			this.node = node;
			this.cost = cost;
		}

		@Override
		public int compareTo(Entry o) {
			int c = Double.compare(cost, o.cost);
			return c != 0 ? c : node.compareTo(o.node);
		}
	}

	/**
	 * Cost of passing the edge from node from: shortest = length + extra length (km); fastest =
	 * riding time in hours at 25 km/h plus one hour per 1000 m of climb; minimal climb = metres of
	 * climb plus one per km, so that of equal climbs the shorter wins.
	 */
	protected double cost(Path edge, RouteNode from) {
		double km = edge.getLaenge() + edge.extradist;
		switch (mode) {
		case fastest:
			return km / 25.0 + edge.getClimb((Landmark) from) / 1000.0;
		case minimalclimb:
			return edge.getClimb((Landmark) from) + km;
		default:
			return km;
		}
	}

	/**
	 * Plain Dijkstra from start over the map's destinations, until end is settled or nothing is
	 * left. An edge without a passable path (getShortestPath null) is skipped.
	 */
	public void execute(RouteNode start, RouteNode end) {
		costs.clear();
		predecessors.clear();
		PriorityQueue<Entry> queue = new PriorityQueue<Entry>();
		costs.put(start, 0.0);
		queue.add(new Entry(start, 0.0));
		while (!queue.isEmpty()) {
			Entry entry = queue.poll();
			RouteNode node = entry.node;
			if (entry.cost > costs.get(node)) {
				continue;
			}
			if (node == end) {
				break;
			}
			List<? extends RouteNode> destinations = map.getDestinations(node);
			if (destinations == null) {
				continue;
			}
			for (RouteNode next : destinations) {
				if (next == null || next == node) {
					continue;
				}
				Path edge = map.getShortestPath(node, next);
				if (edge == null) {
					continue;
				}
				double cost = entry.cost + cost(edge, node);
				Double known = costs.get(next);
				if (known == null || cost < known) {
					costs.put(next, cost);
					predecessors.put(next, node);
					queue.add(new Entry(next, cost));
				}
			}
		}
	}

	/**
	 * The node before node on the route found by execute, null at the start or if unreached.
	 */
	public RouteNode getPredecessor(RouteNode node) {
		return predecessors.get(node);
	}
}
