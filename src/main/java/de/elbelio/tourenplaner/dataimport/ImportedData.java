/*
 * Holds the GPS tracks loaded as a map overlay, each wrapped in an ImportedPath, together with
 * their display state: visibility, the visibleUpTo limit, the selected track and a suppress flag.
 * The list stays null until it is first filled. setImportedPathsFromPathList creates the list and
 * appends to it, getExtent combines the extents of the tracks, and setPathEndpoints hands each
 * track to the application instance to set its ends.
 */
package de.elbelio.tourenplaner.dataimport;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;

import java.util.ArrayList;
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
		// A fresh list also drops the selection and the visibleUpTo limit, because both refer to
		// the old tracks; otherwise the new tracks are appended after the existing ones.
		if (clearFirst || importedPaths == null) {
			importedPaths = new ArrayList<ImportedPath>();
			selectedPath = null;
			visibleUpTo = -1;
		}
		// When a new list was created, a null paths argument still leaves an empty, non-null list
		// behind.
		if (paths != null) {
			for (Path path : paths) {
				importedPaths.add(new ImportedPath(path));
			}
		}
	}

	public Extent getExtent() {
		// With no tracks, the result is the default Extent with nothing included.
		Extent extent = new Extent();
		if (importedPaths != null) {
			for (ImportedPath importedPath : importedPaths) {
				extent.include(importedPath.getPath().getExtent());
			}
		}
		return extent;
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
		if (importedPaths == null) {
			return;
		}
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		for (ImportedPath importedPath : importedPaths) {
			tpa.setPathEndpoints(importedPath.getPath(), false);
		}
	}
}
