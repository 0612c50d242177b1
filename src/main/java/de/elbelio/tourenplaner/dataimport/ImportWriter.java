package de.elbelio.tourenplaner.dataimport;

import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;

import java.util.List;

/**
 * Write side of the path tables: stores imported or edited paths in the database behind the data
 * source, under the current import version.
 */
public class ImportWriter {

	private TourenplanerDataSource datasource;

	public ImportWriter(TourenplanerDataSource datasource) {
		this.datasource = datasource;
	}

	/**
	 * Prepares the statements and ids for the following writes.
	 */
	public void init() {
		throw new UnsupportedOperationException("TODO area 6");
	}

	/**
	 * Starts a new import version; the following savePath rows carry it.
	 */
	public void createNewVersion() {
		throw new UnsupportedOperationException("TODO area 6");
	}

	/**
	 * Inserts or updates the path and returns the regions it touches.
	 */
	public List<Region> savePath(Path path) {
		throw new UnsupportedOperationException("TODO area 6");
	}

	public void deletePath(Path path) {
		throw new UnsupportedOperationException("TODO area 6");
	}
}
