package de.elbelio.tourenplaner.client.gui;

import java.awt.event.ActionEvent;

/**
 * Action of a menu item or button: called with the event, the argument given when the item was
 * built and the uuid of the item's WithArg.
 */
@FunctionalInterface
public interface UiClick {

	void onClick(ActionEvent event, String arg, String uuid);

	default WithArg withArg(String arg) {
		throw new UnsupportedOperationException("TODO area 1");
	}

	/** A UiClick with its argument; every instance has its own uuid. */
	public static final class WithArg {
		public final UiClick click;
		public final String arg;
		private final String uuid;

		public WithArg(UiClick click, String arg) {
			throw new UnsupportedOperationException("TODO area 1");
		}

		/** Click that runs r and ignores its arguments. */
		public WithArg(Runnable r) {
			throw new UnsupportedOperationException("TODO area 1");
		}

		public String getUuid() {
			return uuid;
		}
	}
}
