/*
 * Starts the program and checks that the main window is showing and that its menu bar holds the
 * seven top menus by their translated labels. It then loads the Gotthard-Grimsel sample region
 * through the map menu and expects landmark 101 to be present.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;

/** The program started as main() does it, on the data files made from the sample data. */
class StartTest {

	@Test
	void opensItsWindowAndLoadsTheSampleRegion() throws Exception {
		RunningApp.start("");
		JFrame wnd = TourenplanerApp.getMainWnd();
		assertTrue(wnd.isShowing());
		JMenuBar bar = wnd.getJMenuBar();
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < bar.getMenuCount(); i++)
			menus.add(bar.getMenu(i).getText());
		// Labels are compared after the TPStrings lookup, so the check holds in whatever language
		// the program uses.
		for (String key : new String[] { "MENU_MAP", "MENU_TOUR", "MENU_DAY", "MENU_AUSSCHNITT", "MENU_VIEW", "MENU_OUTPUT", "MENU_HELP" })
			assertTrue(menus.contains(TPStrings.get(key)), key);

		RunningApp.click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
		assertNotNull(TourenplanerEngine.getLoadedMaps().getLandmarkByID(101), "sample region loaded");
	}
}
