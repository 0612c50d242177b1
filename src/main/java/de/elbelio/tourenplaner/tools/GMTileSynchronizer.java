package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Map;

/**
 * Vergleicht zwei Staende einer Region.
 */
public class GMTileSynchronizer {

	/**
	 * @return Map mit den Pfaden und Landmarks, die sich zwischen ref und neu geaendert haben
	 */
	public static Map compareMaps(Map ref, Map neu) {
		throw new UnsupportedOperationException("TODO area 4");
	}
}
