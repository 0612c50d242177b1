// Stands in for the BRouter routing library (btools.router), which no registry serves.
package btools.router;

/**
 * A named waypoint; ilon/ilat in micro-degrees shifted by 180/90 so they are never negative.
 */
public class OsmNodeNamed {

	public int ilon;
	public int ilat;
	public String name;

	public OsmNodeNamed() {
	}
}
