package de.elbelio.tourenplaner.common.tour;

/**
 * Anteile der Autoren an der Länge einer Etappe.
 */
public class ContributionList {

	public ContributionList() {
	}

	public void addContribution(String author, double km) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/** Berechnet die Anteile bezogen auf die Gesamtlänge totalKm. */
	public void setPercentage(double totalKm) {
		throw new UnsupportedOperationException("TODO area 2");
	}
}
