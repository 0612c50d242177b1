/*
 * Builds an ordered list of track points from a day's tour items or from a list of paths.
 * Consecutive points at the same position are dropped. Each point gets its ground distance in
 * metres from the first point and a time from a fixed speed added to a start time. For a day,
 * waypoints are also collected for named or marked items, at the point where that item's landmark
 * was reached. After building, reduce thins the points to a maximum count; waypoints hold their
 * own copies and stay as they are. Static helpers format UTC times, build text elements and write
 * a JDOM document either as XML or as a KMZ zip.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Die Punkte einer Etappe oder Pfadliste in Fahrtrichtung, mit Entfernung (m) und Zeit (ms) ab
 * Start, dazu die benannten oder markierten Wegpunkte; gemeinsame Grundlage der GPS-Exporte.
 */
class Track
{
    /**
     * One track sample: lon/lat/ele come from the Position3D (x, y, z), dist is in metres from the
     * first point, and time is in epoch milliseconds as computed in add.
     */
    static class Point
    {
        final double lon;
        final double lat;
        final double ele;
        final double dist;
        final long time;

        Point(double lon, double lat, double ele, double dist, long time)
        {
            this.lon = lon;
            this.lat = lat;
            this.ele = ele;
            this.dist = dist;
            this.time = time;
        }
    }

    /**
     * Copies the position, distance and time of its point, so a waypoint stays usable after reduce
     * removes that point from points.
     */
    static class Waypoint extends Point
    {
        final String name;
        /** GPS-Symbol, kann null sein. */
        final String sym;

        Waypoint(Point p, String name, String sym)
        {
            super(p.lon, p.lat, p.ele, p.dist, p.time);
            this.name = name;
            this.sym = sym;
        }
    }

    final String name;
    final List<Point> points = new ArrayList<Point>();
    final List<Waypoint> waypoints = new ArrayList<Waypoint>();
    /**
     * Epoch milliseconds given to the first point; every later time is start plus travel time at
     * metersPerMilli.
     */
    private final long start;
    /**
     * km/h divided by 3600 gives metres per millisecond, because 1 km/h = 1000 m / 3 600 000 ms;
     * for example, 30 km/h gives about 0.00833 m/ms, so 1000 m takes 120 000 ms.
     */
    private final double metersPerMilli;

    private Track(String name, double speedKmh, long start)
    {
        this.name = name;
        this.start = start;
        // Ohne brauchbare Geschwindigkeit gelten 30 km/h.
        this.metersPerMilli = (speedKmh > 0 ? speedKmh : 30) / 3600.0;
    }

    static String dayName(Day day)
    {
        return Nullsafe.hasText(day.getTitle()) ? day.getTitle() : day.getKMLTitle();
    }

    /**
     * Die Verbindungen wie in Day.recalc: erzwungener Pfad, Pfad des Items, Verbindung der
     * Landmarken; ohne Pfad eine gerade Linie.
     */
    static Track ofDay(Day day, int maxPoints, double speedKmh, long start)
    {
        Track track = new Track(dayName(day), speedKmh, start);
        List<TourItem> items = day.getTourItems();
        Landmark prev = null;
        for (TourItem item : items)
        {
            Landmark next = item.getLandmark();
            // The first item only contributes its landmark position, because no connection leads
            // to it.
            if (prev == null)
            {
                track.add(next.getPosition());
            }
            else if (next != prev)
            {
                // A forced path of the day that connects the pair wins, then the item's own path,
                // then the path the landmarks know between them.
                Path path = null;
                for (Path forced : day.getForcedpaths())
                {
                    if (forced.connects(prev, next))
                    {
                        path = forced;
                        break;
                    }
                }
                if (path == null) path = item.getPathTo();
                if (path == null) path = prev.getPathTo(next);
                // A missing path or a path with fewer than two points leaves only the two landmark
                // positions, which gives a straight segment.
                if (path != null && path.getPoints().size() > 1)
                {
                    for (Position3D pos : path.getPointsDirected(prev))
                        track.add(pos);
                }
                // The landmark itself ends the segment; add drops it when it equals the last path
                // point.
                track.add(next.getPosition());
            }
            // prev advances for every item, whether or not a waypoint is made for it.
            prev = next;
            // Name precedence is GPS name, then custom name, then landmark name; empty or null
            // texts fall through.
            String name = Nullsafe.hasText(item.getGPSName()) ? item.getGPSName()
                    : Nullsafe.hasText(item.getCustomName()) ? item.getCustomName() : next.getName();
            String sym = item.getGPSMarkerType() != null ? item.getGPSMarkerType()
                    : item.getMarkerType() != null ? item.getMarkerType().symbolTCX : null;
            // A waypoint is made for any marker, for a GPS marker, or for a selectable item with a
            // name.
            if (item.getMarkerType() != null || item.getGPSMarkerType() != null
                    || (item.getType() == TourItem.TYPE.SELECTABLE && Nullsafe.hasText(name)))
            {
                // The waypoint takes the last point added, which is this landmark's position or
                // the equal point kept before it.
                track.waypoints.add(new Waypoint(track.last(), Nullsafe.hasText(name) ? name : next.getNameOrID(), sym));
            }
        }
        track.reduce(maxPoints);
        return track;
    }

    static Track ofPaths(List<Path> paths, String name, int maxPoints, double speedKmh, long start)
    {
        Track track = new Track(name, speedKmh, start);
        for (Path path : paths)
        {
            for (Position3D pos : path.getPoints())
                track.add(pos);
        }
        track.reduce(maxPoints);
        return track;
    }

    /**
     * Points are only equal when lon and lat match exactly; the elevation of a dropped duplicate
     * is lost. Time is the distance divided by speed, rounded to whole milliseconds.
     */
    private void add(Position3D pos)
    {
        Point last = last();
        if (last != null && last.lon == pos.getX() && last.lat == pos.getY())
            return;
        double dist = last == null ? 0 : last.dist + CoordinateUtils.getRealDistance(last.lat, last.lon, pos.getY(), pos.getX());
        points.add(new Point(pos.getX(), pos.getY(), pos.getZ(), dist, start + Math.round(dist / metersPerMilli)));
    }

    Point last()
    {
        return points.isEmpty() ? null : points.get(points.size() - 1);
    }

    double length()
    {
        // The first and last points survive reduce, so the length measured before reduction stays
        // valid.
        return points.isEmpty() ? 0 : last().dist;
    }

    long startTime()
    {
        return start;
    }

    /**
     * Reduziert auf höchstens maxPoints Punkte (Douglas-Peucker, Toleranz halbiert gesucht);
     * Anfang und Ende bleiben. maxPoints <= 1 lässt alle Punkte.
     */
    private void reduce(int maxPoints)
    {
        // With maxPoints <= 1 or few enough points nothing changes. Otherwise there are more than
        // maxPoints >= 2 points, so mark always has at least three.
        if (maxPoints <= 1 || points.size() <= maxPoints)
            return;
        double lo = 0;
        double hi = 1;
        // The tolerance is in degrees of lon/lat and starts at 1.
        boolean[] keep = mark(hi);
        // Thirty bisection steps narrow the tolerance to about 1e-9 degrees. keep ends as the
        // smallest tested tolerance whose point count fits maxPoints.
        for (int i = 0; i < 30; i++)
        {
            double mid = (lo + hi) / 2;
            boolean[] test = mark(mid);
            if (count(test) <= maxPoints)
            {
                hi = mid;
                keep = test;
            }
            else
            {
                lo = mid;
            }
        }
        List<Point> kept = new ArrayList<Point>();
        for (int i = 0; i < points.size(); i++)
        {
            if (keep[i]) kept.add(points.get(i));
        }
        points.clear();
        points.addAll(kept);
    }

    private static int count(boolean[] keep)
    {
        int n = 0;
        for (boolean b : keep)
            if (b) n++;
        return n;
    }

    /**
     * Douglas-Peucker with an explicit stack of (from, to) index pairs instead of recursion.
     * Distances are planar in degrees, from Line2D.ptSegDist.
     */
    private boolean[] mark(double epsilon)
    {
        boolean[] keep = new boolean[points.size()];
        keep[0] = true;
        keep[points.size() - 1] = true;
        int[] stack = new int[2 * points.size()];
        int sp = 0;
        stack[sp++] = 0;
        stack[sp++] = points.size() - 1;
        while (sp > 0)
        {
            int to = stack[--sp];
            int from = stack[--sp];
            Point a = points.get(from);
            Point b = points.get(to);
            double max = -1;
            int idx = -1;
            for (int i = from + 1; i < to; i++)
            {
                double d = java.awt.geom.Line2D.ptSegDist(a.lon, a.lat, b.lon, b.lat, points.get(i).lon, points.get(i).lat);
                if (d > max)
                {
                    max = d;
                    idx = i;
                }
            }
            // idx stays -1 when from and to are neighbours; otherwise the farthest point is kept
            // if it lies beyond epsilon, and both halves are examined.
            if (idx != -1 && max > epsilon)
            {
                keep[idx] = true;
                stack[sp++] = from;
                stack[sp++] = idx;
                stack[sp++] = idx;
                stack[sp++] = to;
            }
        }
        return keep;
    }

    static String isoTime(long millis)
    {
        // A new formatter on each call; the literal 'Z' holds because the zone is set to UTC.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(millis));
    }

    static Element el(String name, Namespace ns, Object text)
    {
        // String.valueOf turns a number into its text and a null into "null".
        return new Element(name, ns).setText(String.valueOf(text));
    }

    /**
     * Schreibt das XML als UTF-8; eine Datei auf ".kmz" wird als zip mit dem Eintrag doc.kml
     * geschrieben.
     */
    static void write(Document doc, File file) throws Exception
    {
        XMLOutputter out = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
        try (OutputStream os = new FileOutputStream(file))
        {
            if (file.getName().toLowerCase().endsWith(".kmz"))
            {
                ZipOutputStream zos = new ZipOutputStream(os);
                zos.putNextEntry(new ZipEntry("doc.kml"));
                out.output(doc, zos);
                // finish writes the zip directory without closing os; try-with-resources then
                // closes the file stream.
                zos.finish();
            }
            else
            {
                out.output(doc, os);
            }
        }
    }
}
