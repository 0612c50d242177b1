/*
 * Exports every region held by the engine as a KML file for the web. generateAll first loads all
 * regions, then for each loaded map builds a document with a red path style, a folder of path
 * lines named by id and a folder of pass points, and writes it as "<RegionID>.kml" into rootDir.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;

import java.io.File;
import java.util.List;

import org.jdom2.Element;

/**
 * Generates the KML files of all regions for the web below rootDir: "&lt;RegionID&gt;.kml" with
 * the paths of the region (named by id) and its passes as points.
 */
public class KMLGenerate
{
    private final String rootDir;

    public KMLGenerate(String rootDir)
    {
        this.rootDir = rootDir;
    }

    /**
     * Loads all regions first; returns the number of files written.
     */
    public int generateAll() throws Exception
    {
        // Loading must come first, since the loop only walks the maps the engine holds afterwards.
        TourenplanerEngine.getInstance().loadAllRegions();
        File dir = new File(rootDir);
        // The target directory is created with its parents if it does not exist.
        dir.mkdirs();
        int count = 0;
        for (Map map : TourenplanerEngine.getLoadedMaps().getList())
        {
            Element doc = KMLTool.document(map.getRegion().getName(), null);
            // "ff0000ff" in KML aabbggrr order is opaque red, drawn 3 wide.
            doc.addContent(KMLTool.style("path", "ff0000ff", 3));
            Element paths = new Element("Folder", KMLTool.KML).addContent(Track.el("name", KMLTool.KML, "Wege"));
            for (Path path : map.getPaths())
                paths.addContent(KMLTool.line(String.valueOf(path.getId()), "#path", path.getPoints(), false));
            doc.addContent(paths);
            Element passes = new Element("Folder", KMLTool.KML).addContent(Track.el("name", KMLTool.KML, "Pässe"));
            List<Pass> cols = map.listAllCols(null);
            for (Pass pass : cols)
            {
                Position3D pos = pass.getPosition();
                // Each pass becomes a point whose description is its altitude rounded to whole
                // metres and whose coordinates are in lon,lat,alt order.
                passes.addContent(new Element("Placemark", KMLTool.KML)
                        .addContent(Track.el("name", KMLTool.KML, pass.getNameOrID()))
                        .addContent(Track.el("description", KMLTool.KML, Math.round(pass.getAltitude()) + " m"))
                        .addContent(new Element("Point", KMLTool.KML).addContent(Track.el("coordinates", KMLTool.KML,
                                pos.getX() + "," + pos.getY() + "," + pass.getAltitude()))));
            }
            doc.addContent(passes);
            KMLTool.write(doc, new File(dir, map.getRegion().getID() + ".kml"));
            count++;
        }
        return count;
    }
}
