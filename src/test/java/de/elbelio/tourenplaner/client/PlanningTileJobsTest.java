/*
 * Plans a day by mouse on the tile map. A tile server on a free port writes map definitions into a
 * temp file given by -mapdef, the Gotthard-Grimsel region is loaded and OpenStreetMap is chosen,
 * and the map is zoomed and painted on the event thread. The panel and app go into
 * PlanningJobsTest's static fields, so that class's click, drag and ids helpers act on this map.
 */
package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.PlanningJobsTest.at;
import static de.elbelio.tourenplaner.client.PlanningJobsTest.click;
import static de.elbelio.tourenplaner.client.PlanningJobsTest.day;
import static de.elbelio.tourenplaner.client.PlanningJobsTest.drag;
import static de.elbelio.tourenplaner.client.PlanningJobsTest.ids;
import static de.elbelio.tourenplaner.client.PlanningJobsTest.onPath;
import static de.elbelio.tourenplaner.client.RunningApp.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.UserLandmark;

import java.awt.event.InputEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.TileServer;

/** Planning by clicks and by dragging on the tile map, tiles from the tile server stand-in. */
class PlanningTileJobsTest {

	@Test
	void clicksAndDragsOnTheTileMapPlanTheDay() throws Exception {
		Path mapdef = Files.createTempDirectory("tp-tiles").resolve("mapdef.xml");
		// Port 0 lets the system pick a free port, so the written definitions must name the port
		// read back from the started server.
		TileServer.writeDefinitions(TileServer.start(0).getAddress().getPort(), mapdef.toString());
		// RunningApp.start returns the program already running in this JVM, so -mapdef only takes
		// effect if this test starts it first.
		TourenplanerApp app = PlanningJobsTest.app = RunningApp.start("", "-mapdef:" + mapdef);
		RunningApp.click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
		RunningApp.click("MENU_VIEW", "MENU_VIEW_SELECTMAP", "OpenStreetMap");
		PlanningJobsTest.map = app.getGMMappanel();
		assertSame(app.getGMMappanel(), app.tabbedPane.getComponentAt(0));
		onEdt(() -> {
			app.getGMMappanel().zoomTo(new Extent(new Position3D(8.25, 46.5), new Position3D(8.62, 46.74)));
			PlanningJobsTest.paint();
		});

		PlanningJobsTest.startAt(2000001);
		click(2000003);
		assertEquals(List.of(2000001L, 2000009L, 101L, 2000002L, 102L, 2000003L), ids());
		// A Ctrl click on the sixth point of the path ends the day at a user landmark there, not
		// at a planned place.
		click(onPath(6), InputEvent.CTRL_DOWN_MASK);
		assertInstanceOf(UserLandmark.class, day().getEnd().getLandmark());
		// the road over the Grimsel dragged to the Susten road
		assertTrue(drag(onPath(2), onPath(9)));
		assertEquals(List.of(2000001L, 103L), ids().subList(0, 2));
	}
}
