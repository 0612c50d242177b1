package de.elbelio.tourenplaner.common.util;

/**
 * Remembers whether any watched value was true.
 */
public class BoolWatcher {

	private boolean anyTrue;

	public BoolWatcher() {
	}

	/** Returns b; remembers when it is true. */
	public boolean watch(boolean b) {
		anyTrue |= b;
		return b;
	}

	public boolean anyTrue() {
		return anyTrue;
	}
}
