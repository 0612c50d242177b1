/*
 * Runs the MySQL-based sources against a local server. Each test is skipped through assumeTrue
 * when a trial connection fails. serverAnswers only opens and closes a connection, and any
 * exception counts as no server. The first test loads the sample region. The second creates its
 * own node and way tables before loading them through MTBDataSource.
 */
package de.elbelio.tourenplaner.client.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The MySQL/MariaDB sources (skipped when no server answers on localhost:3306; .ci/run prepares
 * the databases).
 */
class JdbcServerTest {

	/**
	 * Closes the source in finally, so it is closed even when an assertion fails.
	 */
	static void assertSampleRegion(DBDataSource ds) {
		try {
			Map map = SampleData.loadRegion(ds);
			assertEquals(14, map.getLandmarks().size());
			assertEquals(15, map.getPaths().size());
			assertTrue(map.getMissingendpoints().isEmpty());
		} finally {
			ds.close();
		}
	}

	static boolean serverAnswers(String url, String user, String password) {
		try (Connection con = DriverManager.getConnection(url, user, password)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void mySqlServerHoldsTheSampleRegion() {
		assumeTrue(serverAnswers("jdbc:mysql://localhost:3306/tourenplaner", "tourenplaner", "tourenplaner"));
		mySQLDataSource ds = new mySQLDataSource();
		assertTrue(ds.open(false));
		assertSampleRegion(ds);
	}

	@Test
	void mtbDatabaseGivesOneRegionOfEndpointsAndWays() throws Exception {
		String url = "jdbc:mysql://localhost:3306/hottrails";
		assumeTrue(serverAnswers(url, "HTUser", "PASSWORD_PLACEHOLDER"));
		try (Connection con = DriverManager.getConnection(url, "HTUser", "PASSWORD_PLACEHOLDER"); Statement stmt = con.createStatement()) {
			// Drops and recreates both tables so that every run starts from the same rows.
			stmt.execute("DROP TABLE IF EXISTS node");
			stmt.execute("DROP TABLE IF EXISTS way");
			stmt.execute("CREATE TABLE node (id INTEGER PRIMARY KEY, lon DOUBLE, lat DOUBLE, isendpoint CHAR(1))");
			stmt.execute("CREATE TABLE way (id INTEGER PRIMARY KEY, coordinates TEXT, startid INTEGER, endid INTEGER, length DOUBLE, splitstate INTEGER)");
			// Node 4 has isendpoint '0', so only nodes 1 to 3 become landmarks. Way 10's
			// coordinates hold two "x,y,altitude" points separated by a space, which with start
			// and end gives 4 points.
			stmt.execute("INSERT INTO node VALUES (1, 11.0, 49.0, '1'), (2, 11.02, 49.01, '1'), (3, 11.05, 49.0, '1'), (4, 11.01, 49.0, '0')");
			stmt.execute("INSERT INTO way VALUES (10, '11.01,49.005,400 11.015,49.008,420', 1, 2, 2.1, 0),"
					+ " (11, '11.03,49.005,430', 2, 3, 3.0, 1), (12, '11.02,49.0,400', 1, 3, 3.5, 2)");
		}
		MTBDataSource ds = new MTBDataSource();
		assertTrue(ds.open(false));
		try {
			List<Country> countries = ds.listCountries();
			List<Region> regions = ds.listRegions(countries.get(0), null);
			// All three landmarks and the two unsplit ways load into one map for "WORLD".
			Map map = ds.loadMap("WORLD", 1, new MapList(), countries, null);
			assertEquals(3, map.getLandmarks().size());
			assertEquals(2, map.getPaths().size(), "way 12 is split (splitstate 2)");
			Path path = map.getPathByID(10);
			assertEquals(4, path.getPoints().size(), "start, two coordinates, end");
			assertSame(map.getLandmarkByID(2), path.getEndPoint());
			// The map belongs to the first listed region of the first country, the same object.
			assertSame(regions.get(0), map.getRegion());
		} finally {
			ds.close();
		}
	}
}
