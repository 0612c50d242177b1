package de.elbelio.tourenplaner.common.map;

/**
 * Vorübergehender Punkt auf einem Pfad; der Pfad wird dort geteilt. Neue Punkte haben die Id -1,
 * bis sie registriert werden.
 */
public class UserLandmark extends Landmark {

	public static final long serialVersionUID = 1L;

	public UserLandmark(double x, double y, double z) {
		super(x, y, z);
	}

	/**
	 * Meldet die an diesem Punkt registrierten Teilpfade ab.
	 */
	public void deregisterAllPeers() {
		throw new UnsupportedOperationException("TODO area 2");
	}
}
