/*
 * Reads the program's bundled map tile definitions into the MapTileProviderList singleton, then
 * checks provider order, lookups, next and previous navigation, and that draw settings survive a
 * dump and reload. It also checks that tiles from a local TileServer are loaded once, cached,
 * wrapped across the date line and fetched again after the cache is cleared. initProviderList
 * replaces the singleton, so each test reads getInstance() again after each call, and an
 * unreadable file leaves the current list in place.
 */
package de.elbelio.tourenplaner.common.maptile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.common.QuadTreeTileSystem;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.TileServer;

class MapTileProviderListTest {

	/**
	 * Collects the provider ids in list order.
	 */
	private static List<String> ids(MapTileProviderList list) {
		List<String> ids = new ArrayList<String>();
		for (MapTileProvider provider : list.listMapTileProvider) {
			ids.add(provider.id);
		}
		return ids;
	}

	/**
	 * Compares the scalar fields and every public field of GMDrawSettings by reflection. Float
	 * arrays are compared by content, because equals on arrays only checks identity, and
	 * initialextent goes through String.valueOf so that two nulls also compare as equal.
	 */
	private static void assertSameProvider(MapTileProvider a, MapTileProvider b) throws Exception {
		assertEquals(a.id, b.id);
		assertEquals(a.name, b.name);
		assertEquals(a.copyright, b.copyright);
		assertEquals(a.minzoom, b.minzoom);
		assertEquals(a.maxzoom, b.maxzoom);
		assertEquals(String.valueOf(a.initialextent), String.valueOf(b.initialextent));
		assertEquals(a.url, b.url);
		for (Field field : GMDrawSettings.class.getFields()) {
			if (field.getType() == float[].class) {
				assertArrayEquals((float[]) field.get(a.drawSettings), (float[]) field.get(b.drawSettings), field.getName());
			} else {
				assertEquals(field.get(a.drawSettings), field.get(b.drawSettings), a.id + " " + field.getName());
			}
		}
	}

	@Test
	void definitionsReadAndDumpedGiveTheSameProviders(@TempDir Path dir) throws Exception {
		assertTrue(MapTileProviderList.initProviderList(TourenplanerApp.class.getResourceAsStream("mapdefinitions.xml")));
		MapTileProviderList list = MapTileProviderList.getInstance();
		// HILLSHADE is kept apart: it is held in hillshadeProvider but is not in the list, and
		// getProvider does not find it.
		assertEquals(List.of("HIKEBIKEMAP", "OSM", "OPENTOPOMAP"), ids(list));
		assertNotNull(list.hillshadeProvider);
		assertNull(list.getProvider("HILLSHADE"));
		// getNext matches ids regardless of case and wraps from the last provider to the first;
		// getPrev goes the other way, and an unknown id gives null.
		assertSame(list.getProvider("OPENTOPOMAP"), list.getNext("osm"));
		assertSame(list.getProvider("HIKEBIKEMAP"), list.getNext("OPENTOPOMAP"));
		assertSame(list.getProvider("OPENTOPOMAP"), list.getPrev("HIKEBIKEMAP"));
		assertNull(list.getNext("CLASSIC"));
		// a provider's settings start from the list's and replace single values
		GMDrawSettings osm = list.getProvider("OSM").getDrawSettings();
		assertEquals(list.getDrawSettings().map_border_color, osm.map_border_color);
		assertNotEquals(list.getDrawSettings().map_path_color, osm.map_path_color);
		// an edited setting is written back
		osm.map_path_linetypename = "DOT";
		osm.map_path_linetype = GMDrawSettings.setSafeLinestyle("DOT");

		String file = dir.resolve("mapdef.xml").toString();
		list.dump(file);
		assertTrue(MapTileProviderList.initProviderList(new FileInputStream(file)));
		MapTileProviderList again = MapTileProviderList.getInstance();
		assertEquals(ids(list), ids(again));
		for (MapTileProvider provider : list.listMapTileProvider) {
			assertSameProvider(provider, again.getProvider(provider.id));
		}
		assertSameProvider(list.hillshadeProvider, again.hillshadeProvider);
		assertEquals(list.getDrawSettings().col_text_backgroundcolor, again.getDrawSettings().col_text_backgroundcolor);

		// unreadable definitions are refused and the list stays
		assertFalse(MapTileProviderList.initProviderList(new ByteArrayInputStream("<mapdefinitions><provider".getBytes())));
		// The failed read must not have replaced the singleton.
		assertSame(again, MapTileProviderList.getInstance());
	}

	@Test
	void tilesAreLoadedCachedAndReloaded(@TempDir Path dir) throws Exception {
		HttpServer server = TileServer.start(0);
		try {
			String file = dir.resolve("mapdef.xml").toString();
			TileServer.writeDefinitions(server.getAddress().getPort(), file);
			assertTrue(MapTileProviderList.initProviderList(new FileInputStream(file)));
			MapTileProvider provider = MapTileProviderList.getInstance().getProvider("OSM");

			// The observer puts each load event into the queue, and the first poll waits up to ten
			// seconds for the load to finish.
			BlockingQueue<Boolean> events = new ArrayBlockingQueue<Boolean>(10);
			MapTileLoaderObserver observer = events::add;
			LoadedTile tile = provider.getImage(5, 2, null, 3, observer, null);
			assertEquals(Boolean.FALSE, events.poll(10, TimeUnit.SECONDS));
			assertEquals(2, tile.getStatus());
			Icon icon = tile.getIcon();
			assertEquals(256, icon.getIconWidth());
			// cached, also across the date line; nothing north of the map
			assertSame(tile, provider.getImage(5, 2, null, 3, observer, null));
			// At zoom 3 there are 8 tiles across, so x = 5 - 8 = -3 wraps to tile 5. Row 8 lies
			// beyond rows 0 to 7 and gives null, and cache hits send no further events.
			assertSame(tile, provider.getImage(5 - 8, 2, null, 3, observer, null));
			assertNull(provider.getImage(5, 8, null, 3, observer, null));
			assertTrue(events.isEmpty());

			// a tile the server does not have: finished without image
			GMMapPanelEnforcer enforcer = new GMMapPanelEnforcer();
			// Zoom 23 is asked with no observer and with an enforcer whose failure callback does
			// nothing.
			LoadedTile missing = provider.getImage(0, 0, null, 23, null, enforcer);
			assertEquals(2, missing.getStatus());
			assertNull(missing.getIcon());

			// reload: the cache is emptied, the tile is fetched again
			MapTileProviderList.getInstance().clearLoadedMaps();
			// After clearLoadedMaps a new LoadedTile is fetched in place of the cached one.
			LoadedTile reloaded = provider.getImage(5, 2, null, 3, null, enforcer);
			assertNotSame(tile, reloaded);
			assertNotNull(reloaded.getIcon());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void quadkeyOfPixel() {
		// tile x = 3 (011), y = 5 (101)
		assertEquals("213", QuadTreeTileSystem.PixelXYToQuadKey(3 * 256 + 17, 5 * 256 + 200, 3));
		assertEquals("", QuadTreeTileSystem.PixelXYToQuadKey(100, 100, 0));
	}

	/**
	 * Passed where loading needs an enforcer; its failure callback does nothing.
	 */
	private static class GMMapPanelEnforcer implements de.elbelio.tourenplaner.client.gui.GMMapPanel.MapTileLoadEnforcer {
		@Override
		public void onFailedToLoad() {
		}
	}
}
