package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the line strings of a Google Earth .kml or .kmz file, one path each.
 * 
 * Every LineString (also inside a MultiGeometry) becomes one path of its coordinates ("lon,lat[,alt]"
 * tuples separated by white space), named after its Placemark. A .kmz is a zip file: its doc.kml is
 * read, else its first .kml entry.
 */
public class GoogleEarthKMLImport implements GPSImport {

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
			Document doc;
			if (filename.toLowerCase().endsWith(".kmz")) {
				try (ZipFile zip = new ZipFile(filename)) {
					ZipEntry entry = zip.getEntry("doc.kml");
					for (Enumeration<? extends ZipEntry> en = zip.entries(); entry == null && en.hasMoreElements();) {
						ZipEntry candidate = en.nextElement();
						if (candidate.getName().toLowerCase().endsWith(".kml")) {
							entry = candidate;
						}
					}
					if (entry == null) {
						return false;
					}
					try (InputStream in = zip.getInputStream(entry)) {
						doc = parser.build(in);
					}
				}
			} else {
				try (InputStream in = new FileInputStream(new File(filename))) {
					doc = parser.build(in);
				}
			}
			Element root = doc.getRootElement();
			for (Element linestring : root.getDescendants(Filters.element("LineString", root.getNamespace()))) {
				String coordinates = linestring.getChildText("coordinates", linestring.getNamespace());
				if (coordinates == null) {
					continue;
				}
				Path2 path = new Path2();
				for (String tuple : coordinates.trim().split("\\s+")) {
					if (tuple.length() > 0) {
						path.add(new Position3D(tuple), null);
					}
				}
				for (Element e = linestring.getParentElement(); e != null; e = e.getParentElement()) {
					if ("Placemark".equals(e.getName())) {
						path.setName(e.getChildTextTrim("name", e.getNamespace()));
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
