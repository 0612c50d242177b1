/*
 * Runs ExportJob directly, without the dialog, over the first two days of the sample tour and
 * checks the files it writes under a temporary folder. The tour is planned once before all tests.
 * run() builds every job with the same fixed arguments except the base folder, the formats and
 * three switches, and collects errors and progress in a Ui. The first test checks each format's
 * files for both days and the time shift of day 2. The second test runs the job twice into one
 * folder to see existing files reported, then clears the folder and joins the variants.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.client.ExportJob.Format;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.tools.SampleTour;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Maps;
import com.lowagie.text.pdf.PdfReader;

import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The export of all formats (as AllExportDialog starts it) for the two days of the sample tour.
 */
class ExportJobTest
{
    @TempDir
    static Path dir;
    static Tour tour;
    /**
     * Departure time of day 1; the GPX check below expects the first point of day 2 to be exactly
     * one day after this instant.
     */
    static final Date START = Date.from(Instant.parse("2024-07-01T06:00:00Z"));

    @BeforeAll
    static void plan() throws Exception
    {
        tour = SampleTour.inRunningProgram(dir);
    }

    /** Collects what the job reports. */
    static class Ui implements ExportJob.UiCallbacks
    {
        final List<String> errors = new ArrayList<>();
        /**
         * Starts at 0, so the first reported fraction may be any value from 0 up.
         */
        float progress = 0;

        @Override
        public void progressOneForDone(float zeroToOne)
        {
            // Fails the test as soon as the job reports a smaller fraction than the one before it.
            assertTrue(zeroToOne >= progress, "progress goes forward");
            progress = zeroToOne;
        }

        @Override
        public void addError(String error)
        {
            errors.add(error);
        }
    }

    private static List<Map.Entry<Day, String>> days()
    {
        // Pairs each day with the base name of its files; the expected paths in the first test are
        // built from these two names.
        return List.of(Maps.immutableEntry(tour.getDay(0), "01_Grimsel"), Maps.immutableEntry(tour.getDay(1), "02_Furka"));
    }

    private static Ui run(File base, List<Format> formats, boolean overwrite, boolean fullClear, boolean joinVariants)
    {
        Ui ui = new Ui();
        // The arguments are positional, so only base, formats, overwrite, fullClear and
        // joinVariants differ between the tests. run() is called on this thread, so the job has
        // finished before the Ui is returned.
        new ExportJob(base, "Runde", "", "", days(), formats, overwrite, fullClear, true, true, false, START, null, 20,
                joinVariants, false, ui).run();
        return ui;
    }

    @Test
    void writesEveryFormatForEveryDay() throws Exception
    {
        File base = dir.resolve("all").toFile();
        Ui ui = run(base, List.of(Format.values()), false, false, false);
        assertEquals(List.of(), ui.errors);
        // The progress reaches exactly 1 only if the job got to its end.
        assertEquals(1f, ui.progress);
        File runde = new File(base, "Runde");
        for (String name : new String[] { "01_Grimsel", "02_Furka" })
        {
            // Only the FIT file carries the tour name as a prefix, for example
            // fit/Runde_01_Grimsel.fit; the others use the bare day name.
            for (String file : new String[] { "gpx/" + name + ".gpx", "tcx/" + name + ".tcx", "fit/Runde_" + name + ".fit",
                    "kml/" + name + ".kml", "pdf/" + name + "_Roadbook.pdf", "pdf/" + name + "_Profil.pdf",
                    "pdf/" + name + "_Map.pdf", "png/" + name + "_Map.png" })
                assertTrue(new File(runde, file).length() > 0, file);
        }
        // day 2 starts one day later
        Element gpx = new SAXBuilder().build(new File(runde, "gpx/02_Furka.gpx")).getRootElement();
        // Takes the first trkpt in document order, looked up in the root's namespace.
        Element first = gpx.getDescendants(Filters.element("trkpt", gpx.getNamespace())).next();
        assertEquals(Instant.parse("2024-07-02T06:00:00Z"), Instant.parse(first.getChildText("time", gpx.getNamespace())));
    }

    @Test
    void existingFilesAreKeptOrClearedAndVariantsJoined() throws Exception
    {
        File base = dir.resolve("again").toFile();
        List<Format> formats = List.of(Format.gpx, Format.roadbook);
        run(base, formats, false, false, false);
        File gpxDir = new File(base, "Runde/gpx");
        // Adds a file the job never wrote, so the later full clear must remove more than the job's
        // own output.
        Files.writeString(new File(gpxDir, "old.gpx").toPath(), "<gpx/>");

        // without overwrite every existing file is reported and the dialog stays open
        Ui kept = run(base, formats, false, false, false);
        // Two days times two formats (a GPX and a roadbook PDF per day) gives 4 reported files;
        // old.gpx is not among them.
        assertEquals(4, kept.errors.size());
        assertTrue(kept.progress < 1f);

        // a full clear removes all gpx and pdf files of the tour folder, then the variants E1a and
        // E1b go into one roadbook
        assertEquals(5, ExportJob.simulateFullClear(base, "Runde", "", formats, true, true));
        // The simulated count of 5 is those four files plus old.gpx. This run overwrites, clears
        // fully and joins variants in one go.
        Ui cleared = run(base, formats, true, true, true);
        assertEquals(List.of(), cleared.errors);
        assertFalse(new File(gpxDir, "old.gpx").exists());
        // With joining on, the per-day roadbook is not written again, so its absence shows that
        // the clear removed it.
        assertFalse(new File(base, "Runde/pdf/01_Grimsel_Roadbook.pdf").exists());
        PdfReader joined = new PdfReader(new File(base, "Runde/pdf/1AB.pdf").getPath());
        // The joined roadbook of both variants has 4 pages.
        assertEquals(4, joined.getNumberOfPages());
        joined.close();
        // GPX output is still written per day after the clear.
        assertTrue(new File(gpxDir, "02_Furka.gpx").exists());
    }
}
