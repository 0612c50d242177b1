/*
 * Brings one region's map data from a new data root into a reference data root and regenerates
 * only the map tiles touched by the changes. run loads the region from both roots, rebuilds each
 * map's lookup tables and asks GMTileSynchronizer for a map holding the changed paths and
 * landmarks. If that map is not empty, a GMTileGenerator configured from args finds the affected
 * tiles. The region's main archive is then copied over, and the region's part files in the
 * reference root are deleted and replaced by those of the new root, with RegionFilenameFilter
 * selecting them. Each instance handles one region as a Runnable.
 */
package de.elbelio.tourenplaner.tools;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.FileCopy;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class GMTileSynchronizingThread implements Runnable
{
    /**
     * Region ID: used for the map lookup, for loading from both roots and as the file name prefix.
     */
    private final String region;
    /**
     * Both roots are joined to file names by plain concatenation, so each must end with a
     * separator, e.g. "data/ref/" + "7" + ".gz".
     */
    private final String ref_dataroot;
    private final String new_dataroot;
    private final String[] args;


    public GMTileSynchronizingThread(String region, String ref_dataroot, String new_dataroot, String[] args)
    {
        this.region = region;
        this.ref_dataroot = ref_dataroot;
        this.new_dataroot = new_dataroot;
        this.args = args;
    }


    @Override
    public void run()
    {
        // The region name appears only in the log lines and stays "unknown" if the loaded maps
        // lack the ID.
        Region thisregion = TourenplanerEngine.getLoadedMaps().getRegionByID(region);
        String regionname = "unknown";
        if (thisregion != null) regionname = thisregion.getName();

        Map refMap = FileDataSource.loadRegionFromFiles(ref_dataroot, region, null);
        Map newMap = FileDataSource.loadRegionFromFiles(new_dataroot, region, null);

        // Lookup tables are rebuilt before comparing, and a region that failed to load is passed
        // on to compareMaps as null.
        if (refMap != null) refMap.rebuildHashmaps();
        if (newMap != null) newMap.rebuildHashmaps();

        Map changedmap = GMTileSynchronizer.compareMaps(refMap, newMap);

        // Timing starts after the comparison, so the logged duration covers tile generation and
        // file copying only.
        long lStart = System.currentTimeMillis();
        System.out.println("("+region+" - "+regionname+") Ge\ufffdndert: "+changedmap.getPaths().size()+" Pfade, "+changedmap.getLandmarks().size()+" Landmarks");
        GMTileGenerator generator = new GMTileGenerator();

        // Tiles are searched only if at least one path or landmark changed; the generator exists
        // either way so that the final log line can read its count.
        if ((changedmap.getPaths().size()+changedmap.getLandmarks().size())>0)
        {
            List<Map> maplist = new ArrayList<Map>();
            maplist.add(changedmap);

            generator.evaluateArgs(args);
            generator.bDataAlreadyInitialized = true;
            // The changed map is the only map in the list handed to the generator.
            generator.findAffectedTiles(maplist,false);
        }


        String newFilename = new_dataroot + region + ".gz";
        String oldFilename = ref_dataroot + region + ".gz";

        // The main archive is copied only after tile generation has finished.
        FileCopy.copyFile(newFilename, oldFilename);

        // Nun alle Teildateien der Region (region_*.gz) im Zielverzeichnis löschen
        File fdir = new File(ref_dataroot);
        // Old parts are deleted before copying, so a part missing from the new root does not
        // linger in the reference root.
        File[] fileParts = fdir.listFiles(new RegionFilenameFilter());
        for (File filePart:fileParts) filePart.delete();


        // Nun die neuen Teildateien der Region ins Zielverzeichnis kopieren
        fdir = new File(new_dataroot);
        fileParts = fdir.listFiles(new RegionFilenameFilter());
        for (File filePart:fileParts)
        {
            newFilename = filePart.getAbsolutePath();
            oldFilename = ref_dataroot + filePart.getName();
            FileCopy.copyFile(newFilename, oldFilename) ;
        }

        // Rounds to whole seconds by adding 0.5 before truncation: 2600 ms gives 2.6 + 0.5 = 3.1,
        // logged as 3.
        System.out.println("("+region+" - "+regionname+") Dauer: "+(long)((System.currentTimeMillis() - lStart)/1000.0+0.5)+ " s , Tiles: "+generator.getGeneratedCount());
    }


    /**
     * Non-static so it can read the enclosing region; for region "12" it accepts "12_3.gz" but
     * rejects the main archive "12.gz" and "123_1.gz", because the prefix includes the underscore.
     */
    private class RegionFilenameFilter implements FilenameFilter
    {
        final String pattern = region+"_";

        @Override
        public boolean accept(File dir, String name)
        {
            if (!name.endsWith(".gz")) return(false);
            if (!name.startsWith(pattern)) return(false);

            return(true);
        }
    }

}
