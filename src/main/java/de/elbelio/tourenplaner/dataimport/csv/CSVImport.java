package de.elbelio.tourenplaner.dataimport.csv;

import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.map.Path;

/**
 * Reads one path from a CSV/TXT file of points.
 */
public class CSVImport {

	private TourenplanerDataSource datasource;

	/** the path read by loadCSVFile */
	public Path path = null;

	public CSVImport(TourenplanerDataSource datasource) {
		this.datasource = datasource;
	}

	public void loadCSVFile(String filename) {
		throw new UnsupportedOperationException("TODO area 6");
	}
}
