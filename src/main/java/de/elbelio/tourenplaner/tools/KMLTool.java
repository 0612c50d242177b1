/*
 * Writes KML documents for tours, days, landmarks, path lists and GPS tracks, and reads edited
 * path coordinates back into the database. The static writers assemble a Document element through
 * the shared helpers document, style and line, and hand it to write, which wraps it in a kml root;
 * KMLGenerate uses the same package-level helpers. An instance holds a connection from init, which
 * importPathCoordinates uses and exit releases, so init must come before the import.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.awt.Color;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;

/**
 * Writes tours, days, landmarks and path lists as KML placemarks/LineStrings (coordinates
 * "lon,lat,alt") for the KML viewer. As an instance it is an admin tool with its own database
 * connection that reads edited path coordinates back from a KML file.
 */
public class KMLTool
{
    static final Namespace KML = Namespace.getNamespace("http://www.opengis.net/kml/2.2");

    public static void writeTourKML(Tour tour, File file) throws Exception
    {
        Element doc = document(tour.getTitle(), tour.getDescription());
        for (Day day : tour.getDays())
        {
            // Days without tour items get no folder, so the tour file holds only days with
            // content.
            if (day.getTourItems().isEmpty())
                continue;
            Element folder = new Element("Folder", KML).addContent(Track.el("name", KML, day.getKMLTitle()));
            addDay(folder, day);
            doc.addContent(folder);
        }
        write(doc, file);
    }

    public static void writeDayKML(Tour tour, Day day, File file) throws Exception
    {
        writeDayKML(tour, day, file, null, null);
    }

    /**
     * urlTemplate: link for the day description, "#DAY#" is replaced by the day number;
     * linkLabel: the text of that link.
     */
    public static void writeDayKML(Tour tour, Day day, File file, String urlTemplate, String linkLabel) throws Exception
    {
        String description = Nullsafe.string(day.getDescription());
        if (urlTemplate != null)
        {
            // "#DAY#" becomes the day's number in the tour: template "tour/day#DAY#.html" for day
            // 3 gives "tour/day3.html".
            String url = urlTemplate.replace("#DAY#", String.valueOf(day.getDayInTour()));
            // The link is separated by a line break only when the description already has text, so
            // an empty description starts with the link itself.
            description += (description.isEmpty() ? "" : "<br/>") + "<a href=\"" + url + "\">" + Nullsafe.string(linkLabel) + "</a>";
        }
        Element doc = document(day.getKMLTitle(), description);
        addDay(doc, day);
        write(doc, file);
    }

    public static void writeLandmarkKML(Landmark landmark, File file) throws Exception
    {
        Element doc = document(landmark.getNameOrID(), null);
        Position3D pos = landmark.getPosition();
        doc.addContent(new Element("Placemark", KML)
                .addContent(Track.el("name", KML, landmark.getNameOrID()))
                .addContent(Track.el("description", KML, Math.round(landmark.getAltitude()) + " m"))
                .addContent(new Element("Point", KML).addContent(Track.el("coordinates", KML,
                        pos.getX() + "," + pos.getY() + "," + landmark.getAltitude()))));
        write(doc, file);
    }

    /**
     * docId names the KML document, so an edited file can be matched to this export later. Each
     * path becomes a placemark named by its id.
     */
    public static void writePathlistKML(List<Path> paths, File file, String docId) throws Exception
    {
        Element doc = document(docId, null);
        // The id attribute repeats docId on the Document element itself, next to its name.
        doc.setAttribute("id", docId);
        doc.addContent(style("path", "ff0000ff", 3));
        for (Path path : paths)
            doc.addContent(line(String.valueOf(path.getId()), "#path", path.getPoints(), true));
        write(doc, file);
    }

    /**
     * colour as KML "aabbggrr", e.g. "ff7fff00".
     */
    public static void writeGPXKML(de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool, File file, boolean bHeights, String colour, String title) throws Exception
    {
        Element doc = document(title != null ? title : file.getName(), null);
        doc.addContent(style("gps", colour, 3));
        int i = 1;
        for (Path path : gpxtool.getPaths())
        {
            // GPS lines are named "#1", "#2" and so on, in the order the paths come from gpxtool.
            doc.addContent(line("#" + i, "#gps", path.getPoints(), bHeights));
            i++;
        }
        write(doc, file);
    }

    public static void writeGPXKML(de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool, File file, boolean bHeights) throws Exception
    {
        writeGPXKML(gpxtool, file, bHeights, "ff0000ff", null);
    }

    static Element document(String name, String description)
    {
        Element doc = new Element("Document", KML);
        doc.addContent(Track.el("name", KML, Nullsafe.string(name)));
        if (Nullsafe.hasText(description))
            doc.addContent(Track.el("description", KML, description));
        return doc;
    }

    static void write(Element doc, File file) throws Exception
    {
        Track.write(new Document(new Element("kml", KML).addContent(doc)), file);
    }

    /**
     * Builds a line style that placemarks reference as "#" plus its id; colour is a KML aabbggrr
     * string.
     */
    static Element style(String id, String colour, float width)
    {
        return new Element("Style", KML).setAttribute("id", id)
                .addContent(new Element("LineStyle", KML)
                        .addContent(Track.el("color", KML, colour))
                        .addContent(Track.el("width", KML, width)));
    }

    /**
     * With heights the coordinates carry the altitude and are drawn absolute, otherwise they are
     * clamped to the ground.
     */
    static Element line(String name, String styleUrl, List<? extends Position3D> points, boolean bHeights)
    {
        // Coordinates are joined as "lon,lat" or "lon,lat,alt" separated by spaces; the trailing
        // space is trimmed at the end.
        StringBuilder sb = new StringBuilder();
        for (Position3D p : points)
        {
            sb.append(p.getX()).append(',').append(p.getY());
            if (bHeights) sb.append(',').append(p.getZ());
            sb.append(' ');
        }
        return new Element("Placemark", KML)
                .addContent(Track.el("name", KML, name))
                .addContent(Track.el("styleUrl", KML, styleUrl))
                .addContent(new Element("LineString", KML)
                        .addContent(Track.el("tessellate", KML, 1))
                        .addContent(Track.el("altitudeMode", KML, bHeights ? "absolute" : "clampToGround"))
                        .addContent(Track.el("coordinates", KML, sb.toString().trim())));
    }

    /**
     * The day's line in its own colour (red by default) and a point for every named or marked
     * item.
     */
    private static void addDay(Element parent, Day day)
    {
        // -1 keeps all points; speed and start time are 0 because only positions and waypoints are
        // used here, not times.
        Track track = Track.ofDay(day, -1, 0, 0);
        Color c = day.getLinecolor() != null ? day.getLinecolor() : Color.RED;
        // One style id per day number, e.g. "day3", so the days in one tour file keep their own
        // colours.
        String styleId = "day" + day.getDayInTour();
        // KML colours are aabbggrr, so the RGB parts are written reversed behind an opaque alpha:
        // orange (255,128,0) becomes "ff0080ff". The width falls back to 4 when the day gives 0 or
        // less.
        parent.addContent(style(styleId, String.format("ff%02x%02x%02x", c.getBlue(), c.getGreen(), c.getRed()),
                day.getLinewidth() > 0 ? day.getLinewidth() : 4));
        StringBuilder sb = new StringBuilder();
        for (Track.Point p : track.points)
            sb.append(p.lon).append(',').append(p.lat).append(',').append(p.ele).append(' ');
        // The day line sets no altitudeMode, so KML's default clampToGround applies even though
        // heights are in the coordinates.
        parent.addContent(new Element("Placemark", KML)
                .addContent(Track.el("name", KML, day.getKMLTitle()))
                .addContent(Track.el("styleUrl", KML, "#" + styleId))
                .addContent(new Element("LineString", KML)
                        .addContent(Track.el("tessellate", KML, 1))
                        .addContent(Track.el("coordinates", KML, sb.toString().trim()))));
        for (Track.Waypoint wp : track.waypoints)
        {
            parent.addContent(new Element("Placemark", KML)
                    .addContent(Track.el("name", KML, wp.name))
                    .addContent(new Element("Point", KML).addContent(Track.el("coordinates", KML,
                            wp.lon + "," + wp.lat + "," + wp.ele))));
        }
    }

    private Connection con = null;
    private boolean ownConnection = false;

    /**
     * Opens the database connection (a Connection as argument is used as it is).
     */
    public void init(Object connection) throws Exception
    {
        con = PathTool.openConnection(connection);
        // Only a connection opened here is owned; one passed in stays open on exit for its caller.
        ownConnection = !(connection instanceof Connection);
    }

    /**
     * Reads the coordinates of an edited KML file back into the path table, matched by path id
     * (the placemark names written by writePathlistKML); length in km from the new points.
     * Returns the number of paths updated.
     */
    public int importPathCoordinates(String kmlFile) throws Exception
    {
        SAXBuilder parser = new SAXBuilder();
        // External entities and DTDs are not loaded while parsing the KML file.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element root = parser.build(new File(kmlFile)).getRootElement();
        int count = 0;
        try (PreparedStatement stmt = con.prepareStatement("UPDATE Wege SET Stuetzpunkte = ?, Laenge = ? WHERE ID = ?"))
        {
            // All Placemark elements at any depth are visited, matched in the namespace of the
            // root element.
            for (Element placemark : root.getDescendants(Filters.element("Placemark", root.getNamespace())))
            {
                long id;
                try
                {
                    // Only placemarks named by a number are taken as path ids; any other name is
                    // skipped.
                    id = Long.parseLong(placemark.getChildTextTrim("name", root.getNamespace()));
                }
                catch (NumberFormatException e)
                {
                    continue;
                }
                Element line = placemark.getChild("LineString", root.getNamespace());
                // Point placemarks without a LineString are skipped.
                if (line == null)
                    continue;
                List<Position3D> points = new ArrayList<Position3D>();
                for (String token : line.getChildTextTrim("coordinates", root.getNamespace()).split("\\s+"))
                {
                    // Empty tokens are skipped; an empty coordinates text thus yields no points
                    // and stores an empty string with length 0.
                    if (!token.isEmpty())
                        points.add(new Position3D(token));
                }
                double km = 0;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < points.size(); i++)
                {
                    if (i > 0)
                    {
                        // Length sums the distances between neighbouring points, converted from
                        // metres to km: points 400 m and 600 m apart give 1.0 km.
                        km += CoordinateUtils.getRealDistance(points.get(i - 1), points.get(i)) / 1000.0;
                        sb.append(' ');
                    }
                    sb.append(points.get(i).toGECoordinate());
                }
                stmt.setString(1, sb.toString());
                stmt.setDouble(2, km);
                stmt.setLong(3, id);
                // executeUpdate returns the rows changed, so an id not found in Wege adds 0 to the
                // count.
                count += stmt.executeUpdate();
            }
        }
        return count;
    }

    public void exit()
    {
        try
        {
            // Only a connection opened by init is closed; con is cleared in any case, so the
            // instance needs init again before another import.
            if (con != null && ownConnection)
                con.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        con = null;
    }
}
