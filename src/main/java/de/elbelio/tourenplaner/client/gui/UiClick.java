package de.elbelio.tourenplaner.client.gui;

import java.awt.event.ActionEvent;
import java.util.UUID;

/**
 * Action of a menu item or button: called with the event, the argument given when the item was
 * built and the uuid of the item's WithArg.
 */
@FunctionalInterface
public interface UiClick {

	void onClick(ActionEvent event, String arg, String uuid);

	default WithArg withArg(String arg) {
		return new WithArg(this, arg);
	}

	/** A UiClick with its argument; every instance has its own uuid. */
	public static final class WithArg {
		public final UiClick click;
		public final String arg;
		private final String uuid;

		public WithArg(UiClick click, String arg) {
			this.click = click;
			this.arg = arg;
			this.uuid = UUID.randomUUID().toString();
		}

		/** Click that runs r and ignores its arguments. */
		public WithArg(Runnable r) {
			this((event, arg, uuid) -> r.run(), null);
		}

		public String getUuid() {
			return uuid;
		}
	}
}
