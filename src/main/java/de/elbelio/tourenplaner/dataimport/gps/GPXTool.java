package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;

import java.util.List;
import java.util.Set;

/**
 * Collects paths (e.g. of a GPS overlay), merges and cleans them for the KML export.
 */
public class GPXTool {

	public void addPath(Path path) {
		throw new UnsupportedOperationException("TODO area 5");
	}

	public List<Path> getPaths() {
		throw new UnsupportedOperationException("TODO area 5");
	}

	public void compileCumulations() {
		throw new UnsupportedOperationException("TODO area 5");
	}

	/**
	 * Title for the KML viewer from the touched regions.
	 */
	public String getGETitle(Set<Region> regions) {
		throw new UnsupportedOperationException("TODO area 5");
	}
}
