/*
 * Writes a list of tour days into export files of several formats on a background thread and
 * reports progress and errors through UiCallbacks. run can first delete existing files of the
 * chosen types; filesToClear builds that list, and simulateFullClear counts the same list. Then,
 * for each day, run works out a date and a speed and calls write once per format, with target and
 * folder building each path. Roadbooks of days that share a stage number are skipped in that loop
 * and merged afterwards by joinRoadbook. Failures go through error, which counts them, and only a
 * zero count lets run report 1.0 at the end.
 */
package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.tools.CRSTool;
import de.elbelio.tourenplaner.tools.FITTool;
import de.elbelio.tourenplaner.tools.GPXTool;
import de.elbelio.tourenplaner.tools.KMLTool;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the selected days in the selected formats, as set up in AllExportDialog; runs on its
 * own thread and reports through UiCallbacks.
 */
public class ExportJob implements Runnable
{
    private static final Logger LOG = LoggerFactory.getLogger(ExportJob.class);

    /**
     * formatEnding is the file extension without dot and also the folder name per type.
     */
    public enum Format
    {
        gpx("gpx"),
        tcx("tcx"),
        fit("fit"),
        kml("kml"),
        /**
         * roadbook, profile and map share the pdf ending, so with subForType they land in the same
         * "pdf" folder and are kept apart only by the suffix that target appends.
         */
        roadbook("pdf"),
        profile("pdf"),
        map("pdf"),
        /**
         * Gets the same "_Map" suffix as map, but a different ending and type folder.
         */
        pngmap("png");

        public final String formatEnding;

        Format(String formatEnding)
        {
            this.formatEnding = formatEnding;
        }
    }

    /**
     * Both are called from the export thread.
     */
    public interface UiCallbacks
    {
        /**
         * 1.0 means done.
         */
        void progressOneForDone(float zeroToOne);

        void addError(String error);
    }

    private final File baseDir;
    private final String subdir;
    private final String sharedPrefix;
    private final String filename;
    /**
     * The list position i of a day is its offset in days from start, unless allSameDay is set.
     */
    private final List<Map.Entry<Day, String>> days;
    private final List<Format> formats;
    private final boolean overwrite;
    private final boolean fullClear;
    private final boolean subForTour;
    private final boolean subForType;
    private final boolean allSameDay;
    private final Date start;
    /**
     * Only the gpx and tcx writers receive the point limit; write turns null into -1.
     */
    private final Integer maxPoints;
    /**
     * Default speed; run replaces it per day with the day's average speed when the speed-calc
     * profile setting is used.
     */
    private final long speedKmh;
    private final boolean joinVariants;
    private final boolean openExternally;
    private final UiCallbacks ui;
    /** Errors reported so far; with any the dialog stays open. */
    private int errors = 0;
    /**
     * One counter for all roadbooks of the job, joined ones included, so failed tiles are reported
     * once at the end of run.
     */
    private final ExportUi.NotificationDialogTileLoadEnforcer tiles = new ExportUi.NotificationDialogTileLoadEnforcer();

    /**
     * subdir and sharedPrefix are "" when not used, filename is the single-day name or "",
     * days are (day, cleaned name) pairs in list order, maxPoints null means no reduction.
     */
    public ExportJob(File baseDir, String subdir, String sharedPrefix, String filename,
            List<Map.Entry<Day, String>> days, List<Format> formats, boolean overwrite, boolean fullClear,
            boolean subForTour, boolean subForType, boolean allSameDay, Date start, Integer maxPoints,
            long speedKmh, boolean joinVariants, boolean openExternally, UiCallbacks ui)
    {
        this.baseDir = baseDir;
        this.subdir = subdir;
        this.sharedPrefix = sharedPrefix;
        this.filename = filename;
        this.days = days;
        this.formats = formats;
        this.overwrite = overwrite;
        this.fullClear = fullClear;
        this.subForTour = subForTour;
        this.subForType = subForType;
        this.allSameDay = allSameDay;
        this.start = start;
        this.maxPoints = maxPoints;
        this.speedKmh = speedKmh;
        this.joinVariants = joinVariants;
        this.openExternally = openExternally;
        this.ui = ui;
    }

    /**
     * Counts the files a full clear would delete; deletes nothing.
     */
    public static int simulateFullClear(File baseDir, String subdir, String sharedPrefix, List<Format> formats,
            boolean subForTour, boolean subForType)
    {
        // Uses the same list run deletes, so for the same arguments the count matches what a full
        // clear with overwrite removes.
        return filesToClear(baseDir, subdir, sharedPrefix, formats, subForTour, subForType).size();
    }

    /**
     * A full clear needs a folder or prefix of this tour: then every file of a chosen type in the
     * target folders goes, with a prefix only those that start with it.
     */
    private static Set<File> filesToClear(File baseDir, String subdir, String sharedPrefix, List<Format> formats,
            boolean subForTour, boolean subForType)
    {
        // A set, because the three pdf formats list the same folder with the same ending:
        // selecting roadbook and profile finds each pdf twice, and the set keeps it once for both
        // the count and the deletes.
        Set<File> files = new LinkedHashSet<File>();
        // Neither a tour folder nor a prefix: an empty set, so nothing is counted or deleted.
        if (!subForTour && !Nullsafe.hasText(sharedPrefix))
            return files;
        for (Format format : formats)
        {
            // listFiles gives null for a missing or unreadable folder; that format is skipped.
            File[] list = folder(baseDir, subdir, subForTour, subForType, format).listFiles();
            if (list == null)
                continue;
            for (File f : list)
            {
                String name = f.getName();
                // The ending is compared case-insensitively, the prefix case-sensitively.
                if (f.isFile() && name.toLowerCase().endsWith("." + format.formatEnding)
                        && name.startsWith(Nullsafe.string(sharedPrefix)))
                    files.add(f);
            }
        }
        return files;
    }

    /**
     * Example: baseDir B, subdir "T", subForTour and subForType set, roadbook gives B/T/pdf;
     * without subForType it gives B/T.
     */
    private static File folder(File baseDir, String subdir, boolean subForTour, boolean subForType, Format format)
    {
        File dir = baseDir;
        if (subForTour && Nullsafe.hasText(subdir))
            dir = new File(dir, subdir);
        if (subForType)
            dir = new File(dir, format.formatEnding);
        return dir;
    }

    /**
     * Example: prefix "P_", name "E1", format roadbook gives <folder>/P_E1_Roadbook.pdf; for fit
     * with no prefix and no tour folder the prefix becomes the day's date as yyyyMMdd plus "_".
     */
    private File target(Format format, String name, Date dayStart)
    {
        String prefix = sharedPrefix;
        // Geräte sammeln alle Kurse in einem Ordner: ohne gemeinsames Präfix eines aus Ordner
        // bzw. Datum, damit gleich benannte Etappen verschiedener Touren sich nicht überschreiben.
        if (format == Format.fit && !Nullsafe.hasText(prefix))
            prefix = (subForTour && Nullsafe.hasText(subdir) ? subdir : new SimpleDateFormat("yyyyMMdd").format(dayStart)) + "_";
        String suffix = format == Format.roadbook ? "_Roadbook" : format == Format.profile ? "_Profil"
                : format == Format.map || format == Format.pngmap ? "_Map" : "";
        return new File(folder(baseDir, subdir, subForTour, subForType, format),
                Nullsafe.string(prefix) + name + suffix + "." + format.formatEnding);
    }

    private void error(String text)
    {
        // This count, not the callbacks, decides at the end of run whether progress is set to
        // done.
        errors++;
        ui.addError(text);
    }

    /**
     * Writes every chosen format of every day. With errors the dialog is not closed, so they can
     * be read there.
     */
    @Override
    public void run()
    {
        // Only files that were actually written; they are opened at the end when openExternally is
        // set.
        List<File> written = new ArrayList<File>();
        try
        {
            // Clearing needs overwrite as well; a file that cannot be deleted is counted as an
            // error, and the export still goes on.
            if (fullClear && overwrite)
            {
                for (File f : filesToClear(baseDir, subdir, sharedPrefix, formats, subForTour, subForType))
                {
                    if (!f.delete())
                        error(f + ": " + TPStrings.get("ERROR_SAVING_TOUR"));
                }
            }
            // Varianten einer Etappe (E1a, E1b) kommen zusammen in ein Roadbook "1AB".
            Map<Integer, List<Map.Entry<Day, String>>> variants = new LinkedHashMap<Integer, List<Map.Entry<Day, String>>>();
            // Left empty unless joining is on and roadbooks are chosen, so then no day is skipped
            // and no joined file is written.
            if (joinVariants && formats.contains(Format.roadbook))
            {
                for (Map.Entry<Day, String> entry : days)
                {
                    Day.ShortDayKey key = entry.getKey().getShortDayFromTitle();
                    // Days whose title gives no short key never take part in joining.
                    if (key != null)
                        variants.computeIfAbsent(key.number, k -> new ArrayList<Map.Entry<Day, String>>()).add(entry);
                }
                // Example: E1a, E1b and E2 give group 1 with two days and group 2 with one; only
                // group 1 stays, and E2 keeps its normal roadbook.
                variants.values().removeIf(group -> group.size() < 2);
            }
            // At least 1, so the division below also works with no days or no formats.
            int total = Math.max(1, days.size() * formats.size());
            int done = 0;
            for (int i = 0; i < days.size(); i++)
            {
                Day day = days.get(i).getKey();
                // The dialog's file name is used only when exactly one day is exported.
                String name = Nullsafe.hasText(filename) && days.size() == 1 ? filename : days.get(i).getValue();
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTime(start);
                // Example: with allSameDay off, the third day (i = 2) is dated two days after
                // start.
                if (!allSameDay)
                    cal.add(Calendar.DAY_OF_MONTH, i);
                double speed = speedKmh;
                if (Nullsafe.hasText(UserSettings.getStringFromStringArray(UserSettings.getInstance().key_SPEEDCALC_PROFILES, 0))
                        && day.getAvgSpeed() > 0)
                    speed = day.getAvgSpeed();
                for (Format format : formats)
                {
                    // Days in a kept variant group (matched by identity) get no single roadbook;
                    // they still count towards progress.
                    boolean joined = format == Format.roadbook && variants.values().stream()
                            .anyMatch(group -> group.stream().anyMatch(e -> e.getKey() == day));
                    File file = target(format, name, cal.getTime());
                    if (!joined && write(format, day, file, cal, speed))
                        written.add(file);
                    // Capped at 0.99, so only the final call in run can report done.
                    ui.progressOneForDone(Math.min(0.99f, (float) ++done / total));
                }
            }
            for (Map.Entry<Integer, List<Map.Entry<Day, String>>> group : variants.entrySet())
            {
                // Example: stage 1 with variants "a" and "b", in days order, gives the name "1AB".
                StringBuilder name = new StringBuilder().append(group.getKey());
                for (Map.Entry<Day, String> entry : group.getValue())
                    name.append(entry.getKey().getShortDayFromTitle().variant.toUpperCase());
                File file = target(Format.roadbook, name.toString(), start);
                // Removes the roadbook suffix: "P_1AB_Roadbook.pdf" becomes "P_1AB.pdf".
                file = new File(file.getParentFile(), file.getName().replace("_Roadbook.pdf", ".pdf"));
                if (joinRoadbook(group.getValue(), file))
                    written.add(file);
            }
            // Counted as an error as well, so the dialog stays open to show it.
            if (tiles.getFailedCount() > 0)
                error(TPStrings.get("MSG_TILES_NOT_LOADED_x", tiles.getFailedCount()));
            if (openExternally)
            {
                for (File file : written)
                {
                    // gpx, tcx and fit files are not opened.
                    if (file.getName().endsWith(".pdf"))
                        TourenplanerApp.startPdfViewer(file.getAbsolutePath());
                    else if (file.getName().endsWith(".kml") || file.getName().endsWith(".png"))
                        TourenplanerApp.startGoogleEarth(file.getAbsolutePath());
                }
            }
        }
        catch (Exception e)
        {
            // Any exception that reaches here ends the rest of the job; files written so far stay.
            LOG.error("export failed", e);
            error(e.toString());
        }
        // With errors the last progress value stays at or below 0.99.
        if (errors == 0)
            ui.progressOneForDone(1f);
    }

    /**
     * Writes one file; false when it was skipped or failed (reported as error) or when there was
     * nothing to write.
     */
    private boolean write(Format format, Day day, File file, GregorianCalendar cal, double speed)
    {
        // Counted as an error; the existing file is left unchanged.
        if (file.exists() && !overwrite)
        {
            error(TPStrings.get("EXPORTUI_FILE_EXISTS_x", file.getPath()));
            return false;
        }
        Tour tour = day.tour;
        // -1 is the value the writers get for no point reduction.
        int points = maxPoints == null ? -1 : maxPoints;
        try
        {
            if (format == Format.kml)
            {
                List<Path> paths = new ArrayList<Path>();
                day.getPaths(paths);
                // A day without paths gives no kml file and no error; it is only left out of
                // written.
                if (paths.isEmpty())
                    return false;
            }
            // Creates the tour and type folders as needed; if that fails, the writer's exception
            // is reported below.
            file.getParentFile().mkdirs();
            UserSettings s = UserSettings.getInstance();
            // An orientation setting of 2 is taken as landscape here; the map PDF below gets the
            // raw value.
            boolean landscape = s.key_PRINTMAP_PAGEORIENTATION.getLong() == 2;
            switch (format)
            {
                case gpx:
                    GPXTool.writeTourGPX(tour, day, file, points, speed, cal);
                    break;
                case tcx:
                    CRSTool.writeDayCRS(tour, day, file, points, speed, cal);
                    break;
                case fit:
                    FITTool.writeDayFIT(tour, day, file, speed, cal);
                    break;
                case kml:
                    KMLTool.writeDayKML(tour, day, file);
                    break;
                case roadbook:
                    tour.saveToPDF(file, tour, day, tiles);
                    break;
                case profile:
                    tour.saveProfileToPDF(file.getPath(), tour, day);
                    break;
                case map:
                    tour.saveMapToPDF(file.getPath(), tour, day, (int) s.key_PRINTMAP_PAGEORIENTATION.getLong());
                    break;
                case pngmap:
                    // Landscape swaps width and height: 1333 × 933 instead of 933 × 1333.
                    tour.saveMapToPNG(file.getPath(), tour, day, landscape ? 1333 : 933, landscape ? 933 : 1333);
                    break;
            }
            return true;
        }
        catch (Exception e)
        {
            LOG.error("cannot write " + file, e);
            // Reported per file; run then goes on with the next format.
            error(file.getPath() + ": " + TPStrings.get("ERROR_SAVING_TOUR"));
            return false;
        }
    }

    /**
     * The roadbooks of the variants one after the other in one PDF.
     */
    private boolean joinRoadbook(List<Map.Entry<Day, String>> group, File file)
    {
        if (file.exists() && !overwrite)
        {
            error(TPStrings.get("EXPORTUI_FILE_EXISTS_x", file.getPath()));
            return false;
        }
        List<File> parts = new ArrayList<File>();
        try
        {
            for (Map.Entry<Day, String> entry : group)
            {
                // Each variant is rendered to its own temporary PDF first; adding it to parts at
                // once lets finally delete it even after a later failure.
                File part = File.createTempFile("roadbook", ".pdf");
                parts.add(part);
                Day day = entry.getKey();
                day.tour.saveToPDF(part, day.tour, day, tiles);
            }
            file.getParentFile().mkdirs();
            Document doc = new Document();
            PdfCopy copy = new PdfCopy(doc, new FileOutputStream(file));
            // The document must be opened before pages are added; closing it below completes the
            // target file.
            doc.open();
            for (File part : parts)
            {
                PdfReader reader = new PdfReader(part.getPath());
                // PdfReader pages are numbered from 1, so the loop runs from 1 to the page count.
                for (int p = 1; p <= reader.getNumberOfPages(); p++)
                    copy.addPage(copy.getImportedPage(reader, p));
                reader.close();
            }
            doc.close();
            return true;
        }
        catch (Exception e)
        {
            LOG.error("cannot write " + file, e);
            error(file.getPath() + ": " + TPStrings.get("ERROR_SAVING_TOUR"));
            return false;
        }
        finally
        {
            // Runs after success and after failure, so no temporary part is left behind.
            for (File part : parts)
                part.delete();
        }
    }
}
