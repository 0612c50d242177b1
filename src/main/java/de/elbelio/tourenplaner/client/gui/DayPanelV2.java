package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.tour.Day;

import javax.swing.JPanel;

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

	public DayPanelV2(Day day, TourenplanerApp tpa) {
		throw new UnsupportedOperationException("TODO area 7");
	}

	public Day getDay() {
		return day;
	}

	/** Shows another day in this panel (map, info and profile follow). */
	public void setDay(Day day) {
		throw new UnsupportedOperationException("TODO area 7");
	}

	public String getTabTitle() {
		throw new UnsupportedOperationException("TODO area 7");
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
		throw new UnsupportedOperationException("TODO area 7");
		}

		public GMMapPanel getMappanel() {
			return mappanel;
		}
	}

	/** Info tab: title and description of the day. */
	public static class InfoTab extends JPanel {

		private static final long serialVersionUID = 1L;

		public InfoTab() {
		throw new UnsupportedOperationException("TODO area 7");
		}

		public void setTxtName(String name) {
		throw new UnsupportedOperationException("TODO area 7");
		}

		public void setTxtDescription(String description) {
		throw new UnsupportedOperationException("TODO area 7");
		}

		public String getTxtName() {
		throw new UnsupportedOperationException("TODO area 7");
		}

		public String getTxtDescription() {
		throw new UnsupportedOperationException("TODO area 7");
		}
	}
}
