package de.elbelio.tourenplaner.client.gui.brouter;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Region;

import java.io.File;
import java.util.List;

/**
 * Keeps the local BRouter data (profile folder with fastbike.brf, rd5 segment tiles covering the
 * loaded regions) and owns the BrouterFrontend that calculates routes on it.
 */
public class BrouterEmbedding {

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

	public static BrouterEmbedding defaultInstance() {
		throw new UnsupportedOperationException("TODO area 7");
	}

	private BrouterEmbedding() {
		throw new UnsupportedOperationException("TODO area 7");
	}

	public BrouterFrontend getFrontend() {
		return frontend;
	}

	/**
	 * Checks the data for the regions loaded in the engine; force = update now.
	 */
	public void checkLoadedFromState(TourenplanerApp tpa, TourenplanerEngine engine, boolean force) {
		throw new UnsupportedOperationException("TODO area 7");
	}

	/**
	 * Makes sure the segment tiles covering the loaded regions (and the extra ones) are present.
	 */
	public void checkLoadedRegions(TourenplanerApp tpa, List<Region> loaded, List<?> extra, boolean force) {
		throw new UnsupportedOperationException("TODO area 7");
	}

	/** Notes that the loaded regions changed while the router is off. */
	public void mayNeedRefresh() {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
