package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;

/**
 * Short, file-safe names for tours and days of the export.
 */
public class RoadbookNaming
{
    private static final int MAX_TOUR = 24;
    private static final int MAX_DAY = 40;

    /**
     * Short file-safe name from a tour title; "" or null when there is none. Applying it twice
     * gives the same name.
     */
    public static String veryShortTourTitle(String title)
    {
        return clean(title, MAX_TOUR);
    }

    /**
     * File-safe name of the first named landmark of the tour, "" when there is none.
     */
    public static String firstNamedLandmark(Tour tour, Object param)
    {
        for (Day day : tour.getDays())
        {
            for (TourItem item : day.getTourItems())
            {
                String name = clean(item.getLandmark().getName(), MAX_TOUR);
                if (!name.isEmpty())
                    return name;
            }
        }
        return "";
    }

    /**
     * File-safe name with the 1-based day number, e.g. "01_Start"; "01" without a title.
     */
    public static String cleanDayFilename(String title, int dayIndex0)
    {
        String number = String.format("%02d", dayIndex0 + 1);
        String name = clean(title, MAX_DAY);
        return name.isEmpty() ? number : number + "_" + name;
    }

    /**
     * Letters (umlauts included), digits, '.', '-' stay; every other run of characters becomes
     * one '_'; no '_' or '.' at either end; cut to max characters, at a '_' when there is one in
     * the second half.
     */
    private static String clean(String s, int max)
    {
        if (s == null)
            return "";
        String name = s.trim().replaceAll("[^\\p{L}\\p{N}.\\-]+", "_").replaceAll("^[_.]+|[_.]+$", "");
        if (name.length() > max)
        {
            name = name.substring(0, max);
            int cut = name.lastIndexOf('_');
            if (cut > max / 2)
                name = name.substring(0, cut);
            name = name.replaceAll("[_.]+$", "");
        }
        return name;
    }
}
