package de.elbelio.tourenplaner.dataimport;

import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;

import java.util.List;

/**
 * Als Overlay geladene GPS-Tracks.
 */
public class ImportedData {

	private List<ImportedPath> importedPaths = null;

	private String filename = null;

	private String filepath = null;

	private boolean visible = true;

	/**
	 * -1 = alle sichtbar
	 */
	private int visibleUpTo = -1;

	private ImportedPath selectedPath = null;

	private boolean suppressPath = false;

	public ImportedData() {
	}

	/**
	 * @return die importierten Tracks, kann null sein
	 */
	public List<ImportedPath> getImportedPaths() {
		return importedPaths;
	}

	public void setImportedPaths(List<ImportedPath> importedPaths) {
		this.importedPaths = importedPaths;
	}

	/**
	 * @param clearFirst
	 *            vorhandene Tracks vorher verwerfen
	 */
	public void setImportedPathsFromPathList(List<Path> paths, boolean clearFirst) {
		throw new UnsupportedOperationException("TODO area 4");
	}

	public Extent getExtent() {
		throw new UnsupportedOperationException("TODO area 4");
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getVisibleUpTo() {
		return visibleUpTo;
	}

	public void setVisibleUpTo(int visibleUpTo) {
		this.visibleUpTo = visibleUpTo;
	}

	public ImportedPath getSelectedPath() {
		return selectedPath;
	}

	public void setSelectedPath(ImportedPath selectedPath) {
		this.selectedPath = selectedPath;
	}

	public boolean isSuppressPath() {
		return suppressPath;
	}

	public void setSuppressPath(boolean suppressPath) {
		this.suppressPath = suppressPath;
	}

	/**
	 * Setzt Start- und Endpunkt jedes Tracks auf nahe Landmarks.
	 */
	public void setPathEndpoints() {
		throw new UnsupportedOperationException("TODO area 4");
	}
}
