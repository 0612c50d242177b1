package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Options of the roadbook map parts: number and lengths of the sections, picture size, page
 * orientation.
 */
public class RoadbookMapOptionDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final Day day;
	private final Tour tour;

	public boolean cancelled = true;
	public int countSplits;
	/** Length of each section in km. */
	public double[] splitLengths;
	public int iWidth;
	public int iHeight;
	public int pageorientation;

	public RoadbookMapOptionDialog(JFrame owner, Day day, Tour tour) {
		throw new UnsupportedOperationException("TODO area 7");
	}

	/** Presets the dialog from the stored split settings of the day or tour. */
	public void initFromDaySplitSettings(String splitSettings) {
		throw new UnsupportedOperationException("TODO area 7");
	}

	public void center() {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
