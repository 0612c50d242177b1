package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.Path;

/**
 * Vergleicht zwei Staende einer Region.
 */
public class GMTileSynchronizer {

	/**
	 * Neue, geaenderte und entfernte Pfade und Landmarks kommen in die Ergebnis-Map; entfernte in
	 * ihrer alten Form, da auch ihre Kacheln neu erzeugt werden muessen. ref oder neu darf null
	 * sein.
	 *
	 * @return Map mit den Pfaden und Landmarks, die sich zwischen ref und neu geaendert haben
	 */
	public static Map compareMaps(Map ref, Map neu) {
		Map changed = new Map();
		if (neu != null) {
			changed.setRegion(neu.getRegion());
		} else if (ref != null) {
			changed.setRegion(ref.getRegion());
		}
		if (neu != null) {
			for (Path path : neu.getPaths()) {
				Path old = ref == null ? null : ref.getPathByID(path.getId());
				if (old == null || old.getState() != path.getState() || !old.getPoints().equals(path.getPoints())) {
					changed.addPath(path);
				}
			}
			for (Landmark mark : neu.getLandmarks()) {
				Landmark old = ref == null ? null : ref.getLandmarkByID(mark.getId());
				if (old == null || old.isChanged(mark)) {
					changed.addLandmark(mark);
				}
			}
		}
		if (ref != null) {
			for (Path path : ref.getPaths()) {
				if (neu == null || neu.getPathByID(path.getId()) == null) {
					changed.addPath(path);
				}
			}
			for (Landmark mark : ref.getLandmarks()) {
				if (neu == null || neu.getLandmarkByID(mark.getId()) == null) {
					changed.addLandmark(mark);
				}
			}
		}
		return changed;
	}
}
