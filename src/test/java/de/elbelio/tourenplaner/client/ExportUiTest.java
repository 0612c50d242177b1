package de.elbelio.tourenplaner.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.tools.SampleTour;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TourServer;

/**
 * A tour tip uploaded with the login reaches the server stand-in as tour file; the tour keeps its
 * own file name.
 */
class ExportUiTest
{
    @TempDir
    Path dir;

    @Test
    void tipUploadReachesServer() throws Exception
    {
        SampleTour.openDatabase(dir);
        Tour tour = SampleTour.create();
        tour.setCurrentfilename("runde.qdtp");
        Files.writeString(dir.resolve("users.txt"), "tester:geheim:4711\n");
        TourServer server = new TourServer(dir.toFile(), dir.resolve("users.txt").toFile(), dir.resolve("feedback.txt").toFile());
        server.start(0);
        String before = UserSettings.getInstance().key_TIPP_UPLOAD_URL.get();
        try
        {
            UserSettings.getInstance().key_TIPP_UPLOAD_URL.set("http://localhost:" + server.getPort() + "/TPServer/TippUpload");
            FeedbackClient.LoginData login = new FeedbackClient.LoginData();
            login.userId = 4711L;
            login.cookie = "session=1";
            login.elbelioUser = "tester";
            ExportUi.tourUpload(tour, null, null, null, login, false);
        }
        finally
        {
            UserSettings.getInstance().key_TIPP_UPLOAD_URL.set(before);
            server.stop();
        }
        File uploaded = dir.resolve("tipps/4711_runde.qdtp").toFile();
        Element root = new SAXBuilder().build(uploaded).getRootElement();
        assertEquals("elbelio-tourenplaner-tour", root.getName());
        assertEquals(2, root.getChild("days").getChildren("day").size());
        assertEquals("runde.qdtp", tour.getCurrentfilename());
        assertTrue(tour.getCurrentfilepath() == null, "still unsaved");
    }
}
