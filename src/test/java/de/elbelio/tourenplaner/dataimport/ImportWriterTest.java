/*
 * Writes a three-point path with ImportWriter into the sample Derby database opened in a temporary
 * directory, reloads region 2 through the TourenplanerEngine singleton and checks that the stored
 * path keeps its endpoints, points, name, author, length, new import version and region link. It
 * then deletes the path and checks that it no longer loads. loadRegion2 opens the database on its
 * first call in a test and resets the engine's loaded maps before each load, so the load after the
 * save and the one after the delete both read region 2 again.
 */
package de.elbelio.tourenplaner.dataimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.RunningApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.data.DerbyDataSource;
import de.elbelio.tourenplaner.common.map.ImportVersion;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * onAdminSaveGPX and onAdminDeletePath: paths written by ImportWriter into the sample Derby
 * database (region 2) load back as map paths, deleted ones are gone.
 */
class ImportWriterTest {

	@TempDir
	File dir;

	private DerbyDataSource db;

	private Map loadRegion2() {
		if (db == null) {
			db = RunningApp.openDerby(dir.toPath());
		}
		TourenplanerEngine engine = TourenplanerEngine.getInstance();
		// Without this reset the loads after saving and deleting could return the map held from
		// the first load.
		engine.resetLoadedMaps();
		engine.setDatasource(db);
		return engine.loadRegion(2);
	}

	@AfterEach
	void close() {
		// db is set by loadRegion2, which the test calls before anything else.
		db.close();
	}

	@Test
	void savedImportLoadsBackAsMapPathAndDeleteRemovesIt() throws Exception {
		Map map = loadRegion2();
		Path2 path = new Path2();
		path.add(new Position3D(8.3336, 46.5614, 2164), null);
		path.add(new Position3D(8.38, 46.53, 2300.5), null);
		path.add(new Position3D(8.3872, 46.4775, 2478), null);
		path.setName("Grimsel-Nufenen");
		path.setStartPoint(map.getLandmarkByID(101));
		path.setEndPoint(map.getLandmarkByID(105));
		path.setAuthor("RV");

		ImportWriter importwriter = new ImportWriter(db);
		// init and createNewVersion run before savePath; the path is then expected to carry the
		// new version, ID 3.
		importwriter.init();
		importwriter.createNewVersion();
		// All three points lie in region 2, so one region comes back; savePath also gives the path
		// its ID, here 16.
		List<Region> regions = importwriter.savePath(path);
		assertEquals(1, regions.size());
		assertEquals(2, regions.get(0).getID());
		assertEquals(16, path.getId());

		Path loaded = loadRegion2().getPathByID(16);
		assertEquals(101, loaded.getStartPoint().getId());
		assertEquals(105, loaded.getEndPoint().getId());
		assertEquals(3, loaded.getPoints().size());
		assertEquals(8.38, loaded.getPoints().get(1).getX(), 1e-9);
		assertEquals(2300.5, loaded.getPoints().get(1).getZ(), 1e-9);
		assertEquals("Grimsel-Nufenen", loaded.getName());
		assertEquals("RV", loaded.getAuthor());
		assertEquals(3, loaded.getImportVersionID());
		assertEquals(Path.estimateLength(path), loaded.getLaenge(), 1e-9);
		assertTrue(loaded.getLaenge() > 9);
		// The third listed version (index 2) is the one created above, with ID 3 and the path's
		// author.
		ImportVersion version = db.listVersions().get(2);
		assertEquals(3, version.getId());
		assertEquals("RV", version.getAuthor());
		// The WegRegion table must link path 16 to region 2.
		try (PreparedStatement stmt = db.con.prepareStatement("SELECT RegionID FROM WegRegion WHERE WegID = ?")) {
			stmt.setLong(1, 16);
			ResultSet rset = stmt.executeQuery();
			assertTrue(rset.next());
			assertEquals(2, rset.getInt(1));
		}

		// The path is deleted through the object that was loaded back, and the fresh load must no
		// longer find ID 16.
		importwriter.deletePath(loaded);
		assertNull(loadRegion2().getPathByID(16));
	}
}
