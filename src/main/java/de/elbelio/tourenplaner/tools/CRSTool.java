package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Writes course files; the dialect follows the file extension: ".tcx" gives a
 * TrainingCenterDatabase v2 course, anything else a CRS course.
 */
public class CRSTool
{
    public static void writeDayCRS(Tour tour, Day day, File file, int maxPoints, double speedKmh, GregorianCalendar start) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    public static void writePathlist(List<Path> paths, File file, int maxPoints, double speedKmh, GregorianCalendar start, Object param) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
