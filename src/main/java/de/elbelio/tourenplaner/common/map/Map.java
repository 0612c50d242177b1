/*
 * Keeps one map's landmarks, facilities and paths in lists, with id-keyed hash maps beside them
 * for lookup. Paths that lack a start or end point go to a separate list. They are drawn and can
 * be searched optionally, but they are left out of most queries. The nearest-fit searches do
 * nothing unless a region with a valid boundary extent is set. integrateMap merges a partial map
 * by adding its landmarks first and then resolving each path's endpoints by id. Serialization
 * stores only the lists and the extent cache, so after reading, the id indexes and the region are
 * null until rebuildHashmaps and setRegion are called.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.LandmarkReplacementDialog;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Eine komplette Karte bestehend aus allen Landmarks und allen Paths in der Landmarkstabelle und Pathstabelle der DB
 */
public class Map implements Serializable {

	private List<Landmark> landmarks=new ArrayList<Landmark>();
	/**
	 * Index of landmarks by id, kept in step with the landmarks list by addLandmark,
	 * unregisterLandmark and rebuildHashmaps; writeObject does not store it.
	 */
	private HashMap<Serializable, Landmark> hslandmarks=new HashMap<Serializable, Landmark>();
	private List<Facility> facilities=new ArrayList<Facility>();
	private HashMap<Long, Facility> hsfacilities=new HashMap<Long, Facility>();
	private List<Path> paths=new ArrayList<Path>();
	private HashMap<Long, Path> hspaths=new HashMap<Long, Path>();
	/**
	 * Paths with a null start or end point; addPath puts them here instead of into paths, but they
	 * are still indexed in hspaths.
	 */
	private List<Path> missingendpoints=new ArrayList<Path>();
	private Region region=null;
	/**
	 * Cache of computed extents keyed by extentMode; calculateExtent fills it and nothing in this
	 * class clears it, so adding landmarks later does not change a cached extent.
	 */
	private HashMap<Integer, Extent> extents=new HashMap<Integer, Extent>();
	public static final long serialVersionUID=4;
	/**
	 * No duplicate check: adding a second landmark with the same id keeps both in the list, while
	 * the index points only to the later one.
	 */
	public synchronized void addLandmark(Landmark mark){
		this.landmarks.add(mark);
		this.hslandmarks.put(mark.getId(), mark);
	}
	/**
	 * For each path of the landmark, detaches the path from the other endpoint and drops it from
	 * the path index and list; the landmark's own path list is left as it is. Returns false if any
	 * path or the landmark itself was not in its list, for example a path that sits in
	 * missingendpoints.
	 */
	public synchronized boolean unregisterLandmark(Landmark mark){
		boolean rc=true;
		for(Path path:mark.getPaths()){
			Landmark pathend=path.getStartPoint();
			if((pathend!=null)&&(pathend.getId()!=mark.getId()))
				pathend.getPaths().remove(path);
			pathend=path.getEndPoint();
			if((pathend!=null)&&(pathend.getId()!=mark.getId()))
				pathend.getPaths().remove(path);
			this.hspaths.remove(path.getId());
			rc&=this.paths.remove(path);
		}
		rc&= this.landmarks.remove(mark);
		this.hslandmarks.remove(mark.getId());
		return rc;
	}
	/**
	 * Needed after deserialization, because readObject restores only the lists and leaves these
	 * indexes null; integrateMap calls it when hslandmarks is null.
	 */
	public synchronized void rebuildHashmaps(){
		this.hslandmarks=new HashMap<Serializable, Landmark>();
		for(Landmark mark:landmarks)
			this.hslandmarks.put(mark.getId(), mark);
		this.hsfacilities=new HashMap<Long, Facility>();
		for(Facility facility:facilities)
			this.hsfacilities.put(facility.getId(), facility);
		this.hspaths=new HashMap<Long, Path>();
		for(Path path:this.paths)
			this.hspaths.put(path.getId(), path);
	}
	/**
	 * Both endpoints set means a complete path; otherwise it is parked in missingendpoints. Either
	 * way getPathByID can find it.
	 */
	public synchronized void addPath(Path path){
		if((path.getStartPoint()!=null)&&(path.getEndPoint()!=null))
			this.paths.add(path);
		else
			this.missingendpoints.add(path);
		this.hspaths.put(path.getId(), path);
	}
	/**
	 * Returns null for an unknown id; relies on hslandmarks having been built.
	 */
	public Landmark getLandmarkByID(long lID){
		return this.hslandmarks.get(lID);
	}
	public void addFacility(Facility facility){
		this.facilities.add(facility);
		this.hsfacilities.put(facility.getId(), facility);
	}
	/**
	 * Sucht alle Landmarks im Extent. Wenn der Typ -1 ist werden alle Punkte "jeden" Typs ermittelt
	 */
	public void findLandmarksInExtent(Extent extent, List<Landmark>liste, int type){
		// Appends matches to the caller's list without clearing it; a type of -1 matches every
		// landmark.
		for(Landmark mark:this.landmarks)
			if((type==-1)||(mark.getType()==type))
				if(extent.contains(mark.getPosition()))
					liste.add(mark);
	}
	/**
	 * Sucht alle Paths im Extent.
	 */
	public void findPathsInExtent(Extent extent, List<Path>liste){
		// Overlap test on the path's bounding extent, so a path is included when its box touches
		// the extent even if its line does not; paths in missingendpoints are not searched.
		for(Path path:this.paths)
			if(!path.getExtent().isDisjunct(extent))
					liste.add(path);
	}
	/**
	 * Compares every pair once (j starts at i+1). Pairs closer than 0.0001 coordinate units are
	 * only printed, while identical positions are also handed to
	 * LandmarkReplacementDialog.removeDuplicate with this connection.
	 */
	public void findDuplicateWaypoint(Connection con){
		for(int i=0; i<landmarks.size();i++){
			Landmark mark=landmarks.get(i);
			for(int j=i+1;j<landmarks.size();j++){
				Landmark mark2=landmarks.get(j);
				double dist=CoordinateUtils.getCoordDistance(mark.getPosition(), mark2.getPosition());
				if(dist<0.0001)
					System.out.println("Duplicate: "+ mark.getId()+" - "+mark2.getId()+" : "+dist);
				if(dist==0.0){
					System.out.println("Removing Duplicate: "+ mark.getId()+" - "+mark2.getId()+" : "+dist);
					LandmarkReplacementDialog.removeDuplicate(null, con, mark.getId(), mark2.getId());
				}
			}
		}
	}
	

	public Path getPathByID(long lID){
		return this.hspaths.get(lID);
	}
	public List<Path> getPaths() {
		return paths;
	}
	public List<Landmark>getLandmarks() {
		return landmarks;
	}
	/**
	 * With null settings this is the plain list size; otherwise only landmarks visible under those
	 * settings are counted.
	 */
	public long getLandmarkCount(DrawSettings settings) {
		long count=landmarks.size();
		if(settings!=null){
			count=0;
			for(int i=0;i<this.landmarks.size();i++)
				if(landmarks.get(i).isVisible(settings))
					count++;
		}
		return count;
	}
	/**
	 * Sucht nach dem vorherigen Treffer das nächste sichtbare Landmark, dessen Name oder Alternativname den Suchtext enthält
	 */
	public Landmark searchItem(String searchstring, Landmark previouslandmark, DrawSettings settings){
		Landmark rc=null;
		int i=0;
		boolean bFoundpreviouslandmark=false;
		if(previouslandmark!=null){
			for(;i<this.landmarks.size();i++){
				Landmark test=this.landmarks.get(i);
				if(test.getId()==previouslandmark.getId()){
					i++;
					bFoundpreviouslandmark=true;
					break;
				}
			}
		}
			
		// Checks the normalized name first, then the normalized alternative names, using substring
		// matching; invisible landmarks are skipped.
		for(;i<this.landmarks.size();i++){
			Landmark landmark=this.landmarks.get(i);
			System.out.println(""+i+": "+landmark.getNormalizedname());
			if(landmark.isVisible(settings)){
				String s=landmark.getNormalizedname();
				if(s!=null && s.length()>0&&s.indexOf(searchstring)>=0){
					rc=landmark;
					System.out.println("Found: "+rc.getName());
					break;
				}
				List<String>list=landmark.getNormalizedAlternativenames();
				if(list==null)
					continue;
				for(String element:list){
					s=element;
					if(s.indexOf(searchstring)>=0){
						rc=landmark;
						System.out.println("Found: "+rc.getName());
						break;
					}
				}
				// The inner break only leaves the alternative-name loop, so this check ends the
				// outer search.
				if(rc!=null)
					break;
			}
		}
		if((rc==null)&&bFoundpreviouslandmark)
			rc=previouslandmark;
		return rc;
	}
	/**
	 * Expects region to be set. If the region boundary, widened by a 0.1 margin, does not meet
	 * settings.userextent, nothing is drawn.
	 */
	public void draw(Graphics2D g2, DrawSettings settings){
		if(this.region.getBoundary()!=null){
			Extent extent=this.region.getBoundary().getExtent().getExtentWithMargin(0.1);
			if(extent.isDisjunct(settings.userextent))
				return;
		}
		int i;
		for(i=0;i<paths.size();i++){
			Path path=paths.get(i);
			path.draw(g2, settings,true);
		}
		for(i=0;i<missingendpoints.size();i++){
			Path path=missingendpoints.get(i);
			path.draw(g2, settings,true);
		}
		// Drawing order sets the layering: complete paths, then incomplete paths, facilities,
		// landmarks of type 1 and 2, and type 3 only from scale 600 upward.
		for(Facility facility:facilities)
			facility.draw(g2, settings, null, Color.BLUE, null);
		this.drawLandmark(g2, settings, 1);
		this.drawLandmark(g2, settings, 2);
		if(settings.scale>=600.0)
			this.drawLandmark(g2, settings, 3);
		// Facilities are drawn a second time so that they end up above the landmarks.
		for(Facility facility:facilities)
			facility.draw(g2, settings, null, Color.BLUE, null);
	}
	private void drawLandmark(Graphics2D g2, DrawSettings settings, int type){
		for(int i=0;i<this.landmarks.size();i++){
			Landmark mark=this.landmarks.get(i);
			if(mark.getType()==type)
				mark.draw(g2, settings, null, null, null);
		}
	}
	/**
	 * Mode 1 covers all landmarks, and mode 2 only connected ones. A map without landmarks gives
	 * null, and that result is not cached.
	 */
	public Extent getExtent(int extentMode){
		Extent rc=this.extents.get(extentMode);
		if(rc==null)
			rc=this.calculateExtent(extentMode);
		return rc;
	}
	private Extent calculateExtent(int extentMode){
		boolean bHabeElemente=false;
		Extent rc = null;
		// Start corners are inverted extremes so that the first added landmark replaces them. If
		// no landmark is added, as in mode 2 without connected landmarks or any mode other than 1
		// and 2, these corners go into the cached Extent unchanged.
		Position3D ll =new Position3D(Double.MAX_VALUE, Double.MAX_VALUE);
		Position3D ur = new Position3D(-Double.MAX_VALUE, -Double.MAX_VALUE);
		for(Landmark landmark:landmarks){
			if(extentMode==1)
				landmark.addToExtent(ll, ur);
			else if(extentMode==2){
				if(landmark.isConnected())
					landmark.addToExtent(ll, ur);
			}
			bHabeElemente=true;
		}
		if(bHabeElemente){
			rc=new Extent(ll, ur);
			this.extents.put(extentMode, rc);
		}
		return rc;
	}
	/**
	 * Ermittle die am nächsten an x, y gelegene Facility (nur Facilities, keine Landmarks!)
	 */
	public Landmark guessBestHotelFit(double x, double y, Landmark bestfit){
		Landmark rcItem=bestfit;
		double bestFitDistance;
		if((this.region==null)||(this.region.getBoundary()==null)||(this.region.getBoundary().getExtent()==null)||!this.region.getBoundary().getExtent().isValid())
			return rcItem;
		if(!this.region.getBoundary().extent.contains(new Position3D(x, y)))
			return rcItem;
		bestFitDistance=1e15;
		Position3D p1=new Position3D(x, y);
		if(rcItem!=null)
			bestFitDistance= CoordinateUtils.getCoordDistance(rcItem.getPosition(), p1);
		for(Facility item:this.facilities){
			if(!item.bWasDrawn)
				continue;
			double dist=CoordinateUtils.getCoordDistance(item.getPosition(), p1);
			if(dist<bestFitDistance){
				rcItem=item;
				bestFitDistance=dist;
			}
		}	
		return rcItem;	
	}
	/**
	 * Like guessBestHotelFit but over landmarks: ignoreDrawn true also admits landmarks not drawn,
	 * and a type of -1 admits every type.
	 */
	public Landmark guessBestLandmarkFit(double x, double y, Landmark bestfit, int type, boolean ignoreDrawn){
		Landmark rcItem=bestfit;
		double bestFitDistance;
		if((this.region==null)||(this.region.getBoundary()==null)||(this.region.getBoundary().getExtent()==null)||!this.region.getBoundary().getExtent().isValid())
			return rcItem;
		if(!this.region.getBoundary().extent.contains(new Position3D(x, y)))
			return rcItem;
		bestFitDistance=1e15;
		Position3D p1=new Position3D(x, y);
		if(rcItem!=null)
			bestFitDistance= CoordinateUtils.getCoordDistance(rcItem.getPosition(), p1);
		for(int i=0;i<this.landmarks.size();i++){
			Landmark item=this.landmarks.get(i);
			if(!ignoreDrawn&&!item.bWasDrawn)
				continue;
			if((type!=-1)&&(item.getType()!=type))
				continue;
			double dist=CoordinateUtils.getCoordDistance(item.getPosition(), p1);
			if(dist<bestFitDistance){
				rcItem=item;
				bestFitDistance=dist;
			}
		}	
		return rcItem;	
	}
	/**
	 * Returns the path closest to (x,y), starting from the incoming bestfit. With coordinate
	 * distance the limit is 10/scale (scale 1000 gives 0.01); with real distance the scale
	 * argument itself is the limit. The incoming bestfit is not held to the limit, so it survives
	 * when no candidate is closer.
	 */
	public synchronized Path guessBestPathFit(double x, double y,Path bestfit, boolean bUseRealDistance, double scale, 
			boolean considerUserSplits, HashSet<Object>hsPathsToIgnore, boolean includeMissingEndpoints){
		double bestfitdistance=Double.MAX_VALUE;
		Position3D p1=new Position3D(x, y);
		if((this.region==null)||(this.region.getBoundary()==null)||(this.region.getBoundary().getExtent()==null)||!this.region.getBoundary().getExtent().isValid())
			return bestfit;
		if(!this.region.getBoundary().extent.contains(p1))
			return bestfit;
		double limit=10.0/scale;
		if(bUseRealDistance)
			limit=scale;
		if(bestfit!=null){
			if(bUseRealDistance)
				bestfitdistance=CoordinateUtils.getRealDistance(p1, bestfit.getMinimalDistancePosition(p1));
			else
				bestfitdistance= CoordinateUtils.getCoordDistance(p1, bestfit.getMinimalDistancePosition(p1));
		}
		for(Path path:this.paths){
			if(hsPathsToIgnore!=null)
				if(hsPathsToIgnore.contains(path))
					continue;
			// Paths with a valid extent that does not contain the point are skipped before the
			// costlier distance call.
			if(path.getExtent().isValid())
				if(!path.getExtent().contains(p1))
					continue;
			// A path that has been split into others is skipped.
			if(path.getSplitinto()!=null)
				continue;
			double dist;
			if(bUseRealDistance)
				dist= CoordinateUtils.getRealDistance(p1, path.getMinimalDistancePosition(p1));
			else
				dist= CoordinateUtils.getCoordDistance(p1, path.getMinimalDistancePosition(p1));
			if(dist>=limit)
				continue;
			// Without considerUserSplits, paths with a UserLandmark at either end are skipped; the
			// else binds to the inner if, so both ends are tested.
			if(!considerUserSplits)
				if((path.getStartPoint()!=null)&&(path.getStartPoint() instanceof UserLandmark))
					continue;
				else if((path.getEndPoint()!=null)&&(path.getEndPoint() instanceof UserLandmark))
					continue;
			if(dist<bestfitdistance){
				bestfitdistance=dist;
				bestfit=path;
			}
			else if(Math.abs(dist-bestfitdistance)<1e-5){
				if(path.getStartPoint() instanceof UserLandmark){
					bestfitdistance=dist;
					bestfit=path;
				}
				else if(path.getEndPoint() instanceof UserLandmark){
					bestfitdistance=dist;
					bestfit=path;
				}
			}
		}
		// Incomplete paths always use coordinate distance, ignore hsPathsToIgnore and the
		// user-split rules, and are skipped when no nearest position can be computed.
		if(includeMissingEndpoints){
			for(Path path:this.missingendpoints){
				if(path==null)
					continue;
				if(path.getExtent().isValid())
					if(!path.getExtent().contains(p1))
						continue;
				if(path.getSplitinto()!=null)
					continue;
				Point2D.Double p2=path.getMinimalDistancePosition(p1);
				if(p2==null)
					continue;
				double dist=CoordinateUtils.getCoordDistance(p1, p2);
				if(dist<limit){
					if(dist<bestfitdistance){
						bestfitdistance=dist;
						bestfit=path;
					}
				}
			}
		}	
		return bestfit;	
	}
	public Region getRegion() {
		return region;
	}
	public void setRegion(Region region) {
		this.region = region;
	}
	public List<Path> getMissingendpoints() {
		return missingendpoints;
	}
	/**
	 * Erzeugt eine Liste mit allen Berges-Landmarks
	 */
	public List<Pass> listAllCols(List<Pass> list){
		if(list==null)
			list=new ArrayList<Pass>();
		for(Landmark item:this.landmarks){
			if(item.getType()==1)
				if(item instanceof Pass)
					list.add((Pass) item);
		}
		return list;
	}
	/**
	 * Same as listAllCols, for type 2 landmarks of the Ort subtype.
	 */
	public List<Ort> listAllOrte(List<Ort> list){
		if(list==null)
			list=new ArrayList<Ort>();
		for(Landmark item:this.landmarks){
			if(item.getType()==2)
				if(item instanceof Ort)
					list.add((Ort) item);
		}
		return list;
	}
	/**
	 * Erzeugt eine Liste mit allen Hotels (nur Facilities vom Typ 4, nicht Landmarks!!)
	 */
	public List<Facility> listAllHotels(List<Facility> list){
		if(list==null)
			list=new ArrayList<Facility>();
		for(Facility item:this.facilities){
			if(item.getType()==4)
				list.add(item);
		}
		return list;		
	}
	/**
	 * Linear match by id over complete paths only; paths in missingendpoints are not found.
	 */
	public boolean containsPath(Path path){
		for(Path path1:this.paths){
			if(path.getId()==path1.getId())
				return true;
		}
		return false;
	}
	/**
	 * Speicherroutine. Alle Verbindungen zu ArtificialEndpoints werden gelöscht, um nicht man gespeicherte, inkonsistente Infos zu haben
	 */
	private void writeObject(ObjectOutputStream out)
    throws IOException{
		for(Path path:this.paths)
			path.removeArtificialEndpoints();
		out.writeObject(this.landmarks);
		out.writeObject(this.facilities);
		out.writeObject(this.paths);
		out.writeObject(this.missingendpoints);
		out.writeObject(this.extents);
	}
	/**
	 * Reads the five objects in the order writeObject wrote them. Field initializers do not run on
	 * deserialization, so the id indexes stay null until rebuildHashmaps is called.
	 */
	private void readObject(ObjectInputStream in)
   	 throws IOException, ClassNotFoundException{
		this.landmarks=(List<Landmark>)in.readObject();
		this.facilities=(List<Facility>)in.readObject();
		this.paths=(List<Path>)in.readObject();
		this.missingendpoints=(List<Path>)in.readObject();
		this.extents=(HashMap<Integer, Extent>)in.readObject();
		// a landmark's facilities are not stored: link them again from the facilities
		for(Facility facility:this.facilities)
			if(facility.getNextLandmark()!=null)
				facility.getNextLandmark().referenceFacility(facility);
	}
	/**
	 * Looks for a complete path joining the same two landmarks in either direction whose length is
	 * within a relative tolerance of the reference; the first match wins.
	 */
	public Path findExistingPath(Path refpath, double tolerance){
		Path rc=null;
		double reflen=Path.estimateLength(refpath);
		for(int i=0;i<this.paths.size() && rc==null;i++){
			Path path=this.paths.get(i);
			if(((path.getStartPoint().getId()==refpath.getStartPoint().getId())&&(path.getEndPoint().getId()==refpath.getEndPoint().getId())||
					(path.getStartPoint().getId()==refpath.getEndPoint().getId())&&(path.getEndPoint().getId()==refpath.getStartPoint().getId()))){
				/* Überprüfe ob die Längen in etwa identisch sind */
				double len=path.getLaenge();
				// Relative deviation: reflen 1000 and len 1030 give 0.03, which matches with a
				// tolerance of 0.05. A reflen of 0 gives an infinite or NaN value that never
				// matches.
				double abw=Math.abs((len-reflen)/reflen);
				if(abw<tolerance)
					rc=path;
			}
		}
		return rc;
	}
	/**
	 * Kontrolliere ob an der angegebenen Position (max. 10m Radius) bereits ein Landmark existiert
	 */
	public boolean hasIdenticalLandmark(Position3D pos){
		for(Landmark item:this.landmarks){
			double dist=CoordinateUtils.getRealDistance(pos, item.getPosition());
			if(dist<10.0)
				return true;
		}
		return false;
	}
	/**
	 * Zerlegt den angegebenen Extent in 4^splitLevel Kartenquadranten.
	 */
	public static HashMap<String, Extent>splitExtentByQuadrants(Extent extent, int splitLevel){
		HashMap<String, Extent> hsExtents=new HashMap<String, Extent>();
		hsExtents.put("", extent);
		for(int iLevel=0;iLevel<splitLevel;iLevel++){
			/** Neue Tabelle für die Zwischenergebnisse dieser Iteration */
			HashMap<String, Extent> hsNewExtents=new HashMap<String, Extent>();
			/**
			 * Iteriere über alle Mapindizes. Index sollte sein 1234 oder 4132 (jede Stelle enthält 1, 2, 3, oder 4 )
			 */
			for(String sExtentIndex:hsExtents.keySet()){
				Extent ext=hsExtents.get(sExtentIndex);
				// Half width and half height of the parent extent; i steps in x and j steps in y.
				double width=(ext.getUr().getX()-ext.getLl().getX())/2.0; 
				double height=(ext.getUr().getY()-ext.getLl().getY())/2.0; 
				int iCount=0;
				for(int i=0;i<2;i++)
					for(int j=0;j<2;j++){
						// Digit order: 1 is lower-left, 2 upper-left, 3 lower-right, 4
						// upper-right. For a parent of 0..4 by 0..4, key "3" is x 2..4 and y 0..2.
						iCount++;
						Position3D ll=new Position3D(ext.getLl().getX()+width*i,ext.getLl().getY()+height*j);
						Position3D ur=new Position3D(ll.getX()+width,ll.getY()+height);
						/** Bestimme Mapindex des neuen Zwischenergebnisses */
						String sNewMapIndex=sExtentIndex+iCount;
						/** Speichere neues Zwischenergebnis */
						Extent newExtent=new Extent(ll,ur);
						hsNewExtents.put(sNewMapIndex, newExtent);
					}
			}
			/** Setze die Ergebnis der aktuellen iteration fr die nächste iteration */
			hsExtents=hsNewExtents;
		}
		return hsExtents;
	}
	/**
	 * Splits every map in hsMaps once into four quadrant maps, rekeyed as described for
	 * splitExtentByQuadrants. hsExtent must hold the extent of each map, and both tables are
	 * refilled in place.
	 */
	public void splitMapByQuadrants(HashMap<String, Map> hsMaps, HashMap<Map, Extent>hsExtent){
		/** Ein HashMap-Iterator ist blöd wenn man ihn in der gleichen Funktion füllen und leeren will */
		Iterator<String>it=hsMaps.keySet().iterator();
		/** Mit den drei Array-Listen können sich alte und neue Map Eimltienelemente nicht unbeabsichtigt gleichen */
		ArrayList<String>listMapIndices=new ArrayList<String>();
		ArrayList<Map>listMaps=new ArrayList<Map>();
		ArrayList<Extent>listMapExtents=new ArrayList<Extent>();
		while(it.hasNext()){
			String sMapIndex=it.next();
			listMapIndices.add(sMapIndex);
			Map map=hsMaps.get(sMapIndex);
			listMaps.add(map);
			listMapExtents.add(hsExtent.get(map));
		}
		/** Hashmaps wieder leer machen*/
		hsMaps.clear();
		// Both tables are emptied only after their contents have been copied, because the loop
		// below refills them.
		hsExtent.clear();
		for(int k=0;k<listMapIndices.size();k++){
			String sMapIndex=listMapIndices.get(k);
			Map map=listMaps.get(k);
			Extent mapextent=listMapExtents.get(k);
			/** Erzeuge die 4 Quadranten */
			double width=(mapextent.getUr().getX()-mapextent.getLl().getX())/2.0; 
			double height=(mapextent.getUr().getY()-mapextent.getLl().getY())/2.0; 
			int iCount=0;
			Map lastmap=null;
			for(int i=0;i<2;i++)
				for(int j=0;j<2;j++){
					iCount++;
					Position3D ll=new Position3D(mapextent.getLl().getX()+width*i,mapextent.getLl().getY()+height*j);
					Position3D ur=new Position3D(ll.getX()+width,ll.getY()+height);
					String sNewMapIndex=sMapIndex+iCount;
					Extent newExtent=new Extent(ll,ur);
					Map newMap=new Map();
					/** Iteriere über die Map und verschiebe alle Landmarks im Extent in die neue Map */
					List<Landmark> list=map.getLandmarks();
					List<Landmark> newlist=newMap.getLandmarks();
					// Walks backwards so that removing by index does not shift entries not yet
					// visited. Quadrants share edges, so a landmark on an edge goes to the
					// quadrant with the lower number.
					for(int l=list.size()-1;l>=0;l--){
						Landmark mark=list.get(l);
						if(newExtent.contains(mark.getPosition())){
							list.remove(l);
							newlist.add(mark);
						}
					}
					/** Iteriere über die Map und verschiebe alle Paths im Extent in die neue Map */
					List<Path> list1=map.getPaths();
					List<Path> newlist1=newMap.getPaths();
					// A path moves to the first quadrant its extent overlaps, so a path crossing
					// several quadrants lands in only one of them.
					for(int l=list1.size()-1;l>=0;l--){
						Path path=list1.get(l);
						if(!newExtent.isDisjunct(path.getExtent())){
							list1.remove(l);
							newlist1.add(path);
						}
					}
					hsMaps.put(sNewMapIndex,newMap);
					hsExtent.put(newMap, newExtent);
					lastmap=newMap;
				}
			/** Verschiebe alle Landmarks der alten Map in die lastmap */
			List<Landmark> list=map.getLandmarks();
			// Whatever no quadrant took is moved into quadrant 4, leaving the old map without
			// landmarks or paths. Facilities, missingendpoints and the new maps' id indexes are
			// not filled here.
			List<Landmark> newlist=lastmap.getLandmarks();
			for(int l=list.size()-1;l>=0;l--){
				Landmark mark=list.get(l);
				list.remove(l);
				newlist.add(mark);
			}
			/** Verschiebe alle Paths der alten Map in die lastmap */
			List<Path> list1=map.getPaths();
			List<Path> newlist1=lastmap.getPaths();
			for(int l=list1.size()-1;l>=0;l--){
				Path path=list1.get(l);
				list1.remove(l);
				newlist1.add(path);
			}
		}
	}
	/**
	 * Löscht den Path aus der Liste und meldet ihn bei seinen Start- und Endlandmarks ab
	 */
	public void deletePath(Path path){
		this.paths.remove(path);
		Landmark start= path.getStartPoint();
		if(start!=null){
			Landmark mark=this.getLandmarkByID(start.getId());
			if(mark!=null)
				mark.deregisterPath(path);
		}
		Landmark end = path.getEndPoint();
		if(end!=null){
			Landmark mark=this.getLandmarkByID(end.getId());
			if(mark!=null)
				mark.deregisterPath(path);
		}
	}
	/**
	 * Überprüft ob es ein UserLandmark in der Karte gibt.
	 */
	public boolean hasUserLandmarks(){
		for(Landmark landmark :landmarks)
			if(landmark instanceof UserLandmark)
				return true;
		return false;
	}
	/**
	 * Setzt die bereits bestimmten Profile bzw. Summaries als ungültig.
	 */
	public void resetMarkedProfiles(){
		for(Path path:this.paths)
			path.resetMarkedProfiles();
	}
	/**
	 * Erzeuge/Ergänze eine bestehende Karte um eine Datenbankgelesene. Ergänze die Landmarks vor den Paths damit beim Einlesen
	 * der Paths die STartund Endpunkte richtig gesetzt werden können
	 */
	public synchronized void integrateMap(Map partmap){
		if(this.hslandmarks==null)
			this.rebuildHashmaps();
		MapList loadedmaps =TourenplanerEngine.getLoadedMaps();
		List<Landmark >partmaplandmarks=partmap.getLandmarks();
		for(Landmark test:partmaplandmarks){
			try{
				this.addLandmark(test);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}	
		List<Path>partmappaths=partmap.getPaths();
		for(int  i=partmappaths.size()-1;i>=0;i--){
			/** Umladen Heightstuff */
			Path path=partmappaths.get(i);
			// The stored height mode is moved into the import version id, and the height mode is
			// reset to -1.
			path.setImportVersionID(path.getHeightmode());
			path.setHeightmode(-1);
			Landmark start=this.getLandmarkByID(path.getStartID());
			/** Bei allen folgend angelegten Paths muss der Start- und Endpunkt per Verweis zugeordnet werden.
			 * Wenn die Landmark bereits in einer bestehenden Karte ist wirds hier gelöst, ansonsten
			 * wird das Traversieren im Mapslist etwas aufwendig 
			 */
			if(start==null)
				start=loadedmaps.getLandmarkByID(path.getStartID());
			Landmark end=this.getLandmarkByID(path.getEndID());
			if(end==null)
				end=loadedmaps.getLandmarkByID(path.getEndID());
			// Endpoints are linked only when both are found in this map or another loaded map;
			// otherwise addPath places the path in missingendpoints.
			if((start!=null)&&(end!=null)){
				path.setStartPoint(start);
				path.setEndPoint(end);
				start.registerPath(path);
				end.registerPath(path);
			}
			this.addPath(partmappaths.get(i));
		}
		// The partial map is emptied, so its landmarks and paths belong only to this map
		// afterwards. The loaded maps are then asked to resolve paths left without endpoints.
		partmappaths.clear();
		partmaplandmarks.clear();
		loadedmaps.findUnresolvedPaths(this);
	}
	/**
	 * Erzeugt eie Liste aller betroffenen Pfade im angabenen Extent
	 */
	public List<Path>getPathsInExtent(Extent ext){
		List<Path> rc=new ArrayList<Path>();
		for(Path path:this.paths)
			if(!ext.isDisjunct(path.getExtent()))
				rc.add(path);
		return rc;
	}
}
