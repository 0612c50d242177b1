package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.tour.Tour;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Tab of the whole tour (LABEL_COMPLETE_TRIP): title, description, list of days and tour profile.
 */
public class TourPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final TourenplanerApp tpa;
	private Tour tour;

	public JTextField txtName;
	public JTextArea txtBeschreibung;

	public TourPanel(TourenplanerApp tpa, Tour tour) {
		throw new UnsupportedOperationException("TODO area 7");
	}

	public void setTour(Tour tour) {
		throw new UnsupportedOperationException("TODO area 7");
	}

	/** Brings the split panes of the panel into their stored positions. */
	public void synchronizeSplitPanes(boolean force) {
		throw new UnsupportedOperationException("TODO area 7");
	}

	public String getTabTitle() {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
