// Stands in for the BRouter routing library (btools.router), which no registry serves.
package btools.router;

/**
 * One node of a found track (micro-degree coordinates as in OsmNodeNamed, elevation in m).
 */
public class OsmPathElement {

	private final int ilon;
	private final int ilat;
	private final double elev;

	public OsmPathElement(int ilon, int ilat, double elev) {
		this.ilon = ilon;
		this.ilat = ilat;
		this.elev = elev;
	}

	public int getILon() {
		return ilon;
	}

	public int getILat() {
		return ilat;
	}

	public double getElev() {
		return elev;
	}
}
