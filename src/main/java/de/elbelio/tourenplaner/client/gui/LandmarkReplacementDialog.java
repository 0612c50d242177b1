/*
 * Admin dialog that edits waypoints and paths directly in the database through the given JDBC
 * connection. The mode chosen at construction sets the label, decides whether a second ID field
 * and the replacement checkbox appear, and picks the action onOK runs; after any action the dialog
 * closes. Waypoints live in two tables, Orte and Paesse, so lookups try both and deletes hit both.
 * replaceLandmarks and removeDuplicate are public static and also run without a dialog, in which
 * case a null parent means they only log.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin-Dialog für Landmark-Änderungen in der Datenbank. mode: 0 ersetzen, 1 Duplikate entfernen,
 * 2 Landmark suchen, 3 Landmark löschen, 4 Pfad suchen.
 */
public class LandmarkReplacementDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(LandmarkReplacementDialog.class);

	private final TourenplanerApp tpa;
	private final Connection con;
	private final int mode;
	private final JTextField field1 = new JTextField(10);
	private final JTextField field2 = new JTextField(10);
	private final JCheckBox cbReplacementEntry = new JCheckBox("Ersetzungseintrag anlegen", true);

	public LandmarkReplacementDialog(TourenplanerApp tpa, JFrame owner, Connection con, int mode) {
		super(owner);
		this.tpa = tpa;
		this.con = con;
		this.mode = mode;

		// labels[mode] needs a mode from 0 to 4; any other value throws
		// ArrayIndexOutOfBoundsException here.
		String[] labels = { "Alte ID / Neue ID", "Bleibende ID / Doppelte ID", "Wegpunkt-ID", "Zu löschende Wegpunkt-ID", "Weg-ID" };
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		fields.add(new JLabel(labels[mode]));
		fields.add(field1);
		// Only replace (0) and duplicate removal (1) need a second ID.
		if (mode <= 1) {
			fields.add(new JLabel(""));
			fields.add(field2);
		}
		if (mode == 0) {
			fields.add(new JLabel(""));
			fields.add(cbReplacementEntry);
		}
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> onOK());
		JButton cancel = new JButton("Abbrechen");
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
	}

	private void onOK() {
		// id2 stays 0 in modes 2 to 4, which read only the first field.
		long id1, id2 = 0;
		try {
			id1 = Long.parseLong(field1.getText().trim());
			if (mode <= 1)
				id2 = Long.parseLong(field2.getText().trim());
		} catch (NumberFormatException e) {
			// On a bad number the dialog stays open; after any action it is disposed, whether the
			// action succeeded or not.
			JOptionPane.showMessageDialog(this, "Bitte gültige IDs eingeben.");
			return;
		}
		switch (mode) {
		case 0:
			// The raw field texts go to the log as the names of the two IDs.
			replaceLandmarks(this, con, id1, id2, cbReplacementEntry.isSelected(), field1.getText(), field2.getText());
			break;
		case 1:
			removeDuplicate(this, con, id1, id2);
			break;
		case 2:
			findLandmark(id1);
			break;
		case 3:
			deleteLandmark(id1);
			break;
		default:
			findPath(id1);
		}
		dispose();
	}

	private void findLandmark(long id) {
		// The database alone decides between found and not found. The engine's loaded landmark is
		// used only for zooming and for the "(nicht geladen)" note, shown when the waypoint is in
		// the database but not loaded.
		String info = describeLandmark(con, id);
		Landmark mark = TourenplanerEngine.getLandmarkByID(id);
		if (mark != null && tpa.getActiveMapPanel() != null)
			tpa.getActiveMapPanel().zoomToItem(mark);
		JOptionPane.showMessageDialog(this, info != null ? info + (mark == null ? " (nicht geladen)" : "") : "Wegpunkt " + id + " nicht gefunden.");
	}

	private void findPath(long id) {
		String info = null;
		try (PreparedStatement stmt = con.prepareStatement("SELECT StartID, EndID, Laenge, Autor FROM Wege WHERE ID = ?")) {
			stmt.setLong(1, id);
			ResultSet rset = stmt.executeQuery();
			if (rset.next())
				info = "Weg " + id + ": " + rset.getLong(1) + " - " + rset.getLong(2) + ", " + rset.getDouble(3) + " km, " + rset.getString(4);
			rset.close();
		} catch (SQLException e) {
			LOG.error("Weg {} nicht gelesen", id, e);
		}
		Path path = TourenplanerEngine.getPathByID(id);
		if (path != null && tpa.getActiveMapPanel() != null)
			tpa.getActiveMapPanel().zoomTo(path.getExtent());
		JOptionPane.showMessageDialog(this, info != null ? info + (path == null ? " (nicht geladen)" : "") : "Weg " + id + " nicht gefunden.");
	}

	private void deleteLandmark(long id) {
		String info = describeLandmark(con, id);
		if (info == null) {
			JOptionPane.showMessageDialog(this, "Wegpunkt " + id + " nicht gefunden.");
			return;
		}
		if (JOptionPane.showConfirmDialog(this, info + " mit allen angeschlossenen Wegen löschen?", TPStrings.get("COMMON_MSGBOX_TITLE"),
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		try {
			// Paths touching the waypoint are deleted first, then the waypoint row. The count
			// covers every path with either end on id.
			int paths = execute(con, "DELETE FROM Wege WHERE StartID = ? OR EndID = ?", id, id);
			deleteLandmarkRow(con, id);
			JOptionPane.showMessageDialog(this, "Wegpunkt " + id + " und " + paths + " Wege gelöscht.");
		} catch (SQLException e) {
			showError(this, e);
		}
	}

	// "Name (Tabelle, ID, lon/lat, Höhe)" oder null
	private static String describeLandmark(Connection con, long id) {
		// Orte is searched before Paesse and the first hit wins. An error in one table is logged,
		// and the next table is tried.
		String[][] tables = { { "Orte", "OrtsID", "Name" }, { "Paesse", "PassID", "Passname" } };
		for (String[] table : tables) {
			try (PreparedStatement stmt = con.prepareStatement("SELECT " + table[2] + ", Longitude, Latitude, Hoehe FROM " + table[0] + " WHERE "
					+ table[1] + " = ?")) {
				stmt.setLong(1, id);
				ResultSet rset = stmt.executeQuery();
				// Result example: "Name (Orte 42, 8.5/47.3, 410.0 m)", with longitude before
				// latitude.
				String info = rset.next() ? rset.getString(1) + " (" + table[0] + " " + id + ", " + rset.getDouble(2) + "/" + rset.getDouble(3) + ", "
						+ rset.getDouble(4) + " m)" : null;
				rset.close();
				if (info != null)
					return info;
			} catch (SQLException e) {
				LOG.error("Wegpunkt {} nicht gelesen", id, e);
			}
		}
		return null;
	}

	private static int execute(Connection con, String sql, long... params) throws SQLException {
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			// Values bind in order to the ? placeholders starting at index 1, and the update count
			// is returned.
			for (int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, params[i]);
			return stmt.executeUpdate();
		}
	}

	private static void deleteLandmarkRow(Connection con, long id) throws SQLException {
		// Both tables are hit because the ID's table is unknown; a missing row simply deletes
		// nothing.
		execute(con, "DELETE FROM Orte WHERE OrtsID = ?", id);
		execute(con, "DELETE FROM Paesse WHERE PassID = ?", id);
	}

	private static void showError(Component parent, Exception e) {
		LOG.error("Fehler in der Datenbank", e);
		// Errors are always logged, but a message box appears only when there is a parent.
		if (parent != null)
			JOptionPane.showMessageDialog(parent, "Fehler: " + e.getMessage());
	}

	// übernimmt den Wegpunkt oldId als newId (unter 2000000 als Pass, sonst als Ort)
	private static boolean copyLandmark(Connection con, long oldId, long newId) throws SQLException {
		String[][] tables = { { "Orte", "OrtsID", "Name" }, { "Paesse", "PassID", "Passname" } };
		// The target table depends only on newId, and the source on where oldId is found. For
		// example, oldId 3000123 in Orte with newId 1500 becomes PassID 1500 in Paesse, with its
		// Name copied into Passname.
		String[] target = tables[newId < 2000000 ? 1 : 0];
		for (String[] table : tables) {
			try (PreparedStatement stmt = con.prepareStatement("SELECT " + table[2] + ", Alternativnamen, Groesse, Hoehe, Longitude, Latitude, Region FROM "
					+ table[0] + " WHERE " + table[1] + " = ?")) {
				stmt.setLong(1, oldId);
				ResultSet rset = stmt.executeQuery();
				if (rset.next()) {
					try (PreparedStatement insert = con.prepareStatement("INSERT INTO " + target[0] + " (" + target[1] + ", " + target[2]
							+ ", Alternativnamen, Groesse, Hoehe, Longitude, Latitude, Region) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
						insert.setLong(1, newId);
						// The seven selected columns are copied in order into placeholders 2 to 8.
						// Nulls are bound with setNull using the source column's SQL type.
						for (int i = 1; i <= 7; i++) {
							if (rset.getObject(i) == null)
								insert.setNull(i + 1, rset.getMetaData().getColumnType(i));
							else
								insert.setObject(i + 1, rset.getObject(i));
						}
						insert.executeUpdate();
					}
					rset.close();
					return true;
				}
				rset.close();
			}
		}
		// Returns false when oldId is in neither table, meaning nothing was copied.
		return false;
	}

	/**
	 * Ersetzt dropId durch keepId und löscht dropId.
	 */
	public static void removeDuplicate(Component parent, Connection con, long keepId, long dropId) {
		// Always writes a replacement entry. If keepId did not exist, replaceLandmarks has already
		// copied dropId to keepId and deleted dropId, so the delete below finds no rows.
		replaceLandmarks(parent, con, dropId, keepId, true, "" + dropId, "" + keepId);
		try {
			// This also runs when the replacement reported an error.
			deleteLandmarkRow(con, dropId);
		} catch (SQLException e) {
			showError(parent, e);
		}
	}

	/**
	 * Ersetzt oldId durch newId in den Wegen; schreibt auf Wunsch einen Landmarkreplacements-Eintrag.
	 * Gibt es newId noch nicht, wird der Wegpunkt oldId unter newId übernommen (unter 2000000 als Pass,
	 * sonst als Ort) und oldId gelöscht. oldName, newName: Bezeichnungen von oldId und newId für das Protokoll.
	 */
	public static void replaceLandmarks(Component parent, Connection con, long oldId, long newId,
			boolean createReplacementEntry, String oldName, String newName) {
		try {
			// The copy runs before the paths change, so newId exists as a waypoint by the time
			// path ends point to it. If neither ID exists, nothing is copied, and the path updates
			// still run.
			if (describeLandmark(con, newId) == null && copyLandmark(con, oldId, newId))
				deleteLandmarkRow(con, oldId);
			int paths = execute(con, "UPDATE Wege SET StartID = ? WHERE StartID = ?", newId, oldId);
			// Starts and ends are updated and counted separately, so the total counts path ends.
			// For example, 3 paths starting and 2 ending at oldId give 5, and a path with both
			// ends on oldId counts twice.
			paths += execute(con, "UPDATE Wege SET EndID = ? WHERE EndID = ?", newId, oldId);
			if (createReplacementEntry)
				execute(con, "INSERT INTO Landmarkreplacements (oldID, newID) VALUES (?, ?)", oldId, newId);
			LOG.info("Wegpunkt {} ({}) durch {} ({}) ersetzt, {} Wegenden", oldId, oldName, newId, newName, paths);
			if (parent != null)
				JOptionPane.showMessageDialog(parent, "Wegpunkt " + oldId + " durch " + newId + " ersetzt (" + paths + " Wegenden).");
		} catch (SQLException e) {
			showError(parent, e);
		}
	}
}
