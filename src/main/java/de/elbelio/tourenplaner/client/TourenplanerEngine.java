/*
 * Keeps the client's master data and its currently loaded region maps in one process-wide
 * instance, and writes them out as a versioned data directory. Setting a data source loads
 * countries, regions, lakes, rivers, borders and further lists at once; region maps are then
 * loaded into loadedMaps on demand, per country or all together, and each load resets the tile
 * provider's cached tiles. Landmarks and paths are attached to the first loaded map whose region
 * contains them, and user landmarks are tracked so that those no longer used by a tour can be
 * dropped. serialize writes gzip-compressed object files for the master data and for each map,
 * optionally split into quadrants, together with a user statistics XML and a version.xml listing
 * every file with its size. Almost every lookup walks countryList, so setDatasource has to be
 * called before them.
 */
package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.CustomPath;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.ImportVersion;
import de.elbelio.tourenplaner.common.map.Lake;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.LocationReferenceList;
import de.elbelio.tourenplaner.common.map.LocationRegion;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.River;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.FileCopy;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class TourenplanerEngine
{
    /**
     * Created lazily by getInstance on first use; the static accessors further down all go through
     * it.
     */
    private static TourenplanerEngine theInstance = null;

    /**
     * Maps loaded so far. resetLoadedMaps replaces this object rather than emptying it, so a
     * MapList obtained earlier from getLoadedMaps keeps the old contents.
     */
    private MapList        loadedMaps         = new MapList();
    private TourenplanerDataSource  datasource                       = null;
    private List<Country> countryList       = null;
    private List<Lake> lakelist           = null;
    private List<River> riverlist          = null;
    private List<Border> borderlist         = null;
    private List<Border> regionborderlist   = null;
    private List<Landmark> importantCities   = null;
    /**
     * Union of the extents of all region boundaries seen in loadCountriesAndRegions. It is only
     * grown, so each further setDatasource call widens it.
     */
    private final Extent      allRegionExtents = new Extent();

    private List<ImportVersion> importVersionList = null;
    private HashMap<String, String> hsAutorNames      = null;
    private LandmarkReplacementList landmarkreplacements = null;
    private LocationReferenceList locationreferences = null;
    private List<LocationRegion> locationRegions = null;

    /**
     * Replaced with fresh lists by resetCustomLandmarks and resetCustomPaths; references handed
     * out by the getters keep the old lists.
     */
    private List<Landmark> customLandmarks        = new ArrayList<Landmark>();
    private List<CustomPath>  customPaths          = new ArrayList<CustomPath>();

    /**
     * UserLandmark instances that registerLandmark attached to a map; deleteUnusedUserLandmarks
     * removes entries from it.
     */
    private final List<Landmark> userLandmarks = new ArrayList<Landmark>();

    public static TourenplanerEngine getInstance()
    {
        if(theInstance == null)
            theInstance = new TourenplanerEngine();
        return theInstance;
    }

    /**
     * Loads all master data right away and replaces the lists held so far; maps already in
     * loadedMaps are left as they are.
     */
    public void setDatasource(TourenplanerDataSource datasource)
    {
        this.datasource = datasource;
        loadCountriesAndRegions();
    }

    /**
     * Returns a list of all countries.
     */
    public List<Country> getCountryList()
    {
        return countryList;
    }

    public Country getCountry(String countryid)
    {
        // Linear scan comparing IDs with equals; returns null when no country matches.
        for(Country value : countryList)
        {
            if(value.getID().equals(countryid))
                return value;
        }
        return null;
    }

    // Liste von Regionen liefern
    public List<Region> getRegionList()
    {
        // Builds a new flat list each call, in country order and then in each country's region
        // order.
        List<Region> list = new ArrayList<Region>();
        for(Country value : countryList)
        {
            List<Region> r = value.getRegions();
            list.addAll(r);
        }
        return list;
    }

    public Region getRegionByID(long id)
    {
        for(Country value : countryList)
        {
            List<Region> r = value.getRegions();

            for(Region rr : r)
            {
                // Region IDs are primitive longs, so == compares their values.
                if(rr.getID() == id)
                    return rr;
            }
        }
        return null;
    }

    public List<Lake> getLakelist()
    {
        return lakelist;
    }

    public List<River> getRiverlist()
    {
        return riverlist;
    }

    public List<Border> getBorderlist()
    {
        return borderlist;
    }

    public List<ImportVersion> getImportVersionList()
    {
        return importVersionList;
    }

    public List<Border> getRegionborderlist()
    {
        return regionborderlist;
    }

    public List<Landmark> getImportantCities()
    {
        return importantCities;
    }

    public HashMap<String, String> getAuthorNames()
    {
        return hsAutorNames;
    }

    public LandmarkReplacementList getLandmarkreplacements()
    {
        return landmarkreplacements;
    }

    public LocationReferenceList getLocationReferences()
    {
        return locationreferences;
    }

    public List<LocationRegion> getLocationRegions()
    {
        return locationRegions;
    }

    /**
     * Static shortcut that reads the singleton's field, so it reflects the latest resetLoadedMaps.
     */
    public static MapList getLoadedMaps()
    {
        return getInstance().loadedMaps;
    }

    public void resetLoadedMaps()
    {
        loadedMaps = new MapList();
    }

    public static boolean isRegionLoaded(long regionid, String country)
    {
        return getInstance().loadedMaps.isRegionLoaded(regionid, country);
    }

    /**
     * Return the landmark with the given ID
     */
    public static Landmark getLandmarkByID(long id)
    {
        return getInstance().loadedMaps.getLandmarkByID(id);
    }

    /**
     * Return the path with the given ID
     */
    public static Path getPathByID(long id)
    {
        return getInstance().loadedMaps.getPathByID(id);
    }

    /**
     * Adds a landmark to the suitable map. If there was no region for this, it
     * will not be added
     *
     * @return TRUE if the landmark could be added
     */
    public boolean registerLandmark(Landmark mark)
    {
        // A landmark whose ID is already loaded counts as added: true is returned without adding
        // this object and without tracking it as a user landmark.
        Landmark existingLandmark = getLoadedMaps().getLandmarkByID(mark.getId());
        if(existingLandmark != null)
            return true;

        List<Map> maps = getLoadedMaps().getMaplist();
        // Maps are tried in list order and the first whose region contains the position takes the
        // landmark. The region ID is stored as a decimal string, which unregisterLandmark parses
        // back.
        for(Map map : maps)
        {
            Region region = map.getRegion();
            if(region.isInRegion(mark.getPosition()))
            {
                map.addLandmark(mark);
                mark.setRegion("" + region.getID());
                if(mark instanceof UserLandmark)
                    userLandmarks.add(mark);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the landmark
     */
    public boolean unregisterLandmark(Landmark mark)
    {
        // Depends on the region string set by registerLandmark; a landmark whose region is not a
        // number makes Long.parseLong throw NumberFormatException. Without a loaded map for that
        // region, false is returned.
        Map map = getLoadedMaps().getMapByRegion(Long.parseLong(mark.getRegion()));
        if(map != null)
            return map.unregisterLandmark(mark);
        else
            return false;
    }

    /**
     * Adds the path to the first loaded map whose region contains it.
     *
     * @param path
     * @return TRUE if the path could be added
     */
    public boolean registerPath(Path path)
    {
        // Only the first map in list order whose region contains the path receives it, whereas
        // deregisterPath removes the path from every map that contains it.
        List<Map> maps = getLoadedMaps().getMaplist();
        for(Map map : maps)
        {
            Region region = map.getRegion();
            if(region.isInRegion(path))
            {
                map.addPath(path);
                return true;
            }
        }
        return false;
    }

    public void deregisterPath(Path path)
    {
        List<Map> maps = getLoadedMaps().getMapsContainingPath(path);
        for(Map map : maps)
        {
            map.deletePath(path);
        }
    }

    public void reloadRegion(Region region)
    {
        // When the region has no loaded map, map is null and reloadMap returns without doing
        // anything.
        Map map = loadedMaps.getMapByRegion(region.getID());
        reloadMap(map);
    }

    public void reloadMap(Map map)
    {
        if(map == null)
            return;
        // The map has to be removed first, because loadRegion skips any region that is still
        // present in loadedMaps.
        getLoadedMaps().remove(map);
        loadRegion(map.getRegion().getCountry().getID(), map.getRegion().getID(), null);
    }

    public void loadAllRegions()
    {
        for(Country country : countryList)
        {
            List<Region> regions = country.getRegions();
            for(Region region : regions)
            {
                // Regions already loaded are skipped. Each new load is timed and reported to the
                // audit service as milliseconds.
                if(loadedMaps.containsRegion(country.getID(), region.getID()))
                    continue; // Already present

                long startLoad = System.currentTimeMillis();
                Map map = datasource.loadMap(country.getID(), region.getID(), loadedMaps, countryList, null);
                getLoadedMaps().add(map);
                long endLoad = System.currentTimeMillis();
                AuditService.getInstance().addInformation("LoadData.Map", (double)(endLoad - startLoad), null);
            }
        }
        // The tiles are reset once, after all regions have been loaded.
        if(MapTileProviderList.getInstance() != null)
            MapTileProviderList.getInstance().resetQDTPTiles();
    }

    /**
     * Loads every region of one country that is not loaded yet. It returns 0 when the new maps
     * have landmarks that are visible under drawsettings, 2 when they have landmarks but none
     * visible, and 1 when they have none at all. For example, if every region was already loaded,
     * count stays 0 and the result is 1.
     */
    public int loadCountry(String sCountry, DrawSettings drawsettings)
    {
        int rc = 0;

        long count = 0;
        long countVisible = 0;
        for(Country country : TourenplanerEngine.getInstance().getCountryList())
        {
            // compareTo returning non-zero means the two IDs differ as strings.
            if(country.getID().compareTo(sCountry) != 0)
                continue; // Not in country

            List<Region> regions = country.getRegions();
            for(Region region : regions)
            {
                if(getLoadedMaps().containsRegion(sCountry, region.getID()))
                    continue; // Already present

                Map map = datasource.loadMap(sCountry, region.getID(), getLoadedMaps(), TourenplanerEngine.getInstance().getCountryList(), null);
                // Landmark counts with null settings and with drawsettings are summed separately;
                // the two totals decide the return code.
                count += map.getLandmarkCount(null);
                countVisible += map.getLandmarkCount(drawsettings);
                getLoadedMaps().add(map);
            }
        }
        if(MapTileProviderList.getInstance() != null)
            MapTileProviderList.getInstance().resetQDTPTiles();
        if(count == 0)
            rc = 1;
        else if(countVisible == 0)
            rc = 2;
        return rc;
    }

    /**
     * Loads a region from the current datasource. Loads all additional data needed.
     * <p>
     * Will also reset the tiles of the tile engine.
     *
     * @param regionid
     *            ID of the region to load
     * @return Map loaded, null if loading did not work.
     */
    public Map loadRegion(long regionid)
    {
        // Finds the country that owns the region. The labelled break leaves both loops at the
        // first match, and null is returned when no country has the region.
        Country theCountry = null;
        countryLoop: for(Country value : countryList)
        {
            List<Region> regions = value.getRegions();
            for(Region region : regions)
            {
                if(region.getID() == regionid)
                {
                    theCountry = value;
                    break countryLoop;
                }
            }
        }
        if(theCountry != null)
        {
            return loadRegion("" + theCountry.getID(), regionid, null);
        }
        return null;
    }

    /**
     * Loads a region from the current datasource. Loads all additional data needed.
     * <p>
     * Will also reset the tiles of the tile engine.
     *
     * @param regionid
     *            ID of the region to load
     * @return Map loaded, null if loading did not work.
     */
    public Map loadRegion(String sCountry, long regionid, Extent forceExtent)
    {
        // Null is returned both when the region is already loaded and when loading throws. The
        // exception is printed and swallowed, and the tiles are reset in every case.
        Map map = null;
        try
        {
            if(!loadedMaps.containsRegion(sCountry, regionid))
            {
                map = datasource.loadMap(sCountry, regionid, loadedMaps, countryList, forceExtent);
                getLoadedMaps().add(map);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        if(MapTileProviderList.getInstance() != null)
            MapTileProviderList.getInstance().resetQDTPTiles();
        return map;
    }

    /**
     * Loads countries, regions, lakes, rivers, borders and further master data.
     */
    private void loadCountriesAndRegions()
    {
        long startLoadCountries = System.currentTimeMillis();
        countryList = datasource.listCountries();
        boolean bCountriesTranslated = false;
        for(Country country : countryList)
        {
            // Translation keys are built from the name with spaces turned into underscores, e.g.
            // "Upper Valley" looks up "COUNTRY_Upper_Valley". The name is only replaced when a
            // valid translation exists.
            String name = TPStrings.getOrNull("COUNTRY_" + country.getName().replaceAll(" ", "_"));
            if(OtherUtils.isValid(name)) {
                country.setName(name);
                bCountriesTranslated = true;
            }
            boolean bRegionTranslated = false;
            List<Region> regions = datasource.listRegions(country, null);
            for(Region region : regions)
            {
                name = TPStrings.getOrNull("REGION_" + region.getName().replaceAll(" ", "_"));
                if(OtherUtils.isValid(name)) {
                    region.setName(name);
                    bRegionTranslated = true;
                }
            }
            // Sorting is done only when at least one region name was translated, since translation
            // can change the alphabetical order.
            if(bRegionTranslated) {
                regions.sort(Comparator.comparing(Region::getName));
            }

            for(Region region : regions)
            {
                // Regions are added to the country only for data sources other than
                // FileDataSource, but the extent of every region with a boundary is included
                // either way.
                if(!(datasource instanceof FileDataSource))
                    country.addRegion(region);
                if(region.getBoundary() != null)
                    allRegionExtents.include(region.getBoundary().getExtent());
            }
        }
        if(bCountriesTranslated) {
            countryList.sort(Comparator.comparing(Country::getName));
        }
        long endLoadCountries = System.currentTimeMillis();
        // The lake timer also covers loading the rivers; versions and important cities are loaded
        // without timing.
        long startLoadLakes = System.currentTimeMillis();
        lakelist = datasource.listLakes();
        riverlist = datasource.listRiver();
        long endLoadLakes = System.currentTimeMillis();
        importVersionList = datasource.listVersions();
        long startLoadBorder = System.currentTimeMillis();
        borderlist = datasource.listBorders();
        long endLoadBorder = System.currentTimeMillis();
        long startLoadRegionborder = System.currentTimeMillis();
        regionborderlist = datasource.listRegionborders();
        long endLoadRegionborder = System.currentTimeMillis();
        importantCities = datasource.listImportantCities();

        // Each duration is the difference of two currentTimeMillis readings, so it is reported in
        // milliseconds.
        AuditService.getInstance().addInformation("LoadData.Countries", (double) (endLoadCountries - startLoadCountries), null);
        AuditService.getInstance().addInformation("LoadData.Lakes", (double) (endLoadLakes - startLoadLakes), null);
        AuditService.getInstance().addInformation("LoadData.Borders", (double) (endLoadBorder - startLoadBorder), null);
        AuditService.getInstance().addInformation("LoadData.Regionborders", (double) (endLoadRegionborder - startLoadRegionborder), null);

        hsAutorNames = datasource.getAuthorNames();
        landmarkreplacements = datasource.listLandmarkReplacements();
        locationreferences = datasource.listLocationReferences();
        locationRegions = datasource.listLocationRegions();
    }

    /**
     * Returns a region or null if not found
     *
     * @return Region or null
     */
    public Region getRegion(long regionid)
    {
        for(Country country : countryList)
        {
            List<Region> regions = country.getRegions();
            for(Region region : regions)
            {
                if(regionid == region.getID())
                    return region;
            }
        }
        return null;
    }

    /**
     * Returns a region from a position
     *
     * @return Region or null
     */
    public Region guessRegionFromPosition(Position3D pos)
    {
        for(Country country : countryList)
        {
            List<Region> regions = country.getRegions();
            for(Region region : regions)
            {
                if(region.isInRegion(pos))
                    return region;
            }
        }
        return null;
    }

    public void serialize(String dir, boolean bSplit, long version)
    {
        long serialID = version;

        // The directory is given a trailing separator, and the version subdirectory is created
        // with mkdir, which creates only one level. All output then goes into dir/version/.
        if(!dir.endsWith("" + File.separatorChar))
            dir = dir + File.separatorChar;
        File fdir = new File(dir + version + File.separatorChar);
        if(!fdir.exists())
            fdir.mkdir();
        dir = dir + serialID + File.separatorChar;

        File fDir = new File(dir);

        List<Map> maps = loadedMaps.getList();

        // Author statistic rows must have at least three entries for the trimmed copy. The full
        // rows are also serialized, as "authorstatsnew".
        List<String[]> authorstatistics = datasource.getAuthorStatistics();
        // Statistik auf die ersten drei Spalten kürzen
        List<String[]> newstatistics = new ArrayList<String[]>();
        for(String[] stat : authorstatistics)
        {
            String[] newstat = new String[3];
            newstat[0] = stat[0];
            newstat[1] = stat[1];
            newstat[2] = stat[2];
            newstatistics.add(newstat);
        }
        try
        {
            // Writes qduser.xml from the full rows: only rows with a fourth column that is set and
            // not "0" are written. Names are trimmed and &, < and > are escaped.
            OutputStreamWriter fXMLOut = new OutputStreamWriter(new FileOutputStream(dir + "qduser.xml"), StandardCharsets.UTF_8);

            fXMLOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
            fXMLOut.write(TourenplanerApp.LINEFEED);
            fXMLOut.write("<userstatistics>");
            fXMLOut.write(TourenplanerApp.LINEFEED);

            for(String[] userinfo : authorstatistics)
            {
                if(userinfo.length < 4 || userinfo[3] == null || "0".equals(userinfo[3]))
                    continue;
                
                fXMLOut.write("   <qduser>");
                fXMLOut.write(TourenplanerApp.LINEFEED);
                fXMLOut.write("      <name>");
                fXMLOut.write(userinfo[0].trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
                fXMLOut.write("</name>");
                fXMLOut.write(TourenplanerApp.LINEFEED);
                fXMLOut.write("      <qdid>");
                fXMLOut.write(userinfo[3]);
                fXMLOut.write("</qdid>");
                fXMLOut.write(TourenplanerApp.LINEFEED);
                fXMLOut.write("      <credits>");
                fXMLOut.write(userinfo[1]);
                fXMLOut.write("</credits>");
                fXMLOut.write(TourenplanerApp.LINEFEED);
                fXMLOut.write("   </qduser>");
                fXMLOut.write(TourenplanerApp.LINEFEED);
            }
            fXMLOut.write("</userstatistics>");
            fXMLOut.write(TourenplanerApp.LINEFEED);
            fXMLOut.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Name and object pairs for the master data. This table sets the file names written below,
        // the order of their version.xml entries, and which .gz files the split listing treats as
        // master data.
        Object[][] stammdaten = {
            {"country", countryList},
            {"lake", lakelist},
            {"versions", importVersionList},
            {"border", borderlist},
            {"regionborder", regionborderlist},
            {"authors", hsAutorNames},
            {"landmarkreplacements", landmarkreplacements},
            {"authorstats", newstatistics},
            {"authorstatsnew", authorstatistics},
            {"locationreferences", locationreferences},
            {"locationRegions", locationRegions},
            {"rivers", riverlist},
            {"importantcities", importantCities}
        };
        
        for(Object[] aStammdaten : stammdaten)
        {
            // For version 4 the "versions" file is left out, both here and in version.xml.
            if(serialID == 4 && "versions".equals(aStammdaten[0]))
                continue;
            
            String filename = dir + aStammdaten[0] + ".gz";
            try
            {
                // Each object is serialized into a temporary file in the target directory first.
                // The target is only overwritten when it is missing or its length differs, so a
                // file with equal length is left as it is.
                File tempfile = File.createTempFile("~qd", ".tmp", fDir);
                ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(tempfile)));
                out.writeObject(aStammdaten[1]);
                out.close();

                File outfile = new File(filename);
                if(!outfile.exists() || outfile.length() != tempfile.length())
                    FileCopy.copyFile(tempfile.getAbsolutePath(), filename);
                tempfile.delete();
            }
            catch(Exception e)
            {
                System.out.println("Fehler beim Schreiben von: " + filename);
                e.printStackTrace();
            }
        }
        // Maps ausgeben
        long[][] mapsToSplit = new long[0][];
        // The split table is only consulted when bSplit is set; otherwise no region is split.
        if(bSplit)
        {
            mapsToSplit = TourenplanerEngine.getMapsToSplit();
        }
        for(Map map : maps)
        {
            // From version 5 on, each path's heightmode is overwritten with its import version ID,
            // which changes the loaded maps in place.
            if(serialID >= 5)
            {
                // If the path has info about the import, add it to the Heightmode
                // parameter
                List<Path> paths = map.getPaths();
                for(Path path : paths)
                {
                    path.setHeightmode(path.getImportVersionID());
                }
            }

            // The root map sits under the empty key. splitMapByQuadrants is applied splitLevel
            // times, filling hsMaps with the sub-maps and hsExtents with their extents.
            HashMap<String, Map> hsMaps = new HashMap<String, Map>();
            HashMap<Map, Extent> hsExtents = new HashMap<Map, Extent>();
            hsMaps.put("", map);
            hsExtents.put(map, map.getRegion().getBoundary().getExtent());

            int splitLevel = getSplitLevelForRegion(mapsToSplit, map.getRegion().getID());
            for(int iLevel=0; iLevel<splitLevel; iLevel++)
            	map.splitMapByQuadrants(hsMaps, hsExtents);
            for(String sMapIndex : hsMaps.keySet()) 
            {
            	Map splitMap = hsMaps.get(sMapIndex);
            	
        		String simplefilename = "" + map.getRegion().getID();
            	// The root is written separately below, and sub-maps with no landmarks and no
            	// paths are skipped. Every other sub-map goes to "<regionID>_<key>.gz", e.g.
            	// region 12 with key K gives "12_K.gz".
            	if(sMapIndex.length() == 0)
            		// Skip the root map, it is written separately below
            		continue;
        		if(splitMap.getLandmarks().size() == 0 && splitMap.getPaths().size() == 0)
        			// Skip the empty maps
        			continue;

        		simplefilename += "_";
        		simplefilename += sMapIndex;
        		simplefilename += ".gz";
        		
        		String filename = dir + simplefilename;
        		// Texts from the ForceFileUpdate table are written as a second object after the
        		// map, but only when rows exist for that file name.
        		List<String> forceFileUpdateData = addForceFileUpdateInfo(simplefilename);
        		
                try
                {
                    File tempfile = File.createTempFile("~qd", ".tmp", fDir);
                    ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(tempfile)));
    	            out.writeObject(splitMap);
    	            if(forceFileUpdateData != null)
    	            	out.writeObject(forceFileUpdateData);
    	            out.close();
    
    	            File outfile = new File(filename);
    	            if(!outfile.exists() || outfile.length() != tempfile.length())
    	                FileCopy.copyFile(tempfile.getAbsolutePath(), filename);
    	            tempfile.delete();
                }
                catch(Exception e)
                {
                    System.out.println("Fehler beim Schreiben von: " + filename);
                    e.printStackTrace();
                }
            }
    		// The whole region map is written as "<regionID>.gz" for every map, in split mode as
    		// well.
    		String simplefilename = "" + map.getRegion().getID() + ".gz";        		
    		String filename = dir + simplefilename;
    		List<String> forceFileUpdateData = addForceFileUpdateInfo(simplefilename);
    		
            try
            {
                File tempfile = File.createTempFile("~qd", ".tmp", fDir);
                ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(tempfile)));
	            out.writeObject(map);
	            if(forceFileUpdateData != null)
	            	out.writeObject(forceFileUpdateData);
	            out.close();
    
	            File outfile = new File(filename);
	            if(!outfile.exists() || outfile.length() != tempfile.length())
	                FileCopy.copyFile(tempfile.getAbsolutePath(), filename);
	            // Only this write reports a failed deletion of the temporary file.
	            if(!tempfile.delete())
	            	System.out.println("Fehler beim Löschen von: " + tempfile);
            }
            catch(Exception e)
            {
                System.out.println("Fehler beim Schreiben von: " + filename);
                e.printStackTrace();
            }
        }

        try
        {
            // version.xml lists the current version and, for each data file, its name, region ID
            // and size on disk.
            OutputStreamWriter fXMLOut = new OutputStreamWriter(new FileOutputStream(dir + "version.xml"), StandardCharsets.UTF_8);
            fXMLOut.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
            fXMLOut.write(TourenplanerApp.LINEFEED);
            fXMLOut.write("<qdtp_data>");
            fXMLOut.write(TourenplanerApp.LINEFEED);
            fXMLOut.write("<currentversion>");
            fXMLOut.write("" + serialID);
            fXMLOut.write("</currentversion>");
            fXMLOut.write(TourenplanerApp.LINEFEED);

            fXMLOut.write("<feedbackurl>http://www.routeplanner.example/TPServer/Feedback?</feedbackurl>");
            fXMLOut.write(TourenplanerApp.LINEFEED);

            // Master data files are listed with ID 0, using the same version-4 exclusion as when
            // they were written.
            for(Object[] objects : stammdaten)
            {
                if(serialID == 4 && "versions".equals(objects[0]))
                    continue;
                String filename = dir + objects[0] + ".gz";
                writeFileInfo(fXMLOut, filename, (String)objects[0], 0);
            }
            
            // Without splitting, each map is listed under its region file name and ID. With
            // splitting, the directory is scanned instead, so every .gz file in it that is not
            // master data is listed, including files left there from earlier runs.
            if(!bSplit)
            {
	            for(Map map : maps)
	            {
	                String filename = dir + map.getRegion().getID() + ".gz";
	                writeFileInfo(fXMLOut, filename, map.getRegion().getID() + ".gz", map.getRegion().getID());
	            }
            }
            else
            {
                File[] datafiles = fDir.listFiles(f -> f.getName().endsWith(".gz"));
                if(datafiles != null)
                {
	                for(File datafile : datafiles)
	                {
	                	String datafilename = datafile.getName();
	                	boolean isStammdaten = false;
	                	for(Object[] aStammdaten : stammdaten)
	                	{
	                		if(datafilename.equals(aStammdaten[0] + ".gz"))
	                			isStammdaten = true;
	                	}
	                	if(!isStammdaten)
	                	{
	                		System.out.println("Gebe aus: " + datafilename);
	                		String sRegion;
	                		// The region ID is the part before the first underscore, or the name
	                		// without ".gz": "12_K.gz" and "12.gz" both give "12".
	                		int idx = datafilename.indexOf('_');
	                		if(idx > 0)
	                			sRegion = datafilename.substring(0, idx);
	                		else
	                			sRegion = datafilename.substring(0, datafilename.length() - 3);
	                        fXMLOut.write("<file_info>");
	                        fXMLOut.write("<name>");
	                        fXMLOut.write(datafilename);
	                        fXMLOut.write("</name>");
	                        fXMLOut.write("<id>");
	                        fXMLOut.write(""+sRegion);
	                        fXMLOut.write("</id>");
	                        fXMLOut.write("<size>");
	                        fXMLOut.write(""+datafile.length());
	                        fXMLOut.write("</size>");
	                        fXMLOut.write("</file_info>");
	                        fXMLOut.write(TourenplanerApp.LINEFEED);
	                	}
	                }
                }
            }

            fXMLOut.write("</qdtp_data>");
            fXMLOut.write(TourenplanerApp.LINEFEED);
            fXMLOut.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the source is not a DBDataSource, when no rows match, or when the query
     * fails; null means serialize writes no second object. Rows come back ordered by ID.
     */
    private List<String> addForceFileUpdateInfo(String simplefilename)
    {
        List<String> forceFileUpdateData = null;
        try
        {
        	if(datasource != null && datasource instanceof DBDataSource)
        	{
        		DBDataSource dbdatasource = (DBDataSource)datasource;
				PreparedStatement stmt = dbdatasource.con.prepareStatement("SELECT RandomText FROM ForceFileUpdate WHERE Filename = ? ORDER BY ID");
				stmt.setString(1, simplefilename);
				ResultSet rset = stmt.executeQuery();
				while(rset.next())
				{
					if(forceFileUpdateData == null)
						forceFileUpdateData = new ArrayList<String>();
					forceFileUpdateData.add(rset.getString(1));
				}
				rset.close();
				stmt.close();        		
        	}
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return forceFileUpdateData;
    }

    /**
     * The size is read from the file on disk; File.length gives 0 for a file that does not exist.
     */
    private void writeFileInfo(OutputStreamWriter fXMLOut, String file, String name, long id) throws Exception
    {
        File testfile = new File(file);
        fXMLOut.write("<file_info>");
        fXMLOut.write("<name>");
        fXMLOut.write(name);
        fXMLOut.write("</name>");
        fXMLOut.write("<id>");
        fXMLOut.write(""+id);
        fXMLOut.write("</id>");
        fXMLOut.write("<size>");
        fXMLOut.write(""+testfile.length());
        fXMLOut.write("</size>");
        fXMLOut.write("</file_info>");
        fXMLOut.write(TourenplanerApp.LINEFEED);
    }

    /**
     * Searches for an already existing path that is similar to the current example or null if none found
     */
    public Path findExistingPath(Path refpath, double tolerance)
    {
        return loadedMaps.findExistingPath(refpath, tolerance);
    }

    /**
     * Deletes all unused UserLandmarks. Will not delete if used in the tour.
     */
    public void deleteUnusedUserLandmarks(Tour tour)
    {
        // The loop runs backwards so that removing by index does not skip the next element.
        for(int i = userLandmarks.size() - 1; i >= 0; i--)
        {
            Landmark mark = userLandmarks.get(i);
            if(!tour.isLandmarkUsed(mark))
            {
                // The landmark is removed from the tracking list even if unregisterLandmark
                // reports false.
                unregisterLandmark(mark);
                userLandmarks.remove(i);
            }
        }
    }

    public List<Landmark> getCustomLandmarks()
    {
        return customLandmarks;
    }

    /**
     * Returns the nearest custom landmark by real distance, or null when the list is empty; on
     * equal distances the first one found is kept.
     */
    public Landmark getBestCustomLandmark(Position3D pos)
    {
        Landmark rc = null;
        double bestdist = Double.MAX_VALUE;
        for(Landmark mark : customLandmarks)
        {
            double dist = CoordinateUtils.getRealDistance(pos, mark.getPosition());
            if(dist < bestdist)
            {
                rc = mark;
                bestdist = dist;
            }
        }
        return rc;
    }

    public List<CustomPath> getCustomPaths()
    {
        return customPaths;
    }

    public void resetCustomLandmarks()
    {
        customLandmarks = new ArrayList<Landmark>();
    }

    public void resetCustomPaths()
    {
        customPaths = new ArrayList<CustomPath>();
    }

    /**
     * Each row holds a region ID and a split level, as read by getSplitLevelForRegion; a new array
     * is built on every call.
     */
    public static long[][] getMapsToSplit()
    {
        long[][] mapsToSplit = {
            	{2, 3},
            	{4, 3},
            	{8, 2},
            	{11, 3},
            	{24, 2},
            	{26, 2},
            	{31, 2},
            	{34, 2},
            	{68, 3},
            	{72, 2},
            	{77, 2},
            	{78, 3},
            	{84, 2},
            	{85, 3},
            	{92, 3},
            	{103, 3},
            	{104, 3},
            	{106, 3},
            	{107, 4},
            	{108, 4},
            	{110, 3},
            	{111, 3},
            	{112, 2},
            	{113, 2},
            	{117, 3},
            	{132, 3}
            };
        return mapsToSplit;
    }

    public static int getSplitLevelForRegion(long[][] mapsToSplit, long regionID)
    {
        // Zero means the region is not split. When several rows match, the last one wins, and the
        // level is cast to int.
        long splitLevel = 0; // Nicht splitten

        for(long[] entry : mapsToSplit)
        {
        	if(entry[0] == regionID)
        	{
        		splitLevel = entry[1];
        	}
        }
        return (int)splitLevel;
    }
}
