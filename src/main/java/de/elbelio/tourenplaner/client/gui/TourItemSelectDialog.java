package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.tour.TourItem;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Auswahl eines von mehreren Tourpunkten (z.B. Teilungspunkt eines Tages).
 */
public class TourItemSelectDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private boolean cancelled = true;
	private TourItem selectedItem;

	public TourItemSelectDialog(JFrame owner) {
		throw new UnsupportedOperationException("TODO area 7");
	}

	public void setPossibleLandmarks(List<TourItem> items) {
		throw new UnsupportedOperationException("TODO area 7");
	}

	public void centerWindow() {
		throw new UnsupportedOperationException("TODO area 7");
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public TourItem getSelectedItem() {
		return selectedItem;
	}
}
