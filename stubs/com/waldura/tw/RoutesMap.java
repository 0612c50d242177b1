// Stand-in for com.waldura.tw.RoutesMap (Dijkstra routing library, not served by any registry): the graph the engine searches.
package com.waldura.tw;

import de.elbelio.tourenplaner.common.map.Path;

import java.util.List;

/**
 * Der Graph, über den {@link DijkstraEngine} sucht.
 */
public interface RoutesMap {

	/**
	 * Die befahrbare Kante von start nach end, <code>null</code> falls es keine gibt.
	 */
	Path getShortestPath(RouteNode start, RouteNode end);

	/**
	 * Die direkt erreichbaren Nachbarn von node.
	 */
	List<? extends RouteNode> getDestinations(RouteNode node);
}
