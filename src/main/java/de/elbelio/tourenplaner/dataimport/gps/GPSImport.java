package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Path;

import java.util.List;

/**
 * Reads a GPS file into paths: setFilename, then doImport (true on success), then getPaths.
 */
public interface GPSImport {

	void setFilename(String filename);

	boolean doImport();

	List<Path> getPaths();
}
