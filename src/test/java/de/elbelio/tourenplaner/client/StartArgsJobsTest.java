/*
 * Starts the program once for the whole class on the Derby source, with admin and guide flags and
 * the CREATESER start action writing into a temp ser folder. Standard output goes to a file, and
 * map definitions come from a local tile server, with OSM stored as the tile map setting. Each
 * test then checks what that single start left behind: the data source, the menus, the written
 * data files and the painted tile map. stop puts System.out back and shuts down the server.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.data.DerbyDataSource;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;

import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.MenuElement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.TileServer;

/**
 * A start on the Derby database in admin and guide mode that makes the data files (start action
 * CREATESER), with standard output sent to a file and the map definitions of the tile server
 * stand-in; a tile map is the stored background.
 */
class StartArgsJobsTest {

	@TempDir
	static Path tmp;

	/**
	 * Kept before the start so stop can restore it after -system.out has sent output to the file.
	 */
	static final PrintStream STDOUT = System.out;
	static HttpServer tiles;
	static TourenplanerApp app;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(tmp.resolve("ser"));
		tiles = TileServer.start(0);
		TileServer.writeDefinitions(tiles.getAddress().getPort(), tmp.resolve("mapdef.xml").toString());
		app = RunningApp.start("admin.serializeroot=" + tmp.resolve("ser") + "\nview.tilemap=OSM\n", "-datasource:derby", "-admin",
				"-guide", "-startaction:CREATESER", "-system.out:" + tmp.resolve("out.txt"), "-mapdef:" + tmp.resolve("mapdef.xml"));
	}

	@AfterAll
	static void stop() {
		System.setOut(STDOUT);
		tiles.stop(0);
	}

	/** The submenu along the path of texts (or text keys) from the menu bar. */
	static JMenu menu(String... path) {
		// Unlike RunningApp.menuItem, only JMenu children match. Below the bar, the search goes
		// into the popup of the current menu.
		MenuElement current = TourenplanerApp.getMainWnd().getJMenuBar();
		for (String step : path) {
			MenuElement next = null;
			for (MenuElement child : current instanceof JMenuBar ? current.getSubElements() : ((JMenu) current).getPopupMenu().getSubElements())
				if (child instanceof JMenu && TPStrings.get(step).equals(((JMenu) child).getText()))
					next = child;
			assertNotNull(next, Arrays.toString(path) + " at " + step);
			current = next;
		}
		return (JMenu) current;
	}

	@Test
	void derbySourceGivesTheSampleCountryAndNoFileUpdate() {
		assertTrue(app.getDataSource() instanceof DerbyDataSource);
		// The Derby database folder is created inside the application folder.
		assertTrue(Files.isDirectory(RunningApp.appDir.resolve("tourenplanerdb")));
		RunningApp.menuItem("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
		// With the database as source, no entry of the map menu may carry the update text.
		for (MenuElement item : menu("MENU_MAP").getPopupMenu().getSubElements())
			assertFalse(TPStrings.get("MENU_MAP_UPDATE").equals(((javax.swing.JMenuItem) item).getText()));
	}

	@Test
	void adminAndGuideModeAddTheirMenus() {
		menu("Administration");
		menu("MENU_OUTPUT", "MENU_TOUR_EXPORT", "Alle");
	}

	@Test
	void createSerStartActionWritesTheDataFilesOfAllRegions() throws Exception {
		Path ser = tmp.resolve("ser");
		// CREATESER writes one folder per data file version, here 5 and 6, and each holds
		// version.xml and the region file 2.gz.
		for (String version : new String[] { "5", "6" }) {
			assertTrue(Files.readString(ser.resolve(version + "/version.xml")).contains("<currentversion>" + version));
			assertTrue(Files.size(ser.resolve(version + "/2.gz")) > 0, "region 2 of version " + version);
		}
		assertTrue(Files.readString(tmp.resolve("out.txt")).contains("Gebe aus: 2.gz"), "standard output in the file");
		// Writing leaves the loaded maps empty, so region 2 is only present again after the load
		// below.
		assertNull(TourenplanerEngine.getLoadedMaps().getMapByRegion(2), "maps emptied after writing");

		// loading all regions, the step of CREATESER that no menu offers
		RunningApp.onEdt(() -> app.onMapLoadAll(null, null, null));
		// All 14 landmarks of region 2 from the sample database are loaded.
		assertEquals(14, TourenplanerEngine.getLoadedMaps().getMapByRegion(2).getLandmarks().size());
		// menuItem fails the test if the entry is absent, so this checks that the loaded region
		// now appears in the region menu.
		RunningApp.menuItem("MENU_AUSSCHNITT", "MENU_AUSSCHNITT_REGION", "Schweiz", "Gotthard-Grimsel");
	}

	@Test
	void storedTileMapComesFromTheMapDefinitionsOfTheArgument() throws Exception {
		GMMapPanel panel = app.getGMMappanel();
		assertTrue(app.tabbedPane.getComponentAt(0) == panel, "tile map shown");
		// The colour at pixel (1,1) of the server's zoom-0 tile, fetched directly, serves as the
		// background colour to look for.
		int background = ImageIO.read(new URL("http://localhost:" + tiles.getAddress().getPort() + "/OSM/0/0/0.png")).getRGB(1, 1);
		int found = 0;
		// Tiles arrive after painting starts, so the panel is painted into an image up to 100
		// times, 100 ms apart, until 1000 sampled pixels match. Only every fourth pixel in each
		// direction is sampled.
		for (int i = 0; i < 100 && found < 1000; i++) {
			BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_ARGB);
			RunningApp.onEdt(() -> panel.paint(img.createGraphics()));
			// The count restarts each round, so only the latest painting decides.
			found = 0;
			for (int x = 0; x < img.getWidth(); x += 4)
				for (int y = 0; y < img.getHeight(); y += 4)
					if (img.getRGB(x, y) == background)
						found++;
			Thread.sleep(100);
		}
		assertTrue(found >= 1000, "tiles of the stand-in painted: " + found);
	}
}
