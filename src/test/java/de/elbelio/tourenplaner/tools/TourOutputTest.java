package de.elbelio.tourenplaner.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.common.tour.Tour;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The day sheet with map and profile, and the page orientation of map outputs, through the Tour
 * output members as the menus call them; maps drawn from the tile server stand-in.
 */
class TourOutputTest
{
    @TempDir
    static Path dir;
    static Tour tour;

    @BeforeAll
    static void plan() throws Exception
    {
        tour = SampleTour.inRunningProgram(dir);
    }

    /** Pixels of the route line (blue) and of the profile's steep colours (dark red). */
    private static int[] count(int w, int h, int[] rgb)
    {
        int route = 0, steep = 0;
        for (int c : rgb)
        {
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            if (b > 150 && b - r > 80 && b - g > 80)
                route++;
            if (r > 100 && g < 40 && b < 80)
                steep++;
        }
        return new int[] { route, steep };
    }

    /** The images of a PDF page as [width, height, route pixels, steep pixels]. */
    private static List<int[]> images(PdfReader reader, int page) throws Exception
    {
        List<int[]> images = new ArrayList<>();
        PdfDictionary xobjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        for (PdfName name : xobjects.getKeys())
        {
            PRStream stream = (PRStream) xobjects.getAsStream(name);
            int w = stream.getAsNumber(PdfName.WIDTH).intValue(), h = stream.getAsNumber(PdfName.HEIGHT).intValue();
            byte[] data = PdfReader.getStreamBytes(stream);
            int[] rgb = new int[w * h];
            for (int i = 0; i < rgb.length; i++)
                rgb[i] = (data[3 * i] & 0xff) << 16 | (data[3 * i + 1] & 0xff) << 8 | (data[3 * i + 2] & 0xff);
            int[] counted = count(w, h, rgb);
            images.add(new int[] { w, h, counted[0], counted[1] });
        }
        return images;
    }

    @Test
    void daySheetHoldsDrawnMapAndProfile() throws Exception
    {
        File file = dir.resolve("day.pdf").toFile();
        int[] failed = { 0 };
        tour.saveToPDF(file, tour, tour.getDay(0), () -> failed[0]++);
        assertEquals(0, failed[0], "tiles failed");
        PdfReader reader = new PdfReader(file.getPath());
        assertEquals(2, reader.getNumberOfPages());
        int[] map = images(reader, 1).get(0);
        assertEquals(933, map[0]);
        assertTrue(map[2] > 500, "route drawn on the map: " + map[2]);
        int[] profile = images(reader, 2).get(0);
        assertTrue(profile[3] > 1000, "steep part of the profile coloured: " + profile[3]);
        reader.close();
    }

    @Test
    void mapPdfAndRoadbookPartsFollowPageOrientation() throws Exception
    {
        // the Grimsel day runs north-south: auto gives portrait, 2 forces landscape
        String pdf = dir.resolve("map.pdf").toString();
        for (int orientation : new int[] { 0, 2 })
        {
            tour.saveMapToPDF(pdf, tour, tour.getDay(0), orientation);
            PdfReader reader = new PdfReader(pdf);
            assertEquals(orientation == 2, reader.getPageSizeWithRotation(1).getWidth() > reader.getPageSizeWithRotation(1).getHeight());
            reader.close();
        }
        // 1 turns each part upright; a single part is written to the file name itself
        String base = dir.resolve("rb.png").toString();
        tour.saveMapToRoadbookPDF(base, null, tour.getDay(1), 2, new double[] { 6, 6 }, 400, 300, 1);
        assertEquals(300, ImageIO.read(dir.resolve("rb_1.png").toFile()).getWidth());
        assertFalse(dir.resolve("rb.png").toFile().exists());
        tour.saveMapToRoadbookPDF(base, null, tour.getDay(1), 1, new double[] { 50 }, 400, 300, 2);
        assertEquals(400, ImageIO.read(dir.resolve("rb.png").toFile()).getWidth());
    }
}
