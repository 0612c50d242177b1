/*
 * Immutable link from a location id to a region id, with the link's type and name, all set once in
 * the constructor.
 */
package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;

/**
 * Verknüpfung eines Web-Orts mit einer Region (locationRegions.gz).
 */
public class LocationRegion implements Serializable {

	public static final long serialVersionUID = 1L;

	private final long locationId;
	private final long regionId;
	private final String type;
	private final String name;

	public LocationRegion(long locationId, long regionId, String type, String name) {
		this.locationId = locationId;
		this.regionId = regionId;
		this.type = type;
		this.name = name;
	}
}
