/*
 * Serves the planner's map data from gzip-compressed, Java-serialized files in a local data
 * directory, and sends user corrections to a feedback server over HTTP. open resolves the
 * directory and, outside server mode, loads the saved corrections; close writes them back to
 * feedback.gz. loadMap builds a region map from a base file plus split part files, links paths to
 * their end landmarks, and reapplies stored corrections that are younger than 28 days and not yet
 * reflected in the data. Each set method sends one correction first and only stores it and patches
 * the loaded object when the server confirms. loadVersions compares a remote version list with the
 * local files to find which files need downloading and how many bytes that is.
 */
package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.client.RuntimeConfig;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.ImportVersion;
import de.elbelio.tourenplaner.common.map.Lake;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.LocationReferenceList;
import de.elbelio.tourenplaner.common.map.LocationRegion;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.River;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDataSource implements TourenplanerDataSource {
	
	private static final Logger LOG = LoggerFactory.getLogger(FileDataSource.class);

	/**
	 * Every reader appends a file name directly to this, so open and loadMap make sure it ends
	 * with a separator.
	 */
	public String directory = UserSettings.getInstance().key_PATH_DATADIR.get();

	/**
	 * Replaced by loadVersions before the download, so after a failed download it may be empty or
	 * hold only the entries parsed so far.
	 */
	public List<QDFileInfo> fileinfos = new ArrayList<>();
	/**
	 * Subset of fileinfos that loadVersions found missing or outdated locally; updateBytes holds
	 * the sum of their sizes.
	 */
	public List<QDFileInfo> filesThatNeedUpdate = new ArrayList<>();
	public long updateBytes = 0;
	/**
	 * Reset to false at the start of loadVersions and set to true on any exception there,
	 * including XML or number parse errors, not only network failures.
	 */
	public boolean connectionError = false;

	/**
	 * Keyed by mode such as "ORTSIZE" or "PATH_FERRY"; each set holds only corrections the server
	 * confirmed. loadFeedbackInfo replaces the whole map, and saveFeedbackInfo writes the whole
	 * map.
	 */
	private HashMap<String, HashSet<FeedbackInfo>> hsFeedbackInfos = new HashMap<String, HashSet<FeedbackInfo>>();

	/**
	 * Stays -1 unless the version list contains a currentversion element.
	 */
	public long currentVersion = -1;

	/**
	 * Mutable, since loadVersions overwrites it from a feedbackurl element; sendFeedback appends
	 * "OBJECTTYPE=..." directly, so any value must end where query parameters can begin.
	 */
	public static String FEEDBACK_URL = "http://www.tourserver.example/TPServer/Feedback?";
	/**
	 * Also overwritten by loadVersions from a statisticsurl element.
	 */
	public static String STATISTICS_URL = "http://www.tourserver.example/TPServer/Statistics?";

	@Override
	public boolean open(boolean bServer) {

		// Null, empty, or relative paths starting with "." (so also "./x" and "../x") fall back to
		// the application directory plus "data". Example: applicationDir "/opt/tp" becomes
		// "/opt/tp/data/".
		if (directory == null || directory.length() == 0 || directory.startsWith(".")) // default im runtimeconfig oder "."
		{
			directory = RuntimeConfig.getInstance().applicationDir;
			if (!directory.endsWith("" + File.separatorChar)) {
				directory += File.separatorChar;
			}
			directory += "data" + File.separatorChar;
		}

		// A user-set path such as "/home/u/maps" needs the trailing separator too.
		if (!directory.endsWith("" + File.separatorChar)) {
			directory += File.separatorChar;
		}

		// country.gz serves as the marker for a valid data directory; if it is missing, a "data"
		// subfolder is tried. If neither holds it, only an error is logged, open still returns
		// true, and each later reader logs its own failure.
		File testCountry = new File(directory + "country.gz");
		if (!testCountry.exists()) {
			String testdirectory = directory + "data" + File.separatorChar;
			testCountry = new File(testdirectory + "country.gz");
			if (!testCountry.exists()) {
				// Fehler protokollieren
				LOG.error("Unable to load data from " + directory);
			} else {
				directory = testdirectory;
			}
		}

		// Server mode skips the client-side steps, so no corrections are loaded and
		// hsFeedbackInfos stays empty there.
		if (!bServer) {
			// Wraps loadVersions and then posts TourenplanerApp.onUpdatedRemoteVersions through
			// invokeLater, so that callback would run on the Swing event thread rather than on
			// this worker.
			new Thread(() -> {
                loadVersions();
                SwingUtilities.invokeLater(TourenplanerApp::onUpdatedRemoteVersions);
            }, "versionloader");

			// Replaces the in-memory corrections with those in feedback.gz, if that file exists.
			loadFeedbackInfo();
		}

		return true;
	}

	@Override
	public void close() {
		// Overwrites feedback.gz with every correction still held, including those
		// applyFeedbackInfos did not prune.
		saveFeedbackInfo();
	}

	@Override
	public Map loadMap(String countryid, long regionid, MapList loadedmaps, List<Country> countryList,
					   Extent focusExtent) {
		// Repeated here because loadMap may be called on an instance whose directory was set
		// without open.
		if (!directory.endsWith("" + File.separatorChar)) {
			directory += File.separatorChar;
		}

		// May start a background thread that keeps adding part-file paths and landmarks to this
		// same map after it is returned.
		Map map = loadRegionFromFiles(directory, regionid + "", focusExtent);

		// Map-Region auf den richtigen Wert setzen
		loop: for (Country country : countryList) {
			List<Region> regions = country.getRegions();
			for (Region region : regions) {
				if (regionid == region.getID()) {
					map.setRegion(region);
					break loop;
				}
			}
		}

		// Runs before the lookups by ID below; loadRegionFromFiles appended the part-file
		// landmarks straight to the lists.
		map.rebuildHashmaps();

		// Endpunkte setzen und Wege ohne Endpunkte entfernen
		List<Path> paths = map.getPaths();
		// Walks backwards so that paths.remove(i) only shifts elements that were already visited.
		for (int i = paths.size() - 1; i >= 0; i--) {
			Path path = paths.get(i);

			// The value read into heightmode is moved to importVersionID and heightmode is set to
			// -1 for every path, including those removed just below.
			path.setImportVersionID(path.getHeightmode());
			path.setHeightmode(-1);
			// Endpoints are looked up in this map first and then in the maps already loaded, so a
			// path that crosses into a neighbouring region can still be linked.
			Landmark start = map.getLandmarkByID(path.getStartID());
			if (start == null) {
				start = loadedmaps.getLandmarkByID(path.getStartID());
			}
			Landmark end = map.getLandmarkByID(path.getEndID());
			if (end == null) {
				end = loadedmaps.getLandmarkByID(path.getEndID());
			}

			// A path with an unresolved end is not discarded but parked in missingendpoints, which
			// findUnresolvedPaths can resolve once the other region is loaded.
			if (start == null || end == null) {
				paths.remove(i);
				map.getMissingendpoints().add(path);
			} else {
				path.setStartPoint(start);
				path.setEndPoint(end);
				// Both endpoints register the path, so it can be reached from either landmark.
				start.registerPath(path);
				end.registerPath(path);

			}
		}

		// Check if paths were deleted due to missing endpoints in this area.
		// Find if these endpoints were now loaded as part of other loaded maps
		loadedmaps.findUnresolvedPaths(map);

		//Kopiere Feedback-Informationen in die Map
		applyFeedbackInfos(map);

		return map;
	}

	/**
	 * Reads dir/<regionid>.gz, then only the part files "<regionid>_<index>.gz" of the deepest
	 * split level. Example: "42_1.gz", "42_12.gz", "42_13.gz" give a longest name of 8 characters,
	 * so splitlevel is 2 and only "42_12.gz" and "42_13.gz" are read.
	 */
	public static Map loadRegionFromFiles(String dir, String regionid, Extent focusExtent) {
		Map map = null;
		if (!dir.endsWith("" + File.separatorChar)) {
			dir += File.separatorChar;
		}
		String filename = dir + regionid + ".gz";

		try {
			LOG.debug("Lese: " + filename);
			// The stream is closed only when readObject succeeds; on any exception map stays null
			// and the error is logged.
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
			map = (Map) in.readObject();
			in.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen von: {}", filename, e);
		}

		// Bestimme die Dateien, die ggf. nachgelesen werden müssen
		final String pattern = regionid + "_";
		File fdir = new File(dir);

		String[] fileParts = fdir.list((f,s)->{
            if (!s.endsWith(".gz")) {
                return false;
            }
            if (!s.startsWith(pattern)) {
                return false;
            }
            return true;
        });

		// Taken from the index length of the first name that has the greatest length; every name
		// of that length has the same index length.
		int splitlevel = 0;
		if (fileParts.length > 0) {
			// Bestimme zunächst den splitlevel
			int maxlength = 0;
			for (String filePart : fileParts) {
				if (filePart.length() > maxlength) {
					maxlength = filePart.length();

					int idx = filePart.lastIndexOf("_");
					String sIndex = filePart.substring(idx + 1, filePart.length() - 3);
					splitlevel = sIndex.length();
				}
			}

			List<String> newFileParts = new ArrayList<>();
			List<String> delayedFileParts = new ArrayList<>();
			// Sized to all part files and filled in parallel with delayedFileParts, so index i of
			// both lists refers to the same file.
			double[] delayedFilePartsDistance = new double[fileParts.length];

			for (String filePart : fileParts) {
				if (filePart.length() == maxlength) {
					newFileParts.add(filePart);
				}

			}

			// If the engine does not know the region, no quadrant extents exist and every part
			// file is read immediately.
			Region region = TourenplanerEngine.getInstance().getRegionByID(Long.parseLong(regionid));
			Extent regionextent = null;

			HashMap<String, Extent> hsSplitExtents = null;
			if (region != null) {
				regionextent = region.getBoundary().getExtent();
			}

			if (regionextent != null) {
				// The quadrant extents are keyed by the index string, so the part "42_12.gz" looks
				// up the key "12".
				hsSplitExtents = Map.splitExtentByQuadrants(regionextent, splitlevel);
			}

			for (String newFilePart : newFileParts) {
				filename = newFilePart;
				int idx = filename.lastIndexOf("_");
				String sIndex = filename.substring(idx + 1, filename.length() - 3);
				Extent extent = null;
				if (hsSplitExtents != null) {
					extent = hsSplitExtents.get(sIndex);
				}

				// Only parts that do not overlap the focus are deferred. Their distance is
				// measured between the lower-left corners of the focus and of the part.
				if (focusExtent != null && extent != null) {
					if (extent.isDisjunct(focusExtent)) {
						delayedFileParts.add(newFilePart);
						delayedFilePartsDistance[delayedFileParts.size() - 1] = CoordinateUtils
								.getRealDistance(focusExtent.getLl(), extent.getLl());
						continue;
					}
				}

				// The part's paths and landmarks are appended to the base map's lists with no
				// duplicate check; a part that fails to read is only logged.
				try {
					filename = dir + filename;
					LOG.debug("Lese: " + filename);
					ObjectInputStream in = new ObjectInputStream(
							new GZIPInputStream(new FileInputStream(filename)));
					Map partmap = (Map) in.readObject();
					in.close();

					map.getPaths().addAll(partmap.getPaths());
					map.getLandmarks().addAll(partmap.getLandmarks());
				} catch (Exception e) {
					LOG.error("Fehler beim Lesen von: {}", filename, e);
				}
			}

			// Orders the deferred parts by ascending distance with a repeated minimum search,
			// writing 0 into each picked slot to mark it as taken. Example: distances [5.0, 2.0,
			// 9.0] give the order second, first, third. Only positive distances are picked.
			if (delayedFileParts.size() > 0) {
				List<String> newDelayedFileParts = new ArrayList<>();
				boolean bHabeWeitere;
				do {
					bHabeWeitere = false;
					// Finde den Extent mit dem geringsten Wert
					double mindist = Double.MAX_VALUE;
					int idxmindist = -1;
					for (int i = 0; i < delayedFileParts.size(); i++) {
						if (delayedFilePartsDistance[i] > 0) {
							if (delayedFilePartsDistance[i] < mindist) {
								mindist = delayedFilePartsDistance[i];
								idxmindist = i;
							}
						}
					}
					if (idxmindist > -1) {
						bHabeWeitere = true;
						newDelayedFileParts.add(delayedFileParts.get(idxmindist));
						delayedFilePartsDistance[idxmindist] = 0;
					}
				} while (bHabeWeitere);
				// The task gets the same map instance, so the caller's map keeps growing after
				// this method has returned.
				Thread loaderThread = new Thread(new DelayedFileLoaderTask(newDelayedFileParts, dir, map));
				loaderThread.start();
			}
		}
		// Holds the base file plus every part that was not deferred.
		return map;

	}

	@Override
	public List<Country> listCountries() {
		// Returns an empty list when the file cannot be read, so the loop below simply does
		// nothing.
		String filename = directory + "country.gz";
		List<Country> listCountries;
		try {
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
			listCountries = (List<Country>) in.readObject();
			in.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen von: {}", filename, e);
			listCountries = new ArrayList<>();
		}

		// Set country properly in regions
		for (Country country : listCountries) {
			// Each region gets its country set from the enclosing country object after
			// deserialization.
			for (Region region : country.getRegions()) {
				region.setCountry(country);
			}
		}

		return listCountries;
	}

	@Override
	public List<Region> listRegions(Country country, List<String> criteria) {
		// criteria is not used; the result is the country's own region list as returned by
		// getRegions.
		return country.getRegions();
	}

	@Override
	public List<Region> loadAllRegions(List<String> criteria) throws Exception {
		return null;
	}

	@Override
	public List<Lake> listLakes() {
		// Returns an empty list on read failure, like listRiver, while the border, city and
		// replacement readers return null instead.
		String filename = directory + "lake.gz";
		List<Lake> listLakes;
		try {
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
			listLakes = (List<Lake>) in.readObject();
			in.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen von: {}", filename, e);
			listLakes = new ArrayList<>();
		}

		return listLakes;
	}

	@Override
	public List<River> listRiver() {
		// The file is "rivers.gz", while the method name is singular.
		String filename = directory + "rivers.gz";
		List<River> listRivers;
		try {
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
			listRivers = (List<River>) in.readObject();
			in.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen von: {}", filename, e);
			listRivers = new ArrayList<>();
		}

		return listRivers;
	}

	@Override
	public List<Border> listBorders() {
		// Stays null if border.gz cannot be read, so callers must handle null.
		List<Border> listBorders = null;
		String filename = directory + "border.gz";
		try {
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
			listBorders = (List<Border>) in.readObject();
			in.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen von: {}", filename, e);
		}

		return listBorders;
	}

	@Override
	public List<Border> listRegionborders() {
		// Null on read failure, like listBorders.
		List<Border> listBorders = null;
		String filename = directory + "regionborder.gz";
		try {
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
			listBorders = (List<Border>) in.readObject();
			in.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen von: {}", filename, e);
		}

		return listBorders;
	}

	@Override
	public List<Landmark> listImportantCities() {
		// Null on read failure.
		List<Landmark> list = null;
		String filename = directory + "importantcities.gz";
		try {
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
			list = (List<Landmark>) in.readObject();
			in.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen von: {}", filename, e);
		}

		return list;
	}

	@Override
	public LandmarkReplacementList listLandmarkReplacements() {
		// Null on read failure.
		LandmarkReplacementList list = null;
		String filename = directory + "landmarkreplacements.gz";
		try {
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
			list = (LandmarkReplacementList) in.readObject();
			in.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen von: {}", filename, e);
		}

		return list;
	}

	@Override
	public boolean setLandmarkSize(long id, int size) {
		// Follows the pattern of every set method: send first, and only after the server confirms,
		// store the correction for later reloads and patch the landmark that is already loaded. On
		// failure nothing is stored, a dialog is shown and false is returned.
		HashSet<FeedbackInfo> ortsSizeInfos = getFeedbackInfos("ORTSIZE");

		FeedbackInfo info = new FeedbackInfo("ORT", "ORTSIZE", id, "" + size);

		if (sendFeedback(info)) {
			ortsSizeInfos.add(info);
			Landmark mark = TourenplanerEngine.getLandmarkByID(id);
			if (mark != null) {
				mark.setSize(size);
			}
			LOG.info(String.format("Feedback zu Landmark %d: %d übermittelt", id, size));
			return true;
		} else {
			return showFeedbackNotSucessfull();
		}
	}

	/**
	 * Always returns false, so callers can return its result directly as their own failure value.
	 */
	private boolean showFeedbackNotSucessfull() {
		JOptionPane.showMessageDialog(TourenplanerApp.getApplicationInstance().getMappanel(),
				"Dein Feedback konnten nicht an den Routenwerk-Server übermittelt werden. Bitte versuche es später noch einmal!",
				TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
				TourenplanerApp.getImageIcon("information2_48.png"));
		return false;
	}

	@Override
	public boolean setLandmarkHeight(long id, int height, String comment) {
		HashSet<FeedbackInfo> ortsHoeheInfos = getFeedbackInfos("ORTHOEHE");

		// Zeilenumbrüche im Kommentar werden durch __<>__ ersetzt.
		// Höhe und Kommentar werden durch ]_[ getrennt.
		FeedbackInfo info = new FeedbackInfo("ORT", "ORTHOEHE", id, height + "]_[" + correctNewlines(comment));

		if (sendFeedback(info)) {
			ortsHoeheInfos.add(info);
			Landmark mark = TourenplanerEngine.getLandmarkByID(id);
			if (mark != null) {
				mark.setAltitude(height);
			}

			LOG.info(String.format("Feedback zu Landmark-Height %d: %d übermittelt", id, height));

			return true;
		} else {
			return showFeedbackNotSucessfull();
		}
	}

	@Override
	public boolean setLandmarkName(long ID, String newName, String comment) {
		return false;
	}

	/**
	 * Creates and registers an empty set on first use, so whatever callers add to it is kept in
	 * hsFeedbackInfos and saved by close.
	 */
	private HashSet<FeedbackInfo> getFeedbackInfos(String mode) {
		HashSet<FeedbackInfo> rc = hsFeedbackInfos.get(mode);

		if (rc == null) {
			rc = new HashSet<FeedbackInfo>();
			hsFeedbackInfos.put(mode, rc);
		}
		return rc;
	}

	/**
	 * For each mode, an entry is dropped when it is older than keepTime, or when its target is in
	 * this map and already holds the value. Otherwise the value overrides the loaded one. Entries
	 * whose target is not in this map are kept for later loads. Removals are collected and done
	 * after each loop, because removing from a HashSet while iterating it would throw
	 * ConcurrentModificationException.
	 */
	private void applyFeedbackInfos(Map map) {
		// Gespeicherte Feedback-Informationen auf die Map anwenden und veraltete bzw. erledigte entfernen
		long now = System.currentTimeMillis();
		// 28 × 86,400,000 = 2,419,200,000 ms, which is above the int maximum of 2,147,483,647, so
		// the 28L makes the whole product a long.
		long keepTime = 28L * 24 * 60 * 60 * 1000; // 28 Tage = 4 Wochen


		// 1. Orts-Größen
		HashSet<FeedbackInfo> ortsSizeInfos = getFeedbackInfos("ORTSIZE");
		if (ortsSizeInfos != null) {
			List<FeedbackInfo> listObsolete = new ArrayList<>();
			for (FeedbackInfo info : ortsSizeInfos) {
				// The age is measured from the time stored in the FeedbackInfo when it was
				// created.
				if (now - info.getTime() > keepTime) {
					listObsolete.add(info);
				} else {
					Landmark mark = map.getLandmarkByID(info.getId());
					if (mark != null) {
						int newval = Integer.parseInt(info.getValue());
						// If the loaded size already equals the correction, the server data has
						// caught up and the entry is retired.
						if (mark.getSize() == newval) {
							listObsolete.add(info);
						} else {
							mark.setSize(newval);
						}
					}
				}
			}
			for (FeedbackInfo element : listObsolete) {
				ortsSizeInfos.remove(element);
			}
		}

		// 2. Pfad-Zustand
		HashSet<FeedbackInfo> pathStateInfos = getFeedbackInfos("PATHSTATE");
		if (pathStateInfos != null) {
			List<FeedbackInfo> listObsolete = new ArrayList<>();
			for (FeedbackInfo info : pathStateInfos) {
				if (now - info.getTime() > keepTime) {
					listObsolete.add(info);
				} else {
					Path path = map.getPathByID(info.getId());
					if (path != null) {
						int newval = Integer.parseInt(info.getValue());
						// Same rule for path state: a match retires the entry, a difference is
						// overwritten.
						if (path.getState() == newval) {
							listObsolete.add(info);
						} else {
							path.setState(newval);
						}
					}
				}
			}
			for (FeedbackInfo element : listObsolete) {
				pathStateInfos.remove(element);
			}
		}

		// 3. Ausschluss von Pfaden vom Routing
		HashSet<FeedbackInfo> pathExcludeFromRoutingInfos = getFeedbackInfos("PATH_EXCLUDEFROMROUTING");
		if (pathExcludeFromRoutingInfos != null) {
			List<FeedbackInfo> listObsolete = new ArrayList<>();
			for (FeedbackInfo info : pathExcludeFromRoutingInfos) {
				if (now - info.getTime() > keepTime) {
					listObsolete.add(info);
				} else {
					Path path = map.getPathByID(info.getId());
					if (path != null) {
						int newval = Integer.parseInt(info.getValue());
						// A value of 1 asks for exclusion via additional data "EXRT" set to "1";
						// any other value writes "0". The entry is retired once excludeFromRouting
						// already agrees.
						if (newval == 1) {
							if (path.excludeFromRouting()) {
								listObsolete.add(info);
							} else {
								path.addAdditionalData("EXRT", "1");
							}
						} else {
							if (!path.excludeFromRouting()) {
								listObsolete.add(info);
							} else {
								path.addAdditionalData("EXRT", "0");
							}
						}
					}
				}
			}
			for (FeedbackInfo element : listObsolete) {
				pathExcludeFromRoutingInfos.remove(element);
			}
		}

		// 4. Einbahnstraße
		HashSet<FeedbackInfo> pathOnewayInfos = getFeedbackInfos("PATH_ONEWAY");
		if (pathOnewayInfos != null) {
			List<FeedbackInfo> listObsolete = new ArrayList<>();
			for (FeedbackInfo info : pathOnewayInfos) {
				if (now - info.getTime() > keepTime) {
					listObsolete.add(info);
				} else {
					Path path = map.getPathByID(info.getId());
					if (path != null) {
						int newval = Integer.parseInt(info.getValue());
						// When the values differ, the path is cast to Path2, because only Path2
						// offers the setter.
						if (path.getOneWay() == newval) {
							listObsolete.add(info);
						} else {
							((Path2) path).setOneWay((short) newval);
						}
					}
				}
			}
			for (FeedbackInfo element : listObsolete) {
				pathOnewayInfos.remove(element);
			}
		}

		// 5. Fähre und 6. verbotene Straße
		for (String mode : new String[] { "PATH_FERRY", "PATH_FORBIDDEN" }) {
			HashSet<FeedbackInfo> pathInfos = getFeedbackInfos(mode);
			List<FeedbackInfo> listObsolete = new ArrayList<>();
			for (FeedbackInfo info : pathInfos) {
				if (now - info.getTime() > keepTime) {
					listObsolete.add(info);
				} else {
					Path path = map.getPathByID(info.getId());
					if (path != null) {
						int newval = Integer.parseInt(info.getValue());
						int oldval = "PATH_FERRY".equals(mode) ? path.getFerry() : path.getForbidden();
						if (oldval == newval) {
							listObsolete.add(info);
						} else if ("PATH_FERRY".equals(mode)) {
							((Path2) path).setFerry((short) newval);
						} else {
							((Path2) path).setForbidden((short) newval);
						}
					}
				}
			}
			for (FeedbackInfo element : listObsolete) {
				pathInfos.remove(element);
			}
		}

		// 7. Orts-Höhen ("<Höhe>]_[<Kommentar>")
		HashSet<FeedbackInfo> ortsHoeheInfos = getFeedbackInfos("ORTHOEHE");
		List<FeedbackInfo> listObsolete = new ArrayList<>();
		for (FeedbackInfo info : ortsHoeheInfos) {
			if (now - info.getTime() > keepTime) {
				listObsolete.add(info);
			} else {
				Landmark mark = map.getLandmarkByID(info.getId());
				if (mark != null) {
					// Only the digits before the "]_[" separator are parsed; the comment part is
					// ignored here.
					int newval = Integer.parseInt(info.getValue().substring(0, info.getValue().indexOf("]_[")));
					if (mark.getAltitude() == newval) {
						listObsolete.add(info);
					} else {
						mark.setAltitude(newval);
					}
				}
			}
		}
		for (FeedbackInfo element : listObsolete) {
			ortsHoeheInfos.remove(element);
		}
	}

	@Override
	public boolean setPathState(long id, int state) {
		HashSet<FeedbackInfo> pathStateInfos = getFeedbackInfos("PATHSTATE");

		// Path corrections are sent with object type "PFAD" and landmark corrections with "ORT";
		// the mode string is also the key into hsFeedbackInfos.
		FeedbackInfo info = new FeedbackInfo("PFAD", "PATHSTATE", id, state + "");

		if (sendFeedback(info)) {
			pathStateInfos.add(info);
			Path path = TourenplanerEngine.getPathByID(id);
			if (path != null)
			{
                path.setState(state);
            }
			LOG.info(String.format("Feedback zu Path %d: %d übermittelt", id, state));
			return true;
		} else {
			return showFeedbackNotSucessfull();
		}
	}

	@Override
	public boolean setPathFerry(long id, int state) {
		HashSet<FeedbackInfo> pathFerryInfos = getFeedbackInfos("PATH_FERRY");

		FeedbackInfo info = new FeedbackInfo("PFAD", "PATH_FERRY", id, state + "");

		if (sendFeedback(info)) {
			pathFerryInfos.add(info);
			// The loaded path is cast to Path2 because the ferry setter takes a short.
			Path2 path = (Path2) TourenplanerEngine.getPathByID(id);
			if (path != null)
			{
                path.setFerry((short) state);
            }
			LOG.info(String.format("Feedback zu Ferry %d: %d übermittelt", id, state));
			return true;
		} else {
			return showFeedbackNotSucessfull();
		}
	}

	@Override
	public boolean setPathOneWay(long id, int state) {
		HashSet<FeedbackInfo> pathOnewayInfos = getFeedbackInfos("PATH_ONEWAY");

		FeedbackInfo info = new FeedbackInfo("PFAD", "PATH_ONEWAY", id, state + "");

		if (sendFeedback(info)) {
			pathOnewayInfos.add(info);
			// Same send-then-store order as setPathState; the int state is narrowed to short for
			// the setter.
			Path2 path = (Path2) TourenplanerEngine.getPathByID(id);
			if (path != null)
			{
                path.setOneWay((short) state);
            }
			LOG.info(String.format("Feedback zu Einbahn %d: %d übermittelt", id, state));
			return true;
		} else {
			return showFeedbackNotSucessfull();
		}
	}

	@Override
	public boolean setPathForbidden(long id, int state) {
		HashSet<FeedbackInfo> pathForbiddenInfos = getFeedbackInfos("PATH_FORBIDDEN");

		FeedbackInfo info = new FeedbackInfo("PFAD", "PATH_FORBIDDEN", id, state + "");

		if (sendFeedback(info)) {
			pathForbiddenInfos.add(info);
			// Same send-then-store order; the state is narrowed to short.
			Path2 path = (Path2) TourenplanerEngine.getPathByID(id);
			if (path != null)
			{
                path.setForbidden((short) state);
            }

			LOG.info(String.format("Feedback zu verbotener Straße %d: %d übermittelt", id, state));
			return true;
		} else {
			return showFeedbackNotSucessfull();
		}
	}

	@Override
	public boolean setPathExcludeFromRouting(long id, int state) {
		HashSet<FeedbackInfo> pathExcludeFromRoutingInfos = getFeedbackInfos("PATH_EXCLUDEFROMROUTING");

		FeedbackInfo info = new FeedbackInfo("PFAD", "PATH_EXCLUDEFROMROUTING", id, state + "");

		if (sendFeedback(info)) {
			pathExcludeFromRoutingInfos.add(info);
			Path2 path = (Path2) TourenplanerEngine.getPathByID(id);
			if (path != null)
			{
                // Writes the same "EXRT" key that applyFeedbackInfos compares through
                // excludeFromRouting on later loads.
                path.addAdditionalData("EXRT", state+"");
            }

			LOG.info(String.format("Feedback zu Routingausschluss %d: %d übermittelt", id, state));
			return true;
		} else {
			return showFeedbackNotSucessfull();
		}
	}

	@Override
	public boolean setPathAuthor(long ID, String author) {
		return false;
	}

	@Override
	public boolean setPathPriority(long ID, int priority) {
		return false;
	}

	@Override
	public int getNextOrtsID() {
		return 0;
	}

	@Override
	public int getNextPathID() {
		return 0;
	}

	@Override
	public List<String[]> getAuthorStatistics() {
		List<String[]> list = null;
		// Null on read failure.
		String filename = directory + "authorstats.gz";
		try {
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
			list = (List<String[]>) in.readObject();
			in.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen von: {}", filename, e);
		}

		return list;
	}

	@Override
	public HashMap<String, String> getAuthorNames() {
		HashMap<String, String> authorNames = null;
		// Null on read failure.
		String filename = directory + "authors.gz";
		try {
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
			authorNames = (HashMap<String, String>) in.readObject();
			in.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen von: {}", filename, e);
		}

		return authorNames;
	}

	/**
	 * Downloads the remote XML version list, fills fileinfos, and sets currentVersion and the
	 * feedback and statistics URLs if present, then compares each listed file with the local copy.
	 * The results are left in the public fields, and connectionError is the only failure signal.
	 */
	public void loadVersions() {
		connectionError = false;
		List<String> errorInfo = null;
		// errorInfo is the application's diagnostic list; without an application instance nothing
		// is recorded there.
		if (TourenplanerApp.getApplicationInstance() != null) {
			errorInfo = TourenplanerApp.getApplicationInstance().errorInfo;
		}
		if (errorInfo != null)
		{
			errorInfo.add("----- loadVersions");
			errorInfo.add("    Data: '" + directory + "'");
		}
		try {
			//Setze Proxyserver
			String proxyHost = UserSettings.getInstance().key_HTTP_PROXY_HOST.get();
			String proxyPort = UserSettings.getInstance().key_HTTP_PROXY_PORT.get();
			if (OtherUtils.isValid(proxyHost)) {
				Properties systemSettings = System.getProperties();
				systemSettings.put("http.proxyHost", proxyHost);
				if (proxyPort != null && proxyPort.length() > 0) {
					systemSettings.put("http.proxyPort", proxyPort);
				}
				System.setProperties(systemSettings);
			}

			URL datasheeturl = new URL("http://www.tourserver.example/data/tp/6/version.xml");

			fileinfos = new ArrayList<QDFileInfo>();
			InputStream in = datasheeturl.openStream();

			SAXBuilder parser = new SAXBuilder();
			// Keine externen Entities oder DTDs aus der heruntergeladenen Datei nachladen
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			Document doc = parser.build(in);

			Element root = doc.getRootElement();

			List<Element> children = root.getChildren();

			// Each top-level element is read by its name. Its child elements name, size and id are
			// collected via getInhalt for every kind of element but used only for file_info.
			// Example: a file_info with name 42, size 1024 and id 42 becomes QDFileInfo("42",
			// 1024, 42). A missing size or id makes parseLong throw, which ends the whole method
			// in the catch block.
			for (Element child : children) {
				String name = null;
				String size = null;
				String id = null;

				String childname = child.getName();
				for (Element att : child.getChildren()) {
					String attname = att.getName();
					if ("name".equals(attname)) {
						name = getInhalt(att);
						continue;
					}
					if ("size".equals(attname)) {
						size = getInhalt(att);
						continue;
					}
					if ("id".equals(attname)) {
						id = getInhalt(att);
						continue;
					}
				}
				if ("file_info".equals(childname)) {
					fileinfos.add(new QDFileInfo(name, Long.parseLong(size), Long.parseLong(id)));
				} else if ("currentversion".equals(childname)) {
					// The text of currentversion must be a plain number, or the whole method
					// fails.
					currentVersion = Long.parseLong(child.getText());
				} else if ("feedbackurl".equals(childname)) {
					FEEDBACK_URL = child.getText();
				} else if ("statisticsurl".equals(childname)) {
					STATISTICS_URL = child.getText();
				}
			}
			in.close();

			// Reset only after a successful parse, so a failed download leaves the previous update
			// list in place.
			filesThatNeedUpdate = new ArrayList<>();
			updateBytes = 0;

			long lastserial = UserSettings.getInstance().key_UPDATE_LASTSERIAL.get();

			// A file needs an update when it is missing, when its length differs from the listed
			// size by more than one byte, or when a positive stored serial is below
			// DATAFILE_VERSION. Example: listed 1000 bytes, local 998 gives a difference of 2 and
			// an update, while 999 does not.
			for (int i = 0; i < fileinfos.size(); i++) {
				QDFileInfo fileinfo = fileinfos.get(i);
				String s = directory + fileinfo.getName();
				// A listed name without an extension is matched against "<name>.gz", for example
				// "42" becomes "42.gz".
				if (!s.endsWith(".gz")) {
					s += ".gz";
				}
				File file = new File(s);
				if (!file.exists() || Math.abs(file.length() - fileinfo.getSize()) > 1
						|| (lastserial > 0 && TourenplanerApp.DATAFILE_VERSION > lastserial)) {
					// The reason is only used for the diagnostic lines below.
					String sReason = "";
					if (!file.exists()) {
						sReason = "!file.exists()";
					} else if (Math.abs(file.length() - fileinfo.getSize()) > 1) {
						sReason = "Size: " + Math.abs(file.length() - fileinfo.getSize());
					} else if (lastserial > 0 && TourenplanerApp.DATAFILE_VERSION > lastserial) {
						sReason = "lastserial: " + lastserial + " - " + TourenplanerApp.DATAFILE_VERSION;
					}
					if (errorInfo != null)
					{
						if (!file.exists()) {
                            errorInfo.add("    New: '" + s + "' , Reason: " + sReason);
                        } else {
                            errorInfo.add("    Update: '" + s + "', new: " + fileinfo.getSize() + ", old: "
                                    + file.length() + " , Reason: " + sReason);
                        }
					}
					filesThatNeedUpdate.add(fileinfo);
					updateBytes += fileinfo.getSize();
				}
			}
		} catch (Exception e) {
			// Any exception in the download, the parse or the comparison ends up here.
			connectionError = true;
			if (errorInfo != null)
			{
				errorInfo.add("    " + e.toString());
				errorInfo.add("    " + e.getStackTrace()[0].toString());
			}
			LOG.error("ERROR in loadVersions: " + e.getMessage());
		}
	}

	/**
	 * Returns the text of the last Text child, which in JDOM2 includes CDATA as a Text subclass,
	 * untrimmed. It returns null if there is none. Example: content "a<b/>c" yields "c".
	 */
	public static String getInhalt(Element element) {
		String rc = null;

		List<Content> list = element.getContent();
		Iterator<Content> listiterator = list.iterator();
		while (listiterator.hasNext()) {
			Object content = listiterator.next();
			if (content instanceof Text) {
				rc = ((Text) content).getText();
			}

		}
		return rc;
	}

	/**
	 * Inner class created by loadVersions for each file_info element; it keeps the region ID and
	 * resolves the Region only on demand.
	 */
	public class QDFileInfo {
		final String name;
		final long size;
		final long regionid;

		public QDFileInfo(String name, long size, long regionid) {
			super();
			this.name = name;
			this.size = size;
			this.regionid = regionid;
		}

		public String getName() {
			return name;
		}

		public long getSize() {
			return size;
		}

		/**
		 * Asks the engine each time, so the result depends on the regions the engine has loaded
		 * and may be null.
		 */
		public Region getRegion() {
			return TourenplanerEngine.getInstance().getRegionByID(regionid);
		}
	}

	private void loadFeedbackInfo() {
		// A missing file is not an error: the empty map created with the field stays in use.
		String filename = directory + "feedback.gz";
		File test = new File(filename);
		if (!test.exists())
            return;
		try {
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
			// On failure the previous map stays, and the error goes to the application's
			// diagnostic list.
			hsFeedbackInfos = (HashMap<String, HashSet<FeedbackInfo>>) in.readObject();
			in.close();
		} catch (Exception e) {
			List<String> errorInfo = TourenplanerApp.getApplicationInstance().errorInfo;
			errorInfo.add("Fehler beim Lesen von: " + filename);
			errorInfo.add("    " + e.toString());
			errorInfo.add("    " + e.getStackTrace()[0].toString());
			e.printStackTrace();
		}
	}

	private void saveFeedbackInfo() {
		String filename = directory + "feedback.gz";
		try {
			// Writes the whole map in one object, overwriting any earlier feedback.gz.
			ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(filename)));
			out.writeObject(hsFeedbackInfos);
			out.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Schreiben von: " + filename);
			List<String> errorInfo = TourenplanerApp.getApplicationInstance().errorInfo;
			errorInfo.add("Fehler beim Schreiben von: " + filename);
			errorInfo.add("    " + e.toString());
			errorInfo.add("    " + e.getStackTrace()[0].toString());
			e.printStackTrace();
		}
	}

	// liefert true, wenn der Server innerhalb von 2 Sekunden mit "OK" antwortet
	public static boolean sendFeedback(FeedbackInfo info) {
		// Stays false unless a line equal to "OK" is read, so an exception or any other reply
		// counts as failure.
		boolean rc = false;

		// The request is a GET with the data in the query; only VAL is URL-encoded, with the
		// one-argument encode that uses the platform default charset. QID carries the application
		// instance's ID.
		String url = FEEDBACK_URL + "OBJECTTYPE=" + info.getObjecttype();
		url += "&ID=" + info.getId();
		url += "&MODE=" + info.getMode();
		url += "&VAL=" + URLEncoder.encode(info.getValue());
		url += "&QID=" + TourenplanerApp.getApplicationInstance().getElbelioId();

		try {
			// Setze Proxyserver
			String proxyHost = UserSettings.getInstance().key_HTTP_PROXY_HOST.get();
			String proxyPort = UserSettings.getInstance().key_HTTP_PROXY_PORT.get();
			if (proxyHost != null && proxyHost.length() > 0) {
				Properties systemSettings = System.getProperties();
				systemSettings.put("http.proxyHost", proxyHost);
				if (proxyPort != null && proxyPort.length() > 0) {
					systemSettings.put("http.proxyPort", proxyPort);
				}
				System.setProperties(systemSettings);
			}

			URL feedbackURL = new URL(url);

			InputStream in = feedbackURL.openStream();
			// The clock starts after openStream returns, and the elapsed time is checked only
			// after each line arrives, so the 2 seconds cover reading, not connecting.
			long time = System.currentTimeMillis();

			LineNumberReader inreader = new LineNumberReader(new InputStreamReader(in));
			String sZeile;
			while ((sZeile = inreader.readLine()) != null) {
				if (rc)
					break; // Break behind readline if "OK" has been found
				if (System.currentTimeMillis() - time >= 2000)
				// Break on timeout
				{
                    break;
                }

				// Trimmed and compared ignoring case, so " ok " also counts as confirmation.
				sZeile = sZeile.trim();
				if ("OK".equalsIgnoreCase(sZeile)) {
					rc = true;
				}
			}
			if (!rc) {
				LOG.info("Feedback ({}) timed out", url);
			}

			in.close();
		} catch (Exception e) {
			// Network errors are recorded in the diagnostic list and the method returns false.
			List<String> errorInfo = TourenplanerApp.getApplicationInstance().errorInfo;
			errorInfo.add("Fehler beim Feedback-Senden: " + url);
			errorInfo.add("    " + e.toString());
			errorInfo.add("    " + e.getStackTrace()[0].toString());
			e.printStackTrace();
		}
		return rc;
	}

	@Override
	public LocationReferenceList listLocationReferences() {
		// Starts as an empty list, so a read failure still returns an empty list rather than null;
		// the result is a new list filled through addAll.
		LocationReferenceList list = new LocationReferenceList();
		LocationReferenceList rc = new LocationReferenceList();
		String filename = directory + "locationreferences.gz";
		try {
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
			list = (LocationReferenceList) in.readObject();
			in.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen von: {}", filename, e);
		}

		rc.addAll(list);
		return rc;
	}

	@Override
	public List<LocationRegion> listLocationRegions() {
		// Null on read failure.
		List<LocationRegion> list = null;
		String filename = directory + "locationRegions.gz";
		try {
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
			list = (List<LocationRegion>) in.readObject();
			in.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen von: {}", filename, e);
		}

		return list;
	}

	@Override
	public void saveFeedbackInfo(FeedbackInfo info) {
	}

	@Override
	public List<ImportVersion> listVersions() {
		// Empty list on read failure; this reader logs only the file name, not the exception.
		List<ImportVersion> list = new ArrayList<ImportVersion>();
		String filename = directory + "versions.gz";
		try {
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(filename)));
			list= (List<ImportVersion>) in.readObject();
			in.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen von: " + filename);
		}
		return list;
	}

	/**
	 * Replaces each run of consecutive CR and LF characters with a single "__<>__". Example:
	 * "a\r\n\nb" becomes "a__<>__b". in must not be null, since its length is read right away.
	 */
	public String correctNewlines(String in) {
		StringBuffer sbOut = new StringBuffer();
		boolean bHabeNewline = false;
		for (int i = 0; i < in.length(); i++) {
			char ch = in.charAt(i);
			if (ch == '\r' || ch == '\n') {
				// The flag stays set through the whole run of line breaks, so CRLF pairs and blank
				// lines produce only one marker.
				if (!bHabeNewline) {
					sbOut.append("__<>__");
				}
				bHabeNewline = true;
			} else {
				bHabeNewline = false;
				sbOut.append(ch);
			}
		}
		return sbOut.toString();
	}

}
