/*
 * Generates one output file per hotel of the static maplist: an HTML list of the nearest other
 * hotels or a PNG map centred on the hotel. main parses the options, creates the output directory
 * and loops over the hotels, dispatching on the type. The same hotel list also serves as the pool
 * of neighbour candidates.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes HTML and image snippets for hotels. Arguments: -outdir:<dir> and
 * -type:hotelneighbour|hotellocationmap|hoteldetailmap. maplist must be set before main.
 * Per hotel "&lt;id&gt;.html" (the nearest other hotels) or "&lt;id&gt;.png" (map around the
 * hotel, marked in the middle).
 */
public class ElbelioTool
{
    private static final Logger LOG = LoggerFactory.getLogger(ElbelioTool.class);
    private static final String HOTEL_URL = "http://www.pass-portal.example/Hotels/Hotels.pl?ID=";
    /**
     * At most this many neighbours are listed, and only those within NEIGHBOUR_RADIUS_M metres.
     */
    private static final int NEIGHBOURS = 5;
    private static final double NEIGHBOUR_RADIUS_M = 25000;

    public static MapList maplist = null;

    public static void main(String[] args)
    {
        String outdir = ".";
        String type = "";
        // A later argument with the same prefix overrides an earlier one; unrecognised arguments
        // are ignored.
        for (String arg : args)
        {
            if (arg.startsWith("-outdir:"))
                outdir = arg.substring("-outdir:".length());
            else if (arg.startsWith("-type:"))
                type = arg.substring("-type:".length());
        }
        List<Facility> hotels = maplist.listAllHotels(null);
        File dir = new File(outdir);
        dir.mkdirs();
        for (Facility hotel : hotels)
        {
            try
            {
                // An unknown or missing type writes nothing, but the loop still visits every
                // hotel. An exception for one hotel is logged and the next hotel is processed.
                if ("hotelneighbour".equals(type))
                    writeNeighbours(hotel, hotels, new File(dir, hotel.getId() + ".html"));
                else if ("hotellocationmap".equals(type))
                    writeMap(hotel, 300, 200, 10000, new File(dir, hotel.getId() + ".png"));
                else if ("hoteldetailmap".equals(type))
                    writeMap(hotel, 500, 400, 1500, new File(dir, hotel.getId() + ".png"));
            }
            catch (Exception e)
            {
                LOG.error("hotel " + hotel.getId(), e);
            }
        }
    }

    private static void writeNeighbours(Facility hotel, List<Facility> hotels, File file) throws Exception
    {
        Position3D pos = hotel.getPosition();
        // Excludes the hotel itself by identity, keeps hotels within the radius, sorts them by
        // ascending distance and keeps the first five. A hotel with no neighbours gets an empty
        // list.
        List<Facility> near = hotels.stream()
                .filter(h -> h != hotel && CoordinateUtils.getRealDistance(pos, h.getPosition()) <= NEIGHBOUR_RADIUS_M)
                .sorted(Comparator.comparingDouble(h -> CoordinateUtils.getRealDistance(pos, h.getPosition())))
                .limit(NEIGHBOURS).collect(Collectors.toList());
        DecimalFormat km = new DecimalFormat("0.0");
        try (Writer out = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8))
        {
            out.write("<ul class=\"hotelnachbarn\">\n");
            for (Facility h : near)
            {
                // Distances are printed in km with one decimal, so 12340 m gives "12.3 km".
                out.write("<li><a href=\"" + HOTEL_URL + h.getId() + "\">" + escape(h.getNameAndCity()) + "</a> "
                        + km.format(CoordinateUtils.getRealDistance(pos, h.getPosition()) / 1000) + " km</li>\n");
            }
            out.write("</ul>\n");
        }
    }

    /**
     * Map of radius metres around the hotel with a red ring in the middle.
     */
    private static void writeMap(Facility hotel, int width, int height, double radius, File file) throws Exception
    {
        Position3D pos = hotel.getPosition();
        // Converts the radius in metres to a half-height in degrees of latitude: 10000 m gives
        // about 0.0898.
        double dLat = radius / 111320.0;
        // The half-width is divided by the cosine of the latitude. At 60 degrees the cosine is
        // 0.5, so dLon is twice dLat and the box stays roughly square on the ground.
        double dLon = dLat / Math.cos(Math.toRadians(pos.getY()));
        Extent extent = new Extent(new Position3D(pos.getX() - dLon, pos.getY() - dLat), new Position3D(pos.getX() + dLon, pos.getY() + dLat));
        BufferedImage img = GMMapPanel.getImage(width, height, null, null, false, 1.0, extent, false, false, () -> {});
        Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.RED);
        g2.setStroke(new BasicStroke(3));
        // Draws a 16-pixel ring around the image centre; for 300x200 its bounding box starts at
        // (142, 92). The extent is symmetric around the hotel.
        g2.drawOval(width / 2 - 8, height / 2 - 8, 16, 16);
        g2.dispose();
        ImageIO.write(img, "png", file);
    }

    private static String escape(String s)
    {
        // The ampersand is replaced first so the entities added afterwards are not escaped again:
        // "A<B" gives "A&lt;B", not "A&amp;lt;B". Null becomes empty.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
