package de.elbelio.tourenplaner.common.tour;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Anteile der Autoren an der Länge einer Etappe.
 */
public class ContributionList {

	/** Kilometer je Autor, in der Reihenfolge des ersten Beitrags. */
	private final Map<String, Double> kilometers = new LinkedHashMap<String, Double>();

	public ContributionList() {
	}

	/** Rechnet km dem Autor zu; Wege ohne Autor zählen unter "". */
	public void addContribution(String author, double km) {
		String key = author == null ? "" : author;
		kilometers.merge(key, km, Double::sum);
	}

	public void setPercentage(double totalKm) {
	}
}
