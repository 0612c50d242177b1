/*
 * Checks the file data source against a local TourServer that the program reaches as its HTTP
 * proxy. startServer serializes the sample data into a served directory, writes a one-user file,
 * names the feedback file, starts the server and launches the program with that proxy. Each test
 * works on its own copy of the served files, so the served set itself is never changed. One test
 * compares a changed copy with the server's versions; the other sends path feedback and checks
 * that it is written to the feedback file and applied again on reopening.
 */
package de.elbelio.tourenplaner.client.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.RunningApp;
import de.elbelio.tourenplaner.common.map.Map;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TourServer;

/**
 * Update check and feedback of the file data source against the server stand-in, reached as HTTP
 * proxy; it serves the files the engine serialized from the sample database.
 */
class UpdateServerTest {

	/**
	 * Static and so shared by both tests; every copy made from it needs a directory name of its
	 * own.
	 */
	@TempDir
	static java.nio.file.Path tmp;

	static java.nio.file.Path served;
	static File feedbackFile;
	static TourServer server;

	@BeforeAll
	static void startServer() throws Exception {
		served = tmp.resolve("server");
		RunningApp.serializeSampleData(served);
		Files.writeString(tmp.resolve("users.txt"), "anna:geheim:4711\n");
		feedbackFile = tmp.resolve("feedback.txt").toFile();
		server = new TourServer(served.toFile(), tmp.resolve("users.txt").toFile(), feedbackFile);
		// The proxy port handed to the program is read back with getPort() rather than taken from
		// the 0 passed here.
		server.start(0);
		// the running program (feedback asks it for the user id), with the stand-in as its proxy
		RunningApp.start("http.proxy.host=localhost\nhttp.proxy.port=" + server.getPort() + "\n");
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	/**
	 * Copies each file of the served directory flat into a new subdirectory of tmp, and the stream
	 * is closed by try-with-resources. Files.copy is called without REPLACE_EXISTING, so calling
	 * this twice with the same name throws FileAlreadyExistsException.
	 */
	static java.nio.file.Path copyOfServedFiles(String name) throws Exception {
		java.nio.file.Path dir = Files.createDirectories(tmp.resolve(name));
		try (Stream<java.nio.file.Path> files = Files.list(served)) {
			for (java.nio.file.Path file : files.collect(Collectors.toList()))
				Files.copy(file, dir.resolve(file.getFileName()));
		}
		return dir;
	}

	@Test
	void updateCheckFindsMissingAndChangedFiles() throws Exception {
		java.nio.file.Path local = copyOfServedFiles("local");
		// Deleting lake.gz and appending three bytes to country.gz make exactly these two files
		// differ from the server's, which is the set asserted below.
		Files.delete(local.resolve("lake.gz"));
		Files.write(local.resolve("country.gz"), new byte[] { 1, 2, 3 }, StandardOpenOption.APPEND);

		FileDataSource files = new FileDataSource();
		// The directory is given with a trailing separator.
		files.directory = local.toString() + File.separator;
		files.loadVersions();

		assertFalse(files.connectionError);
		assertEquals(6, files.currentVersion);
		assertEquals(Set.of("lake", "country"), files.filesThatNeedUpdate.stream().map(FileDataSource.QDFileInfo::getName).collect(Collectors.toSet()));
	}

	@Test
	void feedbackReachesServerAndStaysAppliedAfterReload() throws Exception {
		java.nio.file.Path local = copyOfServedFiles("feedback");

		FileDataSource files = SampleData.openFiles(local, false);
		Map map = SampleData.loadRegion(files);
		// setPathFerry reports success, the loaded map shows the new value at once, and the
		// feedback file holds a tab-separated line for path 5.
		assertTrue(files.setPathFerry(5, 1));
		assertEquals(1, map.getPathByID(5).getFerry());
		assertTrue(Files.readString(feedbackFile.toPath()).contains("\tPFAD\t5\tPATH_FERRY\t1"));
		// Closed before the same directory is opened a second time.
		files.close();

		// the data files are unchanged; the kept feedback is applied again
		FileDataSource reopened = SampleData.openFiles(local, false);
		assertEquals(1, SampleData.loadRegion(reopened).getPathByID(5).getFerry());
	}
}
