package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.common.tour.Tour;

import javax.swing.JFrame;

/**
 * The export actions of the tour menu: file chooser, start time and speed, writing, errors as
 * dialogs.
 */
public class ExportUi
{
    public static void dayExportGPX(Tour tour, int dayIdx, MapPanel parent, JFrame owner)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    public static void tourExportCRS(Tour tour, int dayIdx, MapPanel parent, JFrame owner)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    public static void tourExportTCX(Tour tour, int dayIdx, MapPanel parent, JFrame owner)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    public static void dayExportPDF(Tour tour, int dayIdx, MapPanel parent, JFrame owner)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    public static void tourExportAll(Tour tour, MapPanel parent, JFrame owner)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    public static void tourExportTipp(Tour tour, MapPanel parent, JFrame owner)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    public static void tourUpload(Tour tour, MapPanel parent, FeedbackClient feedbackClient, JFrame owner,
            FeedbackClient.LoginData login, boolean param)
    {
        throw new UnsupportedOperationException("TODO area 5");
    }

    /**
     * Counts the map tiles that failed to load, so one message can be shown afterwards.
     */
    public static class NotificationDialogTileLoadEnforcer implements GMMapPanel.MapTileLoadEnforcer
    {
        @Override
        public void onFailedToLoad()
        {
            throw new UnsupportedOperationException("TODO area 5");
        }

        public void showNotificationIfSomeFailed(JFrame owner)
        {
            throw new UnsupportedOperationException("TODO area 5");
        }
    }
}
