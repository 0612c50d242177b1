/*
 * Modal dialog that edits the heights of one path's points in a table beside a live profile chart.
 * Each table row is one point. Edits update a separate preview list that the chart draws, while
 * the path itself changes only when OK finds a number in every height cell. pathWasChanged tells
 * the caller whether any height was actually written.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.gui.DialogButtons;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Edits the height profile of one path (admin); the caller stores the changed points. The
 * heights are set on the path's points only at OK, and only when all are numbers.
 */
public class PathProfileEditDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final Path path;

	public boolean pathWasChanged;

	/** Columns: point number, km from the start, height in m (editable). */
	final DefaultTableModel model = new DefaultTableModel(new Object[] { "Nr", "km", "Höhe (m)" }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean isCellEditable(int row, int column) {
			return column == 2;
		}
	};
	final JTable table = new JTable(model);
	/**
	 * The chart gets this list itself, so setting z values on it and repainting is enough to
	 * redraw.
	 */
	private final List<Position3D> preview = new ArrayList<>();
	private final PathProfileDialog.ProfileChart chart = new PathProfileDialog.ProfileChart(preview);
	JLabel lblError;
	JButton buttonOK;
	JButton buttonCancel;

	public PathProfileEditDialog(JFrame owner, Path path) {
		super(owner, true);
		this.path = path;
		setTitle(TPStrings.get("MSG_EDIT_PROFIL"));

		List<Position3D> points = path.getPoints();
		double km = 0;
		for (int i = 0; i < points.size(); i++) {
			if (i > 0) {
				km += CoordinateUtils.getRealDistance(points.get(i - 1), points.get(i)) / 1000d;
			}
			// Row i stands for point i of the path, which onOK relies on when writing back. km is
			// cumulative: points 1.2 km and 0.8 km apart show 0.000, 1.200 and 2.000.
			model.addRow(new Object[] { i + 1, String.format("%.3f", km), String.valueOf(points.get(i).getZ()) });
			// The preview holds new Position3D objects built from the path's points, so live edits
			// are set on these rather than on the path.
			preview.add(new Position3D(points.get(i)));
		}
		// the chart follows valid edits at once
		model.addTableModelListener(e -> {
			// Every table change reparses all rows; a cell that is not a number keeps the last
			// valid height in the preview.
			for (int row = 0; row < model.getRowCount(); row++) {
				double z = parseHeight(model.getValueAt(row, 2));
				if (!Double.isNaN(z)) {
					preview.get(row).setZ(z);
				}
			}
			chart.repaint();
		});

		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(260, 300));
		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(new JLabel("Weg " + path.getId()), BorderLayout.NORTH);
		contentPane.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scroll, chart), BorderLayout.CENTER);
		lblError = new JLabel(" ");
		buttonOK = new JButton("OK");
		buttonCancel = new JButton("Abbrechen");
		contentPane.add(DialogButtons.withMessage(lblError,
				DialogButtons.create(this, contentPane, this::onCancel, buttonOK, buttonCancel)), BorderLayout.SOUTH);
		setContentPane(contentPane);
		// no default button: Enter stays in the table
		getRootPane().setDefaultButton(null);

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> onCancel());
		pack();
		setLocationRelativeTo(owner);
	}

	/** The height of a cell, NaN unless it is a number. */
	static double parseHeight(Object value) {
		try {
			// A comma is accepted as the decimal separator, so "512,5" gives 512.5; text such as
			// "abc", or an empty cell, gives NaN.
			return Double.parseDouble(String.valueOf(value).trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	private void onOK() {
		// Committing an open cell edit first makes the value still being typed count.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		double[] heights = new double[model.getRowCount()];
		for (int row = 0; row < heights.length; row++) {
			heights[row] = parseHeight(model.getValueAt(row, 2));
			// All rows are checked before any write, so a bad cell leaves the path untouched and
			// the dialog open, with that row selected.
			if (Double.isNaN(heights[row])) {
				lblError.setText("Punkt " + (row + 1) + ": Höhe als Zahl in m");
				table.setRowSelectionInterval(row, row);
				return;
			}
		}
		List<Position3D> points = path.getPoints();
		for (int row = 0; row < heights.length; row++) {
			// Only heights that differ are written, so OK without edits leaves pathWasChanged
			// false.
			if (points.get(row).getZ() != heights[row]) {
				points.get(row).setZ(heights[row]);
				pathWasChanged = true;
			}
		}
		dispose();
	}

	private void onCancel() {
		// Nothing has been written to the path's points at this stage, so cancelling discards the
		// edits.
		pathWasChanged = false;
		dispose();
	}
}
