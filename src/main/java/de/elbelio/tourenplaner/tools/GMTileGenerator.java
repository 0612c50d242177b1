/*
 * Renders 256-pixel Mercator tiles of paths for a range of zoom levels. evaluateArgs sets the
 * output directory and the zoom bounds. For each zoom, findAffectedTiles collects the tiles
 * touched by the paths and landmarks of the given maps. renderTile then draws the paths of the
 * source maps onto each such tile with drawPath and saves it as a PNG. generatedCount adds up over
 * calls.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zeichnet Pfade in Kacheln; im Batch-Betrieb werden die Kacheln der eigenen Kartendaten erzeugt,
 * die geänderte Pfade oder Landmarks berühren: 256-px-PNGs mit transparentem Hintergrund unter
 * {@code <tiledir>/<zoom>/<x>/<y>.png}.
 */
public class GMTileGenerator {
	private static final Logger LOG = LoggerFactory.getLogger(GMTileGenerator.class);
	private static final int TILESIZE = 256;

	/** True: die zu zeichnenden Kartendaten sind im TourenplanerEngine geladen. */
	public boolean bDataAlreadyInitialized = false;

	private String tiledir = "gmtiles";
	private int minzoom = 6;
	private int maxzoom = 14;
	/**
	 * Counts the tiles of every findAffectedTiles call, in count-only mode as well.
	 */
	private long generatedCount = 0;

	public GMTileGenerator() {
	}

	/**
	 * Zeichnet path in der Farbe von g2 mit stroke; Pfade außerhalb von tileExtent werden übersprungen.
	 */
	public static void drawPath(Graphics2D g2, Path path, Extent tileExtent, int zoomlevel,
			MercatorProjection projection, long offsetx, long offsety, Stroke stroke) {
		List<Position3D> points = path.getPoints();
		if (points.isEmpty()) {
			return;
		}
		Extent extent = path.getExtent();
		// A path is skipped only when both extents are valid and disjoint; with a null or invalid
		// extent the path is drawn anyway.
		if (tileExtent != null && tileExtent.isValid() && extent.isValid() && extent.isDisjunct(tileExtent)) {
			return;
		}
		GeneralPath gp = new GeneralPath();
		for (int i = 0; i < points.size(); i++) {
			Position3D p = points.get(i);
			// Each point is projected to global pixels at the zoom level, then shifted by the tile
			// offset so the tile's upper-left corner is (0, 0).
			long[] pixel = projection.fromLatLngToPixel(p.getY(), p.getX(), zoomlevel);
			if (i == 0) {
				gp.moveTo(pixel[0] - offsetx, pixel[1] - offsety);
			} else {
				gp.lineTo(pixel[0] - offsetx, pixel[1] - offsety);
			}
		}
		// The previous stroke is restored, so a null stroke argument and later draws keep g2's own
		// setting.
		Stroke oldstroke = g2.getStroke();
		if (stroke != null) {
			g2.setStroke(stroke);
		}
		g2.draw(gp);
		g2.setStroke(oldstroke);
	}

	/**
	 * Liest "-tiledir:&lt;Verzeichnis&gt;", "-minzoom:&lt;n&gt;" und "-maxzoom:&lt;n&gt;"; andere
	 * Argumente werden übergangen.
	 */
	public void evaluateArgs(String[] args) {
		if (args == null) {
			return;
		}
		for (String arg : args) {
			if (arg.startsWith("-tiledir:")) {
				tiledir = arg.substring("-tiledir:".length());
			} else if (arg.startsWith("-minzoom:")) {
				// A non-numeric zoom value throws NumberFormatException.
				minzoom = Integer.parseInt(arg.substring("-minzoom:".length()));
			} else if (arg.startsWith("-maxzoom:")) {
				maxzoom = Integer.parseInt(arg.substring("-maxzoom:".length()));
			}
		}
	}

	/**
	 * Erzeugt alle Kacheln der Zoomstufen minzoom..maxzoom, die Pfade oder Landmarks aus maps
	 * berühren. Gezeichnet werden die im Engine geladenen Karten (bDataAlreadyInitialized) bzw.
	 * maps selbst. bOnlyCount zählt die Kacheln nur, ohne sie zu schreiben.
	 */
	public void findAffectedTiles(List<Map> maps, boolean bOnlyCount) {
		MercatorProjection projection = MercatorProjection.getInstance();
		// Tiles are chosen from maps but drawn from source, so a tile shows all source paths, not
		// only the paths of maps.
		List<Map> source = bDataAlreadyInitialized ? TourenplanerEngine.getLoadedMaps().getList() : maps;
		for (int zoom = minzoom; zoom <= maxzoom; zoom++) {
			// The "x/y" strings remove duplicates when several paths or landmarks touch the same
			// tile.
			TreeSet<String> tiles = new TreeSet<String>();
			for (Map map : maps) {
				for (Path path : map.getPaths()) {
					addTiles(tiles, path.getExtent(), projection, zoom);
				}
				for (Landmark mark : map.getLandmarks()) {
					// A landmark is a zero-size extent, so it marks exactly one tile.
					addTiles(tiles, new Extent(mark.getPosition(), mark.getPosition()), projection, zoom);
				}
			}
			for (String tile : tiles) {
				String[] xy = tile.split("/");
				if (!bOnlyCount) {
					renderTile(source, projection, zoom, Long.parseLong(xy[0]), Long.parseLong(xy[1]));
				}
				generatedCount++;
			}
		}
	}

	private static void addTiles(TreeSet<String> tiles, Extent extent, MercatorProjection projection, int zoom) {
		if (extent == null || !extent.isValid()) {
			return;
		}
		// The upper-left pixel takes the north latitude and west longitude, and the lower-right
		// pixel the south latitude and east longitude, because pixel y grows southward. Dividing
		// by 256 gives tile indices: pixel x from 1000 to 1300 covers tiles 3 to 5.
		long[] a = projection.fromLatLngToPixel(extent.getUr().getY(), extent.getLl().getX(), zoom);
		long[] b = projection.fromLatLngToPixel(extent.getLl().getY(), extent.getUr().getX(), zoom);
		for (long x = a[0] / TILESIZE; x <= b[0] / TILESIZE; x++) {
			for (long y = a[1] / TILESIZE; y <= b[1] / TILESIZE; y++) {
				tiles.add(x + "/" + y);
			}
		}
	}

	private void renderTile(List<Map> source, MercatorProjection projection, int zoom, long x, long y) {
		BufferedImage img = new BufferedImage(TILESIZE, TILESIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = img.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double[] ul = projection.fromPixelToLatLng(x * TILESIZE, y * TILESIZE, zoom);
		double[] lr = projection.fromPixelToLatLng((x + 1) * TILESIZE, (y + 1) * TILESIZE, zoom);
		// fromPixelToLatLng gives latitude at index 0 and longitude at index 1, so the lower-left
		// corner pairs the west longitude with the south latitude.
		Extent tileExtent = new Extent(new Position3D(ul[1], lr[0]), new Position3D(lr[1], ul[0]));
		GMDrawSettings style = new GMDrawSettings();
		long accepted = UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.get();
		for (Map map : source) {
			for (Path path : map.getPaths()) {
				// Split paths are left out, as are paths whose state is at least 1 and below the
				// accepted threshold. Paths with state 0 or below pass this test.
				if (path.isSplit() || (path.getState() > 0 && path.getState() < accepted)) {
					continue;
				}
				// States 1 to 49 are drawn with the unpaved colour and stroke.
				boolean unpaved = path.getState() > 0 && path.getState() < 50;
				g2.setColor(unpaved ? style.map_unpavedpath_color : style.map_path_color);
				drawPath(g2, path, tileExtent, zoom, projection, x * TILESIZE, y * TILESIZE,
						style.getStroke(unpaved ? "STROKE_UNPAVEDPATH" : "STROKE_PATH"));
			}
		}
		g2.dispose();
		// Writes to tiledir/zoom/x/y.png. Missing directories are created, and a failed write is
		// only logged.
		File file = new File(tiledir, zoom + File.separator + x + File.separator + y + ".png");
		try {
			file.getParentFile().mkdirs();
			ImageIO.write(img, "png", file);
		} catch (Exception e) {
			LOG.error("Kachel {} nicht geschrieben", file, e);
		}
	}

	public long getGeneratedCount() {
		return generatedCount;
	}
}
