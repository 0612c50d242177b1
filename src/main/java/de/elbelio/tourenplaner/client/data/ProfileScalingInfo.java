package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.common.tour.Profile;

/**
 * Achsen-Skalierung (km-Bereich, minimale/maximale Hoehe) eines Profils, damit mehrere Profile
 * im selben Massstab gezeichnet werden koennen.
 */
public class ProfileScalingInfo {

	public final double minKm;
	public final double maxKm;
	public final double minHeight;
	public final double maxHeight;

	/**
	 * @param zeroAltitude die Hoehenachse beginnt bei 0 m statt bei der kleinsten Hoehe
	 */
	public ProfileScalingInfo(Profile profile, boolean zeroAltitude) {
		double kmMin = Double.MAX_VALUE, kmMax = -Double.MAX_VALUE;
		double hMin = Double.MAX_VALUE, hMax = -Double.MAX_VALUE;
		for (int i = 0; i < profile.getSize(); i++) {
			kmMin = Math.min(kmMin, profile.get(i).getDistance());
			kmMax = Math.max(kmMax, profile.get(i).getDistance());
			hMin = Math.min(hMin, profile.get(i).getHeight());
			hMax = Math.max(hMax, profile.get(i).getHeight());
		}
		if (profile.getSize() == 0) {
			kmMin = kmMax = hMin = hMax = 0;
		}
		if (zeroAltitude) {
			hMin = Math.min(0, hMin);
		}
		minKm = kmMin;
		// Ein leerer Bereich bekommt eine Mindestgroesse, damit die Skalierung nicht durch 0 teilt.
		maxKm = Math.max(kmMax, kmMin + 0.1);
		minHeight = hMin;
		maxHeight = Math.max(hMax, hMin + 10);
	}
}
