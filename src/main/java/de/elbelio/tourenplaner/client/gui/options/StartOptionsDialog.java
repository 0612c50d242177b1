/*
 * Modal dialog that shows the startup flags and update interval from UserSettings and writes them
 * back on OK; Cancel closes without storing. The interval setting is shown and stored as the index
 * into INTERVALS.
 */
package de.elbelio.tourenplaner.client.gui.options;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DialogButtons;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Startoptionen (STARTUP_*, UPDATE_INTERVAL).
 */
public class StartOptionsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Index = value of key_UPDATE_INTERVAL; the last entry stands for every other value (never). */
	static final String[] INTERVALS = { "bei jedem Start", "täglich", "wöchentlich", "monatlich", "nie" };

	JCheckBox chkLoadLastRegions;
	JCheckBox chkShowLastExtent;
	JCheckBox chkTipOfDay;
	JComboBox<String> cmbInterval;
	JButton buttonOK;
	JButton buttonCancel;

	public StartOptionsDialog(JFrame owner) {
		super(owner, true);
		setTitle(TPStrings.get("MENU_OPTION_START"));
		UserSettings settings = UserSettings.getInstance();

		chkLoadLastRegions = new JCheckBox("Zuletzt geladene Regionen laden", settings.key_STARTUP_LOADLASTREGIONS.getBoolean());
		chkShowLastExtent = new JCheckBox("Letzten Kartenausschnitt zeigen", settings.key_STARTUP_SHOWLASTEXTENT.getBoolean());
		chkTipOfDay = new JCheckBox(TPStrings.get("MENU_HELP_TIPFODAY"), settings.key_STARTUP_TIPOFDAY.getBoolean());
		cmbInterval = new JComboBox<>(INTERVALS);
		long interval = settings.key_UPDATE_INTERVAL.getLong();
		// Values 0 to 3 select their own entry; any other value, e.g. -1 or 7, selects the last
		// entry "nie".
		cmbInterval.setSelectedIndex(interval >= 0 && interval < INTERVALS.length - 1 ? (int) interval : INTERVALS.length - 1);

		JPanel fields = new JPanel(new GridLayout(0, 1, 5, 5));
		fields.add(chkLoadLastRegions);
		fields.add(chkShowLastExtent);
		fields.add(chkTipOfDay);
		JPanel update = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		update.add(new JLabel("Nach neuen Daten suchen: "));
		update.add(cmbInterval);
		fields.add(update);

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(fields, BorderLayout.CENTER);
		buttonOK = new JButton("OK");
		buttonCancel = new JButton("Abbrechen");
		contentPane.add(DialogButtons.create(this, contentPane, this::dispose, buttonOK, buttonCancel), BorderLayout.SOUTH);
		setContentPane(contentPane);

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> dispose());
		pack();
		setLocationRelativeTo(owner);
	}

	private void onOK() {
		UserSettings settings = UserSettings.getInstance();
		settings.key_STARTUP_LOADLASTREGIONS.set(chkLoadLastRegions.isSelected());
		settings.key_STARTUP_SHOWLASTEXTENT.set(chkShowLastExtent.isSelected());
		settings.key_STARTUP_TIPOFDAY.set(chkTipOfDay.isSelected());
		// Stores the index, so a former value of 7, shown as "nie", is saved as 4.
		settings.key_UPDATE_INTERVAL.set(cmbInterval.getSelectedIndex());
		dispose();
	}
}
