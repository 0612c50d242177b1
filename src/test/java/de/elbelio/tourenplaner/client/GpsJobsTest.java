/*
 * Starts the app plainly and drives the GPS menu with one track, TRACK, written in each format the
 * menu reads. The tests load the files as overlay, then read exported or Google Earth files back
 * with the import classes. assertTrack compares each path with TRACK to 1e-6 degrees and 0.5 m
 * height. The tests run in order and share app.importeddata, the GPSPathEditDialog instance and
 * the dialog setting: order 3 exports what is loaded then, order 4 switches the dialog off and
 * back on, and order 6 clears the data before each case.
 */
package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.RunningApp.chooseFiles;
import static de.elbelio.tourenplaner.client.RunningApp.click;
import static de.elbelio.tourenplaner.client.RunningApp.clickLater;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.dataimport.gps.GPXImport;
import de.elbelio.tourenplaner.dataimport.gps.GarminHstImport;
import de.elbelio.tourenplaner.dataimport.gps.GoogleEarthKMLImport;
import de.elbelio.tourenplaner.dataimport.gps.GPSImport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;

/** The GPS menu on the plain start: GPS files as overlay, edit dialog, Google Earth, export. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GpsJobsTest {

	/** Gletsch - Furka pass, beside the sample road 4 */
	static final double[][] TRACK = { { 8.3611, 46.5623, 1759 }, { 8.3805, 46.5631, 1995 }, { 8.4153, 46.5726, 2429 } };

	@TempDir
	static File dir;

	static TourenplanerApp app;

	@BeforeAll
	static void start() throws Exception {
		app = RunningApp.start("");
	}

	/**
	 * Each tuple is longitude, latitude, height, followed by tupleSep, including after the last
	 * one. coords(",", " ") gives "8.3611,46.5623,1759.0 8.3805,..." because heights are doubles.
	 */
	static String coords(String sep, String tupleSep) {
		StringBuilder sb = new StringBuilder();
		for (double[] p : TRACK)
			sb.append(p[0] + sep + p[1] + sep + p[2]).append(tupleSep);
		return sb.toString();
	}

	static File write(String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	static String kml() {
		return "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><name>K</name><LineString><coordinates>"
				+ coords(",", " ") + "</coordinates></LineString></Placemark></kml>";
	}

	static String tcx() {
		// Latitude and longitude are separate elements in this course file; the same text also
		// serves as the .hst and .crs files below.
		StringBuilder sb = new StringBuilder("<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\">"
				+ "<Courses><Course><Name>T</Name><Track>");
		for (double[] p : TRACK)
			sb.append("<Trackpoint><Position><LatitudeDegrees>").append(p[1]).append("</LatitudeDegrees><LongitudeDegrees>")
					.append(p[0]).append("</LongitudeDegrees></Position><AltitudeMeters>").append(p[2]).append("</AltitudeMeters></Trackpoint>");
		return sb.append("</Track></Course></Courses></TrainingCenterDatabase>").toString();
	}

	static File gpx(String name) throws Exception {
		StringBuilder sb = new StringBuilder("<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>G</name><trkseg>");
		for (double[] p : TRACK)
			sb.append("<trkpt lat=\"").append(p[1]).append("\" lon=\"").append(p[0]).append("\"><ele>").append(p[2]).append("</ele></trkpt>");
		return write(name, sb.append("</trkseg></trk></gpx>").toString());
	}

	/** One file of each format the GPS menu reads, each with TRACK. */
	static List<File> allFormats() throws Exception {
		// A mutable list, because the KMZ and FIT files are added after it.
		List<File> files = new ArrayList<>(List.of(gpx("a.gpx"), write("b.kml", kml()), write("d.tcx", tcx()),
				write("e.hst", tcx()), write("f.crs", tcx())));
		File kmz = new File(dir, "c.kmz");
		// The KMZ is a zip holding the same KML as doc.kml.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(kmz))) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(kml().getBytes());
		}
		files.add(kmz);
		File fit = new File(dir, "g.fit");
		// The FIT file holds a file-id message, then one record per point of TRACK.
		FileEncoder encoder = new FileEncoder(fit);
		FileIdMesg id = new FileIdMesg();
		id.setType(com.garmin.fit.File.ACTIVITY);
		id.setManufacturer(Manufacturer.DEVELOPMENT);
		id.setProduct(0);
		id.setSerialNumber(1L);
		encoder.write(id);
		// Timestamps are one second apart, so the records keep their order.
		long time = 1000000000L;
		for (double[] p : TRACK) {
			RecordMesg record = new RecordMesg();
			record.setTimestamp(new DateTime(time++));
			// FIT stores degrees as semicircles, degrees times 2^31/180; 46.5623 becomes about
			// 555.5 million.
			record.setPositionLat((int) Math.round(p[1] * 2147483648.0 / 180.0));
			record.setPositionLong((int) Math.round(p[0] * 2147483648.0 / 180.0));
			record.setAltitude((float) p[2]);
			encoder.write(record);
		}
		// Closing finishes the file before the menu reads it.
		encoder.close();
		files.add(fit);
		return files;
	}

	static List<Path> imported() {
		List<Path> paths = new ArrayList<>();
		// When nothing is loaded, the list is empty instead of failing on null.
		if (app.importeddata != null)
			for (ImportedPath p : app.importeddata.getImportedPaths())
				paths.add(p.getPath());
		return paths;
	}

	static void assertTrack(Path path) {
		assertEquals(TRACK.length, path.getPoints().size());
		for (int i = 0; i < TRACK.length; i++) {
			assertEquals(TRACK[i][0], path.getPoints().get(i).getX(), 1e-6);
			assertEquals(TRACK[i][1], path.getPoints().get(i).getY(), 1e-6);
			// The height tolerance also covers the float altitude written to the FIT file.
			assertEquals(TRACK[i][2], path.getPoints().get(i).getZ(), 0.5);
		}
	}

	@Test
	@Order(1)
	void loadsEveryGpsFormatAsOverlayLoadsTheTouchedRegionAndOpensTheEditDialog() throws Exception {
		// Landmark 102 is not loaded at start; loading the tracks must load the region they touch.
		assertNull(TourenplanerEngine.getLoadedMaps().getLandmarkByID(102));
		clickLater("MENU_GPS", "MENU_MAP_SHOW_GPS_GPS");
		chooseFiles(allFormats().toArray(new File[0]));
		List<Path> paths = imported();
		// One path per file, seven files.
		assertEquals(7, paths.size());
		paths.forEach(GpsJobsTest::assertTrack);
		assertNotNull(TourenplanerEngine.getLoadedMaps().getLandmarkByID(102), "touched region loaded");
		GPSPathEditDialog dialog = GPSPathEditDialog.currentinstance;
		assertTrue(dialog != null && dialog.isShowing());
		// The dialog's list has one entry per loaded track.
		assertEquals(7, RunningApp.find(dialog.getContentPane(), JList.class).getModel().getSize());

		// "add": the next file joins the loaded tracks; "new" starts over
		clickLater("MENU_GPS", "MENU_MAP_SHOW_GPS_GPS2");
		chooseFiles(gpx("h.gpx"));
		assertEquals(8, imported().size());
		clickLater("MENU_GPS", "MENU_MAP_SHOW_GPS_GPS");
		chooseFiles(gpx("i.gpx"));
		assertEquals(1, imported().size());
	}

	static int opened() throws Exception {
		// RunningApp.OPENED lists one opened file per line; with no file yet, nothing was opened.
		return Files.exists(RunningApp.OPENED) ? Files.readAllLines(RunningApp.OPENED).size() : 0;
	}

	/** The KML file with TRACK that the Google Earth stand-in was asked to open after line "before". */
	static File openedKml(int before) throws Exception {
		// Polls up to 100 times, 100 ms apart, because the open is recorded some time after the
		// menu returns.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			List<String> lines = Files.exists(RunningApp.OPENED) ? Files.readAllLines(RunningApp.OPENED) : List.of();
			// Looks only at lines after "before"; Math.min avoids a bad sublist if the file has
			// fewer lines.
			for (String line : lines.subList(Math.min(before, lines.size()), lines.size())) {
				File file = new File(line.trim());
				// The file must be a temporary elbelio_*.kml that exists and contains the second
				// TRACK point as lon,lat.
				if (file.getName().startsWith("elbelio_") && file.getName().endsWith(".kml") && file.exists()
						&& Files.readString(file.toPath()).contains("8.3805,46.5631"))
					return file;
			}
		}
		throw new AssertionError("Google Earth stand-in not asked to open the tracks");
	}

	@Test
	@Order(2)
	void showsTheGpsDataInGoogleEarth() throws Exception {
		int before = opened();
		click("MENU_GPS", "MENU_MAP_SHOW_GPS_SHOW_GE");
		assertTrack(readBack(new GoogleEarthKMLImport(), openedKml(before)).get(0));
		// the transfer variant, which no menu reaches, called once
		before = opened();
		RunningApp.onEdt(() -> app.onAdminShowGPXTransfer(null, null, null));
		Path flat = readBack(new GoogleEarthKMLImport(), openedKml(before)).get(0);
		assertEquals(TRACK.length, flat.getPoints().size());
		// The transfer variant writes every height as 0.
		assertEquals(0, flat.getPoints().get(0).getZ()); // without heights
	}

	static List<Path> readBack(GPSImport gpsimport, File file) {
		// Each importer is set to a file name, imported, then asked for its paths; a failed import
		// fails the test with the file name.
		gpsimport.setFilename(file.getAbsolutePath());
		assertTrue(gpsimport.doImport(), file.getName());
		return gpsimport.getPaths();
	}

	@Test
	@Order(3)
	void exportsTheGpsDataAsCrsGpxAndKmz() throws Exception {
		// Each export asks for a file name. The base name "out" gets the extension of the format,
		// as the three files read below show.
		clickLater("MENU_GPS", "MENU_MAP_GPS_EXPORT", "MENU_MAP_GPS_EXPORT_CRS");
		chooseFiles(new File(dir, "out"));
		clickLater("MENU_GPS", "MENU_MAP_GPS_EXPORT", "MENU_MAP_GPS_EXPORT_GPX");
		chooseFiles(new File(dir, "out"));
		clickLater("MENU_GPS", "MENU_MAP_GPS_EXPORT", "MENU_MAP_GPS_EXPORT_KML");
		chooseFiles(new File(dir, "out"));
		assertTrack(readBack(new GarminHstImport(), new File(dir, "out.crs")).get(0));
		assertTrack(readBack(new GPXImport(), new File(dir, "out.gpx")).get(0));
		// The KMZ export is read back with the KML importer.
		assertTrack(readBack(new GoogleEarthKMLImport(), new File(dir, "out.kmz")).get(0));
		// two loaded tracks stay apart in the GPX file: a segment each
		clickLater("MENU_GPS", "MENU_MAP_SHOW_GPS_GPS2");
		chooseFiles(gpx("p.gpx"));
		clickLater("MENU_GPS", "MENU_MAP_GPS_EXPORT", "MENU_MAP_GPS_EXPORT_GPX");
		chooseFiles(new File(dir, "two"));
		// Splitting on "<trkseg>" gives one more part than there are segments.
		assertEquals(2, Files.readString(new File(dir, "two.gpx").toPath()).split("<trkseg>").length - 1);
	}

	@Test
	@Order(4)
	void editDialogSwitchedOffStaysClosedAndDiscardDropsTheData() throws Exception {
		// The menu entry toggles the setting; it was on from the start, so this click switches it
		// off.
		click("MENU_GPS", "MENU_MAP_SHOW_GPSEDITDIALOG");
		assertFalse(UserSettings.getInstance().key_GPSDIALOG_SHOW.getBoolean());
		// Discarding drops the loaded data and closes the open edit dialog.
		click("MENU_GPS", "MENU_MAP_SHOW_GPS_RESET");
		assertNull(app.importeddata);
		assertNull(GPSPathEditDialog.currentinstance, "dialog closed");
		clickLater("MENU_GPS", "MENU_MAP_SHOW_GPS_GPS");
		chooseFiles(gpx("j.gpx"));
		assertEquals(1, imported().size());
		assertNull(GPSPathEditDialog.currentinstance, "no dialog while switched off");
		click("MENU_GPS", "MENU_MAP_SHOW_GPSEDITDIALOG");
		assertTrue(UserSettings.getInstance().key_GPSDIALOG_SHOW.getBoolean());
	}

	@Test
	@Order(5)
	void loadsQdImportFilesAndOpensTheEditDialog() throws Exception {
		// the first file, with name and points swapped, does not import: the second replaces the loaded data
		clickLater("MENU_GPS", "MENU_MAP_SHOW_GPS_QDTPIMP");
		// The first file puts the name before the points and does not import. The second has a "#
		// QD" header and the name after a tab, and alone ends up loaded.
		chooseFiles(write("j0.qdtp_imp", "Furka\t" + coords(",", " ") + "\n"), write("k.qdtp_imp", "# QD\n" + coords(",", " ") + "\tFurka\n"));
		List<Path> paths = imported();
		assertEquals(1, paths.size());
		assertTrack(paths.get(0));
		assertEquals("Furka", paths.get(0).getName());
		assertTrue(GPSPathEditDialog.currentinstance.isShowing());
	}

	/** The single-file viewers, which no menu reaches, each called once as a menu would call it. */
	@Test
	@Order(6)
	void singleFileViewersThatNoMenuReachesShowTheirFile() throws Exception {
		// Semicolon-separated with a header line and decimal commas, so 8.3611 is written as
		// 8,3611.
		String csv = "lon;lat;ele\n" + coords(";", "\n").replace('.', ',');
		// Each case pairs a handler with the file to pick in its chooser.
		Object[][] cases = { { (Runnable) () -> app.onShowGPS_GPX(null, null, null), gpx("l.gpx") },
				{ (Runnable) () -> app.onShowGPS_KML(null, null, null), write("m.kml", kml()) },
				{ (Runnable) () -> app.onShowGPS_TCX(null, null, null), write("n.tcx", tcx()) },
				{ (Runnable) () -> app.onAdminLoadCSV(null, null, null), write("o.csv", csv) } };
		for (Object[] c : cases) {
			// Clears the data on the EDT, so each case counts only its own file.
			RunningApp.onEdt(() -> app.importeddata = null);
			// invokeLater, because the handler opens a file chooser that chooseFiles then answers.
			SwingUtilities.invokeLater((Runnable) c[0]);
			chooseFiles((File) c[1]);
			assertEquals(1, imported().size(), c[1].toString());
			assertTrack(imported().get(0));
		}
	}
}
