/*
 * Writes text as an ISO-8859-1 file, loads it with CSVImport and returns the points of the path it
 * builds, checking that semicolon files take decimal commas, comma files take decimal points, the
 * header line is skipped and a missing height becomes 0.
 */
package de.elbelio.tourenplaner.dataimport.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.elbelio.tourenplaner.common.map.Position3D;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * onAdminLoadCSV: one path of the points in a CSV/TXT file, header lines skipped.
 */
class CSVImportTest {

	@TempDir
	File dir;

	private List<Position3D> load(String text) throws Exception {
		File file = new File(dir, "punkte.csv");
		Files.writeString(file.toPath(), text, StandardCharsets.ISO_8859_1);
		// Built with null; only loadCSVFile and the path field are used here.
		CSVImport csvimport = new CSVImport(null);
		csvimport.loadCSVFile(file.getAbsolutePath());
		return csvimport.path.getPoints();
	}

	@Test
	void semicolonsWithDecimalCommaAndCommasWithDecimalPoint() throws Exception {
		List<Position3D> points = load("Länge;Breite;Höhe\n11,5;47,25;812\n11,6;47,3\n");
		assertEquals(2, points.size());
		assertEquals(11.5, points.get(0).getX(), 1e-9);
		assertEquals(47.25, points.get(0).getY(), 1e-9);
		assertEquals(812, points.get(0).getZ(), 1e-9);
		// The second row has no height column, so its height is 0.
		assertEquals(0, points.get(1).getZ(), 1e-9);

		points = load("lon,lat,alt\n11.5,47.25,812\n");
		assertEquals(1, points.size());
		assertEquals(47.25, points.get(0).getY(), 1e-9);
		assertEquals(812, points.get(0).getZ(), 1e-9);
	}
}
