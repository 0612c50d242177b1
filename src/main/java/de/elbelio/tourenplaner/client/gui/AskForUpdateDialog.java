package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.data.FileDataSource;

import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Lists the data files that need an update (name, size, region) with their total size and asks
 * whether to download them.
 */
public class AskForUpdateDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** true when the user accepted the update. */
	public boolean doUpdate;

	public AskForUpdateDialog(JFrame owner, List<FileDataSource.QDFileInfo> files) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
