/*
 * Each test writes a small sample file to a temporary directory and runs one GPSImport subclass
 * over it through read, which sets the file name, requires doImport to succeed and returns the
 * paths built. GPX, TCX course, KMZ and QD import files are covered, plus a broken GPX and one
 * declaring an external entity. assertPoint compares x as longitude, y as latitude and z as
 * height, each within 1e-9.
 */
package de.elbelio.tourenplaner.dataimport.gps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The overlay importers read a small sample of their format into the points, names and heights it
 * holds, as onAdminLoadGPSFile and onAdminLoadQDImport call them.
 */
class GPSImportTest {

	@TempDir
	File dir;

	private List<Path> read(GPSImport gpsimport, File file) {
		gpsimport.setFilename(file.getAbsolutePath());
		// A false result fails the test here, so the test of a broken file calls doImport directly
		// instead of going through read.
		assertTrue(gpsimport.doImport());
		return gpsimport.getPaths();
	}

	private File write(String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
		return file;
	}

	private static void assertPoint(double x, double y, double z, Position3D p) {
		assertEquals(x, p.getX(), 1e-9);
		assertEquals(y, p.getY(), 1e-9);
		assertEquals(z, p.getZ(), 1e-9);
	}

	@Test
	void gpxTrackWithAllSegmentsAndRouteBecomeOnePathEach() throws Exception {
		// The lone wpt yields no path (two are expected), the two segments of the track join into
		// one path of three points, and the route becomes the second path.
		File file = write("tour.gpx", "<?xml version=\"1.0\"?>\n"
				+ "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
				+ "<wpt lat=\"1\" lon=\"2\"/>"
				+ "<trk><name>Runde</name>"
				+ "<trkseg><trkpt lat=\"47.1\" lon=\"11.1\"><ele>1200.5</ele></trkpt>"
				+ "<trkpt lat=\"47.2\" lon=\"11.2\"><ele>1300</ele></trkpt></trkseg>"
				+ "<trkseg><trkpt lat=\"47.3\" lon=\"11.3\"/></trkseg></trk>"
				+ "<rte><name>Route</name><rtept lat=\"46.0\" lon=\"10.0\"><ele>500</ele></rtept>"
				+ "<rtept lat=\"46.1\" lon=\"10.1\"/></rte></gpx>");
		List<Path> paths = read(new GPXImport(), file);
		assertEquals(2, paths.size());
		assertEquals("Runde", paths.get(0).getName());
		assertEquals(3, paths.get(0).getPoints().size());
		assertPoint(11.1, 47.1, 1200.5, paths.get(0).getPoints().get(0));
		// A trkpt without ele gets height 0.
		assertPoint(11.3, 47.3, 0, paths.get(0).getPoints().get(2));
		assertEquals("Route", paths.get(1).getName());
		assertPoint(10.0, 46.0, 500, paths.get(1).getPoints().get(0));
	}

	@Test
	void brokenFileFailsAndExternalEntityIsNotRead() throws Exception {
		GPSImport gpsimport = new GPXImport();
		// The unclosed document makes doImport return false.
		gpsimport.setFilename(write("broken.gpx", "<gpx><trk>").getAbsolutePath());
		assertFalse(gpsimport.doImport());

		File secret = write("secret.txt", "geheim");
		// The DOCTYPE declares an entity that refers to the secret file; the import must still
		// succeed, but the path name must not contain that file's text.
		File file = write("entity.gpx", "<?xml version=\"1.0\"?>\n<!DOCTYPE gpx [<!ENTITY x SYSTEM \""
				+ secret.toURI() + "\">]>\n<gpx><trk><name>a&x;</name><trkseg><trkpt lat=\"1\" lon=\"2\"/>"
				+ "</trkseg></trk></gpx>");
		List<Path> paths = read(new GPXImport(), file);
		// String.valueOf keeps the check from throwing if the name is null.
		assertFalse(String.valueOf(paths.get(0).getName()).contains("geheim"));
	}

	@Test
	void tcxCourseSkipsTrackpointsWithoutPosition() throws Exception {
		// The second Trackpoint has an altitude but no Position and must be dropped; the third has
		// no altitude and gets 0.
		File file = write("course.tcx", "<?xml version=\"1.0\"?>\n"
				+ "<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\">"
				+ "<Courses><Course><Name>Pass</Name><Track>"
				+ "<Trackpoint><Position><LatitudeDegrees>46.5</LatitudeDegrees><LongitudeDegrees>9.8</LongitudeDegrees>"
				+ "</Position><AltitudeMeters>2300.5</AltitudeMeters></Trackpoint>"
				+ "<Trackpoint><AltitudeMeters>2310</AltitudeMeters></Trackpoint>"
				+ "<Trackpoint><Position><LatitudeDegrees>46.6</LatitudeDegrees><LongitudeDegrees>9.9</LongitudeDegrees>"
				+ "</Position></Trackpoint></Track></Course></Courses></TrainingCenterDatabase>");
		List<Path> paths = read(new GarminHstImport(), file);
		assertEquals(1, paths.size());
		assertEquals("Pass", paths.get(0).getName());
		assertEquals(2, paths.get(0).getPoints().size());
		assertPoint(9.8, 46.5, 2300.5, paths.get(0).getPoints().get(0));
		assertPoint(9.9, 46.6, 0, paths.get(0).getPoints().get(1));
	}

	@Test
	void kmzReadsEveryLineStringOfItsKmlEntry() throws Exception {
		// The Point placemark makes no path; the MultiGeometry gives one path per LineString, both
		// named A, and placemark B adds a third. The second line string puts its coordinates on
		// separate lines and has no heights.
		String kml = "<?xml version=\"1.0\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ "<Placemark><name>Punkt</name><Point><coordinates>1,2,3</coordinates></Point></Placemark>"
				+ "<Placemark><name>A</name><MultiGeometry>"
				+ "<LineString><coordinates>11.0,47.0,800 11.1,47.1,900</coordinates></LineString>"
				+ "<LineString><coordinates>\n 12.0,48.0\n 12.1,48.1\n</coordinates></LineString>"
				+ "</MultiGeometry></Placemark>"
				+ "<Placemark><name>B</name><LineString><coordinates>13,49,100 13.1,49.1,110</coordinates>"
				+ "</LineString></Placemark></Document></kml>";
		File file = new File(dir, "tracks.kmz");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// An empty text entry comes before the KML entry, so the importer has to reach the
			// .kml entry rather than read the first one.
			zip.putNextEntry(new ZipEntry("files/readme.txt"));
			zip.putNextEntry(new ZipEntry("files/tracks.kml"));
			zip.write(kml.getBytes(StandardCharsets.UTF_8));
		}
		List<Path> paths = read(new GoogleEarthKMLImport(), file);
		assertEquals(3, paths.size());
		assertEquals("A", paths.get(0).getName());
		assertPoint(11.1, 47.1, 900, paths.get(0).getPoints().get(1));
		assertEquals("A", paths.get(1).getName());
		assertPoint(12.1, 48.1, 0, paths.get(1).getPoints().get(1));
		assertEquals("B", paths.get(2).getName());
		assertEquals(2, paths.get(2).getPoints().size());
	}

	@Test
	void qdImportReadsTheWegeCoordinateStringPerLine() throws Exception {
		// A comment line, then one line per path with the coordinate string from
		// getPointsAsKoordinatenString, the first followed by a tab and a name; the blank line in
		// between must not add a path.
		Path2 source = new Path2();
		source.add(new Position3D(11.25, 47.5, 612), null);
		source.add(new Position3D(11.3, 47.55, 700), null);
		File file = write("kandidaten.qdtp_imp", "# QD Import\n" + source.getPointsAsKoordinatenString()
				+ "\tNeuer Weg\n\n" + source.getPointsAsKoordinatenString() + "\n");
		List<Path> paths = read(new QDImport(), file);
		assertEquals(2, paths.size());
		assertEquals("Neuer Weg", paths.get(0).getName());
		assertEquals(2, paths.get(0).getPoints().size());
		assertPoint(11.25, 47.5, 612, paths.get(0).getPoints().get(0));
		assertPoint(11.3, 47.55, 700, paths.get(1).getPoints().get(1));
	}
}
