package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.RunningApp.answer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/** The program started as main() does it, on the data files made from the sample data. */
class StartTest {

	@Test
	void opensItsWindowLoadsTheSampleRegionAndPlansADayByClicks() throws Exception {
		TourenplanerApp app = RunningApp.start("");
		JFrame wnd = TourenplanerApp.getMainWnd();
		assertTrue(wnd.isShowing());
		JMenuBar bar = wnd.getJMenuBar();
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < bar.getMenuCount(); i++)
			menus.add(bar.getMenu(i).getText());
		for (String key : new String[] { "MENU_MAP", "MENU_TOUR", "MENU_DAY", "MENU_AUSSCHNITT", "MENU_VIEW", "MENU_OUTPUT", "MENU_HELP" })
			assertTrue(menus.contains(TPStrings.get(key)), key);

		RunningApp.click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
		Landmark grimsel = TourenplanerEngine.getLoadedMaps().getLandmarkByID(101);
		Landmark realp = TourenplanerEngine.getLoadedMaps().getLandmarkByID(2000003);
		assertNotNull(grimsel, "sample region loaded");

		MapPanel panel = app.getMappanel();
		RunningApp.onEdt(() -> {
			panel.zoomTo(new Extent(new Position3D(8.3, 46.54), new Position3D(8.53, 46.62)));
			panel.paintImmediately(panel.getBounds());
		});
		RunningApp.clickOn(panel, grimsel, 0); // selects it
		RunningApp.clickOn(panel, grimsel, 0);
		answer(JOptionPane.YES_OPTION); // QUESTION_STARTTOUR
		RunningApp.clickOn(panel, realp, 0);
		RunningApp.idle();

		Day day = app.getCurrentTour().getCurrentday();
		List<TourItem> items = day.getTourItems();
		assertEquals(101, items.get(0).getLandmark().getId());
		assertEquals(2000003, items.get(items.size() - 1).getLandmark().getId());
		// routed over Gletsch and the Furka pass: 2.315 + 4.38 + 7.322 km
		assertEquals(14.017, day.getLength(), 0.01);
		assertTrue(items.stream().anyMatch(i -> i.getLandmark().getId() == 102), "over the Furka pass");
	}
}
