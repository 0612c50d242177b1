/*
 * Reads a saved tour file and rebuilds a Tour against the currently loaded maps. Each day is
 * recreated, its forced paths are resolved by ID, and each waypoint ID, after a replacement
 * lookup, is added as a landmark routed from the previous one. Loaded maps and landmark
 * replacements come from the TourenplanerEngine singleton. Recalculation of each day is deferred
 * through recalc.later() and completed with done() after all of that day's waypoints. Waypoints
 * whose landmark cannot be found are skipped with a console message.
 */
package de.elbelio.tourenplaner.tools;

import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Recalculator;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TourLoader
{


    /**
     * Lade die Tour aus der Datei filename
     *
     * @throws Exception
     */
    public static Tour loadTour(String filename) throws Exception
    {
        // Reads the whole file into memory, with line endings replaced by
        // TourenplanerApp.LINEFEED. Only the root tag "elbelio-tourenplaner-tour" fills the
        // returned Tour. Any other root yields an empty Tour without days or file path. Parse
        // errors propagate.
        FileInputStream fileIn = null;

        // Created before parsing, so it is what gets returned when the root tag does not match.
        Tour currentTour = new Tour();

        // May be null, in which case stored IDs are used unchanged.
        LandmarkReplacementList landmarkreplacements = TourenplanerEngine.getInstance().getLandmarkreplacements();

        try
        {

            fileIn = new FileInputStream(filename);

            StringBuffer sbRes = new StringBuffer();
            // No charset is given, so the platform default encoding is used.
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(fileIn));

            String sLine;
            while ((sLine = bufReader.readLine()) != null)
            {
                sbRes.append(sLine);
                sbRes.append(TourenplanerApp.LINEFEED);
            }
            bufReader.close();

            String sXML = sbRes.toString();

            // Wenn die Datei unvollständig ist, einen Fehler ausgeben
            if (sXML.indexOf("</elbelio-tourenplaner-tour>") <= 0)
            {
                throw new Exception("FILE_NOT_COMPLETE");
            }

            // Nun die erste Ebene des XML auswerten
            String tag = XMLUtils.getFirstTag(sXML, 0);           // Tag ermitteln

            if (tag.equals("elbelio-tourenplaner-tour"))
            {                                    // Die Datei ist eine Touren-Datei?
                String content;                               // Inhalt von einem Bereich

                content = XMLUtils.getContent(sXML, tag);                         // Nun den Inhalt der Ebene ermitteln
                String info = XMLUtils.getContent(content, "info");
                String regions = XMLUtils.getContent(content, "regions");
                String days = XMLUtils.getContent(content, "days");

                Map<String, String> hsInfo = XMLUtils.getElementsAsHashmap(info);
                XMLUtils.getElementsAsList(regions, "region");
                List<String> daylist = XMLUtils.getElementsAsList(days, "day");

                // Nun die Tour einlesen
                currentTour.setTitle(hsInfo.get("title"));                // Titel der Tour einlesen
                currentTour.setDescription(hsInfo.get("description"));      // Beschreibung der Tour einlesen

                ////////// Nun alle Tage durchlaufen
                for (String sDay : daylist)
                {
                    // The new day is added and made current, then read back as thisday; the
                    // waypoint calls below work on that day.
                    Day newday = new Day(currentTour, null);
                    currentTour.addDay(newday);
                    currentTour.setCurrentday(newday);
                    Day thisday = currentTour.getCurrentday();
                    // Recalculation is deferred until done() at the end of the day's loop; an
                    // exception within the day skips done().
                    Recalculator<Day>.Edit dayEdit = thisday.recalc.later();

                    Map<String, String> hsDay = XMLUtils.getElementsAsHashmap(sDay);

                    thisday.setTitle(hsDay.get("title"));
                    thisday.setDescription(hsDay.get("description"));


                    String forcedpaths = hsDay.get("forcedpaths");
                    // IDs go through Long.parseLong, so a non-numeric ID throws, while an ID
                    // without a loaded path is silently dropped.
                    List<String> forcedpathids = XMLUtils.getElementsAsList(forcedpaths, "pathid");
                    List<Path> forcedpathlist = new ArrayList<>();

                    for (String forcedpathid : forcedpathids)
                    {
                        Path path = TourenplanerEngine.getLoadedMaps().getPathByID(Long.parseLong(forcedpathid));
                        if (path != null)
                        {
                            forcedpathlist.add(path);
                            thisday.getForcedpaths().add(path);
                        }
                    }

                    String items = hsDay.get("items");
                    List<String> wegpunkte = XMLUtils.getElementsAsList(items, "item");

                    // Nun alle Wegpunkte durchlaufen (Orte, Straßen u. Plätze)
                    Landmark lastmark = null;
                    for (int j = 0; j < wegpunkte.size(); j++)
                    {
                        Map<String, String> hsWegpunkt = XMLUtils.getElementsAsHashmap(wegpunkte.get(j));
                        // A missing or non-numeric id throws here and aborts the whole load.
                        long wegpunktid = Long.parseLong(hsWegpunkt.get("id"));
                        String wegpunkttyp = hsWegpunkt.get("type");

                        if (landmarkreplacements != null)
                        {
                            // Replacement is applied before lookup, so an outdated stored ID
                            // resolves to its current landmark.
                            wegpunktid = landmarkreplacements.getReplacement(wegpunktid);
                        }

                        Landmark mark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(wegpunktid);

                        if (mark == null)
                        {
                            System.out.println("Cannot find landmark: " + wegpunktid);
                        }
                        else
                        {
                            Path forcedpath = null;
                            // The first waypoint never gets a forced path; later ones take the
                            // last listed path that connects them to the previous added landmark.
                            if (j > 0)
                            {
                                for (Path path : forcedpathlist)
                                {
                                    if (path.connects(mark, lastmark)) forcedpath = path;
                                }
                            }

                            String routingMode = hsWegpunkt.get("routingmode");
                            // Shortest routing is the default when the item stores no routing
                            // mode.
                            DijkstraEngine.DjkMode dijkstraMode = DijkstraEngine.MODE_SHORTEST;
                            if (routingMode != null)
                            {
                                dijkstraMode = DijkstraEngine.DjkMode.parse(routingMode);
                            }


                            // An zu angegebenen Position einfügen
                            thisday.addLandmark(mark, TourenplanerEngine.getLoadedMaps(), UiState.Insertmode.INSERT_AFTER, true, forcedpath, dijkstraMode);

                            TourItem item = thisday.getEnd();
                            // If the day has no end item, the type is not set and lastmark is not
                            // advanced, so the next waypoint connects to the one before.
                            if (item != null)
                            {
                                if ("GENERATED".equals(wegpunkttyp))     // Wegpunkt bei Bedarf als Generiert markieren
                                    item.setType(TourItem.TYPE.GENERATED);
                                thisday.setCur(item);                     // Als aktuellen Wegpunkt

                                lastmark = mark;
                            }
                        }
                    }
                    dayEdit.done();
                }
                ////////// Nun alle Tage durchlaufen ENDE

                currentTour.setCurrentfilepath(filename);
                currentTour.setCurrentfilename(new File(filename).getName());
            }
            else if (tag.equals("elbelio-tourenplaner-item"))
            {
                String content = XMLUtils.getContent(sXML, tag);                   // Nun den Inhalt der Ebene ermitteln
                String item = XMLUtils.getContent(content, "item");
                Map<String, String> hsItem = XMLUtils.getElementsAsHashmap(item);
                String region = hsItem.get("region");
                String wegpunktid = hsItem.get("id");
            }

        }
        catch (Exception e)
        {
            // Exceptions are rethrown unchanged, and the finally block still closes the stream.
            throw e;
        }
        finally
        {
            if (fileIn != null) fileIn.close();
        }

        return currentTour;
    }

}
