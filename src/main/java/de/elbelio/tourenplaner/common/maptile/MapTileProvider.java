package de.elbelio.tourenplaner.common.maptile;

import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.common.QuadTreeTileSystem;
import de.elbelio.tourenplaner.common.map.Extent;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eine Kachelquelle aus mapdefinitions.xml (URL-Vorlage mit x/y/z oder Quadkey, 256-px-Kacheln).
 */
public class MapTileProvider {

	private static final Logger LOG = LoggerFactory.getLogger(MapTileProvider.class);

	/**
	 * Kacheln je Quelle im Speicher
	 */
	private static final int CACHESIZE = 600;

	private static final int TIMEOUT = 10000;

	public String id;
	public String name;
	public String copyright;
	public int minzoom;
	public int maxzoom;
	public Extent initialextent;

	/**
	 * URL-Vorlage mit {z}, {x}, {y} oder {quadkey}
	 */
	String url;

	/**
	 * true = halbtransparente Ueberlagerung (Reliefschattierung)
	 */
	boolean hillshade = false;

	GMDrawSettings drawSettings;

	/**
	 * geladene und ladende Kacheln, Schluessel "z/x/y", die am laengsten unbenutzten fallen heraus
	 */
	private final LinkedHashMap<String, LoadedTile> tiles = new LinkedHashMap<String, LoadedTile>(CACHESIZE, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(java.util.Map.Entry<String, LoadedTile> eldest) {
			return size() > CACHESIZE;
		}
	};

	private static final ThreadPoolExecutor loader = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), r -> {
				Thread t = new Thread(r, "tileloader");
				t.setDaemon(true);
				return t;
			});

	public GMDrawSettings getDrawSettings() {
		return drawSettings;
	}

	/**
	 * Liefert sofort eine geladene oder eine noch ausstehende Kachel und stellt den Download in die
	 * Warteschlange; observer wird benachrichtigt, wenn sie eintrifft. Mit enforcer (Export) wird
	 * synchron mit Zeitlimit geladen.
	 *
	 * @return null fuer Kacheln noerdlich oder suedlich der Karte
	 */
	public LoadedTile getImage(long tileX, long tileY, String quadkey, int zoom,
			MapTileLoaderObserver observer, GMMapPanel.MapTileLoadEnforcer enforcer) {
		long n = 1L << zoom;
		if (tileY < 0 || tileY >= n) {
			return null;
		}
		// ueber die Datumsgrenze hinaus wiederholt sich die Karte
		long x = ((tileX % n) + n) % n;
		if (x != tileX || quadkey == null) {
			quadkey = QuadTreeTileSystem.PixelXYToQuadKey(x * 256, tileY * 256, zoom);
		}
		String key = zoom + "/" + x + "/" + tileY;
		String tileUrl = url.replace("{z}", String.valueOf(zoom)).replace("{x}", String.valueOf(x))
				.replace("{y}", String.valueOf(tileY)).replace("{quadkey}", quadkey);
		LoadedTile tile;
		boolean load = false;
		synchronized (tiles) {
			tile = tiles.get(key);
			if (tile == null) {
				tile = new LoadedTile();
				tile.setStatus(1);
				tiles.put(key, tile);
				load = true;
			}
			if (tile.getStatus() != 2 && enforcer == null && observer != null && !tile.observers.contains(observer)) {
				tile.observers.add(observer);
			}
		}
		if (enforcer != null) {
			if (tile.getStatus() != 2) {
				tile.setLoaded(fetch(tileUrl));
			}
		} else if (load) {
			loader.execute(new LoadTask(key, tile, tileUrl));
		}
		return tile;
	}

	// verwirft die wartenden Downloads (z.B. der alten Zoomstufe)
	public static void cancelAll() {
		List<Runnable> dropped = new ArrayList<Runnable>();
		loader.getQueue().drainTo(dropped);
		for (Runnable task : dropped) {
			((LoadTask) task).forget();
		}
	}

	/**
	 * leert den Kachelspeicher dieser Quelle
	 */
	void clearTiles() {
		synchronized (tiles) {
			tiles.clear();
		}
	}

	/**
	 * @return die Kachel als Icon, null wenn sie nicht geladen werden konnte
	 */
	static ImageIcon fetch(String tileUrl) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(tileUrl).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			con.setRequestProperty("User-Agent", "Tourenplaner");
			try {
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					LOG.debug("tile {}: HTTP {}", tileUrl, con.getResponseCode());
					return null;
				}
				try (InputStream in = con.getInputStream()) {
					BufferedImage img = ImageIO.read(in);
					return img == null ? null : new ImageIcon(img);
				}
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			LOG.debug("tile {} not loaded: {}", tileUrl, e.toString());
			return null;
		}
	}

	private class LoadTask implements Runnable {
		private final String key;
		private final LoadedTile tile;
		private final String tileUrl;

		LoadTask(String key, LoadedTile tile, String tileUrl) {
			this.key = key;
			this.tile = tile;
			this.tileUrl = tileUrl;
		}

		@Override
		public void run() {
			tile.setLoaded(fetch(tileUrl));
			List<MapTileLoaderObserver> observers;
			synchronized (tiles) {
				observers = new ArrayList<MapTileLoaderObserver>(tile.observers);
				tile.observers.clear();
			}
			// FALSE = nichts steht mehr aus
			Boolean more = !loader.getQueue().isEmpty() || loader.getActiveCount() > 1;
			for (MapTileLoaderObserver observer : observers) {
				observer.onTileAvailable(more);
			}
		}

		/**
		 * nicht geladen: beim naechsten Zeichnen neu anfordern
		 */
		void forget() {
			synchronized (tiles) {
				if (tiles.get(key) == tile) {
					tiles.remove(key);
				}
			}
		}
	}
}
