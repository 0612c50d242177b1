/*
 * Runs the admin re-keying operations of LandmarkReplacementDialog directly on the sample Derby
 * database and checks the tables with SQL counts. Each test opens a fresh copy in its own
 * temporary directory and closes it afterwards, so neither test sees the other's changes.
 */
package de.elbelio.tourenplaner.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.elbelio.tourenplaner.client.RunningApp;
import de.elbelio.tourenplaner.client.data.DerbyDataSource;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Admin re-keying on the sample database: onAdminCreateColFromLandmark (waypoint becomes pass)
 * and removing a duplicate.
 */
class LandmarkReplacementDialogTest {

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

	/**
	 * Returns column 1 of the first row as a long, so it also reads a single value such as an
	 * EndID. On an empty result, next() is false and getLong throws.
	 */
	long count(String sql) throws Exception {
		try (Statement stmt = db.con.createStatement(); ResultSet rset = stmt.executeQuery(sql)) {
			rset.next();
			return rset.getLong(1);
		}
	}

	@Test
	void waypointBecomesPassUnderNewId() throws Exception {
		// Guttannen (place 2000009) joins paths 1 and 2; the next free pass id is 107
		LandmarkReplacementDialog.replaceLandmarks(null, db.con, 2000009, 107, true, "", "");

		assertEquals(1, count("SELECT COUNT(*) FROM Paesse WHERE PassID = 107 AND Passname = 'Guttannen' AND Hoehe = 1057"));
		assertEquals(0, count("SELECT COUNT(*) FROM Orte WHERE OrtsID = 2000009"));
		// AND binds tighter than OR, so this counts path 1 ending at 107 plus path 2 starting at
		// 107, giving 2 when both were re-keyed.
		assertEquals(2, count("SELECT COUNT(*) FROM Wege WHERE EndID = 107 AND ID = 1 OR StartID = 107 AND ID = 2"));
		assertEquals(107, db.listLandmarkReplacements().getReplacement(2000009));
	}

	@Test
	void duplicateIsMergedIntoTheKeptLandmark() throws Exception {
		// Realp (2000003) merged into Hospental (2000004): paths 5 and 6 now meet there
		LandmarkReplacementDialog.removeDuplicate(null, db.con, 2000004, 2000003);

		assertEquals(0, count("SELECT COUNT(*) FROM Orte WHERE OrtsID = 2000003"));
		assertEquals(1, count("SELECT COUNT(*) FROM Orte WHERE OrtsID = 2000004"));
		assertEquals(0, count("SELECT COUNT(*) FROM Wege WHERE StartID = 2000003 OR EndID = 2000003"));
		// The end of path 5 now points at the kept place.
		assertEquals(2000004, count("SELECT EndID FROM Wege WHERE ID = 5"));
		assertEquals(2000004, db.listLandmarkReplacements().getReplacement(2000003));
	}
}
