package de.elbelio.tourenplaner.common.tour;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Höhenprofil (Entfernung/Höhe) einer Etappe oder Tour.
 */
public class Profile {

	private Day day = null;
	private final List<ProfilePoint> points = new ArrayList<ProfilePoint>();

	public Profile() {
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public void reset() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/** Hängt das Profil der Etappe ab offset km an. */
	public void addDay(Day day, int offset) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/** Hängt das Profil des Pfads in Fahrtrichtung ab from an, ab offsetKm. */
	public void addPath(Path path, Landmark from, double offsetKm, boolean bFlag) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/** [0] SQZ, [1] QD-Härte. */
	public double[] calculateSQZ() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public List<GradientProfileSection> getGradientProfile(double scale, boolean bFlag) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public int getSize() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public ProfilePoint get(int idx) {
		throw new UnsupportedOperationException("TODO area 2");
	}
}
