package de.elbelio.tourenplaner.common.tour;

import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;

import java.awt.Graphics2D;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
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
			throw new UnsupportedOperationException("TODO area 2");
		}
	};

	public Tour() {
	}

	public static Tour createEmpty(Object unused) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public List<Day> getDays() {
		return days;
	}

	public int getSize() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public boolean isEmpty() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/** Die Etappe idx, null außerhalb des Bereichs. */
	public Day getDay(int idx) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public Day getCurrentday() {
		return currentday;
	}

	public void setCurrentday(Day currentday) {
		this.currentday = currentday;
	}

	/** Hängt day an, ohne sie zur aktuellen Etappe zu machen. */
	public void addDay(Day day) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/** Fügt day hinter der aktuellen Etappe ein; liefert ihren Index. */
	public int insertAfterCurrent(Day day) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/** Entfernt day und wählt eine neue aktuelle Etappe. */
	public void removeDay(Day day) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/** false, wenn nichts verschoben wurde. */
	public boolean shiftDayPrev(int idx) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/** false, wenn nichts verschoben wurde. */
	public boolean shiftDayNext(int idx) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void reverseTour() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/** Entfernt alle Etappen. */
	public void reset() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void recalcTour(boolean bFlag) {
		throw new UnsupportedOperationException("TODO area 2");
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
		throw new UnsupportedOperationException("TODO area 2");
	}

	public Profile getProfile() {
		return profile;
	}

	public String getSplitSettings() {
		return splitSettings;
	}

	/** Kann ungültig sein. */
	public Extent getExtent() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public List<Path> getPaths() {
		throw new UnsupportedOperationException("TODO area 2");
	}

	/** Fügt einen Pfad der ganzen Tour an list an. */
	public void getTotalPath(List<Path> list) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public List<VideoMarker> getVideoMarkerList(Path videoPath) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public boolean isLandmarkUsed(Landmark mark) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public TourItem findTourItem(Landmark mark) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public TourItem findTourItem(IMapPanelInterface mapPanel, Point screenPos) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void draw(Graphics2D g2, DrawSettings settings, boolean bFlag) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void drawGM(Day current, Graphics2D g2, DrawSettings settings, Extent tileExtent, int zoomlevel,
			MercatorProjection projection, long offsetx, long offsety, GMDrawSettings gmsettings, boolean printMode) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void dumpHoehenmeterCheck(String dir) {
		throw new UnsupportedOperationException("TODO area 2");
	}

	public void saveProfileToPDF(String filename, Tour tour, Day day) throws Exception {
		throw new UnsupportedOperationException("TODO area 5");
	}

	public void saveMapToPDF(String filename, Tour tour, Day day, int pageorientation) throws Exception {
		throw new UnsupportedOperationException("TODO area 5");
	}

	public void saveToPDF(File file, Tour tour, Day day, GMMapPanel.MapTileLoadEnforcer enforcer) throws Exception {
		throw new UnsupportedOperationException("TODO area 5");
	}

	public void saveMapToRoadbookPDF(String filename, Tour tour, Day day, int countSplits, double[] splitLengths,
			int width, int height, int pageorientation) throws Exception {
		throw new UnsupportedOperationException("TODO area 5");
	}

	public void saveMapToPNG(String filename, Tour tour, Day day, int width, int height) throws Exception {
		throw new UnsupportedOperationException("TODO area 5");
	}
}
