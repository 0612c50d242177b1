/*
 * Starts the program on its own thread against a MySQL URL on port 1, where nothing answers, with
 * a tour file argument that does not exist. The test thread answers the two error dialogs in
 * order: the source error first, then the file error. The start must then end without an
 * exception, show the main window and leave the current tour empty.
 */
package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.RunningApp.answer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A start on a database that does not answer, with a tour file that is not there. */
class StartErrorJobsTest {

	@TempDir
	static Path tmp;

	@Test
	void startReportsTheClosedSourceAndTheMissingTourFileAndRuns() throws Exception {
		String missing = tmp.resolve("fehlt.qdtp").toString();
		TourenplanerApp.getApplicationProperties().setProperty("db.mysql.url", "jdbc:mysql://localhost:1/tourenplaner");
		Exception[] failed = { null };
		// The start blocks on its modal error dialogs, so it runs on a separate thread while
		// answer waits for them. Any exception is kept in failed for the checks below.
		Thread starter = new Thread(() -> {
			try {
				RunningApp.start("", "-datasource:mysql", missing);
			} catch (Exception e) {
				failed[0] = e;
			}
		});
		starter.start();
		String sourceError = answer(JOptionPane.OK_OPTION);
		assertEquals(TPStrings.get("ERROR_ODBC"), sourceError);
		assertEquals(TPStrings.get("ERROR_OPENFILE", missing), answer(JOptionPane.OK_OPTION));
		starter.join(30000);
		assertFalse(starter.isAlive());
		assertEquals(null, failed[0]);
		assertTrue(TourenplanerApp.getMainWnd().isShowing());
		assertTrue(RunningApp.app.getCurrentTour().isEmpty());
	}
}
