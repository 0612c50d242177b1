/*
 * Tests the Derby data source and the file data source serialised from it. Each test gets a fresh
 * Derby database in a JUnit temp dir from RunningApp.openDerby, closed again after the test. The
 * first test changes a few rows, loads region 2 through the engine, serialises it to files and
 * reads it back. It compares both through SampleData.describe, then checks the raw region file and
 * qduser.xml. The other tests check that setters and sync calls write what a later loadRegion
 * reads.
 */
package de.elbelio.tourenplaner.client.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.RunningApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataSourceTest {

	@TempDir
	java.nio.file.Path tmp;

	DerbyDataSource db;

	@BeforeEach
	void open() {
		db = RunningApp.openDerby(tmp);
	}

	@AfterEach
	void close() {
		db.close();
	}

	@Test
	void serializedDatabaseRegionReadsBackFromFiles() throws Exception {
		try (Statement stmt = db.con.createStatement()) {
			// The forced update text "0815" for 2.gz must later follow the map object in that
			// region file.
			stmt.executeUpdate("INSERT INTO ForceFileUpdate (Filename, RandomText) VALUES ('2.gz', '0815')");
			// The '&' and '<' in the name test XML escaping in qduser.xml.
			stmt.executeUpdate("UPDATE Autoren SET Name = 'Vogt & <Soehne>' WHERE Kuerzel = 'RV'");
		}
		TreeMap<Long, String> fromDb = SampleData.describe(SampleData.loadRegion(db));
		// describe keys landmarks by positive id and paths by negative id, so 29 entries mean 14
		// landmarks and 15 paths.
		assertEquals(14 + 15, fromDb.size(), "14 landmarks (pass 106 incomplete) and 15 paths");

		java.nio.file.Path dir = tmp.resolve("ser");
		RunningApp.serializeSampleData(db, dir);

		// Opens the serialised directory with bServer true.
		FileDataSource files = SampleData.openFiles(dir, true);
		Map map = SampleData.loadRegion(files);
		// Equal descriptions mean names, types, sizes, altitudes, float positions, path endpoints,
		// point counts, lengths, states, authors and import versions all survived the round trip.
		assertEquals(fromDb, SampleData.describe(map));
		assertTrue(map.getMissingendpoints().isEmpty());
		assertEquals("Schweiz", TourenplanerEngine.getInstance().getCountry("CH").getName());
		assertEquals(2000002, files.listLandmarkReplacements().getReplacement(2000099));

		// the parts of a region that no country lists are read at once, also with a focus
		Files.copy(dir.resolve("2.gz"), dir.resolve("9.gz"));
		Files.copy(dir.resolve("2_132.gz"), dir.resolve("9_132.gz"));
		Extent grimsel = new Extent(new Position3D(8.3, 46.5), new Position3D(8.4, 46.6));
		assertEquals(FileDataSource.loadRegionFromFiles(dir.toString(), "9", null).getLandmarks().size(),
				FileDataSource.loadRegionFromFiles(dir.toString(), "9", grimsel).getLandmarks().size());

		// the forced update text follows the map in the region file
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(dir.resolve("2.gz").toFile())))) {
			assertTrue(in.readObject() instanceof Map);
			assertEquals(List.of("0815"), in.readObject());
		}
		// qduser.xml stays well-formed with '&' and '<' in a name
		Document doc = new SAXBuilder().build(dir.resolve("qduser.xml").toFile());
		List<Element> users = doc.getRootElement().getChildren("qduser");
		assertEquals(2, users.size());
		assertTrue(users.stream().anyMatch(u -> "Vogt & <Soehne>".equals(u.getChildText("name")) && "4712".equals(u.getChildText("qdid"))));
	}

	@Test
	void settersWriteToTheDatabase() {
		// Setters return true when they changed a row; landmark 999 does not exist, so its setter
		// returns false.
		assertTrue(db.setPathState(12, 40));
		assertTrue(db.setPathFerry(5, 1));
		assertTrue(db.setPathExcludeFromRouting(6, 1));
		assertTrue(db.setLandmarkSize(2000002, 4));
		assertTrue(db.setLandmarkSize(101, 9));
		assertFalse(db.setLandmarkSize(999, 1));

		Map map = SampleData.loadRegion(db);
		assertEquals(40, map.getPathByID(12).getState());
		assertEquals(1, map.getPathByID(5).getFerry());
		assertTrue(map.getPathByID(6).excludeFromRouting());
		assertFalse(map.getPathByID(7).excludeFromRouting());
		assertEquals(4, map.getLandmarkByID(2000002).getSize());
		assertEquals(9, map.getLandmarkByID(101).getSize());
		assertEquals(2000000 + 10, db.getNextOrtsID());
	}

	@Test
	void locationSyncCompletesOnlyListedPasses() {
		// Only passes listed as incomplete are completed: 106 gets its altitude 2044, while the
		// other values given for 101 are ignored and it keeps 2164.
		HashSet<String> incomplete = new HashSet<>(List.of("106"));
		db.setUpdatePass("Oberalppass", "106", "2044", "8.6714", "46.6589", incomplete);
		db.setUpdatePass("Grimselpass", "101", "9999", "8.0", "46.0", incomplete);
		db.setLocationReference("Ort", "Realp", "2000003", "9003");
		db.setUpdateHotel("Hotel", "Hotel Furka", "2000003", "502", "8.503", "46.599", "Realp", "www.example/502");

		Map map = SampleData.loadRegion(db);
		assertNotNull(map.getLandmarkByID(106));
		assertEquals(2044, map.getLandmarkByID(106).getAltitude());
		assertEquals(2164, map.getLandmarkByID(101).getAltitude());
		assertEquals(9003L, db.listLocationReferences().getLocationID(2000003));
		// Realp has the reference 9003, and 2000004 has none, so the lookup gives null.
		assertNull(db.listLocationReferences().getLocationID(2000004));
		assertEquals(2, map.listAllHotels(null).size());
		assertEquals(1, map.getLandmarkByID(2000003).getFacilityCount());
	}
}
