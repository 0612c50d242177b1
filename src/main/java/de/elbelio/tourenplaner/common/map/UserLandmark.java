package de.elbelio.tourenplaner.common.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Vorübergehender Punkt auf einem Pfad; der Pfad wird dort geteilt. Neue Punkte erhalten eine
 * vorläufige negative Id (Path.nextTemporaryID), damit sie sich untereinander unterscheiden.
 */
public class UserLandmark extends Landmark {

	public static final long serialVersionUID = 1L;

	public UserLandmark(double x, double y, double z) {
		super(x, y, z);
		setId(Path.nextTemporaryID());
	}

	/**
	 * Meldet die an diesem Punkt registrierten Pfade (Teilstücke bzw. gerade Verbindungen) an
	 * beiden Enden und in den geladenen Karten ab; geteilte Pfade gelten danach wieder als ganz.
	 */
	public void deregisterAllPeers() {
		List<Path> own = getPaths();
		if (own == null) {
			return;
		}
		MapList maps = MapList.getInstance();
		for (Path path : new ArrayList<Path>(own)) {
			Landmark other = path.getStartPoint() == this ? path.getEndPoint() : path.getStartPoint();
			if (other != null && other != this && other.getPaths() != null) {
				other.deregisterPath(path);
			}
			deregisterPath(path);
			path.detachFromSplit();
			if (maps != null) {
				for (Map map : maps.getMaplist()) {
					if (map.getPaths().contains(path)) {
						map.deletePath(path);
					}
				}
			}
		}
	}
}
