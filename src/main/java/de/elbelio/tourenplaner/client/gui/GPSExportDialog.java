/*
 * Modal dialog that asks for the name, start time, speed and waypoint reduction of an export. The
 * fields start from the user settings. OK checks the speed and the point count, writes both back
 * to the settings and fills cal; Cancel leaves isCancelled at its starting value, true. The result
 * is in isCancelled, cal and txtBezeichnung once the dialog has been shown and disposed.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.UserSettings;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;

/**
 * Options of a day export: name and start time; also the speed and the waypoint reduction the
 * export reads from the settings (key_GPS_EXPORT_*).
 */
public class GPSExportDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Speed limits in km/h and the smallest number of waypoints. */
	static final int MIN_SPEED = 1;
	static final int MAX_SPEED = 100;
	static final int MIN_POINTS = 10;

	/**
	 * Stays true unless onOK accepts the input, so any other way out counts as cancelled.
	 */
	public boolean isCancelled = true;
	/** Start time of the export. */
	public GregorianCalendar cal;
	/** Name of the export. */
	public JTextField txtBezeichnung;

	JSpinner spnStart;
	JTextField txtSpeed;
	JCheckBox chkReduce;
	JTextField txtCount;
	JLabel lblError;
	JButton buttonOK;
	JButton buttonCancel;

	public GPSExportDialog(JFrame owner, String title, boolean showBezeichnung) {
		super(owner, true);
		setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		UserSettings settings = UserSettings.getInstance();

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		// The name field is built even when it is hidden, so its text is then the passed title.
		txtBezeichnung = new JTextField(title, 25);
		if (showBezeichnung) {
			fields.add(new JLabel("Bezeichnung:"));
			fields.add(txtBezeichnung);
		}
		// start: today at the current full hour
		Calendar now = Calendar.getInstance();
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		// The date has no bounds, and the arrows step by one minute.
		spnStart = new JSpinner(new SpinnerDateModel(now.getTime(), null, null, Calendar.MINUTE));
		spnStart.setEditor(new JSpinner.DateEditor(spnStart, "dd.MM.yyyy HH:mm"));
		fields.add(new JLabel("Startzeit:"));
		fields.add(spnStart);
		txtSpeed = new JTextField(String.valueOf(settings.key_GPS_EXPORT_SPEED.getLong()), 5);
		fields.add(new JLabel("Geschwindigkeit (km/h):"));
		fields.add(txtSpeed);
		chkReduce = new JCheckBox("reduzieren auf max. Punkte:", settings.key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean());
		txtCount = new JTextField(String.valueOf(settings.key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong()), 5);
		// The count field is editable only while reduction is on, and this also holds at start.
		txtCount.setEnabled(chkReduce.isSelected());
		chkReduce.addActionListener(e -> txtCount.setEnabled(chkReduce.isSelected()));
		fields.add(chkReduce);
		fields.add(txtCount);
		contentPane.add(fields, BorderLayout.CENTER);

		lblError = new JLabel(" ");
		buttonOK = new JButton("OK");
		buttonCancel = new JButton("Abbrechen");
		contentPane.add(DialogButtons.withMessage(lblError,
				DialogButtons.create(this, contentPane, this::onCancel, buttonOK, buttonCancel)), BorderLayout.SOUTH);
		setContentPane(contentPane);

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> onCancel());
		pack();
		setLocationRelativeTo(owner);
	}

	/** Stores speed and reduction and takes the start time, unless a value is out of its limits. */
	private void onOK() {
		long speed;
		long count;
		try {
			speed = Long.parseLong(txtSpeed.getText().trim());
			// Without reduction the count is set to MIN_POINTS so the check below passes, and the
			// stored count is left as it was.
			count = chkReduce.isSelected() ? Long.parseLong(txtCount.getText().trim()) : MIN_POINTS;
		} catch (NumberFormatException e) {
			// A bad number in either field sets both values to -1. The speed message therefore
			// shows first, even when only the count was wrong.
			speed = -1;
			count = -1;
		}
		// For example, 120 fails with the speed message and keeps the dialog open, while 25
		// passes.
		if (speed < MIN_SPEED || speed > MAX_SPEED) {
			lblError.setText("Geschwindigkeit: " + MIN_SPEED + " bis " + MAX_SPEED + " km/h");
			return;
		}
		if (count < MIN_POINTS) {
			lblError.setText("mindestens " + MIN_POINTS + " Punkte");
			return;
		}
		UserSettings settings = UserSettings.getInstance();
		settings.key_GPS_EXPORT_SPEED.set(speed);
		settings.key_GPS_EXPORT_REDUCEWAYPOINTS.set(chkReduce.isSelected());
		if (chkReduce.isSelected()) {
			settings.key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.set(count);
		}
		// cal is set only here, so it stays null after a cancel.
		cal = new GregorianCalendar();
		cal.setTime((Date) spnStart.getValue());
		isCancelled = false;
		dispose();
	}

	private void onCancel() {
		isCancelled = true;
		dispose();
	}
}
