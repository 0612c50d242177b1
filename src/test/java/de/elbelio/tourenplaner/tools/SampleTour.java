package de.elbelio.tourenplaner.tools;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.waldura.tw.DijkstraEngine.DjkMode;

import de.elbelio.tourenplaner.client.RunningApp;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.client.data.DerbyDataSource;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList;

import java.nio.file.Path;

/**
 * A tour planned on the sample database (region 2): day "E1a Grimsel" Innertkirchen - Grimselpass
 * (marked, named, with a rest) - Gletsch, day "E1b Furka" Gletsch - Furkapass - Realp and a free
 * point beyond Realp.
 */
public final class SampleTour
{
    /** The sample database opened as the engine's data source, with region 2 loaded. */
    public static DerbyDataSource openDatabase(Path dir)
    {
        DerbyDataSource ds = RunningApp.openDerby(dir);
        TourenplanerEngine engine = TourenplanerEngine.getInstance();
        engine.resetLoadedMaps();
        engine.setDatasource(ds);
        assertNotNull(engine.loadRegion(2));
        return ds;
    }

    /**
     * Starts the program as main() does, with the tile server stand-in as its map definitions and
     * OpenStreetMap chosen, loads the sample region through the map menu and hands the program the
     * tour of create() as its current tour: maps come from GMMapPanel.getImage, which draws with the
     * running program's tile provider and tour.
     */
    public static Tour inRunningProgram(Path dir) throws Exception
    {
        Path defs = dir.resolve("mapdefinitions.xml");
        standin.TileServer.writeDefinitions(standin.TileServer.start(0).getAddress().getPort(), defs.toString());
        TourenplanerApp app = RunningApp.start("view.tilemap=OSM\n", "-mapdef:" + defs);
        RunningApp.click("MENU_MAP", "Schweiz", "Gotthard-Grimsel");
        Tour tour = create();
        RunningApp.onEdt(() -> app.setCurrentTour(tour));
        RunningApp.idle();
        return tour;
    }

    public static Tour create()
    {
        Tour tour = new Tour();
        tour.setTitle("Pässe/Runde 2024");
        tour.setDescription("Zwei Tage über Grimsel und Furka");
        Day day1 = day(tour, "E1a Grimsel", landmark(2000001), landmark(101), landmark(2000002));
        TourItem pass = day1.getTourItems().stream().filter(ti -> ti.getLandmark().getId() == 101).findFirst().get();
        pass.setCustomName("Grimsel Hospiz");
        pass.setMarkerType(TourItemMarkerTypeList.getTourItemMarkerType(TourItemMarkerTypeList.ItemMarkerType.SUMMIT));
        pass.setShowInRoadbook(true);
        pass.setDelay(1800);
        day1.recalc.nowOrLater();
        day(tour, "E1b Furka", landmark(2000002), landmark(102), landmark(2000003), new CustomLandmark(8.515, 46.602, 1550));
        tour.setCurrentday(day1);
        return tour;
    }

    private static Landmark landmark(long id)
    {
        Landmark mark = TourenplanerEngine.getLandmarkByID(id);
        assertNotNull(mark, "landmark " + id);
        return mark;
    }

    private static Day day(Tour tour, String title, Landmark... marks)
    {
        Day day = new Day(tour, null);
        tour.addDay(day);
        day.setTitle(title);
        for (Landmark mark : marks)
        {
            if (mark instanceof CustomLandmark)
                TourenplanerEngine.getInstance().getCustomLandmarks().add(mark);
            day.setCur(day.getEnd());
            day.addLandmark(mark, TourenplanerEngine.getLoadedMaps(), UiState.Insertmode.INSERT_AFTER, true, null, DjkMode.shortest);
            assertTrue(day.getEnd().getLandmark() == mark, "not routed to " + mark.getNameOrID());
        }
        return day;
    }
}
