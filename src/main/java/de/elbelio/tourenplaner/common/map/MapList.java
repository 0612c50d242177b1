/*
 * Holds the loaded maps in order and runs each query over all of them: lookup by ID or region,
 * searches inside an extent, name search and finding the item under a click. Adding a map widens
 * one combined extent. Every constructor call replaces a static instance, so getInstance returns
 * the list created last. The last name-search hit is kept between calls; draw shows it highlighted
 * and searchItem uses it to step to the next match. Routing code reaches the maps through the
 * RoutesMap methods, which treat each node as a Landmark.
 */
package de.elbelio.tourenplaner.common.map;

import com.google.common.collect.ImmutableList;
import com.waldura.tw.RouteNode;
import com.waldura.tw.RoutesMap;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.FormatUtils;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MapList implements RoutesMap {

	/**
	 * Order matters: the ID and name searches stop at the first map that answers, and the region
	 * string lists maps in this order.
	 */
	private final List<Map> maplist = new ArrayList<>();

	private static MapList theInstance = null;
	private final Extent extent = new Extent();

	/**
	 * Last hit of searchItem, kept with the normalized string that found it; draw highlights it,
	 * and resetPreviousSearch clears both.
	 */
	private Landmark previousFoundItem = null;
	private String previousSearchString = null;

	/**
	 * Each new list replaces the global instance, even while an older one is still in use.
	 */
	public MapList() {
		MapList.setInstance(this);
	}

	public static MapList getInstance() {
		return MapList.theInstance;
	}

	public static void setInstance(final MapList maplist) {
		MapList.theInstance = maplist;
	}

	public List<Map> getMaplist() {
		return this.maplist;
	}

	public void add(final Map map) {
		this.maplist.add(map);
		// Only grows the combined extent; remove below leaves it as it is, so it can still cover
		// removed maps.
		final Extent ext = map.getExtent(1);
		this.extent.include(ext);
	}

	public void remove(final Map map) {
		this.maplist.remove(map);
	}

	public void draw(final Graphics2D g2, final DrawSettings settings) {
		// The highlight fonts are used only for the found item. The old fonts are restored before
		// the maps draw, so the maps keep the normal fonts.
		if (this.previousFoundItem != null) {
			final Font oldfont = settings.passTextFont;
			final Font oldortfont = settings.ortTextFont;
			settings.passTextFont = settings.passTextFontHi;
			settings.ortTextFont = settings.ortTextFontHi;
			this.previousFoundItem.draw(g2, settings, null, null, null);
			settings.passTextFont = oldfont;
			settings.ortTextFont = oldortfont;
		}
		for (final Map map : this.maplist) {
			// A failure in one map is printed, and the loop goes on with the next map.
			try {
				map.draw(g2, settings);
			} catch (final Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Liefert den Extent.
	 *
	 * @return
	 */
	public Extent getExtent() {
		return this.extent;
	}

	/**
	 * Finds the landmark under a click in up to five rounds: hotels, then landmarks with level
	 * argument 1, then 2, 3 and 6, the last three only while nothing is found. Each map gets the
	 * candidate so far. A candidate is dropped if it is not visible with the draw settings or lies
	 * more than 10 pixels from the click on either axis: for a click at (200, 150), an item drawn
	 * at (208, 143) stays and one at (212, 150) is dropped.
	 */
	public Landmark guessBestLandmarkFit(final double x, final double y, final int xScreenpos, final int yScreenpos, DrawSettings drawsettings, IMapPanelInterface mappanel) {
		Landmark rcItem = null;
		// The active panel converts positions to screen pixels; the passed panel is used only when
		// there is no active one.
		IMapPanelInterface iPanel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
		if (iPanel == null) iPanel = mappanel;
		boolean bIgnoreDrawn = false;
		if (mappanel instanceof GMMapPanel) {
			bIgnoreDrawn = true;
		}
		for (final Map element : this.maplist) {
			rcItem = element.guessBestHotelFit(x, y, rcItem);

			// In the first two rounds the checks run after every map, so a dropped candidate lets
			// the next map start with null. A hotel that passes is handed to the first landmark
			// round as its starting candidate.
			if (rcItem != null && !rcItem.isVisible(drawsettings)) {
				rcItem = null;
			}
			if (rcItem != null) {
				final Point2D screenpos = iPanel.userToScreen(rcItem.getPosition());
				if (Math.abs(screenpos.getX() - xScreenpos) > 10.0 || Math.abs(screenpos.getY() - yScreenpos) > 10.0) {
					rcItem = null;
				}
			}

		}
		for (final Map element : this.maplist) {
			rcItem = element.guessBestLandmarkFit(x, y, rcItem, 1, bIgnoreDrawn);

			if (rcItem != null && !rcItem.isVisible(drawsettings)) {
				rcItem = null;
			}
			if (rcItem != null) {
				final Point2D screenpos = iPanel.userToScreen(rcItem.getPosition());
				if (Math.abs(screenpos.getX() - xScreenpos) > 10.0 || Math.abs(screenpos.getY() - yScreenpos) > 10.0) {
					rcItem = null;
				}
			}

		}
		if (rcItem == null) {
			for (final Map element : this.maplist) {
				rcItem = element.guessBestLandmarkFit(x, y, rcItem, 2, bIgnoreDrawn);
			}

			// From this round on, the checks run once, after all maps, on the round's final
			// candidate.
			if (rcItem != null && !rcItem.isVisible(drawsettings)) {
				rcItem = null;
			}
			if (rcItem != null) {
				final Point2D screenpos = iPanel.userToScreen(rcItem.getPosition());
				if (Math.abs(screenpos.getX() - xScreenpos) > 10.0 || Math.abs(screenpos.getY() - yScreenpos) > 10.0) {
					rcItem = null;
				}
			}
		}
		if (rcItem == null) {
			for (final Map element : this.maplist) {
				rcItem = element.guessBestLandmarkFit(x, y, rcItem, 3, bIgnoreDrawn);
			}

			if (rcItem != null && !rcItem.isVisible(drawsettings)) {
				rcItem = null;
			}
			if (rcItem != null) {
				final Point2D screenpos = iPanel.userToScreen(rcItem.getPosition());
				if (Math.abs(screenpos.getX() - xScreenpos) > 10.0 || Math.abs(screenpos.getY() - yScreenpos) > 10.0) {
					rcItem = null;
				}
			}
		}
		if (rcItem == null) {
			for (final Map element : this.maplist) {
				rcItem = element.guessBestLandmarkFit(x, y, rcItem, 6, bIgnoreDrawn);
			}
			if (rcItem != null && !rcItem.isVisible(drawsettings)) {
				rcItem = null;
			}
			if (rcItem != null) {
				final Point2D screenpos = iPanel.userToScreen(rcItem.getPosition());
				if (Math.abs(screenpos.getX() - xScreenpos) > 10.0 || Math.abs(screenpos.getY() - yScreenpos) > 10.0) {
					rcItem = null;
				}
			}
		}

		return rcItem;
	}

	/**
	 * Each map gets the candidate returned by the map before it; the last map's answer is the
	 * result, and null when the list is empty.
	 */
	public Path guessBestPathFit(final double x, final double y, final boolean bUseRealDistance, final double scale, final boolean considerUserSplits, final boolean includeMissingEndpoints) {
		Path rcPath = null;
		for (final Map element : this.maplist) {
			rcPath = element.guessBestPathFit(x, y, rcPath, bUseRealDistance, scale, considerUserSplits, null, includeMissingEndpoints);

		}
		return rcPath;
	}

	public boolean containsRegion(String sCountry, final long regionid) {
		for (final Map map : this.maplist) {
			final Region region = map.getRegion();
			if ((region != null)) {
				// A null or empty country matches regions of any country.
				if (sCountry != null && sCountry.length() > 0) {
					if (sCountry.compareTo(region.getCountry().getID()) != 0) continue;
				}
				if (regionid == region.getID()) return true;
			}
		}
		return false;
	}

	public Landmark getLandmarkByID(final long lID) {
		Landmark rc = null;
		// Stops at the first map that returns a landmark; null if none does.
		for (int i = 0; (i < this.maplist.size()) && (rc == null); i++) {
			rc = this.maplist.get(i).getLandmarkByID(lID);

		}
		return rc;
	}

	public void findLandmarksInExtent(final Extent extent, final List<Landmark> liste, final int type) {
		for (final Map element : this.maplist) {
			element.findLandmarksInExtent(extent, liste, type);
		}
	}

	public void findPathsInExtent(final Extent extent, final List<Path> liste) {
		for (final Map element : this.maplist) {
			element.findPathsInExtent(extent, liste);

		}
	}

	public void findDuplicateWaypoint(final Connection con) {
		for (final Map element : this.maplist) {
			element.findDuplicateWaypoint(con);
		}
	}

	public Path getPathByID(final long lID) {
		Path rc = null;
		for (int i = 0; (i < this.maplist.size()) && (rc == null); i++) {
			rc = this.maplist.get(i).getPathByID(lID);
		}
		return rc;
	}

	public Landmark searchItem(String searchstring, final DrawSettings settings) {
		Landmark rc = null;
		searchstring = FormatUtils.normalizeName(searchstring);
		// A different search string starts over at the first match; the same string again
		// continues after the previous hit.
		if ((this.previousSearchString == null) || !this.previousSearchString.equals(searchstring)) {
			this.previousFoundItem = null;
		}
		for (int i = 0; (i < this.maplist.size()) && (rc == null); i++) {
			final Map currentmap = this.maplist.get(i);
			rc = currentmap.searchItem(searchstring, this.previousFoundItem, settings);
			// If a map returns the previous hit itself, it is not reported again: the previous hit
			// is cleared, and the next map is searched without it.
			if ((this.previousFoundItem != null) && (rc == this.previousFoundItem)) {
				this.previousFoundItem = null;
				rc = null;
			}
		}

		// Nothing was found after the previous hit, so the search wraps round by running once more
		// without it. That inner call has no previous hit, so it cannot recurse again.
		if ((this.previousFoundItem != null) && (rc == null)) {
			this.previousFoundItem = null;
			rc = this.searchItem(searchstring, settings);
		}
		// Stored for the next call and for the highlight in draw.
		this.previousSearchString = searchstring;
		this.previousFoundItem = rc;
		return rc;
	}

	/**
	 * Connects paths whose endpoints were missing, using the given map. Both endpoints are looked
	 * up first in that map, then in all maps. Only when both are found is the path wired to them,
	 * added to the given map and taken off its map's missing list. Paths with an end still unknown
	 * stay for a later call.
	 */
	public synchronized void findUnresolvedPaths(final Map map) {
		for (final Map currentmap : this.maplist) {
			final List<Path> missinglist = currentmap.getMissingendpoints();
			// Walking backwards lets remove(j) delete entries without shifting the ones still to
			// be visited.
			for (int j = missinglist.size() - 1; j >= 0; j--) {
				final Path path = missinglist.get(j);
				if (path == null) continue;
				Landmark start = map.getLandmarkByID(path.getStartID());
				if (start == null) {
					start = this.getLandmarkByID(path.getStartID());
				}
				Landmark end = map.getLandmarkByID(path.getEndID());
				if (end == null) {
					end = this.getLandmarkByID(path.getEndID());
				}
				if ((start != null) && (end != null)) {
					path.setStartPoint(start);
					path.setEndPoint(end);
					start.registerPath(path);
					end.registerPath(path);
					map.addPath(path);
					missinglist.remove(j);
					continue;
				}

			}
		}
	}

	public void resetPreviousSearch() {
		this.previousFoundItem = null;
		this.previousSearchString = null;
	}

	public Map getRegion(final long regionid, final String country) {
		for (final Map map : this.maplist) {
			final Region currentregion = map.getRegion();
			if (currentregion == null) continue;
			if (currentregion.getID() != regionid) continue;
			// A null country never matches here, unlike containsRegion.
			if (currentregion.getCountry().getID().equals(country)) {
				return map;
			}
		}
		return null;
	}

	public Region getRegionByID(final String id) {
		// Throws NumberFormatException unless id is a decimal long. The country is not checked, so
		// the first map with that region number wins.
		final long lID = Long.parseLong(id);
		for (final Map map : this.maplist) {
			final Region currentregion = map.getRegion();
			if (currentregion == null) continue;
			if (currentregion.getID() == lID) return map.getRegion();

		}
		return null;
	}

	public boolean isRegionLoaded(final long regionid, final String country) {
		if (this.getRegion(regionid, country) != null) return true;
		return false;
	}

	public List<Map> getList() {
		return this.maplist;
	}

	public String getRegionsAsString() {
		final StringBuilder sbLoadedRegions = new StringBuilder();
		for (int i = 0; i < this.maplist.size(); i++) {
			// Separators are added for maps without a region too, so regions 5, none, 7 give
			// "5;;7".
			if (i > 0) {
				sbLoadedRegions.append(';');
			}
			final Region region = this.maplist.get(i).getRegion();
			if (region != null) {
				sbLoadedRegions.append(region.getID());
			}
		}

		return sbLoadedRegions.toString();
	}

	/**
	 * Both nodes must be Landmarks, or the cast throws ClassCastException.
	 */
	@Override
	public Path getShortestPath(RouteNode start, RouteNode end) {
		return ((Landmark) start).getShortestPath((Landmark) end);
	}

	@Override
	public List<Landmark> getDestinations(RouteNode routeNode) {
		return ((Landmark) routeNode).listReachable();
	}

	public List<Pass> listAllCols(List<Pass> list) {
		// With null a new list is made; otherwise the cols are appended to the caller's list,
		// which is also returned.
		if(list == null) list = new ArrayList<>();
		for(Map map : maplist) {
			map.listAllCols(list);
		}
		return list;
	}

	public List<Facility> listAllHotels(List<Facility> list) {
		if(list == null) list = new ArrayList<>();
		for(Map map : maplist) {
			map.listAllHotels(list);
		}
		return list;
	}

	public List<Map> getMapsContainingPath(Path path) {
		List<Map> rc = new ArrayList<>();
		for(Map map : maplist) {
			if(map.containsPath(path)) {
				rc.add(map);
			}
		}
		return rc;
	}

	public Map getMapByRegion(long regionid) {
		for(Map map : maplist) {
			if(map.getRegion() != null && map.getRegion().getID() == regionid) {
				return map;
			}
		}
		return null;
	}

	public Path findExistingPath(Path refpath, double tolerance) {
		Path rc = null;
		for(int i = 0; i < maplist.size() && rc == null; i++) {
			Map map = maplist.get(i);
			rc = map.findExistingPath(refpath, tolerance);
		}
		return rc;
	}

	public boolean hasUserLandmarks(){
		for(Map map : maplist){
			if(map.hasUserLandmarks()){
				return true;
			}
		}
		return false;
	}

	public void resetMarkedProfiles() {
		for(Map map : maplist){
			map.resetMarkedProfiles();
		}
	}

	/**
	 * Collects the paths reachable from mark by walking the path graph; radius is in the same
	 * units as the path lengths.
	 */
	public HashSet<Path> getPathsInRadius2(Landmark mark, double radius){
		HashSet<Path> hsPaths = new HashSet<>();
		final double len = 0;
		addPathsInRadius(mark, len, radius, hsPaths);
		return hsPaths;
	}

	/**
	 * Depth-first walk, where len is the length already walked to mark. Each path is added once,
	 * even one that ends beyond the radius, but the walk goes on only past paths that end within
	 * it: with radius 10, 7 already walked and a path of 4, the path is added but not followed.
	 * The set also stops cycles.
	 */
	private void addPathsInRadius(Landmark mark, double len, final double radius, HashSet<Path> hsPaths) {
		for(final Path path : mark.getPaths()){
			if(hsPaths.contains(path)) continue;
			hsPaths.add(path);
			if(radius < len + path.getLaenge()) continue;

			// The far end is the start point, unless that is missing or has mark's ID; then it is
			// the end point.
			Landmark othermark = path.getStartPoint();
			if(othermark == null || othermark.getId() == mark.getId()){
				othermark = path.getEndPoint();
			}

			if(othermark != null){
				addPathsInRadius(othermark, len + path.getLaenge(), radius, hsPaths);
			}
		}
	}

	/**
	 * Starts from the graph walk, then checks the other paths in a box around mark and adds those
	 * with an endpoint whose Dijkstra route to mark over the loaded maps is shorter than the
	 * radius.
	 */
	public HashSet<Path> getPathsInRadius(Landmark mark, double radius) {
		HashSet<Path> hsPaths = getPathsInRadius2(mark, radius);

		// From here radius is compared with getRealDistance and used for the box; route lengths
		// are multiplied by 1000 below to match.
		radius *= 1000;


		Extent ext = Extent.guessExtentWithMinimumDistance(mark.getPosition(), radius);

		// Ten buckets by the distance of the nearer endpoint, idx = 10 * min / radius: with radius
		// 5000, an endpoint 1200 away gives 2.4, so bucket 2. Larger results are clamped to bucket
		// 9.
		List<ArrayList<Path>> listBrutto = new ArrayList<>(10);
		for(int i = 0; i < 10; i++){
			listBrutto.add(new ArrayList<>());
		}
		for(final Map map : maplist){
			final List<Path> list = map.getPathsInExtent(ext);
			for(Path path : list){
				if(hsPaths.contains(path)) continue;
				// A missing start leaves dist1 at Double.MIN_VALUE, the smallest positive double,
				// so such a path passes the radius test and goes to bucket 0. A missing end leaves
				// dist2 at MAX_VALUE, which never passes.
				double dist1 = Double.MIN_VALUE, dist2 = Double.MAX_VALUE;
				if(path.getStartPoint() != null) dist1 = CoordinateUtils.getRealDistance(mark.getPosition(), path.getStartPoint().getPosition());
				if(path.getEndPoint() != null) dist2 = CoordinateUtils.getRealDistance(mark.getPosition(), path.getEndPoint().getPosition());
				if(dist1 < radius || dist2 < radius){
					int idx = (int) (listBrutto.size() * Math.min(dist1, dist2) / radius);
					if(idx >= listBrutto.size()) idx = listBrutto.size() - 1;
					listBrutto.get(idx).add(path);
				}
			}
		}
		// Buckets are handled from farthest to nearest; paths already added along a route are
		// skipped by the contains check when their own bucket comes up.
		for(int i = listBrutto.size() - 1; i >= 0; i--){
			for(final Path path : listBrutto.get(i)){
				if(hsPaths.contains(path)) continue;
				boolean bFit = false;
				List<Path> bestPath = ImmutableList.of();
				if(path.getStartPoint() != null){
					// The route from the start point comes first; the end point is tried only if
					// that route is empty or too long.
					bestPath = Day.findBestPathDijkstra(path.getStartPoint(), mark, TourenplanerEngine.getLoadedMaps());
					if(bestPath.size() > 0){
						double len = 0;
						for(final Path routedpath : bestPath){
							len += routedpath.getLaenge();
						}
						if(len * 1000 < radius){
							bFit = true;
						}
					}
				}

				if(!bFit && path.getEndPoint() != null){
					bestPath = Day.findBestPathDijkstra(path.getEndPoint(), mark, TourenplanerEngine.getLoadedMaps());
					if(bestPath.size() > 0){
						double len = 0;
						for(final Path routedpath : bestPath){
							len += routedpath.getLaenge();
						}
						if(len * 1000 < radius){
							bFit = true;
						}
					}
				}

				// A path that fits brings its route, and every path touching the route's
				// landmarks, into the result.
				if(bFit){
					hsPaths.add(path);
					for(final Path best : bestPath){
						hsPaths.add(best);
						hsPaths.addAll(best.getStartPoint().getPaths());
						hsPaths.addAll(best.getEndPoint().getPaths());
					}
				}
			}
		}
		return hsPaths;
	}

	/**
	 * Only Path2 instances carry the flag; other paths are left alone.
	 */
	public void resetTouchedByDijkstra() {
		for(final Map map : getList()){
			List<Path> paths = map.getPaths();
			for(Path path : paths){
				if(path instanceof Path2){
					((Path2) path).touchedByDijkstra = false;
				}
			}
		}
	}

	/**
	 * Counts flagged Path2 instances over all maps; a path held by two maps is counted twice.
	 */
	public long getTouchedByDijkstraCount(){
		long rc = 0;
		for(final Map map : getList()){
			List<Path> paths = map.getPaths();
			for(Path o : paths){
				if(o instanceof Path2){
					if(((Path2)o).touchedByDijkstra) rc++;
				}
			}
		}
		return rc;
	}

	public void dumpTouchedByDijkstra(){
		for(final Map map : getList()){
			List<Path> paths = map.getPaths();
			for(Path o : paths){
				if(o instanceof Path2){
					if(((Path2)o).touchedByDijkstra) System.out.println("Touched: " + o.getId());
				}
			}
		}
	}
}
