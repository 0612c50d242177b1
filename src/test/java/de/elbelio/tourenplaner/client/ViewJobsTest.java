/*
 * Drives the View menu of one running guide-mode app through RunningApp's click helpers and checks
 * the results: stored settings, draw settings, menu check marks, and the pixels of the painted map
 * or profile. start launches the app once. It uses a local TileServer, whose map definitions are
 * written into a temp dir, and a Mapsforge map file, so every test shares one app, one
 * UserSettings instance and one map state. The tests depend on their @Order: most switch back to
 * the classic map at the end, and plannedDay plans the first day only once for all later callers.
 * The pixel helpers paint a component into an image and count matching colours, retrying where
 * tiles may still be loading.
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
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.gui.AuthorSelectDialog;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.client.gui.SelectImportVersionDialog;
import de.elbelio.tourenplaner.client.gui.options.MapsforgeSettingsDialog;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.tour.Day;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import standin.TileServer;

/** Jobs of the menu View, in guide mode, with the tile server stand-in and a Mapsforge map file. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class ViewJobsTest {

	static TourenplanerApp app;
	static UserSettings settings;
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// The temp dir holds the written map definitions, the theme file of test 3 and the map
		// definition files saved and looked for in test 11.
		dir = Files.createTempDirectory("tp-view");
		Path mapdef = dir.resolve("mapdef.xml");
		// Port 0 lets the system pick a free port, and that port is written into mapdef.xml so the
		// tile providers defined there load from this server.
		TileServer.writeDefinitions(TileServer.start(0).getAddress().getPort(), mapdef.toString());
		File mapfile = new File(ViewJobsTest.class.getResource("/de/elbelio/tourenplaner/common/maptile/mapsforge/grimsel.map").toURI());
		// The first argument carries a settings line that names the Mapsforge map file; the
		// switches start guide mode with the definitions just written.
		app = RunningApp.start("mapsforge.mapfiles=" + mapfile + "\n", "-guide", "-mapdef:" + mapdef);
		settings = UserSettings.getInstance();
		click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
		// Zooms to a fixed extent, x from 8.25 to 8.62 and y from 46.5 to 46.74, so that every
		// test starts over the same area of the sample data.
		onEdt(() -> app.getMappanel().zoomTo(new Extent(new Position3D(8.25, 46.5), new Position3D(8.62, 46.74))));
	}

	static final String VIEW = "MENU_VIEW";

	/**
	 * Puts the View menu key in front of the given path, for example ("A", "B") becomes
	 * {"MENU_VIEW", "A", "B"}; arraycopy shifts the path by one slot.
	 */
	static String[] inView(String... path) {
		String[] full = new String[path.length + 1];
		full[0] = VIEW;
		System.arraycopy(path, 0, full, 1, path.length);
		return full;
	}

	static void view(String... path) throws Exception {
		click(inView(path));
	}

	/**
	 * Used wherever the item opens a modal dialog that the test must answer next, so the click is
	 * queued instead of waited for.
	 */
	static void viewLater(String... path) {
		clickLater(inView(path));
	}

	/**
	 * The map view is tab 0, and its class changes between MapPanel and GMMapPanel when the map is
	 * switched, so it is fetched anew on each call instead of being kept.
	 */
	static Component map() {
		return app.tabbedPane.getComponentAt(0);
	}

	/**
	 * The image takes the component's current size and has no alpha. Painting runs on the EDT. A
	 * component of width or height 0 makes the BufferedImage constructor throw.
	 */
	static BufferedImage paint(Component c) throws Exception {
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		onEdt(() -> c.paint(img.createGraphics()));
		return img;
	}

	/** Per cent of the pixels that match. */
	static int share(BufferedImage img, Predicate<Color> which) {
		// Integer division truncates: 399 matching pixels out of 1000 gives 39.
		return countOf(img, which) * 100 / (img.getWidth() * img.getHeight());
	}

	static int countOf(BufferedImage img, Color color) {
		return countOf(img, c -> c.equals(color));
	}

	/**
	 * Visits every pixel. new Color(int) ignores any alpha bits, so only the RGB value is tested.
	 */
	static int countOf(BufferedImage img, Predicate<Color> which) {
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (which.test(new Color(img.getRGB(x, y))))
					n++;
		return n;
	}

	/** The plain ground colour of the stand-in's tiles of this provider. */
	static Color tileColour(String id) {
		// The hue is the low eight bits of the id's hashCode divided by 255, so it lies in 0..1.
		// Saturation is 0.15 and brightness is 0.97. Two ids with the same low byte get the same
		// colour.
		return Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.15f, 0.97f);
	}

	/** Waits (tiles come one by one) until at least the share of the map's pixels matches. */
	static void assertShare(int atLeast, Predicate<Color> which, String what) throws Exception {
		// Polls at most 100 times with 100 ms sleeps, so about ten seconds plus painting time. The
		// loop stops at the first share that reaches atLeast, and the failure message shows the
		// last share measured.
		int share = 0;
		for (int i = 0; i < 100 && share < atLeast; i++) {
			Thread.sleep(100);
			share = share(paint(map()), which);
		}
		assertTrue(share >= atLeast, what + " " + share + "%");
	}

	static void assertTilesOf(String id) throws Exception {
		// At least 40 % of the map must show the provider's plain tile colour.
		assertShare(40, c -> c.equals(tileColour(id)), id + " tiles");
	}

	/**
	 * ArrayList.add always returns true, so the predicate handed to find never accepts a
	 * component. The search therefore goes on over the whole dialog, and found collects every
	 * match in the order visited.
	 */
	static <T extends Component> List<T> all(JDialog in, Class<T> type, Predicate<T> which) {
		List<T> found = new ArrayList<>();
		find(in, type, c -> which.test(c) && !found.add(c));
		return found;
	}

	/** Types the file's name into the open file chooser and presses its approve button. */
	static void choose(File file) throws Exception {
		// Waits for whichever dialog contains a JFileChooser.
		JFileChooser fc = find(awaitDialog(d -> find(d, JFileChooser.class) != null), JFileChooser.class);
		// Takes the first JTextField found inside the chooser as its file name field.
		onEdt(() -> find(fc, JTextField.class).setText(file.getAbsolutePath()));
		// The approve button's text comes from the chooser's UI, so the same helper serves both
		// open and save choosers.
		press(fc, fc.getUI().getApproveButtonText(fc));
		idle();
	}

	/** Answers the open colour chooser with the colour. */
	static void chooseColour(Color color) throws Exception {
		JDialog dialog = awaitDialog(d -> find(d, JColorChooser.class) != null);
		onEdt(() -> find(dialog, JColorChooser.class).setColor(color));
		// The OK label is read from UIManager, so it matches the button text of the current look
		// and feel and locale.
		press(dialog, UIManager.getString("ColorChooser.okText"));
		idle();
	}

	/** Types the value into the value input dialog and presses OK. */
	static void enterValue(String value) throws Exception {
		// File choosers also contain a text field, so they are ruled out to avoid answering the
		// wrong modal dialog.
		JDialog dialog = awaitDialog(d -> d.isModal() && find(d, JTextField.class) != null && find(d, JFileChooser.class) == null);
		onEdt(() -> find(dialog, JTextField.class).setText(value));
		press(dialog, UIManager.getString("OptionPane.okButtonText"));
		idle();
	}

	static void select(Landmark mark) throws Exception {
		// Landmarks are clicked on the classic MapPanel, so the view switches there if a tile map
		// is showing.
		if (!(map() instanceof MapPanel))
			view("MENU_VIEW_SELECTMAP", "MENU_VIEW_CLASSIC");
		MapPanel panel = app.getMappanel();
		onEdt(() -> {
			// A fixed extent places landmarks at the same screen points on every call, and the
			// panel is painted in the same EDT task before the click.
			panel.zoomTo(new Extent(new Position3D(8.3, 46.54), new Position3D(8.53, 46.74)));
			panel.paintImmediately(panel.getBounds());
		});
		clickOn(panel, mark, 0);
		idle();
		// Fails unless the click made the landmark the current landmark of the current day.
		assertEquals(mark, app.getCurrentTour().getCurrentday().getCurrentLandmark());
	}

	static Landmark landmark(long id) {
		return TourenplanerEngine.getLoadedMaps().getLandmarkByID(id);
	}

	static de.elbelio.tourenplaner.common.map.Path path(long id) {
		return TourenplanerEngine.getLoadedMaps().getPathByID(id);
	}

	/** The first day, planned once by clicks: Grimsel pass to Realp. */
	static Day plannedDay() throws Exception {
		// Plans only while day 0 has no tour items, so later callers get the same day without
		// extra clicks.
		Day day = app.getCurrentTour().getDay(0);
		if (day.getTourItems().isEmpty()) {
			select(landmark(101));
			// The second click on the already selected Grimsel landmark 101 opens the start-tour
			// question. After it is answered yes, a click on 2000003 adds that landmark as the
			// target, and the day must measure 14.017 within 0.01.
			clickOn(app.getMappanel(), landmark(101), 0);
			answer(JOptionPane.YES_OPTION); // QUESTION_STARTTOUR
			clickOn(app.getMappanel(), landmark(2000003), 0);
			idle();
			assertEquals(14.017, day.getLength(), 0.01);
		}
		return day;
	}

	@Test
	@Order(1)
	void withoutSelectionLandmarkJobsWarnAndTheClassicMapHasNoTileLayers() throws Exception {
		// Needs the state right after start: no landmark is selected yet, so both landmark jobs
		// below must only warn.
		assertEquals(null, app.getCurrentTour().getCurrentday().getCurrentLandmark());
		viewLater("MENU_VIEW_TAG_LANDMARK");
		assertEquals(TPStrings.get("ERROR_NOLANDMARKSELECTED"), answer(JOptionPane.OK_OPTION));
		viewLater("MENU_VIEW_HIGHLIGHT_PATHS", "MENU_VIEW_HIGHLIGHT_PATH_RADIUS");
		assertEquals(TPStrings.get("ERROR_NO_LANDMARK_SELECTED"), answer(JOptionPane.OK_OPTION));
		// After the warning no paths are recorded as lying within a radius.
		assertTrue(app.hsPathsInRadius.isEmpty());
		view("MENU_VIEW_HIGHLIGHT_PATHS", "MENU_VIEW_HIGHLIGHT_PATH_NONE");

		assertInstanceOf(MapPanel.class, map());
		viewLater("MENU_VIEW_SELECTMAP", "MENU_VIEW_SUPPRESSMAP");
		// Suppressing tiles is offered only for tile maps. On the classic view it shows a message,
		// and both the setting and the check mark stay off.
		assertEquals(TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), answer(JOptionPane.OK_OPTION));
		assertFalse(settings.key_VIEW_SUPPRESSMAP.getBoolean());
		assertFalse(menuItem(VIEW, "MENU_VIEW_SELECTMAP", "MENU_VIEW_SUPPRESSMAP").isSelected());
	}

	@Test
	@Order(2)
	void choosesTileProvidersMapsforgeAndSwitchesBack() throws Exception {
		// Picking a tile provider replaces tab 0 with a GMMapPanel and stores the provider id,
		// here "OSM".
		view("MENU_VIEW_SELECTMAP", "OpenStreetMap");
		assertInstanceOf(GMMapPanel.class, map());
		assertEquals("OSM", settings.key_VIEW_TILEMAP.get());
		assertTilesOf("OSM");
		// Next and previous step through the providers from OSM to OPENTOPOMAP and back, and the
		// check mark follows the current provider.
		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_NEXTMAP");
		assertEquals("OPENTOPOMAP", app.currentMapTileProvider.id);
		assertTilesOf("OPENTOPOMAP");
		assertTrue(menuItem(VIEW, "MENU_VIEW_SELECTMAP", "OpenTopoMap").isSelected());
		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_PREVMAP");
		assertEquals("OSM", app.currentMapTileProvider.id);
		// SWITCHMAP toggles between the classic map and the last tile map: the first call stores
		// "CLASSIC", the second restores "OSM".
		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_SWITCHMAP");
		assertInstanceOf(MapPanel.class, map());
		assertEquals("CLASSIC", settings.key_VIEW_TILEMAP.get());
		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_SWITCHMAP");
		assertEquals("OSM", settings.key_VIEW_TILEMAP.get());
		assertTilesOf("OSM");

		// Mapsforge: the Grimselsee of the map file is drawn as water
		view("MENU_VIEW_SELECTMAP", TPStrings.get("MENU_VIEW_MAPSFORGE", "DEFAULT"));
		assertEquals("MAPSFORGE:DEFAULT", settings.key_VIEW_TILEMAP.get());
		assertTrue(menuItem(VIEW, "MENU_VIEW_SELECTMAP", TPStrings.get("MENU_VIEW_MAPSFORGE", "DEFAULT")).isSelected());
		// Zooms close to the lake of the map file. Water counts as any pixel whose blue exceeds
		// red by more than 20, and at least 5 % must match.
		onEdt(() -> ((GMMapPanel) map()).zoomTo(new Extent(new Position3D(8.27, 46.56), new Position3D(8.32, 46.58))));
		assertShare(5, c -> c.getBlue() > c.getRed() + 20, "water");
		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_SWITCHMAP");
		assertInstanceOf(MapPanel.class, map());
		// Switching back from classic restores the Mapsforge theme and not the last plain tile
		// provider.
		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_SWITCHMAP");
		assertEquals("MAPSFORGE:DEFAULT", settings.key_VIEW_TILEMAP.get(), "back to the Mapsforge theme");
		// Ends on the classic map, the state the next test expects.
		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_CLASSIC");
		assertInstanceOf(MapPanel.class, map());
	}

	@Test
	@Order(3)
	void addsAnOwnThemeThatThenDrawsTheMap() throws Exception {
		// The theme declares only a red map background, so at least half of the map must show pure
		// red once the theme is in use.
		File theme = dir.resolve("rot.xml").toFile();
		Files.writeString(theme.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rendertheme xmlns=\"http://mapsforge.org/renderTheme\" version=\"1\" map-background=\"#ff0000\"/>\n");
		viewLater("MENU_VIEW_SELECTMAP", "MENU_VIEW_MAPSFORGE_CONFIGURE");
		JDialog dialog = awaitDialog(d -> d instanceof MapsforgeSettingsDialog);
		// The dialog has two buttons with this label. all returns them in search order, and the
		// second one is used.
		List<JButton> add = all(dialog, JButton.class, b -> "Hinzufügen...".equals(b.getText()));
		// doClick opens a modal file chooser, so it is queued on the EDT to leave this thread free
		// to fill in the chooser.
		SwingUtilities.invokeLater(add.get(1)::doClick); // own themes
		choose(theme);
		press(dialog, "OK");
		idle();
		// The setting stores the theme file's path.
		assertEquals(theme.toString(), settings.key_MAPSFORGE_THEMEFILES.get());
		// the menus are built anew, the days' submenus with them
		Day day = app.getCurrentTour().getDay(0);
		// menuItem throws unless the day's submenu, labelled by toLongString, was rebuilt together
		// with the menus.
		menuItem(VIEW, "Etappe", day.toLongString(), "MENU_VIEW_MAPSETTINGS_COLOR");

		// The new theme is listed under the file's base name, "rot" from rot.xml.
		view("MENU_VIEW_SELECTMAP", TPStrings.get("MENU_VIEW_MAPSFORGE", "rot"));
		assertEquals("MAPSFORGE:rot", settings.key_VIEW_TILEMAP.get());
		assertShare(50, c -> c.equals(Color.RED), "own theme's background");
		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_CLASSIC");
	}

	@Test
	@Order(4)
	void suppressesTilesAndTheTourMapShadesAndReloads() throws Exception {
		view("MENU_VIEW_SELECTMAP", "OpenStreetMap");
		assertTilesOf("OSM");
		// The road colour comes from the OSM provider's draw settings, and more than 20 pixels of
		// it prove that roads are drawn over the tiles.
		Color road = MapTileProviderList.getInstance().getProvider("OSM").getDrawSettings().map_path_color;
		assertTrue(countOf(paint(map()), road) > 20, "roads drawn");

		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_SUPPRESSMAP");
		assertTrue(settings.key_VIEW_SUPPRESSMAP.getBoolean());
		assertTrue(menuItem(VIEW, "MENU_VIEW_SELECTMAP", "MENU_VIEW_SUPPRESSMAP").isSelected());
		// With tiles suppressed, not a single pixel may keep the plain tile colour. The item is
		// toggled back right after.
		assertEquals(0, share(paint(map()), c -> c.equals(tileColour("OSM"))));
		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_SUPPRESSMAP");

		// This option hides the program's own drawing over the tiles, so no pixel of road colour
		// may remain.
		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_SUPPRESSTPMAP");
		assertEquals(0, countOf(paint(map()), road));
		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_SUPPRESSTPMAP");

		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_MAPSHADIING");
		assertTrue(settings.key_VIEW_MAPSHADING.getBoolean());
		// With shading on, at least 90 % of the pixels must differ from the plain tile colour.
		assertShare(90, c -> !c.equals(tileColour("OSM")), "shaded");
		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_MAPSHADIING");

		// After a reload the tiles must be fetched and drawn again.
		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_RELOADMAP");
		assertTilesOf("OSM");
		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_CLASSIC");
	}

	@Test
	@Order(5)
	void mapCacheIsNotImplemented() throws Exception {
		// These items are looked up by their German labels, and each one only reports that it is
		// not implemented.
		for (String item : new String[] { "Caching der Karten für ausgewählten Ansicht", "Kartencache löschen", "Info zum Kartencache" }) {
			viewLater("MENU_VIEW_SELECTMAP", item);
			assertEquals(TPStrings.get("MSG_NOTIMPLEMENTED"), answer(JOptionPane.OK_OPTION));
		}
	}

	@Test
	@Order(6)
	void profileOptionsChangeTheDayProfile() throws Exception {
		// The profile needs a planned day.
		plannedDay();
		// Tab 2 holds the DayPanelV2, and its inner tab 2 holds the ProfilePanel whose image is
		// compared.
		onEdt(() -> app.tabbedPane.setSelectedIndex(2));
		onEdt(() -> find((DayPanelV2) app.tabbedPane.getComponentAt(2), JTabbedPane.class).setSelectedIndex(2));
		ProfilePanel profile = find((DayPanelV2) app.tabbedPane.getComponentAt(2), ProfilePanel.class);
		idle();
		for (String item : new String[] { "LABEL_SET_ZERO_ALTITUDE", "LABEL_SHOWNAMES", "LABEL_SHOWALTITUDELINES", "MENU_VIEW_PROFILE_GRADIENTDOWN",
				"MENU_VIEW_PROFILE_NOHEIGHT" }) {
			// Each option is toggled twice. The first toggle must flip the check mark and change
			// the painted profile; the second must give back a pixel-identical image. All five
			// options end as they started.
			BufferedImage before = paint(profile);
			boolean checked = menuItem(VIEW, "MENU_VIEW_PROFILE", item).isSelected();
			view("MENU_VIEW_PROFILE", item);
			assertEquals(!checked, menuItem(VIEW, "MENU_VIEW_PROFILE", item).isSelected(), item);
			assertFalse(same(before, paint(profile)), item + " changes nothing");
			view("MENU_VIEW_PROFILE", item);
			assertTrue(same(before, paint(profile)), item);
		}
		onEdt(() -> app.tabbedPane.setSelectedIndex(0));
	}

	/**
	 * Compares every pixel over a's size; callers pass two paints of the same component, which
	 * have the same size.
	 */
	static boolean same(BufferedImage a, BufferedImage b) {
		for (int x = 0; x < a.getWidth(); x++)
			for (int y = 0; y < a.getHeight(); y++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					return false;
		return true;
	}

	@Test
	@Order(7)
	void highlightsPathsByHeightVersionAuthorAndRadius() throws Exception {
		DrawSettings ds = app.uiState.drawsettings;
		// Mode 1 marks paths that have heights; it is stored both in the draw settings and in the
		// user setting.
		view("MENU_VIEW_HIGHLIGHT_PATHS", "MENU_VIEW_HIGHLIGHT_PATH_HASHEIGHT");
		assertEquals(1, ds.getMarkPathMode());
		assertEquals(1, settings.key_VIEW_HIGHLIGHTPATHS.getLong());
		assertTrue(countOf(paint(map()), DrawSettings.markedPathColor) > 50, "paths with heights marked");

		view("MENU_VIEW_HIGHLIGHT_PATHS", "MENU_VIEW_HIGHLIGHT_PATH_IMPORTVERSION");
		JDialog versions = awaitDialog(d -> d instanceof SelectImportVersionDialog);
		// Sets every combo box of the dialog to index 1. After applying, path 11 must be marked
		// and path 1 must not.
		onEdt(() -> all(versions, JComboBox.class, c -> true).forEach(c -> c.setSelectedIndex(1)));
		press(versions, "Übernehmen");
		onEdt(versions::dispose);
		assertTrue(path(11).isMarked(ds.getMarkPathMode(), ds), "version 2 marked");
		assertFalse(path(1).isMarked(ds.getMarkPathMode(), ds), "version 1 not marked");

		viewLater("MENU_VIEW_HIGHLIGHT_PATHS", "MENU_VIEW_HIGHLIGHT_PATH_CONTRIBUTED");
		JDialog authors = awaitDialog(d -> d instanceof AuthorSelectDialog);
		onEdt(() -> find(authors, JList.class).setSelectedIndex(1)); // Tobias Lenz-Fischer
		press(authors, "OK");
		idle();
		// Selecting an author switches to mark mode 6.
		assertEquals(6, ds.getMarkPathMode());
		assertTrue(path(1).isMarked(6, ds), "path of TLF marked");
		assertFalse(path(9).isMarked(6, ds), "path of RV not marked");

		// Radius marking needs a current landmark, and plannedDay leaves Realp, 2000003, as the
		// current one.
		plannedDay();
		assertEquals(landmark(2000003), app.getCurrentTour().getCurrentday().getCurrentLandmark());
		viewLater("MENU_VIEW_HIGHLIGHT_PATHS", "MENU_VIEW_HIGHLIGHT_PATH_RADIUS");
		// A radius of 3 switches to mark mode 10.
		enterValue("3");
		assertTrue(path(6).isMarked(10, ds), "Realp - Hospental within 3 km of Realp");
		assertFalse(path(1).isMarked(10, ds), "Innertkirchen - Guttannen far away");

		// Grey means equal red, green and blue between 41 and 219, which leaves out black and
		// white.
		Predicate<Color> grey = c -> c.getRed() == c.getGreen() && c.getGreen() == c.getBlue() && c.getRed() > 40 && c.getRed() < 220;
		int unmarked = countOf(paint(map()), grey);
		view("MENU_VIEW_HIGHLIGHT_PATHS", "MENU_VIEW_HIGHLIGHT_PATH_SUPPRESS");
		assertTrue(ds.isSuppressNonHighlightedPaths());
		// Leaving out unmarked paths must remove more than half of the grey pixels.
		assertTrue(countOf(paint(map()), grey) < unmarked / 2, "other paths left out");
		view("MENU_VIEW_HIGHLIGHT_PATHS", "MENU_VIEW_HIGHLIGHT_PATH_SUPPRESS");

		view("MENU_VIEW_HIGHLIGHT_PATHS", "Vom Routing ausgeschlossen");
		// Excluded from routing is stored as highlight mode 11.
		assertEquals(11, settings.key_VIEW_HIGHLIGHTPATHS.getLong());
		// Resets to mode 0 so that later tests draw paths unmarked.
		view("MENU_VIEW_HIGHLIGHT_PATHS", "MENU_VIEW_HIGHLIGHT_PATH_NONE");
		assertEquals(0, ds.getMarkPathMode());
	}

	@Test
	@Order(8)
	void setsColourAndWidthOfADay() throws Exception {
		Day day = plannedDay();
		// Finds the View menu by its translated text, then reads the day's label from the first
		// item of the Etappe submenu instead of building it.
		JMenu view = find(TourenplanerApp.getMainWnd().getJMenuBar(), JMenu.class, m -> TPStrings.get("MENU_VIEW").equals(m.getText()));
		String name = find(view.getPopupMenu(), JMenu.class, m -> "Etappe".equals(m.getText())).getItem(0).getText();
		view("Etappe", name, "MENU_VIEW_MAPSETTINGS_LINEWIDTH", "7");
		assertEquals(7f, day.getLinewidth());
		viewLater("Etappe", name, "MENU_VIEW_MAPSETTINGS_COLOR");
		// The chosen colour must reach the day unchanged.
		chooseColour(new Color(1, 2, 3));
		assertEquals(new Color(1, 2, 3), day.getLinecolor());
	}

	@Test
	@Order(9)
	void overlaysCurrentStageCrossingsSteepAndNotAcceptedRoads() throws Exception {
		DrawSettings ds = app.uiState.drawsettings;
		view("MENU_VIEW_ONLYCURRENTSTAGE");
		assertTrue(ds.isShowOnlyCurrentStage());
		assertTrue(settings.key_VIEW_ONLYCURRENTSTAGE.getBoolean());
		view("MENU_VIEW_ONLYCURRENTSTAGE");

		// Bit 0x100 of the text display mode shows crossings. The test reads the bit first and
		// expects it flipped, so it passes from either start value.
		boolean crossings = (ds.getTextDisplayMode() & 0x100) != 0;
		view("MENU_VIEW_TEXT_CROSSING");
		assertEquals(!crossings, (ds.getTextDisplayMode() & 0x100) != 0);
		assertEquals(!crossings, settings.key_VIEW_KREUZUNGEN.getBoolean());

		viewLater("MENU_VIEW_SHOWSTEEP");
		// Turning steep roads on asks for the limit; 8 is stored as 8.0, and more than 20 red
		// pixels must appear. Turning it off asks nothing, so view is used there.
		enterValue("8");
		assertTrue(settings.key_VIEW_SHOW_STEEP_ROADS.getBoolean());
		assertEquals(8.0, settings.key_VIEW_SHOW_STEEP_ROADS_LIMIT.getDouble());
		assertTrue(countOf(paint(map()), Color.RED) > 20, "steep sections drawn red");
		view("MENU_VIEW_SHOWSTEEP");
		assertFalse(settings.key_VIEW_SHOW_STEEP_ROADS.getBoolean());

		// This toggle sits under the Options menu and is checked through both the draw settings
		// and the stored setting.
		click("MENU_OPTION", "MENU_OPTION_ACCEPTED_ROADS", "MENU_VIEW_SHOWNOTACCEPTEDROADS");
		assertTrue(ds.isShowNotAcceptedRoads());
		assertEquals(ds.isShowNotAcceptedRoads(), settings.key_VIEW_SHOW_NOT_ACCEPTED_ROADS.getBoolean());
		assertTrue(menuItem("MENU_OPTION", "MENU_OPTION_ACCEPTED_ROADS", "MENU_VIEW_SHOWNOTACCEPTEDROADS").isSelected());
	}

	@Test
	@Order(10)
	void tagsAndUntagsLandmarks() throws Exception {
		// Tags 102 and then 103, keeping that order. Tagging the still selected 103 again removes
		// it, and untag all empties the list.
		select(landmark(102));
		view("MENU_VIEW_TAG_LANDMARK");
		select(landmark(103));
		view("MENU_VIEW_TAG_LANDMARK");
		assertEquals(List.of(landmark(102), landmark(103)), app.uiState.taggedLandmarks);
		view("MENU_VIEW_TAG_LANDMARK");
		assertEquals(List.of(landmark(102)), app.uiState.taggedLandmarks);
		view("MENU_VIEW_UNTAG_ALL_LANDMARKS");
		assertTrue(app.uiState.taggedLandmarks.isEmpty());
	}

	@Test
	@Order(11)
	void editsTheMapStyleSavesAndLoadsTheDefinitions() throws Exception {
		// The map style items act on the current tile provider's GMDrawSettings, so a tile map is
		// shown first.
		view("MENU_VIEW_SELECTMAP", "OpenStreetMap");
		assertTilesOf("OSM");
		GMDrawSettings gm = app.currentMapTileProvider.getDrawSettings();
		// Saved in hex as "#0a141e": 10, 20 and 30 are 0a, 14 and 1e.
		Color road = new Color(10, 20, 30);
		viewLater("MENU_VIEW_MAPSETTINGS", "MENU_VIEW_MAPSETTINGS_PAVEDROADS", "MENU_VIEW_MAPSETTINGS_COLOR");
		chooseColour(road);
		assertEquals(road, gm.map_path_color);
		int thin = countOf(paint(map()), road);
		assertTrue(thin > 50, "roads in the new colour");
		view("MENU_VIEW_MAPSETTINGS", "MENU_VIEW_MAPSETTINGS_PAVEDROADS", "MENU_VIEW_MAPSETTINGS_LINEWIDTH", "6");
		int wide = countOf(paint(map()), road);
		// Width 6 must more than double the road pixels, and dots must then drop below three
		// quarters of the wide count.
		assertTrue(wide > thin * 2, thin + " -> " + wide);
		view("MENU_VIEW_MAPSETTINGS", "MENU_VIEW_MAPSETTINGS_PAVEDROADS", "MENU_VIEW_MAPSETTINGS_LINETYPE", "MENU_VIEW_MAPSETTINGS_LINETYPE_DOT");
		assertEquals("DOT", gm.map_path_linetypename);
		assertTrue(countOf(paint(map()), road) < wide * 3 / 4, "dotted");
		boolean borders = gm.map_border_draw;
		view("MENU_VIEW_MAPSETTINGS", "MENU_VIEW_MAPSETTINGS_BORDERS", "MENU_VIEW_MAPSETTINGS_BORDERS_SHOW");
		assertEquals(!borders, gm.map_border_draw);
		view("MENU_VIEW_MAPSETTINGS", "MENU_VIEW_MAPSETTINGS_TRANSPARENCY", "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_MEDIUM");
		assertEquals(0.5, settings.key_VIEW_MAPTRANSPARENCY.getDouble());
		// At medium transparency, 0.5, no pixel keeps the exact tile colour. Transparency is then
		// set back to none.
		assertEquals(0, share(paint(map()), c -> c.equals(tileColour("OSM"))), "tiles faded");
		view("MENU_VIEW_MAPSETTINGS", "MENU_VIEW_MAPSETTINGS_TRANSPARENCY", "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_NO");

		File file = dir.resolve("meinekarten.xml").toFile();
		viewLater("MENU_VIEW_MAPSETTINGS", "MENU_VIEW_MAPSETTINGS_SAVE");
		choose(file);
		// Saving asks whether to use the changed definitions; yes stores the file as the map
		// definition file.
		assertEquals(TPStrings.get("MSG_CHANGEDMAP_USE"), answer(JOptionPane.YES_OPTION));
		assertEquals(file.toString(), settings.key_OPTION_MAPDEFFILE.get());
		String saved = Files.readString(file.toPath());
		assertTrue(saved.contains("map_path_color=\"#0a141e\"") && saved.contains("map_path_linetypename=\"DOT\""), saved);

		viewLater("MENU_VIEW_MAPSETTINGS", "MENU_VIEW_MAPSETTINGS_RESET");
		// Reset clears the stored file to "" and asks for a restart.
		assertEquals(TPStrings.get("MSG_CHANGEDMAP_RESTART"), answer(JOptionPane.OK_OPTION));
		assertEquals("", settings.key_OPTION_MAPDEFFILE.get());
		viewLater("MENU_VIEW_MAPSETTINGS", "MENU_VIEW_MAPSETTINGS_LOAD");
		// A missing file shows an error and the chooser opens again, so the existing file is
		// chosen next.
		choose(dir.resolve("fehlt.xml").toFile());
		assertEquals(TPStrings.get("ERROR_FILENOTFOUND"), answer(JOptionPane.OK_OPTION));
		choose(file);
		assertEquals(TPStrings.get("MSG_CHANGEDMAP_RESTART"), answer(JOptionPane.OK_OPTION));
		assertEquals(file.toString(), settings.key_OPTION_MAPDEFFILE.get());
		view("MENU_VIEW_SELECTMAP", "MENU_VIEW_CLASSIC");
	}

	@Test
	@Order(12)
	void shopsToggleThatNoMenuReaches() throws Exception {
		boolean shops = app.uiState.drawsettings.isShowShops();
		// Calls the handler directly with null arguments, since no menu item leads to it.
		onEdt(() -> app.onShowShops(null, null, null));
		assertEquals(!shops, app.uiState.drawsettings.isShowShops());
	}
}
