package de.elbelio.tourenplaner.dataimport.gps;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the candidate paths of a QD import file (*.qdtp_imp).
 * 
 * QD Import Format: UTF-8 text, one candidate path per line:
 * 
 * <pre>
 * &lt;Stuetzpunkte&gt;[TAB&lt;Name&gt;]
 * </pre>
 * 
 * &lt;Stuetzpunkte&gt; is the coordinate string of the Wege table, as Path.getPointsAsKoordinatenString
 * writes it and Path2.setPointsFromKoordinatenString reads it: the points "x,y,z" (x = longitude,
 * y = latitude, z = height in m) separated by blanks. The optional name follows after a tab. Empty
 * lines and lines starting with '#' are skipped.
 */
public class QDImport implements GPSImport {

	private String filename = null;
	private List<Path> paths = new ArrayList<Path>();

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * @return false on error
	 */
	public boolean doImport() {
		try (BufferedReader in = Files.newBufferedReader(Paths.get(filename), StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split("\t", 2);
				Path2 path = new Path2();
				List<Position3D> points = new ArrayList<Position3D>();
				path.setPointsFromKoordinatenString(fields[0].trim(), points);
				for (Position3D point : points) {
					path.add(point, null);
				}
				if (fields.length > 1) {
					path.setName(fields[1].trim());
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
