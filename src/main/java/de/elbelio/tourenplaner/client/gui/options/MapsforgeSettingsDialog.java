package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Edits the Mapsforge configuration; onChanged runs after a change (the caller rebuilds the menu).
 */
public class MapsforgeSettingsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final MapsForgeConfig config;
	private final Runnable onChanged;

	public MapsforgeSettingsDialog(JFrame owner, MapsForgeConfig config, Runnable onChanged) {
		throw new UnsupportedOperationException("TODO area 7");
	}
}
