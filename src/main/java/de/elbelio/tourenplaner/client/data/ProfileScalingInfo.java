package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.common.tour.Profile;

/**
 * Achsen-Skalierung (km-Bereich, minimale/maximale Hoehe) eines Profils, damit mehrere Profile
 * im selben Massstab gezeichnet werden koennen.
 */
public class ProfileScalingInfo {

	public ProfileScalingInfo(Profile profile, boolean b) {
		throw new UnsupportedOperationException("TODO area 3");
	}
}
