package de.elbelio.tourenplaner.client.gui.brouter;

import com.google.common.collect.ImmutableList;

import de.elbelio.tourenplaner.client.RuntimeConfig;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the local BRouter data (profile folder with fastbike.brf, rd5 segment tiles covering the
 * loaded regions) and owns the BrouterFrontend that calculates routes on it.
 * <p>
 * The data lives under {@code <applicationDir>brouter/profiles2} and
 * {@code <applicationDir>brouter/segments4}; the segment files are 5x5 degree tiles named after
 * their south-west corner, e.g. {@code E5_N45.rd5}. Missing files are reported to the user, who
 * puts them into these folders.
 */
public class BrouterEmbedding {

	private static final Logger LOG = LoggerFactory.getLogger(BrouterEmbedding.class);

	/** Name of the routing profile in the profile folder. */
	public static final String PROFILE = "fastbike.brf";

	private static BrouterEmbedding instance = null;

	/** A local data folder of BRouter. */
	public static class DataFolder {

		private final File path;

		public DataFolder(File path) {
			this.path = path;
		}

		public File getPath() {
			return path;
		}
	}

	/** Folder of the routing profiles. */
	public final DataFolder profiles;
	/** Folder of the rd5 segment files. */
	public final DataFolder rd5s;

	private final BrouterFrontend frontend;

	/** Set when the loaded regions changed since the last check. */
	private boolean refreshNeeded = true;
	/** Files already reported as missing; each is reported once unless the check is forced. */
	private final Set<String> reported = new TreeSet<>();

	public static synchronized BrouterEmbedding defaultInstance() {
		if (instance == null) {
			instance = new BrouterEmbedding();
		}
		return instance;
	}

	private BrouterEmbedding() {
		File base = new File(Nullsafe.string(RuntimeConfig.getInstance().applicationDir), "brouter");
		profiles = new DataFolder(new File(base, "profiles2"));
		rd5s = new DataFolder(new File(base, "segments4"));
		if (!profiles.getPath().isDirectory() && !profiles.getPath().mkdirs()) {
			LOG.warn("cannot create {}", profiles.getPath());
		}
		if (!rd5s.getPath().isDirectory() && !rd5s.getPath().mkdirs()) {
			LOG.warn("cannot create {}", rd5s.getPath());
		}
		frontend = new BrouterFrontend(this);
	}

	public BrouterFrontend getFrontend() {
		return frontend;
	}

	/**
	 * Checks the data for the regions loaded in the engine; force = update now.
	 */
	public void checkLoadedFromState(TourenplanerApp tpa, TourenplanerEngine engine, boolean force) {
		if (!force && !refreshNeeded) {
			return;
		}
		List<Region> loaded = new ArrayList<>();
		for (Map map : TourenplanerEngine.getLoadedMaps().getList()) {
			if (map.getRegion() != null) {
				loaded.add(map.getRegion());
			}
		}
		checkLoadedRegions(tpa, loaded, ImmutableList.of(), force);
	}

	/**
	 * Makes sure the segment tiles covering the loaded regions (and the extra extents) are present.
	 * Missing files are reported once; force reports them again, or confirms that all are there.
	 */
	public void checkLoadedRegions(TourenplanerApp tpa, List<Region> loaded, List<?> extra, boolean force) {
		refreshNeeded = false;
		Set<String> needed = new TreeSet<>();
		for (Region region : loaded) {
			if (region.getBoundary() != null) {
				addSegmentNames(region.getBoundary().getExtent(), needed);
			}
		}
		for (Object o : extra) {
			if (o instanceof Extent) {
				addSegmentNames((Extent) o, needed);
			}
		}
		List<String> missing = new ArrayList<>();
		if (!new File(profiles.getPath(), PROFILE).isFile()) {
			missing.add(new File(profiles.getPath(), PROFILE).getPath());
		}
		for (String name : needed) {
			if (!new File(rd5s.getPath(), name).isFile()) {
				missing.add(new File(rd5s.getPath(), name).getPath());
			}
		}
		String message;
		if (missing.isEmpty()) {
			if (!force) {
				return;
			}
			message = "BRouter: alle Daten vorhanden (" + needed.size() + " Segmente).";
		} else {
			if (!force && reported.containsAll(missing)) {
				return;
			}
			reported.addAll(missing);
			message = "BRouter: folgende Dateien fehlen:\n" + String.join("\n", missing);
		}
		LOG.info(message);
		if (tpa != null && !GraphicsEnvironment.isHeadless()) {
			JOptionPane.showMessageDialog(TourenplanerApp.getMainWnd(), message, TPStrings.get("COMMON_MSGBOX_TITLE"),
					missing.isEmpty() ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
		}
	}

	/** Notes that the loaded regions changed while the router is off. */
	public void mayNeedRefresh() {
		refreshNeeded = true;
	}

	/** Adds the names of the 5x5 degree segment files covering the extent. */
	static void addSegmentNames(Extent extent, Set<String> names) {
		if (extent == null || !extent.isValid()) {
			return;
		}
		int lon0 = (int) Math.floor(extent.getLl().getX() / 5d) * 5;
		int lon1 = (int) Math.floor(extent.getUr().getX() / 5d) * 5;
		int lat0 = (int) Math.floor(extent.getLl().getY() / 5d) * 5;
		int lat1 = (int) Math.floor(extent.getUr().getY() / 5d) * 5;
		for (int lon = lon0; lon <= lon1; lon += 5) {
			for (int lat = lat0; lat <= lat1; lat += 5) {
				names.add((lon < 0 ? "W" + (-lon) : "E" + lon) + "_" + (lat < 0 ? "S" + (-lat) : "N" + lat) + ".rd5");
			}
		}
	}
}
