package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.common.tour.Tour;

/**
 * Reads and writes tours as .qdtp (XML).
 */
public class QdtpFileFormat
{
    /**
     * Loads the file and hands the tour to the UI; addTo null gives a new tour, otherwise the days
     * are appended to addTo. Errors are shown as dialogs.
     */
    public static void loadTourIntoUi(String filename, Tour addTo, TourenplanerApp app)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    public static void save(String filename, Tour tour, String createdBy, String version) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
