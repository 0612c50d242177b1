/*
 * Writes day 1 of the sample tour through the GPX, KML/KMZ and FIT writers into a temporary
 * directory, reads each file back with JDOM or the FIT decoder, and checks coordinates, times and
 * waypoints against the route. plan() runs once before the tests: it fixes START, opens the
 * database in dir and builds the tour and day that all tests share. parse, all and seconds pull
 * data out of the files. assertRoute is the common check: fixed start and end points, and each
 * point's time equal to the distance ridden so far at SPEED. The last test joins overlay paths in
 * the import GPXTool and writes them as KMZ.
 */
package de.elbelio.tourenplaner.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipFile;

import com.garmin.fit.Decode;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesgListener;

import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Day 1 of the sample tour written as GPX, KML/KMZ and FIT and read back: the route
 * from Innertkirchen to Gletsch with times at 20 km/h from the start, and the named pass.
 */
class GpsExportTest
{
    @TempDir
    static Path dir;
    static Tour tour;
    static Day day;
    /**
     * UTC, so the expected seconds do not depend on the machine's time zone; plan() sets the value
     * before any test reads it.
     */
    static final GregorianCalendar START = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    /**
     * In km/h; assertRoute divides it by 3.6 to get metres per second.
     */
    static final double SPEED = 20;

    /** lon, lat, seconds after START of each point read back. */
    record Point(double lon, double lat, double seconds) {}

    @BeforeAll
    static void plan()
    {
        // clear() zeroes every field, including milliseconds, so getTimeInMillis is exactly
        // 08:00:00.000; month 6 is July because GregorianCalendar months start at 0.
        START.clear();
        START.set(2024, 6, 1, 8, 0, 0);
        // Must come before create(), which looks its landmarks up in the region loaded here.
        SampleTour.openDatabase(dir);
        tour = SampleTour.create();
        day = tour.getDay(0);
    }

    private static Element parse(File file) throws Exception
    {
        return new SAXBuilder().build(file).getRootElement();
    }

    private static List<Element> all(Element root, String name)
    {
        List<Element> list = new ArrayList<>();
        // GPX and KML elements sit in the document's default namespace, so the filter uses the
        // root's namespace; a filter on the name alone would match nothing.
        root.getDescendants(Filters.element(name, root.getNamespace())).forEach(list::add);
        return list;
    }

    private static double seconds(String iso)
    {
        // Example: "2024-07-01T08:01:30Z" is 90 000 ms after START, giving 90.0.
        return (Instant.parse(iso).toEpochMilli() - START.getTimeInMillis()) / 1000.0;
    }

    /** The route runs from Innertkirchen to Gletsch, and each time is the distance so far at SPEED. */
    private static void assertRoute(List<Point> points, boolean withTimes)
    {
        // More than 10 points, so the later reduction to at most 10 really drops points.
        assertTrue(points.size() > 10, "points: " + points.size());
        assertEquals(8.2275, points.get(0).lon(), 1e-5);
        assertEquals(46.7058, points.get(0).lat(), 1e-5);
        assertEquals(8.3611, points.get(points.size() - 1).lon(), 1e-5);
        assertEquals(46.5623, points.get(points.size() - 1).lat(), 1e-5);
        double meters = 0;
        for (int i = 0; i < points.size(); i++)
        {
            // meters holds the sum of the legs before point i, so point 0 expects time 0.
            if (i > 0)
                meters += CoordinateUtils.getRealDistance(points.get(i - 1).lat(), points.get(i - 1).lon(), points.get(i).lat(), points.get(i).lon());
            // Example: after 1000 m at 20 km/h (5.556 m/s) the expected time is 180 s, with 1.5 s
            // tolerance.
            if (withTimes)
                assertEquals(meters / (SPEED / 3.6), points.get(i).seconds(), 1.5, "time of point " + i);
        }
    }

    private static List<Point> gpxPoints(Element root)
    {
        List<Point> points = new ArrayList<>();
        // Each trkpt carries lon and lat attributes and a time child in the GPX namespace.
        for (Element e : all(root, "trkpt"))
            points.add(new Point(Double.parseDouble(e.getAttributeValue("lon")), Double.parseDouble(e.getAttributeValue("lat")),
                    seconds(e.getChildText("time", e.getNamespace()))));
        return points;
    }

    @Test
    void gpxHoldsTrackTimesAndNamedPass() throws Exception
    {
        File file = dir.resolve("day.gpx").toFile();
        // Point limit -1 here; the second call below passes 10.
        GPXTool.writeTourGPX(tour, day, file, -1, SPEED, START);
        Element root = parse(file);
        assertEquals("http://www.topografix.com/GPX/1/1", root.getNamespaceURI());
        List<Point> track = gpxPoints(root);
        assertRoute(track, true);
        Element pass = all(root, "wpt").stream().filter(w -> "Grimsel Hospiz".equals(w.getChildText("name", w.getNamespace())))
                .findFirst().orElseThrow();
        assertEquals(8.3336, Double.parseDouble(pass.getAttributeValue("lon")), 1e-5);
        // the rest is not in the track times: the pass is reached after the distance to it
        assertTrue(seconds(pass.getChildText("time", pass.getNamespace())) < track.get(track.size() - 1).seconds());

        // reduced to at most 10 points, start and end stay
        GPXTool.writeTourGPX(tour, day, file, 10, SPEED, START);
        List<Point> reduced = gpxPoints(parse(file));
        assertTrue(reduced.size() <= 10 && reduced.size() >= 2, "reduced: " + reduced.size());
        // Point is a record, so equals compares lon, lat and seconds exactly: the start must keep
        // its time as well as its position.
        assertEquals(track.get(0), reduced.get(0));
        assertEquals(track.get(track.size() - 1).lon(), reduced.get(reduced.size() - 1).lon(), 1e-9);
    }

    @Test
    void kmlAndKmzHoldLineAndPlacemarks() throws Exception
    {
        File kml = dir.resolve("day.kml").toFile();
        KMLTool.writeDayKML(tour, day, kml);
        Element root = parse(kml);
        List<Point> points = new ArrayList<>();
        // Only the first LineString is read; its text is whitespace-separated tokens, each of
        // which Position3D parses.
        String coordinates = all(root, "LineString").get(0).getChildTextTrim("coordinates", root.getNamespace());
        for (String token : coordinates.split("\\s+"))
        {
            Position3D p = new Position3D(token);
            // KML carries no times, so seconds is 0 and assertRoute is called without the time
            // check.
            points.add(new Point(p.getX(), p.getY(), 0));
        }
        assertRoute(points, false);
        assertTrue(all(root, "Placemark").stream().anyMatch(p -> "Grimsel Hospiz".equals(p.getChildText("name", root.getNamespace()))));

        File kmz = dir.resolve("day.kmz").toFile();
        // The same writer with a .kmz name yields a zip whose doc.kml must hold the identical
        // coordinates text.
        KMLTool.writeDayKML(tour, day, kmz);
        try (ZipFile zip = new ZipFile(kmz); InputStream in = zip.getInputStream(zip.getEntry("doc.kml")))
        {
            assertEquals(coordinates, all(new SAXBuilder().build(in).getRootElement(), "LineString").get(0)
                    .getChildTextTrim("coordinates", root.getNamespace()));
        }
    }

    @Test
    void fitCourseReadsBack() throws Exception
    {
        File file = dir.resolve("day.fit").toFile();
        FITTool.writeDayFIT(tour, day, file, SPEED, START);
        List<Point> points = new ArrayList<>();
        Decode decode = new Decode();
        MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
        // FIT stores positions as integer semicircles; dividing by FITTool.SEMICIRCLES turns them
        // into degrees like the other formats.
        broadcaster.addListener((RecordMesgListener) r -> points.add(new Point(r.getPositionLong() / FITTool.SEMICIRCLES,
                r.getPositionLat() / FITTool.SEMICIRCLES, (r.getTimestamp().getDate().getTime() - START.getTimeInMillis()) / 1000.0)));
        try (InputStream in = new FileInputStream(file))
        {
            // checkFileIntegrity consumes the stream, so read() below needs a freshly opened one.
            assertTrue(decode.checkFileIntegrity(in));
        }
        try (InputStream in = new FileInputStream(file))
        {
            // The broadcaster serves as both listener arguments of read; each record message adds
            // one Point.
            decode.read(in, broadcaster, broadcaster);
        }
        assertRoute(points, true);

        // the program's own FIT reader (GPS overlay) gets the same points
        FITDecoder decoder = new FITDecoder();
        decoder.setFilename(file.getPath());
        assertTrue(decoder.doImport());
        assertEquals(points.size(), decoder.getPaths().get(0).getPoints().size());
    }

    @Test
    void overlayPathsAreJoinedForKml() throws Exception
    {
        de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool = new de.elbelio.tourenplaner.dataimport.gps.GPXTool();
        // The first path ends at 8.21,46.70,700, where the second starts; the third lies apart and
        // stays a separate path.
        for (String coords : new String[] { "8.20,46.70,600 8.21,46.70,700", "8.21,46.70,700 8.22,46.71,650", "8.40,46.60,1000 8.41,46.60,1100" })
        {
            de.elbelio.tourenplaner.common.map.Path2 path = new de.elbelio.tourenplaner.common.map.Path2();
            List<Position3D> points = new ArrayList<>();
            path.setPointsFromKoordinatenString(coords, points);
            points.forEach(p -> path.add(p, null));
            gpxtool.addPath(path);
        }
        // the first two meet and become one path without the doubled point
        assertEquals(List.of(3, 2), gpxtool.getPaths().stream().map(p -> p.getPoints().size()).toList());
        // Must run before getGETitle, which reports the totals computed here.
        gpxtool.compileCumulations();
        de.elbelio.tourenplaner.common.map.Region region = new de.elbelio.tourenplaner.common.map.Region(2, "Gotthard");
        // Climb counts only the ascents: 600 to 700 and 1000 to 1100 give 200 Hm, while the 50 m
        // descent is ignored; the pattern accepts 2,9 or 2.9.
        assertTrue(gpxtool.getGETitle(java.util.Set.of(region)).matches("Gotthard: 2[,.]9 km, 200 Hm"), gpxtool.getGETitle(java.util.Set.of(region)));

        File kml = dir.resolve("overlay.kmz").toFile();
        KMLTool.writeGPXKML(gpxtool, kml, true, "ff7fff00", "Overlay");
        try (ZipFile zip = new ZipFile(kml); InputStream in = zip.getInputStream(zip.getEntry("doc.kml")))
        {
            Element root = new SAXBuilder().build(in).getRootElement();
            // The colour string passed to writeGPXKML appears unchanged in the first color
            // element.
            assertEquals("ff7fff00", all(root, "color").get(0).getText());
            List<Element> lines = all(root, "coordinates");
            assertEquals(2, lines.size());
            // The joined path has the shared point only once, and numbers are written as doubles:
            // 8.20 becomes 8.2 and 600 becomes 600.0.
            assertEquals("8.2,46.7,600.0 8.21,46.7,700.0 8.22,46.71,650.0", lines.get(0).getText());
        }
    }
}
