package de.elbelio.tourenplaner.tools;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.waldura.tw.DijkstraEngine.DjkMode;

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

import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;

/**
 * A tour planned on the sample database (region 2): day "E1a Grimsel" Innertkirchen - Grimselpass
 * (marked, named, with a rest) - Gletsch, day "E1b Furka" Gletsch - Furkapass - Realp and a free
 * point beyond Realp.
 */
public final class SampleTour
{
    public static DerbyDataSource openDatabase(Path dir)
    {
        TourenplanerApp.getApplicationProperties().setProperty("db.derby.dir", dir.resolve("db").toString());
        DerbyDataSource ds = new DerbyDataSource();
        assertTrue(ds.open(false));
        TourenplanerEngine engine = TourenplanerEngine.getInstance();
        engine.resetLoadedMaps();
        engine.setDatasource(ds);
        assertNotNull(engine.loadRegion(2));
        return ds;
    }

    /**
     * Maps come from GMMapPanel.getImage, which draws with the running program's tile provider:
     * the tile server stand-in, and a program instance holding the provider, its UI state and the
     * tour.
     */
    public static HttpServer tileMaps(Path dir, Tour tour) throws Exception
    {
        HttpServer server = standin.TileServer.start(0);
        File defs = dir.resolve("mapdefinitions.xml").toFile();
        standin.TileServer.writeDefinitions(server.getAddress().getPort(), defs.getPath());
        try (FileInputStream in = new FileInputStream(defs))
        {
            assertTrue(MapTileProviderList.initProviderList(in));
        }
        Field app = TourenplanerApp.class.getDeclaredField("app");
        app.setAccessible(true);
        if (app.get(null) == null)
        {
            app.set(null, new TourenplanerApp());
        }
        TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
        tpa.currentMapTileProvider = MapTileProviderList.getInstance().listMapTileProvider.get(0);
        for (String[] field : new String[][] { { "uiState", "" }, { "currentTour", "" } })
        {
            Field f = TourenplanerApp.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.set(tpa, "uiState".equals(field[0]) ? new UiState() : tour);
        }
        return server;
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
