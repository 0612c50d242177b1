/*
 * Renders tiles from local Mapsforge map files on one worker thread and copies them into a window
 * buffer. checkConfig rebuilds the data store, theme and renderer whenever the configuration's
 * change count differs. paint maps the model's centre and zoom to the visible tiles, draws the
 * cached ones and passes the missing ones to queue. render fills the cache, clears the pending
 * entry and notifies both the observer and waitOn. A generation counter discards results started
 * before a configuration change, and blockUntilDrawn lets a caller wait until paint has run and
 * nothing is pending.
 */
package de.elbelio.tourenplaner.common.maptile.mapsforge;

import de.elbelio.tourenplaner.client.gui.WindowBuffer;
import de.elbelio.tourenplaner.common.maptile.MapTileLoaderObserver;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.awt.graphics.AwtGraphicFactory;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.labels.TileBasedLabelStore;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.Model;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zeichnet lokale Mapsforge-Karten als Hintergrund der Kachelkarte in einen MFWindowBuffer.
 * <p>
 * Kacheln von 512 Pixeln (Mapsforge-Zoom = Zoom des Panels - 1, gleicher Massstab) werden in
 * einem eigenen Thread gerendert und im Speicher gehalten; paint() setzt die vorhandenen in den
 * Puffer und stellt die fehlenden in die Warteschlange. Zu jeder fertigen Kachel wird der
 * Beobachter benachrichtigt, mit Boolean.FALSE, wenn keine mehr aussteht. Der Thread endet, wenn
 * nichts zu tun ist; Daten und Kacheln gehen mit dem Objekt.
 */
public class MapsforgeBackground {

	private static final Logger LOG = LoggerFactory.getLogger(MapsforgeBackground.class);

	private static final int TILESIZE = 512;

	private static final int CACHESIZE = 64;

	/**
	 * Hoechstens so lange wartet blockUntilDrawn
	 */
	private static final long MAXWAIT = 120000;

	/**
	 * Monitor, auf dem blockUntilDrawn wartet
	 */
	public final Object waitOn = new Object();

	/**
	 * Mapsforge-Modell (Zoomstufe = Zoomstufe des Panels - 1, Mittelpunkt)
	 */
	public Model model;

	private final MapsForgeConfig config;

	private final WindowBuffer.MFWindowBuffer target;

	private final MapTileLoaderObserver observer;

	/**
	 * Starts at -1 so that the first checkConfig always loads, because the config's counter starts
	 * at 0 and is only ever incremented.
	 */
	private int configChangeCount = -1;

	/**
	 * null, wenn keine Kartendatei lesbar ist
	 */
	private MultiMapDataStore dataStore = null;

	private RenderThemeFuture themeFuture = null;

	private DatabaseRenderer renderer = null;

	private InMemoryTileCache tileCache = null;

	/**
	 * erhoeht bei jedem Wechsel von Karte oder Theme; aeltere Ergebnisse werden verworfen
	 */
	private int generation = 0;

	/**
	 * An access-ordered LRU of rendered images holding at most 64 tiles. It is always used under
	 * its own lock, since both paint and the worker thread touch it.
	 */
	private final LinkedHashMap<Tile, BufferedImage> tiles = new LinkedHashMap<Tile, BufferedImage>(CACHESIZE, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(java.util.Map.Entry<Tile, BufferedImage> eldest) {
			return size() > CACHESIZE;
		}
	};

	/**
	 * Tiles queued but not yet finished. It keeps a tile from being queued twice and tells render
	 * whether the finished tile was the last one.
	 */
	private final Set<Tile> pending = new HashSet<Tile>();

	private boolean painted = false;

	/**
	 * A single worker thread, so theme loading, renders and the closing of an old store run
	 * strictly in submission order. With allowCoreThreadTimeOut the thread ends after 10 s idle.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), r -> {
				Thread t = new Thread(r, "mapsforge");
				t.setDaemon(true);
				return t;
			});

	/**
	 * @param maxDimension
	 *            null am Bildschirm, Bildgroesse beim Export
	 */
	public MapsforgeBackground(MapsForgeConfig config, Dimension maxDimension, WindowBuffer.MFWindowBuffer target,
			MapTileLoaderObserver observer) {
		this.config = config;
		this.target = target;
		this.observer = observer;
		executor.allowCoreThreadTimeOut(true);
		model = new Model();
		model.displayModel.setFixedTileSize(TILESIZE);
		if (maxDimension != null) {
			model.mapViewDimension.setDimension(
					new org.mapsforge.core.model.Dimension(maxDimension.width, maxDimension.height));
		}
		checkConfig();
	}

	/**
	 * uebernimmt ein geaendertes Theme bzw. geaenderte Kartendateien
	 */
	public synchronized void checkConfig() {
		if (config.getChangeCount() == configChangeCount) {
			return;
		}
		configChangeCount = config.getChangeCount();
		// Renders already queued carry the old generation, so their results will not be stored.
		generation++;
		synchronized (tiles) {
			tiles.clear();
		}
		if (dataStore != null) {
			final MultiMapDataStore old = dataStore;
			// Closing uses the same single-thread queue, so render jobs submitted earlier still
			// run against the old store before it is closed.
			executor.execute(old::close);
		}
		dataStore = null;
		renderer = null;
		List<File> files = new ArrayList<File>();
		for (File file : config.getMapFiles()) {
			if (file.isFile()) {
				files.add(file);
			}
		}
		if (files.isEmpty()) {
			LOG.info("no mapsforge map file configured");
			return;
		}
		MultiMapDataStore store = new MultiMapDataStore(MultiMapDataStore.DataPolicy.RETURN_ALL);
		boolean first = true;
		for (File file : files) {
			try {
				// Only the first readable file supplies the start zoom level and start position. A
				// file that throws is logged and skipped.
				store.addMapDataStore(new MapFile(file), first, first);
				first = false;
			} catch (Exception e) {
				LOG.error("mapsforge map file {} not readable: {}", file, e.toString());
			}
		}
		// Still true means no file could be added. dataStore and renderer stay null, and queue
		// then ignores every tile.
		if (first) {
			return;
		}
		dataStore = store;
		themeFuture = new RenderThemeFuture(AwtGraphicFactory.INSTANCE, config.getRenderTheme(), model.displayModel);
		// Submitted before any render job of this configuration, so the theme is parsed on the
		// worker before it is needed.
		executor.execute(themeFuture);
		tileCache = new InMemoryTileCache(CACHESIZE);
		renderer = new DatabaseRenderer(dataStore, AwtGraphicFactory.INSTANCE, tileCache,
				new TileBasedLabelStore(CACHESIZE), true, false, null);
	}

	/**
	 * zeichnet den Ausschnitt des Modells in den Puffer
	 */
	public void paint() {
		final int w = target.getWidth();
		final int h = target.getHeight();
		byte zoom = model.mapViewPosition.getZoomLevel();
		LatLong center = model.mapViewPosition.getCenter();
		long mapSize = MercatorProjection.getMapSize(zoom, TILESIZE);
		// left and top are the world-pixel coordinates of the buffer's upper-left corner. Example:
		// width 800 and centre x 10000 give left 9600. Columns then run from floor(9600/512) = 18
		// while tx*512 < 10400, i.e. 18 to 20, and column 18 is drawn at 18*512 - 9600 = -384.
		final double left = MercatorProjection.longitudeToPixelX(center.longitude, mapSize) - w / 2d;
		final double top = MercatorProjection.latitudeToPixelY(center.latitude, mapSize) - h / 2d;
		int count = Tile.getMaxTileNumber(zoom) + 1;
		final List<Object[]> visible = new ArrayList<Object[]>();
		for (long ty = (long) Math.floor(top / TILESIZE); ty * TILESIZE < top + h; ty++) {
			// Rows above or below the world are skipped, while columns wrap modulo the tile count
			// so that the map repeats across the date line.
			if (ty < 0 || ty >= count) {
				continue;
			}
			for (long tx = (long) Math.floor(left / TILESIZE); tx * TILESIZE < left + w; tx++) {
				Tile tile = new Tile((int) (((tx % count) + count) % count), (int) ty, zoom, TILESIZE);
				BufferedImage img;
				synchronized (tiles) {
					img = tiles.get(tile);
				}
				if (img != null) {
					visible.add(new Object[] { img, Integer.valueOf((int) Math.round(tx * TILESIZE - left)),
							Integer.valueOf((int) Math.round(ty * TILESIZE - top)) });
				} else {
					queue(tile);
				}
			}
		}
		// The images were collected first, so the tile lock is not held while drawing into the
		// buffer.
		target.draw((Graphics2D g) -> {
			for (Object[] v : visible) {
				g.drawImage((BufferedImage) v[0], (Integer) v[1], (Integer) v[2], null);
			}
		});
		synchronized (waitOn) {
			// painted stays set after the first paint; blockUntilDrawn also requires pending to be
			// empty.
			painted = true;
			waitOn.notifyAll();
		}
	}

	/**
	 * Synchronized with checkConfig so that generation, renderer, dataStore and theme all come
	 * from one configuration. The job captures them, so a later change does not alter it.
	 */
	private synchronized void queue(final Tile tile) {
		if (renderer == null) {
			return;
		}
		synchronized (pending) {
			if (!pending.add(tile)) {
				return;
			}
		}
		final int gen = generation;
		final DatabaseRenderer jobRenderer = renderer;
		final RendererJob job = new RendererJob(tile, dataStore, themeFuture, model.displayModel, 1f, false, false);
		executor.execute(() -> render(tile, gen, jobRenderer, job));
	}

	private void render(Tile tile, int gen, DatabaseRenderer jobRenderer, RendererJob job) {
		BufferedImage img = new BufferedImage(TILESIZE, TILESIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.white);
		// White background, so a tile whose rendering fails or returns nothing still becomes a
		// plain image.
		g.fillRect(0, 0, TILESIZE, TILESIZE);
		try {
			TileBitmap bitmap = jobRenderer.executeJob(job);
			if (bitmap != null) {
				g.drawImage(AwtGraphicFactory.getBitmap(bitmap), 0, 0, null);
				// The Mapsforge bitmap is released once its pixels have been copied into img.
				bitmap.decrementRefCount();
			}
		} catch (Exception e) {
			LOG.error("mapsforge tile {} not rendered: {}", tile, e.toString());
		}
		g.dispose();
		boolean last;
		synchronized (this) {
			// Stored only if the configuration has not changed in the meantime. The pending entry
			// is removed and the observer is notified in either case.
			if (gen == generation) {
				synchronized (tiles) {
					tiles.put(tile, img);
				}
			}
		}
		synchronized (pending) {
			pending.remove(tile);
			last = pending.isEmpty();
		}
		if (observer != null) {
			// FALSE when this was the last pending tile; MapTileLoaderObserverFullRepaint turns
			// that into a call to doOnAll.
			observer.onTileAvailable(last ? Boolean.FALSE : Boolean.TRUE);
		}
		synchronized (waitOn) {
			waitOn.notifyAll();
		}
	}

	private boolean isDrawn() {
		synchronized (pending) {
			return painted && pending.isEmpty();
		}
	}

	/**
	 * wartet auf waitOn, bis das Bild fertig gezeichnet ist
	 */
	public void blockUntilDrawn() {
		long end = System.currentTimeMillis() + MAXWAIT;
		synchronized (waitOn) {
			// Wakes on each notification or after 500 ms and rechecks, and gives up after MAXWAIT
			// (120 s) even if tiles are still pending. An interrupt restores the flag and returns
			// at once.
			while (!isDrawn() && System.currentTimeMillis() < end) {
				try {
					waitOn.wait(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}
}
