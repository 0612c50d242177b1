// Stand-in for the map tile servers named in mapdefinitions.xml: answers each tile URL with a PNG it draws itself.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Stand-in for the map tile servers that mapdefinitions.xml names (tile URL templates with
 * {z}/{x}/{y} or {quadkey}). It renders no map: each tile request gets a 256 x 256 PNG that it
 * draws itself, a grid with the tile's z/x/y and the provider's id on a colour of that provider;
 * for a hill-shade provider a half transparent shading. Paths:
 * <ul>
 * <li>GET /&lt;ID&gt;/&lt;z&gt;/&lt;x&gt;/&lt;y&gt;.png</li>
 * <li>GET /&lt;ID&gt;/&lt;quadkey&gt;.png</li>
 * </ul>
 * anything else, or a tile outside the map, gives 404.
 * <p>
 * Usage: standin.TileServer &lt;port&gt; [&lt;mapdefinitions file to write&gt;]; the written file
 * is the program's bundled mapdefinitions.xml with every provider's URL pointing here
 * (http://localhost:&lt;port&gt;/&lt;ID&gt;/...), for the program's -mapdef: argument.
 */
public class TileServer {

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: TileServer <port> [<mapdefinitions file to write>]");
			System.exit(1);
		}
		HttpServer server = start(Integer.parseInt(args[0]));
		int port = server.getAddress().getPort();
		if (args.length > 1) {
			writeDefinitions(port, args[1]);
			System.out.println("map definitions written to " + args[1]);
		}
		System.out.println("tile server on http://localhost:" + port + "/");
	}

	/**
	 * @param port
	 *            0 = any free port
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", TileServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		return server;
	}

	/**
	 * Writes the bundled map definitions with all tile URLs pointing to this server.
	 */
	public static void writeDefinitions(int port, String filename) throws Exception {
		try (InputStream in = TileServer.class.getResourceAsStream("/de/elbelio/tourenplaner/client/mapdefinitions.xml");
				OutputStream out = new FileOutputStream(filename)) {
			Document doc = new SAXBuilder().build(in);
			for (Element provider : doc.getRootElement().getChildren("provider")) {
				String url = provider.getAttributeValue("url");
				String tail = url.contains("{quadkey}") ? "{quadkey}.png" : "{z}/{x}/{y}.png";
				provider.setAttribute("url",
						"http://localhost:" + port + "/" + provider.getAttributeValue("id") + "/" + tail);
			}
			new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String[] parts = ex.getRequestURI().getPath().replaceFirst("\\.png$", "").split("/");
			int z;
			long x;
			long y;
			if (parts.length == 5) {
				z = Integer.parseInt(parts[2]);
				x = Long.parseLong(parts[3]);
				y = Long.parseLong(parts[4]);
			} else if (parts.length == 3 && parts[2].matches("[0-3]*")) {
				String quadkey = parts[2];
				z = quadkey.length();
				x = 0;
				y = 0;
				for (char digit : quadkey.toCharArray()) {
					x = x * 2 + ((digit - '0') & 1);
					y = y * 2 + ((digit - '0') >> 1);
				}
			} else {
				send(ex, 404, null);
				return;
			}
			if (z < 0 || z > 22 || x < 0 || y < 0 || x >= (1L << z) || y >= (1L << z)) {
				send(ex, 404, null);
				return;
			}
			send(ex, 200, drawTile(parts[1], z, x, y));
		} catch (NumberFormatException e) {
			send(ex, 404, null);
		}
	}

	private static byte[] drawTile(String id, int z, long x, long y) throws IOException {
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		if (id.toUpperCase().contains("HILLSHADE")) {
			// Schattierung: von links oben nach rechts unten dunkler werdend, halb transparent
			for (int i = 0; i < 256; i += 8) {
				g.setColor(new Color(0, 0, 0, 10 + i / 8));
				g.fillRect(i, 0, 8, 256);
			}
		} else {
			float hue = (id.hashCode() & 0xff) / 255f;
			g.setColor(Color.getHSBColor(hue, 0.15f, 0.97f));
			g.fillRect(0, 0, 256, 256);
			g.setColor(Color.getHSBColor(hue, 0.3f, 0.8f));
			for (int i = 32; i < 256; i += 32) {
				g.drawLine(i, 0, i, 255);
				g.drawLine(0, i, 255, i);
			}
			g.setColor(Color.darkGray);
			g.setStroke(new BasicStroke(2f));
			g.drawRect(1, 1, 254, 254);
			g.setFont(new Font("SansSerif", Font.BOLD, 18));
			g.drawString(z + "/" + x + "/" + y, 12, 120);
			g.setFont(new Font("SansSerif", Font.PLAIN, 12));
			g.drawString(id, 12, 145);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		if (body != null) {
			ex.getResponseHeaders().set("Content-Type", "image/png");
		}
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
