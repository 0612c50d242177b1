package de.elbelio.tourenplaner.client.gui;

/**
 * Start screen. Nothing shows one; a JVM splash image (-splash:) is closed by disposeSplash.
 */
public class SplashWindow {

	/** Closes the splash screen; does nothing when none is shown. */
	public static void disposeSplash() {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
