/*
 * Saves a sample tour as a .qdtp file in a temp folder and loads it back, comparing each day as
 * lines of text built by describe. The sample database is opened once for the class in that folder
 * before any test runs. Loading into a new Tour after the loaded maps are emptied must also load
 * the region the tour needs. Loading into a tour that already has days appends the file's days. A
 * second test rewrites a landmark id in the saved XML to an older id and still expects the same
 * tour.
 */
package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.tools.SampleTour;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A tour saved as .qdtp and loaded back (with no region loaded, as at program start) is the same
 * tour: days, items with their marks and names, free points and the route.
 */
class QdtpFileFormatTest
{
    @TempDir
    static Path dir;

    @BeforeAll
    static void database()
    {
        SampleTour.openDatabase(dir);
    }

    /** Everything of a day the file must keep, as text. */
    private static List<String> describe(Day day)
    {
        List<String> lines = new ArrayList<>();
        // Length is multiplied by 1000 and rounded, and climb is rounded, so 12.3456 becomes
        // "12346 m" and tiny floating differences after a round trip cannot fail the comparison.
        lines.add(day.getTitle() + " " + Math.round(day.getLength() * 1000) + " m " + Math.round(day.getTotalclimb()) + " Hm");
        for (TourItem ti : day.getTourItems())
        {
            // Custom landmarks are compared by their x,y position, all others by their id.
            String mark = ti.getLandmark() instanceof CustomLandmark
                    ? "custom " + ti.getLandmark().getPosition().getX() + "," + ti.getLandmark().getPosition().getY()
                    : "" + ti.getLandmark().getId();
            // A missing marker type is printed as "null" instead of reading .id, which would
            // throw.
            lines.add(mark + " " + ti.getType() + " " + ti.getRoutingMode() + " " + ti.getCustomName() + " "
                    + (ti.getMarkerType() == null ? null : ti.getMarkerType().id) + " " + ti.isShowInRoadbook() + " " + ti.getDelay());
        }
        return lines;
    }

    private static Tour load(Path file, Tour into)
    {
        QdtpFileFormat.loadTourIntoUi(file.toString(), into, null);
        return into;
    }

    @Test
    void savedTourLoadsBackTheSame() throws Exception
    {
        Tour tour = SampleTour.create();
        Path file = dir.resolve("runde.qdtp");
        QdtpFileFormat.save(file.toString(), tour, "Tester", TourenplanerApp.VERSION);
        // Saving also stores the file path on the tour that was saved.
        assertEquals(file.toString(), tour.getCurrentfilepath());

        // Emptying the loaded maps mirrors program start, so the region 2 assertion shows that
        // loading the file loaded the region itself.
        TourenplanerEngine.getInstance().resetLoadedMaps();
        Tour loaded = load(file, new Tour());
        assertNotNull(TourenplanerEngine.getLoadedMaps().getMapByRegion(2), "region loaded for the tour");
        assertEquals(tour.getTitle(), loaded.getTitle());
        assertEquals(tour.getDescription(), loaded.getDescription());
        assertEquals("Tester", loaded.getCreatedBy());
        assertEquals(2, loaded.getDays().size());
        for (int i = 0; i < 2; i++)
            assertEquals(describe(tour.getDay(i)), describe(loaded.getDay(i)));
        assertTrue(loaded.getDay(0).getTourItems().size() > 3, "generated items between the chosen places kept");

        // adding appends the days and keeps the tour's own title
        load(file, loaded);
        // Two days were already loaded and two more come from the file, so the file's second day
        // lands at index 3.
        assertEquals(4, loaded.getDays().size());
        assertEquals(tour.getTitle(), loaded.getTitle());
        assertEquals(describe(tour.getDay(1)), describe(loaded.getDay(3)));
    }

    @Test
    void replacedLandmarkIdLoadsItsSuccessor() throws Exception
    {
        Tour tour = SampleTour.create();
        Path file = dir.resolve("alt.qdtp");
        QdtpFileFormat.save(file.toString(), tour, "Tester", TourenplanerApp.VERSION);
        // Gletsch (2000002) had the id 2000099 before (Landmarkreplacements)
        Files.writeString(file, Files.readString(file, StandardCharsets.UTF_8).replace("<id>2000002</id>", "<id>2000099</id>"));
        // describe compares landmark ids, so these days only match if the loader maps 2000099 back
        // to 2000002.
        Tour loaded = load(file, new Tour());
        for (int i = 0; i < 2; i++)
            assertEquals(describe(tour.getDay(i)), describe(loaded.getDay(i)));
    }
}
