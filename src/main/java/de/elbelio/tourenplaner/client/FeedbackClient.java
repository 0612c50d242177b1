package de.elbelio.tourenplaner.client;

import java.io.IOException;

/**
 * Client des Login-Servers: prueft Benutzer und Passwort und haelt die Anmeldung (Cookie)
 * lokal fest.
 */
public class FeedbackClient {

	/**
	 * Daten einer Anmeldung.
	 */
	public static class LoginData {
		public Long userId;
		public String cookie;
		public long expiresAtMillis;
		public String elbelioUser;
	}

	private final TourenplanerApp app;

	public FeedbackClient(TourenplanerApp app) {
		this.app = app;
	}

	// gespeicherte Anmeldung, null wenn keine
	public LoginData read() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	// null = abgelehnt
	public LoginData checkAccountBlocking(String user, String password) throws IOException {
		throw new UnsupportedOperationException("TODO area 3");
	}

	public void store(LoginData loginData) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	public void unstore() {
		throw new UnsupportedOperationException("TODO area 3");
	}
}
