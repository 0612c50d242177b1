/*
 * Builds a modal dialog that lists each gradient class of the height profile as a coloured swatch
 * beside a range text. Each class is drawn by passing one gradient from inside that class to
 * ProfilePanel.getGradientColor. The limits in UP and DOWN must therefore match the thresholds in
 * that method, or a swatch will show a neighbouring colour. Downhill rows appear only when the
 * downhill setting is on, and it is read once, when the dialog is built.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.UserSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Legende der Steigungsfarben des Hoehenprofils (trotz des Namens ein Dialog). The colours are
 * those of {@link ProfilePanel#getGradientColor}; downhill classes only when the profile shows
 * them (key_PROFILE_SHOWGRADIENTDOWN).
 */
public class LegendPanel extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Class limits in % as ProfilePanel colours them. */
	private static final int[] UP = { 2, 4, 6, 8, 10, 12 };
	/**
	 * Downhill limits are stored as positive magnitudes and negated before the colour lookup.
	 */
	private static final int[] DOWN = { 2, 5, 8 };

	public LegendPanel(JFrame owner) {
		super(owner, true);
		setTitle(TPStrings.get("LABEL_PROFILE"));

		JPanel rows = new JPanel(new GridLayout(0, 1, 2, 2));
		// Runs UP.length + 1 times: one open class below the first limit, one per interval and one
		// open class at the top. For example, i=0 gives gradient 0 and "unter 2 %", i=3 gives 6
		// and "6 bis 8 %", and i=6 gives 12 and "ab 12 %".
		for (int i = 0; i <= UP.length; i++) {
			double gradient = i == 0 ? 0 : UP[i - 1];
			String text = i == 0 ? "unter " + UP[0] + " %" : i == UP.length ? "ab " + UP[i - 1] + " %" : UP[i - 1] + " bis " + UP[i] + " %";
			rows.add(row(ProfilePanel.getGradientColor(gradient, false), text));
		}
		if (UserSettings.getInstance().key_PROFILE_SHOWGRADIENTDOWN.getBoolean()) {
			for (int i = 0; i <= DOWN.length; i++) {
				// The first class uses -1 so that it lands in the below-2 % band. The others use
				// the negated lower limit, which falls in its own band because getGradientColor
				// compares with strict less-than: -5 gives magnitude 5, which skips "< 5" and
				// matches "< 8".
				double gradient = i == 0 ? -1 : -DOWN[i - 1];
				String text = i == 0 ? "Gefälle unter " + DOWN[0] + " %" : i == DOWN.length ? "Gefälle ab " + DOWN[i - 1] + " %"
						: "Gefälle " + DOWN[i - 1] + " bis " + DOWN[i] + " %";
				rows.add(row(ProfilePanel.getGradientColor(gradient, true), text));
			}
		}

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPane.add(new JLabel(TPStrings.get("COMMON_GRAD")), BorderLayout.NORTH);
		contentPane.add(rows, BorderLayout.CENTER);
		JButton buttonOK = new JButton("OK");
		buttonOK.addActionListener(e -> dispose());
		contentPane.add(DialogButtons.create(this, contentPane, this::dispose, buttonOK), BorderLayout.SOUTH);
		setContentPane(contentPane);
		pack();
		setLocationRelativeTo(owner);
	}

	private static JPanel row(Color color, String text) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		JLabel swatch = new JLabel();
		// Without setOpaque a JLabel does not paint its background, so the swatch would stay
		// empty.
		swatch.setOpaque(true);
		swatch.setBackground(color);
		swatch.setPreferredSize(new Dimension(40, 16));
		swatch.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		row.add(swatch);
		row.add(new JLabel(text));
		return row;
	}
}
