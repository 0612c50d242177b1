/*
 * Serves map data for the tour planner from a SQL database of nodes and ways, with one fixed
 * country and one fixed region, and empty results or no-op edits for everything else. Callers open
 * a connection first. listCountries must run before listRegions, which attaches the country it
 * created, and listRegions must run before loadMap, which attaches the region it created;
 * otherwise those references stay null. loadMap builds landmarks from endpoint nodes, then paths
 * linked to them, then precomputes distances to the routing engine's ALT landmarks.
 */
package de.elbelio.tourenplaner.client.data;

import com.waldura.tw.DijkstraEngine;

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
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.River;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MTBDataSource implements TourenplanerDataSource {
  /**
   * Set by open and cleared by close; loadMap uses it directly, so open must have succeeded first.
   */
  private Connection con = null;
  /**
   * Created by listRegions and attached by loadMap to the map it returns.
   */
  private Region theOnlyRegion = null;
  /**
   * Created by listCountries and read by listRegions.
   */
  private Country theOnlyCountry = null;
  
  protected Connection getConnection() throws Exception {
  	Class.forName("com.mysql.jdbc.Driver");
		// Loads the JDBC driver class by name and connects to a database on the local host; any
		// failure reaches the caller as the thrown exception.
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/hottrails?user=HTUser&password=PASSWORD_PLACEHOLDER");
  }
  
  @Override
  public boolean open(final boolean bServer) {
  	// On any failure the field is left null and false is returned, so callers can tell the source
  	// is unusable.
  	try {
			con = getConnection();
		} catch (Exception e) {
			con = null;
			e.printStackTrace();
			return false;
		}
  	return true;
  } 
  
  @Override
  public void close() {
  	try {
  		// Errors while closing are only printed; the finally block clears the field either way, so
  		// a later loadMap needs a fresh open.
  		con.close();
  	} catch (Exception e) {
			e.printStackTrace();
		} finally {
			con = null;
		}
  }
  
  @Override
  public Map loadMap(final String country, long regionid, MapList loadedmaps, List<Country> countryList, Extent focusExtent) {
  	final de.elbelio.tourenplaner.common.map.Map map = new de.elbelio.tourenplaner.common.map.Map();  	

  	long count=0;
  	try {
  		Statement stmt = con.createStatement();
  		String sSQL = "SELECT * FROM node where isendpoint = '1'";
  		ResultSet rset = stmt.executeQuery(sSQL);
  		while(rset.next()) {
  			long id = rset.getLong("id");
  			double longitude = rset.getDouble("lon");
  			double latitude = rset.getDouble("lat");
  			Ort ort = new Ort(longitude, latitude, 0.0); 
  			ort.setId(id);
  			ort.setRegion("1");
  			
  			map.addLandmark(ort);
  			count++;
  		}
  		rset.close();
  		System.out.println("Loaded waypoints: " + count);
  		count = 0;
  		// In SQL, NOT applied to a NULL comparison is not true, so ways whose splitstate is NULL
  		// are left out along with those equal to 2.
  		sSQL = "SELECT * FROM way where not splitstate = 2";
  		rset = stmt.executeQuery(sSQL);
  		while(rset.next()) {
  			long id = rset.getLong("id");
  			String coordinates = rset.getString("coordinates");
  			long startid = rset.getLong("startid");
  			long endid = rset.getLong("endid");
  			double laenge = rset.getDouble("length");
  			
  			Path2 path = new Path2();
  			path.setLaenge(laenge);
  			path.setId(id);
  			path.setStartID(startid);
  			path.setEndID(endid);
  			Landmark start = map.getLandmarkByID(startid);
  			Landmark end = map.getLandmarkByID(endid);
  			// If either endpoint was not loaded, the path still goes into the map, but with no
  			// start or end point and without being registered on any landmark.
  			if(start != null && end != null) {
  				path.setStartPoint(start);
  				path.setEndPoint(end);
  				
  				start.registerPath(path);
  				end.registerPath(path);
  			}
  			
  			// The list holds the start position, then whatever the coordinate parser adds, then
  			// the end position; a way with both endpoints known and three parsed coordinates
  			// yields five points.
  			List<Position3D> points = new ArrayList<Position3D>();
  			if(start != null) points.add(start.getPosition());
  			path.setPointsFromKoordinatenString(coordinates, points); //parse coordinates
  			if(end != null) points.add(end.getPosition());
  			
  			//add all points to the path
  			for(Position3D point : points) {
  				path.add(point, null);
  			}
  			
  			map.addPath(path);
  			count++;
  		}  		  		
  		rset.close();
  		System.out.println("Loaded paths: " + count);
  		
  		//precompute the distance of every landmark to each ALT landmark
  		long lStart = System.currentTimeMillis();
			// Slot i of each landmark's distanceALTLandmarks matches landmarksALT[i], and an ALT
			// ID missing from this map leaves slot i untouched. The work is landmarksALT.length
			// times the landmark count distance calls, and the cast drops any fraction.
			for(int i=0;i<DijkstraEngine.landmarksALT.length;i++) {
				Landmark altLandmark = map.getLandmarkByID(DijkstraEngine.landmarksALT[i]);
				if(altLandmark != null) {
					for(int j=0;j<map.getLandmarks().size();j++) {
						Landmark mark = map.getLandmarks().get(j);
						mark.distanceALTLandmarks[i] = (long)CoordinateUtils.getRealDistance(mark.getPosition(), altLandmark.getPosition());
					}
				}
			} 		 
			System.out.println("Setting ALT Landmarks took: " + (System.currentTimeMillis() - lStart));							    		  			
  		
    	
  		stmt.close(); 
  	} catch (Exception e) {
			// Any SQL or parsing error discards the partly built map and is rethrown unchecked
			// with the cause attached.
			throw new IllegalStateException("MTB-Daten nicht geladen", e);
		}
  	
  	// This stays null unless listRegions has been called on this instance.
  	map.setRegion(theOnlyRegion);  		  	
    return map;    
  }
  
  @Override
  public List<Country> listCountries() {
  	List<Country> countries = new ArrayList<Country>();
  	theOnlyCountry = new Country("WORLD", "Welt");
  	countries.add(theOnlyCountry);   	
  	return countries;
  }
  
  @Override
  public List<Region> listRegions(final Country country, List<String> criteria) {
  	List<Region> regions = new ArrayList<Region>();
  	// Each call builds a new region, which replaces the one loadMap will attach; the arguments are
  	// not used.
  	theOnlyRegion = new Region(1L, "Alles");
  	theOnlyRegion.setCountry(theOnlyCountry); 
  	// The boundary is a rectangle of four corners, with the first coordinate from 10 to 12 and the
  	// second from 48 to 50.
  	Path boundary = new Path();
  	boundary.add(new Position3D(10.0,48.0), null);
  	boundary.add(new Position3D(12.0,48.0), null);
  	boundary.add(new Position3D(12.0,50.0), null);
  	boundary.add(new Position3D(10.0,50.0), null);
  	theOnlyRegion.setBoundary(boundary);
  	regions.add(theOnlyRegion);
    return regions;
  }
  
  @Override
  public List<Lake> listLakes() {
  	// This list and the ones below stay empty: the source supplies no lakes, rivers, borders,
  	// cities, replacements or location references.
  	List<Lake> lakes = new ArrayList<Lake>();
    return lakes;
  }

  @Override
  public List<River> listRiver() {
  	List<River> rivers = new ArrayList<River>();
  	return rivers;
  }
  
  @Override
  public List<Border> listBorders() {
  	List<Border> borders = new ArrayList<Border>();
  	return borders;
  }
  
  @Override
  public List<Border> listRegionborders() {
  	List<Border> regionborders = new ArrayList<Border>();
  	return regionborders;
  }
  
  @Override
  public List<Landmark> listImportantCities() {
  	List<Landmark> importantOrte = new ArrayList<Landmark>();
  	return importantOrte;
  }
  
  @Override
  public LandmarkReplacementList listLandmarkReplacements() {
  	LandmarkReplacementList replacements = new LandmarkReplacementList();  	
  	return replacements; 
  }
  
  @Override
  public LocationReferenceList listLocationReferences() {
  	LocationReferenceList locations = new LocationReferenceList();  	
  	return locations; 
  }
  
  @Override
	public List<LocationRegion> listLocationRegions() {
  	// Unlike the methods above, this returns null rather than an empty list.
  	return null;
	}  

	
	@Override
	public boolean setLandmarkSize(final long ID, final int size) {
		// None of the edit methods below change any data; each returns false.
		return false;
	}
	
	@Override
	public boolean setLandmarkHeight(final long ID, final int height, final String comment) {
		return false;
	}
	
	@Override
	public boolean setLandmarkName(final long ID, final String newName, final String comment) {
		return false;
	}
	
	@Override
	public boolean setPathState(final long ID, final int state) { 
		return false;
	}
	
	@Override
	public boolean setPathFerry(final long ID, final int state) { 
		return false;
	}
	
	@Override
	public boolean setPathOneWay(final long ID, final int state) { 
		return false;
	}
	
	@Override
	public boolean setPathForbidden(final long ID, final int state) { 
		return false;
	}
	
	@Override
	public boolean setPathExcludeFromRouting(final long ID, final int state) {
		return false;
	}
	
	@Override
	public boolean setPathAuthor(final long ID, final String author) {
		return false;
	}

	@Override
	public boolean setPathPriority(final long ID, final int priority) {
		return false;
	}

	@Override
	public int getNextOrtsID() {
		// Both ID methods return 0.
		return 0;
	}

	@Override
	public int getNextPathID() {
		return 0;
	}

	@Override
	public List<Region> loadAllRegions(final List<String> criteria) throws Exception {
		// Returns null, as do the statistics, author name and version queries below;
		// saveFeedbackInfo does nothing.
		return null;
	}
	
	@Override
	public List<String[]> getAuthorStatistics() {
		return null;
	}
	@Override
	public HashMap<String,String> getAuthorNames() {
		return null;
	}

	@Override
	public void saveFeedbackInfo(FeedbackInfo fbi) {		
	}

	@Override
	public List<ImportVersion> listVersions() {
		return null;
	}
}
