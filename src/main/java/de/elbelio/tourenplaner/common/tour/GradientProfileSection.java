package de.elbelio.tourenplaner.common.tour;

/**
 * Abschnitt gleicher Steigung im Profil: Beginn und Ende in km, Steigung in %.
 */
public class GradientProfileSection {

	public double begin;
	public double end;
	public double gradient;

	public GradientProfileSection(double begin, double end, double gradient) {
		this.begin = begin;
		this.end = end;
		this.gradient = gradient;
	}

	public double getBegin() {
		return begin;
	}

	public double getEnd() {
		return end;
	}

	public double getGradient() {
		return gradient;
	}
}
