package de.elbelio.tourenplaner.client.gui;

import java.awt.SplashScreen;

/**
 * Start screen. Nothing shows one; a JVM splash image (-splash:) is closed by disposeSplash.
 */
public class SplashWindow {

	/** Closes the splash screen; does nothing when none is shown. */
	public static void disposeSplash() {
		// getSplashScreen gives null when no splash image is shown (and in headless mode)
		try {
			SplashScreen splash = SplashScreen.getSplashScreen();
			if (splash != null && splash.isVisible()) {
				splash.close();
			}
		} catch (UnsupportedOperationException | IllegalStateException e) {
			// kein Splash-Bildschirm vorhanden
		}
	}
}
