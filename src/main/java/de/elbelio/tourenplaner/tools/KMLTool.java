package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.io.File;
import java.util.List;

/**
 * Writes tours, days, landmarks and path lists as KML placemarks/LineStrings (coordinates
 * "lon,lat,alt") for the KML viewer. As an instance it is an admin tool with its own database
 * connection that reads edited path coordinates back from a KML file.
 */
public class KMLTool
{
    public static void writeTourKML(Tour tour, File file) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    public static void writeDayKML(Tour tour, Day day, File file) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    /**
     * urlTemplate: link for the day description, "#DAY#" is replaced by the day number;
     * linkLabel: the text of that link.
     */
    public static void writeDayKML(Tour tour, Day day, File file, String urlTemplate, String linkLabel) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    public static void writeLandmarkKML(Landmark landmark, File file) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    /**
     * docId names the KML document, so an edited file can be matched to this export later.
     */
    public static void writePathlistKML(List<Path> paths, File file, String docId) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    /**
     * colour as KML "aabbggrr", e.g. "ff7fff00".
     */
    public static void writeGPXKML(de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool, File file, boolean bHeights, String colour, String title) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    public static void writeGPXKML(de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool, File file, boolean bHeights) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    /**
     * Opens the database connection.
     */
    public void init(Object param) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    /**
     * Reads the coordinates of an edited KML file back into the path table, matched by path id.
     */
    public void importPathCoordinates(String kmlFile) throws Exception
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    public void exit()
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
