package de.elbelio.tourenplaner.common.tour;

/**
 * Wird nach jeder Änderung einer Etappe benachrichtigt.
 */
@FunctionalInterface
public interface DayListener {
	void onDayChange(Day day);
}
