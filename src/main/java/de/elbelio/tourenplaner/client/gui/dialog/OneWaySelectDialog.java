/*
 * Dialog that lets the user pick a path's one-way direction from three radio buttons and returns
 * the choice in bOK and newVal. The constructor preselects the path's current value. OK copies the
 * selected index into newVal; Cancel leaves newVal as it was. The caller can place the dialog with
 * center() and reads the public fields once the modal dialog has closed.
 */
package de.elbelio.tourenplaner.client.gui.dialog;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.gui.DialogButtons;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path2;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Einbahnstrasse eines Weges waehlen: 0 keine, 1 Start nach Ende, 2 Ende nach Start.
 */
public class OneWaySelectDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final TourenplanerApp tpa;
	private final Path2 path;

	public boolean bOK;
	public short newVal;

	/** Index = value: 0 none, 1 start to end, 2 end to start. */
	final JRadioButton[] options = new JRadioButton[3];
	JButton buttonOK;
	JButton buttonCancel;

	public OneWaySelectDialog(TourenplanerApp tpa, Path2 path) {
		super(TourenplanerApp.getMainWnd(), true);
		this.tpa = tpa;
		this.path = path;
		setTitle(TPStrings.get("PATH_MARK_ONEWAY"));

		// An endpoint is labelled by its landmark's name, or by its ID when there is no landmark,
		// so an option can read "12 → 47".
		String start = name(path.getStartPoint(), path.getStartID());
		String end = name(path.getEndPoint(), path.getEndID());
		options[0] = new JRadioButton("keine Einbahnstraße");
		options[1] = new JRadioButton(start + " → " + end);
		options[2] = new JRadioButton(end + " → " + start);
		ButtonGroup group = new ButtonGroup();
		JPanel choices = new JPanel(new GridLayout(0, 1, 2, 2));
		for (JRadioButton option : options) {
			group.add(option);
			choices.add(option);
		}
		short current = path.getOneWay();
		// A stored value outside 0..2 falls back to "none". One button starts selected and all
		// share a ButtonGroup, so OK always finds a selection.
		options[current >= 0 && current <= 2 ? current : 0].setSelected(true);

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(new JLabel("Weg " + path.getId() + ", befahrbar nur in Richtung:"), BorderLayout.NORTH);
		contentPane.add(choices, BorderLayout.CENTER);
		buttonOK = new JButton("OK");
		buttonCancel = new JButton("Abbrechen");
		contentPane.add(DialogButtons.create(this, contentPane, this::onCancel, buttonOK, buttonCancel), BorderLayout.SOUTH);
		setContentPane(contentPane);

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> onCancel());
	}

	public void center() {
		setLocationRelativeTo(getOwner());
	}

	private static String name(Landmark mark, long id) {
		return mark == null ? String.valueOf(id) : mark.getNameOrID();
	}

	private void onOK() {
		// The array index is the value, so selecting the second button gives newVal 1.
		for (short i = 0; i < options.length; i++) {
			if (options[i].isSelected()) {
				newVal = i;
			}
		}
		bOK = true;
		dispose();
	}

	private void onCancel() {
		// bOK false tells the caller to ignore newVal.
		bOK = false;
		dispose();
	}
}
