package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.tour.Tour;

/**
 * Short, file-safe names for tours and days of the export.
 */
public class RoadbookNaming
{
    /**
     * Short file-safe name from a tour title; "" or null when there is none.
     */
    public static String veryShortTourTitle(String title)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    public static String firstNamedLandmark(Tour tour, Object param)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    /**
     * File-safe name with the 1-based day number, e.g. "01_Start".
     */
    public static String cleanDayFilename(String title, int dayIndex0)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
