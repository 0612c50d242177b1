/*
 * Drives the running program through the Info, Options, Help and Administration menus in admin
 * mode and checks what each job leaves behind: text appended to the file RunningApp.OPENED,
 * clipboard contents, dialog contents and stored UserSettings values. start() launches one program
 * for all tests and points its proxy at a port that was just freed, so the update check at start
 * cannot connect. It then loads the Gotthard-Grimsel map. The tests share app, settings, panel and
 * the current day, and they run in @Order order, so copiesErrorInfoShowsAboutAndOnlineHelp runs
 * first even though it is last in the class. The helpers select, selectPathAt and clickAt zoom the
 * panel to one fixed extent first, so that map positions turn into the same screen points every
 * time.
 */
package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.RunningApp.answer;
import static de.elbelio.tourenplaner.client.RunningApp.awaitDialog;
import static de.elbelio.tourenplaner.client.RunningApp.click;
import static de.elbelio.tourenplaner.client.RunningApp.clickLater;
import static de.elbelio.tourenplaner.client.RunningApp.clickOn;
import static de.elbelio.tourenplaner.client.RunningApp.find;
import static de.elbelio.tourenplaner.client.RunningApp.idle;
import static de.elbelio.tourenplaner.client.RunningApp.menuItem;
import static de.elbelio.tourenplaner.client.RunningApp.onEdt;
import static de.elbelio.tourenplaner.client.RunningApp.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.gui.AboutDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.PathInfoDialog;
import de.elbelio.tourenplaner.client.gui.SpeedOptionDialog;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileEditDialog;
import de.elbelio.tourenplaner.client.gui.options.DirectoryOptionsDialog;
import de.elbelio.tourenplaner.client.gui.options.StartOptionsDialog;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * Jobs of the menus Info, Options and Help, in admin mode; the update check
 * at start finds no server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class InfoOptionsJobsTest {

	/**
	 * Set once in start() and shared by every test; settings is the same UserSettings instance the
	 * program writes when a dialog or menu item stores an option.
	 */
	static TourenplanerApp app;
	static UserSettings settings;
	static MapPanel panel;

	@BeforeAll
	static void start() throws Exception {
		// Binding port 0 gets a free port from the system, and the socket is closed at once. The
		// proxy port handed to the program is therefore one that this socket no longer holds, and
		// the error info checked in the Order 1 test must contain a ConnectException.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// The first argument is settings text with one key=value per line, and "-admin" starts the
		// program in admin mode.
		app = RunningApp.start("update.interval=0\nhttp.proxy.host=localhost\nhttp.proxy.port=" + closed + "\n", "-admin");
		settings = UserSettings.getInstance();
		panel = app.getMappanel();
		// Menu steps are given as text keys or as the literal texts of entries; here the last two
		// are map names.
		click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
	}

	static Landmark landmark(long id) {
		return TourenplanerEngine.getLoadedMaps().getLandmarkByID(id);
	}

	/**
	 * Repaints at once after zooming, so that userToScreen and clicks computed right after it use
	 * the new view and not the previous one.
	 */
	static void zoom() throws Exception {
		onEdt(() -> {
			panel.zoomTo(new Extent(new Position3D(8.3, 46.54), new Position3D(8.53, 46.74)));
			panel.paintImmediately(panel.getBounds());
		});
	}

	/** Makes the landmark the current one by a click; the first time declines to start the tour. */
	static void select(Landmark mark) throws Exception {
		Day day = app.getCurrentTour().getCurrentday();
		// Computed before the click because the click changes the current landmark. The tour-start
		// question is expected only when asking is enabled, the day has no tour items and a
		// landmark is already current.
		boolean asks = app.getAskForTourStart() && day.getTourItems().isEmpty() && day.getCurrentLandmark() != null;
		zoom();
		clickOn(panel, mark, 0);
		// Answering NO keeps the day empty, so later calls only move the current landmark; the
		// first select in the run typically meets no current landmark and gets no question.
		if (asks)
			answer(JOptionPane.NO_OPTION); // QUESTION_STARTTOUR
		idle();
		assertEquals(mark, day.getCurrentLandmark());
	}

	/**
	 * The screen point is computed on the calling thread from the current view, so callers zoom
	 * first. The click event is posted to the EDT with the given modifiers, click count 1 and
	 * BUTTON1, and idle() then waits for it to be handled.
	 */
	static void clickAt(double x, double y, int modifiers) throws Exception {
		Point2D.Double pos = panel.userToScreen(new Position3D(x, y));
		long now = System.currentTimeMillis();
		SwingUtilities.invokeLater(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, now, modifiers,
				(int) Math.round(pos.x), (int) Math.round(pos.y), 1, false, MouseEvent.BUTTON1)));
		idle();
	}

	/** Shift+Alt click (path selection) at the position, with Ctrl to add to the selection. */
	static void selectPathAt(double x, double y, boolean add) throws Exception {
		zoom();
		// With add set, the mask is Shift|Alt|Ctrl, which adds the path under the point to the
		// selection instead of replacing it.
		clickAt(x, y, InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK | (add ? InputEvent.CTRL_DOWN_MASK : 0));
	}

	/**
	 * A Runnable that may throw checked exceptions, so lambdas calling click or onEdt can be
	 * passed to opened.
	 */
	interface Action {
		void run() throws Exception;
	}

	/** Runs the action and returns what the opener stand-in was asked to open meanwhile. */
	static String opened(Action action) throws Exception {
		// Only text appended after this size counts, so URLs opened by earlier tests are ignored.
		// For example, a 40-byte file that grows to 95 bytes yields the last 55 characters; a
		// missing file counts as size 0.
		long before = Files.exists(RunningApp.OPENED) ? Files.size(RunningApp.OPENED) : 0;
		action.run();
		String text = "";
		// Polls every 50 ms, at most 100 times (about 5 s), until something has been appended. On
		// timeout it returns "", and the callers' contains checks then fail.
		for (int i = 0; i < 100 && text.isEmpty(); i++) {
			Thread.sleep(50);
			if (Files.exists(RunningApp.OPENED) && Files.size(RunningApp.OPENED) > before)
				text = new String(Files.readAllBytes(RunningApp.OPENED)).substring((int) before);
		}
		return text;
	}

	static String clipboard() throws Exception {
		// Reads the system clipboard as a string; this throws if the clipboard holds no string.
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	@Test
	@Order(2)
	void opensPortalForumAndForumSearch() throws Exception {
		// Each opened URL is followed by a newline, so a match that includes the trailing \n also
		// proves the URL ends there.
		assertTrue(opened(() -> click("MENU_INFO", "MENU_INFO_ELBELIO")).contains("http://www.pass-portal.example\n"));
		assertTrue(opened(() -> click("MENU_INFO", "MENU_INFO_ELBELIO_SHOWFORUM")).contains("http://www.pass-portal.example/Forum/Diskussion.shtml"));
		// The forum search needs a current landmark, and its name becomes the search term.
		select(landmark(101));
		assertTrue(opened(() -> click("MENU_INFO", "MENU_INFO_ELBELIO_SEARCHFORUM"))
				.contains("http://www.pass-portal.example/Forum/Diskussion.php?DiskAktion=Suche&Nachricht=Grimsel\n"));
	}

	@Test
	@Order(3)
	void opensDescriptionsAndPictures() throws Exception {
		select(landmark(101));
		assertTrue(opened(() -> click("MENU_INFO", "MENU_INFO_ELBELIO_SHOWDESCRIPTION")).contains("http://www.pass-portal.example/Paesse.pl?PassID=101\n"));
		assertTrue(opened(() -> click("MENU_INFO", "MENU_INFO_ELBELIO_SHOWPICTURES")).contains("http://www.pass-portal.example/Bilder.pl?PassID=101\n"));
		select(landmark(103));
		// clickLater does not wait, because the job shows a modal message; answer closes that
		// message with OK and returns its text.
		clickLater("MENU_INFO", "MENU_INFO_ELBELIO_SHOWPICTURES");
		assertEquals(TPStrings.get("MSG_NOPICTURES", "Sustenpass"), answer(JOptionPane.OK_OPTION));
		// For this place landmark, the description job reports that descriptions exist only for
		// other landmarks.
		select(landmark(2000003));
		clickLater("MENU_INFO", "MENU_INFO_ELBELIO_SHOWDESCRIPTION");
		assertEquals(TPStrings.get("MSG_NODESCRIPTION_FOR_PLACES"), answer(JOptionPane.OK_OPTION));

		// a click on the hotel in Andermatt
		onEdt(() -> {
			// A tighter extent around Andermatt than zoom() uses, so that a plain click at the
			// hotel's position hits the hotel symbol and makes it the lasthotel.
			panel.zoomTo(new Extent(new Position3D(8.585, 46.628), new Position3D(8.605, 46.642)));
			panel.paintImmediately(panel.getBounds());
		});
		clickAt(8.5945, 46.635, 0);
		assertEquals(501, app.uiState.getLasthotel().getId());
		assertTrue(opened(() -> click("MENU_INFO", "MENU_INFO_ELBELIO_SHOWDESCRIPTION")).contains("http://www.pass-portal.example/Hotels/Hotels.pl?ID=501\n"));
		// Sets lasthotel back to null, as it was before the click.
		app.uiState.setLasthotel(null);
	}

	@Test
	@Order(4)
	void looksUpTheLandmarkOnTheWeb() throws Exception {
		select(landmark(101));
		// The search query is the landmark's name.
		assertTrue(opened(() -> click("MENU_INFO", "MENU_INFO_GOOGLE_SEARCH")).contains("http://www.google.de/search?q=Grimselpass\n"));
		// the data files keep coordinates as float
		assertTrue(opened(() -> click("MENU_INFO", "MENU_INFO_GOOGLE_MAPS"))
				.matches("(?s).*http://maps\\.google\\.de/maps\\?spn=0\\.05,0\\.05&ll=46\\.5614\\d*,8\\.3336\\d*\n.*"));
		// (?s) lets .* run across the newlines of the appended text, so the URL may be anywhere in
		// it.
		assertTrue(opened(() -> click("MENU_INFO", "MENU_INFO_YAHOO_MAPS"))
				.matches("(?s).*http://maps\\.yahoo\\.com/broadband/\\?mvt=m&mag=6&lat=46\\.5614\\d*&lon=8\\.3336\\d*\n.*"));
		// This entry is found by its literal text, not by a key. For a pass it only shows an
		// error; the place selected next gets a URL with the place name.
		clickLater("MENU_INFO", "Anzeige in ViaMichelin");
		assertEquals(TPStrings.get("ERROR_VIAMICHELIN_ONLYPLACES"), answer(JOptionPane.OK_OPTION));
		select(landmark(2000003));
		assertTrue(opened(() -> click("MENU_INFO", "Anzeige in ViaMichelin"))
				.contains("http://www.viamichelin.com/viamichelin/deu/dyn/controller/mapPerformPage?strLocation=Realp\n"));
	}

	@Test
	@Order(5)
	void showsTheLandmarkInGoogleEarth() throws Exception {
		select(landmark(101));
		// The job writes a KML file and hands its path to the opener; trim drops the trailing
		// newline so the path can be read.
		String kml = opened(() -> click("MENU_INFO", "MENU_INFO_GOOGLE_EARTH")).trim();
		assertTrue(kml.endsWith(".kml"), kml);
		String text = Files.readString(Path.of(kml));
		assertTrue(text.contains("Grimselpass") && text.contains("8.3336"), text);
	}

	@Test
	@Order(6)
	void showsPathInfoFollowingTheSelectionAndCopiesIds() throws Exception {
		// Clears the selection on the EDT, so that both jobs below find no path selected and show
		// the error message.
		onEdt(() -> app.uiState.resetSelectedPaths());
		clickLater("MENU_INFO", "MENU_INFO_PATHINFO");
		assertEquals(TPStrings.get("ERROR_NOPATHSSELECTED"), answer(JOptionPane.OK_OPTION));
		clickLater("MENU_INFO", "MENU_COPY_PATHID");
		assertEquals(TPStrings.get("ERROR_NOPATHSSELECTED"), answer(JOptionPane.OK_OPTION));

		// Column 1 of the info table holds the values: row 0 holds the path id as a Long, and row
		// 3 holds a formatted text.
		selectPathAt(8.34051, 46.56393, false); // Grimselpass - Gletsch
		click("MENU_INFO", "MENU_INFO_PATHINFO");
		JDialog info = awaitDialog(d -> d instanceof PathInfoDialog);
		JTable table = find(info, JTable.class);
		assertEquals(3L, table.getValueAt(0, 1));
		assertEquals("2.315", table.getValueAt(3, 1));
		// The dialog stays open and follows the selection: a new path updates the table and the
		// title without reopening.
		selectPathAt(8.3805, 46.56262, false); // Gletsch - Furkapass
		assertEquals(4L, table.getValueAt(0, 1));
		assertTrue(info.getTitle().endsWith(" 4"), info.getTitle());

		// Adding the first path again gives two selected paths. Path info then refuses, while
		// copying the ids joins them in selection order with ", ".
		selectPathAt(8.34051, 46.56393, true);
		clickLater("MENU_INFO", "MENU_INFO_PATHINFO");
		assertEquals(TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), answer(JOptionPane.OK_OPTION));
		click("MENU_INFO", "MENU_COPY_PATHID");
		assertEquals("4, 3", clipboard());
		select(landmark(2000003));
		click("MENU_INFO", "MENU_COPY_LANDMARKID");
		assertEquals("2000003", clipboard());
		onEdt(info::dispose);
	}

	@Test
	@Order(7)
	void storesTheStartOptions() throws Exception {
		// The checkbox is toggled and not set, so the expected value is the opposite of the one
		// read here.
		boolean lastExtent = settings.key_STARTUP_SHOWLASTEXTENT.getBoolean();
		clickLater("MENU_OPTION", "MENU_OPTION_START");
		JDialog dialog = awaitDialog(d -> d instanceof StartOptionsDialog);
		press(dialog, "Letzten Kartenausschnitt zeigen");
		// The combo box item is chosen by its displayed text; the assertion below shows it is
		// stored as update interval 2.
		onEdt(() -> find(dialog, JComboBox.class).setSelectedItem("wöchentlich"));
		press(dialog, "OK");
		idle();
		assertEquals(!lastExtent, settings.key_STARTUP_SHOWLASTEXTENT.getBoolean());
		assertEquals(2L, settings.key_UPDATE_INTERVAL.getLong());
	}

	/** The text field beside the label. */
	static JTextField field(JDialog dialog, String label) {
		// Finds the label with exactly this text and returns the component right after it in the
		// label's parent. This throws ClassCastException if that component is not a JTextField,
		// and IndexOutOfBoundsException if the label comes last.
		JLabel l = find(dialog, JLabel.class, c -> label.equals(c.getText()));
		List<java.awt.Component> row = List.of(l.getParent().getComponents());
		return (JTextField) row.get(row.indexOf(l) + 1);
	}

	@Test
	@Order(8)
	void theBrowserOfTheDirectoryOptionsOpensTheHelpVideos() throws Exception {
		// A shell script that appends its arguments as one line to the log stands in as the
		// browser. It must be executable, or the help job cannot run it.
		Path log = Files.createTempFile("browser", ".log");
		Path browser = Files.createTempFile("browser", ".sh");
		Files.writeString(browser, "#!/bin/sh\necho \"$*\" >> " + log + "\n");
		assertTrue(browser.toFile().setExecutable(true));
		clickLater("MENU_OPTION", "MENU_OPTION_PATHS");
		JDialog dialog = awaitDialog(d -> d instanceof DirectoryOptionsDialog);
		onEdt(() -> {
			field(dialog, "Browser:").setText(browser.toString());
			// A port that is not a number must keep the dialog open on OK, and nothing is stored
			// until the port is valid.
			field(dialog, "Proxy-Port:").setText("x");
		});
		press(dialog, "OK");
		assertTrue(dialog.isShowing(), "a wrong port keeps the dialog open");
		onEdt(() -> field(dialog, "Proxy-Port:").setText("8089"));
		press(dialog, "OK");
		idle();
		assertEquals(browser.toString(), settings.key_PATH_BROWSER.get());
		assertEquals("8089", settings.key_HTTP_PROXY_PORT.get());

		click("MENU_HELP", "MENU_HELP_VIDEOS");
		String line = "";
		// Polls the log every 50 ms, for about 5 s, until the script has written its line.
		for (int i = 0; i < 100 && line.isEmpty(); i++) {
			Thread.sleep(50);
			line = Files.readString(log);
		}
		assertEquals("http://www.youtube.com/user/exampleuser/videos?sort=da\n", line);
		// Clears the stored browser path again after the check.
		settings.key_PATH_BROWSER.set("");
	}

	@Test
	@Order(9)
	void storesSpeedsAndProfiles() throws Exception {
		clickLater("MENU_OPTION", "MENU_OPTION_SPEED");
		JDialog dialog = awaitDialog(d -> d instanceof SpeedOptionDialog);
		// A speed of 0 is refused: the dialog stays open and shows a label with
		// ERROR_INVALID_SPEED.
		JTextField v0 = field(dialog, "Geschwindigkeit in der Ebene (km/h):");
		onEdt(() -> v0.setText("0"));
		press(dialog, "OK");
		assertTrue(dialog.isShowing(), "0 km/h refused");
		assertTrue(find(dialog, JLabel.class, l -> TPStrings.get("ERROR_INVALID_SPEED").equals(l.getText())) != null);
		onEdt(() -> {
			v0.setText("25");
			field(dialog, "Profilname:").setText("Rennrad");
		});
		// Saving a profile before OK stores it in the profiles array. Element 0 holds the name,
		// and element 1 starts with name|speed|, as the assertions check.
		press(dialog, "Als Profil speichern");
		press(dialog, "OK");
		idle();
		assertEquals(25.0, settings.key_SPEEDCALC_V0.getDouble());
		String[] profiles = settings.key_SPEEDCALC_PROFILES.get();
		assertEquals("Rennrad", profiles[0]);
		assertTrue(profiles[1].startsWith("Rennrad|25.0|"), profiles[1]);
	}

	@Test
	@Order(10)
	void setsRoutingModeAndAcceptedRoads() throws Exception {
		// Each routing-mode item stores the modeNum of the matching DijkstraEngine mode as a
		// number.
		click("MENU_OPTION", "MENU_OPTION_ROUTING_MODE", "MENU_OPTION_ROUTING_MINIMALCLIMB");
		assertEquals((long) com.waldura.tw.DijkstraEngine.MODE_MINIMAL_CLIMB.modeNum, settings.key_ROUTING_MODE.get().longValue());
		click("MENU_OPTION", "MENU_OPTION_ROUTING_MODE", "MENU_OPTION_ROUTING_FASTEST");
		assertEquals((long) com.waldura.tw.DijkstraEngine.MODE_FASTEST.modeNum, settings.key_ROUTING_MODE.get().longValue());

		// Hospental - Gotthardpass is a road of state 60
		click("MENU_OPTION", "MENU_OPTION_ACCEPTED_ROADS", "MENU_OPTION_ROAD_CONDITION", "MENU_OPTION_ROADSTATE_70");
		// At accepted state 70, the road of state 60 is left out and no path is found; at 10 the
		// same road is accepted and the path with id 11 is found.
		assertEquals(70L, settings.key_PATH_ACCEPTEDSTATE.get().longValue());
		assertNull(landmark(2000004).getShortestPath(landmark(104)));
		click("MENU_OPTION", "MENU_OPTION_ACCEPTED_ROADS", "MENU_OPTION_ROAD_CONDITION", "MENU_OPTION_ROADSTATE_10");
		assertEquals(11L, landmark(2000004).getShortestPath(landmark(104)).getId());

		// Both menu items toggle their setting. The forbidden-roads item is shown checked when
		// forbidden roads are not accepted, so its selection is the inverse of
		// key_PATH_ACCEPTFORBIDDEN.
		boolean ferry = settings.key_PATH_ACCEPTFERRY.getBoolean();
		click("MENU_OPTION", "MENU_OPTION_ACCEPTED_ROADS", "MENU_OPTION_ACCEPTFERRY");
		assertEquals(!ferry, settings.key_PATH_ACCEPTFERRY.getBoolean());
		click("MENU_OPTION", "MENU_OPTION_ACCEPTED_ROADS", "MENU_OPTION_RESPECT_FORBIDDEN");
		assertEquals(!settings.key_PATH_ACCEPTFORBIDDEN.getBoolean(),
				menuItem("MENU_OPTION", "MENU_OPTION_ACCEPTED_ROADS", "MENU_OPTION_RESPECT_FORBIDDEN").isSelected());
	}

	@Test
	@Order(11)
	void choosesLanguageAndTooltipContent() throws Exception {
		click("MENU_OPTION", "MENU_OPTION_LANG", "MENU_OPTION_LANG_EN");
		assertEquals("en", settings.key_LANGUAGE.get());
		click("MENU_OPTION", "MENU_OPTION_LANG", "System");
		assertEquals("System", settings.key_LANGUAGE.get());

		zoom();
		Point2D.Double pos = panel.userToScreen(landmark(101).getPosition());
		// A one-element array, so that the lambda can hand the tooltip text back.
		String[] tip = new String[1];
		Action hover = () -> onEdt(() -> {
			// On the EDT, contains is called one pixel beside the landmark and then on it, and the
			// tooltip is read afterwards. The test relies on contains updating the panel's tooltip
			// for the point it is given.
			panel.contains((int) pos.x + 1, (int) pos.y + 1);
			panel.contains((int) pos.x, (int) pos.y);
			tip[0] = panel.getToolTipText();
		});
		hover.run();
		// The ID cell appears in the tooltip only after the "IDs anzeigen" item has been toggled.
		assertFalse(tip[0].contains("<td>101</td>"), tip[0]);
		click("MENU_OPTION", "Tooltips", "IDs anzeigen");
		hover.run();
		assertTrue(tip[0].contains("<b>Grimselpass</b></td><td>101</td>"), tip[0]);
		click("MENU_OPTION", "Tooltips", "Ortgröße anzeigen");
		assertTrue(settings.key_TOOLTIP_SHOW_LANDMARKSIZE.getBoolean());
		assertTrue(menuItem("MENU_OPTION", "Tooltips", "Ortgröße anzeigen").isSelected());
	}

	/** Administration without a database: an edited path profile can't be saved, and the user is told so. */
	@Test
	@Order(12)
	void aPathProfileEditedWithoutDatabaseIsReportedUnsaved() throws Exception {
		// Selects one path, edits cell (2, 2) of the profile table and confirms. Without a
		// database, the save fails and ERROR_SAVING_TOUR is shown.
		selectPathAt(8.34051, 46.56393, false); // Grimselpass - Gletsch
		clickLater("Administration", "Pfad", "Profil editieren");
		JDialog dialog = awaitDialog(d -> d instanceof PathProfileEditDialog);
		onEdt(() -> find(dialog, JTable.class).setValueAt("1500", 2, 2));
		press(dialog, "OK");
		assertEquals(TPStrings.get("ERROR_SAVING_TOUR"), answer(JOptionPane.OK_OPTION));
	}

	@Test
	@Order(1)
	void copiesErrorInfoShowsAboutAndOnlineHelp() throws Exception {
		// Runs first (Order 1), while the error info still holds the record of the failed update
		// check at start.
		click("MENU_HELP", "MENU_HELP_ERRORINFO");
		String info = clipboard();
		assertTrue(info.startsWith("----- loadVersions") && info.contains("ConnectException"), info);

		clickLater("MENU_HELP", "MENU_HELP_ABOUT");
		AboutDialog about = (AboutDialog) awaitDialog(d -> d instanceof AboutDialog);
		assertEquals("Version " + TourenplanerApp.VERSION, about.lblVersion.getText());
		assertEquals(TPStrings.get("COMMON_COPYRIGHT") + " - " + Calendar.getInstance().get(Calendar.YEAR), about.lblCopyright.getText());
		onEdt(about::dispose);

		// no menu reaches it
		assertTrue(opened(() -> onEdt(() -> app.onHelpIndex(null, null, null))).contains("http://www.routeplanner.example/help/index.html\n"));
	}
}
