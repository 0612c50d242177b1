/*
 * Starts the program once for the whole class with the ODBC data source, admin mode and a tour
 * file written to a temporary folder as the last argument. The tour XML names region 2 and one day
 * whose items are landmarks 101 and 2000003. One test checks the Access database and the admin
 * tools, the other that this tour was opened. Both tests share the static app, so neither may
 * change the tour.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.data.AccessDataSource;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A start in admin mode on the Access file, with a tour file as the last argument. */
class StartOdbcJobsTest {

	@TempDir
	static Path tmp;

	static TourenplanerApp app;

	@BeforeAll
	static void start() throws Exception {
		// JUnit fills a static @TempDir field before @BeforeAll runs, so the file can be written
		// here.
		Path tour = tmp.resolve("zwei-paesse.qdtp");
		Files.writeString(tour, "<elbelio-tourenplaner-tour><info><title>Zwei Pässe</title></info>"
				+ "<regions><region>2</region></regions><days><day><title>Grimsel-Furka</title><items>"
				+ "<item><id>101</id></item><item><id>2000003</id></item></items></day></days></elbelio-tourenplaner-tour>");
		app = RunningApp.start("", "-datasource:odbc", "-admin", tour.toString());
	}

	@Test
	void adminModeOnTheAccessFileMadeFromTheSampleData() throws Exception {
		assertTrue(app.getDataSource() instanceof AccessDataSource);
		assertTrue(Files.exists(RunningApp.appDir.resolve("Tourenplaner.accdb")));
		assertNotNull(app.tpadmin, "admin tools on a writable database");
		RunningApp.click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
		assertEquals(14, TourenplanerEngine.getLoadedMaps().getMapByRegion(2).getLandmarks().size());
		assertEquals(15, TourenplanerEngine.getLoadedMaps().getMapByRegion(2).getPaths().size());
	}

	@Test
	void tourFileOfTheLastArgumentIsOpened() {
		Tour tour = app.getCurrentTour();
		assertEquals("Zwei Pässe", tour.getTitle());
		assertEquals(1, tour.getDays().size());
		Day day = tour.getDay(0);
		assertEquals(101, day.getTourItems().get(0).getLandmark().getId());
		// The file lists only the two ids and no length, so the expected 14.017 has to come from
		// the loaded region's data.
		assertEquals(14.017, day.getLength(), 0.01);
		assertTrue(TourenplanerApp.getMainWnd().getTitle().contains("zwei-paesse.qdtp"), TourenplanerApp.getMainWnd().getTitle());
	}
}
