// Stand-in for com.waldura.tw.RouteNode (Dijkstra routing library, not served by any registry): a node of the route graph.
package com.waldura.tw;

/**
 * Knoten des Routing-Graphen. Die Ordnung dient nur dazu, Knoten mit gleicher Entfernung in der
 * Warteschlange zu unterscheiden.
 */
public interface RouteNode extends Comparable<RouteNode> {
}
