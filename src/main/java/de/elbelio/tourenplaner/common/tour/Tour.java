package de.elbelio.tourenplaner.common.tour;

import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.tools.TourOutput;

import java.awt.Graphics2D;
import java.awt.Point;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Eine Tour: ihre Etappen (Days), die aktuelle Etappe, Titel, Beschreibung und Datei. Gespeichert
 * wird sie als .qdtp (QdtpFileFormat), nicht serialisiert.
 */
public class Tour {

	private final List<Day> days = new ArrayList<Day>();
	private Day currentday = null;
	private String title = "";
	private String description = "";
	private String createdBy = "";
	private String currentfilename = null;
	private String currentfilepath = null;
	private String splitSettings = "";
	private final Profile profile = new Profile();

	/** Berechnet die Tour aus ihren Etappen neu. */
	public final Recalculator<Tour> recalc = new Recalculator<Tour>() {
		@Override
		protected void applyChanges() {
			// Etappennummern = Position in der Tour; das Tourprofil reiht die Etappen aneinander.
			profile.reset();
			double offset = 0;
			for (int i = 0; i < days.size(); i++) {
				Day day = days.get(i);
				day.setDaynumber(i);
				profile.addDay(day, offset);
				offset += day.getLength();
			}
		}
	};

	public Tour() {
	}

	/** Eine Tour mit einer leeren, aktuellen Etappe (ohne Programmfenster). */
	public static Tour createEmpty(Object unused) {
		Tour tour = new Tour();
		Day day = new Day(tour, null);
		tour.addDay(day);
		tour.setCurrentday(day);
		return tour;
	}

	public List<Day> getDays() {
		return days;
	}

	public int getSize() {
		return days.size();
	}

	/** True, wenn keine Etappe einen Wegpunkt hat. */
	public boolean isEmpty() {
		for (Day day : days) {
			if (!day.getTourItems().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** Die Etappe idx, null außerhalb des Bereichs. */
	public Day getDay(int idx) {
		if (idx < 0 || idx >= days.size()) {
			return null;
		}
		return days.get(idx);
	}

	public Day getCurrentday() {
		return currentday;
	}

	public void setCurrentday(Day currentday) {
		this.currentday = currentday;
	}

	/** Hängt day an, ohne sie zur aktuellen Etappe zu machen. */
	public void addDay(Day day) {
		days.add(day);
		recalc.nowOrLater();
	}

	/** Fügt day hinter der aktuellen Etappe ein; liefert ihren Index. */
	public int insertAfterCurrent(Day day) {
		int idx = days.indexOf(currentday);
		idx = idx == -1 ? days.size() : idx + 1;
		days.add(idx, day);
		recalc.nowOrLater();
		return idx;
	}

	/** Entfernt day und wählt eine neue aktuelle Etappe. */
	public void removeDay(Day day) {
		int idx = days.indexOf(day);
		if (idx == -1) {
			return;
		}
		days.remove(idx);
		// Neue aktuelle Etappe ist die vorige, beim Entfernen der ersten die neue erste.
		if (currentday == day) {
			currentday = days.isEmpty() ? null : days.get(Math.max(0, idx - 1));
		}
		recalc.nowOrLater();
	}

	/** false, wenn nichts verschoben wurde. */
	public boolean shiftDayPrev(int idx) {
		if (idx <= 0 || idx >= days.size()) {
			return false;
		}
		Collections.swap(days, idx - 1, idx);
		recalc.nowOrLater();
		return true;
	}

	/** false, wenn nichts verschoben wurde. */
	public boolean shiftDayNext(int idx) {
		if (idx < 0 || idx >= days.size() - 1) {
			return false;
		}
		Collections.swap(days, idx, idx + 1);
		recalc.nowOrLater();
		return true;
	}

	/** Kehrt die Reihenfolge der Etappen und die Richtung jeder Etappe um. */
	public void reverseTour() {
		Recalculator<Tour>.Edit edit = recalc.later();
		Collections.reverse(days);
		for (Day day : days) {
			day.reverse();
		}
		edit.done();
	}

	/** Entfernt alle Etappen; Titel, Beschreibung und Datei gehörten zur alten Tour. */
	public void reset() {
		days.clear();
		currentday = null;
		title = "";
		description = "";
		currentfilename = null;
		currentfilepath = null;
		recalc.nowOrLater();
	}

	/** Berechnet die Tour neu; bDays: vorher auch jede Etappe. */
	public void recalcTour(boolean bDays) {
		Recalculator<Tour>.Edit edit = recalc.later();
		if (bDays) {
			for (Day day : days) {
				day.recalc.nowOrLater();
			}
		}
		edit.done();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public String getCurrentfilename() {
		return currentfilename;
	}

	public void setCurrentfilename(String currentfilename) {
		this.currentfilename = currentfilename;
	}

	public String getCurrentfilepath() {
		return currentfilepath;
	}

	public void setCurrentfilepath(String currentfilepath) {
		this.currentfilepath = currentfilepath;
	}

	/** null, wenn die Tour nie gespeichert wurde. */
	public File getCurrentFile() {
		return currentfilepath == null ? null : new File(currentfilepath);
	}

	public Profile getProfile() {
		return profile;
	}

	public String getSplitSettings() {
		return splitSettings;
	}

	/** Kann ungültig sein. */
	public Extent getExtent() {
		Extent extent = new Extent();
		for (Day day : days) {
			if (day.getExtent().isValid()) {
				extent.include(day.getExtent());
			}
		}
		return extent;
	}

	/** Die Wege aller Etappen (Verbindungen der Landmarken, siehe Day.getPaths). */
	public List<Path> getPaths() {
		List<Path> list = new ArrayList<Path>();
		for (Day day : days) {
			day.getPaths(list);
		}
		return list;
	}

	/** Fügt einen Pfad der ganzen Tour an list an. */
	public void getTotalPath(List<Path> list) {
		Path total = new Path();
		for (Day day : days) {
			List<Path> daypath = new ArrayList<Path>();
			day.getTotalPath(daypath);
			total.getPoints().addAll(daypath.get(0).getPoints());
		}
		total.setName(title);
		list.add(total);
	}

	/** Die Marker aller Etappen; die Entfernungen der Items zählen ab dem Tourstart. */
	public List<VideoMarker> getVideoMarkerList(Path videoPath) {
		List<VideoMarker> list = new ArrayList<VideoMarker>();
		double offset = 0;
		for (Day day : days) {
			day.getVideoMarkerList(list, videoPath, offset);
			offset += day.getLength();
		}
		return list;
	}

	public boolean isLandmarkUsed(Landmark mark) {
		for (Day day : days) {
			if (day.isLandmarkUsed(mark)) {
				return true;
			}
		}
		return false;
	}

	/** Das erste Item mit mark, zuerst in der aktuellen Etappe gesucht; null, wenn keins. */
	public TourItem findTourItem(Landmark mark) {
		List<Day> order = new ArrayList<Day>(days);
		if (currentday != null) {
			order.remove(currentday);
			order.add(0, currentday);
		}
		for (Day day : order) {
			for (TourItem item : day.getTourItems()) {
				if (item.getLandmark() == mark || item.getLandmark().getId() == mark.getId()) {
					return item;
				}
			}
		}
		return null;
	}

	/** Das Item der aktuellen Etappe höchstens 10 Pixel von screenPos. */
	public TourItem findTourItem(IMapPanelInterface mapPanel, Point screenPos) {
		if (currentday == null) {
			return null;
		}
		return currentday.getTourItemForScreenPos(screenPos.x, screenPos.y, mapPanel, 10, TourItem.TiMatcher.all);
	}

	/**
	 * Zeichnet die Etappen in die klassische Karte, die aktuelle zuletzt und hervorgehoben (die
	 * anderen nicht, wenn nur die aktuelle gezeigt werden soll); drawMarker: Roadbook-Marker.
	 */
	public void draw(Graphics2D g2, DrawSettings settings, boolean drawMarker) {
		for (Day day : days) {
			if (day != currentday && !settings.isShowOnlyCurrentStage()) {
				day.draw(g2, settings, false, null, 0, 0, 0, drawMarker);
			}
		}
		if (currentday != null && days.contains(currentday)) {
			currentday.draw(g2, settings, true, null, 0, 0, 0, drawMarker);
		}
	}

	/** Zeichnet die Etappen in die Kachelkarte, current zuletzt und hervorgehoben. */
	public void drawGM(Day current, Graphics2D g2, DrawSettings settings, Extent tileExtent, int zoomlevel,
			MercatorProjection projection, long offsetx, long offsety, GMDrawSettings gmsettings, boolean printMode) {
		for (Day day : days) {
			if (day != current && !settings.isShowOnlyCurrentStage()) {
				day.drawGM(false, printMode, false, true, zoomlevel, tileExtent, settings, gmsettings, offsetx, offsety,
						projection, g2);
			}
		}
		if (current != null && days.contains(current)) {
			current.drawGM(true, printMode, false, true, zoomlevel, tileExtent, settings, gmsettings, offsetx, offsety,
					projection, g2);
		}
	}

	/**
	 * Schreibt je Etappe die Höhenmeter der Wege zur Prüfung nach dir/hoehenmetercheck.csv: Etappe,
	 * Item, Landmarke, km, Höhenmeter bis dahin, Weg, Höhenmeter des Wegs, Höhenmodus.
	 */
	public void dumpHoehenmeterCheck(String dir) {
		File folder = new File(dir);
		folder.mkdirs();
		try (PrintWriter out = new PrintWriter(new File(folder, "hoehenmetercheck.csv"), "UTF-8")) {
			out.println("Etappe;Item;Landmarke;km;Hm;Weg;WegHm;Hoehenmodus");
			for (int d = 0; d < days.size(); d++) {
				List<TourItem> items = days.get(d).getTourItems();
				for (int i = 0; i < items.size(); i++) {
					TourItem item = items.get(i);
					Path path = i == 0 ? null : item.getPathTo();
					Landmark from = i == 0 ? null : items.get(i - 1).getLandmark();
					out.println((d + 1) + ";" + i + ";" + item.getLandmark().getNameAndID() + ";"
							+ String.format("%.3f", item.getDistance()) + ";" + Math.round(item.getTotalclimb()) + ";"
							+ (path == null ? "" : path.getId() + ";" + Math.round(path.getClimb(from)) + ";"
									+ path.getHeightmode()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Höhenprofil der Etappe bzw. (day null) der Tour als PDF. */
	public void saveProfileToPDF(String filename, Tour tour, Day day) throws Exception {
		TourOutput.saveProfileToPDF(filename, tour, day);
	}

	/** Karte der Etappe bzw. (day null) der Tour als PDF; pageorientation 0 auto, 1 hoch, 2 quer. */
	public void saveMapToPDF(String filename, Tour tour, Day day, int pageorientation) throws Exception {
		TourOutput.saveMapToPDF(filename, tour, day, pageorientation);
	}

	/** Etappenblatt: Karte, Profil und Orte der Etappe als PDF. */
	public void saveToPDF(File file, Tour tour, Day day, GMMapPanel.MapTileLoadEnforcer enforcer) throws Exception {
		TourOutput.saveToPDF(file, tour, day, enforcer);
	}

	public void saveMapToRoadbookPDF(String filename, Tour tour, Day day, int countSplits, double[] splitLengths,
			int width, int height, int pageorientation) throws Exception {
		TourOutput.saveMapToRoadbookPDF(filename, tour, day, countSplits, splitLengths, width, height, pageorientation);
	}

	public void saveMapToPNG(String filename, Tour tour, Day day, int width, int height) throws Exception {
		TourOutput.saveMapToPNG(filename, tour, day, width, height);
	}
}
