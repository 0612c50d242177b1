/*
 * Starts a local TourServer with one account in users.txt and points the client at it through the
 * HTTP proxy settings. checkAccountBlocking then answers null both for a wrong password and for an
 * unknown user. After the server stops, the same call with the right pair throws IOException.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TourServer;

/**
 * The two ways logIn fails: a refused pair (ERROR_FEEDBACK_LOGIN) and no server
 * (IOException, ERROR_FEEDBACK_CONNECTION).
 */
class FeedbackClientTest {

	@TempDir
	Path tmp;

	@Test
	void refusedLoginAndUnreachableServer() throws Exception {
		Path users = Files.writeString(tmp.resolve("users.txt"), "anna:geheim:4711\n");
		TourServer server = new TourServer(tmp.toFile(), users.toFile(), tmp.resolve("feedback.txt").toFile());
		// Port 0 lets the server take any free port, which getPort reads back for the proxy
		// setting.
		server.start(0);
		UserSettings settings = UserSettings.getInstance();
		settings.key_HTTP_PROXY_HOST.set("localhost");
		settings.key_HTTP_PROXY_PORT.set("" + server.getPort());
		FeedbackClient client = new FeedbackClient(null);
		try {
			assertNull(client.checkAccountBlocking("anna", "falsch"));
			assertNull(client.checkAccountBlocking("otto", "geheim"));
		} finally {
			server.stop();
		}
		try {
			assertThrows(IOException.class, () -> client.checkAccountBlocking("anna", "geheim"));
		} finally {
			// Resets the settings whether or not the assertion passed, so later tests in the same
			// JVM do not go to the stopped port.
			settings.key_HTTP_PROXY_HOST.set("");
			settings.key_HTTP_PROXY_PORT.set("");
			// The JVM-wide proxy properties are cleared as well as the settings.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
