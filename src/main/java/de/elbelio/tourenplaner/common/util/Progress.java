package de.elbelio.tourenplaner.common.util;

/**
 * Receives the progress of a job.
 */
@FunctionalInterface
public interface Progress {

	/** fraction from 0 to 1 */
	void progress(double fraction);
}
