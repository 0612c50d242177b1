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
 * Reads the tracks and routes of a GPX 1.0/1.1 file, one path each.
 * 
 * Every trk (all its trkseg/trkpt) and every rte (its rtept) becomes one path; lat/lon give x = lon,
 * y = lat, ele the height (0 without). The name element becomes the path's name.
 */
public class GPXImport implements GPSImport {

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
			SAXBuilder parser = newParser();
			Document doc = parser.build(new File(filename));
			Element root = doc.getRootElement();
			if (!"gpx".equals(root.getName())) {
				return false;
			}
			for (Element child : root.getChildren()) {
				if ("trk".equals(child.getName()) || "rte".equals(child.getName())) {
					Path2 path = new Path2();
					for (Element e : child.getDescendants(Filters.element())) {
						if ("trkpt".equals(e.getName()) || "rtept".equals(e.getName())) {
							double lon = Double.parseDouble(e.getAttributeValue("lon"));
							double lat = Double.parseDouble(e.getAttributeValue("lat"));
							double ele = height(e.getChildTextTrim("ele", e.getNamespace()));
							path.add(new Position3D(lon, lat, ele), null);
						}
					}
					path.setName(child.getChildTextTrim("name", child.getNamespace()));
					if (path.getPoints().size() > 0) {
						paths.add(path);
					}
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

	/** A parser that loads no external entities or DTDs (shared by the XML imports). */
	static SAXBuilder newParser() {
		SAXBuilder parser = new SAXBuilder();
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return parser;
	}

	/** The height of an element text in m, 0 without one. */
	static double height(String text) {
		return text != null && text.length() > 0 ? Double.parseDouble(text) : 0;
	}
}
