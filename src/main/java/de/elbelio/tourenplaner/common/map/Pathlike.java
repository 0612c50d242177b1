package de.elbelio.tourenplaner.common.map;

/**
 * Was eine Etappe von einem Weg braucht; implementiert von {@link Path}.
 */
public interface Pathlike {

	/**
	 * Der Pfad, den das erste TourItem einer Etappe trägt (wie {@link Path#dummyPathForStartTourItem(Landmark)}).
	 */
	static Path dummyPathForStartTourItem(Landmark start) {
		return Path.dummyPathForStartTourItem(start);
	}
}
