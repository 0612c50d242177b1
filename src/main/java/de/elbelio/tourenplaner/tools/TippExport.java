/*
 * Writes every export file for one tour into the directory of a given file: the tour in QDTP
 * format, KML and KMZ for the tour and each day, GPX for the tour and each day, a CRS file per
 * day, gradient profile GIFs, an XML summary and finally a "success" marker. Progress goes to a
 * Progress object, and Interpolator splits each band of the overall range evenly across the days.
 * Errors in the tour KML/KMZ, tour GPX, zipping, the GIFs and the XML are logged or printed and
 * the export goes on. Errors from directory creation, the QDTP save, per-day KML and per-day GPX
 * and CRS writing propagate and stop it before the marker.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.QdtpFileFormat;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.data.ProfileScalingInfo;
import de.elbelio.tourenplaner.client.gui.ProfilePanel;
import de.elbelio.tourenplaner.common.map.LocationReferenceList;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Profile;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.GIFEncoder;
import de.elbelio.tourenplaner.common.util.Progress;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.loremipsum.gif.filters.NeuQuantQuantizerOP;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TippExport
{
    /**
     * Named loggers rather than class loggers: timings go to ActionLogger and exceptions to
     * ErrorLogger.
     */
    private static final Logger actionlogger = LoggerFactory.getLogger("ActionLogger");
    private static final Logger errorlogger = LoggerFactory.getLogger("ErrorLogger");

    private static final DateFormat dateformatter = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");

    /**
     * The message is built only when debug is enabled; a null what or message shows as "null" in
     * the text, and start 1000 with current time 1250 logs "250 ms".
     */
    private static void logTime(String action, String name, String what, String message, long start, long currentTimeMillis) {
        if (actionlogger.isDebugEnabled())
            actionlogger.debug(action+" "+name+" "+what+" "+message+" "+(currentTimeMillis-start)+" ms");
    }


    /**
     * fileInDirectory names the QDTP file itself, and its parent directory receives all other
     * files, named after tourid.
     */
    public static void writeTippFiles(File fileInDirectory, long tourid, Tour tour, Progress progress) throws Exception
    {
        File emptyFolder = fileInDirectory.getParentFile();
        if (!emptyFolder.exists())
        {
            if (emptyFolder.mkdirs() == false)
            {
                throw new IOException("could not create "+emptyFolder+"/");
            }
        }

        // Saved under the exact given path, before any other file, so a failure here throws before
        // anything else is written.
        QdtpFileFormat.save(""+fileInDirectory,tour, tour.getCreatedBy(),TourenplanerApp.VERSION);
        progress.progress(0.1);

        // The directory name serves only as a label in the timing logs.
        String fileName = emptyFolder.getName();
        // A "/" is appended because all later names are built by concatenation.
        String outputDir= emptyFolder.toString()+"/";
        String kmlName = outputDir + "tour"+tourid+".kml";
        String kmzName = outputDir + "tour"+tourid+".kmz";

        try
        {
            long start = System.currentTimeMillis();
            KMLTool.writeTourKML(tour, new File(kmlName));
            progress.progress(0.2);
            logTime("makeKML", fileName, null, null, start, System.currentTimeMillis());

            start = System.currentTimeMillis();
            progress.progress(0.3);
            zipFile(kmlName, kmzName, "doc.kml");
            logTime("makeKMZ", fileName, null, null, start, System.currentTimeMillis());
            progress.progress(0.4);
        }
        catch (Exception ex)
        {
            errorlogger.error(ex.getMessage(),ex);
        }

        int days = tour.getSize();
        // The first band, 0.4 to 0.5, covers the per-day KML loop; with 4 days, day index 1 at
        // fraction 0.5 reports 0.4 + 0.025 + 0.0125 = 0.4375.
        Interpolator intermediate = new Interpolator(0.4,0.5,days, progress);
        for (int i = 0; i < days; i++)
        {
            Day day = tour.getDay(i);

            kmlName = outputDir + "tour"+tourid+"_day_"+(i+1)+".kml";
            kmzName = outputDir + "tour"+tourid+"_day_"+(i+1)+".kmz";

            long start = System.currentTimeMillis();
            // The per-day KML and KMZ calls are outside any try, except that zipFile catches its
            // own errors, so a KML failure for a day ends the export.
            KMLTool.writeDayKML(tour, day, new File(kmlName), "http://www.radtouren.example/tp/tipps/"+tourid+"/tour"+tourid+"_day_#DAY#.kml", "Tagesbeschreibung");
            intermediate.dayProgress(i, 0.5);
            logTime("makeKML", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());


            start = System.currentTimeMillis();
            zipFile(kmlName, kmzName, "doc.kml");
            intermediate.dayProgress(i, 1.0);
            logTime("makeKMZ", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());
        }

        String gpxName = outputDir + "tour"+tourid+".gpx";
        int count = -1;                   // Anzahl der gewünschten Trackpoints
        double speed = 30;                // durchschnittliche Geschwindigkeit

        try
        {
            long start = System.currentTimeMillis();
            GPXTool.writeTourGPXDistinct(tour, null, new File(gpxName), count, speed, (GregorianCalendar) GregorianCalendar.getInstance());
            logTime("makeGPX", fileName, null, null, start, System.currentTimeMillis());
        }
        catch (Exception ex)
        {
            errorlogger.error(ex.getMessage(),ex);
        }
        // Each nextTo reports the end of the current band and then moves on: the first reports 0.5
        // and sets 0.5 to 0.55, the second reports 0.55 and sets 0.55 to 0.6, the band used by the
        // per-day GPX loop.
        intermediate.nextTo(0.55);
        intermediate.nextTo(0.6);
        for (int i = 0; i < days; i++)
        {
            Day day = tour.getDay(i);
            gpxName = outputDir + "tour"+tourid+"_day_"+(i+1)+".gpx";

            long start = System.currentTimeMillis();
            GPXTool.writeTourGPX(tour, day, new File(gpxName), count, speed, (GregorianCalendar) GregorianCalendar.getInstance());
            logTime("makeGPX", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());
            intermediate.dayProgress(i, 1.0);
        }

        // Reports 0.6 and sets the 0.6 to 0.7 band for the CRS files.
        intermediate.nextTo(0.7);
        for (int i = 0; i < days; i++)
        {
            Day day = tour.getDay(i);
            gpxName = outputDir + "tour"+tourid+"_day_"+(i+1)+".crs";

            long start = System.currentTimeMillis();
            CRSTool.writeDayCRS(tour, day, new File(gpxName), count, speed, (GregorianCalendar) GregorianCalendar.getInstance());
            logTime("makeCRS", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());

            intermediate.dayProgress(i, 1.0);
        }

        // The whole-tour scaling is built once and reused for the "totalscale" day images, so
        // those share the scale of the tour image.
        Profile fullTourProfileScale = tour.getProfile();
        ProfileScalingInfo fullPsi = new ProfileScalingInfo(fullTourProfileScale, false);

        // Reports 0.7 and sets the 0.7 to 0.8 band for the gradient images.
        intermediate.nextTo(0.8);
        for (int i = 0; i < days; i++)
        {
            Day day = tour.getDay(i);
            Profile profile = day.getProfile();
            ProfileScalingInfo psi = new ProfileScalingInfo(profile, false);

            intermediate.dayProgress(i, 0.2);

            String gifName = outputDir + "tour"+tourid+"_day_"+(i+1)+"_gradient_600_50.gif";
            long start = System.currentTimeMillis();
             // Each day gets two images of 600×50 in mode 1 without axes or level, the first
             // scaled to the day itself and the second to the whole tour.
             saveGraphics(gifName, profile, 1, 600, 50, false, false, psi);
            logTime("makeGradient", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());

            intermediate.dayProgress(i, 0.6);

            gifName = outputDir + "tour"+tourid+"_day_"+(i+1)+"_totalscale_gradient_600_50.gif";
            start = System.currentTimeMillis();
             saveGraphics(gifName, profile, 1, 600, 50, false, false, fullPsi);
            logTime("makeGradient", fileName, "Day", ""+(i+1), start, System.currentTimeMillis());

            intermediate.dayProgress(i, 1.0);
        }

        String gifName = outputDir + "tour"+tourid+"_gradient_600_50.gif";
        long start = System.currentTimeMillis();
        saveGraphics(gifName, fullTourProfileScale, 1, 600, 50, false, false, fullPsi);
        logTime("makeGradient", fileName, "Tour", null, start, System.currentTimeMillis());

        // Reports 0.8, and the band 0.8 to 0.9 covers the XML summary.
        intermediate.nextTo(0.9);
        // The summary file is named by the tour ID alone, e.g. "42.xml".
        String xmlName = outputDir + ""+tourid+".xml";
        writeXML(tour, xmlName);
        intermediate.nextTo(0.95);


        // Verzeichnis erfolgreich fertig gestellt -> als Erfolg eintragen
        try
        {
            // Written last, so the marker exists only if no earlier step threw.
            OutputStreamWriter fXMLOut = new OutputStreamWriter(
                    new FileOutputStream(outputDir+"success"),StandardCharsets.ISO_8859_1);
            fXMLOut.write("success");
            fXMLOut.close();
        }
        catch (Exception e)
        {
            // Fehler beim Schreiben der Erfolgsmarke werden ignoriert
        }
        // Reports the end of the 0.9 to 0.95 band set by the previous call.
        intermediate.nextTo(1.0);
    }

    private static void writeXML(Tour tour, String file)
    {
        // At most one decimal and at least one integer digit; the default locale may use a comma,
        // so each number has it replaced, e.g. 12.34 becomes "12,3" and then "12.3".
        DecimalFormat fmtDistance = new DecimalFormat("#0.#");
        LocationReferenceList locarefs = TourenplanerEngine.getInstance().getLocationReferences();

        try
        {
            OutputStreamWriter fXMLOut = new OutputStreamWriter(
                    new FileOutputStream(file),StandardCharsets.ISO_8859_1);
            // The declared encoding matches the ISO-8859-1 writer.
            fXMLOut.write("<?xml version=\"1.0\" encoding=\"iso-8859-1\" ?>\r\n");
            fXMLOut.write("<qd-tourentipp>\r\n");
            for (int i = 0; i < tour.getSize(); i++)
            {
                Day day = tour.getDay(i);
                fXMLOut.write("<qd-tag length=\""
                        + fmtDistance.format(day.getLength()).replaceAll(",",".")
                        + "\" climb=\""
                        + fmtDistance.format(day.getTotalclimb()).replaceAll(",",".")+"\">\r\n");
                fXMLOut.write("<route>\r\n");

                for (TourItem touritem:day.getTourItems())
                {
                    int type = touritem.getLandmark().getType();
                    // Only landmarks of types 1 and 2 become route items; other items are skipped
                    // in the list, but the day's length and climb are still written from the day
                    // itself.
                    if (type == 1 || type == 2)
                    {
                        fXMLOut.write("<routen-item LocationID=\"");
                        if (type == 1)
                        {
                            // Type 1 uses its own ID when it is below 1000000 and writes 0
                            // otherwise.
                            if (touritem.getLandmark().getId() < 1000000)
                                fXMLOut.write(String.valueOf(touritem.getLandmark().getId()));
                            else
                                fXMLOut.write("0");
                        }
                        else
                        {
                            // Type 2 maps its landmark ID through the location reference list and
                            // writes 0 if there is no mapping.
                            Long locationid = locarefs.getLocationID(touritem.getLandmark().getId());
                            if (locationid == null)
                                fXMLOut.write("0");
                            else
                                fXMLOut.write(locationid.toString());
                        }
                        fXMLOut.write("\" Name=\"");
                        // Sonderzeichen für das XML-Attribut maskieren
                        fXMLOut.write(touritem.getLandmark().getNameOrID().replace("&","&amp;").replace("<","&lt;")
                                .replace(">","&gt;").replace("\"","&quot;"));
                        fXMLOut.write("\" Km=\"");
                        fXMLOut.write(fmtDistance.format(touritem.getDistance()).replaceAll(",","."));
                        fXMLOut.write("\" Hm=\"");
                        fXMLOut.write(fmtDistance.format(touritem.getTotalclimb()).replaceAll(",","."));
                        fXMLOut.write("\" />\r\n");
                    }
                }
                fXMLOut.write("</route>\r\n");
                fXMLOut.write("</qd-tag>\r\n");
            }
            fXMLOut.write("</qd-tourentipp>\r\n");
            fXMLOut.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * Methode, die eine Datei packt (zipped)
     * @param entryname Name der Datei innerhalb des zip-Archivs
     * @param src Dateiname der zu packenden Datei
     * @param dest Dateiname des zip-Archivs
     */
    private static void zipFile(String src, String dest, String entryname)
    {
        ZipOutputStream zos = null;
        FileInputStream fis = null;

        try
        {
            // The source is copied in chunks of up to 65535 bytes.
            byte[] buffer = new byte[65535];
            // The archive is opened and its single entry started before the source is opened.
            zos = new ZipOutputStream(new FileOutputStream(dest));
            ZipEntry ze = new ZipEntry(entryname);
            zos.putNextEntry(ze);
            fis = new FileInputStream(src);
            int len;

            while ((len = fis.read(buffer)) != -1)
            {
                zos.write(buffer, 0, len);
            }
        }
        catch (IOException ex)
        {
            System.err.println(ex);
        }
        finally
        {
            try
            {
                if (fis != null) fis.close();
            }
            catch (IOException ex)
            {
                errorlogger.error("Cannot zip: "+src,ex);
            }

            try
            {
                // Closing the ZipOutputStream writes the end of the archive; a failure there is
                // logged, not thrown.
                if (zos != null) zos.close();
            }
            catch (IOException ex)
            {
                errorlogger.error("Cannot zip: "+src,ex);
            }
        }
    }


    private static void saveGraphics(String filename, Profile profile, int mode, int width, int height, boolean showAxes, boolean showLevel, ProfileScalingInfo psi )
    {
        try
        {
            boolean showNames = true;
            boolean bHighResolution = false;
            double gradientScale = 0.1;

            // Names can show only when axes are drawn.
            if (!showAxes) showNames = false;

            BufferedImage img = ProfilePanel.getImage(width, height, showNames, showAxes,
                    showLevel, profile, psi, false, mode, gradientScale,
                    null, bHighResolution);

            // NeuQuant quantization reduces colours in place, with the same image as source and
            // target, before GIF encoding, since GIF allows at most 256 colours.
            NeuQuantQuantizerOP filter = new NeuQuantQuantizerOP();
            filter.filter(img, img);

            GIFEncoder encode = new GIFEncoder(img);
            OutputStream output = new BufferedOutputStream(new FileOutputStream(filename));
            encode.Write(output);
            output.close();
        }
        catch (Exception ex)
        {
            errorlogger.error(ex.getMessage(),ex);
        }
    }


    /**
     * Maps per-day progress into the current band [from, to] of the overall range; nextTo moves to
     * the next band.
     */
    private static class Interpolator
    {
        private double from;
        private double to;
        private final int days;
        private final Progress parent;

        public Interpolator(double from, double to, int days, Progress progress)
        {
            this.from = from;
            this.to = to;
            this.days = days;
            this.parent = progress;
        }

        void nextTo(double nextTo)
        {
            // The end of the old band is reported before shifting, so each band change is visible
            // even if no day is reported in it.
            parent.progress(to);
            from = to;
            to = nextTo;
        }

        void dayProgress(int day, double fraction)
        {
            // days is never zero when this runs, since every call sits inside a loop over the
            // days; with 5 days in 0.6 to 0.7, day 2 done gives 0.6 + 2 × 0.02 + 0.02 = 0.66.
            double perDay = (to - from) / days;
            parent.progress(from + day * perDay + perDay * fraction);
        }
    }
}
