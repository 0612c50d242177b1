/*
 * Shows the attributes of one Path as name/value rows in a read-only two-column table inside a
 * non-modal dialog. setPathInfo clears the table and refills it, and also puts the path id into
 * the title, so the same instance can be refilled for each new selection. Closing only hides the
 * dialog. Rows are added in a fixed order, and the climb rows appear only when both end landmarks
 * are known.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Shows the data of one path; stays open and follows the path selection.
 */
public class PathInfoDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * KM shows lengths with three decimals, and M rounds heights and climbs to whole metres.
	 */
	private static final DecimalFormat KM = new DecimalFormat("0.000");
	private static final DecimalFormat M = new DecimalFormat("0");

	/**
	 * The columns have empty names, and every cell is reported as not editable, so users can
	 * select rows but cannot change them.
	 */
	final DefaultTableModel model = new DefaultTableModel(new Object[] { "", "" }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	public PathInfoDialog(JFrame owner) {
		// false makes the dialog non-modal, so the map stays usable while it is open.
		super(owner, false);
		setTitle(TPStrings.get("MENU_INFO_PATHINFO"));

		JTable table = new JTable(model);
		// The header is removed because the column names are empty anyway.
		table.setTableHeader(null);
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(380, 330));

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(scroll, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton buttonClose = new JButton("Schließen");
		buttonClose.addActionListener(e -> setVisible(false));
		buttons.add(buttonClose);
		contentPane.add(buttons, BorderLayout.SOUTH);
		setContentPane(contentPane);
		// hidden, not disposed: the application keeps the dialog for the next selection
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	public void setPathInfo(Path path) {
		// Clears the old rows first; without this, each new selection would append below the
		// previous path.
		model.setRowCount(0);
		Landmark start = path.getStartPoint();
		Landmark end = path.getEndPoint();
		row("ID", path.getId());
		// When a landmark object is missing, the raw id is shown instead of name and id.
		row("Start", start == null ? path.getStartID() : start.getNameAndID());
		row("Ende", end == null ? path.getEndID() : end.getNameAndID());
		row("Länge (km)", KM.format(path.getLaenge()));
		// getClimb is called with each end as the starting point, giving the climb in both
		// directions; both rows need both landmarks.
		if (start != null && end != null) {
			row("Anstieg Start → Ende (m)", M.format(path.getClimb(start)));
			row("Anstieg Ende → Start (m)", M.format(path.getClimb(end)));
		}
		row("Höhe min/max (m)", M.format(path.getMinheight()) + " / " + M.format(path.getMaxheight()));
		row("Punkte", path.getPoints().size());
		// A positive state shows the number plus its localised text from the key "PATH_STATE_" +
		// state; for example, 2 gives "2 " plus the text for PATH_STATE_2. Zero or negative states
		// show only the number.
		row("Zustand", path.getState() > 0 ? path.getState() + " " + TPStrings.get("PATH_STATE_" + path.getState()) : path.getState());
		row(TPStrings.get("PATH_MARK_ONEWAY"), path.getOneWay());
		row(TPStrings.get("PATH_TYPE_FERRY"), path.getFerry());
		row(TPStrings.get("PATH_MARK_FORBIDDEN"), path.getForbidden());
		row("Vom Routing ausgenommen", path.excludeFromRouting());
		row("Autor", path.getAuthor());
		row("Importversion", path.getImportVersionID());
		row("Höhenmodus", path.getHeightmode());
		setTitle(TPStrings.get("MENU_INFO_PATHINFO") + " " + path.getId());
	}

	private void row(String name, Object value) {
		// Values are stored as plain Objects; the table shows them through its default renderers.
		model.addRow(new Object[] { name, value });
	}
}
