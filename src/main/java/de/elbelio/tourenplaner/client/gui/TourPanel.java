/*
 * Builds the tour tab from two split panes: the title and description fields next to the day list,
 * with the tour profile below them. setTour loads texts and profile from a tour and refills the
 * day list. synchronizeSplitPanes restores the dividers from fractions kept whenever the user
 * drags them. A double click on a day switches the application's tabbed pane to that day's tab.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Tab of the whole tour (LABEL_COMPLETE_TRIP): title, description, list of days and tour profile.
 */
public class TourPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Gives access to the application's tabbed pane for the double-click jump.
	 */
	private final TourenplanerApp tpa;
	private Tour tour;

	/**
	 * Public so others can read the edited texts; this class only fills them in setTour.
	 */
	public JTextField txtName;
	public JTextArea txtBeschreibung;

	/**
	 * Holds each day's selector item in tour order, so list index equals day index.
	 */
	private final DefaultListModel<Day.SelectorItem> daysModel = new DefaultListModel<>();
	private final JList<Day.SelectorItem> daysList = new JList<>(daysModel);
	/** Oben Info | Etappen, unten das Profil. */
	private final JSplitPane splitMain;
	private final JSplitPane splitTop;
	private final ProfilePanel profilePanel = new ProfilePanel();
	/** Stored divider positions as parts of the width/height; kept when the user drags them. */
	private double mainRatio = 0.4;
	private double topRatio = 0.5;

	public TourPanel(TourenplanerApp tpa, Tour tour) {
		super(new BorderLayout());
		this.tpa = tpa;

		txtName = new JTextField();
		txtBeschreibung = new JTextArea();
		txtBeschreibung.setLineWrap(true);
		txtBeschreibung.setWrapStyleWord(true);

		JPanel info = new JPanel(new BorderLayout(5, 5));
		info.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JPanel name = new JPanel(new BorderLayout(5, 5));
		name.add(new JLabel("Titel:"), BorderLayout.WEST);
		name.add(txtName, BorderLayout.CENTER);
		info.add(name, BorderLayout.NORTH);
		JPanel description = new JPanel(new BorderLayout(5, 5));
		description.add(new JLabel("Beschreibung:"), BorderLayout.NORTH);
		description.add(new JScrollPane(txtBeschreibung), BorderLayout.CENTER);
		info.add(description, BorderLayout.CENTER);

		JPanel days = new JPanel(new BorderLayout(5, 5));
		days.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		days.add(new JLabel(TPStrings.get("MENU_DAY_SELECT")), BorderLayout.NORTH);
		days.add(new JScrollPane(daysList), BorderLayout.CENTER);
		// Doppelklick auf eine Etappe wechselt auf ihren Tab (Tag n liegt auf Tab n + 2)
		daysList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int idx = daysList.getSelectedIndex();
				// Needs a selected row and an existing target tab; with 3 tabs only the first day
				// (0 + 2 < 3) can jump.
				if (e.getClickCount() == 2 && idx >= 0 && idx + 2 < tpa.tabbedPane.getTabCount()) {
					tpa.tabbedPane.setSelectedIndex(idx + 2);
				}
			}
		});

		splitTop = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, info, days);
		splitMain = new JSplitPane(JSplitPane.VERTICAL_SPLIT, splitTop, profilePanel);
		// remember positions the user drags to
		splitTop.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> {
			// Positions set while the pane is hidden or unsized are ignored, which also avoids
			// dividing by a width of 0.
			if (splitTop.getWidth() > 0 && splitTop.isShowing())
				topRatio = (double) splitTop.getDividerLocation() / splitTop.getWidth();
		});
		splitMain.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> {
			if (splitMain.getHeight() > 0 && splitMain.isShowing())
				mainRatio = (double) splitMain.getDividerLocation() / splitMain.getHeight();
		});
		add(splitMain, BorderLayout.CENTER);

		// Called last because it needs the text fields and profile panel already built.
		setTour(tour);
	}

	public void setTour(Tour tour) {
		this.tour = tour;
		// The tour must not be null; its title, description, profile and days are read directly.
		txtName.setText(tour.getTitle());
		txtBeschreibung.setText(tour.getDescription());
		profilePanel.setProfile(tour.getProfile(), tour);
		refreshDays();
		repaint();
	}

	/** Brings the split panes of the panel into their stored positions. */
	public void synchronizeSplitPanes(boolean force) {
		refreshDays();
		// the sizes are known only once the shown tab is laid out
		SwingUtilities.invokeLater(() -> {
			// Without force, the dividers are placed only while still unset (0 or below), so a
			// position the user chose stays.
			if (force || splitMain.getDividerLocation() <= 0) {
				splitMain.setDividerLocation(mainRatio);
				splitTop.setDividerLocation(topRatio);
			}
		});
	}

	public String getTabTitle() {
		return TPStrings.get("LABEL_COMPLETE_TRIP");
	}

	/**
	 * Clears and refills the model, so added or removed days show up.
	 */
	private void refreshDays() {
		daysModel.clear();
		for (Day day : tour.getDays()) {
			daysModel.addElement(day.selectorItem);
		}
	}
}
