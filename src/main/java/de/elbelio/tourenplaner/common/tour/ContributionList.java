package de.elbelio.tourenplaner.common.tour;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Anteile der Autoren an der Länge einer Etappe.
 */
public class ContributionList {

	/** Kilometer je Autor, in der Reihenfolge des ersten Beitrags. */
	private final Map<String, Double> kilometers = new LinkedHashMap<String, Double>();
	/** Anteil in % je Autor, nach setPercentage. */
	private final Map<String, Double> percentages = new LinkedHashMap<String, Double>();

	public ContributionList() {
	}

	/** Rechnet km dem Autor zu; Wege ohne Autor zählen unter "". */
	public void addContribution(String author, double km) {
		String key = author == null ? "" : author;
		kilometers.merge(key, km, Double::sum);
	}

	/** Berechnet die Anteile bezogen auf die Gesamtlänge totalKm. */
	public void setPercentage(double totalKm) {
		percentages.clear();
		for (Map.Entry<String, Double> entry : kilometers.entrySet()) {
			percentages.put(entry.getKey(), totalKm > 0 ? entry.getValue() * 100.0 / totalKm : 0.0);
		}
	}

	/** Anteil des Autors in %, 0 ohne Beitrag. */
	public double getPercentage(String author) {
		return percentages.getOrDefault(author == null ? "" : author, 0.0);
	}
}
