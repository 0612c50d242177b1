/*
 * Builds the five-place map of the class comment in code, registers it in the engine's map list,
 * and plans days on it with Day, Undo and Tour. Each test starts from a fresh map with ferries
 * refused, and restore takes the map out and puts the previous map list back. The tests cover
 * routing around the one-way path and the ferry, refusing an unreachable place, undo and redo of
 * inserts and deletes, deleting the start or a point between two visits, user points that split a
 * road, and splitting, shifting, copying, merging and reversing days, with lengths and climbs
 * checked against the path values.
 */
package de.elbelio.tourenplaner.common.tour;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.waldura.tw.DijkstraEngine.DjkMode;

import de.elbelio.tourenplaner.client.StatusOrTourItem;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.client.UiState.Insertmode;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.undo.Undo;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.UserLandmark;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Plans days on a small map built in code:
 *
 * <pre>
 *            D (650)
 *           /  \
 * A --- B --- C ~~ E     A-B, B-C roads; A-C direct but one-way C to A only;
 * 400  500   450  300    C~E ferry; C-D-E road over D.
 * </pre>
 */
class DayPlanningTest {

	/**
	 * Heights are A 400, B 500, C 450, D 650 and E 300, the numbers behind every climb asserted
	 * below.
	 */
	private Ort a, b, c, d, e;
	private Path2 ab, bc, ac, ce, cd, de;
	private MapList maps, previousMaps;
	private Map map;
	private final UiState uiState = new UiState();

	/**
	 * Places created here carry type 2 and the name "Ort" followed by the id.
	 */
	private static Ort ort(long id, double x, double y, double z) {
		Ort ort = new Ort(x, y, z);
		ort.setId(id);
		ort.setType(2);
		ort.setName("Ort" + id);
		return ort;
	}

	/** A path from a to b over one middle point of height mid (NaN: straight), length km (0: from the points). */
	private Path2 path(long id, Landmark from, Landmark to, double mid, double km) {
		Path2 path = new Path2();
		path.setId(id);
		path.setStartID(from.getId());
		path.setEndID(to.getId());
		path.setStartPoint(from);
		path.setEndPoint(to);
		List<Position3D> points = new ArrayList<>();
		path.setPointsFromKoordinatenString(from.getPosition().toGECoordinate() + (Double.isNaN(mid) ? ""
				: " " + (from.getPosition().x + to.getPosition().x) / 2 + "," + (from.getPosition().y + to.getPosition().y) / 2
						+ "," + mid)
				+ " " + to.getPosition().toGECoordinate(), points);
		for (Position3D p : points) {
			path.add(p, null);
		}
		// Only A-C is given a length (1 km); every other path's length is estimated from its
		// points.
		path.setLaenge(km > 0 ? km : Path.estimateLength(path));
		from.registerPath(path);
		to.registerPath(path);
		map.addPath(path);
		return path;
	}

	@BeforeEach
	void buildMap() {
		map = new Map();
		// A and B share a latitude, so the user point at 20.005 in
		// userPointSplitsItsRoadUntilItIsRemoved lies halfway along A-B.
		a = ort(11, 20.00, 60.00, 400);
		b = ort(12, 20.01, 60.00, 500);
		c = ort(13, 20.02, 60.002, 450);
		d = ort(14, 20.025, 60.006, 650);
		e = ort(15, 20.03, 60.00, 300);
		for (Landmark mark : List.of(a, b, c, d, e)) {
			map.addLandmark(mark);
		}
		// The middle heights give A-B a climb of 400 to 450 to 500, 100 m, and B-C one of 500 to
		// 480 to 450, none.
		ab = path(21, a, b, 450, 0);
		bc = path(22, b, c, 480, 0);
		ac = path(23, a, c, Double.NaN, 1.0);
		// One-way value 2 is the direction C to A only, as the class comment and the routes below
		// show.
		ac.setOneWay((short) 2);
		ce = path(24, c, e, Double.NaN, 0);
		ce.setFerry((short) 1);
		cd = path(25, c, d, Double.NaN, 0);
		de = path(26, d, e, Double.NaN, 0);
		Region region = new Region(1, "Testregion");
		Path boundary = new Path();
		// A square around all five places; the island added in unreachablePointIsRefused also lies
		// inside it.
		for (double[] corner : new double[][] { { 19.9, 59.9 }, { 20.1, 59.9 }, { 20.1, 60.1 }, { 19.9, 60.1 } }) {
			boundary.add(new Position3D(corner[0], corner[1]), null);
		}
		region.setBoundary(boundary);
		map.setRegion(region);
		// The engine's map list is the one Day uses for deleting and for user points.
		previousMaps = MapList.getInstance();
		maps = TourenplanerEngine.getLoadedMaps();
		MapList.setInstance(maps);
		maps.add(map);
		// Ferries are refused unless a test allows them, and restore sets them back to accepted.
		UserSettings.getInstance().key_PATH_ACCEPTFERRY.set(false);
	}

	@AfterEach
	void restore() {
		maps.remove(map);
		MapList.setInstance(previousMaps);
		UserSettings.getInstance().key_PATH_ACCEPTFERRY.set(true);
	}

	/**
	 * Adds a landmark and makes it current, so the next INSERT_AFTER appends behind it. Any status
	 * other than OK fails the test.
	 */
	private TourItem add(Day day, Landmark mark, Insertmode mode) {
		StatusOrTourItem rc = day.addLandmark(mark, maps, mode, false, null, DjkMode.shortest);
		assertSame(StatusOrTourItem.InsertStatus.OK, rc.status(), "adding " + mark.getNameOrID());
		day.setCur(rc.asTourItem());
		return rc.asTourItem();
	}

	private static List<Landmark> landmarks(Day day) {
		List<Landmark> list = new ArrayList<>();
		for (TourItem item : day) {
			list.add(item.getLandmark());
		}
		return list;
	}

	/**
	 * A new day with the marks appended in the given order, so the route between them is
	 * generated.
	 */
	private Day plan(Tour tour, Landmark... marks) {
		Day day = new Day(tour, null);
		for (Landmark mark : marks) {
			add(day, mark, Insertmode.INSERT_AFTER);
		}
		return day;
	}

	@Test
	void plannedDayRoutesOverShortestAllowedPathAndReportsDistanceAndClimb() {
		Day day = plan(new Tour(), a, c, e);
		// A-C is one-way towards A, the ferry C~E is not accepted.
		assertEquals(List.of(a, b, c, d, e), landmarks(day));
		// B was routed in between and is generated, while C was chosen and is selectable.
		assertEquals(TourItem.TYPE.GENERATED, day.getTourItems().get(1).getType());
		assertEquals(TourItem.TYPE.SELECTABLE, day.getTourItems().get(2).getType());
		assertEquals(ab.getLaenge() + bc.getLaenge() + cd.getLaenge() + de.getLaenge(), day.getLength(), 1e-9);
		// Climbs: A-B 100, B-C 0, C-D 450 to 650 gives 200, D-E 0.
		assertEquals(100 + 0 + 200 + 0, day.getTotalclimb(), 0.01);
		assertEquals(ab.getLaenge() + bc.getLaenge(), day.getTourItems().get(2).getDistance(), 1e-9);
		assertEquals(100, day.getTourItems().get(2).getTotalclimb(), 0.01);
		assertTrue(day.getRideTime() > 0);

		// In the allowed direction the one-way path is the shortest.
		assertEquals(List.of(c, a), landmarks(plan(new Tour(), c, a)));
		UserSettings.getInstance().key_PATH_ACCEPTFERRY.set(true);
		Day ferry = plan(new Tour(), c, e);
		assertEquals(List.of(c, e), landmarks(ferry));
		assertEquals(ce.getLaenge(), ferry.getLength(), 1e-9);
	}

	@Test
	void unreachablePointIsRefused() {
		Ort island = ort(16, 20.05, 60.05, 0);
		map.addLandmark(island);
		// The island has no path, so the insert is refused as NOPATH and the day keeps only A.
		Day day = plan(new Tour(), a);
		StatusOrTourItem rc = day.addLandmark(island, maps, Insertmode.INSERT_AFTER, false, null, DjkMode.shortest);
		assertSame(StatusOrTourItem.InsertStatus.NOPATH, rc.status());
		assertEquals(List.of(a), landmarks(day));
	}

	@Test
	void insertAndDeleteAreUndoneAndRedone() {
		Day day = plan(new Tour(), a, c);
		Undo undo = new Undo(day, null);
		List<TourItem> start = new ArrayList<>(day.getTourItems());

		// Insert D before the current end C: A-B-C-D, then D-C.
		undo.observeDelta(() -> add(day, d, Insertmode.INSERT_BEFORE));
		assertEquals(List.of(a, b, c, d, c), landmarks(day));
		List<TourItem> inserted = new ArrayList<>(day.getTourItems());
		TourItem itemD = day.getTourItems().get(3);

		// Deleting D reconnects A and C.
		undo.observeDelta(() -> day.deleteTourItem(itemD, uiState));
		assertEquals(List.of(a, b, c), landmarks(day));
		assertEquals(ab.getLaenge() + bc.getLaenge(), day.getLength(), 1e-9);
		List<TourItem> deleted = new ArrayList<>(day.getTourItems());

		// Deleting the end drops the generated item before it.
		undo.observeDelta(() -> day.deleteTourItem(day.getEnd(), uiState));
		assertEquals(List.of(a), landmarks(day));

		undo.undo();
		assertEquals(deleted, day.getTourItems());
		undo.undo();
		assertEquals(inserted, day.getTourItems());
		// The way to D and back adds C-D twice.
		assertEquals(ab.getLaenge() + bc.getLaenge() + 2 * cd.getLaenge(), day.getLength(), 1e-9);
		undo.undo();
		assertEquals(start, day.getTourItems());
		assertFalse(undo.hasUndo());

		undo.redo();
		assertEquals(inserted, day.getTourItems());
		undo.redo();
		undo.redo();
		assertEquals(List.of(a), landmarks(day));
		// Each redo repeats one recorded change, so after three the day is back to A alone with
		// length 0.
		assertEquals(0, day.getLength(), 1e-9);

		// A change that fails before touching the list still fails for its caller.
		assertThrows(IllegalStateException.class, () -> undo.observeDelta(() -> {
			throw new IllegalStateException("kein Weg");
		}));
	}

	@Test
	void deletingStartOrAPointBetweenTwoVisitsOfOnePlaceLeavesNoStalePath() {
		// The route A, C, A runs A-B-C out and takes the one-way path back.
		Day day = plan(new Tour(), a, c, a);
		assertEquals(List.of(a, b, c, a), landmarks(day));
		Undo undo = new Undo(day, null);
		List<TourItem> before = new ArrayList<>(day.getTourItems());

		// C lies between two visits of A: nothing of the way to C and back remains.
		undo.observeDelta(() -> day.deleteTourItem(day.getTourItems().get(2), uiState));
		assertEquals(List.of(a), landmarks(day));
		assertEquals(0, day.getLength(), 1e-9);
		undo.undo();
		assertEquals(before, day.getTourItems());

		// Deleting the start drops the generated item after it; the new start counts from 0.
		undo.observeDelta(() -> day.deleteTourItem(day.getTourItems().get(0), uiState));
		assertEquals(List.of(c, a), landmarks(day));
		// The new start counts from 0, and C to A over the 1 km one-way path is the whole length.
		assertEquals(0, day.getTourItems().get(0).getDistance(), 1e-9);
		assertEquals(ac.getLaenge(), day.getLength(), 1e-9);
		undo.undo();
		assertEquals(before, day.getTourItems());
	}

	@Test
	void userPointSplitsItsRoadUntilItIsRemoved() {
		Tour tour = new Tour();
		Day day = plan(tour, a);
		tour.addDay(day);
		// Lies on A-B halfway between A and B, so it splits that road and takes the 450 m height
		// of the middle point.
		UserLandmark onRoad = new UserLandmark(20.005, 60.0, 0);
		add(day, onRoad, Insertmode.INSERT_AFTER);
		add(day, c, Insertmode.INSERT_AFTER);

		assertEquals(List.of(a, onRoad, b, c), landmarks(day));
		assertTrue(ab.isSplit());
		assertEquals(450, onRoad.getAltitude(), 0.01);
		assertEquals(ab.getLaenge() / 2, day.getTourItems().get(1).getDistance(), 1e-6);
		assertEquals(ab.getLaenge() + bc.getLaenge(), day.getLength(), 1e-6);

		// Once the day is emptied the user point is unused; the engine then removes it and A-B is
		// whole again, so a new plan runs A, B, C.
		day.reset();
		TourenplanerEngine.getInstance().deleteUnusedUserLandmarks(tour);
		assertFalse(ab.isSplit());
		assertEquals(List.of(a, b, c), landmarks(plan(tour, a, c)));
	}

	@Test
	void daysAreSplitShiftedMergedCopiedAndReversed() {
		Tour tour = new Tour();
		Day day = plan(tour, a, c, e);
		tour.addDay(day);
		tour.setCurrentday(day);
		double length = day.getLength();
		double climb = day.getTotalclimb();

		// split at C
		day.setCur(day.getTourItems().get(2));
		// Splitting at C leaves C both as the end of the first day and as the start of the second.
		Day second = day.split(day.getTourItems().get(2));
		assertEquals(1, tour.insertAfterCurrent(second));
		assertEquals(List.of(a, b, c), landmarks(day));
		assertEquals(List.of(c, d, e), landmarks(second));
		assertEquals(length, day.getLength() + second.getLength(), 1e-9);
		// Day numbers count from 0, so the inserted day is number 1.
		assertEquals(1, second.getDaynumber());

		// shift
		assertFalse(tour.shiftDayPrev(0));
		assertTrue(tour.shiftDayNext(0));
		assertSame(second, tour.getDay(0));
		assertEquals(1, day.getDaynumber());
		assertTrue(tour.shiftDayPrev(1));
		assertSame(day, tour.getDay(0));
		assertNull(tour.getDay(2));

		// copy, as the day menu does
		Day copy = new Day(tour, null);
		tour.insertAfterCurrent(copy);
		for (TourItem item : second) {
			// Items are copied with the TourItem copy constructor and then recalculated, giving
			// the copy the same length as its source.
			copy.getTourItems().add(new TourItem(item, 0.0, 0.0));
		}
		copy.recalc.nowOrLater();
		assertEquals(second.getLength(), copy.getLength(), 1e-9);
		assertSame(copy, tour.getDay(1));
		tour.removeDay(copy);

		// merge the second day into the first, as the day menu does
		for (int i = 1; i < second.getTourItems().size(); i++) {
			day.getTourItems().add(second.getTourItems().get(i));
		}
		day.recalc.nowOrLater();
		tour.removeDay(second);
		assertEquals(1, tour.getSize());
		assertSame(day, tour.getCurrentday());
		assertEquals(List.of(a, b, c, d, e), landmarks(day));
		assertEquals(length, day.getLength(), 1e-9);
		assertEquals(climb, day.getTotalclimb(), 0.01);

		// reverse: same way backwards, climbing the other slopes
		tour.reverseTour();
		assertEquals(List.of(e, d, c, b, a), landmarks(day));
		assertEquals(length, day.getLength(), 1e-9);
		// Backwards: E-D climbs 300 to 650, 350; D-C none; C-B 450 to 480 to 500, 50; B-A none.
		assertEquals(350 + 0 + 50 + 0, day.getTotalclimb(), 0.01);
		List<TourItem> items = day.getTourItems();
		for (int i = 1; i < items.size(); i++) {
			Path path = items.get(i).getPathTo();
			assertNotNull(path);
			assertTrue(path.connects(items.get(i - 1).getLandmark(), items.get(i).getLandmark()), "leg " + i);
		}
		assertEquals(0, items.get(0).getDistance(), 1e-9);
		// The last profile point lies at the full length of the reversed day.
		assertEquals(length, tour.getProfile().get(tour.getProfile().getSize() - 1).getDistance(), 1e-9);
	}
}
