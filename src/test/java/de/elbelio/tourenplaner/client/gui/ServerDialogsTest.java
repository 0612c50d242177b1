/*
 * Runs the login dialog and FeedbackClient against a TourServer set as the program's HTTP proxy
 * through the settings keys. Each test gets a fresh server and temporary directory, and the
 * singleton UserSettings, RuntimeConfig and JVM proxy properties it changes are reset afterwards
 * so later tests are not routed through a stopped server. The test first fills and confirms the
 * dialog, then logs in with its result, stores the login, reads it back with a new client and
 * removes it.
 */
package de.elbelio.tourenplaner.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.FeedbackClient;
import de.elbelio.tourenplaner.client.RuntimeConfig;
import de.elbelio.tourenplaner.client.UserSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TourServer;

/**
 * The login dialog against the login server stand-in, reached as HTTP proxy as the
 * program is configured for it (key_HTTP_PROXY_HOST/PORT).
 */
class ServerDialogsTest {

	@TempDir
	Path tmp;

	TourServer server;
	Path served;
	/**
	 * A shared singleton, which is why stopServer empties the proxy keys again.
	 */
	final UserSettings settings = UserSettings.getInstance();
	String oldAppDir;

	@BeforeEach
	void startServer() throws Exception {
		served = Files.createDirectories(tmp.resolve("served"));
		Path users = Files.writeString(tmp.resolve("users.txt"), "anna:geheim:4711\n");
		server = new TourServer(served.toFile(), users.toFile(), tmp.resolve("feedback.txt").toFile());
		server.start(0);
		settings.key_HTTP_PROXY_HOST.set("localhost");
		settings.key_HTTP_PROXY_PORT.set("" + server.getPort());
		// Saved here so that stopServer can put it back after the test points it into tmp.
		oldAppDir = RuntimeConfig.getInstance().applicationDir;
	}

	@AfterEach
	void stopServer() {
		server.stop();
		settings.key_HTTP_PROXY_HOST.set("");
		settings.key_HTTP_PROXY_PORT.set("");
		RuntimeConfig.getInstance().applicationDir = oldAppDir;
		// System properties outlive the test inside the JVM, so they are cleared as well.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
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
		// Checks the typed name and password against the server; a null result would mean the
		// login failed.
		FeedbackClient.LoginData login = client.checkAccountBlocking(dialog[0].username, dialog[0].password);
		assertNotNull(login);
		if (dialog[0].storeCookie) {
			client.store(login);
		}
		// A new client reads back what was stored, with the user id and the cookie; after unstore
		// a new client finds nothing.
		FeedbackClient.LoginData kept = new FeedbackClient(null).read();
		assertEquals(4711L, kept.userId);
		assertEquals(login.cookie, kept.cookie);
		client.unstore();
		assertNull(new FeedbackClient(null).read());
	}
}
