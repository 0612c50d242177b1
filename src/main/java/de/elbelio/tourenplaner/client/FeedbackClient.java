/*
 * Talks to the login server and keeps the resulting login in a properties file.
 * checkAccountBlocking posts name and password as a form and parses the line-based reply into
 * LoginData, or null when refused; it stores nothing itself. store writes that data, read loads it
 * back and unstore deletes it, all at the path from getLoginFile.
 */
package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client des Login-Servers: prueft Benutzer und Passwort und haelt die Anmeldung (Cookie)
 * lokal fest.
 * <p>
 * Anfrage: POST an {@link #LOGIN_URL} mit dem Formular "USER=&lt;name&gt;&amp;PASSWORD=&lt;passwort&gt;" (UTF-8,
 * URL-kodiert). Antwort (Text, eine Angabe je Zeile): "OK", Benutzer-ID, Cookie, Ablaufzeit in ms,
 * angezeigter Benutzername; jede andere erste Zeile (z.B. "REFUSED") = abgelehnt. Die Anmeldung
 * wird in &lt;applicationDir&gt;login.properties gespeichert.
 */
public class FeedbackClient {

	private static final Logger LOG = LoggerFactory.getLogger(FeedbackClient.class);

	/**
	 * Public and not final, so other code can point the client at another server before calling
	 * checkAccountBlocking.
	 */
	public static String LOGIN_URL = "http://www.tourserver.example/TPServer/Login";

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

	private File getLoginFile() {
		String dir = RuntimeConfig.getInstance().applicationDir;
		if (dir == null) {
			dir = System.getProperty("user.home") + File.separator;
		}
		// The directory is joined to the file name as text, so it must end with a separator; the
		// home-directory fallback gets one.
		return new File(dir + "login.properties");
	}

	// gespeicherte Anmeldung, null wenn keine
	public LoginData read() {
		File file = getLoginFile();
		if (!file.exists()) {
			return null;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
			LoginData data = new LoginData();
			// A missing or unparseable value throws, is logged and gives null, the same as having
			// no file.
			data.userId = Long.valueOf(props.getProperty("userId"));
			data.cookie = props.getProperty("cookie");
			data.expiresAtMillis = Long.parseLong(props.getProperty("expiresAtMillis"));
			data.elbelioUser = props.getProperty("user");
			return data;
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen von {}", file, e);
			return null;
		}
	}

	// null = abgelehnt
	public LoginData checkAccountBlocking(String user, String password) throws IOException {
		// Proxyserver wie beim Datenupdate setzen
		String proxyHost = UserSettings.getInstance().key_HTTP_PROXY_HOST.get();
		String proxyPort = UserSettings.getInstance().key_HTTP_PROXY_PORT.get();
		if (OtherUtils.isValid(proxyHost)) {
			// Set as JVM-wide system properties, so they also apply to later HTTP connections in
			// the process; the port only when not empty.
			System.setProperty("http.proxyHost", proxyHost);
			if (proxyPort != null && proxyPort.length() > 0) {
				System.setProperty("http.proxyPort", proxyPort);
			}
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(LOGIN_URL).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		String form = "USER=" + URLEncoder.encode(user, StandardCharsets.UTF_8) + "&PASSWORD="
				+ URLEncoder.encode(password, StandardCharsets.UTF_8);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// An error HTTP status makes getInputStream throw an IOException to the caller, so a
		// refusal (null) stays distinct from a failed request.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
			String status = in.readLine();
			if (status == null || !"OK".equals(status.trim())) {
				return null;
			}
			LoginData data = new LoginData();
			// A missing line (readLine null) or a bad number becomes an IOException; only the
			// fifth line may be missing, and then the entered name is used.
			data.userId = Long.valueOf(in.readLine().trim());
			data.cookie = in.readLine().trim();
			data.expiresAtMillis = Long.parseLong(in.readLine().trim());
			data.elbelioUser = in.readLine();
			if (data.elbelioUser == null) {
				data.elbelioUser = user;
			}
			return data;
		} catch (NullPointerException | NumberFormatException e) {
			throw new IOException("Unvollstaendige Antwort des Login-Servers", e);
		}
	}

	public void store(LoginData loginData) {
		Properties props = new Properties();
		props.setProperty("userId", "" + loginData.userId);
		props.setProperty("cookie", loginData.cookie);
		props.setProperty("expiresAtMillis", "" + loginData.expiresAtMillis);
		props.setProperty("user", loginData.elbelioUser);
		File file = getLoginFile();
		// Write errors are only logged; the caller is not told.
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, "Tourenplaner login");
		} catch (IOException e) {
			LOG.error("Fehler beim Schreiben von {}", file, e);
		}
	}

	public void unstore() {
		File file = getLoginFile();
		// A missing file is fine; only an existing file that cannot be deleted is logged.
		if (file.exists() && !file.delete()) {
			LOG.error("Fehler beim Loeschen von {}", file);
		}
	}
}
