/*
 * Implements the data source on a JDBC connection held in con, which a subclass opens before any
 * other method runs. Reading methods run fixed SELECTs, build map objects (passes, places, paths,
 * hotels, regions, polylines) from the rows, log any error and return what was built up to that
 * point. Writes go through update, which binds parameters and returns the changed row count or -1.
 * createTablesIfMissing probes Laender and, if the probe fails, runs schema.sql and then
 * sampledata.sql, passing each statement through adaptSql. setLocationReference and the
 * setUpdate... methods take string IDs and values from a locations import, parse them, and then
 * replace rows or fill empty columns.
 */
package de.elbelio.tourenplaner.client.data;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Border;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.ImportVersion;
import de.elbelio.tourenplaner.common.map.Lake;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.LocationReferenceList;
import de.elbelio.tourenplaner.common.map.LocationRegion;
import de.elbelio.tourenplaner.common.map.Map;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Ort;
import de.elbelio.tourenplaner.common.map.Pass;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.River;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC-Basis der Datenbank-Datenquellen: die Unterklassen oeffnen nur die
 * Verbindung {@link #con}, alle Abfragen und Aenderungen laufen hier direkt auf der Datenbank
 * (Tabellen siehe schema.sql).
 */
public abstract class DBDataSource implements TourenplanerDataSource {

	private static final Logger LOG = LoggerFactory.getLogger(DBDataSource.class);

	/**
	 * Set by a subclass's open and reset to null by close. The query methods dereference it
	 * without a check, so it must be open first.
	 */
	public Connection con = null;

	/**
	 * Passt eine Anweisung aus schema.sql/sampledata.sql an den SQL-Dialekt an (MySQL: unveraendert).
	 */
	protected String adaptSql(String sql) {
		// Called by runScript on each script statement, after the trailing ';' has been cut off.
		return sql;
	}

	@Override
	public void close() {
		try {
			if (con != null)
				con.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Schliessen", e);
		} finally {
			// Cleared in finally so that a failed close still leaves the source closed, and a
			// second call does nothing.
			con = null;
		}
	}

	/**
	 * Legt die Tabellen aus schema.sql mit den Beispieldaten an, wenn die Datenbank noch keine hat.
	 */
	protected void createTablesIfMissing() throws Exception {
		try (Statement stmt = con.createStatement()) {
			// Any SQLException from this probe, such as a missing Laender table, counts as an
			// empty database. The count itself is never read.
			stmt.executeQuery("SELECT COUNT(*) FROM Laender").close();
			return;
		} catch (java.sql.SQLException e) {
			LOG.info("Lege die Datenbank an");
		}
		// Schema first, then sample data, because the inserts need the tables to exist.
		runScript("schema.sql");
		runScript("sampledata.sql");
	}

	private void runScript(String name) throws Exception {
		// The script is a resource in the same package as this class and is read as UTF-8.
		InputStream in = DBDataSource.class.getResourceAsStream(name);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder();
		try (Statement stmt = con.createStatement()) {
			String line;
			// Lines are collected until a line ends with ';', so a statement may span lines.
			// Example: "CREATE TABLE A (", " x INTEGER", ");" is run as "CREATE TABLE A (\n x
			// INTEGER\n)". Any text after the last ';' stays in the buffer and is not run.
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				// Only whole lines are dropped, namely blank lines and lines starting with "--". A
				// comment that follows code on the same line is kept.
				if (trimmed.length() == 0 || trimmed.startsWith("--"))
					continue;
				sb.append(line).append('\n');
				if (trimmed.endsWith(";")) {
					String sql = sb.toString().trim();
					stmt.execute(adaptSql(sql.substring(0, sql.length() - 1)));
					sb.setLength(0);
				}
			}
		} finally {
			reader.close();
		}
	}

	// Enthaelt die ";"-Liste regions die Region?
	private static boolean isInRegionList(String regions, String region) {
		// Region holds IDs separated by ';' and compared as whole strings. "3;12" matches "12" but
		// not "1". A null list matches nothing.
		return regions != null && Arrays.asList(regions.split(";")).contains(region);
	}

	// Haengt die Punkte "lon,lat,hoehe ..." an den Pfad an
	private static <T extends Path> T addPoints(T path, String coords) {
		// A null string leaves the path without points. A Path2 is used only to parse
		// "lon,lat,hoehe" groups into points, which are then added to the given path one by one.
		if (coords != null) {
			List<Position3D> points = new ArrayList<Position3D>();
			new Path2().setPointsFromKoordinatenString(coords, points);
			for (Position3D point : points) {
				path.add(point, null);
			}
		}
		return path;
	}

	private static int getInt(ResultSet rset, String column, int nullValue) throws Exception {
		int value = rset.getInt(column);
		// getInt returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart from a missing
		// value. For example, a NULL Groesse becomes -1.
		return rset.wasNull() ? nullValue : value;
	}

	private static Long parseLong(String s) {
		try {
			// Trims and parses the text. Non-numeric text, and null (which throws inside the try),
			// both give null.
			return Long.valueOf(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	private static int getParameterType(PreparedStatement stmt, int index) {
		try {
			// setNull needs a SQL type. If the driver cannot report parameter metadata, VARCHAR is
			// used.
			return stmt.getParameterMetaData().getParameterType(index);
		} catch (Exception e) {
			return Types.VARCHAR;
		}
	}

	private int update(String sql, Object... params) {
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			// Parameters are bound in order to placeholders 1..n, and Java nulls go through
			// setNull.
			for (int i = 0; i < params.length; i++) {
				if (params[i] == null)
					stmt.setNull(i + 1, getParameterType(stmt, i + 1));
				else
					stmt.setObject(i + 1, params[i]);
			}
			return stmt.executeUpdate();
		} catch (Exception e) {
			LOG.error("Fehler bei: {}", sql, e);
			// Failure is logged and returned as -1. Callers that test "> 0" therefore treat an
			// error like a row that did not match.
			return -1;
		}
	}

	@Override
	public Map loadMap(final String countryid, final long regionid, final MapList loadedmaps, List<Country> countryList, Extent focusExtent) {
		// The region ID as text. It is matched against each row's Region list and stored on each
		// landmark that is loaded.
		final String sRegion = "" + regionid;
		Map map = new Map();
		Region theRegion = null;
		// Searches every country for the Region object. If several share the ID, the last one
		// wins. If none matches, theRegion stays null and no hotel passes the filter below.
		for (Country country : countryList) {
			for (Region r : country.getRegions()) {
				if (r.getID() == regionid)
					theRegion = r;
			}
		}
		map.setRegion(theRegion);

		try (Statement stmt = con.createStatement()) {
			// Rows without coordinates or height are filtered in SQL. The region filter runs in
			// Java because Region is a list.
			ResultSet rset = stmt.executeQuery("SELECT PassID, Passname, Alternativnamen, Groesse, Hoehe, Longitude, Latitude, Region, Bilder FROM Paesse"
					+ " WHERE Longitude IS NOT NULL AND Latitude IS NOT NULL AND Hoehe IS NOT NULL");
			while (rset.next()) {
				if (!isInRegionList(rset.getString("Region"), sRegion))
					continue;
				Pass pass = new Pass(rset.getDouble("Longitude"), rset.getDouble("Latitude"), rset.getDouble("Hoehe"));
				pass.setId(rset.getLong("PassID"));
				pass.setName(rset.getString("Passname"));
				pass.setAlternativenamesFromString(rset.getString("Alternativnamen"));
				pass.setType(1);
				pass.setSize(getInt(rset, "Groesse", -1));
				// Pictures count as present only when Bilder is exactly 1. NULL reads as 0.
				pass.setPictures(getInt(rset, "Bilder", 0) == 1);
				pass.setRegion(sRegion);
				map.addLandmark(pass);
			}
			rset.close();

			// Unlike passes, places have no NULL filter. getDouble reads NULL coordinates or
			// height as 0.
			rset = stmt.executeQuery("SELECT OrtsID, Name, Alternativnamen, Groesse, Hoehe, Longitude, Latitude, Region, ReferenzID FROM Orte");
			while (rset.next()) {
				if (!isInRegionList(rset.getString("Region"), sRegion))
					continue;
				Ort ort = new Ort(rset.getDouble("Longitude"), rset.getDouble("Latitude"), rset.getDouble("Hoehe"));
				ort.setId(rset.getLong("OrtsID"));
				ort.setName(rset.getString("Name"));
				ort.setAlternativenamesFromString(rset.getString("Alternativnamen"));
				ort.setType(2);
				ort.setSize(getInt(rset, "Groesse", -1));
				ort.setReferenceid(getInt(rset, "ReferenzID", -1));
				ort.setRegion(sRegion);
				map.addLandmark(ort);
			}
			rset.close();

			rset = stmt.executeQuery("SELECT ID, StartID, EndID, Stuetzpunkte, Laenge, Name, Zustand, Einbahn, Faehre, Verboten, RoutingAusschluss,"
					+ " Prioritaet, Autor, ImportVersion, Hoehenmodus, Region FROM Wege");
			while (rset.next()) {
				if (!isInRegionList(rset.getString("Region"), sRegion))
					continue;
				Path2 path = addPoints(new Path2(), rset.getString("Stuetzpunkte"));
				path.setId(rset.getLong("ID"));
				path.setStartID(rset.getLong("StartID"));
				path.setEndID(rset.getLong("EndID"));
				double laenge = rset.getDouble("Laenge");
				// A NULL Laenge is replaced by an estimate from the points, which addPoints has
				// already added.
				path.setLaenge(rset.wasNull() ? Path.estimateLength(path) : laenge);
				path.setName(rset.getString("Name"));
				path.setState(getInt(rset, "Zustand", 0));
				path.setOneWay((short) getInt(rset, "Einbahn", 0));
				path.setFerry((short) getInt(rset, "Faehre", 0));
				path.setForbidden((short) getInt(rset, "Verboten", 0));
				// RoutingAusschluss is kept as the additional data EXRT=1 and not as a field. Only
				// the value 1 sets it.
				if (getInt(rset, "RoutingAusschluss", 0) == 1)
					path.addAdditionalData("EXRT", "1");
				path.setPriority(getInt(rset, "Prioritaet", 0));
				path.setAuthor(rset.getString("Autor"));
				path.setImportVersionID(getInt(rset, "ImportVersion", -1));
				path.setHeightmode(getInt(rset, "Hoehenmodus", 0));

				// Endpoints are looked up in this map first, then in the maps loaded earlier, so a
				// path can link to a landmark of a neighbouring region. Passes and places are
				// loaded above for this reason.
				Landmark start = map.getLandmarkByID(path.getStartID());
				if (start == null)
					start = loadedmaps.getLandmarkByID(path.getStartID());
				Landmark end = map.getLandmarkByID(path.getEndID());
				if (end == null)
					end = loadedmaps.getLandmarkByID(path.getEndID());
				// Endpoints are set, and the path registered with them, only when both ends were
				// found.
				if (start != null && end != null) {
					path.setStartPoint(start);
					path.setEndPoint(end);
					start.registerPath(path);
					end.registerPath(path);
				}
				// ohne beide Endpunkte landet der Weg in den missingendpoints
				map.addPath(path);
			}
			rset.close();

			// Hotels have no region column. They are kept only when their position lies inside
			// theRegion.
			rset = stmt.executeQuery("SELECT HotelID, Name, Ort, Beschreibung, Url, Hoehe, Longitude, Latitude, NaechsterOrt FROM Hotels");
			while (rset.next()) {
				Facility hotel = new Facility(rset.getDouble("Longitude"), rset.getDouble("Latitude"), rset.getDouble("Hoehe"));
				if (theRegion == null || !theRegion.isInRegion(hotel.getPosition()))
					continue;
				hotel.setId(rset.getLong("HotelID"));
				hotel.setName(rset.getString("Name"));
				hotel.setCity(rset.getString("Ort"));
				hotel.setDescription(rset.getString("Beschreibung"));
				hotel.setUrl(rset.getString("Url"));
				hotel.setType(4);
				hotel.setRegion(sRegion);
				// NaechsterOrt is looked up only in this map's landmarks, not in the maps loaded
				// earlier.
				Landmark next = map.getLandmarkByID(rset.getLong("NaechsterOrt"));
				if (next != null)
					hotel.referenceLandmark(next);
				map.addFacility(hotel);
			}
			rset.close();
		} catch (Exception e) {
			// An error ends loading at that point. The map keeps everything added so far and is
			// still returned.
			LOG.error("Fehler beim Laden der Region {}", sRegion, e);
		}

		// Runs whether or not loading failed.
		loadedmaps.findUnresolvedPaths(map);
		return map;
	}

	@Override
	public List<Country> listCountries() {
		List<Country> countries = new ArrayList<Country>();
		try (Statement stmt = con.createStatement()) {
			ResultSet rset = stmt.executeQuery("SELECT LandID, Name FROM Laender ORDER BY Name");
			while (rset.next()) {
				// Columns are read by position: LandID first, then Name. The list is ordered by
				// name.
				countries.add(new Country(rset.getString(1), rset.getString(2)));
			}
			rset.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen der Laender", e);
		}
		return countries;
	}

	// criteria wird nicht ausgewertet (alle Aufrufer geben null)
	@Override
	public List<Region> listRegions(final Country country, List<String> criteria) {
		List<Region> regions = new ArrayList<Region>();
		try (PreparedStatement stmt = con.prepareStatement("SELECT RegionID, Name, Grenze, NameLongitude, NameLatitude, ShowTextLimit, QuaeldichID"
				+ " FROM Regionen WHERE LandID = ? ORDER BY Name")) {
			// country.getID() is also used in the error log, so country must not be null.
			stmt.setString(1, country.getID());
			ResultSet rset = stmt.executeQuery();
			while (rset.next()) {
				Region region = new Region(rset.getLong("RegionID"), rset.getString("Name"));
				region.setCountry(country);
				region.setBoundary(addPoints(new Path(), rset.getString("Grenze")));
				double lon = rset.getDouble("NameLongitude");
				// The name position is set only when NameLongitude is present. NameLatitude is
				// then read without a NULL check.
				if (!rset.wasNull())
					region.setNameposition(new Position3D(lon, rset.getDouble("NameLatitude")));
				region.setShowTextLimit(getInt(rset, "ShowTextLimit", 0));
				region.setQuaeldichid(getInt(rset, "QuaeldichID", -1));
				regions.add(region);
			}
			rset.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen der Regionen von {}", country.getID(), e);
		}
		return regions;
	}

	/**
	 * Column 1 of each row is parsed as a coordinate string into a fresh object from factory.
	 * Lakes, rivers and both kinds of border differ only in table, filter and element type.
	 */
	private <T extends Path> List<T> listPolylines(String sql, java.util.function.Supplier<T> factory) {
		List<T> list = new ArrayList<T>();
		try (Statement stmt = con.createStatement()) {
			ResultSet rset = stmt.executeQuery(sql);
			while (rset.next()) {
				list.add(addPoints(factory.get(), rset.getString(1)));
			}
			rset.close();
		} catch (Exception e) {
			LOG.error("Fehler bei: {}", sql, e);
		}
		return list;
	}

	@Override
	public List<Lake> listLakes() {
		return listPolylines("SELECT Punkte FROM Seen ORDER BY SeeID", Lake::new);
	}

	@Override
	public List<River> listRiver() {
		return listPolylines("SELECT Punkte FROM Fluesse ORDER BY FlussID", River::new);
	}

	@Override
	public List<Border> listBorders() {
		return listPolylines("SELECT Punkte FROM Grenzen WHERE Typ = 0 ORDER BY GrenzID", Border::new);
	}

	@Override
	public List<Border> listRegionborders() {
		return listPolylines("SELECT Punkte FROM Grenzen WHERE Typ = 1 ORDER BY GrenzID", Border::new);
	}

	@Override
	public List<Landmark> listImportantCities() {
		List<Landmark> list = new ArrayList<Landmark>();
		try (Statement stmt = con.createStatement()) {
			// Returns only places with Wichtig = 1, from every region, without alternative names
			// or region.
			ResultSet rset = stmt.executeQuery("SELECT OrtsID, Name, Groesse, Hoehe, Longitude, Latitude FROM Orte WHERE Wichtig = 1");
			while (rset.next()) {
				Ort ort = new Ort(rset.getDouble("Longitude"), rset.getDouble("Latitude"), rset.getDouble("Hoehe"));
				ort.setId(rset.getLong("OrtsID"));
				ort.setName(rset.getString("Name"));
				ort.setType(2);
				ort.setSize(getInt(rset, "Groesse", -1));
				list.add(ort);
			}
			rset.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen der wichtigen Orte", e);
		}
		return list;
	}

	@Override
	public LandmarkReplacementList listLandmarkReplacements() {
		LandmarkReplacementList list = new LandmarkReplacementList();
		try (Statement stmt = con.createStatement()) {
			ResultSet rset = stmt.executeQuery("SELECT oldID, newID FROM Landmarkreplacements");
			while (rset.next()) {
				list.addReplacement(rset.getLong(1), rset.getLong(2));
			}
			rset.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen der Landmarkreplacements", e);
		}
		return list;
	}

	@Override
	public LocationReferenceList listLocationReferences() {
		LocationReferenceList list = new LocationReferenceList();
		try (Statement stmt = con.createStatement()) {
			ResultSet rset = stmt.executeQuery("SELECT LandmarkID, LocationID FROM LocationReferenzen");
			while (rset.next()) {
				list.add(new LocationReferenceList.Entry(rset.getLong(1), rset.getLong(2)));
			}
			rset.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen der LocationReferenzen", e);
		}
		return list;
	}

	@Override
	public List<LocationRegion> listLocationRegions() {
		List<LocationRegion> list = new ArrayList<LocationRegion>();
		try (Statement stmt = con.createStatement()) {
			ResultSet rset = stmt.executeQuery("SELECT LocationID, RegionID, Typ, Name FROM LocationRegionen");
			while (rset.next()) {
				list.add(new LocationRegion(rset.getLong(1), rset.getLong(2), rset.getString(3), rset.getString(4)));
			}
			rset.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen der LocationRegionen", e);
		}
		return list;
	}

	// setzt eine Spalte des Orts oder Passes mit der ID
	private boolean setLandmarkColumn(long id, String ortColumn, String passColumn, Object value) {
		// Orte is tried first. Paesse is updated with the same ID only when no Orte row changed,
		// which covers both a count of 0 and -1 after an error.
		if (update("UPDATE Orte SET " + ortColumn + " = ? WHERE OrtsID = ?", value, id) > 0)
			return true;
		return update("UPDATE Paesse SET " + passColumn + " = ? WHERE PassID = ?", value, id) > 0;
	}

	@Override
	public boolean setLandmarkSize(final long ID, final int size) {
		return setLandmarkColumn(ID, "Groesse", "Groesse", size);
	}

	@Override
	public boolean setLandmarkHeight(final long ID, final int height, final String comment) {
		return setLandmarkColumn(ID, "Hoehe", "Hoehe", (double) height);
	}

	@Override
	public boolean setLandmarkName(final long ID, final String newName, final String comment) {
		// The name column differs between tables: Name in Orte, Passname in Paesse.
		return setLandmarkColumn(ID, "Name", "Passname", newName);
	}

	private boolean setPathColumn(long id, String column, Object value) {
		// True when at least one Wege row with this ID changed. False when none matched or the
		// update failed.
		return update("UPDATE Wege SET " + column + " = ? WHERE ID = ?", value, id) > 0;
	}

	@Override
	public boolean setPathState(final long ID, final int state) {
		return setPathColumn(ID, "Zustand", state);
	}

	@Override
	public boolean setPathFerry(final long ID, final int state) {
		return setPathColumn(ID, "Faehre", state);
	}

	@Override
	public boolean setPathOneWay(final long ID, final int state) {
		return setPathColumn(ID, "Einbahn", state);
	}

	@Override
	public boolean setPathForbidden(final long ID, final int state) {
		return setPathColumn(ID, "Verboten", state);
	}

	@Override
	public boolean setPathExcludeFromRouting(final long ID, final int state) {
		return setPathColumn(ID, "RoutingAusschluss", state);
	}

	@Override
	public boolean setPathAuthor(final long ID, final String author) {
		return setPathColumn(ID, "Autor", author);
	}

	@Override
	public boolean setPathPriority(final long ID, final int priority) {
		return setPathColumn(ID, "Prioritaet", priority);
	}

	private int getMaxPlusOne(String sql, int minimum) {
		try (Statement stmt = con.createStatement()) {
			ResultSet rset = stmt.executeQuery(sql);
			// The query yields MAX+1, which is NULL on an empty table and read as 0 there, so the
			// minimum applies. Example for Orte: empty gives 2000000, and a maximum of 2000041
			// gives 2000042.
			int next = rset.next() ? rset.getInt(1) : 0;
			rset.close();
			return Math.max(next, minimum);
		} catch (Exception e) {
			LOG.error("Fehler bei: {}", sql, e);
			// Errors are logged and give 0.
			return 0;
		}
	}

	// Orte-IDs beginnen bei 2000000 (schema.sql)
	@Override
	public int getNextOrtsID() {
		return getMaxPlusOne("SELECT MAX(OrtsID)+1 FROM Orte", 2000000);
	}

	@Override
	public int getNextPathID() {
		return getMaxPlusOne("SELECT MAX(ID)+1 FROM Wege", 1);
	}

	@Override
	public List<Region> loadAllRegions(final List<String> criteria) throws Exception {
		List<Region> regions = new ArrayList<Region>();
		// Covers all countries in name order, and each country's regions by name. The criteria are
		// passed on to listRegions.
		for (Country country : listCountries()) {
			regions.addAll(listRegions(country, criteria));
		}
		return regions;
	}

	/**
	 * Je Autor der Wege: [0] Name, [1] km (gerundet), [2] Anzahl Wege, [3] Benutzer-ID ("0" = keine);
	 * nach km absteigend.
	 */
	@Override
	public List<String[]> getAuthorStatistics() {
		List<String[]> list = new ArrayList<String[]>();
		// Display names keyed by abbreviation. An author without an entry is shown by the
		// abbreviation instead.
		HashMap<String, String> names = getAuthorNames();
		HashMap<String, String> ids = new HashMap<String, String>();
		try (Statement stmt = con.createStatement()) {
			ResultSet rset = stmt.executeQuery("SELECT Kuerzel, QuaeldichID FROM Autoren");
			while (rset.next()) {
				// "" + getInt turns a NULL QuaeldichID into "0".
				ids.put(rset.getString(1), "" + rset.getInt(2));
			}
			rset.close();
			List<Object[]> rows = new ArrayList<Object[]>();
			// Sums Laenge and counts the paths per author. Rows with a NULL Autor are left out.
			rset = stmt.executeQuery("SELECT Autor, SUM(Laenge), COUNT(*) FROM Wege WHERE Autor IS NOT NULL GROUP BY Autor");
			while (rset.next()) {
				rows.add(new Object[] { rset.getString(1), rset.getDouble(2), rset.getInt(3) });
			}
			rset.close();
			// Sorted in Java, with the largest length sum first.
			rows.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
			for (Object[] row : rows) {
				String author = (String) row[0];
				String name = names.get(author);
				String id = ids.get(author);
				// The sum is rounded to a whole number, e.g. 12.5 becomes "13". Rows are added
				// only after both queries, so a failing query leaves the list empty.
				list.add(new String[] { name != null ? name : author, "" + Math.round((Double) row[1]), "" + row[2], id != null ? id : "0" });
			}
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen der Autorenstatistik", e);
		}
		return list;
	}

	@Override
	public HashMap<String,String> getAuthorNames() {
		HashMap<String, String> names = new HashMap<String, String>();
		try (Statement stmt = con.createStatement()) {
			ResultSet rset = stmt.executeQuery("SELECT Kuerzel, Name FROM Autoren");
			while (rset.next()) {
				names.put(rset.getString(1), rset.getString(2));
			}
			rset.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen der Autoren", e);
		}
		return names;
	}

	// als neue Zeile (Status 'N') in die Tabelle Feedback
	@Override
	public void saveFeedbackInfo(FeedbackInfo fbi) {
		// The running app's Elbelio ID goes into QID. Without an app instance, NULL is written.
		TourenplanerApp app = TourenplanerApp.getApplicationInstance();
		Long qid = app != null ? app.getElbelioId() : null;
		// The time is formatted from the object's creation time in the local time zone. The insert
		// result is not checked.
		update("INSERT INTO Feedback (Zeitpunkt, QID, Objekttyp, ObjektID, Modus, Wert, Status) VALUES (?, ?, ?, ?, ?, ?, 'N')",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(fbi.getTime())), qid, fbi.getObjecttype(), fbi.getId(),
				fbi.getMode(), fbi.getValue());
	}

	@Override
	public List<ImportVersion> listVersions() {
		List<ImportVersion> list = new ArrayList<ImportVersion>();
		try (Statement stmt = con.createStatement()) {
			ResultSet rset = stmt.executeQuery("SELECT VersionID, Datum, Autor, Beschreibung FROM Importversionen ORDER BY VersionID");
			while (rset.next()) {
				list.add(new ImportVersion(rset.getInt(1), rset.getString(2), rset.getString(3), rset.getString(4)));
			}
			rset.close();
		} catch (Exception e) {
			LOG.error("Fehler beim Lesen der Importversionen", e);
		}
		return list;
	}

	// Abgleich mit dem Locations-XML (type "Ort")
	public void setLocationReference(String type, String name, String tpId, String locationId) {
		// "" + tpId turns null into the text "null", which parseLong rejects, so null IDs end in
		// the early return.
		Long landmarkId = parseLong("" + tpId);
		Long location = parseLong("" + locationId);
		if (landmarkId == null || location == null)
			return;
		// Delete, then insert, so each landmark ends up with only the latest location.
		update("DELETE FROM LocationReferenzen WHERE LandmarkID = ?", landmarkId);
		update("INSERT INTO LocationReferenzen (LandmarkID, LocationID) VALUES (?, ?)", landmarkId, location);
	}

	// ergaenzt Koordinaten/Hoehe der Paesse, deren ID in incompletePassIds steht
	public void setUpdatePass(String name, String locationId, String height, String lon, String lat, HashSet<String> incompletePassIds) {
		Long passId = parseLong("" + locationId);
		// locationId must both parse and be in incompletePassIds, and the set is checked with the
		// raw string. " 42" parses, but it does not match "42" in the set.
		if (passId == null || !incompletePassIds.contains(locationId))
			return;
		String[][] columns = { { "Hoehe", height }, { "Longitude", lon }, { "Latitude", lat } };
		for (String[] column : columns) {
			try {
				// Each column is filled on its own and only while it is still NULL. A null or
				// unparsable value skips just that column, because the exception is caught.
				double value = Double.parseDouble(column[1]);
				update("UPDATE Paesse SET " + column[0] + " = ? WHERE PassID = ? AND " + column[0] + " IS NULL", value, passId);
			} catch (Exception e) {
				LOG.debug("Pass {}: kein Wert fuer {}", name, column[0]);
			}
		}
	}

	// type "Distrikt", "Region" oder "Unterregion"
	public void setUpdateRegion(String type, String name, String tpId, String locationId) {
		Long location = parseLong("" + locationId);
		if (location == null)
			return;
		// If tpId does not parse, the row is still written, with RegionID NULL.
		Long regionId = parseLong("" + tpId);
		// Rows are keyed by location ID, so a repeated import replaces the earlier row.
		update("DELETE FROM LocationRegionen WHERE LocationID = ?", location);
		update("INSERT INTO LocationRegionen (LocationID, RegionID, Typ, Name) VALUES (?, ?, ?, ?)", location, regionId, type, name);
		// Only the type "Region" with a parsable tpId also writes the location ID into
		// Regionen.QuaeldichID.
		if ("Region".equals(type) && regionId != null)
			update("UPDATE Regionen SET QuaeldichID = ? WHERE RegionID = ?", location, regionId);
	}

	public void setUpdateHotel(String type, String name, String tpId, String locationId, String lon, String lat, String imOrtName, String href) {
		Long hotelId = parseLong("" + locationId);
		double x, y;
		// Coordinates are parsed before the ID check. If either one fails, nothing is written.
		try {
			x = Double.parseDouble(lon);
			y = Double.parseDouble(lat);
		} catch (Exception e) {
			return;
		}
		if (hotelId == null)
			return;
		// The hotel is replaced by its ID. The insert sets neither Beschreibung nor Hoehe.
		// NaechsterOrt is NULL when tpId does not parse.
		update("DELETE FROM Hotels WHERE HotelID = ?", hotelId);
		update("INSERT INTO Hotels (HotelID, Name, Ort, Url, Longitude, Latitude, NaechsterOrt) VALUES (?, ?, ?, ?, ?, ?, ?)",
				hotelId, name, imOrtName, href, x, y, parseLong("" + tpId));
	}
}
