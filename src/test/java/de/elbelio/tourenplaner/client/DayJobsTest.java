/*
 * Drives the started tour planner through its day menu, toolbar, day selector and dialogs, then
 * checks the resulting days of the tour, their items and lengths, and the day tabs. Program state
 * lives in TourJobsTest (app, map, current tour), and TourJobsTest.start() runs before each test.
 * GUI changes run on the event thread through onEdt. Any action that opens a modal dialog is fired
 * with clickLater, and answer or awaitDialog then handles that dialog. Most tests build their tour
 * with twoDays(), which leaves the second day current, or with newTour() and plan(...).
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
import static de.elbelio.tourenplaner.client.TourJobsTest.ids;
import static de.elbelio.tourenplaner.client.TourJobsTest.mark;
import static de.elbelio.tourenplaner.client.TourJobsTest.newTour;
import static de.elbelio.tourenplaner.client.TourJobsTest.plan;
import static de.elbelio.tourenplaner.client.TourJobsTest.toolbarButton;
import static de.elbelio.tourenplaner.client.TourJobsTest.tour;
import static de.elbelio.tourenplaner.client.TourJobsTest.twoDays;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.common.tour.Day;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Editing the days of the tour, from the started program. */
class DayJobsTest {

	/**
	 * Item ids of the first day after twoDays(), and also the whole day that plan(101, 2000003)
	 * produces.
	 */
	static final List<Long> GRIMSEL_REALP = List.of(101L, 2000002L, 102L, 2000003L);
	/**
	 * Item ids of the second day after twoDays(); it starts at 2000003, where the first day ends.
	 */
	static final List<Long> REALP_GOTTHARD = List.of(2000003L, 2000004L, 104L);

	@BeforeEach
	void ready() throws Exception {
		TourJobsTest.start();
	}

	/** Selection mode (toolbar), then a click on the tour item at the landmark. */
	static void select(long id) throws Exception {
		// Shows the map tab, zooms to the sample area and paints at once, so the marks are drawn
		// before the click on mark(id) below.
		onEdt(() -> {
			TourJobsTest.app.tabbedPane.setSelectedIndex(0);
			TourJobsTest.map.zoomTo(TourJobsTest.SAMPLE);
			TourJobsTest.map.paintImmediately(TourJobsTest.map.getBounds());
		});
		// Turns on selection mode first; otherwise the click on the map would not select the item.
		onEdt(toolbarButton("BUTTON_TOOLTIP_SELECTITEM")::doClick);
		clickOn(TourJobsTest.map, mark(id), 0);
		idle();
	}

	/** The day panels in tab order hold the tour's days in order, after the map and tour tabs. */
	static void assertTabsFollowTheDays() {
		// Index 0 is the map and index 1 the tour, so day i sits at tab i + 2. Two days give 4
		// tabs, and day 1 is at index 3.
		assertEquals(tour().getSize() + 2, TourJobsTest.app.tabbedPane.getTabCount());
		for (int i = 0; i < tour().getSize(); i++)
			assertSame(tour().getDay(i), ((DayPanelV2) TourJobsTest.app.tabbedPane.getComponentAt(i + 2)).getDay());
	}

	/**
	 * find returns the raw JComboBox type, hence the unchecked cast; the first combo box in the
	 * main window is taken as the day selector.
	 */
	@SuppressWarnings("unchecked")
	static JComboBox<Day.SelectorItem> daySelector() {
		return find(TourenplanerApp.getMainWnd().getContentPane(), JComboBox.class);
	}

	@Test
	void choosesTheCurrentDayInTheToolbarAndTheMenu() throws Exception {
		twoDays();
		// the day menus name the second day with the length that its planning gave it
		RunningApp.menuItem("MENU_AUSSCHNITT", "MENU_AUSSCHNITT_DAY", tour().getDay(1).toLongString());
		RunningApp.menuItem("MENU_DAY", "MENU_DAY_SELECT", tour().getDay(1).toLongString());
		// Choosing in the combo box must change the tour's current day. The menu click then moves
		// it back, and the combo box must follow.
		onEdt(() -> daySelector().setSelectedIndex(0));
		idle();
		assertSame(tour().getDay(0), tour().getCurrentday());
		click("MENU_DAY", "MENU_DAY_SELECT", tour().getDay(1).toLongString());
		assertSame(tour().getDay(1), tour().getCurrentday());
		assertSame(tour().getDay(1), ((Day.SelectorItem) daySelector().getSelectedItem()).day());
	}

	@Test
	void addsAnEmptyCurrentDay() throws Exception {
		// The added day goes after the existing one. It is empty and becomes current, and both the
		// combo box and the select menu get an entry for it, which is checked as selected.
		newTour();
		plan(101, 2000003);
		click("MENU_DAY", "MENU_DAY_ADD_DAY");
		assertEquals(2, tour().getSize());
		assertSame(tour().getDay(1), tour().getCurrentday());
		assertTrue(tour().getDay(1).getTourItems().isEmpty());
		assertEquals(2, daySelector().getItemCount());
		assertTrue(RunningApp.menuItem("MENU_DAY", "MENU_DAY_SELECT", tour().getDay(1).toLongString()).isSelected());
		assertTabsFollowTheDays();
	}

	@Test
	void splitsTheDayAtTheSelectedItem() throws Exception {
		newTour();
		plan(101, 2000003);
		// Splitting at 102 puts 102 in both days, as the end of day 0 and the start of day 1.
		select(102);
		click("MENU_DAY", "MENU_DAY_SPLIT");
		assertEquals(List.of(101L, 2000002L, 102L), ids(tour().getDay(0)));
		assertEquals(List.of(102L, 2000003L), ids(tour().getDay(1)));
		assertSame(tour().getDay(1), tour().getCurrentday());
		assertTabsFollowTheDays();

		// not at the start of a day
		select(102);
		clickLater("MENU_DAY", "MENU_DAY_SPLIT");
		assertEquals(TPStrings.get("ERROR_NOSPLIT_AT_ENDPOINTS"), answer(JOptionPane.OK_OPTION));
		assertEquals(2, tour().getSize());
	}

	@Test
	void asksWhereToSplitAtAPlacePassedTwice() throws Exception {
		newTour();
		// 2000002 occurs twice, so the split asks which occurrence to use. Index 1 picks the
		// second one, which leaves 101, 2000002, 101, 2000002 in day 0.
		plan(101, 2000002, 101, 2000002, 101);
		select(2000002);
		clickLater("MENU_DAY", "MENU_DAY_SPLIT");
		JDialog dialog = awaitDialog(d -> find(d, JList.class) != null);
		JList<?> list = find(dialog, JList.class);
		assertEquals(2, list.getModel().getSize());
		onEdt(() -> list.setSelectedIndex(1));
		onEdt(find(dialog, JButton.class, b -> "OK".equals(b.getText()))::doClick);
		idle();
		assertEquals(List.of(101L, 2000002L, 101L, 2000002L), ids(tour().getDay(0)));
		assertEquals(List.of(2000002L, 101L), ids(tour().getDay(1)));
		assertTabsFollowTheDays();
	}

	@Test
	void copiesTheDay() throws Exception {
		twoDays();
		// The copy of day 0 goes in at index 1 with new item objects but the same length, and the
		// old day 1 moves to index 2.
		onEdt(() -> daySelector().setSelectedIndex(0));
		click("MENU_DAY", "MENU_DAY_COPY");
		assertEquals(3, tour().getSize());
		assertEquals(GRIMSEL_REALP, ids(tour().getDay(1)));
		assertNotSame(tour().getDay(0).getTourItems().get(1), tour().getDay(1).getTourItems().get(1));
		assertEquals(tour().getDay(0).getLength(), tour().getDay(1).getLength(), 1e-9);
		assertSame(tour().getDay(1), tour().getCurrentday());
		assertEquals(REALP_GOTTHARD, ids(tour().getDay(2)));
		assertTabsFollowTheDays();
	}

	@Test
	void mergesWithThePreviousAndTheNextDay() throws Exception {
		twoDays();
		// The current day 1 joins day 0. The shared item 2000003 appears once, and the length is
		// checked against the expected sum within 0.01.
		click("MENU_DAY", "MENU_DAY_JOIN_PREV");
		assertEquals(1, tour().getSize());
		assertEquals(List.of(101L, 2000002L, 102L, 2000003L, 2000004L, 104L), ids(tour().getDay(0)));
		assertEquals(14.017 + 5.604 + 6.673, tour().getDay(0).getLength(), 0.01);
		assertTabsFollowTheDays();

		// With one day left there is no next day, so an error message is shown.
		clickLater("MENU_DAY", "MENU_DAY_JOIN_NEXT");
		assertEquals(TPStrings.get("ERROR_NO_NEXT_DAY"), answer(JOptionPane.OK_OPTION));

		// Rebuilds two days, then joins from day 0 forward, which gives the same sequence.
		twoDays();
		onEdt(() -> daySelector().setSelectedIndex(0));
		click("MENU_DAY", "MENU_DAY_JOIN_NEXT");
		assertEquals(List.of(101L, 2000002L, 102L, 2000003L, 2000004L, 104L), ids(tour().getDay(0)));
		assertTabsFollowTheDays();
	}

	@Test
	void movesTheDayAndNewTourClearsItsTabs() throws Exception {
		twoDays();
		Day moved = tour().getCurrentday();
		// the menu moves the whole day; a title typed in its tab goes along
		assertTrue(RunningApp.menuItem("MENU_DAY", "MENU_DAY_SHIFT_PREV").getText().startsWith(TPStrings.get("LABEL_STAGE")));
		assertTrue(RunningApp.menuItem("MENU_DAY", "MENU_DAY_SHIFT_NEXT").getText().startsWith(TPStrings.get("LABEL_STAGE")));
		// Types a title into the tab of day 1 (index 3); after the move it must show in the tab at
		// index 2.
		onEdt(() -> ((DayPanelV2) TourJobsTest.app.tabbedPane.getComponentAt(3)).getInfoTab().setTxtName("Gotthard-Tag"));
		click("MENU_DAY", "MENU_DAY_SHIFT_PREV");
		assertEquals("Gotthard-Tag", ((DayPanelV2) TourJobsTest.app.tabbedPane.getComponentAt(2)).getInfoTab().getTxtName());
		assertSame(moved, tour().getDay(0));
		assertSame(moved, tour().getCurrentday());
		assertTabsFollowTheDays();
		// the day menus follow the new order
		click("MENU_DAY", "MENU_DAY_SELECT", tour().getDay(1).toLongString());
		assertSame(tour().getDay(1), tour().getCurrentday());
		// Makes the moved day current again before shifting it back to index 1.
		click("MENU_DAY", "MENU_DAY_SELECT", moved.toLongString());
		click("MENU_DAY", "MENU_DAY_SHIFT_NEXT");
		assertSame(moved, tour().getDay(1));
		assertTabsFollowTheDays();
		// the panels built by the moves are day tabs like the others
		newTour();
		assertTabsFollowTheDays();
	}

	@Test
	void deletesTheDayAndEmptiesTheLastOne() throws Exception {
		twoDays();
		// Answering NO keeps both days. YES deletes the current day 1, which leaves one entry each
		// in the combo box and the select menu.
		clickLater("MENU_DAY", "MENU_DAY_DELETE");
		answer(JOptionPane.NO_OPTION);
		assertEquals(2, tour().getSize());
		clickLater("MENU_DAY", "MENU_DAY_DELETE");
		answer(JOptionPane.YES_OPTION);
		assertEquals(1, tour().getSize());
		assertEquals(GRIMSEL_REALP, ids(tour().getDay(0)));
		assertEquals(1, daySelector().getItemCount());
		assertEquals(1, RunningApp.menuItem("MENU_DAY", "MENU_DAY_SELECT", tour().getDay(0).toLongString()).getParent().getComponentCount());
		assertTabsFollowTheDays();
		// Deleting the only day keeps one day in the tour, but an empty one.
		clickLater("MENU_DAY", "MENU_DAY_DELETE");
		answer(JOptionPane.YES_OPTION);
		assertEquals(1, tour().getSize());
		assertTrue(tour().isEmpty());
	}

	@Test
	void emptiesTheDay() throws Exception {
		twoDays();
		// Only the current day 1 is emptied; day 0 keeps its items.
		clickLater("MENU_DAY", "MENU_DAY_RESET");
		answer(JOptionPane.YES_OPTION);
		assertEquals(2, tour().getSize());
		assertTrue(tour().getDay(1).getTourItems().isEmpty());
		assertEquals(GRIMSEL_REALP, ids(tour().getDay(0)));
	}

	@Test
	void reversesTheDay() throws Exception {
		twoDays();
		// Reversing the current day 1 must keep its length, checked within 1e-6.
		double length = tour().getCurrentday().getLength();
		click("MENU_DAY", "MENU_DAY_REVERSE");
		assertEquals(List.of(104L, 2000004L, 2000003L), ids(tour().getDay(1)));
		assertEquals(length, tour().getDay(1).getLength(), 1e-6);
		assertEquals(GRIMSEL_REALP, ids(tour().getDay(0)));
	}

	@Test
	void showsTheDayInGoogleEarth() throws Exception {
		twoDays();
		// a description typed in the day's tab, not saved
		onEdt(() -> ((DayPanelV2) TourJobsTest.app.tabbedPane.getComponentAt(3)).getInfoTab().setTxtDescription("Über den Gotthard"));
		// Counts the files opened so far, so only the KML written by this action is checked. It
		// must hold the day's pass, not the first day's, plus the description that was typed but
		// not saved.
		int since = TourJobsTest.openedCount();
		click("MENU_DAY", "MENU_DAY_GOOGLEEARTH");
		List<Path> kml = TourJobsTest.openedKml(since);
		assertTrue(TourJobsTest.anyText(kml, text -> text.contains("Gotthardpass") && !text.contains("Grimsel") && text.contains("Über den Gotthard")),
				"kml of the day in " + kml);
	}

	@Test
	void deletesTheSelectedItemUndoAndRedo() throws Exception {
		newTour();
		// Without a selected item, the delete shows an error instead of changing the day.
		clickLater("MENU_DAY", "MENU_DAY_DELETEMARK");
		assertEquals(TPStrings.get("ERROR_NO_LANDMARK_SELECTED"), answer(JOptionPane.OK_OPTION));
		plan(101, 2000003);
		select(2000003);
		onEdt(toolbarButton("BUTTON_TOOLTIP_DELETEITEM")::doClick);
		idle();
		// Keeps the ids left after the delete, so that redo can be checked against them.
		List<Long> deleted = ids(tour().getDay(0));
		assertFalse(deleted.contains(2000003L), deleted.toString());
		// Undo runs from the menu, then redo and undo from the toolbar, and each step restores the
		// matching state.
		click("MENU_DAY", "MENU_UNDO");
		assertEquals(GRIMSEL_REALP, ids(tour().getDay(0)));
		onEdt(toolbarButton("BUTTON_TOOLTIP_REDO")::doClick);
		assertEquals(deleted, ids(tour().getDay(0)));
		onEdt(toolbarButton("BUTTON_TOOLTIP_UNDO")::doClick);
		assertEquals(GRIMSEL_REALP, ids(tour().getDay(0)));
	}
}
