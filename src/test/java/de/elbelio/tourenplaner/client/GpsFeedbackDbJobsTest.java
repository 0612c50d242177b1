/*
 * Starts the app in admin and guide mode on a Derby data source, where accepting GPS tracks,
 * importing KML and giving feedback write to database tables instead of a server. The tests run in
 * order on one database: order 1 adds road 16, order 2 road 17 and a new place, orders 3 and 4
 * change Realp and road 5, and order 5 imports a feedback file. query() reads rows straight over
 * the data source's JDBC connection, so each test checks both the tables and the reloaded map
 * objects.
 */
package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.RunningApp.answer;
import static de.elbelio.tourenplaner.client.RunningApp.awaitDialog;
import static de.elbelio.tourenplaner.client.RunningApp.chooseFiles;
import static de.elbelio.tourenplaner.client.RunningApp.click;
import static de.elbelio.tourenplaner.client.RunningApp.clickLater;
import static de.elbelio.tourenplaner.client.RunningApp.clickOn;
import static de.elbelio.tourenplaner.client.RunningApp.find;
import static de.elbelio.tourenplaner.client.RunningApp.onEdt;
import static de.elbelio.tourenplaner.client.RunningApp.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.gui.FeedbackImportDialog;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GPS and feedback jobs that write to the database: admin and guide mode on Derby, made from
 * the sample data.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GpsFeedbackDbJobsTest {

	@TempDir
	static File dir;

	static TourenplanerApp app;
	static MapPanel panel;

	@BeforeAll
	static void start() throws Exception {
		app = RunningApp.start("", "-admin", "-guide", "-datasource:derby");
		click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
		panel = app.getMappanel();
	}

	/** The roads around the Furka pass in view (the GPS loads zoom to their tracks). */
	static void showFurka() throws Exception {
		onEdt(() -> {
			panel.zoomTo(new Extent(new Position3D(8.3, 46.54), new Position3D(8.53, 46.62)));
			panel.paintImmediately(panel.getBounds());
		});
	}

	static String query(String sql) throws Exception {
		// Statement and result set are closed on return and on any SQL error.
		try (Statement stmt = ((DBDataSource) app.getDataSource()).con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			StringBuilder sb = new StringBuilder();
			// Flattens all rows and columns into one space-separated string, so two rows (1, A)
			// and (2, B) give "1 A 2 B"; a NULL column shows as "null".
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(sb.length() > 0 ? " " : "").append(rs.getString(i));
			return sb.toString();
		}
	}

	static File write(String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	@Test
	@Order(1)
	void acceptsTheLoadedGpsTrackIntoTheDatabaseUnderItsAuthor() throws Exception {
		clickLater("MENU_GPS", "MENU_MAP_SHOW_GPS_ACCEPT");
		// Accepting with nothing loaded shows this message and writes nothing.
		assertEquals(TPStrings.get("ADMIN_NO_AUTHOR_SELECTED"), answer(JOptionPane.OK_OPTION)); // no edit dialog yet

		// Gletsch - Furka pass over a new point
		clickLater("MENU_GPS", "MENU_MAP_SHOW_GPS_GPS");
		// Loading the track opens the GPS edit dialog, whose author box is set next.
		chooseFiles(write("new.gpx", "<gpx><trk><trkseg><trkpt lat=\"46.5623\" lon=\"8.3611\"/><trkpt lat=\"46.58\" lon=\"8.39\"/>"
				+ "<trkpt lat=\"46.5726\" lon=\"8.4153\"/></trkseg></trk></gpx>"));
		// The chosen author ends up in Wege.Autor and in the new Importversionen row.
		onEdt(() -> find(GPSPathEditDialog.currentinstance, JComboBox.class).setSelectedItem("RV"));
		clickLater("MENU_GPS", "MENU_MAP_SHOW_GPS_ACCEPT");
		// Closing the confirmation instead of answering yes leaves the 15 sample roads unchanged.
		answer(JOptionPane.CLOSED_OPTION); // the question closed: nothing written
		assertEquals("15", query("SELECT COUNT(*) FROM Wege"));
		clickLater("MENU_GPS", "MENU_MAP_SHOW_GPS_ACCEPT");
		assertEquals(TPStrings.get("ADMIN_REALLY_SAVE_LOADED_DATA"), answer(JOptionPane.YES_OPTION));

		// The accepted track becomes road 16, the next free ID, with the author chosen above and
		// import version 3.
		assertEquals("16 2000002 102 RV 3 2", query("SELECT ID, StartID, EndID, Autor, ImportVersion, Region FROM Wege WHERE ID > 15"));
		assertEquals("RV", query("SELECT Autor FROM Importversionen WHERE VersionID = 3"));
		Path path = TourenplanerEngine.getLoadedMaps().getPathByID(16);
		assertNotNull(path, "map reloaded");
		assertEquals(3, path.getPoints().size());
		// After saving, the loaded GPS data is dropped.
		assertNull(app.importeddata);
	}

	@Test
	@Order(2)
	void importsKmlPathsIntoTheDatabase() throws Exception {
		// Realp - Hospental, its far end at no place: a new place is made there
		clickLater("MENU_GPS", "MENU_MAP_SHOW_GPS_IMPORT");
		chooseFiles(write("new.kml", "<kml><Placemark><name>Neu</name><LineString><coordinates>8.5028,46.5986,1538 "
				+ "8.53,46.59,1600 8.55,46.58,1700</coordinates></LineString></Placemark></kml>"));
		String row = query("SELECT ID, StartID, Name, EndID FROM Wege WHERE Name = 'Neu'");
		// The end place gets a new ID that is not known in advance, so only the columns before it
		// are compared.
		assertEquals("17 2000003 Neu", row.substring(0, row.lastIndexOf(' ')));
		// The parsed ID is used to check that the new place sits at the last KML coordinate,
		// 8.55,46.58.
		long end = Long.parseLong(row.substring(row.lastIndexOf(' ') + 1));
		assertEquals("8.55 46.58", query("SELECT Longitude, Latitude FROM Orte WHERE OrtsID = " + end));
		assertNotNull(TourenplanerEngine.getLoadedMaps().getPathByID(17), "region reloaded");
	}

	@Test
	@Order(3)
	void feedbackWritesStraightToTheDatabase() throws Exception {
		showFurka();
		Landmark realp = TourenplanerEngine.getLoadedMaps().getLandmarkByID(2000003);
		// Makes Realp the current place for the size feedback.
		clickOn(panel, realp, 0);
		click("MENU_FEEDBACK", "MENU_FEEDBACK_PLACE_SIZE", "MENU_FEEDBACK_PLACE_SIZE_9");
		assertEquals(9, realp.getSize());
		// Shift+Alt click selects road 5 for the four road feedbacks that follow.
		clickOn(panel, new Ort(8.45258, 46.5868, 0), InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
		click("MENU_FEEDBACK", "MENU_FEEDBACK_SETPATH_STATE", TPStrings.get("PATH_STATE_20") + " (F2)");
		click("MENU_FEEDBACK", "MENU_FEEDBACK_MARKPATH", "PATH_TYPE_FERRY");
		click("MENU_FEEDBACK", "MENU_FEEDBACK_MARKPATH", "PATH_MARK_FORBIDDEN");
		click("MENU_FEEDBACK", "Weg vom Routing ausschliessen");
		// The values are in the tables at once, without any import step.
		assertEquals("9", query("SELECT Groesse FROM Orte WHERE OrtsID = 2000003"));
		assertEquals("20 1 1 1", query("SELECT Zustand, Faehre, Verboten, RoutingAusschluss FROM Wege WHERE ID = 5"));
		assertEquals(20, TourenplanerEngine.getLoadedMaps().getPathByID(5).getState());
	}

	/** The place name handler, which no menu reaches, called once as a menu would (Realp current). */
	@Test
	@Order(4)
	void placeNameThatNoMenuReachesIsWritten() throws Exception {
		onEdt(() -> app.onFeedbackSetOrtsName(null, null, null));
		assertEquals("Test", query("SELECT Name FROM Orte WHERE OrtsID = 2000003"));
		assertEquals("Test", TourenplanerEngine.getLoadedMaps().getLandmarkByID(2000003).getName());
	}

	@Test
	@Order(5)
	void importsAFeedbackFileAndAppliesOneMessageRejectsAnother() throws Exception {
		clickLater("MENU_FEEDBACK", "MENU_FEEDBACK_LOAD_FILES");
		// Each line holds time, user id, object kind, object id, mode and value, separated by
		// tabs; the file import stores both as messages with status N.
		chooseFiles(write("feedback.txt", "2024-08-01 09:00:00\t4711\tORT\t2000004\tORTSIZE\t6\n"
				+ "2024-08-01 09:01:00\t4711\tPFAD\t7\tPATH_FERRY\t1\n"));
		assertEquals("ORTSIZE N PATH_FERRY N", query("SELECT Modus, Status FROM Feedback WHERE Zeitpunkt LIKE '2024-08-01%' ORDER BY ID"));

		clickLater("MENU_FEEDBACK", "MENU_FEEDBACK_EDIT_FILES");
		JDialog dialog = awaitDialog(d -> d instanceof FeedbackImportDialog);
		JTable table = find(dialog, JTable.class);
		assertEquals(3, table.getRowCount()); // the sample's open message and the two imported
		// Row 0 is the sample's open message and row 1 the place size. After accepting, that row
		// leaves the table and the ferry message moves to row 1, which is then rejected.
		onEdt(() -> table.setRowSelectionInterval(1, 1));
		press(dialog, "Übernehmen");
		onEdt(() -> table.setRowSelectionInterval(1, 1));
		press(dialog, "Ablehnen");
		RunningApp.idle();
		assertEquals(1, table.getRowCount());
		assertEquals("ORTSIZE A PATH_FERRY R", query("SELECT Modus, Status FROM Feedback WHERE Zeitpunkt LIKE '2024-08-01%' ORDER BY ID"));
		// Only the accepted message changes the place; the rejected ferry leaves Faehre at 0.
		assertEquals("6", query("SELECT Groesse FROM Orte WHERE OrtsID = 2000004"));
		assertEquals(6, TourenplanerEngine.getLoadedMaps().getLandmarkByID(2000004).getSize());
		assertEquals("0", query("SELECT Faehre FROM Wege WHERE ID = 7"));
		// Disposes the dialog on the EDT and waits until that has happened.
		SwingUtilities.invokeAndWait(dialog::dispose);
	}
}
