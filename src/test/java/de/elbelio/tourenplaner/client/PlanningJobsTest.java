package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.RunningApp.answer;
import static de.elbelio.tourenplaner.client.RunningApp.awaitDialog;
import static de.elbelio.tourenplaner.client.RunningApp.find;
import static de.elbelio.tourenplaner.client.RunningApp.idle;
import static de.elbelio.tourenplaner.client.RunningApp.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.UiState.Insertmode;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.UpdatingCustomPath;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.TourServer;

/**
 * Planning on the classic map as the user does it: toolbar, held keys, mouse clicks, drags, hovering,
 * context menus and function keys. The helpers serve PlanningTileJobsTest too.
 */
class PlanningJobsTest {

	static TourenplanerApp app;
	static IMapPanelInterface map;
	static java.nio.file.Path feedback;

	@BeforeAll
	static void start() throws Exception {
		java.nio.file.Path dir = Files.createTempDirectory("tp-plan");
		feedback = dir.resolve("feedback.txt");
		TourServer server = new TourServer(dir.toFile(), Files.writeString(dir.resolve("users.txt"), "anna:geheim:4711\n").toFile(),
				feedback.toFile());
		server.start(0);
		app = RunningApp.start("http.proxy.host=localhost\nhttp.proxy.port=" + server.getPort() + "\n");
		map = app.getMappanel();
		// the data the router needs (the stand-in engine checks that they exist)
		File brouter = new File(RunningApp.appDir.toFile(), "brouter");
		new File(brouter, "profiles2").mkdirs();
		new File(brouter, "segments4").mkdirs();
		Files.writeString(new File(brouter, "profiles2/fastbike.brf").toPath(), "---context:global\n");
		Files.writeString(new File(brouter, "segments4/E5_N45.rd5").toPath(), "");
	}

	@BeforeEach
	void freshDay() throws Exception {
		if (mark(101) == null)
			RunningApp.click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
		onEdt(() -> {
			app.onTourReset(null, "quiet", null);
			app.uiState.setInsertQdtp(true);
			app.uiState.setInsertCustom(false);
			app.uiState.setInsertBrouter(false);
			app.uiState.resetSelectedPaths();
			map.zoomTo(new Extent(new Position3D(8.2, 46.45), new Position3D(8.65, 46.75)));
			paint();
		});
	}

	/** Paints the map at once, as the screen shows it before the user clicks. */
	static void paint() {
		JComponent c = (JComponent) map.asComponent();
		c.paintImmediately(c.getBounds());
	}

	static Landmark mark(long id) {
		return TourenplanerEngine.getLoadedMaps().getLandmarkByID(id);
	}

	static Day day() {
		return app.getCurrentTour().getCurrentday();
	}

	static List<Long> ids() {
		return day().getTourItems().stream().map(i -> i.getLandmark().getId()).collect(Collectors.toList());
	}

	static Point at(double lon, double lat) {
		Point2D.Double p = map.userToScreen(new Position3D(lon, lat));
		return new Point((int) Math.round(p.x), (int) Math.round(p.y));
	}

	static Point at(long id) {
		Position3D p = mark(id).getPosition();
		return at(p.getX(), p.getY());
	}

	/** A point in the middle of the road. */
	static Point onPath(long id) {
		List<Position3D> points = TourenplanerEngine.getPathByID(id).getPoints();
		Position3D p = points.get(points.size() / 2);
		return at(p.getX(), p.getY());
	}

	static void mouse(int id, Point p, int mods, int button, int clicks) {
		Component c = map.asComponent();
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, p.x, p.y, clicks,
				button == MouseEvent.BUTTON3, button));
	}

	/** Press, release, click of the left button; clicks = 2 is the second click of a double click. */
	static void click(Point p, int mods, int clicks) throws Exception {
		SwingUtilities.invokeLater(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, p, mods | InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, clicks);
			mouse(MouseEvent.MOUSE_RELEASED, p, mods, MouseEvent.BUTTON1, clicks);
			mouse(MouseEvent.MOUSE_CLICKED, p, mods, MouseEvent.BUTTON1, clicks);
		});
		idle();
	}

	static void click(Point p, int mods) throws Exception {
		click(p, mods, 1);
	}

	static void click(long id) throws Exception {
		click(at(id), 0, 1);
	}

	/** A left drag in ten steps; tells whether the day showed an alternative on the way. */
	static boolean drag(Point from, Point to) throws Exception {
		boolean[] preview = new boolean[1];
		onEdt(() -> {
			mouse(MouseEvent.MOUSE_PRESSED, from, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, 1);
			for (int i = 1; i <= 10; i++)
				mouse(MouseEvent.MOUSE_DRAGGED, new Point(from.x + (to.x - from.x) * i / 10, from.y + (to.y - from.y) * i / 10),
						InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, 0);
			preview[0] = day().hasAlternative();
			mouse(MouseEvent.MOUSE_RELEASED, to, 0, MouseEvent.BUTTON1, 1);
		});
		idle();
		return preview[0];
	}

	/** Right click (the popup trigger comes with the press) and the popup menu it opened. */
	static JPopupMenu rightClick(Point p) throws Exception {
		onEdt(() -> mouse(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3, 1));
		idle();
		JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
		assertTrue(menu.isShowing());
		return menu;
	}

	/** The item of the menu whose text starts with the text of the key, in submenus too. */
	static JMenuItem item(MenuElement in, String key) {
		for (MenuElement e : in.getSubElements()) {
			if (e instanceof JMenuItem && ((JMenuItem) e).getText().startsWith(TPStrings.get(key)))
				return (JMenuItem) e;
			JMenuItem found = item(e, key);
			if (found != null)
				return found;
		}
		return null;
	}

	static void choose(JPopupMenu menu, String key) throws Exception {
		onEdt(item(menu, key)::doClick);
		idle();
	}

	static JButton button(String tooltipKey) {
		return find(TourenplanerApp.getMainWnd(), JButton.class, b -> TPStrings.get(tooltipKey).equals(b.getToolTipText()));
	}

	static void press(String tooltipKey) throws Exception {
		onEdt(button(tooltipKey)::doClick);
		idle();
	}

	static void key(int id, int code, int mods) throws Exception {
		Component c = map.asComponent();
		onEdt(() -> c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), mods, code, KeyEvent.CHAR_UNDEFINED)));
	}

	static void functionKeyLater(int code) {
		Component c = map.asComponent();
		SwingUtilities.invokeLater(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code,
				KeyEvent.CHAR_UNDEFINED)));
	}

	/** Starts the day at the landmark: a click selects it, the next asks QUESTION_STARTTOUR. */
	static void startAt(long id) throws Exception {
		click(id);
		click(id);
		assertEquals(TPStrings.get("QUESTION_STARTTOUR"), answer(JOptionPane.YES_OPTION));
	}

	/**
	 * Moves the real mouse pointer there and waits for the tooltip it brings; the window has the focus,
	 * as it has for a user working in it (tooltips show only then).
	 */
	static String hover(Point p) throws Exception {
		Point s = map.asComponent().getLocationOnScreen();
		onEdt(() -> TourenplanerApp.getMainWnd().requestFocus());
		for (int i = 0; i < 20 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() == null; i++)
			Thread.sleep(100);
		Robot robot = new Robot();
		for (int attempt = 0; attempt < 3; attempt++) {
			// into the map from the tabs above it
			robot.mouseMove(s.x + p.x, s.y - 10);
			Thread.sleep(100);
			robot.mouseMove(s.x + p.x, s.y + p.y);
			for (int i = 0; i < 20; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows()) {
					JToolTip tip = w.isShowing() ? find(w, JToolTip.class, JToolTip::isShowing) : null;
					if (tip != null)
						return tip.getTipText();
				}
			}
		}
		throw new AssertionError("no tooltip");
	}

	@Test
	void hoveringShowsWhatIsUnderTheMouse() throws Exception {
		startAt(101);
		String tip = hover(at(101));
		// the pass and, as it is in the day, its tour item
		assertTrue(tip.contains("<b>Grimselpass</b>") && tip.contains("Entfernung:"), tip);
		// the hint names the key of the menu item that shows the description
		int key = RunningApp.menuItem("MENU_INFO", "MENU_INFO_ELBELIO_SHOWDESCRIPTION").getAccelerator().getKeyCode();
		assertTrue(tip.contains("+" + KeyEvent.getKeyText(key)), tip);
		tip = hover(onPath(13));
		assertTrue(tip.contains("<b>Weg 13</b>") && tip.contains("Länge:</td><td>18.04 km"), tip);
	}

	@Test
	void toolbarAndHeldKeysChooseTheInsertMode() throws Exception {
		press("BUTTON_TOOLTIP_INSERTBEFORE");
		assertEquals(Insertmode.INSERT_BEFORE, app.uiState.getClickedInsertMode());
		assertEquals(Color.GRAY, button("BUTTON_TOOLTIP_INSERTBEFORE").getBackground());
		press("BUTTON_TOOLTIP_INSERTPATH");
		assertEquals(Insertmode.SELECT_PATH, app.uiState.getClickedInsertMode());
		assertEquals(Color.GRAY, button("BUTTON_TOOLTIP_INSERTPATH").getBackground());
		press("BUTTON_TOOLTIP_INSERTAFTER");
		assertEquals(Insertmode.INSERT_AFTER, app.uiState.getClickedInsertMode());
		press("BUTTON_TOOLTIP_SELECTITEM");
		assertEquals(Insertmode.INSERT_NONE, app.uiState.getClickedInsertMode());
		assertEquals(Color.GRAY, button("BUTTON_TOOLTIP_SELECTITEM").getBackground());

		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK);
		assertEquals(Insertmode.INSERT_AFTER, app.uiState.getKeyInsertMode());
		assertEquals(Color.WHITE, button("BUTTON_TOOLTIP_INSERTAFTER").getBackground());
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, 0);
		assertNull(app.uiState.getKeyInsertMode());
		assertFalse(Color.WHITE.equals(button("BUTTON_TOOLTIP_INSERTAFTER").getBackground()));
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_ALT, InputEvent.ALT_DOWN_MASK);
		assertEquals(Insertmode.INSERT_BEFORE, app.uiState.getKeyInsertMode());
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		assertEquals(Insertmode.SELECT_PATH, app.uiState.getKeyInsertMode());
		assertEquals(Color.WHITE, button("BUTTON_TOOLTIP_INSERTPATH").getBackground());
		// letting go of Shift with Alt still held goes back to insert before
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT, InputEvent.ALT_DOWN_MASK);
		assertEquals(Insertmode.INSERT_BEFORE, app.uiState.getKeyInsertMode());
		// the release of Alt went to another window: the modes are dropped when the focus comes back
		JFrame wnd = TourenplanerApp.getMainWnd();
		onEdt(() -> wnd.dispatchEvent(new WindowEvent(wnd, WindowEvent.WINDOW_GAINED_FOCUS)));
		assertNull(app.uiState.getKeyInsertMode());
		assertEquals(Color.GRAY, button("BUTTON_TOOLTIP_SELECTITEM").getBackground());
	}

	@Test
	void insertSourcesOwnRoadsFreePointsAndTheRouter() throws Exception {
		startAt(101);
		press("BUTTON_TOOLTIP_INSERTCUSTOMLANDMARK");
		assertTrue(app.uiState.isInsertCustom() && app.uiState.isInsertQdtp());
		click(at(8.25, 46.5), 0); // far from any road: a free point, joined by a straight line
		assertInstanceOf(CustomLandmark.class, day().getEnd().getLandmark());
		assertEquals(2, day().getEnd().getPathTo().getPoints().size());
		press("BUTTON_TOOLTIP_INSERTCUSTOMLANDMARK");
		assertFalse(app.uiState.isInsertCustom());

		// the router takes free points along
		press("BUTTON_TOOLTIP_INSERTBROUTER");
		assertTrue(app.uiState.isInsertBrouter() && app.uiState.isInsertCustom());
		click(at(8.28, 46.48), 0);
		Path leg = day().getEnd().getPathTo();
		assertInstanceOf(UpdatingCustomPath.class, leg);
		// with own roads off it routes to places too
		press("BUTTON_TOOLTIP_INSERTQDTP");
		assertFalse(app.uiState.isInsertQdtp());
		click(2000003);
		assertEquals(2000003, day().getEnd().getLandmark().getId());
		Path toRealp = day().getEnd().getPathTo();
		assertInstanceOf(UpdatingCustomPath.class, toRealp);
		for (int i = 0; i < 50 && toRealp.getPoints().size() <= 2; i++)
			Thread.sleep(100);
		// the engine's track between the two points, no longer the straight line
		List<Position3D> track = toRealp.getPoints();
		assertTrue(track.size() > 2 && leg.getPoints().size() > 2, track.size() + " points");
		assertEquals(leg.getEndPoint().getPosition().getX(), track.get(0).getX(), 1e-9);
		assertEquals(mark(2000003).getPosition().getY(), track.get(track.size() - 1).getY(), 1e-9);

		// one source always stays on
		press("BUTTON_TOOLTIP_INSERTBROUTER");
		assertTrue(app.uiState.isInsertQdtp() && !app.uiState.isInsertCustom());
		press("BUTTON_TOOLTIP_INSERTQDTP");
		assertTrue(app.uiState.isInsertBrouter() && app.uiState.isInsertCustom());
	}

	@Test
	void clicksSelectAndInsertBeforeAfterAndOnRoads() throws Exception {
		click(101);
		assertEquals(101, day().getCurrentLandmark().getId());
		assertTrue(ids().isEmpty());
		click(101);
		assertEquals(TPStrings.get("QUESTION_STARTTOUR"), answer(JOptionPane.YES_OPTION));
		assertEquals(Insertmode.INSERT_AFTER, app.uiState.getClickedInsertMode());
		click(2000003);
		assertEquals(List.of(101L, 2000002L, 102L, 2000003L), ids());
		// routed over Gletsch and the Furka pass: 2.315 + 4.38 + 7.322 km
		assertEquals(14.017, day().getLength(), 0.01);
		// select the start, Alt puts Innertkirchen before it
		press("BUTTON_TOOLTIP_SELECTITEM");
		click(101);
		assertEquals(101, day().getCur().getLandmark().getId());
		click(at(2000001), InputEvent.ALT_DOWN_MASK);
		assertEquals(List.of(2000001L, 2000009L, 101L, 2000002L, 102L, 2000003L), ids());
		// Ctrl puts a point of the road to Hospental after Realp
		click(2000003);
		click(onPath(6), InputEvent.CTRL_DOWN_MASK);
		assertInstanceOf(UserLandmark.class, day().getEnd().getLandmark());
		assertEquals(day().getEnd(), day().getCur());
		// a hotel is only remembered
		click(at(8.5945, 46.635), 0);
		assertEquals("Hotel Gotthard", app.uiState.getLasthotel().getName());
		assertNull(day().getCur());
	}

	@Test
	void aPlacePassedTwiceCyclesThroughItsVisits() throws Exception {
		startAt(2000002);
		click(101);
		click(2000002);
		assertEquals(List.of(2000002L, 101L, 2000002L), ids());
		press("BUTTON_TOOLTIP_SELECTITEM");
		click(2000002);
		TourItem first = day().getCur();
		click(2000002);
		assertNotSame(first, day().getCur());
		assertEquals(2000002, day().getCur().getLandmark().getId());
	}

	@Test
	void aDeclinedStartIsNotAskedAgain() throws Exception {
		click(101);
		click(101);
		answer(JOptionPane.NO_OPTION);
		click(2000003);
		assertTrue(ids().isEmpty());
		assertEquals(2000003, day().getCurrentLandmark().getId());
	}

	@Test
	void aClickNearAnImportedTrackMarksThePointForEditing() throws Exception {
		// a track west of Ulrichen, far from the roads
		File gpx = Files.createTempFile("track", ".gpx").toFile();
		Files.writeString(gpx.toPath(), "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>"
				+ "<trkpt lat=\"46.47\" lon=\"8.22\"/><trkpt lat=\"46.51\" lon=\"8.26\"/></trkseg></trk></gpx>");
		RunningApp.clickLater("MENU_GPS", "MENU_MAP_SHOW_GPS_GPS");
		RunningApp.chooseFiles(gpx);
		try {
			onEdt(PlanningJobsTest::paint);
			click(at(8.24, 46.49), 0);
			Position3D marker = app.uiState.gpsEditLandmark.getPosition();
			assertEquals(8.24, marker.getX(), 0.002);
			assertEquals(46.49, marker.getY(), 0.002);
			assertNull(day().getCur());
		} finally {
			RunningApp.click("MENU_GPS", "MENU_MAP_SHOW_GPS_RESET");
		}
	}

	@Test
	void draggingReroutesTheDay() throws Exception {
		startAt(2000001);
		click(2000003);
		assertEquals(List.of(2000001L, 2000009L, 101L, 2000002L, 102L, 2000003L), ids());
		// the road over the Grimsel dragged to the Susten road
		assertTrue(drag(onPath(2), onPath(9)), "live preview");
		List<Long> ids = ids();
		assertEquals(List.of(2000001L, 103L), ids.subList(0, 2));
		assertTrue(ids.get(2) < 0 && ids.containsAll(List.of(2000006L, 2000005L, 2000004L, 2000003L)) && !ids.contains(101L), "" + ids);
		press("BUTTON_TOOLTIP_UNDO");
		assertEquals(List.of(2000001L, 2000009L, 101L, 2000002L, 102L, 2000003L), ids());
		// with the router, Realp dragged away from the roads becomes a free point
		press("BUTTON_TOOLTIP_INSERTBROUTER");
		drag(at(2000003), at(8.25, 46.5));
		assertInstanceOf(CustomLandmark.class, day().getEnd().getLandmark());
		assertFalse(ids().contains(2000003L));

		// a leg against its road's direction (road 13 runs from Airolo to the Nufenen) is rerouted
		freshDay();
		startAt(105);
		click(2000007);
		assertTrue(drag(onPath(13), onPath(12)));
		ids = ids();
		assertEquals(2000007L, ids.get(ids.size() - 1));
		assertTrue(ids.get(ids.size() - 2) < 0, "" + ids);
		// road 12, now split at that point, is found by its pieces on the next day
		RunningApp.click("MENU_DAY", "MENU_DAY_ADD_DAY");
		click(2000007);
		click(2000007);
		answer(JOptionPane.YES_OPTION);
		click(105);
		click(2000008);
		Position3D nearGotthard = TourenplanerEngine.getPathByID(12).getPoints().get(1);
		assertTrue(drag(onPath(13), at(nearGotthard.getX(), nearGotthard.getY())), "live preview");
		assertTrue(ids().get(1) < 0, "" + ids());
	}

	@Test
	void pathModeSelectsRoadsAndCtrlAdds() throws Exception {
		press("BUTTON_TOOLTIP_INSERTPATH");
		click(onPath(13), 0);
		RunningApp.click("MENU_INFO", "MENU_INFO_PATHINFO");
		JDialog info = awaitDialog(d -> d.getTitle().equals(TPStrings.get("MENU_INFO_PATHINFO") + " 13"));
		click(onPath(14), InputEvent.CTRL_DOWN_MASK);
		assertEquals(List.of(13L, 14L), selected());
		click(onPath(12), 0);
		assertEquals(List.of(12L), selected());
		assertEquals(TPStrings.get("MENU_INFO_PATHINFO") + " 12", info.getTitle());
		// Alt+Shift selects without the mode
		press("BUTTON_TOOLTIP_SELECTITEM");
		click(onPath(11), InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
		assertEquals(List.of(11L), selected());
		assertEquals(TPStrings.get("MENU_INFO_PATHINFO") + " 11", info.getTitle());
		onEdt(() -> info.setVisible(false));
	}

	static List<Long> selected() {
		return app.uiState.getSelectedPaths().stream().map(Path::getId).collect(Collectors.toList());
	}

	@Test
	void clickOnAnUnloadedRegionOffersToLoadIt() throws Exception {
		RunningApp.click("MENU_MAP", "MENU_MAP_RESET");
		assertNull(mark(101));
		String question = TPStrings.get("MSG_REGION_NOT_LOADED", "Gotthard-Grimsel");
		click(at(8.4, 46.6), 0);
		assertEquals(question, answer(JOptionPane.NO_OPTION));
		assertNull(mark(101));
		click(at(8.4, 46.6), 0, 2);
		assertEquals(question, answer(JOptionPane.YES_OPTION));
		assertEquals("Grimselpass", mark(101).getName());
	}

	@Test
	void contextMenuOfATourItem() throws Exception {
		startAt(101);
		click(2000003);
		// Gletsch, passed on the way, made a point of the day
		TourItem gletsch = day().getTourItems().get(1);
		assertFalse(gletsch.isType(TourItem.TYPE.SELECTABLE));
		choose(rightClick(at(2000002)), "BUTTON_TOOLTIP_FIXITEM");
		assertTrue(gletsch.isType(TourItem.TYPE.SELECTABLE));
		// a point without a name is named when it goes into the roadbook
		click(onPath(6), InputEvent.CTRL_DOWN_MASK);
		TourItem rest = day().getEnd();
		SwingUtilities.invokeLater(item(rightClick(onPath(6)), "MENU_VIEW_SHOWIN_ROADBOOK")::doClick);
		JDialog dialog = awaitDialog(d -> d.getTitle().equals(TPStrings.get("DLG_VALUEINPUT_CUSTOMNAME_HEADER")));
		onEdt(() -> find(dialog, JTextField.class).setText("Rast"));
		RunningApp.press(dialog, "OK");
		idle();
		assertEquals("Rast", rest.getCustomName());
		assertTrue(rest.isShowInRoadbook());
		choose(rightClick(onPath(6)), "MENU_MARKER_CATERING");
		assertEquals("Food", rest.getGPSMarkerType());
		choose(rightClick(onPath(6)), "MENU_VIEW_RESET_ALL_MARKS");
		assertNull(rest.getMarkerType());
		assertFalse(rest.isShowInRoadbook());
		choose(rightClick(onPath(6)), "BUTTON_TOOLTIP_DELETEITEM");
		assertEquals(List.of(101L, 2000002L, 102L, 2000003L), ids());
		// on the day's road between two points: make a point there
		choose(rightClick(onPath(4)), "BUTTON_TOOLTIP_FIXITEM");
		assertTrue(ids().get(2) < 0 && day().getTourItems().get(2).isType(TourItem.TYPE.SELECTABLE), "" + ids());
	}

	@Test
	void rightClickOnTheEmptyMapShowsTheGeneralPopup() throws Exception {
		JPopupMenu menu = rightClick(at(8.25, 46.5));
		List<String> menus = new ArrayList<>();
		for (MenuElement e : menu.getSubElements())
			menus.add(((JMenuItem) e).getText());
		List<String> expected = new ArrayList<>();
		for (String key : new String[] { "MENU_MAP", "MENU_TOUR", "MENU_DAY", "MENU_AUSSCHNITT", "MENU_VIEW", "MENU_INFO",
				"MENU_OPTION", "MENU_GPS", "MENU_HELP" })
			expected.add(TPStrings.get(key));
		assertEquals(expected, menus);
		double width = map.getExtent().getUr().getX() - map.getExtent().getLl().getX();
		choose(menu, "MENU_AUSSCHNITT_ZOOMIN");
		assertTrue(map.getExtent().getUr().getX() - map.getExtent().getLl().getX() < width * 0.9);
	}

	@Test
	void functionKeysSendFeedbackInTheChosenMode() throws Exception {
		functionKeyLater(KeyEvent.VK_F3);
		assertEquals(TPStrings.get("MSG_FEEDBACK_KEYS"), answer(JOptionPane.OK_OPTION));
		RunningApp.click("MENU_FEEDBACK", "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY", "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_ORTSIZE");
		click(2000003);
		// F3: Realp has size 3; the first feedback asks for consent and a login
		functionKeyLater(KeyEvent.VK_F3);
		RunningApp.press(awaitDialog(d -> find(d, JButton.class, b -> "Zustimmen".equals(b.getText())) != null), "Zustimmen");
		JDialog login = awaitDialog(d -> find(d, JPasswordField.class) != null);
		onEdt(() -> {
			find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText("anna");
			find(login, JPasswordField.class).setText("geheim");
		});
		RunningApp.press(login, "MENU_FEEDBACK_LOGIN");
		idle();
		assertTrue(Files.readString(feedback).endsWith("\t4711\tORT\t2000003\tORTSIZE\t3\n"), Files.readString(feedback));
		assertEquals(3, mark(2000003).getSize());

		// F2 sets the state of the selected road
		RunningApp.click("MENU_FEEDBACK", "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY", "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PATHSTATE");
		press("BUTTON_TOOLTIP_INSERTPATH");
		click(onPath(13), 0);
		functionKeyLater(KeyEvent.VK_F2);
		idle();
		assertTrue(Files.readString(feedback).endsWith("\t4711\tPFAD\t13\tPATHSTATE\t20\n"), Files.readString(feedback));
		assertEquals(20, TourenplanerEngine.getPathByID(13).getState());
		// no key or menu reaches this handler: called itself
		onEdt(() -> app.onFeedbackFKeyPressed(null, "70", null));
		assertEquals(70, TourenplanerEngine.getPathByID(13).getState());
		RunningApp.click("MENU_FEEDBACK", "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY", "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_NONE");
	}
}
