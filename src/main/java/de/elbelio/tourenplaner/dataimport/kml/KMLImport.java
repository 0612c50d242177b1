package de.elbelio.tourenplaner.dataimport.kml;

import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Region;

import java.util.HashSet;
import java.util.List;

/**
 * Writes the paths of a KML file into the database and assigns them to the regions they touch.
 */
public class KMLImport {

	private TourenplanerDataSource datasource;

	public KMLImport(TourenplanerDataSource datasource) {
		this.datasource = datasource;
	}

	/**
	 * @return the regions to reload, or null when nothing needs reloading
	 */
	public HashSet<Region> loadKMLFile(String filename, MapList loadedMaps, List<Country> countries) {
		throw new UnsupportedOperationException("TODO area 6");
	}
}
