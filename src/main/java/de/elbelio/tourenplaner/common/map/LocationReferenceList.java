/*
 * List of landmark-to-location id pairs, searched by landmark id.
 */
package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Zuordnung Landmark-Id zu Web-Location-Id (locationreferences.gz).
 */
public class LocationReferenceList extends ArrayList<LocationReferenceList.Entry> {

	public static final long serialVersionUID = 1L;

	public static class Entry implements Serializable {
		public static final long serialVersionUID = 1L;

		public final long landmarkId;
		public final long locationId;

		public Entry(long landmarkId, long locationId) {
			this.landmarkId = landmarkId;
			this.locationId = locationId;
		}
	}

	public LocationReferenceList() {
	}

	/**
	 * Die Location-Id zur Landmark, null wenn es keine gibt.
	 */
	public Long getLocationID(long landmarkId) {
		// Linear scan in list order; with duplicate landmark ids the first entry wins, e.g.
		// entries (5, 10) and (5, 11) give 10 for landmark 5.
		for (Entry entry : this) {
			if (entry.landmarkId == landmarkId) {
				return entry.locationId;
			}
		}
		// Null, not 0, marks a missing entry, hence the boxed return type.
		return null;
	}
}
