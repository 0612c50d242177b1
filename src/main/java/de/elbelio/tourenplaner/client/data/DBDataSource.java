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

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * JDBC-Basis der Datenbank-Datenquellen: die Unterklassen oeffnen und schliessen nur die
 * Verbindung {@link #con}, alle Abfragen und Aenderungen laufen hier direkt auf der Datenbank.
 */
public abstract class DBDataSource implements TourenplanerDataSource {

	public Connection con = null;

	@Override
	public Map loadMap(final String region, final long ts, final MapList loadedmaps, List<Country> countryList, Extent focusExtent) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public List<Country> listCountries() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public List<Region> listRegions(final Country country, List<String> criteria) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public List<Lake> listLakes() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public List<River> listRiver() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public List<Border> listBorders() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public List<Border> listRegionborders() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public List<Landmark> listImportantCities() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public LandmarkReplacementList listLandmarkReplacements() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public LocationReferenceList listLocationReferences() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public List<LocationRegion> listLocationRegions() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public boolean setLandmarkSize(final long ID, final int size) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public boolean setLandmarkHeight(final long ID, final int height, final String comment) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public boolean setLandmarkName(final long ID, final String newName, final String comment) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public boolean setPathState(final long ID, final int state) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public boolean setPathFerry(final long ID, final int state) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public boolean setPathOneWay(final long ID, final int state) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public boolean setPathForbidden(final long ID, final int state) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public boolean setPathExcludeFromRouting(final long ID, final int state) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public boolean setPathAuthor(final long ID, final String author) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public boolean setPathPriority(final long ID, final int priority) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public int getNextOrtsID() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public int getNextPathID() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public List<Region> loadAllRegions(final List<String> criteria) throws Exception {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public List<String[]> getAuthorStatistics() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public HashMap<String,String> getAuthorNames() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public void saveFeedbackInfo(FeedbackInfo fbi) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	@Override
	public List<ImportVersion> listVersions() {
		throw new UnsupportedOperationException("TODO area 3");
	}

	// Abgleich mit dem Locations-XML (type "Ort")
	public void setLocationReference(String type, String name, String tpId, String locationId) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	// ergaenzt Koordinaten/Hoehe der Paesse, deren ID in incompletePassIds steht
	public void setUpdatePass(String name, String locationId, String height, String lon, String lat, HashSet<String> incompletePassIds) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	// type "Distrikt", "Region" oder "Unterregion"
	public void setUpdateRegion(String type, String name, String tpId, String locationId) {
		throw new UnsupportedOperationException("TODO area 3");
	}

	public void setUpdateHotel(String type, String name, String tpId, String locationId, String lon, String lat, String imOrtName, String href) {
		throw new UnsupportedOperationException("TODO area 3");
	}
}
