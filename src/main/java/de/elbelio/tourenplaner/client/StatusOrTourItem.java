package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.common.tour.TourItem;

/**
 * Ergebnis eines Einfügens in eine Etappe: das neue TourItem (Status OK) oder ein Fehlerstatus.
 */
public interface StatusOrTourItem {

	enum InsertStatus {
		OK, NOCURRENT, CURRENT_NOT_IN_PATH, NOPATH, NONEXTPATH, NOPREVIOUSPATH, NOPATHITEMSELECTED;

		/** Ergebnis ohne TourItem, dessen status() diese Konstante ist. */
		public final StatusOrTourItem failSingleton = new StatusOrTourItem() {
			@Override
			public InsertStatus status() {
				return InsertStatus.this;
			}

			@Override
			public TourItem asTourItem() {
				return null;
			}

			@Override
			public String toString() {
				return InsertStatus.this.name();
			}
		};
	}

	InsertStatus status();

	/** Das TourItem, <code>null</code> bei Fehlern. */
	TourItem asTourItem();

	default boolean is(InsertStatus s) {
		return status() == s;
	}
}
