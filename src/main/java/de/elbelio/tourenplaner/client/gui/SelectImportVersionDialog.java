/*
 * Fills two combos with the import versions from the engine and preselects the range stored in the
 * user settings. On apply, the chosen range is written to the settings, then to the draw settings,
 * and the active map is repainted. Without validate, the "from" combo is disabled, a minimum of 0
 * is used for the order check, and neither stored minimum is changed.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.ImportVersion;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Picks the range of import versions whose paths are highlighted (DrawSettings marks,
 * key_VIEW_HIGHLIGHTPATHS_MIN/MAX). With validate (highlight mode 8) the versions from..to are
 * marked, otherwise (mode 9) all versions up to the chosen one, so only "to" is asked.
 * Non-modal: each "apply" repaints the map.
 */
public class SelectImportVersionDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Decides whether the "from" combo takes part: it is enabled, read, checked and stored only
	 * when this is true.
	 */
	private final boolean validate;

	/** One entry of the combos. */
	static class Entry {
		/**
		 * Compared with the stored setting in select and written back on apply.
		 */
		final int id;
		final String text;

		Entry(int id, String text) {
			this.id = id;
			this.text = text;
		}

		@Override
		public String toString() {
			// Gives the combo its displayed text, for example "7 - date - author".
			return text;
		}
	}

	/**
	 * Both combos hold the same Entry objects in the same order.
	 */
	final JComboBox<Entry> cmbMin = new JComboBox<>();
	final JComboBox<Entry> cmbMax = new JComboBox<>();
	JLabel lblError;
	JButton buttonApply;
	JButton buttonClose;

	public SelectImportVersionDialog(JFrame owner, boolean validate) {
		super(owner, false);
		this.validate = validate;
		setTitle(TPStrings.get("MENU_VIEW_HIGHLIGHT_PATH_IMPORTVERSION"));

		// Without an engine or a version list the combos stay empty, and onApply then returns at
		// once.
		List<ImportVersion> versions = TourenplanerEngine.getInstance() == null ? null
				: TourenplanerEngine.getInstance().getImportVersionList();
		if (versions != null) {
			for (ImportVersion v : versions) {
				Entry entry = new Entry(v.getId(), v.getId() + " - " + v.getDate() + " - " + v.getAuthor());
				cmbMin.addItem(entry);
				cmbMax.addItem(entry);
			}
		}
		UserSettings settings = UserSettings.getInstance();
		// A stored id that is not in the list leaves the combo on the item it selected when its
		// first entry was added.
		select(cmbMin, (int) settings.key_VIEW_HIGHLIGHTPATHS_MIN.getLong());
		select(cmbMax, (int) settings.key_VIEW_HIGHLIGHTPATHS_MAX.getLong());
		// When disabled, the combo still shows its preset but onApply ignores it.
		cmbMin.setEnabled(validate);

		JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
		fields.add(new JLabel(TPStrings.get("MENU_VIEW_HIGHLIGHT_PATH_IMPORTVERSION")));
		fields.add(cmbMin);
		fields.add(new JLabel(TPStrings.get("MENU_VIEW_HIGHLIGHT_PATH_IMPORTVERSION_TO")));
		fields.add(cmbMax);

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(fields, BorderLayout.CENTER);
		lblError = new JLabel(" ");
		lblError.setForeground(Color.RED);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonApply = new JButton("Übernehmen");
		buttonClose = new JButton("Schließen");
		buttons.add(buttonApply);
		buttons.add(buttonClose);
		JPanel south = new JPanel(new BorderLayout());
		south.add(lblError, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);
		contentPane.add(south, BorderLayout.SOUTH);
		setContentPane(contentPane);

		buttonApply.addActionListener(e -> onApply());
		buttonClose.addActionListener(e -> dispose());
		// Closing the window disposes it, the same as the close button.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Linear search by id that stops at the first match; with no match the selection is unchanged.
	 */
	private static void select(JComboBox<Entry> combo, int id) {
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (combo.getItemAt(i).id == id) {
				combo.setSelectedIndex(i);
				return;
			}
		}
	}

	/** Marks the chosen range; a "from" above "to" is refused. */
	private void onApply() {
		Entry min = (Entry) cmbMin.getSelectedItem();
		Entry max = (Entry) cmbMax.getSelectedItem();
		// Nothing selected (empty list) is ignored without a message.
		if (max == null || validate && min == null) {
			return;
		}
		// Example in validate mode: from 5 and to 3 gives 5 > 3, so the error is shown and nothing
		// is stored. Without validate, 0 passes for any non-negative id.
		int minId = validate ? min.id : 0;
		if (minId > max.id) {
			lblError.setText("\"von\" muss vor \"bis\" liegen");
			return;
		}
		// A single space rather than empty text keeps the label's height, so the layout does not
		// jump.
		lblError.setText(" ");
		UserSettings settings = UserSettings.getInstance();
		if (validate) {
			// The settings keep the range; the draw settings below make it visible at once.
			settings.key_VIEW_HIGHLIGHTPATHS_MIN.set(minId);
		}
		settings.key_VIEW_HIGHLIGHTPATHS_MAX.set(max.id);
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		// Without an application instance the range is stored but nothing is repainted.
		if (tpa != null) {
			if (validate) {
				tpa.uiState.drawsettings.setMarkMinImportedVersion(minId);
			}
			tpa.uiState.drawsettings.setMarkMaxImportedVersion(max.id);
			IMapPanelInterface panel = tpa.getActiveMapPanel();
			if (panel != null) {
				panel.repaintMap();
			}
		}
	}
}
