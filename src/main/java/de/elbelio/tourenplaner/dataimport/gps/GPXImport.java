package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the tracks and routes of a GPX 1.0/1.1 file, one path each.
 */
public class GPXImport implements GPSImport {

	private String filename = null;
	private List<Path> paths = new ArrayList<Path>();

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * @return false on error
	 */
	public boolean doImport() {
		throw new UnsupportedOperationException("TODO area 6");
	}

	public List<Path> getPaths() {
		return paths;
	}
}
