package de.elbelio.tourenplaner.client.gui;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Asks for the size of a picture in pixels.
 */
public class ImageSizeDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public boolean isCancelled = true;
	public int iWidth;
	public int iHeight;

	public ImageSizeDialog(JFrame owner) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
