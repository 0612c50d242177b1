package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.common.map.Landmark;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Asks for a corrected value of an object (e.g. a place's height) and a comment.
 */
public class FeedbackDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final String objType;
	private final String mode;
	private final Landmark mark;

	public boolean bOK;
	public double newVal;
	public String sComment;

	public FeedbackDialog(JFrame owner, String objType, String mode, Landmark mark) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
