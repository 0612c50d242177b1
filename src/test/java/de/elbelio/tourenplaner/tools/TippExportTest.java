package de.elbelio.tourenplaner.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.common.tour.Tour;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import nl.loremipsum.gif.filters.NeuQuantQuantizerOP;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The files of the tip site for tour 42, and the colour reduction its profile GIFs rest on.
 */
class TippExportTest
{
    @TempDir
    Path dir;

    @Test
    void writesAllTipFiles() throws Exception
    {
        SampleTour.openDatabase(dir);
        Tour tour = SampleTour.create();
        File folder = dir.resolve("tipp/42").toFile();
        TippExport.writeTippFiles(new File(folder, "tour42.qdtp"), 42, tour, fraction -> {});
        List<String> expected = new ArrayList<>(List.of("tour42.qdtp", "tour42.kml", "tour42.kmz", "tour42.gpx",
                "tour42_gradient_600_50.gif", "42.xml", "success"));
        for (int day = 1; day <= 2; day++)
            for (String ending : new String[] { ".kml", ".kmz", ".gpx", ".crs", "_gradient_600_50.gif", "_totalscale_gradient_600_50.gif" })
                expected.add("tour42_day_" + day + ending);
        for (String name : expected)
            assertTrue(new File(folder, name).length() > 0, name);

        BufferedImage gif = ImageIO.read(new File(folder, "tour42_day_1_gradient_600_50.gif"));
        assertEquals(600, gif.getWidth());
        assertTrue(gif.getColorModel() instanceof IndexColorModel);
        String kml = Files.readString(new File(folder, "tour42_day_2.kml").toPath());
        assertTrue(kml.contains("tipps/42/tour42_day_2.kml"), "day link of this tour");
        String xml = new String(Files.readAllBytes(new File(folder, "42.xml").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(xml.contains("LocationID=\"101\" Name=\"Grimselpass\""), xml);
    }

    @Test
    void quantizerLeavesAtMost256Colours()
    {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                img.setRGB(x, y, y < 4 ? 0 : 0xff000000 | x * 4 << 16 | y * 4 << 8 | (x + y) * 2);
        new NeuQuantQuantizerOP().filter(img, img);
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                colours.add(img.getRGB(x, y));
        assertTrue(colours.size() <= 256 && colours.size() > 100, "colours: " + colours.size());
        assertEquals(0, img.getRGB(5, 1) >>> 24, "transparent stays transparent");
        // each colour lies near the original
        int c = img.getRGB(40, 50);
        assertTrue(Math.abs(((c >> 16) & 0xff) - 160) < 24 && Math.abs(((c >> 8) & 0xff) - 200) < 24, Integer.toHexString(c));
    }
}
