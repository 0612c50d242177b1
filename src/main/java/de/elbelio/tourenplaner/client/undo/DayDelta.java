package de.elbelio.tourenplaner.client.undo;

/**
 * Eine Änderung an den TourItems einer Etappe, deren Wirkung Undo.observeDelta aufzeichnet.
 */
@FunctionalInterface
public interface DayDelta {
	void cause();
}
