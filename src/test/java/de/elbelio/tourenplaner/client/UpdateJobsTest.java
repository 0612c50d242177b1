/*
 * Serves the sample data files from a temporary folder through a TourServer started with port 0
 * and used as the program's HTTP proxy. An update interval of 0 makes the program look for updates
 * at start. The tests run in order and share the server, the program and the data folder. The
 * first starts the program on a separate thread, answers the update question and waits for the
 * files. The second deletes a file and gets it back through the map menu, then checks the messages
 * for nothing to update and for a stopped server.
 */
package de.elbelio.tourenplaner.client;

import static de.elbelio.tourenplaner.client.RunningApp.answer;
import static de.elbelio.tourenplaner.client.RunningApp.clickLater;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.gui.AskForUpdateDialog;
import de.elbelio.tourenplaner.client.gui.UpdateDialog;

import java.awt.Window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.TourServer;

/**
 * A start with an empty data folder, the update server stand-in as HTTP proxy and an update check
 * at every start: the data files come from the server, at start and through the map menu.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateJobsTest {

	@TempDir
	static Path tmp;

	static TourServer server;
	static Path data;

	@BeforeAll
	static void serve() throws Exception {
		// Set before any start, so downloads land in tmp/data, where the tests read them.
		RunningApp.appDir = tmp;
		RunningApp.serializeSampleData(tmp.resolve("served"));
		Files.writeString(tmp.resolve("users.txt"), "");
		server = new TourServer(tmp.resolve("served").toFile(), tmp.resolve("users.txt").toFile(), tmp.resolve("feedback.txt").toFile());
		server.start(0);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** Answers the update question with yes and waits until the download dialog, that closes itself, is gone. */
	static void yesToTheUpdate(String file) throws Exception {
		JDialog ask = RunningApp.awaitDialog(d -> d instanceof AskForUpdateDialog);
		RunningApp.press(ask, "Ja");
		// Waits at most 400 × 50 ms, 20 seconds, until the file exists and no UpdateDialog is
		// showing; both are checked because the file can appear before the dialog closes.
		for (int i = 0; i < 400 && (!Files.exists(RunningApp.appDir.resolve("data").resolve(file)) || Arrays.stream(Window.getWindows())
				.anyMatch(w -> w.isShowing() && w instanceof UpdateDialog)); i++)
			Thread.sleep(50);
		RunningApp.idle();
	}

	@Test
	@Order(1)
	void updateCheckAtStartLoadsTheMissingDataFiles() throws Exception {
		Exception[] failed = { null };
		// The start runs on its own thread because it does not return until the update question is
		// answered, and this thread must answer it.
		Thread starter = new Thread(() -> {
			try {
				RunningApp.start("update.interval=0\nhttp.proxy.host=localhost\nhttp.proxy.port=" + server.getPort() + "\n",
						"-datasource:file");
			} catch (Exception e) {
				failed[0] = e;
			}
		});
		starter.start();
		yesToTheUpdate("country.gz");
		// Joined with a 30 second limit; a starter still alive means the start hung after the
		// update.
		starter.join(30000);
		assertFalse(starter.isAlive());
		assertEquals(null, failed[0]);

		data = RunningApp.appDir.resolve("data");
		// The downloaded country.gz must match the served one byte for byte.
		assertArrayEquals(Files.readAllBytes(tmp.resolve("served/country.gz")), Files.readAllBytes(data.resolve("country.gz")));
		// The check stores its time and a serial equal to DATAFILE_VERSION in the settings.
		assertTrue(UserSettings.getInstance().key_UPDATE_LAST.get() > 0);
		assertEquals(TourenplanerApp.DATAFILE_VERSION, UserSettings.getInstance().key_UPDATE_LASTSERIAL.getLong());
		RunningApp.click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
		assertEquals(14, TourenplanerEngine.getLoadedMaps().getMapByRegion(2).getLandmarks().size());
	}

	@Test
	@Order(2)
	void mapUpdateLoadsAChangedFileAgain() throws Exception {
		// A missing lake.gz gives the next check something to fetch.
		Files.delete(data.resolve("lake.gz"));
		clickLater("MENU_MAP", "MENU_MAP_UPDATE");
		yesToTheUpdate("lake.gz");
		assertEquals(Files.size(tmp.resolve("served/lake.gz")), Files.size(data.resolve("lake.gz")));

		// With every file present again, a second check only reports MSG_NO_UPDATE_NEEDED.
		clickLater("MENU_MAP", "MENU_MAP_UPDATE");
		assertEquals(TPStrings.get("MSG_NO_UPDATE_NEEDED"), answer(JOptionPane.OK_OPTION));

		// With the server stopped, the check ends in the connection error message.
		server.stop();
		clickLater("MENU_MAP", "MENU_MAP_UPDATE");
		assertEquals(TPStrings.get("MSG_UPDATE_CONNERROR"), answer(JOptionPane.OK_OPTION));
	}
}
