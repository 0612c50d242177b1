/*
 * Modal list of tour items, each shown by its landmark name. The caller fills it with
 * setPossibleLandmarks, shows it, then reads isCancelled and getSelectedItem. OK or a double click
 * takes the selected item and closes; Cancel clears the result.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.common.tour.TourItem;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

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

/**
 * Auswahl eines von mehreren Tourpunkten (z.B. Teilungspunkt eines Tages).
 */
public class TourItemSelectDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays true unless OK runs with an item selected.
	 */
	private boolean cancelled = true;
	private TourItem selectedItem;

	/** One line of the list: the item and its landmark name. */
	static class Line {
		final TourItem item;

		Line(TourItem item) {
			this.item = item;
		}

		@Override
		public String toString() {
			// Text of the list row.
			return item.getLandmark().getNameOrID();
		}
	}

	final DefaultListModel<Line> model = new DefaultListModel<>();
	final JList<Line> list = new JList<>(model);
	JButton buttonOK;
	JButton buttonCancel;

	public TourItemSelectDialog(JFrame owner) {
		super(owner, true);
		setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(new JLabel(TPStrings.get("MENU_DAY_SPLIT")), BorderLayout.NORTH);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setVisibleRowCount(10);
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The first click of a double click selects the row, so onOK sees it.
				if (e.getClickCount() == 2) {
					onOK();
				}
			}
		});
		contentPane.add(new JScrollPane(list), BorderLayout.CENTER);

		buttonOK = new JButton("OK");
		buttonCancel = new JButton("Abbrechen");
		contentPane.add(DialogButtons.create(this, contentPane, this::onCancel, buttonOK, buttonCancel), BorderLayout.SOUTH);
		setContentPane(contentPane);

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> onCancel());
	}

	public void setPossibleLandmarks(List<TourItem> items) {
		model.clear();
		for (TourItem item : items) {
			model.addElement(new Line(item));
		}
		// The first item is preselected so OK works at once; with an empty list OK does nothing.
		if (!model.isEmpty()) {
			list.setSelectedIndex(0);
		}
	}

	public void centerWindow() {
		setLocationRelativeTo(getOwner());
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public TourItem getSelectedItem() {
		return selectedItem;
	}

	private void onOK() {
		Line line = list.getSelectedValue();
		// With no selection the dialog stays open.
		if (line == null) {
			return;
		}
		selectedItem = line.item;
		cancelled = false;
		dispose();
	}

	private void onCancel() {
		cancelled = true;
		// Cleared so getSelectedItem gives null after a cancel.
		selectedItem = null;
		dispose();
	}
}
