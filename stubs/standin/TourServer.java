// Stand-in for the update, feedback, login and statistics server: the program reaches it as its HTTP proxy.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the route planner's update, feedback, statistics and login server (the hosts
 * www.tourserver.example and www.routeplanner.example). The program reaches it as its HTTP proxy
 * (settings HTTP_PROXY_HOST/HTTP_PROXY_PORT or -Dhttp.proxyHost/-Dhttp.proxyPort); its URLs stay
 * as they are, only the last part of the path counts:
 * <ul>
 * <li>GET .../Feedback?OBJECTTYPE=..&amp;ID=..&amp;MODE=..&amp;VAL=..&amp;QID=.. appends one line
 * "time TAB QID TAB OBJECTTYPE TAB ID TAB MODE TAB VAL" to the feedback file and answers "OK";</li>
 * <li>GET .../Statistics?... appends "time TAB query" to statistics.txt beside it and answers "OK";</li>
 * <li>POST .../Login with the form USER, PASSWORD answers "OK", user id, cookie, expiry (ms) and
 * user name, one a line, for a pair of the users file, else "REFUSED";</li>
 * <li>POST .../TippUpload?userid=..&amp;title=..&amp;file=.. with a Cookie header stores the posted
 * tour file as tipps/&lt;userid&gt;_&lt;file&gt; beside the feedback file and answers "OK";</li>
 * <li>GET .../&lt;name&gt; sends the file &lt;name&gt; (or &lt;name&gt;.gz) of the data folder (version.xml
 * and the data files the program's serializer wrote beside it), else 404.</li>
 * </ul>
 * Usage: standin.TourServer &lt;port&gt; &lt;data folder&gt; &lt;users file&gt; [&lt;feedback file&gt;];
 * users file: one "name:password:id" a line; feedback file default: feedback.txt in the working dir.
 */
public class TourServer {

	private final File dataDir;
	private final File feedbackFile;
	private final Map<String, String[]> users = new HashMap<>();
	private HttpServer server;

	public TourServer(File dataDir, File usersFile, File feedbackFile) throws IOException {
		this.dataDir = dataDir;
		this.feedbackFile = feedbackFile;
		for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.trim().split(":");
			if (fields.length == 3)
				users.put(fields[0], fields);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: TourServer <port> <data folder> <users file> [<feedback file>]");
			System.exit(1);
		}
		TourServer tourServer = new TourServer(new File(args[1]), new File(args[2]), new File(args.length > 3 ? args[3] : "feedback.txt"));
		tourServer.start(Integer.parseInt(args[0]));
		System.out.println("TourServer on port " + tourServer.getPort() + ", data " + args[1]);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			if ("Feedback".equals(name)) {
				Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
				if (params.get("OBJECTTYPE") == null || params.get("ID") == null || params.get("MODE") == null) {
					reply(exchange, 400, "ERROR\n");
					return;
				}
				append(feedbackFile, params.get("QID") + "\t" + params.get("OBJECTTYPE") + "\t" + params.get("ID") + "\t"
						+ params.get("MODE") + "\t" + clean(params.get("VAL")));
				reply(exchange, 200, "OK\n");
			} else if ("Statistics".equals(name)) {
				append(new File(feedbackFile.getAbsoluteFile().getParentFile(), "statistics.txt"), clean(exchange.getRequestURI().getRawQuery()));
				reply(exchange, 200, "OK\n");
			} else if ("TippUpload".equals(name) && "POST".equals(exchange.getRequestMethod())) {
				// tour tip (.qdtp) of a logged-in user: stored as tipps/<userid>_<file> beside the feedback file
				Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
				String cookie = exchange.getRequestHeaders().getFirst("Cookie");
				String file = params.get("file") == null ? "" : new File(params.get("file")).getName();
				if (cookie == null || cookie.isEmpty() || params.get("userid") == null || file.isEmpty()) {
					reply(exchange, 403, "REFUSED\n");
					return;
				}
				File dir = new File(feedbackFile.getAbsoluteFile().getParentFile(), "tipps");
				dir.mkdirs();
				Files.write(new File(dir, params.get("userid") + "_" + file).toPath(), exchange.getRequestBody().readAllBytes());
				reply(exchange, 200, "OK\n");
			} else if ("Login".equals(name) && "POST".equals(exchange.getRequestMethod())) {
				Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String[] user = users.get(params.get("USER"));
				if (user == null || !user[1].equals(params.get("PASSWORD"))) {
					reply(exchange, 200, "REFUSED\n");
					return;
				}
				long expires = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
				reply(exchange, 200, "OK\n" + user[2] + "\n" + UUID.randomUUID() + "\n" + expires + "\n" + user[0] + "\n");
			} else {
				File file = new File(dataDir, name);
				// version.xml names the master files without ".gz"
				if (!file.isFile())
					file = new File(dataDir, name + ".gz");
				if (name.isEmpty() || !file.isFile()) {
					reply(exchange, 404, "not found\n");
					return;
				}
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, data.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			}
		} catch (RuntimeException e) {
			reply(exchange, 500, "ERROR\n");
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int idx = pair.indexOf('=');
				if (idx > 0)
					params.put(pair.substring(0, idx), URLDecoder.decode(pair.substring(idx + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	// one record a line: no tabs or line breaks inside a field
	private static String clean(String s) {
		return s == null ? "" : s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
	}

	private static synchronized void append(File file, String line) throws IOException {
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
			out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\t" + line + "\n");
		}
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}
}
