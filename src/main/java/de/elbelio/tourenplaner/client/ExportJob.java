package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.common.tour.Day;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes the selected days in the selected formats, as set up in AllExportDialog; runs on its
 * own thread and reports through UiCallbacks.
 */
public class ExportJob implements Runnable
{
    /**
     * formatEnding is the file extension without dot and also the folder name per type.
     */
    public enum Format
    {
        gpx("gpx"),
        tcx("tcx"),
        fit("fit"),
        kml("kml"),
        roadbook("pdf"),
        profile("pdf"),
        map("pdf"),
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
    private final List<Map.Entry<Day, String>> days;
    private final List<Format> formats;
    private final boolean overwrite;
    private final boolean fullClear;
    private final boolean subForTour;
    private final boolean subForType;
    private final boolean allSameDay;
    private final Date start;
    private final Integer maxPoints;
    private final long speedKmh;
    private final boolean joinVariants;
    private final boolean openExternally;
    private final UiCallbacks ui;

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
        throw new UnsupportedOperationException("TODO area 5");
    }

    @Override
    public void run()
    {
        throw new UnsupportedOperationException("TODO area 5");
    }
}
