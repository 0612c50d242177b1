/*
 * Defines the operations the client uses to get map data from a backing store: opening and closing
 * it, loading a map, listing countries, regions and map features, editing landmark and path
 * attributes, allocating IDs, and querying authors, feedback and import versions. MTBDataSource
 * implements it with SQL queries.
 */
package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.ImportVersion;
import de.elbelio.tourenplaner.common.map.Lake;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.LocationReferenceList;
import de.elbelio.tourenplaner.common.map.LocationRegion;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.River;

import java.util.HashMap;
import java.util.List;

public interface TourenplanerDataSource {	
	/**
	 * In MTBDataSource, false means no connection could be opened and the source must not be used.
	 */
	public boolean open(final boolean bServer);
	
	public void close();
	
	/**
	 * In MTBDataSource the arguments are not consulted, and a load error is thrown as an
	 * IllegalStateException rather than returned.
	 */
	public Map loadMap(final String countryid, final long regionid, final MapList loadedmaps, List<Country> countryList, Extent focusExtent);
	
  public List<Country> listCountries();
  
  public List<Region> listRegions(final Country country, List<String> criteria);
    
  public List<Lake> listLakes();
  
  public List<River> listRiver();
  
  public List<Border> listBorders();
  
  public List<Border> listRegionborders();
  
  public List<Landmark> listImportantCities();
  
  public LandmarkReplacementList listLandmarkReplacements();
  
  public LocationReferenceList listLocationReferences();
  
  public List<LocationRegion> listLocationRegions();  
	
	/**
	 * Each edit method returns a boolean result; MTBDataSource returns false for all of them
	 * without changing data.
	 */
	boolean setLandmarkSize(final long ID, final int size);
	
	boolean setLandmarkHeight(final long ID, final int height, final String comment);
	
	boolean setLandmarkName(final long ID, final String newName, final String comment);
	
	boolean setPathState(final long ID, final int state); 
	
	boolean setPathFerry(final long ID, final int state); 
	
	boolean setPathOneWay(final long ID, final int state); 
	
	boolean setPathForbidden(final long ID, final int state);
	
	boolean setPathExcludeFromRouting(final long ID, final int state);
	
	boolean setPathAuthor(final long ID, final String author);
	
	boolean setPathPriority(final long ID, final int priority);
	
	int getNextOrtsID();
	
	int getNextPathID();
	
	List<Region> loadAllRegions(final List<String> criteria) throws Exception;
	
	public List<String[]> getAuthorStatistics();
	public HashMap<String,String> getAuthorNames();
	
	public void saveFeedbackInfo(FeedbackInfo fbi);

	public List<ImportVersion> listVersions();
}
