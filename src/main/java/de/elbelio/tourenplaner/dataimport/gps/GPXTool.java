package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Collects paths (e.g. of a GPS overlay), merges and cleans them for the KML export.
 */
public class GPXTool {

	/** Enden, die näher als 20 m beieinander liegen, gelten als verbunden. */
	private static final double JOIN_DISTANCE = 20;

	private final List<Path> added = new ArrayList<Path>();
	private List<Path> merged = null;
	private double lengthKm = 0;
	private double climb = 0;

	public void addPath(Path path) {
		added.add(path);
		merged = null;
	}

	/**
	 * The added paths without doubled points; a path that starts where the previous one ends is
	 * joined to it.
	 */
	public List<Path> getPaths() {
		if (merged != null) {
			return merged;
		}
		merged = new ArrayList<Path>();
		Path current = null;
		for (Path path : added) {
			List<Position3D> points = path.getPoints();
			if (points.isEmpty()) {
				continue;
			}
			if (current == null || CoordinateUtils.getRealDistance(last(current), points.get(0)) > JOIN_DISTANCE) {
				current = new Path2();
				merged.add(current);
			}
			for (Position3D point : points) {
				if (current.getPoints().isEmpty() || !last(current).isIdentical(point)) {
					current.add(new Position3D(point), null);
				}
			}
		}
		return merged;
	}

	private static Position3D last(Path path) {
		return path.getPoints().get(path.getPoints().size() - 1);
	}

	/**
	 * Sums length and climb of the merged paths for the title.
	 */
	public void compileCumulations() {
		lengthKm = 0;
		climb = 0;
		for (Path path : getPaths()) {
			List<Position3D> points = path.getPoints();
			for (int i = 1; i < points.size(); i++) {
				lengthKm += CoordinateUtils.getRealDistance(points.get(i - 1), points.get(i)) / 1000.0;
				double up = points.get(i).getZ() - points.get(i - 1).getZ();
				if (up > 0) {
					climb += up;
				}
			}
		}
	}

	/**
	 * Title for the KML viewer from the touched regions, e.g. "Tirol, Vorarlberg: 123,4 km, 1.234
	 * Hm".
	 */
	public String getGETitle(Set<Region> regions) {
		Set<String> names = new TreeSet<String>();
		if (regions != null) {
			for (Region region : regions) {
				names.add(region.getName());
			}
		}
		String title = String.join(", ", names);
		String stats = new DecimalFormat("###,##0.0").format(lengthKm) + " km, " + new DecimalFormat("###,##0").format(climb) + " Hm";
		return title.isEmpty() ? stats : title + ": " + stats;
	}
}
