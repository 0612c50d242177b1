/*
 * Builds a Garmin course XML document from a Track made from a tour day or a list of paths, and
 * writes it to a file. Both public entry points turn their input into a Track and hand it to
 * write. write picks the namespace from the file extension, then adds the course name, one lap
 * summary, one Trackpoint per track point and one CoursePoint per waypoint, in that order.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Writes course files; the dialect follows the file extension: ".tcx" gives a
 * TrainingCenterDatabase v2 course, anything else a CRS course.
 */
public class CRSTool
{
    private static final Namespace V1 = Namespace.getNamespace("http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v1");
    private static final Namespace V2 = Namespace.getNamespace("http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2");

    public static void writeDayCRS(Tour tour, Day day, File file, int maxPoints, double speedKmh, GregorianCalendar start) throws Exception
    {
        write(Track.ofDay(day, maxPoints, speedKmh, start.getTimeInMillis()), file);
    }

    public static void writePathlist(List<Path> paths, File file, int maxPoints, double speedKmh, GregorianCalendar start, Object param) throws Exception
    {
        // The course name is the file name without its last extension, so "tour.v2.crs" gives
        // "tour.v2"; a name without a dot stays whole.
        write(Track.ofPaths(paths, file.getName().replaceAll("\\.[^.]*$", ""), maxPoints, speedKmh, start.getTimeInMillis()), file);
    }

    private static void write(Track track, File file) throws Exception
    {
        boolean tcx = file.getName().toLowerCase().endsWith(".tcx");
        Namespace ns = tcx ? V2 : V1;
        Element root = new Element("TrainingCenterDatabase", ns);
        Element courses = new Element("Courses", ns);
        root.addContent(courses);
        Element course = new Element("Course", ns);
        // A .tcx course sits directly under Courses; the other dialect wraps it in a CourseFolder
        // named "Courses".
        if (tcx)
        {
            courses.addContent(course);
        }
        else
        {
            courses.addContent(new Element("CourseFolder", ns).setAttribute("Name", "Courses").addContent(course));
        }
        // Geräte zeigen nur kurze Namen an: 15 Zeichen für den Kurs, 10 für Kurspunkte.
        course.addContent(Track.el("Name", ns, shorten(track.name, 15)));

        Element lap = new Element("Lap", ns);
        // Total time is the span from the track start to the last point divided by 1000, which
        // turns milliseconds into seconds since the start comes from getTimeInMillis. An empty
        // track gives 0 and never calls last().
        lap.addContent(Track.el("TotalTimeSeconds", ns, track.points.isEmpty() ? 0 : (track.last().time - track.startTime()) / 1000));
        lap.addContent(Track.el("DistanceMeters", ns, Math.round(track.length())));
        // Begin and end positions are written only when there is at least one point.
        if (!track.points.isEmpty())
        {
            lap.addContent(position("BeginPosition", ns, track.points.get(0)));
            lap.addContent(position("EndPosition", ns, track.last()));
        }
        lap.addContent(Track.el("Intensity", ns, "Active"));
        course.addContent(lap);

        Element trk = new Element("Track", ns);
        for (Track.Point p : track.points)
        {
            Element tp = new Element("Trackpoint", ns);
            tp.addContent(Track.el("Time", ns, Track.isoTime(p.time)));
            tp.addContent(position("Position", ns, p));
            // Rounds to one decimal: 123.456 m becomes 1234.56, rounds to 1235 and ends as 123.5.
            tp.addContent(Track.el("AltitudeMeters", ns, Math.round(p.ele * 10) / 10.0));
            tp.addContent(Track.el("DistanceMeters", ns, Math.round(p.dist * 10) / 10.0));
            trk.addContent(tp);
        }
        course.addContent(trk);

        for (Track.Waypoint wp : track.waypoints)
        {
            Element cp = new Element("CoursePoint", ns);
            cp.addContent(Track.el("Name", ns, shorten(wp.name, 10)));
            cp.addContent(Track.el("Time", ns, Track.isoTime(wp.time)));
            cp.addContent(position("Position", ns, wp));
            cp.addContent(Track.el("AltitudeMeters", ns, Math.round(wp.ele * 10) / 10.0));
            cp.addContent(Track.el("PointType", ns, "Generic"));
            course.addContent(cp);
        }
        Track.write(new Document(root), file);
    }

    private static Element position(String tag, Namespace ns, Track.Point p)
    {
        return new Element(tag, ns)
                .addContent(Track.el("LatitudeDegrees", ns, p.lat))
                .addContent(Track.el("LongitudeDegrees", ns, p.lon));
    }

    /**
     * Null becomes an empty string, and the text is trimmed before it is cut to max characters, so
     * "Elbe-Radweg Etappe 3" with max 15 becomes "Elbe-Radweg Eta".
     */
    private static String shorten(String s, int max)
    {
        s = s == null ? "" : s.trim();
        return s.length() > max ? s.substring(0, max) : s;
    }
}
