/*
 * Non-modal admin dialog that lists rows of the Feedback table whose Status is one of the quoted
 * states in filter. reload turns the filter into a list of states, builds a SELECT with one
 * placeholder per state, binds the states and refills the read-only model. onDecide goes through
 * the selected rows. When applying, apply writes the value through the data source setter for the
 * row's mode and mirrors it into the loaded Landmark or Path; only on success is Status set to
 * 'A'. Rejecting sets 'R' without apply. Afterwards the table is reloaded, the counts are shown
 * and the active map is repainted.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the imported feedback rows with the given state and applies or rejects them (admin).
 * Applying writes the value through the data source (and into the loaded map) and sets the row
 * to 'A'; rejecting sets it to 'R'.
 */
public class FeedbackImportDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(FeedbackImportDialog.class);

	private final TourenplanerApp tpa;
	private final Connection con;
	/** State filter for SQL, quotes included (e.g. "'N'"). */
	private final String filter;

	/**
	 * onDecide reads cells by position: 0 ID, 3 object type, 4 object ID, 5 mode, 6 value. The
	 * cells are read-only, so the applied values are those that were loaded.
	 */
	final DefaultTableModel model = new DefaultTableModel(
			new Object[] { "ID", "Zeitpunkt", "QID", "Objekttyp", "ObjektID", "Modus", "Wert" }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	final JTable table = new JTable(model);
	JLabel lblStatus;
	JButton buttonApply;
	JButton buttonReject;
	JButton buttonClose;

	public FeedbackImportDialog(TourenplanerApp tpa, JFrame owner, Connection con, String filter) {
		// Non-modal, so the map stays usable and the repaint after a decision can be seen.
		super(owner, false);
		this.tpa = tpa;
		this.con = con;
		this.filter = filter;
		setTitle(TPStrings.get("MENU_FEEDBACK_EDIT_FILES"));

		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(750, 350));
		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(scroll, BorderLayout.CENTER);
		lblStatus = new JLabel(" ");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonApply = new JButton("Übernehmen");
		buttonReject = new JButton("Ablehnen");
		buttonClose = new JButton("Schließen");
		buttons.add(buttonApply);
		buttons.add(buttonReject);
		buttons.add(buttonClose);
		JPanel south = new JPanel(new BorderLayout());
		south.add(lblStatus, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);
		contentPane.add(south, BorderLayout.SOUTH);
		setContentPane(contentPane);

		buttonApply.addActionListener(e -> onDecide(true));
		buttonReject.addActionListener(e -> onDecide(false));
		buttonClose.addActionListener(e -> dispose());
		// DialogButtons is not used here, so the close box simply disposes and Escape has no
		// binding.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// The table is filled before pack. If reading fails, the SQL error message appears in
		// lblStatus.
		reload();
		pack();
		setLocationRelativeTo(owner);
	}

	/** The states of the filter without their quotes, e.g. "'N','A'" gives N and A. */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		// Example: "'N', 'A'" splits into "'N'" and " 'A'", which are trimmed and unquoted to N
		// and A. Empty pieces, as from a trailing comma, are skipped.
		for (String s : filter.split(",")) {
			String state = s.trim().replace("'", "");
			if (!state.isEmpty()) {
				states.add(state);
			}
		}
		return states;
	}

	/** Fills the table with the rows of the filtered states. */
	void reload() {
		// Old rows are cleared first, so reload can be called again after each decision.
		model.setRowCount(0);
		List<String> states = states();
		StringBuilder sql = new StringBuilder(
				"SELECT ID, Zeitpunkt, QID, Objekttyp, ObjektID, Modus, Wert FROM Feedback WHERE Status IN (");
		for (int i = 0; i < states.size(); i++) {
			// One placeholder per state, e.g. two states give "IN (?, ?)" and one gives "IN (?)".
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(") ORDER BY ID");
		try (PreparedStatement stmt = con.prepareStatement(sql.toString())) {
			for (int i = 0; i < states.size(); i++) {
				// JDBC parameter indexes start at 1, hence i + 1.
				stmt.setString(i + 1, states.get(i));
			}
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					// ID and ObjektID go in as Long, which onDecide casts back; a SQL NULL reads
					// as 0 through getLong. QID keeps whatever type the driver returns.
					model.addRow(new Object[] { rs.getLong(1), rs.getString(2), rs.getObject(3), rs.getString(4),
							rs.getLong(5), rs.getString(6), rs.getString(7) });
				}
			}
			lblStatus.setText(model.getRowCount() + " Meldungen");
		} catch (SQLException e) {
			LOG.error("Fehler beim Lesen des Feedbacks", e);
			lblStatus.setText(e.getMessage());
		}
	}

	/** Applies or rejects the selected rows and shows the list again. */
	private void onDecide(boolean apply) {
		int done = 0;
		int failed = 0;
		// No row sorter is set on the table, so the selected view rows are also model rows.
		for (int row : table.getSelectedRows()) {
			long id = (Long) model.getValueAt(row, 0);
			String type = (String) model.getValueAt(row, 3);
			long objectId = (Long) model.getValueAt(row, 4);
			String mode = (String) model.getValueAt(row, 5);
			String value = (String) model.getValueAt(row, 6);
			// A failed apply skips the status update, so the row keeps its state and shows up
			// again after reload. Rejecting never calls apply.
			if (apply && !apply(type, objectId, mode, value)) {
				failed++;
				continue;
			}
			// A row gets 'A' only after apply returned true for it.
			try (PreparedStatement stmt = con.prepareStatement("UPDATE Feedback SET Status = ? WHERE ID = ?")) {
				stmt.setString(1, apply ? "A" : "R");
				stmt.setLong(2, id);
				stmt.executeUpdate();
				done++;
			} catch (SQLException e) {
				LOG.error("Fehler beim Setzen des Feedback-Status", e);
				failed++;
			}
		}
		// reload runs after all rows are done, so rows that left the filter disappear. The message
		// then replaces reload's text. Example: 3 rows selected, 1 fails, 5 left: "2 erledigt, 1
		// nicht möglich; 5 Meldungen".
		reload();
		lblStatus.setText(done + " erledigt" + (failed > 0 ? ", " + failed + " nicht möglich" : "") + "; "
				+ model.getRowCount() + " Meldungen");
		// Without an app or an active map panel, nothing is repainted.
		IMapPanelInterface panel = tpa == null ? null : tpa.getActiveMapPanel();
		if (panel != null) {
			panel.repaintMap();
		}
	}

	/**
	 * Writes one feedback value to the data source and to the loaded object. False when the mode
	 * has no setter or the value is unreadable or the object unknown.
	 */
	private boolean apply(String type, long objectId, String mode, String value) {
		// Without an app or data source, or with a null value, nothing is written and the row
		// counts as failed.
		TourenplanerDataSource ds = tpa == null ? null : tpa.getDataSource();
		if (ds == null || value == null) {
			return false;
		}
		try {
			if ("ORT".equals(type)) {
				// The landmark may not be loaded; then only the data source is updated.
				Landmark mark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(objectId);
				if ("ORTSIZE".equals(mode)) {
					int size = Integer.parseInt(value.trim());
					// The in-memory object is changed only after the data source accepted the
					// value, so a refused write leaves the loaded map unchanged.
					if (!ds.setLandmarkSize(objectId, size)) {
						return false;
					}
					if (mark != null) {
						mark.setSize(size);
					}
					return true;
				}
				if ("ORTHOEHE".equals(mode)) {
					// "<Hoehe>]_[<Kommentar>"
					int sep = value.indexOf("]_[");
					// The value is split at the three-character separator: "1450]_[per map" gives
					// height 1450 and comment "per map". Without the separator the whole value is
					// the height and the comment is empty.
					int height = Integer.parseInt((sep < 0 ? value : value.substring(0, sep)).trim());
					String comment = sep < 0 ? "" : value.substring(sep + 3);
					if (!ds.setLandmarkHeight(objectId, height, comment)) {
						return false;
					}
					if (mark != null) {
						mark.setAltitude(height);
					}
					return true;
				}
				// Any other ORT mode is not applied.
				return false;
			}
			// Every type other than ORT needs an integer value before the mode is checked. Text
			// that is not a number ends in the catch and returns false.
			int state = Integer.parseInt(value.trim());
			Path path = TourenplanerEngine.getLoadedMaps().getPathByID(objectId);
			// Ferry, one-way and forbidden are mirrored only when the loaded path is a Path2, and
			// the value is narrowed to short for it.
			Path2 path2 = path instanceof Path2 ? (Path2) path : null;
			switch (mode) {
			case "PATHSTATE":
				if (!ds.setPathState(objectId, state)) {
					return false;
				}
				if (path != null) {
					path.setState(state);
				}
				return true;
			case "PATH_FERRY":
				if (!ds.setPathFerry(objectId, state)) {
					return false;
				}
				if (path2 != null) {
					path2.setFerry((short) state);
				}
				return true;
			case "PATH_ONEWAY":
				if (!ds.setPathOneWay(objectId, state)) {
					return false;
				}
				if (path2 != null) {
					path2.setOneWay((short) state);
				}
				return true;
			case "PATH_FORBIDDEN":
				if (!ds.setPathForbidden(objectId, state)) {
					return false;
				}
				if (path2 != null) {
					path2.setForbidden((short) state);
				}
				return true;
			case "PATH_EXCLUDEFROMROUTING":
				if (!ds.setPathExcludeFromRouting(objectId, state)) {
					return false;
				}
				if (path != null) {
					// The EXRT entry stores "1" only for state 1; any other state stores "0".
					path.addAdditionalData("EXRT", state == 1 ? "1" : "0");
				}
				return true;
			default:
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
