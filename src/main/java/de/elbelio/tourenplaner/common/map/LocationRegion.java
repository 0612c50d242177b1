package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;

/**
 * Verknüpfung eines Web-Orts mit einer Region (locationRegions.gz).
 */
public class LocationRegion implements Serializable {

	public static final long serialVersionUID = 1L;
}
