package de.elbelio.tourenplaner.dataimport;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Region;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write side of the path tables: stores imported or edited paths in the database behind the data
 * source, under the current import version.
 * 
 * A path with an id of 0 or less is new and gets the next id of the Wege table; end landmarks with
 * an id of 0 or less (temporary ids) are first stored as unnamed Orte. Wege.Region and WegRegion hold
 * the regions whose boundaries the path touches.
 */
public class ImportWriter {

	private static final Logger LOG = LoggerFactory.getLogger(ImportWriter.class);

	private static final String COLUMNS = "StartID, EndID, Stuetzpunkte, Laenge, Name, Zustand, Einbahn, Faehre, Verboten,"
			+ " RoutingAusschluss, Prioritaet, Autor, ImportVersion, Hoehenmodus, Region";

	private TourenplanerDataSource datasource;

	private Connection con = null;

	private List<Region> regions = new ArrayList<Region>();

	/** die mit createNewVersion angelegte Version, -1 = keine */
	private int versionID = -1;

	public ImportWriter(TourenplanerDataSource datasource) {
		this.datasource = datasource;
	}

	/**
	 * Prepares the statements and ids for the following writes.
	 */
	public void init() {
		con = ((DBDataSource) datasource).con;
		try {
			regions = datasource.loadAllRegions(null);
		} catch (Exception e) {
			LOG.error("Regionen nicht gelesen", e);
		}
	}

	/**
	 * Starts a new import version; the following savePath rows carry it.
	 */
	public void createNewVersion() {
		try (Statement stmt = con.createStatement();
				PreparedStatement pstmt = con.prepareStatement("INSERT INTO Importversionen (VersionID, Datum) VALUES (?, ?)")) {
			ResultSet rset = stmt.executeQuery("SELECT MAX(VersionID)+1 FROM Importversionen");
			int next = rset.next() ? Math.max(rset.getInt(1), 1) : 1;
			rset.close();
			pstmt.setInt(1, next);
			pstmt.setString(2, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			pstmt.executeUpdate();
			versionID = next;
		} catch (Exception e) {
			LOG.error("Neue Importversion nicht angelegt", e);
		}
	}

	// die Regionen als ";"-Liste der Ids
	private static String regionList(List<Region> list) {
		StringBuilder sb = new StringBuilder();
		for (Region region : list) {
			sb.append(sb.length() > 0 ? ";" : "").append(region.getID());
		}
		return sb.toString();
	}

	// legt einen Endpunkt mit vorlaeufiger Id als Ort an
	private void saveLandmark(Landmark mark) throws Exception {
		if (mark.getId() > 0) {
			return;
		}
		List<Region> touched = new ArrayList<Region>();
		for (Region region : regions) {
			if (region.isInRegion(mark.getPosition())) {
				touched.add(region);
			}
		}
		String sRegion = regionList(touched);
		long id = datasource.getNextOrtsID();
		try (PreparedStatement pstmt = con.prepareStatement(
				"INSERT INTO Orte (OrtsID, Name, Hoehe, Longitude, Latitude, Region) VALUES (?, ?, ?, ?, ?, ?)")) {
			pstmt.setLong(1, id);
			pstmt.setString(2, mark.getName());
			pstmt.setDouble(3, mark.getAltitude());
			pstmt.setDouble(4, mark.getPosition().getX());
			pstmt.setDouble(5, mark.getPosition().getY());
			pstmt.setString(6, sRegion);
			pstmt.executeUpdate();
		}
		mark.setId(id);
		mark.setRegion(sRegion);
	}

	/**
	 * Inserts or updates the path and returns the regions it touches.
	 */
	public List<Region> savePath(Path path) {
		List<Region> touched = new ArrayList<Region>();
		for (Region region : regions) {
			if (region.isInRegion(path)) {
				touched.add(region);
			}
		}
		String sRegion = regionList(touched);
		try {
			saveLandmark(path.getStartPoint());
			saveLandmark(path.getEndPoint());
			if (versionID != -1) {
				path.setImportVersionID(versionID);
				// die Version traegt den Autor ihrer Wege
				try (PreparedStatement pstmt = con.prepareStatement(
						"UPDATE Importversionen SET Autor = ? WHERE VersionID = ? AND Autor IS NULL")) {
					pstmt.setString(1, path.getAuthor());
					pstmt.setInt(2, versionID);
					pstmt.executeUpdate();
				}
			}
			long id = path.getId();
			int count = 0;
			if (id > 0) {
				count = writePath("UPDATE Wege SET " + COLUMNS.replace(",", " = ?,") + " = ? WHERE ID = ?", path, id, sRegion);
			} else {
				id = datasource.getNextPathID();
			}
			if (count == 0) {
				writePath("INSERT INTO Wege (" + COLUMNS + ", ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", path, id, sRegion);
			}
			if (path instanceof Path2) {
				((Path2) path).setId(id);
				((Path2) path).setStartID(path.getStartPoint().getId());
				((Path2) path).setEndID(path.getEndPoint().getId());
			}
			try (PreparedStatement pstmtDelete = con.prepareStatement("DELETE FROM WegRegion WHERE WegID = ?");
					PreparedStatement pstmtInsert = con.prepareStatement("INSERT INTO WegRegion (WegID, RegionID) VALUES (?, ?)")) {
				pstmtDelete.setLong(1, id);
				pstmtDelete.executeUpdate();
				for (Region region : touched) {
					pstmtInsert.setLong(1, id);
					pstmtInsert.setLong(2, region.getID());
					pstmtInsert.executeUpdate();
				}
			}
		} catch (Exception e) {
			LOG.error("Weg {} nicht gespeichert", path.getId(), e);
		}
		return touched;
	}

	// Parameter in der Reihenfolge von COLUMNS, zuletzt die ID
	private int writePath(String sql, Path path, long id, String sRegion) throws Exception {
		try (PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setLong(1, path.getStartPoint().getId());
			pstmt.setLong(2, path.getEndPoint().getId());
			pstmt.setString(3, path.getPointsAsKoordinatenString());
			pstmt.setDouble(4, Path.estimateLength(path));
			pstmt.setString(5, path.getName());
			pstmt.setInt(6, path.getState());
			pstmt.setShort(7, path.getOneWay());
			pstmt.setShort(8, path.getFerry());
			pstmt.setShort(9, path.getForbidden());
			pstmt.setShort(10, (short) (path.excludeFromRouting() ? 1 : 0));
			pstmt.setInt(11, path.getPriority());
			pstmt.setString(12, path.getAuthor());
			if (path.getImportVersionID() == -1) {
				pstmt.setNull(13, Types.INTEGER);
			} else {
				pstmt.setInt(13, path.getImportVersionID());
			}
			pstmt.setInt(14, path.getHeightmode());
			pstmt.setString(15, sRegion);
			pstmt.setLong(16, id);
			return pstmt.executeUpdate();
		}
	}

	public void deletePath(Path path) {
		try (PreparedStatement pstmtWege = con.prepareStatement("DELETE FROM Wege WHERE ID = ?");
				PreparedStatement pstmtRegion = con.prepareStatement("DELETE FROM WegRegion WHERE WegID = ?")) {
			pstmtWege.setLong(1, path.getId());
			pstmtWege.executeUpdate();
			pstmtRegion.setLong(1, path.getId());
			pstmtRegion.executeUpdate();
		} catch (Exception e) {
			LOG.error("Weg {} nicht geloescht", path.getId(), e);
		}
	}
}
