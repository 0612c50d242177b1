/*
 * Modal dialog that edits the map and theme file lists of a MapsForgeConfig. Both lists are copied
 * into list models at construction, changed only there by the add and remove buttons, and on OK
 * written back to the config and stored in UserSettings, after which onChanged runs. Cancel closes
 * and leaves the config as it was.
 */
package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DialogButtons;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Edits the Mapsforge configuration (local .map files and own render theme files); onChanged runs
 * after a change (the caller rebuilds the menu, whose theme items come from the theme files).
 */
public class MapsforgeSettingsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final MapsForgeConfig config;
	/**
	 * May be null; onOK then skips the callback.
	 */
	private final Runnable onChanged;

	/**
	 * Working copies shown in the lists; the config itself changes only in onOK.
	 */
	final DefaultListModel<File> mapFiles = new DefaultListModel<>();
	final DefaultListModel<File> themeFiles = new DefaultListModel<>();
	JButton buttonOK;
	JButton buttonCancel;

	public MapsforgeSettingsDialog(JFrame owner, MapsForgeConfig config, Runnable onChanged) {
		super(owner, true);
		this.config = config;
		this.onChanged = onChanged;
		setTitle(TPStrings.get("MENU_VIEW_MAPSFORGE_CONFIGURE"));

		for (File file : config.getMapFiles()) {
			mapFiles.addElement(file);
		}
		for (File file : config.getThemeFiles()) {
			themeFiles.addElement(file);
		}
		JPanel lists = new JPanel(new GridLayout(2, 1, 5, 5));
		lists.add(filePanel("Kartendateien (.map)", mapFiles, "map"));
		lists.add(filePanel("Eigene Themes (.xml)", themeFiles, "xml"));

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(lists, BorderLayout.CENTER);
		buttonOK = new JButton("OK");
		buttonCancel = new JButton("Abbrechen");
		contentPane.add(DialogButtons.create(this, contentPane, this::dispose, buttonOK, buttonCancel), BorderLayout.SOUTH);
		setContentPane(contentPane);

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> dispose());
		pack();
		setLocationRelativeTo(owner);
	}

	/** A titled list of files with buttons to add (chooser for the extension) and remove. */
	private JPanel filePanel(String title, DefaultListModel<File> model, String extension) {
		JList<File> list = new JList<>(model);
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(450, 100));
		JButton add = new JButton("Hinzufügen...");
		add.addActionListener(e -> {
			JFileChooser fc = new JFileChooser();
			fc.setMultiSelectionEnabled(true);
			// Shows only files with the given extension, e.g. "map"; the panel title doubles as
			// the filter description.
			fc.setFileFilter(new FileNameExtensionFilter(title, extension));
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				for (File file : fc.getSelectedFiles()) {
					// Skips files already listed, so adding the same file twice keeps one entry.
					if (!model.contains(file)) {
						model.addElement(file);
					}
				}
			}
		});
		JButton remove = new JButton("Entfernen");
		remove.addActionListener(e -> {
			// Removes every selected file; with nothing selected nothing happens.
			for (File file : list.getSelectedValuesList()) {
				model.removeElement(file);
			}
		});
		JPanel buttons = new JPanel(new GridLayout(0, 1, 5, 5));
		buttons.add(add);
		buttons.add(remove);
		JPanel east = new JPanel(new BorderLayout());
		east.add(buttons, BorderLayout.NORTH);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createTitledBorder(title));
		panel.add(scroll, BorderLayout.CENTER);
		panel.add(east, BorderLayout.EAST);
		return panel;
	}

	private void onOK() {
		config.setMapFiles(toList(mapFiles));
		config.setThemeFiles(toList(themeFiles));
		// Config lists are set and stored before the dialog closes and before onChanged runs, so
		// the callback sees the new lists.
		config.store(UserSettings.getInstance());
		dispose();
		if (onChanged != null) {
			onChanged.run();
		}
	}

	private static List<File> toList(DefaultListModel<File> model) {
		List<File> files = new ArrayList<>();
		// Copies in display order: the config's former order with added files at the end.
		for (int i = 0; i < model.getSize(); i++) {
			files.add(model.get(i));
		}
		return files;
	}
}
