package de.elbelio.tourenplaner.common.audit;

import java.util.List;

/**
 * Timing statistics (ms) per collector, dumped to the log; checkpoints split a collector's series.
 */
public class AuditService {

	private static final AuditService instance = new AuditService();

	private AuditService() {
	}

	public static void init() {
		throw new UnsupportedOperationException("TODO area 1");
	}

	public static AuditService getInstance() {
		return instance;
	}

	public void addInformation(String collector, double value, Object extra) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	/** Dumps one collector, or all for null. */
	public void dump(String collector) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	public void addCheckpoint(String collector, String label) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	public List<String> listCollectors() {
		throw new UnsupportedOperationException("TODO area 1");
	}
}
