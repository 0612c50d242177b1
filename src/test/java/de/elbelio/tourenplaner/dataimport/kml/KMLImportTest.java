/*
 * Loads region 2 of the sample database into the engine, imports a KML file of two line strings
 * with KMLImport, reloads the regions it reports and then checks the paths carrying import version
 * 3. The first path must start on landmark 101, the two paths must share one new place where they
 * meet, and the second must end on a new place of its own. A file holding only a point yields
 * null.
 */
package de.elbelio.tourenplaner.dataimport.kml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.RunningApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.data.DerbyDataSource;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * onAdminImportKML: the line strings of a KML file go into the sample Derby database, ending at the
 * landmarks of the loaded maps or at new places shared by the file's paths.
 */
class KMLImportTest {

	@TempDir
	File dir;

	private DerbyDataSource db;

	@AfterEach
	void close() {
		// db is assigned at the start of the test.
		db.close();
	}

	private File kml(String name, String placemarks) throws Exception {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), "<?xml version=\"1.0\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ placemarks + "</Document></kml>", StandardCharsets.UTF_8);
		return file;
	}

	@Test
	void pathsAndNewEndpointsLoadBackInTheirRegion() throws Exception {
		db = RunningApp.openDerby(dir.toPath());
		TourenplanerEngine engine = TourenplanerEngine.getInstance();
		engine.resetLoadedMaps();
		engine.setDatasource(db);
		// Line ends are matched against landmarks of the maps already loaded, so region 2 is
		// loaded before the import.
		engine.loadRegion(2);

		// The end of the first line string (8.35, 46.50) and the start of the second (8.35005,
		// 46.50003) lie a few metres apart and are expected to become one shared new place; the
		// second placemark has no name.
		File file = kml("wege.kml", "<Placemark><name>Alp</name><LineString><coordinates>"
				+ "8.3336,46.5614,2164 8.34,46.53,2100 8.35,46.50,2000</coordinates></LineString></Placemark>"
				+ "<Placemark><LineString><coordinates>8.35005,46.50003,2000 8.36,46.45,1500</coordinates></LineString></Placemark>");
		HashSet<Region> regions = new KMLImport(db).loadKMLFile(file.getAbsolutePath(), TourenplanerEngine.getLoadedMaps(),
				engine.getCountryList());
		// Both paths fall in region 2 only, the first region of country CH.
		assertEquals(1, regions.size());
		Region region = regions.iterator().next();
		assertSame(engine.getCountry("CH").getRegions().get(0), region);
		for (Region r : regions) {
			// Reloading the reported regions is what puts the imported paths into the loaded map.
			engine.reloadRegion(r);
		}

		Map map = TourenplanerEngine.getLoadedMaps().getMapByRegion(2);
		List<Path> imported = new ArrayList<Path>();
		for (Path path : map.getPaths()) {
			// Version 3 marks the paths written by this import, so exactly the two imported paths
			// are counted.
			if (path.getImportVersionID() == 3) {
				imported.add(path);
			}
		}
		assertEquals(2, imported.size());
		// The order of the map's paths is not relied on; the paths are told apart by name.
		Path first = "Alp".equals(imported.get(0).getName()) ? imported.get(0) : imported.get(1);
		Path second = first == imported.get(0) ? imported.get(1) : imported.get(0);
		assertEquals(101, first.getStartPoint().getId());
		assertSame(first.getEndPoint(), second.getStartPoint());
		// New places get IDs above 2000000, and the shared one sits at the first path's last
		// coordinate.
		assertTrue(first.getEndPoint().getId() > 2000000);
		assertEquals(8.35, first.getEndPoint().getPosition().getX(), 1e-9);
		// The second path's far end is a separate new place, carrying that line string's last
		// height, 1500.
		assertNotEquals(first.getEndPoint().getId(), second.getEndPoint().getId());
		assertEquals(1500, second.getEndPoint().getAltitude(), 1e-9);

		// With no line string in the file the import returns null rather than an empty set.
		assertNull(new KMLImport(db).loadKMLFile(kml("punkt.kml", "<Placemark><Point><coordinates>8.4,46.5</coordinates></Point></Placemark>")
				.getAbsolutePath(), TourenplanerEngine.getLoadedMaps(), engine.getCountryList()));
	}
}
