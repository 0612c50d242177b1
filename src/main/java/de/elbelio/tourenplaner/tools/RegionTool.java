/*
 * Renders region boundaries as a PNG coverage map. It first collects one extent over all boundary
 * points, derives a pixel scale and image height from it, then draws each region as a translucent
 * filled polygon with outline and a label of name and ID at the centre of its own extent. Any
 * exception is logged and turns into a null result.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegionTool
{
    private static final Logger LOG = LoggerFactory.getLogger(RegionTool.class);
    /**
     * Image width in pixels; the height follows from the extent.
     */
    private static final int WIDTH = 1600;

    /**
     * Paints the coverage of the regions into an image file and returns its path, null on error.
     * Every region is filled half transparent, so overlaps show darker and gaps stay white.
     * filename names the PNG file; null or empty writes a temporary file.
     */
    public static String paintRegionCoverage(List<Region> regions, String filename)
    {
        try
        {
            Extent all = new Extent();
            for (Region region : regions)
            {
                if (region.getBoundary() != null)
                    for (Position3D p : region.getBoundary().getPoints())
                        all.include(p);
            }
            // An invalid extent ends the method with null before any image is made.
            if (!all.isValid())
                return null;
            double midLat = Math.toRadians((all.getLl().getY() + all.getUr().getY()) / 2);
            // Pixels per degree of longitude; the height divides by the cosine of the middle
            // latitude, so a degree of latitude gets more pixels: 10° wide and 5° tall at 60°
            // gives 160 px per degree and 5 × 160 / 0.5 = 1600 px.
            double scale = WIDTH / (all.getUr().getX() - all.getLl().getX());
            int height = Math.max(1, (int) Math.round((all.getUr().getY() - all.getLl().getY()) * scale / Math.cos(midLat)));
            BufferedImage img = new BufferedImage(WIDTH, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = img.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.WHITE);
            g2.fillRect(0, 0, WIDTH, height);
            g2.setFont(new Font("SansSerif", Font.PLAIN, 11));
            for (Region region : regions)
            {
                if (region.getBoundary() == null || region.getBoundary().getPoints().isEmpty())
                    continue;
                Polygon poly = new Polygon();
                Extent extent = new Extent();
                for (Position3D p : region.getBoundary().getPoints())
                {
                    poly.addPoint((int) Math.round((p.getX() - all.getLl().getX()) * scale),
                            (int) Math.round((all.getUr().getY() - p.getY()) * scale / Math.cos(midLat)));
                    extent.include(p);
                }
                // Alpha 70 of 255 lets overlapping fills add up to a darker blue.
                g2.setColor(new Color(40, 80, 200, 70));
                g2.fillPolygon(poly);
                g2.setColor(new Color(20, 40, 120));
                g2.setStroke(new BasicStroke(1));
                g2.drawPolygon(poly);
                Position3D mid = extent.getMidpoint();
                String text = region.getName() + " (" + region.getID() + ")";
                // The label is centred horizontally on the midpoint of the region's own extent,
                // with its baseline at that midpoint.
                g2.drawString(text, (int) Math.round((mid.getX() - all.getLl().getX()) * scale) - g2.getFontMetrics().stringWidth(text) / 2,
                        (int) Math.round((all.getUr().getY() - mid.getY()) * scale / Math.cos(midLat)));
            }
            g2.dispose();
            // A null or blank filename gives a temporary file with prefix "regioncoverage_".
            File file = filename != null && !filename.trim().isEmpty() ? new File(filename) : File.createTempFile("regioncoverage_", ".png");
            ImageIO.write(img, "png", file);
            return file.getAbsolutePath();
        }
        catch (Exception e)
        {
            LOG.error("region coverage not painted", e);
            return null;
        }
    }
}
