/*
 * Non-modal dialog listing places and passes that no path starts or ends at, read from the
 * database when it opens. Selecting an entry calls show, which looks the landmark up in the loaded
 * maps, zooms the active map panel to it and reports whether testItemConnected found a path. The
 * Next button moves the selection down and so triggers show again. The list is read once and not
 * refreshed while the dialog is open.
 */
package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.map.Landmark;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks through the landmarks without a connecting path (admin, database): the selected one is
 * shown on the map, and a path running close by without ending there is selected (the caller has
 * switched path marking on).
 */
public class ProcessUnconnectedLandmarksDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(ProcessUnconnectedLandmarksDialog.class);

	private final TourenplanerApp tpa;
	private final Connection con;

	/** One unconnected landmark of the database. */
	static class Entry {
		final long id;
		final String name;

		Entry(long id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String toString() {
			// E.g. id 17 with a name gives "17 " followed by the name; a null name gives just
			// "17".
			return id + (name == null ? "" : " " + name);
		}
	}

	final DefaultListModel<Entry> model = new DefaultListModel<>();
	final JList<Entry> list = new JList<>(model);
	JLabel lblInfo;
	JButton buttonNext;
	JButton buttonClose;

	public ProcessUnconnectedLandmarksDialog(TourenplanerApp tpa, JFrame owner, Connection con) {
		// Non-modal, so the map can be used while stepping through the list.
		super(owner, false);
		this.tpa = tpa;
		this.con = con;
		setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));

		// Loaded before the header label is built, so the count shown there is the number of
		// entries read.
		load();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(e -> {
			// Skips intermediate events while the selection is changing, so show runs once per
			// selection.
			if (!e.getValueIsAdjusting()) {
				show(list.getSelectedValue());
			}
		});
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(350, 300));

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(new JLabel(model.getSize() + " Orte und Pässe ohne Weg"), BorderLayout.NORTH);
		contentPane.add(scroll, BorderLayout.CENTER);
		lblInfo = new JLabel(" ");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonNext = new JButton("Nächster");
		buttonClose = new JButton("Schließen");
		buttons.add(buttonNext);
		buttons.add(buttonClose);
		JPanel south = new JPanel(new BorderLayout());
		south.add(lblInfo, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);
		contentPane.add(south, BorderLayout.SOUTH);
		setContentPane(contentPane);

		buttonNext.addActionListener(e -> {
			// With no selection the index is -1, so Next selects the first entry; at the last
			// entry it does nothing.
			int next = list.getSelectedIndex() + 1;
			if (next < model.getSize()) {
				list.setSelectedIndex(next);
				list.ensureIndexIsVisible(next);
			}
		});
		buttonClose.addActionListener(e -> dispose());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Places and passes that are neither start nor end of any path. */
	void load() {
		// Places first, then passes, each sorted by id; the two results are appended one after the
		// other, not merged.
		String[] queries = {
				"SELECT o.OrtsID, o.Name FROM Orte o WHERE NOT EXISTS "
						+ "(SELECT 1 FROM Wege w WHERE w.StartID = o.OrtsID OR w.EndID = o.OrtsID) ORDER BY o.OrtsID",
				"SELECT p.PassID, p.Passname FROM Paesse p WHERE NOT EXISTS "
						+ "(SELECT 1 FROM Wege w WHERE w.StartID = p.PassID OR w.EndID = p.PassID) ORDER BY p.PassID" };
		try (Statement stmt = con.createStatement()) {
			for (String sql : queries) {
				try (ResultSet rs = stmt.executeQuery(sql)) {
					while (rs.next()) {
						model.addElement(new Entry(rs.getLong(1), rs.getString(2)));
					}
				}
			}
		} catch (SQLException e) {
			// On error the entries read so far stay in the list.
			LOG.error("Fehler beim Lesen der Orte ohne Weg", e);
		}
	}

	/** Zooms to the landmark and selects a path passing it, if there is one. */
	private void show(Entry entry) {
		if (entry == null) {
			return;
		}
		Landmark mark = TourenplanerEngine.getLoadedMaps().getLandmarkByID(entry.id);
		// Landmark not in any loaded map: only the message is shown and nothing is zoomed.
		if (mark == null) {
			lblInfo.setText(TPStrings.get("MSG_REGION_NOT_LOADED", "" + entry.id));
			return;
		}
		IMapPanelInterface panel = tpa.getActiveMapPanel(false);
		if (panel != null) {
			panel.zoomToItem(mark);
		}
		// When this is true, the first selected path in the UI state is reported as the nearby
		// path.
		boolean nearPath = tpa.getMappanel().testItemConnected(entry.id);
		lblInfo.setText(nearPath ? "Weg in der Nähe: " + tpa.uiState.getSelectedPaths().get(0).getId() : "kein Weg in der Nähe");
		if (panel != null) {
			panel.repaintMap();
		}
	}
}
