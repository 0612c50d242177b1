package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Tab of one day: map, info (title, description) and profile. Sits in the main tabbed pane at
 * tab index day index + 2.
 */
public class DayPanelV2 extends JPanel {

	private static final long serialVersionUID = 1L;

	private final TourenplanerApp tpa;
	private Day day;

	/** The day's own map. */
	public final MapTab mapTab;
	private final InfoTab infoTab;
	private final ProfilePanel profileTab;

	public DayPanelV2(Day day, TourenplanerApp tpa) {
		super(new BorderLayout());
		this.tpa = tpa;
		this.day = day;
		mapTab = new MapTab(tpa, day);
		infoTab = new InfoTab();
		profileTab = new ProfilePanel();

		// Karte, Info und Profil als Unter-Tabs am unteren Rand
		JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);
		tabs.add(TPStrings.get("COMMON_MAP"), mapTab);
		tabs.add(TPStrings.get("MENU_INFO"), infoTab);
		tabs.add(TPStrings.get("LABEL_PROFILE"), profileTab);
		add(tabs, BorderLayout.CENTER);

		setDay(day);
	}

	public Day getDay() {
		return day;
	}

	/** Shows another day in this panel (map, info and profile follow). */
	public void setDay(Day day) {
		this.day = day;
		infoTab.setTxtName(day.getTitle());
		infoTab.setTxtDescription(day.getDescription());
		profileTab.setProfile(day.getProfile(), day);
		repaint();
	}

	/** "Etappe 3", or with a title like "E3b ..." "Etappe 3b". */
	public String getTabTitle() {
		Day.ShortDayKey key = day.getShortDayFromTitle();
		String number = key != null ? key.number + Nullsafe.string(key.variant) : String.valueOf(day.getDayInTour());
		return TPStrings.get("LABEL_STAGE") + " " + number;
	}

	public IMapPanelInterface getMapPanel() {
		return mapTab.getMappanel();
	}

	public InfoTab getInfoTab() {
		return infoTab;
	}

	/** Map tab: a tile map showing the day. */
	public static class MapTab extends JPanel {

		private static final long serialVersionUID = 1L;

		private final GMMapPanel mappanel;

		public MapTab(TourenplanerApp tpa, Day day) {
			super(new BorderLayout());
			mappanel = new GMMapPanel.ForUi(tpa, false);
			// nur die Etappe dieses Tabs zeichnen (sie ist beim Wechsel auf den Tab die aktuelle)
			mappanel.bForceOnlyCurrentStage = true;
			// same background as the main tile map; with the classic map no background is loaded
			if (tpa.currentMapTileProvider != null
					|| Nullsafe.string(UserSettings.getInstance().key_VIEW_TILEMAP.get()).startsWith("MAPSFORGE")) {
				mappanel.updateTileProvider(null);
			}
			if (day.getExtent() != null && day.getExtent().isValid()) {
				mappanel.zoomTo(day.getExtent());
			}
			add(mappanel, BorderLayout.CENTER);
		}

		public GMMapPanel getMappanel() {
			return mappanel;
		}
	}

	/** Info tab: title and description of the day. */
	public static class InfoTab extends JPanel {

		private static final long serialVersionUID = 1L;

		private final JTextField txtName = new JTextField();
		private final JTextArea txtDescription = new JTextArea();

		public InfoTab() {
			super(new BorderLayout(5, 5));
			setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			JPanel north = new JPanel(new BorderLayout(5, 5));
			north.add(new JLabel("Titel:"), BorderLayout.WEST);
			north.add(txtName, BorderLayout.CENTER);
			JPanel center = new JPanel(new BorderLayout(5, 5));
			center.add(new JLabel("Beschreibung:"), BorderLayout.NORTH);
			txtDescription.setLineWrap(true);
			txtDescription.setWrapStyleWord(true);
			center.add(new JScrollPane(txtDescription), BorderLayout.CENTER);
			add(north, BorderLayout.NORTH);
			add(center, BorderLayout.CENTER);
		}

		public void setTxtName(String name) {
			txtName.setText(name);
		}

		public void setTxtDescription(String description) {
			txtDescription.setText(description);
		}

		public String getTxtName() {
			return txtName.getText();
		}

		public String getTxtDescription() {
			return txtDescription.getText();
		}
	}
}
