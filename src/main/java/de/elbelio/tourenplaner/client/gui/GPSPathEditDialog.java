/*
 * Non-modal editor over the application's imported GPS data. The list shows one row per track in
 * the order of getImportedPaths, and its row indexes are used directly as indexes into that list.
 * Selecting a row makes that track the selected path and loads its save flag. Each checkbox change
 * runs apply, which writes the flags into the ImportedData, records unticked tracks in excluded
 * and repaints the active map panel. The static currentinstance links the open dialog to
 * saveCurrentWork and to function keys, and dispose removes that link.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Nicht-modaler Editor fuer importierte GPS-Tracks (Auswahl, Sichtbarkeit, Autor).
 * <p>
 * Der gewaehlte Track wird rot gezeichnet; Tracks ohne Haken bei "speichern" entfernt
 * saveCurrentWork vor dem Speichern. F11 waehlt den naechsten Track.
 */
public class GPSPathEditDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	/**
	 * der offene Dialog, null wenn keiner offen ist
	 */
	public static GPSPathEditDialog currentinstance = null;

	/**
	 * Fensterposition des zuletzt geschlossenen Dialogs
	 */
	private static Point lastPosition = null;

	private final ImportedData importeddata;

	/**
	 * Tracks, die nicht gespeichert werden sollen
	 */
	private final Set<ImportedPath> excluded = new HashSet<ImportedPath>();

	private final JList<String> list;

	private final JCheckBox cbVisible;

	private final JCheckBox cbUpTo;

	private final JCheckBox cbSuppress;

	private final JCheckBox cbSave;

	private final JComboBox<String> cbAuthor;

	/**
	 * Raised while onSelect sets cbSave from the stored flag, so apply ignores any call made
	 * during that change.
	 */
	private boolean updating = false;

	public GPSPathEditDialog(JFrame owner) {
		super(owner, false);
		importeddata = TourenplanerApp.getApplicationInstance().importeddata;
		List<ImportedPath> paths = paths();
		DefaultListModel<String> model = new DefaultListModel<String>();
		for (int i = 0; i < paths.size(); i++) {
			// Rows read like "Track 3 (120)": a one-based number followed by the track's point
			// count.
			model.addElement("Track " + (i + 1) + " (" + paths.get(i).getPath().getPoints().size() + ")");
		}
		list = new JList<String>(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setVisibleRowCount(10);
		cbVisible = new JCheckBox(TPStrings.get("DLG_GPSEDIT_VISIBLE"), importeddata == null || importeddata.isVisible());
		cbUpTo = new JCheckBox(TPStrings.get("DLG_GPSEDIT_UPTO"), importeddata != null && importeddata.getVisibleUpTo() != -1);
		cbSuppress = new JCheckBox(TPStrings.get("DLG_GPSEDIT_SUPPRESS"), importeddata != null && importeddata.isSuppressPath());
		cbSave = new JCheckBox(TPStrings.get("DLG_GPSEDIT_SAVEPATH"), true);
		cbAuthor = new JComboBox<String>();
		cbAuthor.addItem("");
		HashMap<String, String> authors = TourenplanerApp.getApplicationInstance().getAuthorNames();
		if (authors != null) {
			for (String author : new TreeSet<String>(authors.keySet())) {
				cbAuthor.addItem(author);
			}
		}

		list.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				onSelect();
			}
		});
		cbVisible.addActionListener(e -> apply());
		cbUpTo.addActionListener(e -> apply());
		cbSuppress.addActionListener(e -> apply());
		cbSave.addActionListener(e -> apply());

		JPanel options = new JPanel(new GridLayout(0, 1));
		options.add(cbVisible);
		options.add(cbUpTo);
		options.add(cbSuppress);
		options.add(cbSave);
		options.add(cbAuthor);
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		content.add(new JScrollPane(list), BorderLayout.CENTER);
		content.add(options, BorderLayout.SOUTH);
		setContentPane(content);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		if (lastPosition != null) {
			setLocation(lastPosition);
		} else {
			setLocationRelativeTo(owner);
		}
		// Selecting the stored track fires the selection listener, so onSelect and apply already
		// run here and write the box states back.
		if (importeddata != null && importeddata.getSelectedPath() != null) {
			list.setSelectedIndex(paths.indexOf(importeddata.getSelectedPath()));
		}
		// Set last. A dialog opened while another is open replaces it as currentinstance.
		currentinstance = this;
	}

	private List<ImportedPath> paths() {
		if (importeddata == null || importeddata.getImportedPaths() == null) {
			return new ArrayList<ImportedPath>();
		}
		return importeddata.getImportedPaths();
	}

	private void onSelect() {
		int idx = list.getSelectedIndex();
		if (idx < 0 || importeddata == null) {
			return;
		}
		ImportedPath selected = paths().get(idx);
		importeddata.setSelectedPath(selected);
		updating = true;
		// A track starts with save ticked unless it was unticked earlier in this dialog.
		cbSave.setSelected(!excluded.contains(selected));
		updating = false;
		apply();
	}

	/**
	 * uebernimmt die Schalter in die importierten Daten und zeichnet die Karte neu
	 */
	private void apply() {
		if (updating || importeddata == null) {
			return;
		}
		importeddata.setVisible(cbVisible.isSelected());
		int idx = list.getSelectedIndex();
		// The limit is the one-based position of the selected track, so the third row (index 2)
		// gives 3. -1 means no limit, which also applies when nothing is selected.
		importeddata.setVisibleUpTo(cbUpTo.isSelected() && idx >= 0 ? idx + 1 : -1);
		importeddata.setSuppressPath(cbSuppress.isSelected());
		ImportedPath selected = importeddata.getSelectedPath();
		if (selected != null) {
			if (cbSave.isSelected()) {
				excluded.remove(selected);
			} else {
				excluded.add(selected);
			}
		}
		IMapPanelInterface panel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
		if (panel != null) {
			panel.repaintMap();
		}
	}

	/**
	 * @param key
	 *            "F1".."F12"
	 * @return true, wenn der Dialog die Taste verarbeitet hat
	 */
	public boolean executeFunctionKey(String key) {
		if (!"F11".equals(key) || list.getModel().getSize() == 0) {
			return false;
		}
		// Moves to the next row and wraps around. With 3 tracks, row 2 goes to 0, and with nothing
		// selected, index -1 becomes 0.
		list.setSelectedIndex((list.getSelectedIndex() + 1) % list.getModel().getSize());
		list.ensureIndexIsVisible(list.getSelectedIndex());
		return true;
	}

	/**
	 * merkt sich die Fensterposition
	 */
	public void saveCurrentPosition() {
		lastPosition = getLocation();
	}

	/**
	 * @return gewaehlter Autor, null wenn keiner gewaehlt ist
	 */
	public String getSelectedAuthor() {
		String author = (String) cbAuthor.getSelectedItem();
		// The empty first item stands for no author.
		return author == null || author.isEmpty() ? null : author;
	}

	/**
	 * Schreibt die Aenderungen des Dialogs in die importierten Daten zurueck: die nicht zu
	 * speichernden Tracks werden entfernt, die uebrigen bekommen den Autor.
	 */
	public static void saveCurrentWork(ImportedData importeddata, String author, boolean bSave) {
		if (importeddata == null || importeddata.getImportedPaths() == null) {
			return;
		}
		List<ImportedPath> paths = importeddata.getImportedPaths();
		// Excluded tracks are removed only when saving, and only if the open dialog edits this
		// same data object.
		if (bSave && currentinstance != null && currentinstance.importeddata == importeddata) {
			paths.removeAll(currentinstance.excluded);
			// The limit is cleared because it is a position, and positions shift once tracks are
			// removed.
			importeddata.setVisibleUpTo(-1);
			if (!paths.contains(importeddata.getSelectedPath())) {
				importeddata.setSelectedPath(null);
			}
		}
		// The author goes to every remaining track, even when bSave is false or no dialog is open;
		// null leaves the authors unchanged.
		if (author != null) {
			for (ImportedPath path : paths) {
				path.getPath().setAuthor(author);
			}
		}
	}

	@Override
	public void dispose() {
		// Clears the link only when it points here, so a newer dialog stays registered.
		if (currentinstance == this) {
			currentinstance = null;
		}
		super.dispose();
	}
}
