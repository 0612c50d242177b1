/*
 * Wraps a single imported track Path, which is fixed at construction, for the overlay list of
 * ImportedData.
 */
package de.elbelio.tourenplaner.dataimport;

import de.elbelio.tourenplaner.common.map.Path;

/**
 * Ein importierter GPS-Track.
 */
public class ImportedPath {

	private final Path path;

	public ImportedPath(Path path) {
		this.path = path;
	}

	public Path getPath() {
		return path;
	}
}
