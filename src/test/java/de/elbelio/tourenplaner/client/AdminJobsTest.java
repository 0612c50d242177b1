package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.RunningApp.answer;
import static de.elbelio.tourenplaner.client.RunningApp.awaitDialog;
import static de.elbelio.tourenplaner.client.RunningApp.click;
import static de.elbelio.tourenplaner.client.RunningApp.clickLater;
import static de.elbelio.tourenplaner.client.RunningApp.find;
import static de.elbelio.tourenplaner.client.RunningApp.onEdt;
import static de.elbelio.tourenplaner.client.RunningApp.press;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.elbelio.tourenplaner.client.gui.LandmarkReplacementDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileEditDialog;
import de.elbelio.tourenplaner.client.gui.options.ProcessUnconnectedLandmarksDialog;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.UserLandmark;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.opentest4j.AssertionFailedError;

import standin.TourServer;

/**
 * The menus "Administration" and "Audit ..." with -admin on the Derby sample database, one job
 * after the other on the same data (the order matters: later jobs see what earlier ones wrote).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminJobsTest {

	/**
	 * Menu texts used by many tests: the top menu and its submenu for path jobs.
	 */
	static final String ADMIN = "Administration", PATH = "Pfad";
	/**
	 * Written from whatever thread logs and read by logged in the test thread, hence a
	 * copy-on-write list.
	 */
	static final List<String> LOG = new CopyOnWriteArrayList<>();
	static java.nio.file.Path dir;
	static TourenplanerApp app;
	static MapPanel panel;
	/**
	 * A second connection to the database in the app's folder; tests read through it what the jobs
	 * wrote and set up rows the jobs will read.
	 */
	static Connection db;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("tp-admin");
		// the program's log at debug level, as a log4j2.properties in the working folder gives it
		AbstractAppender appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				// Every de.elbelio message is kept, so logged can later check for texts that no
				// dialog shows.
				LOG.add(event.getMessage().getFormattedMessage());
				// isMoreSpecificThan(WARN) is true for WARN, ERROR and FATAL, and those are echoed
				// to stderr with their throwable.
				if (event.getLevel().isMoreSpecificThan(Level.WARN))
					System.err.println(event.getLevel() + " " + event.getMessage().getFormattedMessage() + " " + event.getThrown());
			}
		};
		appender.start();
		LoggerContext ctx = LoggerContext.getContext(false);
		// additive false keeps these events away from the root logger's appenders.
		LoggerConfig logger = new LoggerConfig("de.elbelio", Level.DEBUG, false);
		logger.addAppender(appender, null, null);
		ctx.getConfiguration().addLogger("de.elbelio", logger);
		ctx.updateLoggers();
		// SRTM tile N46E008: 2 x 2 heights, 1000 m in the west rising to 2000 m in the east
		Files.createDirectories(dir.resolve("srtm"));
		Files.createDirectories(dir.resolve("ser"));
		// DataOutputStream writes big-endian shorts, the byte order of .hgt tiles. The rows are
		// [1000, 2000] twice, so a height depends only on longitude: 1000 + 1000 * (lon - 8).
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(dir.resolve("srtm/N46E008.hgt").toFile()))) {
			for (int h : new int[] { 1000, 2000, 1000, 2000 })
				out.writeShort(h);
		}
		// the locations web service through the server stand-in as HTTP proxy
		Files.writeString(dir.resolve("users.txt"), "");
		TourServer server = new TourServer(dir.toFile(), dir.resolve("users.txt").toFile(), dir.resolve("feedback.txt").toFile());
		// Port 0 lets the server take a free port, which getPort then reports for the proxy
		// setting.
		server.start(0);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + server.getPort());

		// Config lines that point the SRTM, serialisation and Google Earth output roots at the
		// temp folder, so the files the jobs write can be checked there.
		app = RunningApp.start("admin.srtmroot=" + dir.resolve("srtm") + "\nadmin.serializeroot=" + dir.resolve("ser")
				+ "\nadmin.gefiles.root=" + dir.resolve("ge") + "\n", "-admin", "-datasource:derby");
		db = DriverManager.getConnection("jdbc:derby:" + RunningApp.appDir.resolve("tourenplanerdb"));
		update("UPDATE Wege SET Hoehenmodus = 1 WHERE ID = 3"); // Grimsel - Gletsch without heights
		panel = app.getMappanel();
		loadRegion();
		// Two clicks on landmarks start the tour question that the next line answers; after that,
		// clicks only select.
		RunningApp.clickOn(panel, mark(101), 0);
		RunningApp.clickOn(panel, mark(102), 0);
		answer(JOptionPane.NO_OPTION); // QUESTION_STARTTOUR: no, clicks only select from now on
	}

	/** Unloads the maps and loads the sample region from the database again. */
	static void loadRegion() throws Exception {
		// Resetting unloads all maps; the region menu then loads them again from the database, so
		// rows changed by SQL appear as new objects.
		click("MENU_MAP", "MENU_MAP_RESET");
		click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
		zoomTo(new Extent(new Position3D(8.2, 46.45), new Position3D(8.65, 46.75)));
	}

	static Landmark mark(long id) {
		// Looks the id up in the currently loaded maps and gives null when it is not loaded, as
		// checked after loadRegion in rekeysAndMergesLandmarks.
		return TourenplanerEngine.getLoadedMaps().getLandmarkByID(id);
	}

	static Landmark current() {
		return app.getCurrentTour().getCurrentday().getCurrentLandmark();
	}

	static void zoomTo(Extent extent) throws Exception {
		onEdt(() -> {
			panel.zoomTo(extent);
			// paintImmediately paints synchronously, so the map has laid out the new extent before
			// the next click is placed.
			panel.paintImmediately(panel.getBounds());
		});
	}

	/** Makes the landmark the current one by a click, zoomed in on it. */
	static void select(long id) throws Exception {
		// An extent around the single point with a 0.02 margin zooms in close, so the click hits
		// this landmark and no neighbour.
		zoomTo(new Extent(mark(id).getPosition(), mark(id).getPosition()).getExtentWithMargin(0.02));
		RunningApp.clickOn(panel, mark(id), 0);
		RunningApp.idle();
		// A question dialog only appears after a tour reset; without one, nothing is answered.
		if (Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w instanceof JDialog && find((JDialog) w, JOptionPane.class) != null))
			answer(JOptionPane.NO_OPTION); // QUESTION_STARTTOUR (after a reset): no, only select
		// Fails when the click did not make the landmark current, which setsTheRoadClass uses to
		// check that place selection can be switched off.
		assertSame(mark(id), current(), "current landmark");
	}

	/** Selects the path by Shift+Alt click on one of its points (with Ctrl: adds it to the selection). */
	static Path selectPath(long id, int modifiers) throws Exception {
		Path path = TourenplanerEngine.getPathByID(id);
		// the point farthest inside the path's extent (outside of it the path is not searched)
		Extent e = path.getExtent();
		zoomTo(e.getExtentWithMargin(0.01));
		Position3D p = path.getPoints().stream().max(Comparator.comparingDouble(q -> Math.min(Math.min(q.getX() - e.getLl().getX(),
				e.getUr().getX() - q.getX()), Math.min(q.getY() - e.getLl().getY(), e.getUr().getY() - q.getY())))).get();
		// Shift+Alt chooses path selection; the modifiers passed in, such as Ctrl, are added to
		// them.
		RunningApp.clickOn(panel, new UserLandmark(p.getX(), p.getY(), 0), InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK | modifiers);
		RunningApp.idle();
		// On failure the message lists the ids of the paths that are selected instead.
		assertTrue(app.uiState.getSelectedPaths().contains(path), "path " + id + " selected, not " + app.uiState.getSelectedPaths().stream().map(Path::getId).toList());
		return path;
	}

	static String value(String sql) throws Exception {
		try (Statement stmt = db.createStatement(); ResultSet rset = stmt.executeQuery(sql)) {
			// First column of the first row as text, or null when there is no row; assertNull on
			// it therefore means the row was deleted.
			return rset.next() ? rset.getString(1) : null;
		}
	}

	static void update(String sql) throws Exception {
		try (Statement stmt = db.createStatement()) {
			stmt.executeUpdate(sql);
		}
	}

	/** Fills the LandmarkReplacementDialog opened by the menu item with the ids and presses OK. */
	static void replacementDialog(String[] menu, Runnable handler, String... ids) throws Exception {
		if (menu != null)
			clickLater(menu);
		else
			SwingUtilities.invokeLater(handler);
		JDialog dialog = awaitDialog(d -> d instanceof LandmarkReplacementDialog);
		onEdt(() -> {
			for (String id : ids)
				find(dialog, JTextField.class, f -> f.getText().isEmpty()).setText(id);
		});
		// OK is pressed later because it opens a modal message, which the caller reads and closes
		// with answer.
		SwingUtilities.invokeLater(() -> find(dialog, JButton.class, b -> "OK".equals(b.getText())).doClick()); // answers with a message
	}

	static boolean logged(String text) {
		// A substring match over every message since start, including those logged by earlier
		// tests.
		return LOG.stream().anyMatch(l -> l.contains(text));
	}

	@Test
	@Order(1)
	void setsThePassSize() throws Exception {
		select(103);
		click(ADMIN, "Größe für ausgewählten Pass setzen", "Übergangspass (Passo di Baremone) (F2)");
		// The new size is checked both in the Paesse row and in the loaded landmark object.
		assertEquals("2", value("SELECT Groesse FROM Paesse WHERE PassID = 103"));
		assertEquals(2, mark(103).getSize());
	}

	@Test
	@Order(2)
	void setsTheRoadClass() throws Exception {
		Path path = selectPath(9, 0);
		selectPath(8, InputEvent.CTRL_DOWN_MASK);
		click(ADMIN, "Straßenart für ausgewählte Wege setzen", "Große Straße (Bundesstrasse) (F8)");
		assertEquals("40", value("SELECT Prioritaet FROM Wege WHERE ID = 9"));
		assertEquals("40", value("SELECT Prioritaet FROM Wege WHERE ID = 8"));
		assertEquals(40, path.getPriority());
		// without place selection a click on a place does not make it current
		click(ADMIN, "Straßenart für ausgewählte Wege setzen", "Ortsselektion abschalten");
		// The first toggle switches place selection off, so select fails on its assertSame; the
		// second toggle switches it back on.
		assertThrows(AssertionFailedError.class, () -> select(2000005));
		click(ADMIN, "Straßenart für ausgewählte Wege setzen", "Ortsselektion abschalten");
		select(2000005);
		click(ADMIN, "Straßenart für ausgewählte Wege setzen", "Nicht klassifizierte Wege rot markieren");
		assertTrue(app.uiState.drawsettings.isMarkNotclassifiedPaths());
	}

	@Test
	@Order(3)
	void setsThePathAuthorByFunctionKey() throws Exception {
		Path path = selectPath(12, 0);
		click("MENU_FEEDBACK", "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY", "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_SETAUTHOR");
		// The key event goes straight to the panel, where the function key binding chosen in the
		// menu sets the author.
		onEdt(() -> panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
		RunningApp.idle();
		assertEquals("RV", value("SELECT Autor FROM Wege WHERE ID = 12"));
		assertEquals("RV", path.getAuthor());
		// Resets the key binding so that later tests are not affected by F2.
		click("MENU_FEEDBACK", "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY", "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_NONE");
	}

	@Test
	@Order(4)
	void rekeysAndMergesLandmarks() throws Exception {
		replacementDialog(new String[] { ADMIN, "Wegpunkte umschlüsseln" }, null, "2000006", "2000020");
		// The message counts the path ends moved to the new id: here two paths that started or
		// ended at 2000006.
		assertEquals("Wegpunkt 2000006 durch 2000020 ersetzt (2 Wegenden).", answer(JOptionPane.OK_OPTION));
		assertEquals("Wassen", value("SELECT Name FROM Orte WHERE OrtsID = 2000020"));
		assertEquals("2", value("SELECT COUNT(*) FROM Wege WHERE StartID = 2000020 OR EndID = 2000020"));
		assertEquals("2000020", value("SELECT newID FROM Landmarkreplacements WHERE oldID = 2000006"));

		// no menu reaches these: merging a duplicate by hand, and finding duplicates (same position) in the loaded maps
		update("INSERT INTO Orte (OrtsID, Name, Hoehe, Longitude, Latitude, Region) VALUES (2000031, 'Realp 2', 1538, 8.5028, 46.5986, '2')");
		update("UPDATE Wege SET EndID = 2000031 WHERE ID = 5");
		replacementDialog(null, () -> app.onAdminRemoveDuplicateLandmarks(null, null, null), "2000003", "2000031");
		answer(JOptionPane.OK_OPTION);
		assertNull(value("SELECT Name FROM Orte WHERE OrtsID = 2000031"));
		assertEquals("2000003", value("SELECT EndID FROM Wege WHERE ID = 5"));
		// A third copy at that position is loaded into the maps and must be found as a duplicate
		// and replaced by 2000003.
		update("INSERT INTO Orte (OrtsID, Name, Hoehe, Longitude, Latitude, Region) VALUES (2000032, 'Realp 3', 1538, 8.5028, 46.5986, '2')");
		loadRegion();
		assertTrue(mark(2000032) != null);
		app.onAdminFindDuplicateWaypoints(null, null, null);
		assertNull(value("SELECT Name FROM Orte WHERE OrtsID = 2000032"));
		assertEquals("2000003", value("SELECT newID FROM Landmarkreplacements WHERE oldID = 2000032"));
	}

	@Test
	@Order(5)
	void findsLandmarkAndPathById() throws Exception {
		replacementDialog(new String[] { ADMIN, "Wegpunkt finden" }, null, "101");
		assertEquals("Grimselpass (Paesse 101, 8.3336/46.5614, 2164.0 m)", answer(JOptionPane.OK_OPTION));
		replacementDialog(new String[] { ADMIN, "Weg finden" }, null, "5");
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Weg 5: 102 - 2000003, "));
		assertTrue(panel.getExtent().contains(TourenplanerEngine.getPathByID(5).getExtent().getMidpoint()), "map shows path 5");
	}

	@Test
	@Order(6)
	void deletesALandmark() throws Exception {
		replacementDialog(new String[] { ADMIN, "Wegpunkt löschen" }, null, "2000009");
		// The first dialog asks for confirmation and names the place; the second reports what was
		// deleted, which was paths 1 and 2.
		assertTrue(answer(JOptionPane.YES_OPTION).startsWith("Guttannen"));
		assertEquals("Wegpunkt 2000009 und 2 Wege gelöscht.", answer(JOptionPane.OK_OPTION));
		assertEquals("0", value("SELECT COUNT(*) FROM Wege WHERE ID IN (1, 2)"));
		assertNull(value("SELECT Name FROM Orte WHERE OrtsID = 2000009"));
	}

	@Test
	@Order(7)
	void turnsAWaypointIntoAPass() throws Exception {
		select(2000008);
		clickLater(ADMIN, "Wegpunkt in Passmarke umwandeln");
		// Confirms the replacement entry, so old references to 2000008 lead to pass 107.
		answer(JOptionPane.YES_OPTION); // ADMIN_CREATEREPLACEMENTENTRY
		assertEquals("Ulrichen", value("SELECT Passname FROM Paesse WHERE PassID = 107"));
		assertNull(value("SELECT Name FROM Orte WHERE OrtsID = 2000008"));
		assertEquals("2", value("SELECT COUNT(*) FROM Wege WHERE StartID = 107 OR EndID = 107"));
		assertEquals("107", value("SELECT newID FROM Landmarkreplacements WHERE oldID = 2000008"));
	}

	@Test
	@Order(8)
	void updatesHeightsFromSrtm() throws Exception {
		click(ADMIN, "Höhen aktualisieren");
		// Andermatt at 8.5938 E: 1000 m + 0.5938 * 1000 m
		assertEquals(1594, Double.parseDouble(value("SELECT Hoehe FROM Orte WHERE OrtsID = 2000005")));
	}

	@Test
	@Order(9)
	void syncsLocations() throws Exception {
		Files.writeString(dir.resolve("locations.php"), "<locations>\n"
				+ "<qd-location type=\"Pass\" name=\"Oberalppass\" LocationID=\"106\" hoehe=\"1876\" lon=\"8.57104\" lat=\"46.58716\"/>\n"
				+ "<qd-location type=\"Ort\" name=\"Realp\" tp-id=\"2000003\" LocationID=\"9003\"/>\n</locations>\n");
		click(ADMIN, "Locations abgleichen");
		assertEquals("8.57104", value("SELECT Longitude FROM Paesse WHERE PassID = 106"));
		assertEquals("9003", value("SELECT LocationID FROM LocationReferenzen WHERE LandmarkID = 2000003"));
		// Reloading the region shows the synchronised pass in the map objects, not only in the
		// database.
		loadRegion();
		assertEquals("Oberalppass", mark(106).getName());
	}

	@Test
	@Order(10)
	void findsUnconnectedWaypoints() throws Exception {
		click(ADMIN, "Nicht verbundene Wegpunkte bearbeiten");
		JDialog dialog = awaitDialog(d -> d instanceof ProcessUnconnectedLandmarksDialog);
		JList<?> list = find(dialog, JList.class);
		assertEquals("106 Oberalppass", String.valueOf(list.getModel().getElementAt(0)));
		// Selecting the entry selects the nearby path, which the label and uiState then show.
		onEdt(() -> list.setSelectedIndex(0));
		// Oberalppass lies on path 11 (Hospental - Gotthard), which does not end there
		assertTrue(find(dialog, JLabel.class, l -> l.getText().startsWith("Weg in der Nähe")).getText().endsWith(": 11"));
		assertEquals(List.of(TourenplanerEngine.getPathByID(11)), app.uiState.getSelectedPaths());
		press(dialog, "Schließen");
	}

	@Test
	@Order(11)
	void splitsAPathAtALandmark() throws Exception {
		select(106);
		selectPath(11, 0);
		click(ADMIN, PATH, "An Wegmarke splitten");
		assertNull(value("SELECT ID FROM Wege WHERE ID = 11"));
		// After the split, the two new pieces meet at pass 106 and the old row 11 is gone.
		assertEquals("2", value("SELECT COUNT(*) FROM Wege WHERE StartID = 106 OR EndID = 106"));
		// the pieces on the map under their new ids
		assertSame(mark(106), TourenplanerEngine.getPathByID(16).getEndPoint());
		assertSame(mark(106), TourenplanerEngine.getPathByID(17).getStartPoint());
	}

	@Test
	@Order(12)
	void deletesPaths() throws Exception {
		Path path = selectPath(13, 0);
		selectPath(14, InputEvent.CTRL_DOWN_MASK);
		clickLater(ADMIN, PATH, "Löschen");
		// The confirmation text is compared to the string table entry, so the check keeps working
		// if the wording changes.
		assertEquals(TPStrings.get("ADMIN_REALLYDELETEPATH"), answer(JOptionPane.YES_OPTION));
		assertEquals("0", value("SELECT COUNT(*) FROM Wege WHERE ID IN (13, 14)"));
		assertTrue(TourenplanerEngine.getLoadedMaps().getMapsContainingPath(path).isEmpty(), "path 13 off the map");
		assertTrue(app.uiState.getSelectedPaths().isEmpty());
	}

	@Test
	@Order(13)
	void emptyPathSelectionIsRefused() throws Exception {
		// With no selection, every path job answers with the same error message; the last three
		// have no menu item and are called directly.
		app.uiState.resetSelectedPaths();
		clickLater(ADMIN, PATH, "Löschen");
		assertEquals(TPStrings.get("ERROR_NOPATHSSELECTED"), answer(JOptionPane.OK_OPTION));
		clickLater(ADMIN, PATH, "Normalisieren");
		assertEquals(TPStrings.get("ERROR_NOPATHSSELECTED"), answer(JOptionPane.OK_OPTION));
		// no menu reaches these
		SwingUtilities.invokeLater(() -> app.onAdminDumpPath(null, null, null));
		assertEquals(TPStrings.get("ERROR_NOPATHSSELECTED"), answer(JOptionPane.OK_OPTION));
		SwingUtilities.invokeLater(() -> app.onAdminShowPathProfile(null, null, null));
		assertEquals(TPStrings.get("ERROR_NOPATHSSELECTED"), answer(JOptionPane.OK_OPTION));
		SwingUtilities.invokeLater(() -> app.onAdminSetPathToZeroInterval(null, null, null));
		assertEquals(TPStrings.get("ERROR_NOPATHSSELECTED"), answer(JOptionPane.OK_OPTION));
	}

	@Test
	@Order(14)
	void normalisesAPath() throws Exception {
		selectPath(5, 0);
		click(ADMIN, PATH, "Normalisieren");
		// Normalising writes the new point list only to the log, so the test looks for its first
		// points there.
		assertTrue(logged("Data0=(46.57260,8.41530),(46.58015,8.43421),"), "normalised path in the log");
	}

	@Test
	@Order(15)
	void editsPathsInGoogleEarth() throws Exception {
		selectPath(6, 0);
		// The opener log may already hold entries from other tests; only what comes after its
		// current size counts.
		long before = Files.exists(RunningApp.OPENED) ? Files.size(RunningApp.OPENED) : 0;
		click(ADMIN, PATH, "Ausgewählte Pfade editieren");
		String text = Files.readString(java.nio.file.Path.of(opened(before)));
		assertTrue(text.contains("TEMP_") && text.contains("8.5028,46.5986"), text);

		// no menu reads it back: an edited file that can't be read is reported and kept
		java.nio.file.Path edited = java.nio.file.Path.of("C:\\QD\\Daten\\80 GoogleEarth\\" + text.replaceAll("(?s).*(TEMP_\\d+).*", "$1") + ".kml");
		// Only half of the text, so the XML can't be parsed and the error path runs.
		Files.writeString(edited, text.substring(0, text.length() / 2));
		try {
			SwingUtilities.invokeLater(() -> app.onAdminReadEditedPaths(null, null, null));
			assertEquals(TPStrings.get("ERROR_OPENFILE", edited.toString()), answer(JOptionPane.OK_OPTION));
			assertTrue(Files.exists(edited));
		} finally {
			Files.deleteIfExists(edited);
		}
	}

	/** The KML file the opener stand-in was asked to open after the given size of its log (other tests may write to it too). */
	static String opened(long before) throws Exception {
		for (int i = 0; i < 100; i++) {
			String log = Files.exists(RunningApp.OPENED) ? Files.readString(RunningApp.OPENED) : "";
			// Only the new part of the log is searched; if the log is shorter than before, it is
			// searched from the start.
			Optional<String> kml = log.substring(log.length() < before ? 0 : (int) before).lines().filter(l -> l.endsWith(".kml")).findFirst();
			if (kml.isPresent())
				return kml.get();
			// 100 tries of 100 ms give the opener about ten seconds.
			Thread.sleep(100);
		}
		// fail always throws; its generic return type lets it stand in the return statement.
		return fail("nothing opened");
	}

	@Test
	@Order(16)
	void setsPathHeightsAndShowsTheProfile() throws Exception {
		Path path = selectPath(7, 0);
		click(ADMIN, PATH, "Pfad auf Höhe 0 setzen");
		assertEquals("0", value("SELECT Hoehenmodus FROM Wege WHERE ID = 7"));
		// After height 0 the stored points no longer hold the old height 1437.
		assertFalse(value("SELECT Stuetzpunkte FROM Wege WHERE ID = 7").contains("1437"));
		assertEquals(0, path.getPoints().get(5).getZ());

		selectPath(15, 0);
		clickLater(ADMIN, PATH, "Profil editieren");
		JDialog dialog = awaitDialog(d -> d instanceof PathProfileEditDialog);
		// Sets row 2, column 2 of the profile table; after OK, that point is stored with height
		// 1500.
		onEdt(() -> find(dialog, JTable.class).setValueAt("1500", 2, 2));
		press(dialog, "OK");
		RunningApp.idle();
		assertTrue(value("SELECT Stuetzpunkte FROM Wege WHERE ID = 15").contains("8.33056,46.53154,1500"));

		// no menu reaches it: the profile of the selected path
		SwingUtilities.invokeLater(() -> app.onAdminShowPathProfile(null, null, null));
		// The profile window is found by the common message title and by being modal, then closed.
		JDialog profile = awaitDialog(d -> d.getTitle().equals(TPStrings.get("COMMON_MSGBOX_TITLE")) && d.isModal());
		onEdt(profile::dispose);
	}

	@Test
	@Order(17)
	void resetsPathEndpointsAndDumpsAPath() throws Exception {
		// no menu reaches it: path 10 (Susten - Innertkirchen) with wrong end ids in the database gets them from its geometry
		update("UPDATE Wege SET StartID = 101, EndID = 102 WHERE ID = 10");
		loadRegion();
		selectPath(10, 0);
		SwingUtilities.invokeLater(() -> app.onAdminResetPathEndpoints(null, null, null));
		RunningApp.idle();
		assertEquals("103", value("SELECT StartID FROM Wege WHERE ID = 10"));
		assertEquals("2000001", value("SELECT EndID FROM Wege WHERE ID = 10"));
		assertEquals(103, TourenplanerEngine.getPathByID(10).getStartPoint().getId());

		selectPath(10, 0);
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream dump = new java.io.ByteArrayOutputStream();
		// The dump goes to System.out, so it is captured in a buffer and the old stream is
		// restored in finally.
		System.setOut(new java.io.PrintStream(dump, true));
		try {
			onEdt(() -> app.onAdminDumpPath(null, null, null));
		} finally {
			System.setOut(out);
		}
		assertTrue(dump.toString().contains("author="), dump.toString());
	}

	/** The classic map as it paints itself now. */
	static int[] paintMap() throws Exception {
		// Paints the panel into an RGB image on the EDT; the pixel arrays let tests see whether
		// anything was drawn differently.
		BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		onEdt(() -> {
			Graphics2D g2 = img.createGraphics();
			g2.setBackground(panel.getBackground());
			panel.paint(g2);
			g2.dispose();
		});
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	@Test
	@Order(18)
	void debugDisplayShowsHiddenRoadsAndTheScale() throws Exception {
		// a road not accepted yet (state 5) is hidden until "Pfade immer anzeigen"
		update("UPDATE Wege SET Zustand = 5 WHERE ID = 12");
		loadRegion();
		zoomTo(TourenplanerEngine.getPathByID(12).getExtent().getExtentWithMargin(0.01));
		int[] before = paintMap();
		click(ADMIN, "Sonstiges ...", "Pfade immer anzeigen");
		assertFalse(Arrays.equals(before, paintMap()), "road drawn");

		before = paintMap();
		click(ADMIN, "Sonstiges ...", "Skalierungsfaktor anzeigen");
		assertTrue(app.showScale);
		assertFalse(Arrays.equals(before, paintMap()), "ruler with scale factor");
		click(ADMIN, "Sonstiges ...", "Skalierungsfaktor anzeigen");
		// Switching the scale display on and off again must give back exactly the same pixels.
		assertArrayEquals(before, paintMap());
	}

	@Test
	@Order(19)
	void writesTourPathsWithoutAltitude() throws Exception {
		clickLater(ADMIN, "Sonstiges ...", "Tour: Wegstücke ohne Höhenangaben ausgeben");
		// The tour is still empty here, so the job only reports that there are no paths without
		// heights.
		assertEquals(TPStrings.get("ADMIN_NOPATHSWITHOUTHEIGHT"), answer(JOptionPane.OK_OPTION)); // empty tour
		// a day from the Grimsel to Gletsch over path 3, stored without heights (Hoehenmodus 1)
		select(101);
		zoomTo(TourenplanerEngine.getPathByID(3).getExtent().getExtentWithMargin(0.01));
		// A Ctrl click on Gletsch after the Grimsel adds the second item, over path 3, which start
		// stored without heights.
		RunningApp.clickOn(panel, mark(2000002), InputEvent.CTRL_DOWN_MASK);
		RunningApp.idle();
		assertEquals(2, app.getCurrentTour().getCurrentday().getTourItems().size());
		long before = Files.exists(RunningApp.OPENED) ? Files.size(RunningApp.OPENED) : 0;
		click(ADMIN, "Sonstiges ...", "Tour: Wegstücke ohne Höhenangaben ausgeben");
		String kml = Files.readString(java.nio.file.Path.of(opened(before)));
		assertTrue(kml.contains("Tag 1: Wegstücke ohne Höhen") && kml.contains("8.34688,46.56556"), kml);
	}

	@Test
	@Order(20)
	void forcesADataFileUpdate() throws Exception {
		select(105);
		click(ADMIN, "Sonstiges ...", "Datenupdate für aktuelle Wegmarke erzwingen");
		// A new row with a random text of 180 characters and a file name "2", optionally with
		// "_digits", ending in .gz.
		assertTrue(value("SELECT Filename FROM ForceFileUpdate WHERE LENGTH(RandomText) = 180").matches("2(_\\d+)?\\.gz"));
	}

	@Test
	@Order(21)
	void dumpsAuditAndPathStatistics() throws Exception {
		click("Audit ...", "Dump Audit Information ...", "Alle");
		// The audit dump is checked only through the log.
		assertTrue(logged("Audit LoadData.Countries [Start]: n=1"));
		click("Audit ...", "Add Audit Checkpoint ...", "LoadData.Countries");
		click("Audit ...", "Dump Audit Information ...", "LoadData.Countries");
		assertTrue(logged("Audit LoadData.Countries [Checkpoint]: keine Werte"));
		click("Audit ...", "Pfadstatistiken ausgeben");
		assertTrue(logged("Wege mit Steigungen außerhalb -30.0 .. 30.0 %"));
	}

	@Test
	@Order(22)
	void generatesDataFiles() throws Exception {
		clickLater(ADMIN, "Datendateien erzeugen");
		// Generating the data files first asks to reset the tour built in test 19.
		assertEquals(TPStrings.get("MENU_TOUR_RESET_ASK"), answer(JOptionPane.YES_OPTION)); // the tour with the paths without altitude
		assertTrue(Files.exists(dir.resolve("ser/6/version.xml")));
		assertTrue(Files.exists(dir.resolve("ser/5/version.xml")));
		assertTrue(Files.list(dir.resolve("ser/6")).anyMatch(f -> f.getFileName().toString().startsWith("2")), "region file");
		assertEquals(new Dimension(1211, 940), TourenplanerApp.getMainWnd().getSize());
	}

	@Test
	@Order(23)
	void generatesGoogleEarthFiles() throws Exception {
		click(ADMIN, "GE-Dateien generieren");
		String kml = Files.readString(dir.resolve("ge/2.kml"));
		assertTrue(kml.contains("Grimselpass") && kml.contains("Oberalppass") && kml.contains("8.5028,46.5986"), kml);
	}

	@Test
	@Order(24)
	void generatesEverything() throws Exception {
		// Removes some outputs and resets height and location reference of Realp, so the job that
		// creates everything has to bring all of them back.
		Files.delete(dir.resolve("ge/2.kml"));
		Files.delete(dir.resolve("ser/6/version.xml"));
		update("UPDATE Orte SET Hoehe = 0 WHERE OrtsID = 2000003");
		update("DELETE FROM LocationReferenzen WHERE LandmarkID = 2000003");
		click(ADMIN, "ALLE Dateien erzeugen");
		assertEquals("9003", value("SELECT LocationID FROM LocationReferenzen WHERE LandmarkID = 2000003"));
		// Realp at 8.5028 E gives 1000 + 1000 * 0.5028 = 1502.8 from the tile, rounded to 1503.
		assertEquals(1503, Double.parseDouble(value("SELECT Hoehe FROM Orte WHERE OrtsID = 2000003")));
		assertTrue(Files.exists(dir.resolve("ser/6/version.xml")));
		assertTrue(Files.exists(dir.resolve("ge/2.kml")));
	}

	@Test
	@Order(25)
	void generatorsThatNoMenuReaches() throws Exception {
		// snippets for the web pages of the hotels, into a folder chosen in the file chooser
		SwingUtilities.invokeLater(() -> app.onAdminGenerateSnippets(null, null, null));
		JDialog chooser = awaitDialog(d -> find(d, JFileChooser.class) != null);
		onEdt(() -> {
			JFileChooser fc = find(chooser, JFileChooser.class);
			// Choosing the temp folder makes the snippets and images land under dir.
			fc.setSelectedFile(dir.toFile());
			fc.approveSelection();
		});
		RunningApp.idle();
		assertTrue(Files.exists(dir.resolve("include/html/hotelnachbarn/501.html")));
		assertTrue(Files.exists(dir.resolve("img/hotellage/501.png")));
		assertTrue(Files.exists(dir.resolve("img/hoteldetail/501.png")));

		java.nio.file.Path png = dir.resolve("coverage.png");
		// The image is written to the given file before the app tries to open it.
		onEdt(() -> app.onAdminShowRegionCoverage(null, png.toString(), null)); // then "cmd.exe /c start" fails here
		assertTrue(Files.size(png) > 0);

		// The overview for CH shows all paths and zooms so that passes 101 and 103 are both on the
		// map.
		onEdt(() -> app.onAdminGenerateUebersicht(null, "CH", null));
		assertTrue(app.uiState.drawsettings.showAllPaths);
		assertTrue(panel.getExtent().contains(mark(101).getPosition()) && panel.getExtent().contains(mark(103).getPosition()));
	}
}
