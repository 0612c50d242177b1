package de.elbelio.tourenplaner.dataimport.csv;

import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads one path from a CSV/TXT file of points.
 * 
 * One point a line: longitude, latitude and optionally the height in m, separated by ';' (then a
 * decimal comma is allowed), ',' or tabs. Lines that do not start with two numbers (headers,
 * comments) are skipped.
 */
public class CSVImport {

	private TourenplanerDataSource datasource;

	/** the path read by loadCSVFile */
	public Path path = null;

	public CSVImport(TourenplanerDataSource datasource) {
		this.datasource = datasource;
	}

	public void loadCSVFile(String filename) {
		Path2 csvpath = new Path2();
		path = csvpath;
		try (BufferedReader in = Files.newBufferedReader(Paths.get(filename), StandardCharsets.ISO_8859_1)) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] fields;
				if (line.indexOf(';') > -1) {
					fields = line.replace(',', '.').split(";");
				} else {
					fields = line.split("[,\t]");
				}
				try {
					double lon = Double.parseDouble(fields[0].trim());
					double lat = Double.parseDouble(fields[1].trim());
					double alt = 0;
					if (fields.length > 2 && fields[2].trim().length() > 0) {
						alt = Double.parseDouble(fields[2].trim());
					}
					csvpath.add(new Position3D(lon, lat, alt), null);
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					// Kopf- oder Kommentarzeile
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
