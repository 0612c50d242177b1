package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Writes GPX 1.1 tracks (trkpt lat/lon/ele/time) with waypoints; times from the start time plus
 * distance/speed. maxPoints -1 keeps all points.
 */
public class GPXTool
{
    public static void writeTourGPX(Tour tour, Day day, File file, int maxPoints, double speedKmh, GregorianCalendar start) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    /**
     * One track per day in one file; day may be null.
     */
    public static void writeTourGPXDistinct(Tour tour, Day day, File file, int maxPoints, double speedKmh, GregorianCalendar start) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    public static void writePathlist(List<Path> paths, File file, String name, double speedKmh, GregorianCalendar start) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
