/*
 * Rebuilds a small schema in a local MySQL database, starts the program in MTB mode and loads the
 * world region through the map menu. It expects both nodes and the single way, with its length, in
 * region 1. It then drops the way table and loads again, expecting no map for region 1. Without a
 * reachable server the test is skipped instead of failed.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.elbelio.tourenplaner.client.data.MTBDataSource;
import de.elbelio.tourenplaner.common.map.Map;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** A start in MTB mode on the local MySQL database of nodes and ways (skipped when no server answers). */
class StartMtbJobsTest {

	@Test
	void mtbModeOffersTheWaysOfTheLocalDatabase() throws Exception {
		// Both tables are dropped and recreated first, so each run sees exactly two endpoint nodes
		// and one way of length 2.1, whatever an earlier run left behind.
		try (Connection con = DriverManager.getConnection("jdbc:mysql://localhost:3306/hottrails", "HTUser", "PASSWORD_PLACEHOLDER");
				Statement stmt = con.createStatement()) {
			stmt.execute("DROP TABLE IF EXISTS node");
			stmt.execute("DROP TABLE IF EXISTS way");
			stmt.execute("CREATE TABLE node (id INTEGER PRIMARY KEY, lon DOUBLE, lat DOUBLE, isendpoint CHAR(1))");
			stmt.execute("CREATE TABLE way (id INTEGER PRIMARY KEY, coordinates TEXT, startid INTEGER, endid INTEGER, length DOUBLE, splitstate INTEGER)");
			stmt.execute("INSERT INTO node VALUES (1, 11.0, 49.0, '1'), (2, 11.02, 49.01, '1')");
			stmt.execute("INSERT INTO way VALUES (10, '11.01,49.005,400', 1, 2, 2.1, 0)");
		} catch (java.sql.SQLException e) {
			// assumeTrue(false) aborts the test as skipped, so machines without the database
			// report no failure.
			assumeTrue(false, "no MySQL server: " + e);
		}
		TourenplanerApp app = RunningApp.start("", "-mtb");
		assertTrue(app.getDataSource() instanceof MTBDataSource);

		RunningApp.click("MENU_MAP", "MENU_MAP_OTHERCOUNTRIES", "Welt", "Alles");
		Map map = TourenplanerEngine.getLoadedMaps().getMapByRegion(1);
		assertEquals(2, map.getLandmarks().size());
		assertEquals(2.1, map.getPathByID(10).getLaenge(), 0.001);

		// a load that fails in the database leaves the region unloaded, not half filled
		RunningApp.click("MENU_MAP", "MENU_MAP_RESET");
		try (Connection con = DriverManager.getConnection("jdbc:mysql://localhost:3306/hottrails", "HTUser", "PASSWORD_PLACEHOLDER");
				Statement stmt = con.createStatement()) {
			// Dropping only the way table keeps the nodes queryable, which is what makes a
			// half-filled region possible for the null check below to rule out.
			stmt.execute("DROP TABLE way");
		}
		RunningApp.click("MENU_MAP", "MENU_MAP_OTHERCOUNTRIES", "Welt", "Alles");
		assertNull(TourenplanerEngine.getLoadedMaps().getMapByRegion(1));
	}
}
