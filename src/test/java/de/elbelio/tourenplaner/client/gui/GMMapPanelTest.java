/*
 * Starts a TileServer and the program with a map definition pointing at it, then checks the tile
 * map panel twice: that a served tile is painted at its computed screen place, and that a
 * Mapsforge map keeps its zoom range and draws water where the lake lies. Painting goes into
 * off-screen images on the event thread, and tiles that arrive late are handled by repainting and
 * retrying. Both tests use the single program instance kept in tpa, and each selects its own tile
 * provider before it works on tab 0.
 */
package de.elbelio.tourenplaner.client.gui;

import static de.elbelio.tourenplaner.client.RunningApp.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.RunningApp;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.TileServer;

/**
 * Kachelkarte des gestarteten Programms: Kacheln des Kachelserver-Ersatzes und der
 * Mapsforge-Hintergrund (unter einem virtuellen Bildschirm).
 */
class GMMapPanelTest {

	static HttpServer tiles;
	static TourenplanerApp tpa;

	/**
	 * The panel must already have a non-zero size, because a BufferedImage cannot be created with
	 * a width or height of 0.
	 */
	private static BufferedImage paint(GMMapPanel panel) throws Exception {
		BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		onEdt(() -> panel.paint(img.createGraphics()));
		return img;
	}

	@BeforeAll
	static void start() throws Exception {
		tiles = TileServer.start(0);
		Path mapdef = Files.createTempDirectory("tp-tiles").resolve("mapdef.xml");
		// The definitions file carries the server's actual port, so the program's OSM provider
		// loads from it.
		TileServer.writeDefinitions(tiles.getAddress().getPort(), mapdef.toString());
		tpa = RunningApp.start("", "-mapdef:" + mapdef);
	}

	@Test
	void paintsTheStandInTileAtTheRightPlace() throws Exception {
		UserSettings.getInstance().key_VIEW_MAPTRANSPARENCY.set(1.0);
		onEdt(() -> tpa.onSetMapTileProvider(null, "OSM", null));
		GMMapPanel panel = (GMMapPanel) tpa.tabbedPane.getComponentAt(0);
		onEdt(() -> {
			panel.setSize(600, 400);
			panel.zoomTo(new Extent(new Position3D(2.0, 40.0), new Position3D(2.5, 40.3)));
		});
		boolean same = false;
		// die Kacheln kommen nach und nach; bis dahin ist ihr Platz leer
		for (int i = 0; i < 100 && !same; i++) {
			BufferedImage img = paint(panel);
			int zoom = panel.getCurrentZoom();
			Position3D ul = new Position3D(panel.getExtent().getLl().x, panel.getExtent().getUr().y);
			long[] pixel = MercatorProjection.getInstance().fromLatLngToPixel(ul.y, ul.x, zoom);
			// Adding half the 600 by 400 panel to the upper-left pixel gives the centre pixel, and
			// dividing by 256 gives the tile under it. For example, pixel[0] = 1000 gives centre
			// 1300, tx = 5 and sx = 1280 - 1000 = 280, the tile's left edge in panel coordinates.
			long tx = (pixel[0] + 300) / 256;
			long ty = (pixel[1] + 200) / 256;
			int sx = (int) (tx * 256 - pixel[0]);
			int sy = (int) (ty * 256 - pixel[1]);
			BufferedImage tile = ImageIO.read(new URL("http://localhost:" + tiles.getAddress().getPort()
					+ "/OSM/" + zoom + "/" + tx + "/" + ty + ".png"));
			// der Bereich mit der Beschriftung z/x/y der Kachel
			same = true;
			// sx lies between 45 and 300 and sy between -55 and 200, so x + sx stays within 55 to
			// 499 and y + sy within 45 to 349, both inside the panel. Alpha is masked off so that
			// only the colours are compared.
			for (int x = 10; x < 200 && same; x++) {
				for (int y = 100; y < 150 && same; y++) {
					same = (img.getRGB(sx + x, sy + y) & 0xffffff) == (tile.getRGB(x, y) & 0xffffff);
				}
			}
			if (!same) {
				Thread.sleep(100);
			}
		}
		assertTrue(same, "tile not at its place");

		// a map reaching past the view on every side is partly visible
		assertEquals(UiState.MapVisibility.VISIBLE_PART,
				panel.isVisible(new Extent(new Position3D(1.0, 39.0), new Position3D(3.5, 41.3))));
	}

	@Test
	void mapsforgeDrawsTheMapFileAndKeepsItsZoomLevels() throws Exception {
		File mapfile = new File(GMMapPanelTest.class.getResource("/de/elbelio/tourenplaner/common/maptile/mapsforge/grimsel.map").toURI());
		tpa.mapsForgeConfig.setMapFiles(List.of(mapfile));
		onEdt(() -> tpa.onSetMapTileProvider(null, "MAPSFORGE:DEFAULT", null));
		GMMapPanel panel = (GMMapPanel) tpa.tabbedPane.getComponentAt(0);
		onEdt(() -> panel.setSize(400, 300));
		// Zooming out 22 times, painting after each step, must stop at zoom 1 or above; the 22
		// zoom-ins afterwards must stop at 19 or below.
		for (int i = 0; i < 22; i++) {
			onEdt(() -> panel.zoomOut(-1, -1));
			paint(panel);
		}
		assertTrue(panel.getCurrentZoom() >= 1, "zoom " + panel.getCurrentZoom());
		for (int i = 0; i < 22; i++) {
			onEdt(() -> panel.zoomIn(-1, -1));
			paint(panel);
		}
		assertTrue(panel.getCurrentZoom() <= 19, "zoom " + panel.getCurrentZoom());

		// Export: der Grimselsee der Kartendatei liegt an seiner Stelle
		Extent extent = new Extent(new Position3D(8.25, 46.54), new Position3D(8.35, 46.6));
		// The check assumes that the export picks the same bounds as calculateBoundsFromExtent at
		// zoom 14 for 400 by 300. The lake's pixel minus the upper-left pixel of those bounds is
		// then its place in the image.
		BufferedImage img = GMMapPanel.getImage(400, 300, null, null, false, 1.0, extent, false, false, null);
		GMMapPanel.BoundsRecalcResult bounds = GMMapPanel.calculateBoundsFromExtent(14, extent, 400, 300);
		Extent shown = bounds.getAsExtentAndWriteToUlLr(null, null);
		long[] ul = MercatorProjection.getInstance().fromLatLngToPixel(shown.getUr().y, shown.getLl().x, bounds.getZoom());
		long[] lake = MercatorProjection.getInstance().fromLatLngToPixel(46.570, 8.295, bounds.getZoom());
		Color c = new Color(img.getRGB((int) (lake[0] - ul[0]), (int) (lake[1] - ul[1])));
		// Water is taken to be a pixel whose blue exceeds its red by more than 20.
		assertTrue(c.getBlue() > c.getRed() + 20, "no water at the lake: " + c);
	}
}
