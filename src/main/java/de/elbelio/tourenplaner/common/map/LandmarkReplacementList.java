package de.elbelio.tourenplaner.common.map;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Ersetzte Landmark-Ids: alte Id auf neue Id (landmarkreplacements.gz).
 */
public class LandmarkReplacementList implements Serializable {

	public static final long serialVersionUID = 1L;

	private final HashMap<Long, Long> replacements = new HashMap<Long, Long>();

	public LandmarkReplacementList() {
	}

	/**
	 * Die neue Id, oder id selbst, wenn es keinen Ersatz gibt.
	 */
	public long getReplacement(long id) {
		Long replacement = replacements.get(id);
		return replacement == null ? id : replacement;
	}

	/** Merkt vor, dass oldId durch newId ersetzt wurde. */
	public void addReplacement(long oldId, long newId) {
		replacements.put(oldId, newId);
	}
}
