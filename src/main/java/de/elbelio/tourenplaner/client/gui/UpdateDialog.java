package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.data.FileDataSource;

import java.io.File;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Downloads the given data files into the data directory with progress, then records the update
 * (key_UPDATE_LAST, key_UPDATE_LASTSERIAL).
 */
public class UpdateDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final List<FileDataSource.QDFileInfo> files;

	/** The writable data directory, or null when there is none. */
	public static File getValidDataDirectory() {
		throw new UnsupportedOperationException("TODO area 7");
	}

	public UpdateDialog(JFrame owner, List<FileDataSource.QDFileInfo> files) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
