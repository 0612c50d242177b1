/*
 * Exercises the output menu of the running program in guide mode. Each test starts an export,
 * print or video job through the menus, answers the dialogs the job opens (GPS options, file
 * chooser, sizes, parts), and then parses what was written: XML formats with JDOM, PDF with
 * PdfReader, images with ImageIO and FIT files with the FIT decoder. startAndPlan starts a tile
 * server and a tour server on free ports and writes the map definitions and a user file into one
 * temporary directory. It launches the program with its export directories and proxy pointing
 * there and plans one day from the Grimsel pass to Realp by clicks. All tests share that day, the
 * directory and the servers; several of them switch a view or print setting back at their end.
 */
package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.RunningApp.answer;
import static de.elbelio.tourenplaner.client.RunningApp.awaitDialog;
import static de.elbelio.tourenplaner.client.RunningApp.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.gui.AllExportDialog;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.GPSExportDialog;
import de.elbelio.tourenplaner.client.gui.ImageSizeDialog;
import de.elbelio.tourenplaner.client.gui.LoginDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.RoadbookMapOptionDialog;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.garmin.fit.Decode;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.TourServer;

/**
 * The output menu (MENU_OUTPUT) of the running program, guide mode, on a day planned by clicks
 * over Grimsel and Furka; tile maps from the tile server stand-in, tip upload to the server
 * stand-in.
 */
class OutputJobsTest {

	/**
	 * The temporary directory serves as the tour server's data directory, the GPX export
	 * directory, and the parent of the tip-site directory.
	 */
	static Path dir;
	static TourenplanerApp app;
	static Day day;
	static HttpServer tiles;
	static TourServer server;

	@BeforeAll
	static void startAndPlan() throws Exception {
		dir = Files.createTempDirectory("tp-output");
		// Port 0 lets the tile server take a free port, and the map definitions are then written
		// with the port it actually got.
		tiles = standin.TileServer.start(0);
		Path mapdef = dir.resolve("mapdef.xml");
		standin.TileServer.writeDefinitions(tiles.getAddress().getPort(), mapdef.toString());
		// One user line with three colon-separated fields; the third field reappears as the prefix
		// of the uploaded tip file checked in uploadTourTip.
		Files.writeString(dir.resolve("users.txt"), "anna:geheim:4711\n");
		server = new TourServer(dir.toFile(), dir.resolve("users.txt").toFile(), dir.resolve("feedback.txt").toFile());
		server.start(0);
		// The proxy points at the tour server, so the tip upload to the configured URL reaches the
		// local server. path.exportgpxdir is the directory that exportAllDialog finds in its text
		// field by its text.
		app = RunningApp.start("path.exporttippdir=" + dir.resolve("site") + "\npath.exportgpxdir=" + dir + "\n"
				+ "tipp.upload.url=http://www.tourserver.example/TPServer/TippUpload\nhttp.proxy.host=localhost\n"
				+ "http.proxy.port=" + server.getPort() + "\ndebug.ui=true\n", "-guide", "-mapdef:" + mapdef);

		PROFILE = TPStrings.get("LABEL_PROFILE") + "...";
		MAP_PDF = TPStrings.get("LABEL_MAP_TOTALPAGE") + "...";
		MAP_PNG = TPStrings.get("LABEL_MAP_TOTALPAGE_PNG") + "...";
		MAP_PARTS = TPStrings.get("LABEL_MAP_PARTS_PNG") + "...";

		RunningApp.click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
		Landmark grimsel = TourenplanerEngine.getLoadedMaps().getLandmarkByID(101);
		Landmark realp = TourenplanerEngine.getLoadedMaps().getLandmarkByID(2000003);
		MapPanel panel = app.getMappanel();
		RunningApp.onEdt(() -> {
			panel.zoomTo(new Extent(new Position3D(8.3, 46.54), new Position3D(8.53, 46.62)));
			panel.paintImmediately(panel.getBounds());
		});
		// The first click makes the Grimsel pass current, and the second click on it raises the
		// tour-start question. YES starts the day there, and the click on Realp then ends the day
		// at Realp.
		RunningApp.clickOn(panel, grimsel, 0);
		RunningApp.clickOn(panel, grimsel, 0);
		answer(JOptionPane.YES_OPTION); // QUESTION_STARTTOUR
		RunningApp.clickOn(panel, realp, 0);
		RunningApp.idle();
		day = app.getCurrentTour().getCurrentday();
		assertEquals(2000003, day.getEnd().getLandmark().getId());
	}

	/** Approves the file chooser the handler opened, with this file, and waits for the handler. */
	static void saveAs(Path file) throws Exception {
		// Waits for any dialog that contains a file chooser, sets the file and approves on the
		// EDT, then waits until the program is idle so the handler has written the file.
		JDialog dialog = awaitDialog(d -> find(d, JFileChooser.class) != null);
		JFileChooser fc = find(dialog, JFileChooser.class);
		RunningApp.onEdt(() -> {
			fc.setSelectedFile(file.toFile());
			fc.approveSelection();
		});
		RunningApp.idle();
	}

	/**
	 * Fails with the path in the message when the file is missing, so a parse error never hides a
	 * file that was not written.
	 */
	static File written(Path file) {
		assertTrue(Files.exists(file), "written: " + file);
		return file.toFile();
	}

	/**
	 * Matches on the local name only, so elements in a default namespace such as GPX trkpt or TCX
	 * Trackpoint are found without naming the namespace.
	 */
	static List<Element> all(Document doc, String localName) {
		List<Element> found = new ArrayList<>();
		for (Element e : doc.getDescendants(Filters.element()))
			if (e.getName().equals(localName))
				found.add(e);
		return found;
	}

	/**
	 * Clicks an entry (text key, or null for the planned day) of the submenu at path (texts or
	 * keys), without waiting. A day's entry keeps the text the day had when the menus were last
	 * rebuilt (planning does not rebuild them), so it is found by its start.
	 */
	static void clickLater(String entry, String... path) {
		// Each path step is passed through TPStrings.get and matched exactly: first in the menu
		// bar, then in the popup of the menu found so far. Every step must be a JMenu, and a
		// missing one throws NoSuchElementException.
		JMenu menu = null;
		for (String step : path) {
			String text = TPStrings.get(step);
			MenuElement in = menu == null ? TourenplanerApp.getMainWnd().getJMenuBar() : menu.getPopupMenu();
			menu = (JMenu) Arrays.stream(in.getSubElements()).filter(e -> text.equals(((JMenuItem) e).getText())).findFirst().get();
		}
		// Example: with a null entry, clickLater(null, "MENU_OUTPUT", PROFILE) clicks the first
		// item in the profile submenu whose text starts with the stage label followed by " #1".
		String start = entry == null ? TPStrings.get("LABEL_STAGE") + " #1" : TPStrings.get(entry);
		JMenuItem item = (JMenuItem) Arrays.stream(menu.getPopupMenu().getSubElements())
				.filter(e -> ((JMenuItem) e).getText().startsWith(start)).findFirst().get();
		// Clicked later on the EDT, because most of these jobs open a modal dialog that would
		// otherwise block the test thread.
		SwingUtilities.invokeLater(item::doClick);
	}

	/** Menus of the output menu named "text...", set once the program runs with its language. */
	static String PROFILE, MAP_PDF, MAP_PNG, MAP_PARTS;

	/** The day's GPS options answered with OK. */
	static void gpsOptions() throws Exception {
		// Waits for the GPS export options and accepts them unchanged.
		RunningApp.press(awaitDialog(d -> d instanceof GPSExportDialog), "OK");
	}

	static Document xml(Path file) throws Exception {
		return new SAXBuilder().build(written(file));
	}

	static PdfReader pdf(Path file) throws Exception {
		return new PdfReader(written(file).getPath());
	}

	/** Whether the opener stand-in was asked to open the file. */
	static boolean opened(Path file) throws Exception {
		// Polls for about 5 s. Unlike the opener check in the Info tests, this one searches the
		// whole OPENED file for the path, so text from earlier jobs counts too.
		for (int i = 0; i < 100; i++) {
			if (Files.exists(RunningApp.OPENED) && Files.readString(RunningApp.OPENED).contains(file.toString()))
				return true;
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	void dayToGpx() throws Exception {
		clickLater(null, "MENU_OUTPUT", "MENU_TOUR_EXPORT", "MENU_TOUR_EXPORT_GPX");
		gpsOptions();
		Path file = dir.resolve("tag.gpx");
		saveAs(file);
		Document gpx = xml(file);
		assertEquals("gpx", gpx.getRootElement().getName());
		List<Element> points = all(gpx, "trkpt");
		assertTrue(points.size() > 10);
		// The latitude of the first track point must lie within 1e-4 of the Grimsel pass.
		assertEquals(46.5614, Double.parseDouble(points.get(0).getAttributeValue("lat")), 1e-4, "starts at the Grimsel pass");
	}

	@Test
	void dayToCrsAndTcx() throws Exception {
		clickLater(null, "MENU_OUTPUT", "MENU_TOUR_EXPORT", "MENU_TOUR_EXPORT_CRS");
		gpsOptions();
		saveAs(dir.resolve("tag")); // the ending is added
		clickLater(null, "MENU_OUTPUT", "MENU_TOUR_EXPORT", "MENU_TOUR_EXPORT_TCX");
		gpsOptions();
		saveAs(dir.resolve("tag.tcx"));
		for (String name : new String[] { "tag.crs", "tag.tcx" }) {
			Document doc = xml(dir.resolve(name));
			// Both formats share the TrainingCenterDatabase root; dayInAllFormats shows the CRS
			// namespace ending in /v1 and the TCX namespace in /v2.
			assertEquals("TrainingCenterDatabase", doc.getRootElement().getName());
			assertTrue(all(doc, "Trackpoint").size() > 10, name);
		}
		assertTrue(xml(dir.resolve("tag.tcx")).getRootElement().getNamespaceURI().endsWith("/v2"));
		// course points carry names of at most ten letters
		assertTrue(all(xml(dir.resolve("tag.crs")), "CoursePoint").stream()
				.anyMatch(cp -> "Grimselpas".equals(cp.getChildText("Name", cp.getNamespace()))));
	}

	@Test
	void dayToPdf() throws Exception {
		clickLater(null, "MENU_OUTPUT", "MENU_TOUR_EXPORT", "MENU_TOUR_EXPORT_PDF");
		Path file = dir.resolve("tag.pdf");
		saveAs(file);
		// A single save of the day gives a two-page PDF, and the file is then handed to the
		// opener.
		assertEquals(2, pdf(file).getNumberOfPages(), "map, then profile and places");
		assertTrue(opened(file));
	}

	@Test
	void dayInAllFormats() throws Exception {
		// Approving one base name writes every format beside it: alle.gpx, alle.crs, alle.tcx,
		// alle.pdf and alle.kml.
		clickLater(null, "MENU_OUTPUT", "MENU_TOUR_EXPORT", "Alle");
		gpsOptions();
		saveAs(dir.resolve("alle.gpx"));
		assertEquals("gpx", xml(dir.resolve("alle.gpx")).getRootElement().getName());
		assertTrue(xml(dir.resolve("alle.crs")).getRootElement().getNamespaceURI().endsWith("/v1"));
		assertTrue(xml(dir.resolve("alle.tcx")).getRootElement().getNamespaceURI().endsWith("/v2"));
		assertEquals(2, pdf(dir.resolve("alle.pdf")).getNumberOfPages());
		assertTrue(all(xml(dir.resolve("alle.kml")), "LineString").size() > 0);
	}

	@Test
	void exportAllDialog() throws Exception {
		Path out = Files.createDirectories(dir.resolve("all"));
		clickLater("MENU_TOUR_EXPORT_ALL", "MENU_OUTPUT", "MENU_TOUR_EXPORT");
		JDialog dialog = awaitDialog(d -> d instanceof AllExportDialog);
		RunningApp.onEdt(() -> {
			// The output folder field is the one whose text equals the configured GPX directory.
			// The two checkboxes are toggled by their texts, and the run must then yield exactly
			// three files.
			find(dialog, JTextField.class, t -> t.getText().equals(dir.toString())).setText(out.toString());
			find(dialog, JCheckBox.class, c -> ".fit".equals(c.getText())).doClick();
			find(dialog, JCheckBox.class, c -> "Karte (PNG)".equals(c.getText())).doClick();
		});
		RunningApp.press(dialog, "OK");
		// The dialog closes when the export is done; the loop waits at most 400 × 50 ms = 20 s for
		// that.
		for (int i = 0; i < 400 && dialog.isShowing(); i++)
			Thread.sleep(50);
		assertTrue(!dialog.isShowing(), "closes when done");
		List<String> names = new ArrayList<>();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(out)) {
			files.forEach(f -> names.add(f.getFileName().toString()));
		}
		assertEquals(3, names.size(), names.toString());
		// Each of the three files is checked by its ending: GPX by its track points, FIT by the
		// decoder's integrity check, and anything else must be a map PNG wider than 100 pixels.
		for (String name : names) {
			Path file = out.resolve(name);
			if (name.endsWith(".gpx"))
				assertTrue(all(xml(file), "trkpt").size() > 10);
			else if (name.endsWith(".fit"))
				assertTrue(new Decode().checkFileIntegrity(Files.newInputStream(file)), name);
			else
				assertTrue(name.endsWith("_Map.png") && ImageIO.read(file.toFile()).getWidth() > 100, name);
		}
	}

	@Test
	void exportAllNeedsASubfolderName() throws Exception {
		// Builds a two-day tour in memory whose days both copy the planned day's items, and opens
		// the export dialog on it directly rather than through a menu.
		Tour tour = Tour.createEmpty(null);
		tour.setTitle("Alpen");
		tour.getDays().get(0).getTourItems().addAll(day.getTourItems());
		Day second = new Day(tour, null);
		second.getTourItems().addAll(day.getTourItems());
		tour.addDay(second);
		SwingUtilities.invokeLater(() -> new AllExportDialog(TourenplanerApp.getMainWnd(), tour, UserSettings.getInstance()));
		AllExportDialog dialog = (AllExportDialog) awaitDialog(d -> d instanceof AllExportDialog);
		RunningApp.onEdt(() -> {
			find(dialog, JCheckBox.class, c -> "Unterverzeichnis".equals(c.getText())).doClick();
			dialog.txSubdir.setText("");
		});
		// The OK state is read before Cancel, so the dialog is closed whatever the result of the
		// check.
		boolean okEnabled = find(dialog, JButton.class, b -> "OK".equals(b.getText())).isEnabled();
		RunningApp.press(dialog, "Cancel");
		assertFalse(okEnabled, "no subfolder name");
	}

	@Test
	void tipSiteExport() throws Exception {
		clickLater("MENU_TOUR_EXPORT_TIPPSITE", "MENU_OUTPUT", "MENU_TOUR_EXPORT");
		// The tip-site job asks for an id in an input pane. "7" is entered, and the first button
		// found confirms it; every file is then named after that id under site/7.
		JOptionPane ask = find(awaitDialog(d -> find(d, JOptionPane.class) != null), JOptionPane.class);
		RunningApp.onEdt(() -> {
			find(ask, JTextField.class).setText("7");
			find(ask, JButton.class).doClick();
		});
		RunningApp.idle();
		Path site = dir.resolve("site/7");
		assertTrue(Files.exists(site.resolve("success")));
		Element tip = xml(site.resolve("7.xml")).getRootElement();
		assertEquals("qd-tourentipp", tip.getName());
		// Only the integer part of the length is compared; for example, "14.37" becomes "14" once
		// everything from the first dot is removed.
		assertEquals("14", tip.getChild("qd-tag").getAttributeValue("length").replaceAll("\\..*", ""));
		assertEquals(1, xml(site.resolve("tour7.qdtp")).getRootElement().getChild("days").getChildren("day").size());
		assertTrue(all(xml(site.resolve("tour7_day_1.gpx")), "trkpt").size() > 10);
		assertTrue(Files.exists(site.resolve("tour7.kmz")));
		assertTrue(Files.readString(site.resolve("tour7_day_1.kml")).contains("tipps/7/tour7_day_1.kml"), "day link of this tour");
		// The gradient image must be 600 pixels wide and indexed-colour, as GIF images are.
		BufferedImage gif = ImageIO.read(written(site.resolve("tour7_day_1_gradient_600_50.gif")));
		assertTrue(gif.getWidth() == 600 && gif.getColorModel() instanceof IndexColorModel);
		assertEquals(null, app.getCurrentTour().getCurrentfilepath(), "the tour keeps its own file");
	}

	@Test
	void uploadTourTip() throws Exception {
		// Logs in through the feedback menu with the user from users.txt; the upload then needs
		// this login.
		clickLater("MENU_FEEDBACK_LOGIN", "MENU_FEEDBACK");
		JDialog login = awaitDialog(d -> d instanceof LoginDialog);
		RunningApp.onEdt(() -> {
			find(login, JTextField.class, t -> !(t instanceof JPasswordField)).setText("anna");
			find(login, JPasswordField.class).setText("geheim");
		});
		RunningApp.press(login, "MENU_FEEDBACK_LOGIN");
		RunningApp.idle();
		clickLater("MENU_TOUR_EXPORT_TIPPSITE_UPLOAD", "MENU_FEEDBACK");
		assertEquals(TPStrings.get("MSG_TIPP_UPLOADED"), answer(JOptionPane.OK_OPTION));
		// The tour server stores the uploaded tour under tipps, with the user's id as the file
		// name prefix.
		Element tour = xml(dir.resolve("tipps/4711_tour.qdtp")).getRootElement();
		assertEquals("elbelio-tourenplaner-tour", tour.getName());
		assertEquals(1, tour.getChild("days").getChildren("day").size());
		assertEquals(null, app.getCurrentTour().getCurrentfilepath(), "still unsaved");
	}

	@Test
	void tourToKmlThatNoMenuReaches() throws Exception {
		// Called through invokeLater with null arguments, because the handler opens a file chooser
		// that saveAs then answers.
		SwingUtilities.invokeLater(() -> app.onTourExportKML(null, null, null));
		Path file = dir.resolve("tour.kml");
		saveAs(file);
		assertTrue(all(xml(file), "LineString").size() > 0);
	}

	@Test
	void profileAsPdf() throws Exception {
		// without background: the profile image keeps its transparency
		RunningApp.click("MENU_VIEW", "MENU_VIEW_PROFILE", "MENU_VIEW_PROFILE_NOHEIGHT");
		// LABEL_COMPLETE_TRIP exports the profile of the whole tour, and the null entry exports
		// that of the planned day.
		clickLater("LABEL_COMPLETE_TRIP", "MENU_OUTPUT", PROFILE);
		saveAs(dir.resolve("profil-tour.pdf"));
		clickLater(null, "MENU_OUTPUT", PROFILE);
		saveAs(dir.resolve("profil-tag.pdf"));
		for (String name : new String[] { "profil-tour.pdf", "profil-tag.pdf" }) {
			PdfReader reader = pdf(dir.resolve(name));
			assertEquals(1, reader.getNumberOfPages());
			// Looks through the image XObjects of page 1 for one stream with an SMask entry, which
			// is how PDF stores the alpha channel of an image.
			PdfDictionary images = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
			assertTrue(images.getKeys().stream().anyMatch(image -> images.getAsStream(image).contains(PdfName.SMASK)), name);
			assertTrue(opened(dir.resolve(name)), name);
		}
		RunningApp.click("MENU_VIEW", "MENU_VIEW_PROFILE", "MENU_VIEW_PROFILE_NOHEIGHT");
	}

	@Test
	void mapAsPdf() throws Exception {
		clickLater("LABEL_COMPLETE_TRIP", "MENU_OUTPUT", MAP_PDF);
		Path file = dir.resolve("karte-tour.pdf");
		saveAs(file);
		PdfReader reader = pdf(file);
		assertEquals(1, reader.getNumberOfPages());
		// Sizes are taken with rotation, so a landscape page counts as wider than high however it
		// is stored.
		assertTrue(reader.getPageSizeWithRotation(1).getWidth() > reader.getPageSizeWithRotation(1).getHeight(), "auto: across, as the tour runs east");
		assertTrue(opened(file));
	}

	/** The print settings as the next map print uses them, then back to the start values. */
	@Test
	void mapPrintSettings() throws Exception {
		// Common menu path prefix for the print settings; concat appends the submenu steps to it.
		String[] settings = { "MENU_OUTPUT", MAP_PDF, "LABEL_MAP_PRINT_SETTINGS" };
		RunningApp.click(concat(settings, "MENU_OPTION_PRINT_PAGEFORMAT", "MENU_OPTION_PRINT_PAGEFORMAT_PORTRAIT"));
		RunningApp.click(concat(settings, "MENU_OPTION_PRINT_TEXTSIZE", "MENU_OPTION_PRINT_TEXTSIZE_LARGE"));
		RunningApp.click(concat(settings, "MENU_VIEW_MAPSETTINGS_TRANSPARENCY", "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_MEDIUM"));
		// The black-and-white item toggles; it is clicked again at the end to return to the
		// previous state.
		RunningApp.click(concat(settings, "MENU_OPTION_PRINT_MAP_BLACKWHITE"));
		UserSettings s = UserSettings.getInstance();
		// The assertions read the stored values: portrait gives orientation 1, large text gives
		// zoom 2.0 and medium transparency gives 0.5.
		assertEquals(1, s.key_PRINTMAP_PAGEORIENTATION.getLong());
		assertEquals(2.0, s.key_PRINTMAP_TEXTZOOM.getDouble());
		assertEquals(0.5, s.key_PRINTMAP_TRANSPARENCY.getDouble());
		assertTrue(s.key_PRINTMAP_GREYSCALE.getBoolean());

		clickLater(null, "MENU_OUTPUT", MAP_PDF);
		Path file = dir.resolve("karte-hoch.pdf");
		saveAs(file);
		PdfReader reader = pdf(file);
		assertTrue(reader.getPageSizeWithRotation(1).getHeight() > reader.getPageSizeWithRotation(1).getWidth(), "portrait");

		RunningApp.click(concat(settings, "MENU_OPTION_PRINT_PAGEFORMAT", "MENU_OPTION_PRINT_PAGEFORMAT_AUTO"));
		RunningApp.click(concat(settings, "MENU_OPTION_PRINT_TEXTSIZE", "MENU_OPTION_PRINT_TEXTSIZE_SMALL"));
		RunningApp.click(concat(settings, "MENU_VIEW_MAPSETTINGS_TRANSPARENCY", "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_NO"));
		RunningApp.click(concat(settings, "MENU_OPTION_PRINT_MAP_BLACKWHITE"));
		// Auto page format is stored as orientation 0.
		assertEquals(0, s.key_PRINTMAP_PAGEORIENTATION.getLong());
		assertTrue(!s.key_PRINTMAP_GREYSCALE.getBoolean());
	}

	static String[] concat(String[] a, String... b) {
		// Example: {"A", "B"} with "C" gives {"A", "B", "C"}, a new array that leaves the prefix
		// unchanged.
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	void mapAsPng() throws Exception {
		clickLater(null, "MENU_OUTPUT", MAP_PNG);
		JDialog size = awaitDialog(d -> d instanceof ImageSizeDialog);
		RunningApp.onEdt(() -> {
			List<JTextField> fields = new ArrayList<>();
			// The predicate adds each text field to the list and returns false, so find never
			// matches but visits every field. The list then holds the fields in search order:
			// width first, then height.
			find(size, JTextField.class, t -> !fields.add(t));
			fields.get(0).setText("640");
			fields.get(1).setText("480");
		});
		RunningApp.press(size, "OK");
		Path file = dir.resolve("karte.png");
		saveAs(file);
		BufferedImage image = ImageIO.read(written(file));
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());
		assertTrue(opened(file), "shown in the KML viewer");
	}

	@Test
	void roadbookMapParts() throws Exception {
		clickLater(null, "MENU_OUTPUT", MAP_PARTS);
		JDialog options = awaitDialog(d -> d instanceof RoadbookMapOptionDialog);
		// Two parts are asked for, and the base name teile.png yields teile_1.png and teile_2.png.
		// Each part is compared by area (800 × 1100), so either orientation passes.
		RunningApp.onEdt(() -> find(options, JSpinner.class).setValue(2));
		RunningApp.press(options, "OK");
		saveAs(dir.resolve("teile.png"));
		for (int part = 1; part <= 2; part++) {
			BufferedImage image = ImageIO.read(written(dir.resolve("teile_" + part + ".png")));
			assertEquals(800 * 1100, image.getWidth() * image.getHeight());
		}
		// The parts dialog leaves its choices on the day as a split settings string.
		assertEquals("7.1;7.1|800|1100|0", day.getSplitSettings(), "kept for the next time");
	}

	@Test
	void videoFlyAlong() throws Exception {
		// The video start is refused in the classic view with a message; the tile map is chosen
		// next.
		clickLater("Start", "MENU_OUTPUT", "MENU_OUTPUT_VIDEOMODE");
		assertEquals(TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), answer(JOptionPane.OK_OPTION));

		RunningApp.click("MENU_VIEW", "MENU_VIEW_SELECTMAP", "OpenStreetMap");
		GMMapPanel map = app.getGMMappanel();
		RunningApp.click("MENU_OUTPUT", "MENU_OUTPUT_VIDEOMODE", "Kartengröße 1280x720");
		RunningApp.idle();
		// The size item resizes the tile map to about 1280 × 720; a few pixels of difference are
		// allowed.
		assertEquals(1280, map.getWidth(), 5);
		assertEquals(720, map.getHeight(), 12);
		RunningApp.click("MENU_AUSSCHNITT", "MENU_AUSSCHNITT_CURRENTDAY");
		RunningApp.click("MENU_OUTPUT", "MENU_OUTPUT_VIDEOMODE", TPStrings.get("MENU_OUTPUT_VIDEOMOD_SPEED") + "...", "2.0 km/s");
		RunningApp.click("MENU_OUTPUT", "MENU_OUTPUT_VIDEOMODE", "Start");
		// The ball position is sampled at about 1 s and again at about 3 s after start; at 2.0
		// km/s along an eastward day its x must have grown.
		Thread.sleep(1000);
		double early = ballX(map);
		Thread.sleep(2000);
		double later = ballX(map);
		assertTrue(later > early && early > 0, "the ball flies east along the day: " + early + " " + later);
		RunningApp.click("MENU_OUTPUT", "MENU_OUTPUT_VIDEOMODE", "Stop");
		assertEquals(-1, ballX(map), "gone");
		RunningApp.click("MENU_VIEW", "MENU_VIEW_SELECTMAP", "MENU_VIEW_CLASSIC");
	}

	/** Where the ball at the end of the flown part is in the tile map as it paints now, -1 if not. */
	static double ballX(GMMapPanel map) throws Exception {
		// Paints the tile map on the EDT into an RGB image of the same size. It averages the x of
		// every pixel whose colour, without alpha, equals the ball colour, and returns -1 when
		// none is found. For example, ball pixels at x = 10 and x = 14 give 12.0.
		BufferedImage image = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
		RunningApp.onEdt(() -> {
			Graphics2D g = image.createGraphics();
			map.paint(g);
			g.dispose();
		});
		long sum = 0;
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xffffff) == 0xffcc00) {
					sum += x;
					count++;
				}
		return count == 0 ? -1 : (double) sum / count;
	}

	@Test
	void debugMapRender() throws Exception {
		ImageIcon icon = TourenplanerApp.getImageIcon("information2.png");
		// The button is found by reference equality with the icon getImageIcon returns, so it
		// matches only if the button uses that same icon instance.
		JButton button = find(TourenplanerApp.getMainWnd().getContentPane(), JButton.class, b -> b.getIcon() == icon);
		SwingUtilities.invokeLater(button::doClick);
		// The button opens a message whose text is "rendered" and whose icon is the rendered
		// image; its size is then checked and the message closed.
		JOptionPane pane = find(awaitDialog(d -> find(d, JOptionPane.class) != null), JOptionPane.class);
		assertEquals("rendered", pane.getMessage());
		Image rendered = ((ImageIcon) pane.getIcon()).getImage();
		assertEquals(933, rendered.getWidth(null));
		assertEquals(1333, rendered.getHeight(null));
		answer(JOptionPane.OK_OPTION);
	}
}
