package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the tracks of a Garmin TrainingCenterDatabase file (.hst, .crs, .tcx), one path each.
 * 
 * Every Track (history v1 Run/Lap/Track, courses v1, v2 Activities or Courses) becomes one path of
 * its Trackpoints with a Position (LatitudeDegrees, LongitudeDegrees; AltitudeMeters as height, 0
 * without). The Name of the nearest enclosing element that has one (Course, Run) names the path.
 */
public class GarminHstImport implements GPSImport {

	private String filename = null;
	private List<Path> paths = new ArrayList<Path>();

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * @return false on error
	 */
	public boolean doImport() {
		try {
			SAXBuilder parser = GPXImport.newParser();
			Document doc = parser.build(new File(filename));
			Element root = doc.getRootElement();
			if (!"TrainingCenterDatabase".equals(root.getName())) {
				return false;
			}
			for (Element track : root.getDescendants(Filters.element("Track", root.getNamespace()))) {
				Path2 path = new Path2();
				for (Element trackpoint : track.getChildren("Trackpoint", track.getNamespace())) {
					Element position = trackpoint.getChild("Position", track.getNamespace());
					if (position == null) {
						continue; // Pause ohne Position
					}
					double lat = Double.parseDouble(position.getChildTextTrim("LatitudeDegrees", track.getNamespace()));
					double lon = Double.parseDouble(position.getChildTextTrim("LongitudeDegrees", track.getNamespace()));
					double alt = GPXImport.height(trackpoint.getChildTextTrim("AltitudeMeters", track.getNamespace()));
					path.add(new Position3D(lon, lat, alt), null);
				}
				for (Element e = track.getParentElement(); e != null; e = e.getParentElement()) {
					String name = e.getChildTextTrim("Name", track.getNamespace());
					if (name != null) {
						path.setName(name);
						break;
					}
				}
				if (path.getPoints().size() > 0) {
					paths.add(path);
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public List<Path> getPaths() {
		return paths;
	}
}
