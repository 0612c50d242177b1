/*
 * Drives the running program as a user would, through menus, toolbar buttons and key and mouse
 * events dispatched on the event thread. It then checks the map extent, the tour model and the tab
 * pane. Before each test, start() gets the program from RunningApp.start and loads the
 * Gotthard-Grimsel region if landmark 101 is missing. Tours are built by clicks on the map:
 * newTour clears, plan fills the current day, and twoDays makes two days. When a handler opens a
 * modal dialog, clickLater starts it and answer or choose replies. Tab 0 is the map, tab 1 the
 * tour, and day tabs follow from index 2.
 */
package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.RunningApp.answer;
import static de.elbelio.tourenplaner.client.RunningApp.awaitDialog;
import static de.elbelio.tourenplaner.client.RunningApp.click;
import static de.elbelio.tourenplaner.client.RunningApp.clickLater;
import static de.elbelio.tourenplaner.client.RunningApp.clickOn;
import static de.elbelio.tourenplaner.client.RunningApp.find;
import static de.elbelio.tourenplaner.client.RunningApp.idle;
import static de.elbelio.tourenplaner.client.RunningApp.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Map view and navigation, search, the tour's files and tabs, from the started program. */
class TourJobsTest {

	/**
	 * Shared by all tests and helpers; start() sets both before each test.
	 */
	static TourenplanerApp app;
	static MapPanel map;
	/**
	 * A lower-left 8.2/46.45 to upper-right 8.65/46.75 box around the sample landmarks; zooming to
	 * it first makes the screen positions of landmarks predictable.
	 */
	static final Extent SAMPLE = new Extent(new Position3D(8.2, 46.45), new Position3D(8.65, 46.75));

	@BeforeEach
	void ready() throws Exception {
		start();
	}

	/** The started program with the sample region loaded. */
	static void start() throws Exception {
		app = RunningApp.start("");
		map = app.getMappanel();
		// Loading only when landmark 101 is missing avoids loading the region again when the
		// program already holds it.
		if (mark(101) == null)
			click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
	}

	static Landmark mark(long id) {
		return TourenplanerEngine.getLoadedMaps().getLandmarkByID(id);
	}

	/**
	 * Landmark ids of a day's items in order; tests compare these lists to check routes, loads and
	 * reversals.
	 */
	static List<Long> ids(Day day) {
		List<Long> ids = new ArrayList<>();
		day.getTourItems().forEach(item -> ids.add(item.getLandmark().getId()));
		return ids;
	}

	static Tour tour() {
		return app.getCurrentTour();
	}

	/** MENU_TOUR_RESET, answered yes when asked. */
	static void newTour() throws Exception {
		// An empty tour is reset without a question, so a plain click is enough; otherwise
		// clickLater leaves this thread free to answer the yes/no dialog.
		if (tour().isEmpty()) {
			click("MENU_TOUR", "MENU_TOUR_RESET");
		} else {
			clickLater("MENU_TOUR", "MENU_TOUR_RESET");
			answer(JOptionPane.YES_OPTION);
		}
	}

	/** Plans the current, empty day by clicks on the map tab: select the first landmark, start there, click the others. */
	static void plan(long... ids) throws Exception {
		// The map tab is shown, SAMPLE is zoomed and painted at once, so the screen points clickOn
		// derives from landmark positions match what the map draws.
		onEdt(() -> {
			app.tabbedPane.setSelectedIndex(0);
			map.zoomTo(SAMPLE);
			map.paintImmediately(map.getBounds());
		});
		// The first click only selects; the repeated click on the same landmark starts the day
		// there and raises the question answered next.
		clickOn(map, mark(ids[0]), 0);
		clickOn(map, mark(ids[0]), 0);
		answer(JOptionPane.YES_OPTION); // QUESTION_STARTTOUR / _STARTDAY
		// Each further click adds a landmark; the route fills in the landmarks between, so
		// plan(101, 2000003) gives the day 101, 2000002, 102, 2000003, as the save test shows.
		for (int i = 1; i < ids.length; i++)
			clickOn(map, mark(ids[i]), 0);
		// idle is called so that callers read the tour only after the clicks have been handled.
		idle();
	}

	/** Two days: Grimsel – Realp, Realp – Gotthard. */
	static void twoDays() throws Exception {
		newTour();
		plan(101, 2000003);
		// The second day starts where the first ended, at 2000003, so both days join at Realp.
		click("MENU_DAY", "MENU_DAY_ADD_DAY");
		plan(2000003, 104);
	}

	static AbstractButton toolbarButton(String tooltipKey) {
		return find(TourenplanerApp.getMainWnd().getContentPane(), AbstractButton.class,
				b -> TPStrings.get(tooltipKey).equals(b.getToolTipText()));
	}

	/** The map shows the extent as zoomTo gives it: same centre, one side fitted. */
	static void assertShows(Extent e) {
		Extent shown = map.getExtent();
		assertEquals(centre(e).x, centre(shown).x, 1e-6, "centre x of " + shown);
		assertEquals(centre(e).y, centre(shown).y, 1e-6, "centre y of " + shown);
		assertTrue(Math.abs(width(e) - width(shown)) < 1e-6 || Math.abs(height(e) - height(shown)) < 1e-6, shown + " fits " + e);
	}

	static Position3D centre(Extent e) {
		return new Position3D((e.getLl().getX() + e.getUr().getX()) / 2, (e.getLl().getY() + e.getUr().getY()) / 2);
	}

	static double width(Extent e) {
		return e.getUr().getX() - e.getLl().getX();
	}

	static double height(Extent e) {
		return e.getUr().getY() - e.getLl().getY();
	}

	static void showMap(Extent e) throws Exception {
		onEdt(() -> {
			app.tabbedPane.setSelectedIndex(0);
			map.zoomTo(e);
		});
	}

	/** Answers the file chooser the handler opened with this file. */
	static void choose(Path file) throws Exception {
		// Waits for the dialog holding a JFileChooser, selects and approves the file on the event
		// thread, then idles so that the load or save finishes before the caller checks it.
		JDialog dialog = awaitDialog(d -> find(d, JFileChooser.class) != null);
		JFileChooser chooser = find(dialog, JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(file.toFile());
			chooser.approveSelection();
		});
		idle();
	}

	@Test
	void zoomsInOutBackAndToAllLoadedMaps() throws Exception {
		showMap(SAMPLE);
		double w = width(map.getExtent());
		// Each zoom-in step leaves 0.8 of the width: w becomes 0.8 w by the menu, then 0.64 w by
		// the toolbar button.
		click("MENU_AUSSCHNITT", "MENU_AUSSCHNITT_ZOOMIN");
		assertEquals(0.8 * w, width(map.getExtent()), 1e-6);
		onEdt(toolbarButton("BUTTON_TOOLTIP_ZOOMIN")::doClick);
		assertEquals(0.64 * w, width(map.getExtent()), 1e-6);
		// Zoom out multiplies by 1.2, so button and menu give 0.64 w × 1.2 × 1.2;
		// MENU_AUSSCHNITT_LAST then undoes only the last step, back to 0.64 w × 1.2.
		onEdt(toolbarButton("BUTTON_TOOLTIP_ZOOMOUT")::doClick);
		click("MENU_AUSSCHNITT", "MENU_AUSSCHNITT_ZOOMOUT");
		assertEquals(1.2 * 0.64 * w * 1.2, width(map.getExtent()), 1e-6);
		click("MENU_AUSSCHNITT", "MENU_AUSSCHNITT_LAST");
		assertEquals(1.2 * 0.64 * w, width(map.getExtent()), 1e-6);
		// Ctrl+Alt+Plus on the map, which has the focus after a click: one step
		double before = width(map.getExtent());
		KeyEvent plus = new KeyEvent(map, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
				InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK, KeyEvent.VK_PLUS, '+');
		// The key goes straight to the map panel and must give one more 0.8 step.
		onEdt(() -> map.dispatchEvent(plus));
		assertEquals(0.8 * before, width(map.getExtent()), 1e-6);
		click("MENU_AUSSCHNITT", "MENU_AUSSCHNITT_REGION", "MENU_AUSSCHNITT_ALLEGELADENEN");
		// The view of all loaded maps is checked against the combined extent of the loaded maps
		// under the same fitting rule.
		assertShows(TourenplanerEngine.getLoadedMaps().getExtent());
	}

	@Test
	void zoomsToTheTourTheCurrentDayAndAChosenDay() throws Exception {
		twoDays();
		Extent first = tour().getDay(0).getExtent();
		Extent second = tour().getDay(1).getExtent();
		showMap(SAMPLE);
		// Ctrl+Alt+T, as the menu bar offers it
		KeyEvent key = new KeyEvent(app.tabbedPane, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
				InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK, KeyEvent.VK_T, KeyEvent.CHAR_UNDEFINED);
		onEdt(() -> app.tabbedPane.dispatchEvent(key));
		assertShows(tour().getExtent());
		// The current day after twoDays is the second, the day planned last.
		click("MENU_AUSSCHNITT", "MENU_AUSSCHNITT_CURRENTDAY");
		assertShows(second);
		// Days are picked in the submenu by their long string.
		click("MENU_AUSSCHNITT", "MENU_AUSSCHNITT_DAY", tour().getDay(0).toLongString());
		assertShows(first);
	}

	@Test
	void zoomsToALoadedRegionAndCountry() throws Exception {
		// Region 2 is the one loaded through the Gotthard-Grimsel menu entry.
		Extent region = TourenplanerEngine.getInstance().getRegion(2).getBoundary().getExtent();
		// Starting from a small box inside the region makes the jump to the whole region
		// measurable.
		showMap(new Extent(new Position3D(8.3, 46.5), new Position3D(8.35, 46.55)));
		click("MENU_AUSSCHNITT", "MENU_AUSSCHNITT_REGION", "Schweiz", "Gotthard-Grimsel");
		assertShows(region);
		showMap(SAMPLE);
		// With only this region loaded for Schweiz, the entry for all loaded regions of the
		// country shows the same extent as the region.
		click("MENU_AUSSCHNITT", "MENU_AUSSCHNITT_REGION", "Schweiz", "MENU_AUSSCHNITT_ALLEGELADENENREGIONEN");
		assertShows(region);
	}

	static void search(String text) throws Exception {
		// Types into the text field whose parent is a JToolBar and presses Enter on the event
		// thread, which starts the search as a user would.
		JTextField field = find(TourenplanerApp.getMainWnd().getContentPane(), JTextField.class, f -> f.getParent() instanceof JToolBar);
		onEdt(() -> {
			field.setText(text);
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
	}

	static Position3D shownCentre() {
		return centre(map.getExtent());
	}

	@Test
	void searchesIdsPathsAndNames() throws Exception {
		showMap(SAMPLE);
		// An id search centres on landmark 102 and zooms in to a view under 0.001 wide.
		search("id102");
		assertEquals(mark(102).getPosition().getX(), shownCentre().x, 1e-6);
		assertEquals(mark(102).getPosition().getY(), shownCentre().y, 1e-6);
		assertTrue(width(map.getExtent()) < 0.001, "close view");

		// A path search selects exactly that path and shows its extent.
		search("path5");
		assertEquals(List.of(5L), app.uiState.getSelectedPaths().stream().map(p -> p.getId()).toList());
		assertShows(TourenplanerEngine.getLoadedMaps().getPathByID(5).getExtent());

		// "pass" matches several passes: Enter again goes on to the next match; a blank search starts over
		search("pass");
		Position3D firstHit = shownCentre();
		search("pass");
		assertNotEquals(firstHit.x, shownCentre().x);
		// A blank search resets the place in the list of matches, so the next pass search lands on
		// the first hit again.
		search(" ");
		search("pass");
		assertEquals(firstHit.x, shownCentre().x, 1e-9);

		// the find button, with a name
		JTextField field = find(TourenplanerApp.getMainWnd().getContentPane(), JTextField.class, f -> f.getParent() instanceof JToolBar);
		onEdt(() -> field.setText("Realp"));
		// The find button is told apart from the other toolbar buttons by having an icon and no
		// tooltip.
		AbstractButton findButton = find((JToolBar) field.getParent(), AbstractButton.class,
				b -> b.getToolTipText() == null && b.getIcon() != null);
		onEdt(findButton::doClick);
		assertEquals(mark(2000003).getPosition().getX(), shownCentre().x, 1e-6);

		// "an" is only in the Gotthard's alternative name "San Gottardo": that is the hit, not a later match
		search("an");
		assertEquals(mark(104).getPosition().getX(), shownCentre().x, 1e-6);

		onEdt(() -> field.setText("Zermatt"));
		// Posted with invokeLater instead of onEdt because a search without a match opens a modal
		// message; answer returns its text for the comparison.
		SwingUtilities.invokeLater(() -> field.dispatchEvent(
				new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
		assertEquals(TPStrings.get("ERROR_NO_MATCHING_LANDMARK"), answer(JOptionPane.OK_OPTION));
	}

	/**
	 * Builds either a one-unit wheel event with rotation -1, which is upward, or a button-1 event
	 * with one click, and dispatches it on the map.
	 */
	static void mouse(int id, int x, int y, int modifiers) throws Exception {
		long now = System.currentTimeMillis();
		onEdt(() -> map.dispatchEvent(id == MouseEvent.MOUSE_WHEEL
				? new MouseWheelEvent(map, id, now, modifiers, x, y, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)
				: new MouseEvent(map, id, now, modifiers, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	@Test
	void pansAndZoomsWithTheMouse() throws Exception {
		showMap(SAMPLE);
		// Painted first so that panel size and extent agree before pixels are turned into map
		// units.
		onEdt(() -> map.paintImmediately(map.getBounds()));
		Extent before = map.getExtent();
		// Map units per screen pixel, used to convert the 100 and 50 pixel drag and as the
		// tolerance.
		double perPixel = width(before) / map.getWidth();
		// left drag by 100 px to the right and 50 px down: the map follows the pointer
		mouse(MouseEvent.MOUSE_PRESSED, 400, 300, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, 450, 325, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, 500, 350, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, 500, 350, 0);
		Extent moved = map.getExtent();
		// Dragging right moves the view west by 100 pixels' worth; dragging down moves it north,
		// because screen y grows downward while y on the map grows upward.
		assertEquals(before.getLl().getX() - 100 * perPixel, moved.getLl().getX(), perPixel);
		assertEquals(before.getLl().getY() + 50 * perPixel, moved.getLl().getY(), perPixel);

		// Shift + drag: rectangle zoom
		Position3D corner1 = new Position3D(map.screenToUser(new java.awt.geom.Point2D.Double(200, 200)));
		Position3D corner2 = new Position3D(map.screenToUser(new java.awt.geom.Point2D.Double(400, 300)));
		mouse(MouseEvent.MOUSE_PRESSED, 200, 200, InputEvent.BUTTON1_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, 400, 300, InputEvent.BUTTON1_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, 400, 300, InputEvent.SHIFT_DOWN_MASK);
		assertShows(new Extent(new Position3D(corner1.getX(), corner2.getY()), new Position3D(corner2.getX(), corner1.getY())));

		// edge arrow on the left: a tenth to the west
		onEdt(() -> map.paintImmediately(map.getBounds()));
		Extent zoomed = map.getExtent();
		// A press 10 px from the left edge at mid height hits the edge arrow, which shifts the
		// view a tenth of its width west: a view 0.1 wide moves 0.01.
		mouse(MouseEvent.MOUSE_PRESSED, 10, map.getHeight() / 2, InputEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, 10, map.getHeight() / 2, 0);
		assertEquals(zoomed.getLl().getX() - width(zoomed) / 10, map.getExtent().getLl().getX(), 1e-6);

		// wheel up zooms in
		double w = width(map.getExtent());
		// One notch up gives the same 0.8 step as the zoom-in menu.
		mouse(MouseEvent.MOUSE_WHEEL, 300, 300, 0);
		assertEquals(0.8 * w, width(map.getExtent()), 1e-6);
	}

	@Test
	void savesOpensAndAddsTheTourWithItsTitles() throws Exception {
		newTour();
		plan(101, 2000003);
		// The tour tab and the first day tab; their fields are filled as typed text, not saved
		// yet.
		TourPanel tourPanel = find(app.tabbedPane, TourPanel.class);
		DayPanelV2 dayPanel = find(app.tabbedPane, DayPanelV2.class);
		onEdt(() -> {
			tourPanel.txtName.setText("Pässe");
			tourPanel.txtBeschreibung.setText("Über die Furka");
			dayPanel.getInfoTab().setTxtName("E1 Grimsel");
		});
		// The name has no extension; saving adds .qdtp, which the next lines check in the file and
		// the window title.
		Path file = RunningApp.appDir.resolve("pässe");
		clickLater("MENU_TOUR", "MENU_TOUR_SAVE");
		choose(file);
		Path saved = RunningApp.appDir.resolve("pässe.qdtp");
		assertTrue(Files.readString(saved).contains("Über die Furka"));
		assertTrue(TourenplanerApp.getMainWnd().getTitle().contains("pässe.qdtp"));

		// opening over a planned tour asks first; no keeps the tour
		clickLater("MENU_TOUR", "MENU_TOUR_LOAD");
		answer(JOptionPane.NO_OPTION);
		assertEquals("pässe.qdtp", tour().getCurrentfilename());

		newTour();
		assertEquals("", tourPanel.txtName.getText());
		// invokeLater because the button opens the modal file chooser that choose then answers.
		SwingUtilities.invokeLater(toolbarButton("BUTTON_TOOLTIP_LOADTOUR")::doClick);
		choose(saved);
		// The loaded day holds the routed landmarks 2000002 and 102 between the two clicked ones.
		assertEquals(List.of(101L, 2000002L, 102L, 2000003L), ids(tour().getDay(0)));
		assertEquals("Pässe", tourPanel.txtName.getText());
		assertEquals("Über die Furka", tourPanel.txtBeschreibung.getText());
		assertEquals("E1 Grimsel", find(app.tabbedPane, DayPanelV2.class).getInfoTab().getTxtName());
		// Three tabs: map, tour and the single day.
		assertEquals(3, app.tabbedPane.getTabCount());

		// the file's days are added to the tour
		clickLater("MENU_TOUR", "MENU_TOUR_LOAD_ADD");
		choose(saved);
		assertEquals(2, tour().getSize());
		// Loading with add appends the file's one day: two days, four tabs and two entries in the
		// day selector.
		assertEquals(4, app.tabbedPane.getTabCount());
		assertEquals(2, DayJobsTest.daySelector().getItemCount());
		assertEquals(ids(tour().getDay(0)), ids(tour().getDay(1)));
	}

	@Test
	void newTourLeavesOneEmptyDay() throws Exception {
		twoDays();
		clickLater("MENU_TOUR", "MENU_TOUR_RESET");
		// No keeps both days.
		answer(JOptionPane.NO_OPTION);
		assertEquals(2, tour().getSize());
		// The reset starts from the second day's tab, which disappears, to check where the
		// selection goes.
		onEdt(() -> app.tabbedPane.setSelectedIndex(3));
		clickLater("MENU_TOUR", "MENU_TOUR_RESET");
		answer(JOptionPane.YES_OPTION);
		assertEquals(1, tour().getSize());
		assertTrue(tour().isEmpty());
		assertEquals(3, app.tabbedPane.getTabCount());
		assertEquals(2, app.tabbedPane.getSelectedIndex()); // from a day tab to the new day's tab
		assertSame(tour().getDay(0), ((DayPanelV2) app.tabbedPane.getComponentAt(2)).getDay());
	}

	@Test
	void reversesTheTour() throws Exception {
		twoDays();
		// the first day's tab shown, with a title typed and not saved
		Day grimsel = tour().getDay(0);
		onEdt(() -> {
			app.tabbedPane.setSelectedIndex(2);
			((DayPanelV2) app.tabbedPane.getComponentAt(2)).getInfoTab().setTxtName("Grimsel-Tag");
		});
		// The title typed on the first day's tab must follow that day to its new place at tab
		// index 3.
		click("MENU_TOUR", "MENU_TOUR_REVERSE");
		assertEquals("Grimsel-Tag", ((DayPanelV2) app.tabbedPane.getComponentAt(3)).getInfoTab().getTxtName());
		// the shown tab is the current day's
		assertSame(grimsel, tour().getCurrentday());
		assertSame(grimsel, ((DayPanelV2) app.tabbedPane.getSelectedComponent()).getDay());
		assertEquals(List.of(104L, 2000004L, 2000003L), ids(tour().getDay(0)));
		assertEquals(List.of(2000003L, 102L, 2000002L, 101L), ids(tour().getDay(1)));
		// The first JComboBox in the window serves as the day selector; its entries and the day
		// tabs must refer to the same Day objects in the new order.
		JComboBox<?> selector = find(TourenplanerApp.getMainWnd().getContentPane(), JComboBox.class);
		for (int i = 0; i < 2; i++) {
			assertSame(tour().getDay(i), ((DayPanelV2) app.tabbedPane.getComponentAt(i + 2)).getDay());
			assertSame(tour().getDay(i), ((Day.SelectorItem) selector.getItemAt(i)).day());
		}
	}

	/** The .kml files the opener stand-in was asked to open since the given count of lines. */
	static List<Path> openedKml(int since) throws Exception {
		// Polls at most 100 times with 100 ms pauses, about 10 seconds, because the file can be
		// opened after the click returns; lines before since are skipped, and min guards a file
		// shorter than since.
		for (int i = 0; i < 100; i++) {
			List<String> lines = Files.exists(RunningApp.OPENED) ? Files.readAllLines(RunningApp.OPENED) : List.of();
			List<Path> kml = lines.subList(Math.min(since, lines.size()), lines.size()).stream()
					.filter(l -> l.endsWith(".kml")).map(Path::of).filter(Files::exists).toList();
			if (!kml.isEmpty())
				return kml;
			Thread.sleep(100);
		}
		return List.of();
	}

	/** Whether the text of one of the files passes. */
	static boolean anyText(List<Path> files, Predicate<String> which) {
		// A file that cannot be read counts as no match instead of failing the test.
		return files.stream().anyMatch(file -> {
			try {
				return which.test(Files.readString(file));
			} catch (Exception e) {
				return false;
			}
		});
	}

	static int openedCount() throws Exception {
		// Taken before an action so that openedKml sees only the entries written after it.
		return Files.exists(RunningApp.OPENED) ? Files.readAllLines(RunningApp.OPENED).size() : 0;
	}

	@Test
	void showsTheTourInGoogleEarth() throws Exception {
		newTour();
		clickLater("MENU_TOUR", "MENU_TOUR_GOOGLEEARTH");
		// An empty tour only gets the ERROR_NOTOUR message.
		assertEquals(TPStrings.get("ERROR_NOTOUR"), answer(JOptionPane.OK_OPTION));
		twoDays();
		// a title typed in the tour tab, not saved
		onEdt(() -> find(app.tabbedPane, TourPanel.class).txtName.setText("Zwei Pässe"));
		int since = openedCount();
		click("MENU_TOUR", "MENU_TOUR_GOOGLEEARTH");
		List<Path> kml = openedKml(since);
		assertTrue(anyText(kml, text -> text.contains("Gotthard") && text.contains("Grimsel") && text.contains("Zwei Pässe")),
				"kml of the tour in " + kml);
	}

	@Test
	void dayTabsChooseTheCurrentDay() throws Exception {
		twoDays();
		// Selecting a day tab sets the tour's current day; idle lets that change be handled before
		// the check.
		onEdt(() -> app.tabbedPane.setSelectedIndex(2));
		idle();
		assertSame(tour().getDay(0), tour().getCurrentday());
		onEdt(() -> app.tabbedPane.setSelectedIndex(3));
		idle();
		assertSame(tour().getDay(1), tour().getCurrentday());
		Component shown = app.tabbedPane.getSelectedComponent();
		assertSame(tour().getDay(1), ((DayPanelV2) shown).getDay());
		// the tour tab lists the days; a double click opens one
		onEdt(() -> app.tabbedPane.setSelectedIndex(1));
		// The tour tab's JList holds the days; a double click, count 2, on the first entry
		// switches to its tab at index 2.
		JList<?> days = find(find(app.tabbedPane, TourPanel.class), JList.class);
		assertEquals(2, days.getModel().getSize());
		onEdt(() -> {
			days.setSelectedIndex(0);
			days.dispatchEvent(new MouseEvent(days, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1));
		});
		idle();
		assertEquals(2, app.tabbedPane.getSelectedIndex());
		assertSame(tour().getDay(0), tour().getCurrentday());
	}
}
