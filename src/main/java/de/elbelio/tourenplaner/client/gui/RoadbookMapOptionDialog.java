package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.layer.PrintSectionsLayer;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.tools.TourOutput;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Options of the roadbook map parts: number and lengths of the sections, picture size, page
 * orientation. While the dialog is open the sections are shown on the tile map
 * ({@link PrintSectionsLayer}).
 * <p>
 * The split settings of a day are stored as {@code "<km>;<km>;...|<width>|<height>|<orientation>"}.
 */
public class RoadbookMapOptionDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final DecimalFormat KM = new DecimalFormat("0.0#", DecimalFormatSymbols.getInstance(Locale.ROOT));

	private final Day day;
	private final Tour tour;

	public boolean cancelled = true;
	public int countSplits;
	/** Length of each section in km. */
	public double[] splitLengths;
	public int iWidth;
	public int iHeight;
	public int pageorientation;

	/** Length of the day or of all days of the tour in km. */
	private final double totalKm;

	JSpinner spnCount;
	JTextField txtLengths;
	JTextField txtWidth;
	JTextField txtHeight;
	JComboBox<String> cmbOrientation;
	JLabel lblError;
	JButton buttonOK;
	JButton buttonCancel;

	/** The map showing the sections, null without a tile map. */
	private GMMapPanel previewPanel;
	/** Set while the dialog is shown: only then the sections are on the map. */
	private boolean previewOn = false;

	public RoadbookMapOptionDialog(JFrame owner, Day day, Tour tour) {
		super(owner, true);
		this.day = day;
		this.tour = tour;
		setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));

		double km = 0;
		for (Day d : day != null ? List.of(day) : tour.getDays()) {
			km += d.getLength();
		}
		totalKm = km;

		JPanel contentPane = new JPanel(new BorderLayout(5, 5));
		contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel fields = new JPanel(new GridLayout(6, 2, 5, 5));
		fields.add(new JLabel("Gesamtlänge:"));
		fields.add(new JLabel(KM.format(totalKm) + " km"));
		spnCount = new JSpinner(new SpinnerNumberModel(1, 1, null, 1));
		fields.add(new JLabel("Anzahl Abschnitte:"));
		fields.add(spnCount);
		txtLengths = new JTextField(20);
		txtLengths.setToolTipText("Länge jedes Abschnitts in km, getrennt durch ;");
		fields.add(new JLabel("Abschnitte (km):"));
		fields.add(txtLengths);
		txtWidth = new JTextField("800", 6);
		fields.add(new JLabel("Breite (Pixel):"));
		fields.add(txtWidth);
		txtHeight = new JTextField("1100", 6);
		fields.add(new JLabel("Höhe (Pixel):"));
		fields.add(txtHeight);
		// index = stored value: 0 auto, 1 portrait, 2 landscape
		cmbOrientation = new JComboBox<>(new String[] { TPStrings.get("MENU_OPTION_PRINT_PAGEFORMAT_AUTO"),
				TPStrings.get("MENU_OPTION_PRINT_PAGEFORMAT_PORTRAIT"), TPStrings.get("MENU_OPTION_PRINT_PAGEFORMAT_LANDSCAPE") });
		int orientation = (int) UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.getLong();
		cmbOrientation.setSelectedIndex(orientation >= 0 && orientation <= 2 ? orientation : 0);
		fields.add(new JLabel(TPStrings.get("MENU_OPTION_PRINT_PAGEFORMAT")));
		fields.add(cmbOrientation);
		contentPane.add(fields, BorderLayout.CENTER);

		lblError = new JLabel(" ");
		buttonOK = new JButton("OK");
		buttonCancel = new JButton("Abbrechen");
		contentPane.add(DialogButtons.withMessage(lblError,
				DialogButtons.create(this, contentPane, this::onCancel, buttonOK, buttonCancel)), BorderLayout.SOUTH);
		setContentPane(contentPane);

		setEqualLengths(1);
		// a new count splits the route into equal parts
		spnCount.addChangeListener(e -> setEqualLengths((Integer) spnCount.getValue()));
		txtLengths.getDocument().addDocumentListener(QDSwing.TextChangeListener.of(this::updatePreview));

		buttonOK.addActionListener(e -> onOK());
		buttonCancel.addActionListener(e -> onCancel());
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				previewOn = false;
				showPreview(null);
			}
		});

		pack();
	}

	/** Presets the dialog from the stored split settings of the day or tour. */
	public void initFromDaySplitSettings(String splitSettings) {
		if (splitSettings == null || splitSettings.trim().isEmpty()) {
			return;
		}
		String[] parts = splitSettings.split("\\|");
		double[] lengths = parseLengths(parts[0]);
		if (lengths != null) {
			spnCount.setValue(lengths.length);
			txtLengths.setText(formatLengths(lengths));
		}
		if (parts.length >= 4) {
			txtWidth.setText(parts[1].trim());
			txtHeight.setText(parts[2].trim());
			try {
				int orientation = Integer.parseInt(parts[3].trim());
				if (orientation >= 0 && orientation <= 2) {
					cmbOrientation.setSelectedIndex(orientation);
				}
			} catch (NumberFormatException e) {
				// gespeicherte Ausrichtung unlesbar: Voreinstellung bleibt
			}
		}
	}

	/** Centres on the main window. */
	public void center() {
		setLocationRelativeTo(getOwner());
	}

	/** Shows the sections on the map once the dialog is on screen. */
	@Override
	public void setVisible(boolean b) {
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		if (b && tpa != null) {
			// the sections go on the tile map the user looks at, else on the main tile map
			IMapPanelInterface active = tpa.getActiveMapPanel();
			previewPanel = active instanceof GMMapPanel ? (GMMapPanel) active : tpa.getGMMappanel();
			previewOn = true;
			updatePreview();
		}
		super.setVisible(b);
	}

	private void onOK() {
		double[] lengths = parseLengths(txtLengths.getText());
		Integer width = ImageSizeDialog.parseSize(txtWidth.getText());
		Integer height = ImageSizeDialog.parseSize(txtHeight.getText());
		if (lengths == null) {
			lblError.setText("Abschnitte: Längen über 0 km, getrennt durch ;");
			return;
		}
		if (width == null || height == null) {
			lblError.setText("Breite und Höhe: ganze Zahl in Pixel");
			return;
		}
		splitLengths = lengths;
		countSplits = lengths.length;
		iWidth = width;
		iHeight = height;
		pageorientation = cmbOrientation.getSelectedIndex();
		if (day != null) {
			day.setSplitSettings(formatLengths(lengths) + "|" + width + "|" + height + "|" + pageorientation);
		}
		cancelled = false;
		dispose();
	}

	private void onCancel() {
		cancelled = true;
		dispose();
	}

	private void setEqualLengths(int count) {
		double[] lengths = new double[count];
		for (int i = 0; i < count; i++) {
			lengths[i] = Math.max(0.1, Math.ceil(totalKm / count * 10d) / 10d);
		}
		String text = formatLengths(lengths);
		if (!text.equals(txtLengths.getText())) {
			txtLengths.setText(text);
		}
	}

	/** The lengths of "25;30,5;40", or null unless there are 1 or more numbers above 0. */
	static double[] parseLengths(String text) {
		String[] parts = text.trim().split(";");
		if (parts.length < 1) {
			return null;
		}
		double[] lengths = new double[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				lengths[i] = Double.parseDouble(parts[i].trim().replace(',', '.'));
				if (!(lengths[i] > 0)) {
					return null;
				}
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return lengths;
	}

	private static String formatLengths(double[] lengths) {
		StringBuilder sb = new StringBuilder();
		for (double l : lengths) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(KM.format(l));
		}
		return sb.toString();
	}

	/** Puts the sections of the current lengths on the map, as the export cuts them. */
	private void updatePreview() {
		if (!previewOn) {
			return;
		}
		double[] lengths = parseLengths(txtLengths.getText());
		showPreview(lengths == null ? null : TourOutput.sections(tour, day, lengths));
	}

	private void showPreview(List<Extent> sections) {
		if (previewPanel == null) {
			return;
		}
		PrintSectionsLayer layer = (PrintSectionsLayer) previewPanel.getLayer("PRINTSECTION");
		layer.setSections(sections);
		layer.setActive(sections != null);
		previewPanel.repaintMap();
	}
}
