/*
 * Writes GPX 1.1 files for a whole tour, single days or a list of paths. Each public method turns
 * its input into Track objects through Track.ofDay or Track.ofPaths, each with a start time in
 * epoch milliseconds, and passes the list to write, which builds the JDOM document with metadata,
 * waypoints and tracks. The trackName given to write decides the layout: a name merges all tracks
 * into one trk, null gives one trk per track.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Writes GPX 1.1 tracks (trkpt lat/lon/ele/time) with waypoints; times from the start time plus
 * distance/speed. maxPoints -1 keeps all points.
 */
public class GPXTool
{
    private static final Namespace GPX = Namespace.getNamespace("http://www.topografix.com/GPX/1/1");

    /**
     * One track of the day; day null gives one track over all days of the tour.
     */
    public static void writeTourGPX(Tour tour, Day day, File file, int maxPoints, double speedKmh, GregorianCalendar start) throws Exception
    {
        List<Track> tracks = new ArrayList<Track>();
        // Running clock: each day's track starts at the time of the previous day's last point, so
        // the times continue across days; a day without points leaves the clock where it was.
        long time = start.getTimeInMillis();
        for (Day d : day != null ? List.of(day) : tour.getDays())
        {
            Track track = Track.ofDay(d, maxPoints, speedKmh, time);
            tracks.add(track);
            time = track.points.isEmpty() ? time : track.last().time;
        }
        write(tour, tracks, file, day != null ? Track.dayName(day) : tour.getTitle());
    }

    /**
     * One track per day in one file; day may be null. Day i starts i days after start.
     */
    public static void writeTourGPXDistinct(Tour tour, Day day, File file, int maxPoints, double speedKmh, GregorianCalendar start) throws Exception
    {
        List<Track> tracks = new ArrayList<Track>();
        List<Day> days = day != null ? List.of(day) : tour.getDays();
        for (int i = 0; i < days.size(); i++)
        {
            // 86400000 ms is one day, so day i starts i days after start instead of following on
            // from the previous day's last point.
            Track track = Track.ofDay(days.get(i), maxPoints, speedKmh, start.getTimeInMillis() + i * 86400000L);
            // Waypoints are dropped, so this file holds tracks only.
            track.waypoints.clear();
            tracks.add(track);
        }
        write(tour, tracks, file, null);
    }

    public static void writePathlist(List<Path> paths, File file, String name, double speedKmh, GregorianCalendar start) throws Exception
    {
        List<Track> tracks = new ArrayList<>();
        for (Path path : paths)
            tracks.add(Track.ofPaths(List.of(path), name, -1, speedKmh, start.getTimeInMillis()));
        write(null, tracks, file, name);
    }

    /**
     * trackName null: every track becomes its own trk; otherwise one trk with one trkseg per
     * track.
     */
    private static void write(Tour tour, List<Track> tracks, File file, String trackName) throws Exception
    {
        Element root = new Element("gpx", GPX);
        root.setAttribute("version", "1.1");
        root.setAttribute("creator", "Tourenplaner " + TourenplanerApp.VERSION);
        Element metadata = new Element("metadata", GPX);
        if (tour != null && Nullsafe.hasText(tour.getTitle()))
            metadata.addContent(Track.el("name", GPX, tour.getTitle()));
        if (!tracks.isEmpty())
            metadata.addContent(Track.el("time", GPX, Track.isoTime(tracks.get(0).startTime())));
        root.addContent(metadata);

        // Waypoints go before any trk, as the GPX 1.1 schema orders wpt elements ahead of trk
        // elements.
        for (Track track : tracks)
        {
            for (Track.Waypoint wp : track.waypoints)
            {
                Element wpt = point("wpt", wp);
                wpt.addContent(Track.el("name", GPX, wp.name));
                if (wp.sym != null)
                    wpt.addContent(Track.el("sym", GPX, wp.sym));
                root.addContent(wpt);
            }
        }
        Element trk = null;
        for (Track track : tracks)
        {
            // With a name only the first track opens a trk and later ones add their trkseg to it;
            // with null each track opens its own trk under its own name.
            if (trk == null || trackName == null)
            {
                trk = new Element("trk", GPX);
                trk.addContent(Track.el("name", GPX, Nullsafe.string(trackName != null ? trackName : track.name)));
                root.addContent(trk);
            }
            Element seg = new Element("trkseg", GPX);
            for (Track.Point p : track.points)
                seg.addContent(point("trkpt", p));
            trk.addContent(seg);
        }
        Track.write(new Document(root), file);
    }

    private static Element point(String tag, Track.Point p)
    {
        Element e = new Element(tag, GPX);
        e.setAttribute("lat", String.valueOf(p.lat));
        e.setAttribute("lon", String.valueOf(p.lon));
        // Elevation to one decimal: 123.46 × 10 = 1234.6 rounds to 1235, written as 123.5.
        e.addContent(Track.el("ele", GPX, Math.round(p.ele * 10) / 10.0));
        e.addContent(Track.el("time", GPX, Track.isoTime(p.time)));
        return e;
    }
}
