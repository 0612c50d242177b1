/*
 * Drives the running app in guide mode through the Feedback menu against a local TourServer, which
 * records each received feedback as one line in feedback.txt. The tests run in @Order and build on
 * each other: order 1 logs in, order 2 makes Realp the current place and gives consent, and orders
 * 3 and 4 leave road 5 selected for the later orders. Order 8 reloads the map to check that the
 * sent values were kept. Each check compares the last recorded line, without its time field, with
 * the changed map object.
 */
package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.RunningApp.answer;
import static de.elbelio.tourenplaner.client.RunningApp.awaitDialog;
import static de.elbelio.tourenplaner.client.RunningApp.click;
import static de.elbelio.tourenplaner.client.RunningApp.clickLater;
import static de.elbelio.tourenplaner.client.RunningApp.clickOn;
import static de.elbelio.tourenplaner.client.RunningApp.find;
import static de.elbelio.tourenplaner.client.RunningApp.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.gui.FeedbackAgreementDialog;
import de.elbelio.tourenplaner.client.gui.FeedbackDialog;
import de.elbelio.tourenplaner.client.gui.LoginDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.dialog.OneWaySelectDialog;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.TourServer;

/**
 * The feedback menu in guide mode on the data files: log in at the login stand-in, then each
 * feedback reaches the feedback stand-in and changes the loaded map.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FeedbackJobsTest {

	@TempDir
	static File dir;

	/**
	 * The server, the recorded file, the app and its map panel are static, so all ordered tests
	 * share one session.
	 */
	static TourServer server;
	static File feedback;
	static TourenplanerApp app;
	static MapPanel panel;

	@BeforeAll
	static void start() throws Exception {
		File users = new File(dir, "users.txt");
		Files.writeString(users.toPath(), "anna:geheim:4711\n");
		feedback = new File(dir, "feedback.txt");
		server = new TourServer(dir, users, feedback);
		server.start(0);
		// The app gets a properties text that points its HTTP proxy at the server, so every
		// feedback request reaches it.
		app = RunningApp.start("http.proxy.host=localhost\nhttp.proxy.port=" + server.getPort() + "\n", "-guide");
		click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
		panel = app.getMappanel();
		// Zooms to the pass area and paints at once on the EDT, so the later clicks by coordinate
		// fall on the roads shown.
		RunningApp.onEdt(() -> {
			panel.zoomTo(new Extent(new Position3D(8.3, 46.54), new Position3D(8.53, 46.62)));
			panel.paintImmediately(panel.getBounds());
		});
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** The last request the feedback stand-in recorded, without its time. */
	static String lastFeedback() throws Exception {
		List<String> lines = Files.readAllLines(feedback.toPath());
		String line = lines.get(lines.size() - 1);
		// Drops everything up to and including the first tab, so "time\t4711\tORT..." becomes
		// "4711\tORT..."; a line without a tab comes back whole, because indexOf gives -1.
		return line.substring(line.indexOf('\t') + 1);
	}

	static Path2 path(long id) {
		// The cast gives access to state, ferry, forbidden, one-way and routing exclusion, which
		// the tests read.
		return (Path2) TourenplanerEngine.getLoadedMaps().getPathByID(id);
	}

	/** Shift+Alt click on the road: selects it (with Ctrl: adds it). */
	static void selectPath(double x, double y, int more) throws Exception {
		// Shift+Alt selects the road under the given map position; an extra mask such as Ctrl adds
		// it to the selection.
		clickOn(panel, new Ort(x, y, 0), InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK | more);
		RunningApp.idle();
	}

	static void logIn(String password, boolean stay) throws Exception {
		JDialog login = awaitDialog(d -> d instanceof LoginDialog);
		RunningApp.onEdt(() -> {
			// JPasswordField extends JTextField, so the filter is needed to get the user name
			// field and not the password field.
			find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText("anna");
			find(login, JPasswordField.class).setText(password);
			// The checkbox decides whether the login is kept; order 1 checks for login.properties
			// after a login with it set.
			find(login, JCheckBox.class).setSelected(stay);
		});
		press(login, "MENU_FEEDBACK_LOGIN");
	}

	@Test
	@Order(1)
	void logsInAtTheLoginServerAfterARefusedPassword() throws Exception {
		// clickLater, because the menu opens a modal login dialog that would block; logIn waits
		// for the dialog instead.
		clickLater("MENU_FEEDBACK", "MENU_FEEDBACK_LOGIN");
		logIn("falsch", false);
		// The refused pair shows this message; after OK the login dialog appears again for the
		// second try.
		assertEquals(TPStrings.get("ERROR_FEEDBACK_LOGIN"), answer(JOptionPane.OK_OPTION));
		logIn("geheim", true);
		RunningApp.idle();
		assertTrue(app.isLoggedIn());
		// The id is the third field of the account line written to users.txt.
		assertEquals(4711L, app.getElbelioId());
		assertTrue(TourenplanerApp.getMainWnd().getTitle().endsWith(" - anna"));
		assertTrue(RunningApp.appDir.resolve("login.properties").toFile().exists(), "login kept");
		RunningApp.menuItem("MENU_FEEDBACK", "MENU_FEEDBACK_LOGOUT");
	}

	@Test
	@Order(2)
	void sendsThePlaceSizeAfterConsentAndShowsIt() throws Exception {
		Landmark realp = TourenplanerEngine.getLoadedMaps().getLandmarkByID(2000003);
		// Clicking the landmark makes it the current place, which the size, not-split and height
		// feedback below use.
		clickOn(panel, realp, 0);
		clickLater("MENU_FEEDBACK", "MENU_FEEDBACK_PLACE_SIZE", "MENU_FEEDBACK_PLACE_SIZE_7");
		// The first place-size feedback asks for consent; only after agreeing is anything sent.
		press(awaitDialog(d -> d instanceof FeedbackAgreementDialog), "Zustimmen");
		RunningApp.idle();
		// A recorded line holds user id, object kind, object id, mode and value, separated by
		// tabs.
		assertEquals("4711\tORT\t2000003\tORTSIZE\t7", lastFeedback());
		assertEquals(7, realp.getSize());
		click("MENU_FEEDBACK", "MENU_FEEDBACK_PLACE_SIZE", "MENU_FEEDBACK_PLACE_SIZE_5"); // consent holds 28 days
		assertEquals(5, realp.getSize());
		// Both switches are toggled through the menu and read back from the draw settings.
		click("MENU_FEEDBACK", "MENU_FEEDBACK_PLACE_SIZE", "MENU_FEEDBACK_PLACE_SIZE_SHOW");
		click("MENU_FEEDBACK", "MENU_FEEDBACK_PLACE_SIZE", "MENU_FEEDBACK_PLACE_SIZE_MARKNOTSET");
		assertTrue(app.uiState.drawsettings.getShowOrtSize());
		assertTrue(app.uiState.drawsettings.isMarkNotclassifiedLandmarks());
	}

	@Test
	@Order(3)
	void sendsTheRoadStateOfTheSelectedRoads() throws Exception {
		selectPath(8.45258, 46.5868, 0);
		selectPath(8.39134, 46.56468, InputEvent.CTRL_DOWN_MASK);
		// The list keeps selection order: road 5 first, then road 4, added with Ctrl.
		assertEquals(List.of(path(5), path(4)), app.uiState.getSelectedPaths());
		click("MENU_FEEDBACK", "MENU_FEEDBACK_SETPATH_STATE", TPStrings.get("PATH_STATE_40") + " (F4)");
		// The last recorded line is for road 4, the road added last, while both roads change state
		// locally.
		assertEquals("4711\tPFAD\t4\tPATHSTATE\t40", lastFeedback());
		assertEquals(40, path(5).getState());
		assertEquals(40, path(4).getState());
	}

	@Test
	@Order(4)
	void marksOneRoadAsFerryOneWayAndForbiddenButNotTwo() throws Exception {
		// Counts the lines first, so the refused action below can be shown to send nothing.
		long sent = Files.readAllLines(feedback.toPath()).size();
		clickLater("MENU_FEEDBACK", "MENU_FEEDBACK_MARKPATH", "PATH_TYPE_FERRY");
		// Both roads are still selected from order 3, so marking a ferry is refused.
		assertEquals(TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), answer(JOptionPane.OK_OPTION));
		assertEquals(sent, Files.readAllLines(feedback.toPath()).size());

		// A click without Ctrl replaces the selection, leaving road 5 alone.
		selectPath(8.45258, 46.5868, 0);
		click("MENU_FEEDBACK", "MENU_FEEDBACK_MARKPATH", "PATH_TYPE_FERRY");
		assertEquals("4711\tPFAD\t5\tPATH_FERRY\t1", lastFeedback());
		assertEquals(1, path(5).getFerry());
		click("MENU_FEEDBACK", "MENU_FEEDBACK_MARKPATH", "PATH_MARK_FORBIDDEN");
		assertEquals("4711\tPFAD\t5\tPATH_FORBIDDEN\t1", lastFeedback());
		assertEquals(1, path(5).getForbidden());
		clickLater("MENU_FEEDBACK", "MENU_FEEDBACK_MARKPATH", "PATH_MARK_ONEWAY");
		JDialog oneway = awaitDialog(d -> d instanceof OneWaySelectDialog);
		// The direction is chosen by the radio button whose text starts with the place name; it is
		// sent as value 2.
		RunningApp.onEdt(() -> find(oneway, JRadioButton.class, b -> b.getText().startsWith("Realp")).setSelected(true));
		press(oneway, "OK");
		RunningApp.idle();
		assertEquals("4711\tPFAD\t5\tPATH_ONEWAY\t2", lastFeedback());
		assertEquals(2, path(5).getOneWay());
	}

	@Test
	@Order(5)
	void reportsARoadNotSplitAtThePlace() throws Exception {
		// Realp is still the current place (order 2), road 5 the selected road
		click("MENU_FEEDBACK", "MENU_FEEDBACK_PATH_ERROR", "PATH_ERROR_NOTSPLIT");
		// For this mode the value is the id of the current place.
		assertEquals("4711\tPFAD\t5\tPATHNOTSPLIT\t2000003", lastFeedback());
	}

	@Test
	@Order(6)
	void excludesTheRoadFromRoutingAndBack() throws Exception {
		// These two menu entries are found by their German label, not by a text key.
		click("MENU_FEEDBACK", "Weg vom Routing ausschliessen");
		assertEquals("4711\tPFAD\t5\tPATH_EXCLUDEFROMROUTING\t1", lastFeedback());
		assertTrue(path(5).excludeFromRouting());
		click("MENU_FEEDBACK", "Weg nicht mehr vom Routing ausschliessen");
		assertEquals("4711\tPFAD\t5\tPATH_EXCLUDEFROMROUTING\t0", lastFeedback());
		assertFalse(path(5).excludeFromRouting());
	}

	/** The place height handler, which no menu reaches, called once as a menu would. */
	@Test
	@Order(7)
	void placeHeightThatNoMenuReachesIsSent() throws Exception {
		// invokeLater, because the handler opens a modal dialog that is filled in and pressed
		// below.
		SwingUtilities.invokeLater(() -> app.onFeedbackSetOrtsHoehe(null, null, null));
		JDialog dialog = awaitDialog(d -> d instanceof FeedbackDialog);
		RunningApp.onEdt(() -> {
			find(dialog, JTextField.class).setText("1540");
			// The comment box is the text component that is not a JTextField.
			find(dialog, JTextComponent.class, t -> !(t instanceof JTextField)).setText("Karte");
		});
		press(dialog, "Senden");
		RunningApp.idle();
		// Height and comment go out in one value, joined by "]_[".
		assertEquals("4711\tORT\t2000003\tORTHOEHE\t1540]_[Karte", lastFeedback());
		assertEquals(1540, TourenplanerEngine.getLoadedMaps().getLandmarkByID(2000003).getAltitude(), 0.1);
	}

	@Test
	@Order(8)
	void sentFeedbackStaysOnTheReloadedMap() throws Exception {
		clickLater("MENU_MAP", "MENU_MAP_RESET");
		// Resetting asks for confirmation only while a tour is planned.
		if (!app.getCurrentTour().isEmpty())
			answer(JOptionPane.YES_OPTION);
		RunningApp.idle();
		click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
		Landmark realp = TourenplanerEngine.getLoadedMaps().getLandmarkByID(2000003);
		// Size 5 comes from the second size feedback and 1540 from order 7.
		assertEquals(5, realp.getSize());
		assertEquals(1540, realp.getAltitude(), 0.1);
		Path2 road = path(5);
		// State 40, ferry, forbidden and one-way 2 are compared together; routing exclusion is
		// false because order 6 switched it back.
		assertEquals(List.of(40, 1, 1, 2), List.of(road.getState(), (int) road.getFerry(), (int) road.getForbidden(), (int) road.getOneWay()));
		assertFalse(road.excludeFromRouting());
	}

	@Test
	@Order(9)
	void logsOut() throws Exception {
		click("MENU_FEEDBACK", "MENU_FEEDBACK_LOGOUT");
		assertFalse(app.isLoggedIn());
		// Logging out removes the kept login file again.
		assertFalse(RunningApp.appDir.resolve("login.properties").toFile().exists());
		RunningApp.menuItem("MENU_FEEDBACK", "MENU_FEEDBACK_LOGIN");
		assertFalse(TourenplanerApp.getMainWnd().getTitle().contains("anna"));
	}
}
