package de.elbelio.tourenplaner.client.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.FeedbackClient;
import de.elbelio.tourenplaner.client.RuntimeConfig;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.data.FileDataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TourServer;

/**
 * Update and login dialogs against the update/login server stand-in, reached as HTTP proxy as the
 * program is configured for it (key_HTTP_PROXY_HOST/PORT).
 */
class ServerDialogsTest {

	@TempDir
	Path tmp;

	TourServer server;
	Path served;
	final UserSettings settings = UserSettings.getInstance();
	String oldDataDir;
	String oldAppDir;

	@BeforeEach
	void startServer() throws Exception {
		served = Files.createDirectories(tmp.resolve("served"));
		Path users = Files.writeString(tmp.resolve("users.txt"), "anna:geheim:4711\n");
		server = new TourServer(served.toFile(), users.toFile(), tmp.resolve("feedback.txt").toFile());
		server.start(0);
		settings.key_HTTP_PROXY_HOST.set("localhost");
		settings.key_HTTP_PROXY_PORT.set("" + server.getPort());
		oldDataDir = settings.key_PATH_DATADIR.get();
		oldAppDir = RuntimeConfig.getInstance().applicationDir;
	}

	@AfterEach
	void stopServer() {
		server.stop();
		settings.key_HTTP_PROXY_HOST.set("");
		settings.key_HTTP_PROXY_PORT.set("");
		settings.key_PATH_DATADIR.set(oldDataDir);
		RuntimeConfig.getInstance().applicationDir = oldAppDir;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	void updateWritesTheServedFilesIntoTheDataFolder() throws Exception {
		byte[] country = new byte[3000];
		byte[] region = new byte[70000];
		new Random(1).nextBytes(country);
		new Random(2).nextBytes(region);
		Files.write(served.resolve("country.gz"), country);
		Files.write(served.resolve("2.gz"), region);
		Files.writeString(served.resolve("version.xml"), "<qdtp_data><currentversion>6</currentversion>"
				+ "<file_info><name>country.gz</name><size>3000</size><id>0</id></file_info>"
				+ "<file_info><name>2.gz</name><size>70000</size><id>2</id></file_info></qdtp_data>", StandardCharsets.UTF_8);
		Path data = tmp.resolve("data");
		settings.key_PATH_DATADIR.set(data.toString());
		settings.key_UPDATE_LAST.set(0);
		settings.key_UPDATE_LASTSERIAL.set(0);

		FileDataSource files = new FileDataSource();
		files.directory = data.toString() + File.separator;
		files.loadVersions();
		assertEquals(2, files.filesThatNeedUpdate.size());
		assertEquals(data.toFile(), UpdateDialog.getValidDataDirectory());

		// as onUpdatedRemoteVersions: modal, the download runs while it is shown and closes it
		SwingUtilities.invokeAndWait(() -> {
			UpdateDialog dialog = new UpdateDialog(null, files.filesThatNeedUpdate);
			dialog.pack();
			dialog.setModal(true);
			dialog.setVisible(true);
		});

		assertArrayEquals(country, Files.readAllBytes(data.resolve("country.gz")));
		assertArrayEquals(region, Files.readAllBytes(data.resolve("2.gz")));
		assertTrue(settings.key_UPDATE_LAST.getLong() > 0);
		assertEquals(TourenplanerApp.DATAFILE_VERSION, settings.key_UPDATE_LASTSERIAL.getLong());
		files.loadVersions();
		assertEquals(0, files.filesThatNeedUpdate.size(), "nothing left to update");
	}

	@Test
	void loginDataIsKeptAndCleared() throws Exception {
		RuntimeConfig.getInstance().applicationDir = tmp.toString() + File.separator;
		LoginDialog[] dialog = new LoginDialog[1];
		// as testLogin: name and cookie choice preset, the user types the password and logs in
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new LoginDialog(null);
			dialog[0].username = "anna";
			dialog[0].storeCookie = true;
			SwingUtilities.invokeLater(() -> {
				dialog[0].txtPassword.setText("geheim");
				dialog[0].buttonOK.doClick();
			});
			dialog[0].setVisible(true);
		});
		assertTrue(dialog[0].bOK);
		assertEquals("anna", dialog[0].username);
		assertTrue(dialog[0].storeCookie);

		// as logIn and onLogOut
		FeedbackClient client = new FeedbackClient(null);
		FeedbackClient.LoginData login = client.checkAccountBlocking(dialog[0].username, dialog[0].password);
		assertNotNull(login);
		if (dialog[0].storeCookie) {
			client.store(login);
		}
		FeedbackClient.LoginData kept = new FeedbackClient(null).read();
		assertEquals(4711L, kept.userId);
		assertEquals(login.cookie, kept.cookie);
		client.unstore();
		assertNull(new FeedbackClient(null).read());
	}
}
