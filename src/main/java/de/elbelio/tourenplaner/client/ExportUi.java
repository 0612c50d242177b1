/*
 * Static entry points for the tour menu's export, tip and upload actions, each driven by modal
 * Swing dialogs. The single-day exports check the tour and day with checkedDay and ask for a path
 * with chooseFile; the GPS formats share exportGps and pass in their writer as a DayWriter.
 * tourExportAll hands over to AllExportDialog, while the tip export and the upload write the tour
 * to another file and then put back the tour's own file path and name. Failures while writing or
 * sending are logged and shown as message dialogs, not thrown. NotificationDialogTileLoadEnforcer
 * counts failed map tiles so that a single warning can follow.
 */
package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.gui.AllExportDialog;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.GPSExportDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.tools.CRSTool;
import de.elbelio.tourenplaner.tools.GPXTool;
import de.elbelio.tourenplaner.tools.TippExport;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The export actions of the tour menu: file chooser, start time and speed, writing, errors as
 * dialogs.
 */
public class ExportUi
{
    private static final Logger LOG = LoggerFactory.getLogger(ExportUi.class);

    /**
     * Its signature matches GPXTool.writeTourGPX and CRSTool.writeDayCRS, so both fit as method
     * references; count -1 means no point reduction.
     */
    private interface DayWriter
    {
        void write(Tour tour, Day day, File file, int count, double speed, GregorianCalendar start) throws Exception;
    }

    public static void dayExportGPX(Tour tour, int dayIdx, MapPanel parent, JFrame owner)
    {
        exportGps(tour, dayIdx, parent, owner, ".gpx", "MENU_TOUR_EXPORT_GPX", GPXTool::writeTourGPX);
    }

    public static void tourExportCRS(Tour tour, int dayIdx, MapPanel parent, JFrame owner)
    {
        exportGps(tour, dayIdx, parent, owner, ".crs", "MENU_TOUR_EXPORT_CRS", CRSTool::writeDayCRS);
    }

    public static void tourExportTCX(Tour tour, int dayIdx, MapPanel parent, JFrame owner)
    {
        // Same writer as the CRS export; only the ending and the file filter differ.
        exportGps(tour, dayIdx, parent, owner, ".tcx", "MENU_TOUR_EXPORT_TCX", CRSTool::writeDayCRS);
    }

    /**
     * Asks start time and name (GPSExportDialog) and the file, then writes the day with the
     * speed and point reduction of the settings; the name is the day's title while writing.
     */
    private static void exportGps(Tour tour, int dayIdx, MapPanel parent, JFrame owner, String ending, String filterKey,
            DayWriter writer)
    {
        Day day = checkedDay(tour, dayIdx, parent);
        if (day == null)
            return;
        GPSExportDialog exportdialog = new GPSExportDialog(owner, day.getTitle(), true);
        exportdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        exportdialog.setModal(true);
        exportdialog.pack();
        exportdialog.setVisible(true);
        // A cancelled dialog ends the export before any file is chosen or written.
        if (exportdialog.isCancelled)
            return;
        String filename = chooseFile(tour, dayIdx, parent, owner, ending, filterKey);
        if (filename == null)
            return;
        UserSettings s = UserSettings.getInstance();
        int count = -1;
        // Reduction applies only when it is switched on and the count is at least 10; for example,
        // a count of 5 becomes -1, so no reduction.
        if (s.key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean())
        {
            count = (int) s.key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
            if (count < 10)
                count = -1;
        }
        double speed = s.key_GPS_EXPORT_SPEED.get().longValue();
        // Out-of-range values fall back to 30; for example, a setting of 0 gives 30.
        if (speed < 1 || speed > 100)
            speed = 30;
        // The writer takes the name from the day's title, so the dialog's text is set as the title
        // for the write only, and finally restores the old title even after a failure.
        String oldTitle = day.getTitle();
        try
        {
            day.setTitle(exportdialog.txtBezeichnung.getText());
            // exportdialog.cal carries the start time entered in the dialog.
            writer.write(tour, day, new File(filename), count, speed, exportdialog.cal);
        }
        catch (Exception e)
        {
            LOG.error("export failed", e);
            message(parent, "ERROR_SAVING_TOUR", JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            day.setTitle(oldTitle);
        }
    }

    /**
     * The day sheet (map, profile, places) as PDF, then shown in the PDF viewer.
     */
    public static void dayExportPDF(Tour tour, int dayIdx, MapPanel parent, JFrame owner)
    {
        Day day = checkedDay(tour, dayIdx, parent);
        if (day == null)
            return;
        String filename = chooseFile(tour, dayIdx, parent, owner, ".pdf", "MENU_TOUR_EXPORT_PDF");
        if (filename == null)
            return;
        // A new counter for each export, read only after the cursor is restored, so a warning also
        // comes after a failed write.
        NotificationDialogTileLoadEnforcer enforcer = new NotificationDialogTileLoadEnforcer();
        try
        {
            // owner may be null; the cursor is changed only when there is a frame.
            if (owner != null)
                owner.setCursor(TourenplanerApp.hourglassCursor);
            tour.saveToPDF(new File(filename), tour, day, enforcer);
            // The viewer starts only when saving did not throw.
            TourenplanerApp.startPdfViewer(filename);
        }
        catch (Exception e)
        {
            LOG.error("export failed", e);
            message(parent, "ERROR_SAVING_TOUR", JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            if (owner != null)
                owner.setCursor(TourenplanerApp.defaultCursor);
        }
        enforcer.showNotificationIfSomeFailed(owner);
    }

    /**
     * Opens the dialog for all formats; it writes and closes itself (modal).
     */
    public static void tourExportAll(Tour tour, MapPanel parent, JFrame owner)
    {
        // Days with no tour items do not count; a tour with no days also passes allMatch and gets
        // the message.
        if (tour.getDays().stream().allMatch(d -> d.getTourItems().isEmpty()))
        {
            message(parent, "MSG_EMPTY_TOUR", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        AllExportDialog dialog = new AllExportDialog(owner, tour, UserSettings.getInstance());
        // isCancelled is read right after construction; it leads only to a debug log.
        if (dialog.isCancelled)
            LOG.debug("export of all formats cancelled");
    }

    /**
     * Writes the files of the tip site for the asked tip number into
     * key_PATH_EXPORTTIPPDIR/&lt;number&gt;/; the tour keeps its own file.
     */
    public static void tourExportTipp(Tour tour, MapPanel parent, JFrame owner)
    {
        if (tour.isEmpty())
        {
            message(parent, "MSG_EMPTY_TOUR", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        String answer = JOptionPane.showInputDialog(owner, "Tipp-Nummer:", TPStrings.get("MENU_TOUR_EXPORT_TIPPSITE"),
                JOptionPane.QUESTION_MESSAGE);
        // null means the input dialog was cancelled.
        if (answer == null)
            return;
        long tourid;
        try
        {
            // Surrounding spaces are allowed; text that is not a number ends the action without a
            // message.
            tourid = Long.parseLong(answer.trim());
        }
        catch (NumberFormatException e)
        {
            return;
        }
        // Example: tip number 42 writes <tip dir>/42/tour42.qdtp.
        File dir = new File(UserSettings.getInstance().key_PATH_EXPORTTIPPDIR.get(), "" + tourid);
        // Saved so that the tour points to its own file again afterwards, whatever the writer sets
        // on it.
        String path = tour.getCurrentfilepath();
        String name = tour.getCurrentfilename();
        try
        {
            if (owner != null)
                owner.setCursor(TourenplanerApp.hourglassCursor);
            // The progress callback ignores the value.
            TippExport.writeTippFiles(new File(dir, "tour" + tourid + ".qdtp"), tourid, tour, fraction -> {});
        }
        catch (Exception e)
        {
            LOG.error("tip export failed", e);
            message(parent, "ERROR_SAVING_TOUR", JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            tour.setCurrentfilepath(path);
            tour.setCurrentfilename(name);
            if (owner != null)
                owner.setCursor(TourenplanerApp.defaultCursor);
        }
    }

    /**
     * Posts the tour file (.qdtp) to key_TIPP_UPLOAD_URL with the login cookie; the user id, the
     * title and the file name go into the query. showResult: report success, too.
     */
    public static void tourUpload(Tour tour, MapPanel parent, FeedbackClient feedbackClient, JFrame owner,
            FeedbackClient.LoginData login, boolean showResult)
    {
        if (tour.isEmpty())
        {
            message(parent, "MSG_EMPTY_TOUR", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Without a passed login the stored one is read; a missing client leaves login null, which
        // gives the login error.
        if (login == null && feedbackClient != null)
            login = feedbackClient.read();
        String url = UserSettings.getInstance().key_TIPP_UPLOAD_URL.get();
        if (login == null || !Nullsafe.hasText(url))
        {
            message(parent, "ERROR_FEEDBACK_LOGIN", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String path = tour.getCurrentfilepath();
        String name = tour.getCurrentfilename();
        File temp = null;
        try
        {
            // The tour is saved to a temporary .qdtp with the user name and app version, and that
            // file's bytes form the request body.
            temp = File.createTempFile("tipp", ".qdtp");
            QdtpFileFormat.save(temp.getPath(), tour, login.elbelioUser, TourenplanerApp.VERSION);
            // A tour without a file name is sent as "tour.qdtp".
            String fileName = Nullsafe.hasText(name) ? name : "tour.qdtp";
            String query = "userid=" + login.userId + "&title=" + URLEncoder.encode(Nullsafe.string(tour.getTitle()), StandardCharsets.UTF_8)
                    + "&file=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
            // The query is joined with "&" when the URL already has one, otherwise with "?"; title
            // and file name are URL-encoded in UTF-8.
            HttpURLConnection con = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + query).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
            con.setRequestProperty("Cookie", Nullsafe.string(login.cookie));
            try (OutputStream out = con.getOutputStream())
            {
                out.write(Files.readAllBytes(temp.toPath()));
            }
            // Reading the response code completes the request; any status other than 200 becomes
            // an exception and the upload error message.
            int rc = con.getResponseCode();
            con.disconnect();
            if (rc != HttpURLConnection.HTTP_OK)
                throw new Exception("HTTP " + rc);
            // A successful upload is reported only when showResult is set; failures are always
            // shown.
            if (showResult)
                message(parent, "MSG_TIPP_UPLOADED", JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception e)
        {
            LOG.error("upload failed", e);
            message(parent, "ERROR_TIPP_UPLOAD", JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            // The temporary file is removed, and the tour's path and name are restored as in the
            // tip export.
            if (temp != null)
                temp.delete();
            tour.setCurrentfilepath(path);
            tour.setCurrentfilename(name);
        }
    }

    /**
     * The day, or null (after a message) when tour or day is empty.
     */
    private static Day checkedDay(Tour tour, int dayIdx, MapPanel parent)
    {
        if (tour.isEmpty())
        {
            message(parent, "MSG_EMPTY_TOUR", JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        Day day = tour.getDay(dayIdx);
        // A null day and a day without tour items give the same empty-day message.
        if (day == null || day.getTourItems().isEmpty())
        {
            message(parent, "MSG_EMPTY_DAY", JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        return day;
    }

    /**
     * Every message uses the information icon, whatever the type.
     */
    private static void message(MapPanel parent, String key, int type)
    {
        JOptionPane.showMessageDialog(parent, TPStrings.get(key), TPStrings.get("COMMON_MSGBOX_TITLE"), type,
                TourenplanerApp.getImageIcon("information2_48.png"));
    }

    /**
     * Save dialog in the last export folder, name proposed from the tour file and day number;
     * appends the ending when the name has none, asks before replacing. null when cancelled.
     */
    private static String chooseFile(Tour tour, int dayIdx, MapPanel parent, JFrame owner, String ending,
            String filterKey)
    {
        String filename = "";
        // Example: tour file "alps.qdtp", dayIdx 0, ending ".gpx" proposes "alps_1.gpx"; without a
        // current file the name starts empty.
        if (tour.getCurrentfilename() != null)
            filename = OtherUtils.removeFileExtension(tour.getCurrentfilename()) + "_" + (dayIdx + 1) + ending;
        // The folder is used only when it exists, and it is updated to the chosen file's folder on
        // each approval, even if replacing is then declined.
        File startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
        // Repeats the chooser until a usable file is approved or the dialog is cancelled.
        while (true)
        {
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(new File(filename));
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (startdir.exists())
                fc.setCurrentDirectory(startdir);
            fc.setFileFilter(OtherUtils.getFileFilter(ending, filterKey));
            if (fc.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION)
                return null;
            File file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
            // The ending is added when there is no dot or the last dot is more than five
            // characters from the end: "/t/tour" (dot index -1 < 2) gets ".gpx", "/t/tour.gpx" (7
            // < 6 is false) is kept, and so is any other ending of up to four letters.
            if (filename.lastIndexOf('.') < filename.length() - 5)
            {
                filename += ending;
                file = new File(filename);
            }
            // A folder or a declined replacement shows the chooser again.
            if (file.isDirectory())
            {
                message(parent, "ERROR_DIRECTORY_ALREADY_EXISTS", JOptionPane.ERROR_MESSAGE);
            }
            else if (!file.exists() || JOptionPane.showOptionDialog(parent, TPStrings.get("QUESTION_REPLACEFILE"),
                    TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    TourenplanerApp.getImageIcon("help2_48.png"), null, null) == JOptionPane.YES_OPTION)
            {
                return filename;
            }
        }
    }

    /**
     * Counts the map tiles that failed to load, so one message can be shown afterwards.
     */
    public static class NotificationDialogTileLoadEnforcer implements GMMapPanel.MapTileLoadEnforcer
    {
        /**
         * An AtomicInteger, so increments and reads from different threads lose no counts.
         */
        private final AtomicInteger failed = new AtomicInteger();

        @Override
        public void onFailedToLoad()
        {
            failed.incrementAndGet();
        }

        public int getFailedCount()
        {
            return failed.get();
        }

        public void showNotificationIfSomeFailed(JFrame owner)
        {
            // Nothing is shown when no tile failed; the message carries the count.
            if (failed.get() > 0)
            {
                JOptionPane.showMessageDialog(owner, TPStrings.get("MSG_TILES_NOT_LOADED_x", failed.get()),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
                        TourenplanerApp.getImageIcon("information2_48.png"));
            }
        }
    }
}
