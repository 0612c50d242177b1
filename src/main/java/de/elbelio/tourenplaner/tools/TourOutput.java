package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/**
 * PDF and PNG output of maps, profiles and day sheets of a tour (the output members of Tour). A
 * day is printed when day is given, otherwise the whole tour. Maps come from
 * GMMapPanel.getImage with the print settings (key_PRINTMAP_*), profiles from
 * ProfilePanel.getImage with the profile settings (key_PROFILE_*).
 */
public class TourOutput
{
    private static final GMMapPanel.MapTileLoadEnforcer IGNORE_FAILED_TILES = () -> {};
    private static final float MARGIN = 36;
    private static final Font TITLE = new Font(Font.HELVETICA, 16, Font.BOLD);
    private static final Font TEXT = new Font(Font.HELVETICA, 10, Font.NORMAL);
    private static final Font HEAD = new Font(Font.HELVETICA, 9, Font.BOLD);
    private static final Font CELL = new Font(Font.HELVETICA, 9, Font.NORMAL);

    /**
     * One landscape page: title, figures and the height profile.
     */
    public static void saveProfileToPDF(String filename, Tour tour, Day day) throws Exception
    {
        Sheet sheet = new Sheet(new File(filename), PageSize.A4.rotate());
        header(sheet.doc, tour, day);
        sheet.add(profileImage(tour, day, 1600, 700), 0);
        sheet.doc.close();
    }

    /**
     * One page with title and map; pageorientation 0 chooses by the shape of the map extent, 1
     * portrait, 2 landscape.
     */
    public static void saveMapToPDF(String filename, Tour tour, Day day, int pageorientation) throws Exception
    {
        boolean landscape = isLandscape(pageorientation, day != null ? day.getExtent() : tour.getExtent());
        Sheet sheet = new Sheet(new File(filename), landscape ? PageSize.A4.rotate() : PageSize.A4);
        header(sheet.doc, tour, day);
        sheet.add(mapImage(tour, day, landscape ? 1333 : 933, landscape ? 933 : 1333, null, IGNORE_FAILED_TILES), 0);
        sheet.doc.close();
    }

    /**
     * The day sheet: title, description, figures and map on the first page, profile and the list
     * of the named or marked places on the second.
     */
    public static void saveToPDF(File file, Tour tour, Day day, GMMapPanel.MapTileLoadEnforcer enforcer) throws Exception
    {
        Sheet sheet = new Sheet(file, PageSize.A4);
        header(sheet.doc, tour, day);
        if (Nullsafe.hasText(day.getDescription()))
            sheet.doc.add(new Paragraph(day.getDescription(), TEXT));
        sheet.add(mapImage(null, day, 933, 1333, null, enforcer), 0);
        sheet.doc.newPage();
        sheet.add(profileImage(tour, day, 1600, 600), 0);
        sheet.doc.add(itemTable(day));
        sheet.doc.close();
    }

    /**
     * The route cut into parts of splitLengths km (the last part takes the rest), each part's
     * map as its own PNG of width x height: "name_1.png", "name_2.png", ...; a single part is
     * written to filename itself. pageorientation as in saveMapToPDF turns the picture.
     */
    public static void saveMapToRoadbookPDF(String filename, Tour tour, Day day, int countSplits, double[] splitLengths,
            int width, int height, int pageorientation) throws Exception
    {
        List<Extent> sections = sections(tour, day, splitLengths != null ? splitLengths : new double[] { Double.MAX_VALUE });
        String base = filename.replaceAll("(?i)\\.png$", "");
        for (int i = 0; i < sections.size(); i++)
        {
            Extent extent = sections.get(i).getExtentWithRelativeMargin(0.05, 0.05);
            boolean landscape = isLandscape(pageorientation, extent);
            int w = landscape == width > height ? width : height;
            int h = landscape == width > height ? height : width;
            BufferedImage img = mapImage(tour, day, w, h, extent, IGNORE_FAILED_TILES);
            ImageIO.write(img, "png", new File(sections.size() == 1 ? filename : base + "_" + (i + 1) + ".png"));
        }
    }

    public static void saveMapToPNG(String filename, Tour tour, Day day, int width, int height) throws Exception
    {
        ImageIO.write(mapImage(tour, day, width, height, null, IGNORE_FAILED_TILES), "png", new File(filename));
    }

    /**
     * An open PDF document; images keep their place in the text flow.
     */
    private static class Sheet
    {
        final Document doc;
        final PdfWriter writer;

        Sheet(File file, Rectangle size) throws Exception
        {
            doc = new Document(size, MARGIN, MARGIN, MARGIN, MARGIN);
            writer = PdfWriter.getInstance(doc, new FileOutputStream(file));
            writer.setStrictImageSequence(true);
            doc.open();
        }

        /**
         * Scaled to the width of the page and to the height that is left on it, less reserve.
         */
        void add(BufferedImage img, float reserve) throws Exception
        {
            Image image = Image.getInstance(img, null);
            float left = writer.getVerticalPosition(true) - doc.bottom() - reserve - 4;
            image.scaleToFit(doc.right() - doc.left(), left);
            doc.add(image);
        }
    }

    private static void header(Document doc, Tour tour, Day day) throws Exception
    {
        double length = 0, climb = 0, time = 0;
        for (Day d : day != null ? List.of(day) : tour.getDays())
        {
            length += d.getLength();
            climb += d.getTotalclimb();
            time += d.getRideTime();
        }
        String title = day != null ? day.getKMLTitle() : Nullsafe.string(tour.getTitle());
        doc.add(new Paragraph(title, TITLE));
        if (day != null && Nullsafe.hasText(tour.getTitle()))
            doc.add(new Paragraph(tour.getTitle(), TEXT));
        DecimalFormat km = new DecimalFormat("###,##0.0");
        DecimalFormat m = new DecimalFormat("###,##0");
        String figures = "Länge: " + km.format(length) + " km   Höhenmeter: " + m.format(climb) + " m   Fahrzeit: "
                + (long) (time / 3600) + ":" + String.format("%02d", (long) (time / 60) % 60) + " h";
        if (day != null)
        {
            figures += "   Ø " + km.format(day.getAvgSpeed()) + " km/h   Höhe: " + m.format(day.getMinAltitude()) + " - "
                    + m.format(day.getMaxAltitude()) + " m   SQZ: " + km.format(day.getSQZ());
        }
        Paragraph p = new Paragraph(figures, TEXT);
        p.setSpacingAfter(8);
        doc.add(p);
    }

    private static BufferedImage mapImage(Tour tour, Day day, int width, int height, Extent extent,
            GMMapPanel.MapTileLoadEnforcer enforcer)
    {
        UserSettings s = UserSettings.getInstance();
        return GMMapPanel.getImage(width, height, day == null ? tour : null, day, s.key_PRINTMAP_GREYSCALE.getBoolean(),
                s.key_PRINTMAP_TRANSPARENCY.getDouble(), extent, false, true, enforcer);
    }

    private static BufferedImage profileImage(Tour tour, Day day, int width, int height)
    {
        UserSettings s = UserSettings.getInstance();
        return ProfilePanel.getImage(width, height, s.key_PROFILE_SHOWNAMES.getBoolean(), true,
                s.key_PROFILE_SHOWALTITUDELINES.getBoolean(), day != null ? day.getProfile() : tour.getProfile(), null,
                s.key_PROFILE_PRINTTRANSPARENT.getBoolean(), 1, 0.1, day != null ? day : tour, true);
    }

    /**
     * Places the roadbook shows: selectable items with a name, marked items and those set for the
     * roadbook.
     */
    private static PdfPTable itemTable(Day day)
    {
        PdfPTable table = new PdfPTable(new float[] { 1, 5, 1.2f, 1.2f });
        table.setWidthPercentage(100);
        table.setSpacingBefore(10);
        for (String head : new String[] { "km", "Ort", "Höhe", "Hm" })
            table.addCell(new Paragraph(head, HEAD));
        table.setHeaderRows(1);
        DecimalFormat km = new DecimalFormat("0.0");
        DecimalFormat m = new DecimalFormat("0");
        for (TourItem item : day.getTourItems())
        {
            String name = Nullsafe.hasText(item.getRoadbookName()) ? item.getRoadbookName()
                    : Nullsafe.hasText(item.getCustomName()) ? item.getCustomName() : item.getLandmark().getName();
            if (!(item.isShowInRoadbook() || item.getMarkerType() != null
                    || (item.getType() == TourItem.TYPE.SELECTABLE && Nullsafe.hasText(name))))
                continue;
            table.addCell(new Paragraph(km.format(item.getDistance()), CELL));
            table.addCell(new Paragraph(Nullsafe.hasText(name) ? name : item.getLandmark().getNameOrID(), CELL));
            table.addCell(new Paragraph(m.format(item.getLandmark().getAltitude()), CELL));
            table.addCell(new Paragraph(m.format(item.getTotalclimb()), CELL));
        }
        return table;
    }

    /**
     * Auto (0) is landscape when the extent is wider than high on the ground.
     */
    private static boolean isLandscape(int pageorientation, Extent extent)
    {
        if (pageorientation != 0)
            return pageorientation == 2;
        if (extent == null || !extent.isValid())
            return false;
        double midLat = (extent.getLl().getY() + extent.getUr().getY()) / 2;
        return extent.getWidthHeightRatio() * Math.cos(Math.toRadians(midLat)) > 1;
    }

    /**
     * Extents of the route parts along the joined path; a point on a boundary belongs to both
     * parts, the last part takes what is left of the route.
     */
    public static List<Extent> sections(Tour tour, Day day, double[] lengths)
    {
        List<Path> total = new ArrayList<Path>();
        if (day != null)
            day.getTotalPath(total);
        else
            tour.getTotalPath(total);
        List<Position3D> points = new ArrayList<Position3D>();
        for (Path path : total)
            points.addAll(path.getPoints());
        double[] pointKm = new double[points.size()];
        for (int i = 1; i < points.size(); i++)
            pointKm[i] = pointKm[i - 1] + CoordinateUtils.getRealDistance(points.get(i - 1), points.get(i)) / 1000.0;
        List<Extent> sections = new ArrayList<Extent>();
        int idx = 0;
        double end = 0;
        for (int s = 0; s < lengths.length && idx < points.size(); s++)
        {
            end += lengths[s];
            Extent extent = new Extent();
            if (idx > 0)
                extent.include(points.get(idx - 1));
            while (idx < points.size() && (pointKm[idx] <= end || s == lengths.length - 1))
            {
                extent.include(points.get(idx));
                idx++;
            }
            if (extent.isValid())
                sections.add(extent);
        }
        return sections;
    }
}
