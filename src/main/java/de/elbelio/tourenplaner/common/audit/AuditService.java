package de.elbelio.tourenplaner.common.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timing statistics (ms) per collector, dumped to the log; checkpoints split a collector's series.
 */
public class AuditService {

	private static final Logger LOG = LoggerFactory.getLogger(AuditService.class);

	private static final AuditService instance = new AuditService();

	/** Statistics of one part of a collector's values: from the start or from a checkpoint. */
	private static final class Series {
		final String label;
		long count;
		double sum;
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;

		Series(String label) {
			this.label = label;
		}

		void add(double value) {
			count++;
			sum += value;
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
	}

	/** Series of each collector by name, the newest last. */
	private final Map<String, List<Series>> collectors = new TreeMap<>();

	private AuditService() {
	}

	/** Starts with no statistics. */
	public static void init() {
		synchronized (instance) {
			instance.collectors.clear();
		}
		LOG.debug("AuditService started");
	}

	public static AuditService getInstance() {
		return instance;
	}

	public synchronized void addInformation(String collector, double value, Object extra) {
		List<Series> series = series(collector);
		series.get(series.size() - 1).add(value);
	}

	/** Dumps one collector, or all for null. */
	public synchronized void dump(String collector) {
		for (Map.Entry<String, List<Series>> e : collectors.entrySet()) {
			if (collector != null && !collector.equals(e.getKey()))
				continue;
			for (Series s : e.getValue()) {
				if (s.count == 0) {
					LOG.info("Audit {} [{}]: keine Werte", e.getKey(), s.label);
				} else {
					LOG.info(String.format("Audit %s [%s]: n=%d, Summe=%.1f ms, Mittel=%.1f ms, Min=%.1f ms, Max=%.1f ms",
							e.getKey(), s.label, s.count, s.sum, s.sum / s.count, s.min, s.max));
				}
			}
		}
	}

	/** Values from now on count in a new series named label. */
	public synchronized void addCheckpoint(String collector, String label) {
		series(collector).add(new Series(label));
	}

	/** Names of all collectors that got values or checkpoints, sorted. */
	public synchronized List<String> listCollectors() {
		return new ArrayList<>(collectors.keySet());
	}

	private List<Series> series(String collector) {
		return collectors.computeIfAbsent(collector, c -> {
			List<Series> list = new ArrayList<>();
			list.add(new Series("Start"));
			return list;
		});
	}
}
