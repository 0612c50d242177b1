/*
 * Starts the program once with settings a former session would leave (window, last extent and
 * regions, tip of the day, English, OSM tile map) plus -classic. Ordered tests then share that one
 * program: the tip dialog, the restored session, settings overridden by arguments, the router data
 * update, unloading and loading maps, and quitting. Order matters because each test relies on
 * earlier state: test 5 plans a tour and unloads region 2, test 6 loads it again, and test 7 ends
 * the program.
 */
package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.RunningApp.answer;
import static de.elbelio.tourenplaner.client.RunningApp.click;
import static de.elbelio.tourenplaner.client.RunningApp.clickLater;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;

import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.jdesktop.swingx.JXTipOfTheDay;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A start on the data files with the settings a former session left (window, extent, regions),
 * tip of the day on, English as language setting and a tile map stored, started with -classic;
 * then the map data jobs and quitting.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartJobsTest {

	static TourenplanerApp app;

	@BeforeAll
	static void start() throws Exception {
		app = RunningApp.start("position.mainwnd=30 40 900 700\nstartup.showlastextent=true\n"
				+ "startup.lastextent=(8.2,46.4) - (8.7,46.7)\nstartup.loadlastregions=true\nstartup.lastregions=2\n"
				+ "startup.tipofday=true\nlanguage=en\nview.tilemap=OSM\n", "-classic");
	}

	/**
	 * Waits up to ten seconds for a showing dialog that contains the tip component.
	 */
	static JDialog tipDialog() throws Exception {
		return RunningApp.awaitDialog(d -> RunningApp.find(d, JXTipOfTheDay.class) != null);
	}

	@Test
	@Order(1)
	void tipOfTheDayAtStartAndFromTheHelpMenu() throws Exception {
		JDialog atStart = tipDialog();
		JXTipOfTheDay tips = RunningApp.find(atStart, JXTipOfTheDay.class);
		assertTrue(tips.getModel().getTipCount() > 1);
		assertNotNull(tips.getModel().getTipAt(tips.getCurrentTip()).getTip());
		RunningApp.onEdt(atStart::dispose);

		// clickLater is used because this menu opens the modal tip dialog, which would block
		// click's wait.
		clickLater("MENU_HELP", "MENU_HELP_TIPFODAY");
		JDialog fromMenu = tipDialog();
		RunningApp.onEdt(fromMenu::dispose);
	}

	@Test
	@Order(2)
	void restoresWindowExtentAndRegionsOfTheLastSession() throws Exception {
		assertEquals(new Rectangle(30, 40, 900, 700), TourenplanerApp.getMainWnd().getBounds());
		Extent extent = app.getMappanel().getExtent();
		// The stored extent (8.2,46.4)-(8.7,46.7) has its centre at (8.45, 46.55). The shown
		// extent can differ in shape, so only the centre within 0.02 and a width under one degree
		// are checked.
		assertEquals(8.45, (extent.getLl().getX() + extent.getUr().getX()) / 2, 0.02);
		assertEquals(46.55, (extent.getLl().getY() + extent.getUr().getY()) / 2, 0.02);
		assertTrue(extent.getUr().getX() - extent.getLl().getX() < 1, "zoomed in: " + extent);
		assertNotNull(TourenplanerEngine.getLoadedMaps().getMapByRegion(2));
		RunningApp.menuItem("MENU_AUSSCHNITT", "MENU_AUSSCHNITT_REGION", "Schweiz", "Gotthard-Grimsel");
	}

	@Test
	@Order(3)
	void classicArgumentAndForcedLanguageBeatTheSettings() {
		// The setting stored as OSM reads CLASSIC after a start with -classic. RunningApp also
		// passes -forcelang:de, so the first menu is German despite language=en.
		assertEquals("CLASSIC", UserSettings.getInstance().key_VIEW_TILEMAP.get());
		assertSame(app.getMappanel(), app.tabbedPane.getComponentAt(0));
		assertEquals("Karte", TourenplanerApp.getMainWnd().getJMenuBar().getMenu(0).getText());
	}

	@Test
	@Order(4)
	void routerDataUpdateNamesTheMissingFilesOfTheLoadedRegions() throws Exception {
		clickLater("MENU_MAP", "MENU_BROUTER_UPDATE");
		// The fresh application folder has no router files, so the message names the profile and
		// the segment file of loaded region 2.
		String missing = answer(JOptionPane.OK_OPTION);
		assertTrue(missing.contains("fastbike.brf") && missing.contains("E5_N45.rd5"), missing);

		Path brouter = RunningApp.appDir.resolve("brouter");
		Files.writeString(brouter.resolve("profiles2/fastbike.brf"), "---context:global\n");
		// Only the files' presence is examined: a one-line profile and 16 zero bytes are enough
		// for the second message to report one segment.
		Files.write(brouter.resolve("segments4/E5_N45.rd5"), new byte[16]);
		clickLater("MENU_MAP", "MENU_BROUTER_UPDATE");
		assertTrue(answer(JOptionPane.OK_OPTION).contains("(1 Segmente)"));
	}

	@Test
	@Order(5)
	void unloadAllAsksBeforeDroppingThePlannedTour() throws Exception {
		MapPanel panel = app.getMappanel();
		Landmark grimsel = TourenplanerEngine.getLoadedMaps().getLandmarkByID(101);
		// Two clicks on landmark 101 bring up the question whether to start a tour. Answering yes
		// plans one, so the reset below has a tour to drop.
		RunningApp.clickOn(panel, grimsel, 0);
		RunningApp.clickOn(panel, grimsel, 0);
		answer(JOptionPane.YES_OPTION); // QUESTION_STARTTOUR
		RunningApp.idle();
		assertFalse(app.getCurrentTour().isEmpty());

		// Both No and closing the dialog must keep region 2 and the tour.
		for (int refusal : new int[] { JOptionPane.NO_OPTION, JOptionPane.CLOSED_OPTION }) {
			clickLater("MENU_MAP", "MENU_MAP_RESET");
			assertEquals(TPStrings.get("MENU_TOUR_RESET_ASK"), answer(refusal));
			assertNotNull(TourenplanerEngine.getLoadedMaps().getMapByRegion(2));
			assertFalse(app.getCurrentTour().isEmpty());
		}

		clickLater("MENU_MAP", "MENU_MAP_RESET");
		answer(JOptionPane.YES_OPTION);
		assertNull(TourenplanerEngine.getLoadedMaps().getMapByRegion(2));
		assertTrue(app.getCurrentTour().isEmpty());
		// Once all maps are unloaded, the region submenu holds only the all-loaded entry.
		assertEquals(1, RunningApp.menuItem("MENU_AUSSCHNITT", "MENU_AUSSCHNITT_REGION", "MENU_AUSSCHNITT_ALLEGELADENEN").getParent()
				.getComponentCount(), "only 'all loaded' left in the region menu");
	}

	@Test
	@Order(6)
	void loadCountryLoadsAllItsRegions() throws Exception {
		// click waits for the handler, which asks nothing when loading a whole country.
		click("MENU_MAP", "Schweiz", "MENU_ALLREGIONS");
		assertEquals(14, TourenplanerEngine.getLoadedMaps().getMapByRegion(2).getLandmarks().size());
		RunningApp.menuItem("MENU_AUSSCHNITT", "MENU_AUSSCHNITT_REGION", "Schweiz", "Gotthard-Grimsel");
	}

	@Test
	@Order(7)
	void quitAsksAndClosingTheWindowStoresTheSession() throws Exception {
		JFrame wnd = TourenplanerApp.getMainWnd();
		clickLater("MENU_MAP", "MENU_MAP_EXIT");
		assertEquals(TPStrings.get("QUESTION_REALLYQUIT"), answer(JOptionPane.NO_OPTION));
		assertTrue(wnd.isShowing());

		// -1 stays only if System.exit is never reached.
		int[] exitStatus = { -1 };
		// checkPermission allows everything, and checkExit records the status and throws, so
		// System.exit does not end the JVM and the asserts below can run.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The window gets new bounds before closing, so the stored value must differ from the
			// start value 30 40 900 700.
			RunningApp.onEdt(() -> wnd.setBounds(50, 60, 1000, 720));
			try {
				RunningApp.onEdt(() -> wnd.dispatchEvent(new WindowEvent(wnd, WindowEvent.WINDOW_CLOSING)));
			} catch (java.lang.reflect.InvocationTargetException e) {
				assertTrue(e.getCause() instanceof SecurityException, e.toString());
			}
		} finally {
			// Removed in finally so a failed close does not leave exits blocked for the rest of
			// the JVM.
			System.setSecurityManager(null);
		}
		assertEquals(0, exitStatus[0]);
		Properties stored = new Properties();
		// Closing wrote the new window bounds, the loaded region 2 and a valid extent into
		// user.settings.
		stored.load(Files.newBufferedReader(RunningApp.appDir.resolve("user.settings")));
		assertEquals("50 60 1000 720", stored.getProperty("position.mainwnd"));
		assertEquals("2", stored.getProperty("startup.lastregions"));
		assertTrue(Extent.parse(stored.getProperty("startup.lastextent")).isValid());
	}
}
