package de.elbelio.tourenplaner.dataimport.kml;

import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.dataimport.ImportWriter;
import de.elbelio.tourenplaner.dataimport.gps.GoogleEarthKMLImport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Writes the paths of a KML file into the database and assigns them to the regions they touch.
 * 
 * Every line string of the file (.kml or .kmz, read by GoogleEarthKMLImport) becomes a new path of
 * a new import version. Its ends go to the nearest landmark of the loaded maps within 0.0001 degrees
 * (as setPathEndpoints snaps), else to a new unnamed Ort, shared by the paths of the file ending there.
 */
public class KMLImport {

	/** Hoechstabstand eines Endpunkts zu seinem Landmark in Grad */
	private static final double TOLERANCE = 1.0e-4;

	private TourenplanerDataSource datasource;

	public KMLImport(TourenplanerDataSource datasource) {
		this.datasource = datasource;
	}

	/**
	 * @return the regions to reload, or null when nothing needs reloading
	 */
	public HashSet<Region> loadKMLFile(String filename, MapList loadedMaps, List<Country> countries) {
		GoogleEarthKMLImport kmlimport = new GoogleEarthKMLImport();
		kmlimport.setFilename(filename);
		if (!kmlimport.doImport() || kmlimport.getPaths().isEmpty()) {
			return null;
		}
		ImportWriter importwriter = new ImportWriter(datasource);
		importwriter.init();
		importwriter.createNewVersion();
		List<Landmark> newLandmarks = new ArrayList<Landmark>();
		HashSet<Region> affectedRegions = new HashSet<Region>();
		for (Path path : kmlimport.getPaths()) {
			List<Position3D> points = path.getPoints();
			if (points.size() < 2) {
				continue;
			}
			path.setStartPoint(findEndpoint(points.get(0), loadedMaps, newLandmarks));
			path.setEndPoint(findEndpoint(points.get(points.size() - 1), loadedMaps, newLandmarks));
			for (Region touched : importwriter.savePath(path)) {
				// die Regionen des Aufrufers zurueckgeben
				for (Country country : countries) {
					for (Region region : country.getRegions()) {
						if (region.getID() == touched.getID()) {
							affectedRegions.add(region);
						}
					}
				}
			}
		}
		return affectedRegions.isEmpty() ? null : affectedRegions;
	}

	// naechstes Landmark der geladenen Karten oder dieses Imports, sonst ein neuer Ort
	private Landmark findEndpoint(Position3D pos, MapList loadedMaps, List<Landmark> newLandmarks) {
		List<Landmark> candidates = new ArrayList<Landmark>(newLandmarks);
		if (loadedMaps != null) {
			loadedMaps.findLandmarksInExtent(new Extent(new Position3D(pos.getX() - TOLERANCE, pos.getY() - TOLERANCE),
					new Position3D(pos.getX() + TOLERANCE, pos.getY() + TOLERANCE)), candidates, -1);
		}
		Landmark best = null;
		double bestDistance = TOLERANCE;
		for (Landmark mark : candidates) {
			double distance = CoordinateUtils.getCoordDistance(pos, mark.getPosition());
			if (distance <= bestDistance) {
				best = mark;
				bestDistance = distance;
			}
		}
		if (best == null) {
			// vorlaeufige Id: ImportWriter legt den Ort an
			best = new Ort(pos.getX(), pos.getY(), pos.getZ());
			best.setId(Path.nextTemporaryID());
			newLandmarks.add(best);
		}
		return best;
	}
}
