/*
 * Keeps the ordered waypoint list of one stage of a tour and derives its route, statistics,
 * drawing and an optional detour preview from it. addLandmark, deleteTourItem, split and reverse
 * change touritems, where SELECTABLE items are user waypoints and GENERATED items are the routing
 * steps between them; routes come from DijkstraEngine or from custom paths. Each change requests
 * recalc, whose applyChanges rebuilds paths, extent, length, climb, altitudes, profile, gradients
 * and schedule, then requests the tour's recalc and calls every DayListener. The draw methods,
 * getBestFits and getLandmarkByDistance read what the last recalculation left, while
 * tryAlternative and resetAlternative manage the separate alternative fields.
 */
package de.elbelio.tourenplaner.common.tour;

import com.google.common.collect.ImmutableList;
import com.waldura.tw.DijkstraEngine;
import com.waldura.tw.DijkstraEngine.DjkMode;
import com.waldura.tw.RouteNode;

import de.elbelio.tourenplaner.client.StatusOrTourItem;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.TourenplanerEngine;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.client.UiState.Insertmode;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.ImageProvider;
import de.elbelio.tourenplaner.client.undo.Undo;
import de.elbelio.tourenplaner.common.MercatorProjection;
import de.elbelio.tourenplaner.common.SpeedCalculator;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.CustomPath;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.UpdatingCustomPath;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.tour.TourItem.TYPE;
import de.elbelio.tourenplaner.common.tour.TourItem.TiMatcher;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.Logs;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.tools.GMTileGenerator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterating a Day walks its live touritems list in route order, start first.
 */
public class Day implements Iterable<TourItem> {
	private static final Logger LOG = LoggerFactory.getLogger(Day.class);
	/**
	 * Line widths used by drawPaths: WIDTH_2 for the tour's current day, WIDTH_1 for the others;
	 * only a width above 1 gets the blue outline.
	 */
	private static final Float WIDTH_1 = 1f;
	private static final Float WIDTH_2 = 2f;

	/** Die Tour, zu der diese Etappe gehört. */
	public final Tour tour;
	/** Undo-infos. Ggf. nonrecording */
	public final Undo undo;
	/** The day/stage number. */
	private int daynumber = 0;
	/**
	 * Parsed by ShortDayKey for the short labels in toShortString and toLongString; a title that
	 * does not match falls back to '#' and the day's position in the tour.
	 */
	private String title = "";
	private String description = "";
	private String splitSettings = "";

	/**
	 * Rebuilt by applyChanges as the sum of the ids of the visited landmarks plus the point count
	 * of each path found for a segment.
	 */
	private long checksum = 0;
	/** Linienbreite für die Anzeige. <=0: Standardbreite */
	private float linewidth = -1f;
	/**
	 * Null keeps the stage colours from GMDrawSettings; otherwise drawGM passes it to drawPathsGM
	 * as the forced colour.
	 */
	private Color linecolor = null;

	/**
	 * Items in route order. New starts are created with a dummy path, and items after the start
	 * carry the path that reaches them from their predecessor, which recalc and the draw methods
	 * read. The remove(int) override forwards unchanged to ArrayList.
	 */
	private final List<TourItem> touritems = new ArrayList<TourItem>() {
		@Override
		public TourItem remove(int index) {
			return super.remove(index);
		}
	};

	/**
	 * Filled only by applyChanges with the path of each connected segment in order; while no
	 * segment is missing or skipped, paths.get(i) runs from touritems.get(i) to touritems.get(i +
	 * 1), which getBestFits and getLandmarkByDistance rely on.
	 */
	private final List<Path> paths = new ArrayList<Path>();
	/**
	 * Returned live to callers; when one of these connects two consecutive landmarks it takes
	 * precedence over the item's own path in applyChanges and connectionForDrawing.
	 */
	private final List<Path> forcedpaths = new ArrayList<>();
	/*
	 * Zusätzlich eingefügter Punkt, über den die Alternative führt.
	 */
	UserLandmark alternativeDragItem = null;
	/*
	 * Alternativer Weg über den Punkt alternativePos.
	 */
	private final List<TourItem> alternativetouritems = new ArrayList<TourItem>();
	/** Item in <code>touritems</code> unmittelbar vor dem alternativen Punkt <code>alternativePos</code> */
	public TourItem alternativeItemBefore = null;
	/** Item in <code>touritems</code> unmittelbar hinter dem alternativen Punkt <code>alternativePos</code> */
	public TourItem alternativeItemAfter = null;
	/**
	 * Length and climb of the day's own section between alternativeItemBefore and
	 * alternativeItemAfter, summed in tryAlternative from the landmark-to-landmark paths;
	 * getAlternativeHTMLString subtracts them from the alternative's values.
	 */
	private double alternativeOriginalDistance = 0;
	private double alternativeOriginalClimb = 0;
	/**
	 * Running length and climb of the alternative; alternativeDistance is also the start offset
	 * passed to alternativeProfile.addPath for the next path.
	 */
	private double alternativeDistance = 0;
	private double alternativeClimb = 0;
	/** Position des alternativen Punkts. */
	public Point2D.Double alternativePos = null;

	/** Profil für den alternativen Weg */
	public final Profile alternativeProfile = new Profile();

	/**
	 * The selected item. It may be outside touritems, as setDisconnectedItem shows; insertAfter
	 * and insertBefore then return CURRENT_NOT_IN_PATH.
	 */
	private TourItem currentTourItem = null;
	/**
	 * Replaced by a new instance on each recalculation, so a reference taken earlier keeps the old
	 * bounds.
	 */
	private Extent extent = new Extent();
	private double length = 0;
	private double lengthMitHoehen = 0;
	private double maxAltitude = 0;
	/**
	 * applyChanges seeds this with 100000 and then with the first landmark's altitude, so an empty
	 * day leaves it at 100000 after a recalculation.
	 */
	private double minAltitude = 0;
	private double totalclimb = 0;
	private double minGradient = 0;
	private double maxGradient = 0;
	/**
	 * Passed to profile.getGradientProfile to build the sections that calculateMinMaxGradient and
	 * calcSchedule use.
	 */
	private double gradientScale = 0.1;
	/**
	 * First and second entries of profile.calculateSQZ(), set near the end of applyChanges.
	 */
	private double sqz = 0;
	private double qdhaerte = 0;
	/**
	 * Set by calcSchedule: rideTime sums the riding seconds without item delays, avgSpeed is
	 * getLength() per hour of rideTime.
	 */
	private double rideTime = 0;
	private double avgSpeed = 0;

	// Namen für die Statusmeldung, wenn das Einfügen fehlschlägt.
	private String statusHint1 = null;
	/**
	 * Names of the new and the next landmark when insertAfter fails with NONEXTPATH; addLandmark
	 * clears both first.
	 */
	private String statusHint2 = null;

	/**
	 * Length with one decimal and altitude without decimals, both with grouping, using the default
	 * locale's symbols.
	 */
	final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
	final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");

	/**
	 * Rebuilt by applyChanges through reset and addDay; getProfile binds it to this day before
	 * handing it out.
	 */
	Profile profile = new Profile();
	/**
	 * Replaced by a new list in each recalculation, so a reference taken earlier keeps the old
	 * contributions.
	 */
	ContributionList contributionlist = new ContributionList();

	/**
	 * Called in registration order by onChange.
	 */
	private final List<DayListener> listener = new ArrayList<>();

	/**
	 * Point under the mouse on this day, drawn as a crosshair by drawGM; setMouseOverMarker only
	 * replaces it when the position changes.
	 */
	private Landmark mouseOverMarker = null;
	private double mouseOverMarkerDistance = 0;
	/**
	 * -1 together with a null marker means no marker is set.
	 */
	private int mouseOverMarkerPathidx = -1;

	/**
	 * May be null; the constructor then uses Undo.nonrecording and registers no listener, and
	 * split passes it on to the new day.
	 */
	private final TourenplanerApp tpa;

	public Day(Tour tour, TourenplanerApp tpa) {
		this.tpa = tpa;
		this.tour = tour;
		// Without an application, edits are not recorded for undo.
		this.undo = tpa == null ? Undo.nonrecording : new Undo(this, tpa);
		// Every change of a day of the program refreshes its day labels and the active map.
		if (tpa != null) {
			addDayListener(changed -> tpa.onChangeTour());
		}
	}

	public int getDaynumber() {
		return daynumber;
	}

	public void setDaynumber(int daynumber) {
		this.daynumber = daynumber;
	}

	/**
	 * Null on an empty day; getEnd and getEndLandmark behave the same.
	 */
	public Landmark getStartLandmark() {
		if (touritems.size() > 0) {
			return touritems.get(0).getLandmark();
		}
		return null;
	}

	public TourItem getEnd() {
		if (touritems.size() > 0) {
			return touritems.get(touritems.size() - 1);
		}
		return null;
	}

	public Landmark getEndLandmark() {
		if (touritems.size() > 0) {
			return touritems.get(touritems.size() - 1).getLandmark();
		}
		return null;
	}

	/**
	 * Null when nothing is selected.
	 */
	public Landmark getCurrentLandmark() {
		return Nullsafe.mappedOrNull(currentTourItem, TourItem::getLandmark);
	}

	/**
	 * The wrapper item is selected but not added to touritems; the next addLandmark on an empty
	 * day inserts this landmark as the start first.
	 */
	public void setDisconnectedItem(Landmark landmark) {
		setCur(TourItem.disconnected(landmark));
	}

	public TourItem getCur() {
		return currentTourItem;
	}

	public void setCur(TourItem item) {
		this.currentTourItem = item;
	}

	public Extent getExtent() {
		return extent;
	}

	/**
	 * Sum of getLaenge() over the connected segments as of the last recalculation.
	 */
	public double getLength() {
		return length;
	}

	/**
	 * Only segments whose heightmode is 2 count here.
	 */
	public double getLengthMitHoehen() {
		return lengthMitHoehen;
	}

	public double getMaxAltitude() {
		return maxAltitude;
	}

	public double getMinAltitude() {
		return minAltitude;
	}

	public double getTotalclimb() {
		return totalclimb;
	}

	/**
	 * Berechnet die Entfernung bei einem bestimmten Höhengewinn.
	 * 
	 * @param climb Höhengewinn
	 */
	public double getClimbDistance(double climb) {
		// Walks the segments from the start, adding each climb until the next segment would pass
		// the target, then adds the part of that segment that reaches it. Example: segment climbs
		// 100 and 200 with climb 250 give the first segment's length plus getLaengeForClimb(start,
		// 150) / 1000. If the target is never passed, the whole length comes back; an empty day
		// throws on get(0).
		double len = 0;
		double sum = 0;
		Landmark start = touritems.get(0).getLandmark();
		for (int i = 1; i < touritems.size(); i++) {
			TourItem item = touritems.get(i);
			Landmark next = item.getLandmark();
			// Uses the same segment choice as drawing: a forced path, then the item's path, then
			// the landmark connection.
			Path path = connectionForDrawing(start, item);
			if (path != null) {
				double pathclimb = path.getClimb(start);
				if (pathclimb + sum > climb) {
					len += path.getLaengeForClimb(start, climb - sum) / 1000.0;
					return len;
				}
				sum += pathclimb;
				len += path.getLaenge();
			}
			start = next;
		}
		return len;
	}

	public Profile getProfile() {
		// The day is set again on each call so the shared profile always refers to this day.
		profile.setDay(this);
		return profile;
	}

	/**
	 * Returns the live list; adding or removing through it triggers no recalculation, so callers
	 * request recalc themselves, as split does for the new day.
	 */
	public List<TourItem> getTourItems() {
		return touritems;
	}

	public long getChecksum() {
		return checksum;
	}

	public List<Path> getForcedpaths() {
		return forcedpaths;
	}

	public String getStatusHint1() {
		return statusHint1;
	}

	public String getStatusHint2() {
		return statusHint2;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Ermittelt das item, auf das die screenpos x/y zeigt.
	 * 
	 * @param x Pixelposition im screen
	 * @param y Pixelposition im screen
	 * @param maxDistance Max. Abstand in Pixeln, bis zu dem getroffen wird.
	 * @param tourItemMatcher nur Items, die dieses Prädikat erfüllen, werden berücksichtigt.
	 */
	public TourItem getTourItemForScreenPos(int x, int y, IMapPanelInterface mapPanel, int maxDistance,
			TiMatcher tourItemMatcher) {
		Point2D.Double pixelPos, itemScreen;
		double itemDistSq;
		double bestDistanceSq;
		TourItem bestItem;

		// Squared distances avoid square roots; maxDistance 5 accepts squared distances up to 25.
		pixelPos = new Point2D.Double(x, y);

		bestDistanceSq = maxDistance * maxDistance;
		bestItem = null;
		for (TourItem item : touritems) {
			if (!tourItemMatcher.matches(item)) {
				continue;
			}
			final Position3D pos = item.getLandmark().getPosition();
			// Screen positions are computed here through mapPanel, not taken from the landmark's
			// stored screen position.
			itemScreen = mapPanel.userToScreen(pos);
			itemDistSq = itemScreen.distanceSq(pixelPos);
			// A later item at the same or a smaller distance wins, except when it is a geosynonym
			// of the current best, so the first member of a geosynonym group that becomes best is
			// kept.
			if (itemDistSq <= bestDistanceSq) {
				if (bestItem == null || !bestItem.getGeosynonyms(this).contains(item)) {
					bestDistanceSq = itemDistSq;
					bestItem = item;
				}
			}
		}

		// Ist das aktuelle Item ein Geosynonym des Treffers, wird es bevorzugt.
		if (bestItem != null) {
			ImmutableList<TourItem> peers = bestItem.getGeosynonyms(this);
			if (peers.contains(currentTourItem)) {
				return currentTourItem;
			}
		}
		return bestItem;
	}

	/**
	 * Index into paths as left by the last recalculation; an index out of range throws.
	 */
	public Path getPathByIndex(int idxPathStartPlanning) {
		return paths.get(idxPathStartPlanning);
	}

	/**
	 * Number and variant parsed from a day title, used for the short labels.
	 */
	public static class ShortDayKey {
		public final int number;
		public final String variant;

		private ShortDayKey(int number, String variant) {
			this.number = number;
			this.variant = Nullsafe.string(variant);
		}

		/**
		 * Gruppe 1: Etappennummer; Gruppe 2: Variante (ein Buchstabe oder bis zu fünf +/-).
		 */
		private static final Pattern dayExtractor = Pattern//
				.compile("^(?:\\s*[eE])?\\s*(\\d\\d?)([A-Za-z]?|[+-]{1,5})(\\s.*)?$");

		/**
		 * Examples: 'E12b Ridge' gives 12 and 'b', ' 3++' gives 3 and '++', '7' gives 7 with an
		 * empty variant; '123' and 'E12bc' do not match and give null, as does a null title.
		 */
		public static ShortDayKey of(String title) {
			if (title == null) {
				return null;
			}
			Matcher matcher = dayExtractor.matcher(title);
			if (!matcher.matches()) {
				return null;
			}
			return new ShortDayKey(Integer.parseInt(matcher.group(1)), matcher.group(2));
		}
	}

	public ShortDayKey getShortDayFromTitle() {
		return ShortDayKey.of(title);
	}

	/**
	 * Setzt den Titel der Etappe.
	 * 
	 * @param title Der neue Titel
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description of this day/stage.
	 * 
	 * @param description My new description (""/empty string is ok here)
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public float getLinewidth() {
		return linewidth;
	}

	public void setLinewidth(float linewidth) {
		this.linewidth = linewidth;
	}

	public Color getLinecolor() {
		return linecolor;
	}

	public void setLinecolor(Color color) {
		this.linecolor = color;
	}

	public String getSplitSettings() {
		return splitSettings;
	}

	public void setSplitSettings(String splitSettings) {
		this.splitSettings = splitSettings;
	}

	public ContributionList getContributionlist() {
		return contributionlist;
	}

	/**
	 * Clears the marker without calling onChange.
	 */
	public void resetMouseOverMarker() {
		this.mouseOverMarker = null;
		this.mouseOverMarkerDistance = 0;
		this.mouseOverMarkerPathidx = -1;
	}

	/**
	 * Fires onChange only when the marker moves by more than 1e-10 in x or y, or switches between
	 * null and non-null; for a marker at the same position even the distance and path index are
	 * kept.
	 */
	public void setMouseOverMarker(Landmark mouseOverMarker, double mouseOverMarkerDistance, int mouseOverMarkerPathidx) {
		if (mouseOverMarker != null) {
			if (this.mouseOverMarker == null || (Math.abs(this.mouseOverMarker.getPosition().getX()
					- mouseOverMarker.getPosition().getX()) > 0.0000000001)
					|| (Math.abs(this.mouseOverMarker.getPosition().getY()
							- mouseOverMarker.getPosition().getY()) > 0.0000000001)) {
				this.mouseOverMarker = mouseOverMarker;
				this.mouseOverMarkerDistance = mouseOverMarkerDistance;
				this.mouseOverMarkerPathidx = mouseOverMarkerPathidx;
				onChange();
			}
		} else {
			if (this.mouseOverMarker != null) {
				this.mouseOverMarker = mouseOverMarker;
				this.mouseOverMarkerDistance = mouseOverMarkerDistance;
				this.mouseOverMarkerPathidx = mouseOverMarkerPathidx;
				onChange();
			}
		}
	}

	public Landmark getMouseOverMarker() {
		return mouseOverMarker;
	}

	public double getMouseOverMarkerDistance() {
		return mouseOverMarkerDistance;
	}

	/**
	 * Matches by landmark id, so a landmark visited more than once yields several items; the list
	 * is new and empty when none match.
	 */
	public List<TourItem> getTouritemsByID(long id) {
		List<TourItem> list = new ArrayList<>();
		for (int i = 0; i < touritems.size(); i++) {
			TourItem item = touritems.get(i);
			if (item.getLandmark().getId() == id) {
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * Fügt einen neuen Punkt vor oder hinter dem aktuellen Item hinzu.
	 * 
	 * @param newmark der neue Punkt
	 * @param maps Karten für die Wegsuche
	 * @param insertmode vor oder hinter dem aktuellen Item einfügen
	 * @param bforceappend
	 * @param forcepath optional vorgegebener Pfad
	 * @param dijkstraMode Routing-Modus
	 */
	public StatusOrTourItem addLandmark(Landmark newmark, MapList maps, Insertmode insertmode, boolean bforceappend,
			Path forcepath, DjkMode dijkstraMode) {
		// Starts as NOCURRENT, which is returned unchanged when no item is selected or the
		// selected landmark has the new landmark's id.
		StatusOrTourItem rc = StatusOrTourItem.InsertStatus.NOCURRENT.failSingleton;
		// Only unconnected UserLandmarks are affected by the call; custom landmarks are not
		// snapped onto a path here.
		if (!(newmark instanceof CustomLandmark)) {
			ensureUserlandmarkConnected(newmark);
		}

		statusHint1 = null;
		statusHint2 = null;

		// ----Erster Knoten------------------------------
		if (touritems.size() == 0) {
			// Eine ausgewählte Landmarke in der leeren Etappe wird zuerst als Start eingefügt.
			Landmark emptyTourSelection = getCurrentLandmark();
			// A selection on an empty day is a disconnected item. Two recursive calls first add it
			// as the start, then, with the start selected, insert newmark through the normal
			// insert branch.
			if (emptyTourSelection != null) {
				setCur(null);
				addLandmark(emptyTourSelection, maps, insertmode, bforceappend, null, dijkstraMode);
				setCur(touritems.get(0));
				return addLandmark(newmark, maps, insertmode, bforceappend, null, dijkstraMode);
			} else {
				ensureUserlandmarkConnected(newmark);
				// The first item gets a dummy path because nothing precedes it.
				Path dummyPathForFirst = Path.dummyPathForStartTourItem(newmark);
				TourItem tourItem = new TourItem(newmark, dummyPathForFirst, TYPE.SELECTABLE, dijkstraMode);
				touritems.add(tourItem);
				rc = tourItem;
			}
		} // first landmark

		// Ohne aktuellen Ort wird nichts hinzugefügt; ist der aktuelle Ort == landmark, ebenfalls nicht.
		else if (getCurrentLandmark() != null && getCurrentLandmark().getId() != newmark.getId()) {
			if (insertmode == Insertmode.INSERT_AFTER) {
				rc = insertAfter(currentTourItem, newmark, maps, forcepath, dijkstraMode);
			} else { // modus Insert Before -------------------------------------------------------------------------
				rc = insertBefore(currentTourItem, newmark, maps, dijkstraMode);
			}
		}
		// Every branch that reaches here requests a recalculation; the recursive case above
		// returns from the inner call, which already requested it.
		recalc.nowOrLater();
		return rc;
	}

	/**
	 * Inserts newitem between the current item and the next item after it for which isSelected
	 * holds, or appends it when there is none. Generated items between the two are replaced by two
	 * new routes, current to new and new to next, and the old next item is replaced by a copy
	 * carrying the new incoming path.
	 */
	private StatusOrTourItem insertAfter(TourItem currentTourItem, Landmark newitem, MapList maps, Path forcepath,
			DjkMode dijkstraMode) {
		final boolean bDebug = false;

		if (currentTourItem == null) {
			return StatusOrTourItem.InsertStatus.NOCURRENT.failSingleton;
		}
		Landmark startmark = currentTourItem.getLandmark();
		int currIdx = touritems.indexOf(currentTourItem);
		int pathidx = currIdx;
		// CURRENT_NOT_IN_PATH covers a selection that is not in this day, such as a disconnected
		// item.
		if (pathidx == -1) {
			return StatusOrTourItem.InsertStatus.CURRENT_NOT_IN_PATH.failSingleton;
		}

		Landmark nextmark = null;
		TourItem nextItem = null;
		int idxnext = -1;
		// Searches the indices after pathidx up to the last item.
		idxnext = findMatchingIndex(pathidx, touritems.size(), TourItem::isSelected);
		if (idxnext != -1) {
			nextItem = touritems.get(idxnext);
			nextmark = nextItem.getLandmark();
		}

		// Inserting the landmark that already follows changes nothing and returns that item.
		if (nextItem != null && newitem.getId() == nextmark.getId()) {
			return nextItem;
		}

		// Neuer Weg vom aktuellen Punkt (startmark) bis zum neuen Punkt
		List<Path> bestPath;
		// A forced path replaces routing of the first leg only when appending; between two items
		// it serves as the leg into the old next item instead.
		if (nextmark == null && forcepath != null) {
			bestPath = new ArrayList<>();
			bestPath.add(forcepath);
		} else {
			bestPath = getBestPath(startmark, newitem, maps, dijkstraMode);
		}
		if (bestPath.size() == 0) {
			// Wenn für den ersten Teil des Wegs keine option gefunden wird, dann ist der Punkt nicht erreichbar.
			return StatusOrTourItem.InsertStatus.NOPATH.failSingleton;
		}
		// Falls einfügen zwischen vorhandenem Ziel und nächstem Ziel, wird der Pfad benötigt, um einzufügen.
		List<Path> bestNextPath = null;
		if (nextmark != null) {
			// Vom neuen Punkt bis zum alten nächsten Punkt
			if (forcepath != null) {
				bestNextPath = new ArrayList<>();
				bestNextPath.add(forcepath);
			} else {
				bestNextPath = getBestPath(newitem, nextmark, maps, dijkstraMode);
			}
		}
		// Both legs are found before the list is touched, so a failure here leaves the day
		// unchanged.
		if (idxnext != -1 && (bestNextPath == null || bestNextPath.isEmpty())) {
			statusHint1 = newitem.getNameOrID();
			statusHint2 = nextmark.getNameOrID();
			return StatusOrTourItem.InsertStatus.NONEXTPATH.failSingleton;
		}

		// Generierte Items zwischen aktuellem und nächstem selektierten Item entfernen
		for (int i = idxnext - 1; i > pathidx; i--) {
			TourItem itemToRemove = touritems.get(i);
			itemToRemove.getLandmark();
			touritems.remove(i);
		}

		// Einfügen. Falls nextmark == null, wird am Ende angehängt.
		StatusOrTourItem createdItem;
		// touritems.size() as insert index makes insertPathAfter start at size + 1, so every item
		// is appended.
		if (idxnext == -1) {
			if (forcepath != null) {
				bestPath = new ArrayList<>();
				bestPath.add(forcepath);
			}
			createdItem = insertPathAfter(bestPath, touritems.size(), startmark, newitem, false, null, dijkstraMode);
		} else {
			// Falls ein nachfolgendes element existiert:
			if (forcepath != null) {
				bestNextPath = new ArrayList<>();
				bestNextPath.add(forcepath);
			}
			// Weil das Einfügen die Indizes verschiebt, pathidx vom Ende her neu berechnen.
			int pathIdxFromLast = touritems.size() - pathidx;
			// Pfad vom Startpunkt zum neuen Punkt
			createdItem = insertPathAfter(bestPath, pathidx, startmark, newitem, true, null, dijkstraMode);
			// Example: size 10 and pathidx 3 give pathIdxFromLast 7; a two-path first leg grows
			// the list to 12, so pathidx becomes 5, the new item. The second leg then starts after
			// it, and its last path replaces nextItem, now at index 6, keeping its metadata.
			pathidx = touritems.size() - pathIdxFromLast;

			// Wegfindung vom neuen Ziel bis zum alten Ziel
			insertPathAfter(bestNextPath, pathidx, newitem, nextmark, false, nextItem, dijkstraMode);
		}

		return createdItem;
	}

	/**
	 * Inserting before an item means inserting after the previous item for which isSelected holds.
	 * Only when there is none is a new start created: the route from via to the old start goes in
	 * front, and via becomes index 0 with a dummy path.
	 */
	private StatusOrTourItem insertBefore(TourItem currentTourItem, Landmark via, MapList maps, DjkMode dijkstraMode) {
		if (currentTourItem == null) {
			return StatusOrTourItem.InsertStatus.NOCURRENT.failSingleton;
		}
		// via: der neue Wegpunkt. to: der "aktuelle" Wegpunkt.
		Landmark to = currentTourItem.getLandmark();
		int toIdx = touritems.indexOf(currentTourItem);
		if (toIdx == -1) {
			return StatusOrTourItem.InsertStatus.CURRENT_NOT_IN_PATH.failSingleton;
		}

		// Falls vor dem aktuellen Item ein selektierbares Item existiert, dahinter einfügen.
		int fromIdx = findMatchingIndex(toIdx, -1, TourItem::isSelected);
		if (fromIdx != -1) {
			TourItem before = touritems.get(fromIdx);
			return insertAfter(before, via, maps, null, dijkstraMode);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("===Before====== {}", this);
			LOG.debug("new  Item: {}", Logs.lazy(via::shortStringName));
			LOG.debug("to   Item: {}", Logs.lazy(to::shortStringName));
			LOG.debug("- - - - - - - - - - - - - - - - - - - -");
		}

		// Neuer Weg vom neuen Startpunkt (via) zum bisherigen Start (to)
		List<Path> connectionViaTo = getBestPath(via, to, maps, dijkstraMode);

		if (connectionViaTo.size() == 0) {
			// Wenn für den Weg keine option gefunden wird, wird ausgestiegen.
			return StatusOrTourItem.InsertStatus.NOPATH.failSingleton;
		}

		// With idxInsert -1 the items go in from index 0. Example: a route of three paths puts two
		// GENERATED items at 0 and 1; the old start, shifted to 2, is then replaced by a
		// SELECTABLE copy carrying the last path and its metadata.
		insertPathAfter(connectionViaTo, -1, via, to, false, currentTourItem, dijkstraMode);

		TourItem newStart = new TourItem(via, Path.dummyPathForStartTourItem(via), TYPE.SELECTABLE, dijkstraMode);
		touritems.add(0, newStart);
		return newStart;
	}

	/**
	 * Holt den "besten" Weg zwischen from und to
	 * 
	 * @param from
	 * @param to
	 * @param maps
	 * @return
	 */
	private List<Path> getBestPath(Landmark from, Landmark to, MapList maps, DjkMode dijkstraMode) {
		// Routing per mode: external yields one UpdatingCustomPath that requests recalc when it
		// updates; none yields one straight CustomPath; the other modes use Dijkstra unless either
		// end is a custom landmark, which gets createCustomPath. An empty result means no route,
		// which the callers report as NOPATH or NONEXTPATH.
		List<Path> bestPath;
		if (dijkstraMode == DjkMode.external) {
			bestPath = ImmutableList
					.of(new UpdatingCustomPath(from, to, this.recalc::nowOrLater, null));
		} else if (dijkstraMode == DjkMode.none) {
			bestPath = ImmutableList
					.of(new CustomPath(from, to));
		} else {
			if (to instanceof CustomLandmark || from instanceof CustomLandmark) {
				// hier keine dijkstra-berechnung, wenn ein waypoint benutzerdefiniert ist.
				bestPath = new ArrayList<>();
				CustomPath customPath = createCustomPath(from, to);
				bestPath.add(customPath);
			} else {
				bestPath = findBestPathDijkstra(from, to, maps, dijkstraMode);
			}
		}
		return bestPath;
	}

	/**
	 * Fügt die Pfade einer Wegliste als TourItems hinter idxInsert ein.
	 * 
	 * @param pathlist einzufügende Pfade
	 * @param idxInsert Index, hinter dem eingefügt wird
	 * @param from
	 * @param to
	 * @param bAddLast
	 * @param itemToReplaceWithLast falls an der Einfügeposition, wird dieses Item durch das letzte ersetzt
	 * @param djkMode dijkstra mode für diese operation
	 */
	private StatusOrTourItem insertPathAfter(List<Path> pathlist, int idxInsert, Landmark from, Landmark to,
			boolean bAddLast, TourItem itemToReplaceWithLast, DjkMode djkMode) {
		// Inserts one item per path after idxInsert. Paths may be stored in either direction, so
		// each far end is found by comparing the path's start point by identity with the landmark
		// reached so far. Ends before the last become GENERATED, the last SELECTABLE. Example:
		// idxInsert 3 with paths s→x and x→y puts x at 4 and y at 5 and returns the y item. A null
		// or empty list returns NOPATH.
		LOG.debug("insertPath: {}", listLandmarks(pathlist, from));
		int count = 0;
		if (pathlist == null) {
			return StatusOrTourItem.InsertStatus.NOPATH.failSingleton;
		}
		int cur = idxInsert + 1;
		Landmark lastmark = from;
		TourItem ti = null;
		for (int k = 0; k < pathlist.size(); k++) {
			Path path = pathlist.get(k);
			if (path.getStartPoint() == lastmark) {
				lastmark = path.getEndPoint();
			} else {
				lastmark = path.getStartPoint();
			}
			boolean isLast = k + 1 == pathlist.size();
			if (!isLast) {
				// Zwischenpunkt
				ti = new TourItem(lastmark, path, TYPE.GENERATED, djkMode);
			} else {
				// letzte Landmarke: Das neue Item ist nun auch ein Passagepunkt!
				ti = new TourItem(lastmark, path, TYPE.SELECTABLE, djkMode);
				// When the item to replace sits exactly at the insert position, it is overwritten
				// instead of getting a duplicate; the new item copies its metadata and the method
				// returns at once.
				if (itemToReplaceWithLast != null && cur < touritems.size()
						&& itemToReplaceWithLast == touritems.get(cur)) {
					ti.withMetaCopy(itemToReplaceWithLast);
					touritems.set(cur, ti);
					return ti;
				}
			}
			// Einfügen
			if (cur >= touritems.size()) {
				touritems.add(ti);
			} else {
				LOG.debug("F\u00fcge ein: {} an {}", lastmark.getNameOrID(), cur);

				touritems.add(cur, ti);
			}
			cur++;
		}
		if (ti != null)
			return ti;
		else
			return StatusOrTourItem.InsertStatus.NOPATH.failSingleton;
	}

	/**
	 * Dijkstra ausführen. Uns interessieren nur die Paths zum ziel.
	 * 
	 * @param startmark
	 * @param endmark
	 * @param maps
	 * @return
	 */
	public static List<Path> findBestPathDijkstra(Landmark startmark, Landmark endmark, MapList maps) {
		// Uses the routing mode from the user settings.
		DjkMode dijkstraMode = UserSettings.getInstance().key_ROUTING_MODE.getMode();
		return findBestPathDijkstra(startmark, endmark, maps, dijkstraMode);
	}

	public static List<Path> findBestPathDijkstra(Landmark startmark, Landmark endmark, MapList maps,
			DjkMode dijkstraMode) {
		boolean debug = false;

		// The hourglass cursor is set only when a main window exists, and reset the same way
		// below.
		if (TourenplanerApp.getMainWnd() != null) {
			TourenplanerApp.getMainWnd().setCursor(TourenplanerApp.hourglassCursor);
		}
		maps.resetTouchedByDijkstra();
		DijkstraEngine engine = new DijkstraEngine(maps);
		engine.mode = dijkstraMode;
		engine.execute(startmark, endmark);

		RouteNode city;
		List<RouteNode> listnodes = new ArrayList<RouteNode>();

		// The route is read backwards through the predecessors the engine recorded. When it
		// recorded none for endmark, the list holds only endmark and the result is empty, which
		// callers treat as unreachable.
		city = endmark;
		while (city != null) {
			listnodes.add(city);
			city = engine.getPredecessor(city);
		}
		Collections.reverse(listnodes);

		// Die Segmente zwischen aufeinanderfolgenden Knoten holen
		List<Path> listpaths = new ArrayList<Path>();
		// Consecutive nodes are turned into their connecting Path; a pair without a path is left
		// out.
		for (int i = 0; i < listnodes.size() - 1; i++) {
			Landmark mark1 = (Landmark) listnodes.get(i);
			Landmark mark2 = (Landmark) listnodes.get(i + 1);
			Path path = mark1.getPathTo(mark2);
			if (path != null) {
				listpaths.add(path);
			}
		}

		if (TourenplanerApp.getMainWnd() != null) {
			TourenplanerApp.getMainWnd().setCursor(TourenplanerApp.defaultCursor);
		}

		return listpaths;
	}

	/**
	 * Builds the string only when the log statement formats it: the start name followed by the far
	 * end of each path, found by id.
	 */
	public Object listLandmarks(List<Path> pfad, Landmark startmark) {
		return Logs.lazy(() -> {
			if (pfad == null) {
				return "";
			}
			StringBuffer rc = new StringBuffer();
			Landmark lastmark = startmark;
			rc.append(startmark == null ? "null" : startmark.shortStringName());
			for (Path path : pfad) {
				rc.append(" - ");
				if (path.getStartPoint().getId() == lastmark.getId()) {
					rc.append(path.getEndPoint().shortStringName());
					lastmark = path.getEndPoint();
				} else {
					rc.append(path.getStartPoint().shortStringName());
					lastmark = path.getStartPoint();
				}
			}
			return rc.toString();
		});
	}

	/**
	 * @param g2
	 * @param settings
	 * @param bDrawSelected True, falls diese Etappe als die Selektierte/Fokussierte Etappe gezeichnet werden soll.
	 * @param projection
	 * @param zoomLevel
	 * @param offsetx
	 * @param offsety
	 * @param drawMarker falls true, werden roadbook-Marker gezeichnet. False bedeutet keine Roadbook-marker.
	 */
	public void draw(Graphics2D g2, DrawSettings settings, boolean bDrawSelected, MercatorProjection projection,
			int zoomLevel, long offsetx, long offsety, boolean drawMarker) {
		// For the selected current day with markers enabled, the markers go first so paths and
		// items cover them; otherwise they go on top at the end.
		boolean drawMarkersBeneath = false;
		boolean drawMarkersOnTop = drawMarker;
		if (bDrawSelected && isCurrentDay() && drawMarker) {
			// Bei der selektierten aktuellen Etappe liegen die Marker unter den Pfaden.
			drawMarkersBeneath = true;
			drawMarkersOnTop = false;
		}
		if (drawMarkersBeneath) {
			drawRoadbookMarkers(g2, projection, zoomLevel, offsetx, offsety, null);
		}
		// --- Pfade: -------------------
		drawPaths(g2, settings, null, null);
		// --- Alternative: -------------------
		drawAlternative(g2, settings);

		// The fonts are switched to the highlight fonts for the item pass and restored at the end,
		// so settings leaves as it came in.
		Font oldfont = settings.passTextFont;
		Font oldortfont = settings.ortTextFont;
		settings.passTextFont = settings.passTextFontHi;
		settings.ortTextFont = settings.ortTextFontHi;

		for (TourItem item : touritems) {
			BufferedImage img = null;
			// Other days' items use the yellow bullet and this day's selected item the selection
			// image; null leaves the item's own image.
			if (!isCurrentDay()) {
				img = settings.imgYellowBullet;
			} else if (item == currentTourItem && bDrawSelected) {
				img = settings.imgSelectedItem;
			}
			item.draw(g2, settings, img);
		}
		if (bDrawSelected) {
			drawStartEndItem(g2);
			if (getCurrentLandmark() != null) {
				getCurrentLandmark().draw(g2, settings, settings.imgSelectedItem, DrawSettings.DARKGREEN,
						settings.passTextFontHi);
			}
			// Geosynonyms of the selection are described 15 pixels apart, shifted so the selected
			// one stays at the origin. Example: selected index 2 shifts by -30, so the entries
			// fall at -30, -15, 0 and so on; the transform is restored afterwards.
			ImmutableList<TourItem> geosynonyms = currentTourItem == null ? ImmutableList.of()
					: currentTourItem.getGeosynonyms(this);
			if (!geosynonyms.isEmpty()) {
				AffineTransform before = g2.getTransform();
				int xPerPeer = 15;
				int curPeerIdx = geosynonyms.indexOf(currentTourItem);
				g2.translate(-1 * curPeerIdx * xPerPeer, 0);
				for (TourItem peer : geosynonyms) {
					peer.describteVerticallyBelow(g2, peer == currentTourItem, settings.passTextFontHi);
					g2.translate(xPerPeer, 0);
				}
				g2.setTransform(before);
			}
		}

		if (drawMarkersOnTop) {
			drawRoadbookMarkers(g2, projection, zoomLevel, offsetx, offsety, null);
		}

		settings.passTextFont = oldfont;
		settings.ortTextFont = oldortfont;
	}

	/**
	 * Zeichnet Start- und Zielsymbol an den ersten und letzten Punkt ({@link #touritems}).
	 * 
	 * @param g2
	 */
	private void drawStartEndItem(Graphics2D g2) {
		// The start icon needs one item and the end icon two, so a single-item day gets only the
		// start icon.
		if (touritems.size() > 0) {
			TourItem start = touritems.get(0);
			drawItemImage(g2, start, "start.gif");
		}
		if (touritems.size() > 1) {
			TourItem end = touritems.get(touritems.size() - 1);
			drawItemImage(g2, end, "end.gif");
		}
	}

	private void drawItemImage(Graphics2D g2, TourItem item, String image) {
		// Bild für das Landmark
		Position3D screenpos = item.getLandmark().getScreenpos();
		BufferedImage img = ImageProvider.getBufferedImage(image);

		g2.drawImage(img, (int) screenpos.x - 3, (int) screenpos.y - img.getHeight(), null);
	}

	/**
	 * Zeichnet alle Pfade
	 * 
	 * @param g2
	 * @param settings
	 * @param forcecolor optionale Farbe, überschreibt den standardwert
	 * @param forcewidth optionale breite, überschreibt den standardwert
	 */
	private void drawPaths(Graphics2D g2, DrawSettings settings, Color forcecolor, Float forcewidth) {
		// Needs two items to form a segment.
		if (touritems.size() >= 2) {
			Color color;
			Float width;
			Landmark start = touritems.get(0).getLandmark();

			// Widths 2 and 1; tour.getCurrentday() == this is the same check as isCurrentDay().
			width = forcewidth != null ? forcewidth : this == tour.getCurrentday() ? WIDTH_2 : WIDTH_1;

			color = forcecolor != null ? forcecolor : isCurrentDay() ? Color.RED : Color.ORANGE;

			// Unter dem eigentlichen Pfad eine umrandung/outline zeichnen
			if (width > 1) {
				for (int i = 1; i < touritems.size(); i++) {
					TourItem tourItem = touritems.get(i);
					Landmark next = tourItem.getLandmark();
					Path path = connectionForDrawing(start, tourItem);
					if (path != null && !(path instanceof CustomPath)) {
						Color outlineColor = Color.BLUE;
						Stroke outlineStroke = null;
						path.draw(g2, settings, outlineColor, width + 2, outlineStroke, false);
					}
					start = next;
				}
			}

			// Der Pfad selber
			for (int i = 1; i < touritems.size(); i++) {
				TourItem tourItem = touritems.get(i);
				Landmark next = tourItem.getLandmark();
				Path path = connectionForDrawing(start, tourItem);
				if (path != null) {
					path.draw(g2, settings, color, width, null, false);
				}
				start = next;
			}
		}
	}

	/** Ebene, in der die Roadbook-Marker in der GM-Ansicht gezeichnet werden. */
	private enum MarkerLayer {
		/**
		 * none draws no markers, beneathSelector draws them after the paths but before items and
		 * selection, aboveAll draws them last.
		 */
		none, beneathTrack, beneathSelector, aboveAll;
	}

	/**
	 * @param drawRoadbookMarkers True: Roadbook-markersymbole zeichnen.
	 * @param drawSettings
	 */
	public void drawGM(boolean bDrawSelected, boolean printMode, boolean useCurrenDayColour,
			boolean drawRoadbookMarkers, int zoomlevel, Extent tileExtent, DrawSettings drawSettings,
			GMDrawSettings gmsettings, long offsetx, long offsety, MercatorProjection projection, Graphics2D g2) {
		// A positive linewidth forces the stroke width; otherwise the stroke comes from
		// gmsettings.
		Float forceWidth = linewidth > 0 ? linewidth : null;

		MarkerLayer markerLayer;
		// Print mode and unselected days put markers on top; a selected day draws them beneath the
		// items and selection.
		if (!drawRoadbookMarkers) {
			markerLayer = MarkerLayer.none;
		} else if (printMode) {
			markerLayer = MarkerLayer.aboveAll;
		} else if (bDrawSelected) {
			markerLayer = MarkerLayer.beneathSelector;
		} else {
			markerLayer = MarkerLayer.aboveAll;
		}

		// Marker frames take the selected stage colour only for a selected day drawn interactively
		// with the current day colour; null keeps the light grey frame.
		Color interactiveColor = null;
		if (!printMode && bDrawSelected && useCurrenDayColour) {
			interactiveColor = gmsettings.tour_selectedstage_color;
		}

		if (markerLayer == MarkerLayer.beneathTrack) {
			drawRoadbookMarkers(g2, projection, zoomlevel, offsetx, offsety, interactiveColor);
		}

		// --- Pfade: -------------------
		drawPathsGM(g2, drawSettings, gmsettings, linecolor, forceWidth, tileExtent, zoomlevel, projection, offsetx,
				offsety, useCurrenDayColour, printMode);
		// --- Alternative: -------------------
		drawAlternativeGM(g2, gmsettings, linecolor, forceWidth, tileExtent, zoomlevel, projection, offsetx, offsety);

		// Print mode draws paths and markers only: no items, selection, start and end icons or
		// mouse marker.
		if (!printMode) {
			if (markerLayer == MarkerLayer.beneathSelector) {
				drawRoadbookMarkers(g2, projection, zoomlevel, offsetx, offsety, interactiveColor);
			}

			Font oldfont = drawSettings.passTextFont;
			Font oldortfont = drawSettings.ortTextFont;
			drawSettings.passTextFont = drawSettings.passTextFontHi;
			drawSettings.ortTextFont = drawSettings.ortTextFontHi;

			for (TourItem item : touritems) {
				// Selectable items are drawn for every day; generated items of the current day get
				// a grey bullet only when their landmark has a name.
				if (item.getType() == TYPE.SELECTABLE) {
					// --- Eigene und fremde Etappe
					BufferedImage img = null;
					if (!isCurrentDay()) {
						img = drawSettings.imgYellowBullet;
					}
					item.drawGM(g2, drawSettings, projection, zoomlevel, offsetx, offsety, img);
				} else {
					if (isCurrentDay() && item.getLandmark() != null && item.getLandmark().hasName()) {
						// Benannte generierte Punkte der aktuellen Etappe
						BufferedImage imgNamedLandmark = ImageProvider.getBufferedImage("bullet_ball_grey.gif");
						item.drawGM(g2, drawSettings, projection, zoomlevel, offsetx, offsety, imgNamedLandmark);
					} else {
						item.drawGM(g2, drawSettings, projection, zoomlevel, offsetx, offsety, null);
					}
				}
			}
			if (bDrawSelected && currentTourItem != null) {
				// Darüber herausgehobenes element.
				Landmark currentLM = currentTourItem.getLandmark();

				ImmutableList<TourItem> geosynonyms = currentTourItem.getGeosynonyms(this);
				if (!geosynonyms.isEmpty()) {
					AffineTransform before = g2.getTransform();
					int xPerPeer = 15;
					int curPeerIdx = geosynonyms.indexOf(currentTourItem);
					g2.translate(-1 * curPeerIdx * xPerPeer, 0);
					for (TourItem peer : geosynonyms) {
						peer.describteVerticallyBelow(g2, peer == currentTourItem, drawSettings.passTextFontHi);
						g2.translate(xPerPeer, 0);
					}
					g2.setTransform(before);
				}

				// The selection symbol is drawn after all items so it lies above them.
				currentLM.drawSymbolsGM(g2, null, drawSettings.imgSelectedItem, null, -1, zoomlevel, projection, offsetx,
						offsety);
			}
			// Bei aktuellem Day immer Start-und Endpunkt zeichnen.
			if (isCurrentDay()) {
				drawStartEndItem(g2);
			}

			// Symbol an der Mausposition
			Landmark mouseOverItem = getMouseOverMarker();
			if (mouseOverItem != null) {
				mouseOverItem.drawSymbolsGM(g2, null, ImageProvider.getBufferedImage("crosshair.png"), null, -1,
						zoomlevel, projection, offsetx, offsety);
			}

			drawSettings.passTextFont = oldfont;
			drawSettings.ortTextFont = oldortfont;
		}

		if (markerLayer == MarkerLayer.aboveAll) {
			drawRoadbookMarkers(g2, projection, zoomlevel, offsetx, offsety, interactiveColor);
		}
	}

	/**
	 * Draws in list order, so later markers cover earlier ones where they overlap.
	 */
	public void drawRoadbookMarkers(Graphics2D g2, MercatorProjection projection, int zoomLevel, long offsetx,
			long offsety, Color overrideFrameColor) {
		for (TourItem item : touritems) {
			drawSingleMarker(g2, projection, zoomLevel, offsetx, offsety, item, overrideFrameColor);
		}
	}

	private void drawSingleMarker(Graphics2D g2, MercatorProjection projection, int zoomLevel, long offsetx,
			long offsety, TourItem item, Color overrideFrameColor) {
		// Symbol of 20 pixels inside a ring 6 pixels wider; positions 1 to 8 move it 20 pixels
		// left, right, up, down or diagonally and draw an arrow from the landmark point to it, any
		// other value centres it on the point without arrow.
		int size = 20;
		int halfsize = 10;
		int arrowwidth = 10;
		int diagonalarrowwidth = 7;
		int circlewidth = 6;
		int halfcirclewidth = circlewidth / 2;
		double dist = 1.8;

		TourItemMarkerType markertype = item.getMarkerType();
		// Items without a marker type fall back to START when first and ZIEL when last; other
		// items without one draw nothing.
		if (markertype == null) {
			if (touritems.get(0) == item) {
				markertype = TourItemMarkerTypeList.getTourItemMarkerType(TourItemMarkerTypeList.ItemMarkerType.START);
			} else if (touritems.get(touritems.size() - 1) == item) {
				markertype = TourItemMarkerTypeList.getTourItemMarkerType(TourItemMarkerTypeList.ItemMarkerType.ZIEL);
			}
		}
		if (markertype != null && markertype.symbol != null) {
			int positionOffsetX = 0;
			int positionOffsetY = 0;
			int[] triangleX = null;
			int[] triangleY = null;
			int[] triangle2X = null;
			int[] triangle2Y = null;
			// Without a projection the screen position stored on the landmark is used as is.
			if (projection != null) {
				item.getLandmark().setScreenPosGM(projection, zoomLevel, offsetx, offsety);
			}
			Position3D screenpos = item.getLandmark().getScreenpos();
			// --- Position des Symbols relativ zur Landmarke
			switch (item.getMarkerPosition()) {
			case 1: // links
				positionOffsetX = -20;
				triangleX = new int[] { (int) screenpos.x, (int) screenpos.x + positionOffsetX,
						(int) screenpos.x + positionOffsetX };
				triangleY = new int[] { (int) screenpos.y, (int) screenpos.y - 10, (int) screenpos.y + 10 };

				triangle2X = new int[] { (int) screenpos.x - 2, (int) screenpos.x + positionOffsetX - 2,
						(int) screenpos.x + positionOffsetX - 2 };
				triangle2Y = new int[] { (int) screenpos.y, (int) screenpos.y - 10, (int) screenpos.y + 10 };

				break;
			// Example for position 2 with the point at (100, 50): the arrow runs from the point to
			// (120, 40) and (120, 60), the ring is drawn at (107, 37) with size 26, the white disc
			// at (108, 38) with size 24 and the icon at (110, 40), all centred on (120, 50).
			case 2: // rechts
				positionOffsetX = 20;
				triangleX = new int[] { (int) screenpos.x, (int) screenpos.x + positionOffsetX,
						(int) screenpos.x + positionOffsetX };
				triangleY = new int[] { (int) screenpos.y, (int) screenpos.y - 10, (int) screenpos.y + 10 };

				triangle2X = new int[] { (int) screenpos.x + 2, (int) screenpos.x + positionOffsetX + 2,
						(int) screenpos.x + positionOffsetX + 2 };
				triangle2Y = new int[] { (int) screenpos.y, (int) screenpos.y - 10, (int) screenpos.y + 10 };

				break;
			case 3: // oben
				positionOffsetY = -20;
				triangleX = new int[] { (int) screenpos.x, (int) screenpos.x - 10, (int) screenpos.x + 10 };
				triangleY = new int[] { (int) screenpos.y, (int) screenpos.y + positionOffsetY,
						(int) screenpos.y + positionOffsetY };

				triangle2X = new int[] { (int) screenpos.x, (int) screenpos.x - 10, (int) screenpos.x + 10 };
				triangle2Y = new int[] { (int) screenpos.y - 2, (int) screenpos.y + positionOffsetY - 2,
						(int) screenpos.y + positionOffsetY - 2 };
				break;
			case 4: // unten
				positionOffsetY = 20;
				triangleX = new int[] { (int) screenpos.x, (int) screenpos.x - 10, (int) screenpos.x + 10 };
				triangleY = new int[] { (int) screenpos.y, (int) screenpos.y + positionOffsetY,
						(int) screenpos.y + positionOffsetY };

				triangle2X = new int[] { (int) screenpos.x, (int) screenpos.x - 10, (int) screenpos.x + 10 };
				triangle2Y = new int[] { (int) screenpos.y + 2, (int) screenpos.y + positionOffsetY + 2,
						(int) screenpos.y + positionOffsetY + 2 };
				break;
			// Diagonal cases spread the arrow base 7 pixels to each side of the offset corner,
			// across the diagonal.
			case 5:// oben links
				positionOffsetX = -20;
				positionOffsetY = -20;
				triangleX = new int[] { (int) screenpos.x, (int) screenpos.x + positionOffsetX - diagonalarrowwidth,
						(int) screenpos.x + positionOffsetX + diagonalarrowwidth };
				triangleY = new int[] { (int) screenpos.y, (int) screenpos.y + positionOffsetY + diagonalarrowwidth,
						(int) screenpos.y + positionOffsetY - diagonalarrowwidth };

				triangle2X = new int[] { (int) screenpos.x - 2,
						(int) screenpos.x + positionOffsetX - diagonalarrowwidth - 2,
						(int) screenpos.x + positionOffsetX + diagonalarrowwidth - 2 };
				triangle2Y = new int[] { (int) screenpos.y - 2, (int) screenpos.y + positionOffsetY + diagonalarrowwidth - 2,
						(int) screenpos.y + positionOffsetY - diagonalarrowwidth - 2 };
				break;
			case 6:// oben rechts
				positionOffsetX = 20;
				positionOffsetY = -20;
				triangleX = new int[] { (int) screenpos.x, (int) screenpos.x + positionOffsetX - diagonalarrowwidth,
						(int) screenpos.x + positionOffsetX + diagonalarrowwidth };
				triangleY = new int[] { (int) screenpos.y, (int) screenpos.y + positionOffsetY - diagonalarrowwidth,
						(int) screenpos.y + positionOffsetY + diagonalarrowwidth };

				triangle2X = new int[] { (int) screenpos.x + 2,
						(int) screenpos.x + positionOffsetX - diagonalarrowwidth + 2,
						(int) screenpos.x + positionOffsetX + diagonalarrowwidth + 2 };
				triangle2Y = new int[] { (int) screenpos.y - 2,
						(int) screenpos.y + positionOffsetY - diagonalarrowwidth - 2,
						(int) screenpos.y + positionOffsetY + diagonalarrowwidth - 2 };
				break;
			case 7:// unten links
				positionOffsetX = -20;
				positionOffsetY = 20;
				triangleX = new int[] { (int) screenpos.x, (int) screenpos.x + positionOffsetX - diagonalarrowwidth,
						(int) screenpos.x + positionOffsetX + diagonalarrowwidth };
				triangleY = new int[] { (int) screenpos.y, (int) screenpos.y + positionOffsetY - diagonalarrowwidth,
						(int) screenpos.y + positionOffsetY + diagonalarrowwidth };

				triangle2X = new int[] { (int) screenpos.x - 2,
						(int) screenpos.x + positionOffsetX - diagonalarrowwidth - 2,
						(int) screenpos.x + positionOffsetX + diagonalarrowwidth - 2 };
				triangle2Y = new int[] { (int) screenpos.y + 2,
						(int) screenpos.y + positionOffsetY - diagonalarrowwidth + 2,
						(int) screenpos.y + positionOffsetY + diagonalarrowwidth + 2 };
				break;
			case 8:// unten rechts
				positionOffsetX = 20;
				positionOffsetY = 20;
				triangleX = new int[] { (int) screenpos.x, (int) screenpos.x + positionOffsetX - diagonalarrowwidth,
						(int) screenpos.x + positionOffsetX + diagonalarrowwidth };
				triangleY = new int[] { (int) screenpos.y, (int) screenpos.y + positionOffsetY + diagonalarrowwidth,
						(int) screenpos.y + positionOffsetY - diagonalarrowwidth };

				triangle2X = new int[] { (int) screenpos.x + 2,
						(int) screenpos.x + positionOffsetX - diagonalarrowwidth + 2,
						(int) screenpos.x + positionOffsetX + diagonalarrowwidth + 2 };
				triangle2Y = new int[] { (int) screenpos.y + 2,
						(int) screenpos.y + positionOffsetY + diagonalarrowwidth + 2,
						(int) screenpos.y + positionOffsetY - diagonalarrowwidth + 2 };
				break;
			default: // kein pfeil
				break;
			}
			ImageIcon icon = TourenplanerApp.getImageIconResized(markertype.symbol, size, size);
			// Nothing is drawn when the icon cannot be loaded.
			if (icon != null) {
				// Symbol mit weißem Circle darunter
				if (overrideFrameColor == null) {
					g2.setColor(Color.lightGray);
				} else {
					g2.setColor(overrideFrameColor);
				}
				g2.drawOval((int) screenpos.x - halfsize - halfcirclewidth + positionOffsetX,
						(int) screenpos.y - halfsize - halfcirclewidth + positionOffsetY, size + circlewidth,
						size + circlewidth);

				// Drawing order: frame ring and outer arrow in the frame colour, then the white
				// disc and the inner arrow shifted 2 pixels toward the symbol, then the icon.
				if (triangleX != null) {
					g2.fillPolygon(new Polygon(triangleX, triangleY, triangleX.length));
				}
				g2.setColor(Color.white);
				g2.fillOval((int) screenpos.x - halfsize - halfcirclewidth + 1 + positionOffsetX,
						(int) screenpos.y - halfsize - halfcirclewidth + 1 + positionOffsetY, size + circlewidth - 2,
						size + circlewidth - 2);
				if (triangle2X != null) {
					g2.fillPolygon(new Polygon(triangle2X, triangle2Y, triangle2X.length));
				}
				g2.drawImage(icon.getImage(), (int) screenpos.x - halfsize + positionOffsetX,
						(int) screenpos.y - halfsize + positionOffsetY, null);
			}
		}
	}

	/**
	 * Two passes over the segments: outlines first, then the stage line on top. Segments whose
	 * extent is invalid or lies outside the tile are skipped.
	 */
	private void drawPathsGM(Graphics2D g2, DrawSettings drawSettings, GMDrawSettings gmsettings, Color forcecolor, Float forcewidth,
			Extent tileExtent, int zoomlevel, MercatorProjection projection, long offsetx, long offsety,
			boolean useCurrentDayColour, boolean printMode) {
		if (touritems.size() >= 2) {
			Color color;
			BasicStroke stroke;
			Landmark start;
			Landmark next = null;
			Path path = null;

			// --- nicht aktuelle Etappe ---
			if (!isCurrentDay() && !useCurrentDayColour) {
				color = gmsettings.tour_nonselectedstage_color;
				stroke = gmsettings.getStroke("STROKE_NONSELECTEDSTAGE");
			}
			// --- aktuelle Etappe ---
			else {
				color = gmsettings.tour_selectedstage_color;
				stroke = gmsettings.getStroke("STROKE_SELECTEDSTAGE");
			}

			if (forcecolor != null) {
				color = forcecolor;
			}
			if (forcewidth != null) {
				stroke = new BasicStroke(forcewidth);
			}

			// Outline unter dem eigentlichen weg.
			BasicStroke outlineStroke = null;
			BasicStroke outlineStrokeBase = null;
			Color nextOutlineColor;
			BasicStroke nextOutlineStrokeBase;

			start = null;
			for (TourItem touritem : touritems) {
				next = touritem.getLandmark();
				if (start == null) {
					start = next;
					continue;
				}
				// connectionForDrawing may yield null; the extent check below then skips the
				// segment.
				path = connectionForDrawing(start, touritem);
				start = next;

				Extent pathExtent = path == null ? null : path.getExtent();
				if (pathExtent == null || !pathExtent.isValid() || pathExtent.isDisjunct(tileExtent)) {
					continue;
				}

				UserSettings settings = UserSettings.getInstance();
				// Outlines need a positive outline width outside print mode. The XOR picks the
				// group: with outlining of routed paths on, every path except UpdatingCustomPath
				// gets one; with it off, only UpdatingCustomPath does. The ^ binds tighter than
				// &&.
				if (!printMode && path != null && settings.key_OUTLINE_WIDTH.getLong() > 0
						&& settings.key_OUTLINE_QDTP_PATHS.get() ^ path instanceof UpdatingCustomPath) {

					int markPathMode = drawSettings.getMarkPathMode();
					// Highlighted paths come first, then path states 1 to 49, which the comment
					// calls unpaved, then the plain path colour.
					if (markPathMode != 0 && path.isMarked(markPathMode, drawSettings)) {
						// im map hervorheben
						nextOutlineColor = gmsettings.map_highlightedpath_color;
						nextOutlineStrokeBase = gmsettings.getStroke("STROKE_HIGHLIGHTEDPATH");
					} else if (path.getState() > 0 && path.getState() < 50) {
						// ungeteerte Strecken
						nextOutlineColor = gmsettings.map_unpavedpath_color;
						nextOutlineStrokeBase = gmsettings.getStroke("STROKE_UNPAVEDPATH");
					} else {
						nextOutlineColor = gmsettings.map_path_color;
						nextOutlineStrokeBase = gmsettings.getStroke("STROKE_PATH");
					}
					g2.setColor(nextOutlineColor);

					// The widened stroke is rebuilt only when the base stroke changes. Example:
					// base width 3 and outline width 2 give 5, with butt caps and the base's join
					// and dash.
					if (outlineStroke == null || outlineStrokeBase != nextOutlineStrokeBase) {
						outlineStroke = new BasicStroke(nextOutlineStrokeBase.getLineWidth()
								+ settings.key_OUTLINE_WIDTH.getLong(), BasicStroke.CAP_BUTT,
								nextOutlineStrokeBase.getLineJoin(), nextOutlineStrokeBase.getMiterLimit(),
								nextOutlineStrokeBase.getDashArray(), nextOutlineStrokeBase.getDashPhase());
						outlineStrokeBase = nextOutlineStrokeBase;
					}

					GMTileGenerator.drawPath(g2, path, tileExtent, zoomlevel, projection, offsetx, offsety,
							outlineStroke);
				}
			}

			// Nun der generelle weg.
			g2.setColor(color);
			start = null;
			for (TourItem touritem : touritems) {
				next = touritem.getLandmark();
				if (start == null) {
					start = next;
					continue;
				}
				path = connectionForDrawing(start, touritem);
				start = next;

				if (path != null) {
					Extent pathExtent = path.getExtent();
					if (pathExtent.isValid() && !pathExtent.isDisjunct(tileExtent)) {
						GMTileGenerator.drawPath(g2, path, tileExtent, zoomlevel, projection, offsetx, offsety, stroke);
					}
				}
			}
		}
	}

	/**
	 * Liefert den Pfad, der für das Zeichnen der Linie von (last) nach (item) verwendet werden soll: ein passender
	 * forcedpath, sonst der {@link TourItem#getPathTo() pfad von item}, sonst die Verbindung der Landmarken.
	 * 
	 * @param last
	 * @param item
	 * @return
	 */
	private Path connectionForDrawing(Landmark last, TourItem item) {
		Path path = null;
		Landmark next = item.getLandmark();
		for (Path forcedpath : forcedpaths) {
			if (forcedpath.connects(last, next)) {
				path = forcedpath;
				break;
			}
		}
		if (path == null) {
			path = item.getPathTo();
		}
		if (path == null) {
			// Wenn keine vorgegebene Verbindung UND kein pfad zugewiesen ist,
			// ermittle durch Marken-Verbindung.
			Path connpath = last.getPathTo(next);
			// The repathing message is logged only for the current day of the application's
			// current tour.
			if (this == TourenplanerApp.getApplicationInstance().getCurrentTour().getCurrentday()) {
				LOG.debug("touritem #{} re-pathing for draw {}\n   old path {}\n   new path {}",
						Logs.lazy(() -> "" + touritems.indexOf(item)), item, path, connpath);
			}
			path = connpath;
		}
		return path;
	}

	/** Zeichnet den alternativen Weg */
	private void drawAlternative(Graphics2D g2, DrawSettings settings) {
		// Draws from landmark to landmark through getPathTo rather than the items' own paths, as a
		// translucent blue 5-pixel line.
		if (alternativetouritems.size() >= 2) {
			Landmark last;
			Landmark next;
			Path path;
			Color color;
			Stroke stroke;

			last = alternativetouritems.get(0).getLandmark();
			color = new Color(0, 0, 255, 120); // Blau transparent
			stroke = new BasicStroke(5);

			g2.setColor(color);
			for (int i = 1; i < alternativetouritems.size(); i++) {
				next = alternativetouritems.get(i).getLandmark();
				path = last.getPathTo(next);
				if (path != null) {
					path.draw(g2, settings, color, null, stroke, false);
				}
				last = next;
			}
		}
	}

	/**
	 * Same walk as drawAlternative for tiles, always with translucent blue and width 5.
	 */
	private void drawAlternativeGM(Graphics2D g2, GMDrawSettings gmsettings, Color color, Float forcewidth,
			Extent tileExtent, int zoomlevel, MercatorProjection projection, long offsetx, long offsety) {
		if (alternativetouritems.size() >= 2) {
			Landmark last;
			Landmark next;
			Path path;
			Color colorPath;
			Stroke stroke;

			last = alternativetouritems.get(0).getLandmark();
			colorPath = new Color(0, 0, 255, 120); // Blau transparent
			stroke = new BasicStroke(5);
			g2.setColor(colorPath);
			for (int i = 1; i < alternativetouritems.size(); i++) {
				next = alternativetouritems.get(i).getLandmark();
				path = last.getPathTo(next);
				if (path != null) {
					GMTileGenerator.drawPath(g2, path, tileExtent, zoomlevel, projection, offsetx, offsety, stroke);
				}
				last = next;
			}
		}
	}

	/**
	 * Appends to the caller's list; forced paths and the items' own paths are not consulted, and
	 * gaps are skipped. Fewer than two items add nothing.
	 */
	public void getPaths(List<Path> list) {
		if (touritems.size() < 2) {
			return;
		}
		Landmark last;
		Landmark next;
		Path path;

		last = touritems.get(0).getLandmark();
		for (int i = 1; i < touritems.size(); i++) {
			next = touritems.get(i).getLandmark();
			path = last.getPathTo(next);

			if (path != null) {
				list.add(path);
			}
			last = next;
		}
	}

	/**
	 * Fasst alle Pfade dieser Etappe zu einem einzelnen Pfad zusammen und fügt ihn der Liste hinzu.
	 */
	public void getTotalPath(List<Path> list) {
		// Concatenates each segment's points in travel direction into one new Path named after the
		// day's position; one path is added even for an empty day.
		Path newpath;
		Landmark last, next;
		Path path;
		List<Position3D> points;

		newpath = new Path();
		points = newpath.getPoints();
		if (touritems.size() > 0) {
			next = last = touritems.get(0).getLandmark();
			for (int i = 1; i < touritems.size(); i++) {
				next = touritems.get(i).getLandmark();
				path = last.getPathTo(next);

				if (path != null) {
					List<Position3D> pathpoints = path.getPointsDirected(last);
					points.addAll(pathpoints);
				}
				last = next;
			}
		}
		newpath.setName(TPStrings.get("MENU_DAY") + " " + getDayInTour());
		list.add(newpath);
	}

	/** Berechnet Länge, Höhen, Steigungen und Zeitplan der Etappe neu. */
	public final Recalculator<Day> recalc = new Recalculator<Day>() {
		@Override
		protected void applyChanges() {
			paths.clear();
			extent = new Extent();
			length = 0;
			lengthMitHoehen = 0;
			maxAltitude = 0;
			minAltitude = 100000;
			totalclimb = 0;
			checksum = 0;
			double lastNamedpathlength = 0;

			profile.reset();
			contributionlist = new ContributionList();

			// An empty day returns here, before tour.recalc and onChange are requested.
			if (touritems.size() == 0) {
				return;
			}

			// Runs before altitudes are read so custom points already hold interpolated heights.
			setAltitudeForCustomLandmarks();

			profile.addDay(Day.this, 0);

			Landmark next;

			Landmark prev = touritems.get(0).getLandmark();
			extent.include(prev.getPosition());
			maxAltitude = prev.getAltitude();
			minAltitude = prev.getAltitude();

			double lastheight = prev.getAltitude();
			double lastNamedheight = lastheight;
			double climb;
			double gradient;
			double gradientLastNamed;
			double pathlength;

			// checksum starts with the start landmark's id.
			checksum += prev.getId();
			touritems.get(0).setDistance(0);
			touritems.get(0).setTotalclimb(0);

			// The first item has the start landmark and is skipped by the check below, as is any
			// item repeating the previous landmark; such items keep their old distance, climb and
			// gradient, but their geosynonyms are still reset.
			for (TourItem item : touritems) {
				item.resetGeosynonyms();
				next = item.getLandmark();
				if (next == prev) {
					continue;
				}
				Landmark cur = prev;
				checksum += next.getId();
				String sName = next.getName();
				gradient = -Double.MAX_VALUE;
				gradientLastNamed = -Double.MAX_VALUE;
				pathlength = 0;
				Path path = null;
				// Same choice as connectionForDrawing: a forced path, then the item's path, then
				// the landmark connection.
				for (Path forcedpath : forcedpaths) {
					if (forcedpath.connects(cur, next)) {
						path = forcedpath;
						break;
					}
				}
				if (path == null) {
					path = item.getPathTo();
				}
				if (path == null) {
					path = cur.getPathTo(next);
				}
				// A disconnected segment adds no length, climb or path, so paths then has fewer
				// entries than segments.
				if (path == null) {
					LOG.debug("disconnected:{}->{}", cur.getId(), next.getId());
				} else {
					List<Position3D> points = path.getPoints();
					for (Position3D point : points) {
						extent.include(point);
					}
					checksum += points.size();

					pathlength = path.getLaenge();
					length += pathlength;
					if (path.getHeightmode() == 2) {
						lengthMitHoehen += pathlength;
					}

					// Climb is measured in travel direction from cur.
					climb = path.getClimb(cur);
					totalclimb += climb;

					// Each path's length is credited to its author for the contribution
					// percentages.
					contributionlist.addContribution(path.getAuthor(), pathlength);

					maxAltitude = Math.max(maxAltitude, path.getMaxheight());
					// A minimum height of -1 is left out of minAltitude.
					if (path.getMinheight() != -1) {
						minAltitude = Math.min(minAltitude, path.getMinheight());
					}
					LOG.trace("{} Hmin: {}, Hmax: {} -> Hmin: {}, Hmax: {}", path.getClass().getSimpleName(),
							path.getMinheight(), path.getMaxheight(), minAltitude, maxAltitude);
					paths.add(path);
				}

				// Die Höhe der Punkte hinzufügen.
				extent.include(next.getPosition());
				if (next.getAltitude() > maxAltitude) {
					maxAltitude = next.getAltitude();
				}
				if (next.getAltitude() < minAltitude) {
					minAltitude = next.getAltitude();
				}
				LOG.trace("Mark ({}) H: {} -> Hmin: {}, Hmax: {}", next.getNameOrID(), next.getAltitude(), minAltitude, maxAltitude);

				// Unnamed items carry their length forward so the next named item gets the
				// gradient from the last named one. Example: named A at 200 m, unnamed B, named C
				// at 260 m, 0.5 and 0.7 km apart: (260 - 200) / (1.2 * 10) = 5.
				lastNamedpathlength += pathlength;
				if (pathlength > 0) {
					// A pathlength below 1 m gives no gradient (-Double.MAX_VALUE). Otherwise the
					// factor 10 gives percent when altitudes are in metres and lengths in
					// kilometres: 50 m over 1 km gives 50 / (1 * 10) = 5.
					if (Double.compare(0.001, pathlength) > 0) {
						// weniger als 1m pfadlänge.
						gradient = -Double.MAX_VALUE;
					} else {
						// berechnung der steigung von prev auf next, in %
						gradient = (next.getAltitude() - lastheight) / (pathlength * 10);
					}

					if (sName != null && sName.length() > 0) {
						if (Double.compare(0.001, lastNamedpathlength) > 0) {
							gradientLastNamed = -Double.MAX_VALUE;
						} else {
							// Steigung vom letzten benannten Ort auf diesen.
							gradientLastNamed = (next.getAltitude() - lastNamedheight) / (lastNamedpathlength * 10);
						}

						lastNamedheight = next.getAltitude();
						lastNamedpathlength = 0;
					}
				}
				// Only a positive altitude becomes the base for the next gradient; an item at 0
				// keeps the previous base.
				if (next.getAltitude() > 0) {
					lastheight = next.getAltitude();
				}

				// Distance and total climb are cumulative from the start.
				item.setDistance(length);
				item.setTotalclimb(totalclimb);
				item.setGradient(gradient);
				if (sName != null && sName.length() > 0) {
					item.setGradientLastNamed(gradientLastNamed);
				}
				prev = next;
			}
			// Percentages are relative to the stage length just summed.
			contributionlist.setPercentage(length);

			// Must follow the loop: calcSchedule reads the item distances just set.
			List<GradientProfileSection> gradientprofile = calculateMinMaxGradient();

			calcSchedule(gradientprofile);

			double[] sqzs = profile.calculateSQZ();
			sqz = sqzs[0];
			qdhaerte = sqzs[1];

			LOG.debug("Day ({}) Hmin: {}, HMax: {}   {}", touritems.size(), minAltitude, maxAltitude, Day.this);
			LOG.debug("{}", Logs.lazy(() -> {
				StringBuilder sb = new StringBuilder();
				for (TourItem ti : touritems) {
					sb.append("\n  ").append(ti.getPathTo().toStringFor(ti.getLandmark()))//
							.append("  => ").append(ti.getLandmark().shortString())//
							.append(" ").append(ti.getType() == TYPE.SELECTABLE ? TYPE.SELECTABLE : ("" + ti.getType()).substring(0, 2));
				}
				return sb.toString();
			}));
			LOG.debug("Day extent LL{}, UR{}", extent.getLl(), extent.getUr());
			// The tour's recalculation is requested and the listeners are called last, once all
			// values are updated.
			tour.recalc.nowOrLater();
			Day.this.onChange();
		}
	};

	/**
	 * Position der Etappe in der Tour (1 = erste), <code>-1</code> falls die Etappe nicht in der Tour ist.
	 */
	public long getDayInTour() {
		int idx = tour.getDays().indexOf(this);
		if (idx >= 0) {
			return idx + 1;
		}
		return -1;
	}

	/**
	 * Wrapper whose toString is toLongString, for widgets that list days by their text.
	 */
	public class SelectorItem {
		public Day day() {
			return Day.this;
		}

		@Override
		public String toString() {
			return day().toLongString();
		}
	}

	public final SelectorItem selectorItem = new SelectorItem();

	/**
	 * Liefert eine Klartextdarstellung dieser Etappe
	 *
	 * @return
	 */
	@Override
	public String toString() {
		// Debug form '{short:count:[...]}': selectable items in parentheses, the selection wrapped
		// in '<' and '>', and before each item whose path joins two different points a connector
		// '-nC-', where n counts the segments since the previous selectable item and C is b for
		// UpdatingCustomPath, | for CustomPath and q otherwise. Example: after a selectable item,
		// two generated items and a selectable one on routed paths add -3q-(name).
		StringBuilder sb = new StringBuilder().append("{");
		sb.append(toShortString());
		sb.append(":").append(touritems.size());
		sb.append(":[");
		int skipped = 0;
		Landmark last = null;
		StringBuilder sbSub = new StringBuilder();
		for (TourItem ti : touritems) {
			Landmark cur = ti.getLandmark();
			Path path = ti.getPathTo();
			if (path != null && (path.getEndPoint() != cur && path.getStartPoint() != cur
					|| (last != null && (path.getEndPoint() != last && path.getStartPoint() != last)))) {
				sbSub.append("[").append(last.shortString()).append("->").append(cur.shortString()).append("!=")
						.append(path.getStartPoint().shortString()).append("->").append(path.getEndPoint().shortString()).append("]");
			}
			// Generated items only raise the segment counter.
			if (ti.getType() != TYPE.SELECTABLE) {
				skipped++;
				last = cur;
				continue;
			}
			if (path != null && path.getStartPoint() != path.getEndPoint()) {
				String conn;
				if (path.getStartPoint() == path.getEndPoint()) {
					conn = "=";
				} else if (path instanceof UpdatingCustomPath) {
					conn = "b";
				} else if (path instanceof CustomPath) {
					conn = "|";
				} else {
					conn = "q";
				}
				sb.append("-");
				sb.append(skipped).append(conn);
				sb.append("-");
			}
			String land = cur.shortString();
			if (ti == currentTourItem) {
				sb.append("<");
			}
			sb.append("(");
			sb.append(land);
			sb.append(")");
			if (ti == currentTourItem) {
				sb.append(">");
			}

			skipped = 1;
			last = cur;
			sbSub.setLength(0);
		}
		sb.append("]}");
		return sb.toString();
	}

	/** Liefert einen Klartext mit Etappennummer bzw. Start/Ziel sowie Länge und Höhenmetern. */
	public String toLongString() {
		// Example: title 'E12b Ridge' gives the stage label, then '12b (' length ' km, ' climb '
		// Hm)'; without a matching title it uses '#', the position and, for two or more items, the
		// start and end names.
		StringBuilder sb = new StringBuilder();
		sb.append(TPStrings.get("LABEL_STAGE")).append(" ");
		ShortDayKey key = getShortDayFromTitle();
		if (key != null) {
			sb.append(key.number).append(Nullsafe.string(key.variant));
		} else {
			sb.append('#').append(getDayInTour());
			if (touritems.size() > 1) {
				Landmark start = touritems.get(0).getLandmark();
				// gleichbedeutend mit getEndLandmark
				Landmark end = touritems.get(touritems.size() - 1).getLandmark();
				sb.append(" ");
				sb.append(start.getNameOrID());
				sb.append(" - ");
				sb.append(end.getNameOrID());
			}
		}
		sb.append(" (");
		sb.append(fmtDistance.format(getLength()));
		sb.append(" km");
		sb.append(", ");
		sb.append(fmtAltitude.format(getTotalclimb()));
		sb.append(" Hm");
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Liefert eine kurze Klartextdarstellung dieser Etappe.
	 *
	 * @return
	 */
	public String toShortString() {
		if (touritems.size() == 0) {
			return TPStrings.get("ERROR_NOTOUR_COMBO");
		}
		StringBuilder rc = new StringBuilder();
		ShortDayKey key = getShortDayFromTitle();
		if (key != null) {
			rc.append(key.number).append(Nullsafe.string(key.variant));
		} else {
			rc.append('#').append(getDayInTour());
		}

		rc.append(" (");
		rc.append(fmtDistance.format(getLength()));
		rc.append(" km");
		rc.append(", ");
		rc.append(fmtAltitude.format(getTotalclimb()));
		rc.append(" Hm");
		rc.append(")");
		return rc.toString();
	}

	/**
	 * Liefert den KML-Titel der Etappe mit Start/Ziel, Länge und Höhenmetern.
	 *
	 * @return
	 */
	public String getKMLTitle() {
		// Unlike the labels above, always uses the position in the tour, ignores the title, and
		// adds start and end names for any non-empty day, so a single item shows its name twice.
		StringBuffer rc = new StringBuffer(TPStrings.get("MENU_DAY") + " ");
		rc.append(getDayInTour());
		if (touritems.size() > 0) {
			final Landmark start = touritems.get(0).getLandmark();
			final Landmark end = touritems.get(touritems.size() - 1).getLandmark();
			rc.append(": ");
			rc.append(start.getNameOrID());
			rc.append(" - ");
			rc.append(end.getNameOrID());
		}

		rc.append(" (");
		rc.append(fmtDistance.format(getLength()));
		rc.append(" km");
		rc.append(" , ");
		rc.append(fmtAltitude.format(getTotalclimb()));
		rc.append(" hm");
		rc.append(")");
		return rc.toString();
	}

	/**
	 * Kehrt die Reihenfolge der Wegpunkte um und berechnet neu.
	 */
	public void reverse() {
		List<TourItem> reversedtouritems = new ArrayList<TourItem>();

		for (int i = touritems.size() - 1; i >= 0; i--) {
			// Each item is rebuilt with the path from its new predecessor, which is the path the
			// old successor carried; the new start gets a dummy path.
			TourItem old = touritems.get(i);
			// Example: A(dummy), B(path AB), C(path BC) becomes C(dummy), B(path BC), A(path AB);
			// types and metadata are kept.
			Path pathTo = i == touritems.size() - 1 ? Path.dummyPathForStartTourItem(old.getLandmark())
					: touritems.get(i + 1).getPathTo();
			reversedtouritems.add(new TourItem(old.getLandmark(), pathTo, old.getType(), old.getRoutingMode()).withMetaCopy(old));
		}

		touritems.clear();
		touritems.addAll(reversedtouritems);

		// The selection is cleared because the selected item object is not in the rebuilt list.
		recalc.nowOrLater();
		setCur(null);
	}

	/**
	 * Liefert true, wenn item der letzte punkt ist.
	 *
	 * @param item
	 * @return
	 */
	public boolean isEndpoint(TourItem item) {
		if (touritems.size() == 0) {
			return false;
		}
		return item == touritems.get(touritems.size() - 1);
	}

	/**
	 * Liefert true, wenn item der erste punkt ist.
	 *
	 * @param item
	 * @return
	 */
	public boolean isStartpoint(TourItem item) {
		if (touritems.size() == 0) {
			return false;
		}
		return item == touritems.get(0);
	}

	/**
	 * Splittet diese Etappe an splititem. Dies kann jedes item sein, ausgenommen das Ende.
	 *
	 * @return Die neue Etappe, ODER <code>null</code> bei Fehler.
	 */
	public Day split(TourItem splititem) {
		// Requires some selection, though splititem itself need not be selected. Splitting at the
		// last item returns null; a splititem not in the day leaves iSplit at size, so the new day
		// stays empty and this day keeps its items but loses its selection.
		if (getCurrentLandmark() == null)
		{
			return null;
		}
		int iSplit;

		for (iSplit = 0; iSplit < touritems.size(); iSplit++) {
			TourItem item = touritems.get(iSplit);
			if (item == splititem) {
				break;
			}
		}
		if (iSplit == touritems.size() - 1) {
			// Ende
			return null;
		}

		// Tour recalculation is opened as deferred while both days change and closed by
		// noopOrNested at the end.
		Recalculator<Tour>.Edit tourCalc = tour.recalc.later();

		Day newday = new Day(tour, tpa);

		// Example: five items split at index 2: the new day gets a copy of item 2, carrying its
		// old path, and the original items 3 and 4; this day keeps 0 to 2, so the split landmark
		// ends one day and starts the next.
		for (int i = iSplit; i < touritems.size(); i++) {
			TourItem item = touritems.get(i);
			if (i == iSplit) {
				TourItem itemnew = new TourItem(item.getLandmark(), item.getPathTo(), item.getType(),
						splititem.getRoutingMode());
				item = itemnew;
			}
			newday.getTourItems().add(item);
			newday.recalc.nowOrLater();
		}

		// --- alte Etappe kürzen: iSplit bleibt in der Etappe
		for (int i = touritems.size() - 1; i > iSplit; i--) {
			touritems.remove(i);
		}
		setCur(null);
		recalc.nowOrLater();
		tourCalc.noopOrNested();
		return newday;
	}

	/** Löscht alle tourdaten der etappe */
	public void reset() {
		// Clears the selection and the items; forced paths and the alternative are kept.
		setCur(null);
		touritems.clear();
		this.recalc.nowOrLater();
	}

	public boolean isCurrentDay() {
		return tour.getCurrentday() == this;
	}

	/**
	 * Selects the last item, if any.
	 */
	public void setCurrentDayToEnd() {
		if (touritems.size() > 0) {
			setCur(touritems.get(touritems.size() - 1));
		}
	}

	/**
	 * Deletes the selection; false when nothing is selected.
	 */
	public boolean deleteCurrentItem(UiState uiState) {
		return deleteTourItem(getCur(), uiState);
	}

	public boolean deleteTourItem(TourItem cursorTourItem, UiState uiState) {
		return deleteTourItemNeu(cursorTourItem, uiState);
	}

	private int findMatchingIndex(int base, final int to, TiMatcher accept) {
		// Searches from base, excluded, toward to, clamped to the list. Example: base 3 with to =
		// size checks 4 to size - 1; base 3 with to = -1 checks 2 down to 0. Equal bounds, a null
		// matcher or no match give -1.
		final int dir = Integer.signum(to - base);
		if (dir == 0) {
			return -1;
		}
		if (accept == null) {
			return -1;
		}
		if (to > base) {
			// Nur bis einschließlich size - 1 prüfen
			int limit = Math.min(touritems.size() - 1, to);
			for (int i = base + 1; i <= limit; i++) {
				TourItem item = touritems.get(i);
				if (accept.matches(item)) {
					return i;
				}
			}
		} else {
			int limit = Math.max(0, to);
			for (int i = base - 1; i >= limit; i--) {
				TourItem item = touritems.get(i);
				if (accept.matches(item)) {
					return i;
				}
			}
		}
		return -1;
	}

	private boolean deleteTourItemNeu(TourItem currenttouritem, UiState uiState) {
		// Löscht das Item samt der generierten Items bis zu den benachbarten selektierbaren Items
		// und verbindet diese neu.
		if (currenttouritem == null || touritems.isEmpty()) {
			return false;
		}

		// Routes over the currently loaded maps.
		MapList maps = TourenplanerEngine.getLoadedMaps();

		// Deleting the start also removes the generated items that led to the next selectable one;
		// the new first item keeps its incoming path rather than a dummy.
		if (touritems.get(0) == currenttouritem) {
			touritems.remove(0);

			while (touritems.size() > 0 && touritems.get(0).getType() == TYPE.GENERATED) {
				touritems.remove(0);
			}

			// The selection moves only when the deleted item was selected.
			if (this.currentTourItem == currenttouritem) {
				if (touritems.size() > 0) {
					setCur(touritems.get(0));
				} else {
					setCur(null);
				}
			}
			recalc.nowOrLater();
			return true;
		} else if (touritems.get(touritems.size() - 1) == currenttouritem) {
			touritems.remove(touritems.size() - 1);

			TourItem touritem = touritems.get(touritems.size() - 1);
			while (touritem != null && touritem.getType() == TYPE.GENERATED) {
				touritems.remove(touritems.size() - 1);
				touritem = touritems.get(touritems.size() - 1);
			}

			if (this.currentTourItem == currenttouritem) {
				if (touritem != null) {
					setCur(touritem);
				} else {
					setCur(null);
				}
			}

			recalc.nowOrLater();
			return true;
		} else {
			// Vorgänger und Nachfolger (selektierbar) ermitteln
			int iCursor = touritems.indexOf(currenttouritem);
			if (iCursor < 0) {
				return false; // nicht aus dieser etappe.
			}
			// Neighbours are the nearest items for which isSelected holds; without one, the first
			// or last item is used instead.
			int iPred = Math.max(0, findMatchingIndex(iCursor, 0, TourItem::isSelected));
			int iSucc = findMatchingIndex(iCursor, touritems.size(), TourItem::isSelected);
			iSucc = iSucc == -1 ? touritems.size() - 1 : iSucc;

			TourItem pred = touritems.get(iPred);
			TourItem succ = touritems.get(iSucc);
			DjkMode routingMode;
			// custom-referenzen lösen.
			{
				boolean customCur = currenttouritem.getLandmark() instanceof CustomLandmark;
				boolean customBefore = pred.getLandmark() instanceof CustomLandmark;
				boolean customAfter = succ.getLandmark() instanceof CustomLandmark;

				// Löscht den Pfad von pred
				if (customCur || customBefore) {
					Path path = currenttouritem.getLandmark().getPathTo(pred.getLandmark());
					if (path == null) {
						path = pred.getLandmark().getPathTo(currenttouritem.getLandmark());
					}
					pred.getLandmark().deregisterPath(path);
					currenttouritem.getLandmark().deregisterPath(path);
				}
				// Löscht den Pfad zu succ
				if (customCur || customAfter) {
					Path path = currenttouritem.getLandmark().getPathTo(succ.getLandmark());
					if (path == null) {
						path = succ.getLandmark().getPathTo(currenttouritem.getLandmark());
					}
					succ.getLandmark().deregisterPath(path);
					currenttouritem.getLandmark().deregisterPath(path);
				}

				// Die tour-Items zwischen Vorgänger und Nachfolger löschen
				Day.this.touritems.subList(iPred + 1, iSucc).clear();
				iSucc = iPred + 1;

				// Sonderfall: Vorgänger und Nachfolger sind dieselbe Landmarke
				if (pred.getLandmark() == succ.getLandmark()) {
					// pred and succ share one landmark, so no route is built: pred takes over
					// succ's metadata and succ, which still carries the path from the deleted item,
					// is removed.
					pred.withMetaCopy(succ);
					touritems.remove(iSucc);
					if (this.currentTourItem == currenttouritem || this.currentTourItem == succ) {
						this.setCur(pred);
					}
					recalc.nowOrLater();
					return true;
				}

				// routing modus für die wegpunkte:
				routingMode = UserSettings.getInstance().key_ROUTING_MODE.getMode();

				List<Path> bestPath;
				// Dijkstra runs only when neither neighbour is custom and routed insertion is
				// chosen in the UI; otherwise, or when no route is found, createCustomPath joins
				// them directly.
				if (!customBefore && !customAfter && uiState.isInsertQdtp()) {
					bestPath = findBestPathDijkstra(pred.getLandmark(), succ.getLandmark(), maps);
				} else {
					bestPath = ImmutableList.of();
				}

				List<TourItem> toInsert = new ArrayList<>();
				if (bestPath == null) {
					bestPath = ImmutableList.of();
				}
				if (bestPath.isEmpty()) {
					// Kein Weg gefunden: direkte Verbindung
					CustomPath customPath = createCustomPath(pred.getLandmark(), succ.getLandmark());

					bestPath = ImmutableList.of(customPath);
				}

				Landmark start = pred.getLandmark();

				// Alle Pfade bis auf den letzten als generierte Items einfügen
				for (int i = 0; i < bestPath.size() - 1; i++) {
					Path path = bestPath.get(i);
					if (path.getStartPoint().getId() == start.getId()) {
						start = path.getEndPoint();
					} else {
						start = path.getStartPoint();
					}
					toInsert.add(new TourItem(start, path, TYPE.GENERATED, routingMode));
				}
				touritems.addAll(iSucc, toInsert);
				iSucc += toInsert.size();

				// Der Nachfolger erhält den letzten Pfad
				TourItem newSucc = new TourItem(//
						succ.getLandmark(), bestPath.get(bestPath.size() - 1), //
						succ.getType(), routingMode) //
								.withMetaCopy(succ);
				// succ is replaced by a copy holding the last path plus succ's type and metadata.
				touritems.set(iSucc, newSucc);

				// A user setting decides whether the selection moves to the predecessor or to the
				// end.
				if (this.currentTourItem == currenttouritem) {
					if (UserSettings.getInstance().key_PATH_ITEMDELETION_SELECTPREVIOUS.getBoolean()) {
						setCur(pred);
					} else {
						setCurrentDayToEnd();
					}
				}
				recalc.nowOrLater();
				return true;
			}
		}
	}

	/**
	 * An UpdatingCustomPath, which requests recalc when it updates, is used only when the
	 * application exists and its UI is in brouter insert mode; otherwise a straight CustomPath.
	 */
	private CustomPath createCustomPath(Landmark lastLandmark, Landmark nextLandmark) {
		CustomPath retval;
		boolean useBrouter = (TourenplanerApp.getApplicationInstance() != null) &&
				TourenplanerApp.getApplicationInstance().uiState.isInsertBrouter();
		if (useBrouter) {
			retval = new UpdatingCustomPath(lastLandmark, nextLandmark, recalc::nowOrLater, null);
		} else {
			retval = new CustomPath(lastLandmark, nextLandmark);
		}
		return retval;
	}

	/**
	 * Matches by id, so another instance of the same landmark counts.
	 */
	public boolean isLandmarkUsed(Landmark mark) {
		for (TourItem item : getTourItems()) {
			if (item.getLandmark().getId() == mark.getId()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Liefert alle Regions-IDs, zu denen diese etappe Punkte enthält
	 *
	 * @return
	 */
	public List<String> getRegionIDs() {
		// Regions are kept in first-seen order without duplicates; empty or missing ones are
		// skipped.
		List<String> list = new ArrayList<String>();
		HashSet<String> hsRegions = new HashSet<>();

		for (TourItem item : getTourItems()) {
			String region = item.getLandmark().getRegion();
			if (Nullsafe.hasText(region) && hsRegions.add(region)) {
				list.add(region);
			}
		}
		return list;
	}

	/**
	 * Stellt sicher, dass der gegebene Punkt (falls er ein noch nicht verbundener UserLandmark ist) mit einem Weg
	 * verbunden wird.
	 *
	 * @param mark
	 * @return True, falls ein passender Weg gefunden wurde.
	 */
	public boolean ensureUserlandmarkConnected(Landmark mark) {
		// Snaps an unconnected UserLandmark onto the best fitting map path: the path is split at
		// the landmark, each piece is registered with the engine and with both its end landmarks
		// so getPathTo finds it, then the landmark itself is registered. It returns true once a
		// path was found, even if splitting yields no pieces.
		if (!(mark instanceof UserLandmark)) {
			return false;
		}
		if (mark.isConnected()) {
			// bereits verbunden.
			return false;
		}

		Path path = MapList.getInstance().guessBestPathFit(mark.getPosition().getX(), mark.getPosition().getY(), false, 0.1, true, false);
		if (path != null) {
			// Aufteilen und registrieren
			List<Path> paths = path.splitAtWaypointNeu(mark);
			if (paths != null) {
				for (Path piece : paths) {
					piece.extradist = 0.0001;
					TourenplanerEngine.getInstance().registerPath(piece);
					// Bei Landmarke registrieren, damit getPathTo() den Teilpfad findet.
					piece.getStartPoint().registerPath(piece);
					piece.getEndPoint().registerPath(piece);
				}
				TourenplanerEngine.getInstance().registerLandmark(mark);
			}
			return true;
		}
		return false;
	}

	public double getMaxGradient() {
		return maxGradient;
	}

	public double getMinGradient() {
		return minGradient;
	}

	public double getSQZ() {
		return sqz;
	}

	public double getQDHaerte() {
		return qdhaerte;
	}

	public double getRideTime() {
		return rideTime;
	}

	public double getAvgSpeed() {
		return avgSpeed;
	}

	/** Ermittelt minimale und maximale Steigung und liefert das Steigungsprofil. */
	public List<GradientProfileSection> calculateMinMaxGradient() {
		// With no sections both limits fall back to 0.
		List<GradientProfileSection> gradientprofile = profile.getGradientProfile(gradientScale, false);

		minGradient = Double.MAX_VALUE;
		maxGradient = -Double.MAX_VALUE;

		for (GradientProfileSection section : gradientprofile) {
			double gradient = section.getGradient();
			if (gradient < minGradient)
				minGradient = gradient;
			if (gradient > maxGradient)
				maxGradient = gradient;
		}
		if (minGradient == Double.MAX_VALUE) {
			minGradient = 0;
		}
		if (maxGradient == -Double.MAX_VALUE) {
			maxGradient = 0;
		}
		return gradientprofile;
	}

	/**
	 * Berechnet Zeiten der Items, Fahrzeit und Durchschnittsgeschwindigkeit.
	 * @param gradientprofile Das Steigungsprofil der Etappe
	 */
	public void calcSchedule(List<GradientProfileSection> gradientprofile)
	{
		// Speeds come from SpeedCalculator per gradient section; times are seconds and each item's
		// time is its arrival, before its own delay. Example: sections [0, 2) at 20 and [2, 5) at
		// 10 with the previous item at km 1 and this one at km 4 give 1 * 3600 / 20 + 2 * 3600 /
		// 10 = 900 s.
		UserSettings settings = UserSettings.getInstance();
		SpeedCalculator calc = new SpeedCalculator(/* V0 */ settings.key_SPEEDCALC_V0.getDouble(), /* K */ settings.key_SPEEDCALC_CLIMB.getDouble(), /* VMAX */ settings.key_SPEEDCALC_VMAX.getDouble());
		double time = 0;
		rideTime = 0;
		avgSpeed = 0;

		// The start's time is its own delay, so the first leg begins after it.
		if (touritems.size() > 0) {
			TourItem item = touritems.get(0);
			time += item.getDelay();
			item.setTime(time);
		}
		double dist;

		for (int i = 1; i < touritems.size(); i++) {
			TourItem item = touritems.get(i);
			TourItem lastitem = touritems.get(i - 1);

			double timeForSection = 0;

			for (int j = 0; j < gradientprofile.size(); j++) {
				GradientProfileSection section = gradientprofile.get(j);

				// Abschnitt suchen, in dem das vorige Item liegt
				if (lastitem.getDistance() >= section.getBegin() && lastitem.getDistance() < section.getEnd()) {
					double speed = calc.estimateSpeed(section.getGradient());

					// Distanz im jeweiligen Abschnitt
					dist = section.getEnd() - lastitem.getDistance();

					// Zeit in Sekunden
					timeForSection = ((dist * 3600) / speed );
					// j moves past the found section before adding the full sections that end no
					// later than this item.
					j++;

					// Alle Abschnitte, die vor dem aktuellen Item enden
					for (; j < gradientprofile.size() && gradientprofile.get(j).end <= item.getDistance();
							j++) {
						section = gradientprofile.get(j);
						speed = calc.estimateSpeed(section.getGradient());
						dist = section.getEnd() - section.getBegin();
						timeForSection += ((dist * 3600) / speed);
					}
					// Restabschnitt bis zum Item
					if (j < gradientprofile.size()) {
						section = gradientprofile.get(j);
						speed = calc.estimateSpeed(section.getGradient());
						dist = item.getDistance() - section.getBegin() ;
						timeForSection += ((dist * 3600) / speed );
					}
					// Ende der Suche
					j = gradientprofile.size() + 1;
				}
			}
			time += timeForSection;
			rideTime += timeForSection;
			item.setTime(time);
			// Pause am aktuellen Item
			time += item.getDelay();
		}
		// avgSpeed is getLength() per second times 3600; example 30 over 5400 s gives 20. Without
		// riding time it stays 0.
		if (rideTime > 0) {
			avgSpeed = this.getLength() / rideTime;
			avgSpeed = avgSpeed * 3600;
		}
	}

	/**
	 * Berechnet Höhen von allen customlandmarks durch lineare Interpolation
	 */
	public void setAltitudeForCustomLandmarks() {
		// Anchors are landmarks that are not custom or are BRouter points. Custom points before
		// the first anchor take its altitude, those after the last anchor take that one's, and
		// each run between two anchors is interpolated linearly by real distance. Example: anchors
		// at 100 and 160 with two custom points, each step 1000 apart: slope 60 / 3000 = 0.02,
		// giving 120 and 140.
		TourItem touritem;
		Landmark lastlandmark;
		int idxFirstNonCustom= -1;

		for (int i = 0; i < touritems.size(); i++) {
			touritem = touritems.get(i);
			if (!touritem.getLandmark().isCustom() || touritem.getLandmark().isBRouter()) {
				touritem.getLandmark().getAltitude();
				idxFirstNonCustom = i;
				break;
			}
		}

		// Ohne Ankerpunkt gibt es nichts zu interpolieren.
		if (idxFirstNonCustom == -1) return;
		// Custompunkte am Anfang erhalten die Höhe des ersten nicht-custom Punkts.
		if (idxFirstNonCustom>0 && idxFirstNonCustom < touritems.size()) {
			Landmark fistnoncustom = touritems.get(idxFirstNonCustom).getLandmark();
			double altitude = fistnoncustom.getAltitude();
			for (int i = 0; i < idxFirstNonCustom; i++) {
				touritems.get(i).getLandmark().setAltitude(altitude);
			}
		}

		// letzte landmark
		double distance = 0;
		int idxLastNonCustom= touritems.size() - 1;
		double height = 0;
		// An anchor exists here, so this search always finds one.
		for (int i = touritems.size() - 1; i >= 0; i--) {
			touritem = touritems.get(i);
			if (!touritem.getLandmark().isCustom() || touritem.getLandmark().isBRouter()) {
				height = touritem.getLandmark().getAltitude();
				idxLastNonCustom = i;
				break;
			}

		}
		// Alle landmarks am ende (ab idx) auf wert davor setzen
		if (idxLastNonCustom>=0 && idxLastNonCustom < touritems.size() -1 ) {
			double altitude= height;
			for (int i = touritems.size() - 1; i > idxLastNonCustom; i--) {
				touritems.get(i).getLandmark().setAltitude(altitude);
			}
		}

		// Alle landmarks dazwischen
		for (int i = idxFirstNonCustom + 1; i < idxLastNonCustom; i++) {
			touritem = touritems.get(i);

			if (touritem.getLandmark().isCustom() && !touritem.getLandmark().isBRouter()) {
				// nächste nicht-custom Landmarken davor und danach suchen
				int idxBefore = i;
				Landmark landmarkBefore = null;
				Landmark landmarkAfter = null;
				while (idxBefore >= 0) {
					TourItem touritem2 = touritems.get(idxBefore);
					if (!touritem2.getLandmark().isCustom() || touritem2.getLandmark().isBRouter())
					{
						landmarkBefore =touritem2.getLandmark();
						break;
					}

					idxBefore--;
				}

				distance = 0;
				int idxAfter= idxBefore + 1;
				lastlandmark = landmarkBefore;
				while (idxAfter < touritems.size()) {
					TourItem touritem2 = touritems.get(idxAfter);
					distance += CoordinateUtils.getRealDistance(lastlandmark.getPosition(), touritem2.getLandmark().getPosition());

					if (!touritem2.getLandmark().isCustom() || touritem2.getLandmark().isBRouter())
					{
						landmarkAfter =touritem2.getLandmark();
						break;
					}
					lastlandmark = touritem2.getLandmark();

					idxAfter++;
				}
				// The slope is per unit of getRealDistance, and the loop below applies it to the
				// running distance from landmarkBefore.
				double slope = (landmarkAfter.getAltitude() - landmarkBefore.getAltitude()) / distance;

				// Höhen linear interpolieren
				distance = 0;
				for (int k = idxBefore + 1; k < idxAfter; k++) {
					final Landmark mark1 = touritems.get(k - 1).getLandmark();
					final Landmark mark2 = touritems.get(k).getLandmark();
					distance += CoordinateUtils.getRealDistance(mark1.getPosition(), mark2.getPosition());
					mark2.setAltitude(landmarkBefore.getAltitude() + (distance* slope));
				}
				// Continues after the anchor that closed this run.
				i = idxAfter;
			}
		}
	}

	/**
	 * Fügt Marker für die Videowiedergabe hinzu.
	 * @param list Ziel-Liste
	 * @param videoPath Gewählte Videostrecke
	 * @param offset Positionsversatz zum Start der Etappe
	 */
	public void getVideoMarkerList(List<VideoMarker> list, Path videoPath, double offset) {
		// Only items with a marker type and a name, the custom name taking precedence, become
		// markers; the item's distance plus offset is matched to a position on the video path.
		for (TourItem item : touritems) {
			if (item != null && item.getMarkerType() != null) {
				String name = item.getCustomName();
				if (name == null) {
					name = item.getLandmark().getName();
				}
				if (name != null) {
					item.getDistance();
					double len = videoPath.guessBestDistanceAfterDistance(offset + item.getDistance(), item.getLandmark().getPosition());
					VideoMarker m = new VideoMarker(name, item.getLandmark().getPosition(), len, 3);
					list.add(m);
				}
			}
		}
	}

	/**
	 * One candidate of getBestFits: a new UserLandmark at the nearest point, its distance along
	 * the day in the unit of Path.estimateLength, and the index into paths.
	 */
	public static class BestFit {
		public final UserLandmark userLandmark;
		public final double distance;
		public final int pathIndex;

		public BestFit(UserLandmark userLandmark, double distance, int pathIndex) {
			this.userLandmark = userLandmark;
			this.distance = distance;
			this.pathIndex = pathIndex;
		}

	}

	/**
	 * For each path from the last recalculation, takes the nearest point to the given one if
	 * pointCondition accepts it, and keeps every candidate at the smallest real distance, so a
	 * road used twice yields one fit per use. len counts estimateLength × 1000 and the result is
	 * divided back by 1000.
	 */
	public List<BestFit> getBestFits(Point2D.Double point, Predicate<Point2D.Double> pointCondition) {
		int i;
		double mindistance, dist, bestfitdistance, len;

		Point2D.Double nearbypos;
		// --- Die Punkte auf den Pfaden, die dem Zielpunkt am nächsten sind.

		Position3D clickpos = new Position3D(point.x, point.y);
		Path path;
		TourItem item;
		mindistance = Double.MAX_VALUE;
		int bestfitpathidx = -1;
		List<BestFit> bestFits = new ArrayList<>();
		len = 0;
		for (i = 0; i < paths.size(); i++) {
			item = touritems.get(i);
			path = paths.get(i);
			nearbypos = path.getMinimalDistancePosition(clickpos);
			if (nearbypos != null && pointCondition.test(nearbypos)) {

				dist = CoordinateUtils.getRealDistance(nearbypos, clickpos);
				if (dist <= mindistance) {
					if (dist < mindistance) {
						bestFits.clear();
					}
					mindistance = dist;
					bestfitdistance = len + path.getDistanceOnPath(nearbypos, item.getLandmark());

					bestFits.add(new BestFit(new UserLandmark(nearbypos.getX(), nearbypos.getY(), 0),
							bestfitdistance / 1000, i));
				}
			}
			// len advances even for rejected paths, so distances stay measured from the day's
			// start.
			len += Path.estimateLength(path) * 1000;
		}
		return bestFits;
	}

	/**
	 * distance is in the unit of Path.estimateLength. Example: path lengths 2 and 3 with distance
	 * 3.5 select the second path at 1.5, passed as 1500 from its item's landmark. Past the end,
	 * null.
	 */
	public Landmark getLandmarkByDistance(double distance) {
		double len = 0;
		Position3D pos;
		double nextlen;

		if (paths != null) {
			for (int i = 0; i < paths.size(); i++) {
				TourItem item = touritems.get(i);
				Path path = paths.get(i);
				nextlen = Path.estimateLength(path);
				if (len + nextlen > distance) {
					// Die gesuchte Position liegt in diesem pfadbereich.
					pos = path.gePositionByDistance((distance - len) * 1000, item.getLandmark());

					if (pos != null) {
						return new UserLandmark(pos.getX(), pos.getY(), pos.getZ());
					}
				}
				len += nextlen;
			}
		}
		return null;
	}

	/**
	 * Setzt den alternativ-weg zurück
	 */
	public void resetAlternative() {
		resetAlternativeWithoutOnChange();
		onChange();

	}

	/**
	 * Also unregisters the drag point's peers; tryAlternative calls this variant so only one
	 * onChange follows at its end.
	 */
	private void resetAlternativeWithoutOnChange() {
		if (alternativeDragItem != null) {
			alternativeDragItem.deregisterAllPeers();
			alternativeDragItem = null;
		}
		alternativetouritems.clear();
		alternativeProfile.reset();
		alternativeItemBefore = null;
		alternativeItemAfter = null;

		alternativeOriginalDistance = 0;
		alternativeOriginalClimb = 0;
		alternativeDistance = 0;
		alternativeClimb = 0;
		alternativePos = null;
	}

	public boolean hasAlternative() {
		if (alternativetouritems.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets up a preview detour through alternativePos between the selectable items around a path
	 * or an item, without changing touritems.
	 */
	public UserLandmark tryAlternative(
			int idxOfStartPath,
			int idxOfStartTourItem,
			Path alternativePath, Point2D.Double alternativePos) {

		resetAlternativeWithoutOnChange();

		TourItem selectedBefore = null;
		TourItem selectedAfter = null;

		int idxSelectedBefore = -1;
		int idxSelectedAfter = -1;

		// das jeweilige selektierbare element vor und hinter der Stelle ermitteln.
		if (idxOfStartPath != -1) {
			// A path index takes precedence over an item index. The walk keeps the last selectable
			// item up to and including the first item at either end of that path, as the day may
			// run against the path's direction. The next selectable item after it closes the section.
			Path path = paths.get(idxOfStartPath);
			long startID = path.getStartID();
			for (int i = 0; i < touritems.size(); i++) {
				TourItem item = touritems.get(i);
				if (item.getType() == TYPE.SELECTABLE) {
					selectedBefore = item;
					idxSelectedBefore = i;
				}
				if (item.getLandmark().getId() == startID || item.getLandmark().getId() == path.getEndID()) {
					break;
				}
			}
			for (int i = idxSelectedBefore + 1; i < touritems.size(); i++) {
				TourItem item = touritems.get(i);
				if (item.getType() == TYPE.SELECTABLE) {
					selectedAfter = item;
					idxSelectedAfter = i;
					break;
				}
			}
		} else if (idxOfStartTourItem != -1) {
			for (int i = idxOfStartTourItem - 1; i >= 0; i--) {
				TourItem item = touritems.get(i);
				if (item.getType() == TYPE.SELECTABLE) {
					selectedBefore = item;
					idxSelectedBefore = i;
					break;
				}
			}
			for (int i = idxOfStartTourItem + 1; i < touritems.size(); i++) {
				TourItem item = touritems.get(i);
				if (item.getType() == TYPE.SELECTABLE) {
					selectedAfter = item;
					idxSelectedAfter = i;
					break;
				}
			}
		}

		alternativeItemBefore = selectedBefore;
		alternativeItemAfter = selectedAfter;
		// Null, without onChange, when no selectable neighbour exists on either side.
		if (selectedBefore == null && selectedAfter == null) {
			return null;
		}

		TourItem item, item2;
		// A missing side widens the measured section to the day's start or end.
		int idxCalculateFrom = idxSelectedBefore;
		if (idxSelectedBefore == -1) {
			idxCalculateFrom = 0;
		}
		int idxCalculateTo = idxSelectedAfter;
		if (idxSelectedAfter == -1) {
			idxCalculateTo = touritems.size() - 1;
		}

		// Länge und Anstieg des ursprünglichen Abschnitts
		for (int i = idxCalculateFrom; i < idxCalculateTo; i++) {
			item = touritems.get(i);
			item2 = touritems.get(i + 1);
			// Measured landmark to landmark, ignoring forced paths and the items' own paths.
			final Path path = item.getLandmark().getPathTo(item2.getLandmark());
			if (path != null) {
				alternativeOriginalDistance += path.getLaenge();
				alternativeOriginalClimb += path.getClimb(item.getLandmark());
			}
		}

		// With a path, the drag point is split into it and the pieces registered at their ends so
		// routing can reach it, then both legs are routed.
		if (alternativePath != null) {
			alternativeDragItem = new UserLandmark(alternativePos.getX(), alternativePos.getY(),
					Position3D.zFromPoint2D(alternativePos));
			List<Path> paths = alternativePath.splitAtWaypointNeu(alternativeDragItem);
			if (paths != null) {
				for (Path pathPart : paths) {
					pathPart.extradist = 0.0001;
					pathPart.getStartPoint().registerPath(pathPart);
					pathPart.getEndPoint().registerPath(pathPart);
				}
			}
			this.alternativePos = alternativePos;

			// ---Verbinde Start->Alternativepunkt
			if (selectedBefore != null) {
				// Dijkstra uses the user's routing mode on the loaded maps.
				List<Path> bestPath = findBestPathDijkstra(selectedBefore.getLandmark(), alternativeDragItem, TourenplanerEngine.getLoadedMaps());

				Landmark lastmark = selectedBefore.getLandmark();
				int skipTestIdx = idxSelectedBefore;
				addBeforePointAlternatives(bestPath, lastmark, skipTestIdx);
			}

			// ---Verbinde alternativepunkt->Ziel
			if (selectedAfter != null) {
				List<Path> bestPath = findBestPathDijkstra(alternativeDragItem, selectedAfter.getLandmark(), TourenplanerEngine.getLoadedMaps());
				addAfterPointAlternatives(alternativeDragItem, bestPath, idxSelectedAfter);
			}
		} else {
			// Ohne Pfad: direkte Verbindungen über eine CustomLandmark
			this.alternativePos = alternativePos;

			// Straight CustomPaths from the previous selectable item to a CustomLandmark and on to
			// the next; the list becomes before, custom point, after.
			CustomPath alternativeBefore = null, alternativeAfter = null;
			CustomLandmark custom = new CustomLandmark(alternativePos.x, alternativePos.y,
					Position3D.zFromPoint2D(alternativePos));
			alternativeDragItem = custom;
			if (selectedBefore != null) {
				alternativeBefore = new CustomPath(selectedBefore.getLandmark(), custom);
			}
			if (selectedAfter != null) {
				alternativeAfter = new CustomPath(custom, selectedAfter.getLandmark());
			}

			if (alternativeBefore != null) {
				alternativeProfile.addPath(alternativeBefore, alternativeBefore.getStartPoint(), alternativeDistance,
						false);
				alternativeDistance += alternativeBefore.getLaenge();
				alternativeClimb += alternativeBefore.getClimb(alternativeBefore.getStartPoint());
				alternativetouritems.add(selectedBefore);
				alternativetouritems.add(new TourItem(custom, alternativeBefore, TYPE.SELECTABLE,
						UserSettings.getInstance().key_ROUTING_MODE.getMode()));
				alternativeBefore.getStartPoint().registerPath(alternativeBefore);
				alternativeBefore.getEndPoint().registerPath(alternativeBefore);
			}
			if (alternativeAfter != null) {
				alternativeProfile.addPath(alternativeAfter, alternativeAfter.getStartPoint(), alternativeDistance,
						false);
				alternativeDistance += alternativeAfter.getLaenge();
				alternativeClimb += alternativeAfter.getClimb(alternativeAfter.getStartPoint());
				this.alternativetouritems.add(selectedAfter);
				alternativeAfter.getStartPoint().registerPath(alternativeAfter);
				alternativeAfter.getEndPoint().registerPath(alternativeAfter);
			}
		}

		// Profil auf die ursprüngliche Länge skalieren.
		if (alternativeDistance > 0 && alternativeOriginalDistance > 0) {
			// Example: original 10 and alternative 12.5 give 0.8, so a profile point at 5 moves to
			// 4; the first point stays.
			double correctionFactor = alternativeOriginalDistance / alternativeDistance;
			for (int i = 1; i < this.alternativeProfile.getSize(); i++) {
				ProfilePoint point = this.alternativeProfile.get(i);
				point.setDistance(point.getDistance() * correctionFactor);
			}
		}

		// Either way listeners are told; the drag point comes back only when the alternative has
		// items.
		if (this.alternativetouritems.size() > 0) {
			onChange();
			return alternativeDragItem;
		} else {
			onChange();
			return null;
		}
	}

	/**
	 * Appends a GENERATED item per path end of the leg to the next selectable item, then drops
	 * trailing items that repeat the day's items backwards from idxSelectedAfter and restores the
	 * last dropped one, so the alternative ends where it rejoins the day. Example: day W X Y S,
	 * alternative P X Y S: S, Y and X match and are dropped, P differs from W, so X is added back.
	 */
	private void addAfterPointAlternatives(Landmark alternativeLandmark, List<Path> bestPath, int idxSelectedAfter) {
		int skipTestIdx = idxSelectedAfter;
		boolean skipAfter = idxSelectedAfter > -1;
		Landmark lastmark = alternativeLandmark;
		for (Path path : bestPath) {
			alternativeProfile.addPath(path, lastmark, alternativeDistance, false);
			alternativeDistance += path.getLaenge();
			alternativeClimb += path.getClimb(lastmark);
			if (path.getStartPoint() == lastmark) {
				lastmark = path.getEndPoint();
			} else {
				lastmark = path.getStartPoint();
			}
			alternativetouritems.add(new TourItem(lastmark, path, TYPE.GENERATED, UserSettings.getInstance().key_ROUTING_MODE.getMode()));
		}
		// Items am Ende entfernen, die mit den bisherigen Items der Etappe übereinstimmen.
		TourItem lastremoved = null;
		if (skipTestIdx != -1) {
			int k = alternativetouritems.size() - 1;
			for (; k > 0 && skipAfter && skipTestIdx >= 0; skipTestIdx--, k--) {
				TourItem testSkip = touritems.get(skipTestIdx);
				TourItem testAlternativeSkip = alternativetouritems.get(k);

				if (testSkip.getLandmark().getId() == testAlternativeSkip.getLandmark().getId()) {
					lastremoved = alternativetouritems.remove(k);
				} else {
					skipAfter = false;
					if (lastremoved != null) {
						alternativetouritems.add(lastremoved);
					}
				}
			}
		}
	}

	/**
	 * Appends the leg from the previous selectable item, skipping items while the route follows
	 * the day's items after skipFromStart; at the first difference it adds the last shared
	 * landmark, then every further end. Example: day S A B, route S A D: A matches and is skipped,
	 * D differs from B, so A and D are added.
	 */
	private void addBeforePointAlternatives(List<Path> bestPath, Landmark startMark, int skipFromStart) {
		boolean skipBeginning = skipFromStart > -1;
		for (Path path : bestPath) {
			alternativeProfile.addPath(path, startMark, alternativeDistance, false);
			alternativeDistance += path.getLaenge();
			alternativeClimb += path.getClimb(startMark);
			Landmark lastmarkbefore = startMark;
			if (path.getStartPoint() == startMark) {
				startMark = path.getEndPoint();
			} else {
				startMark = path.getStartPoint();
			}
			// Übereinstimmende Items am Anfang überspringen
			if (skipBeginning) {
				if (skipFromStart + 1 >= touritems.size()) {
					skipBeginning = false;
				} else {
					TourItem testSkip = touritems.get(++skipFromStart);
					if (testSkip.getLandmark().getId() != startMark.getId()) {
						alternativetouritems.add(new TourItem(lastmarkbefore, path, TYPE.GENERATED,
								UserSettings.getInstance().key_ROUTING_MODE.getMode()));
						skipBeginning = false;
					}
				}
			}
			if (!skipBeginning) {
				alternativetouritems.add(new TourItem(startMark, path, TYPE.GENERATED,
						UserSettings.getInstance().key_ROUTING_MODE.getMode()));
			}
		}
	}

	/**
	 * Example: alternative 12.3 km against 10 gives '+ 2.3 km', a shorter one ' -' with the
	 * absolute value; climb likewise in Hm.
	 */
	public String getAlternativeHTMLString() {
		StringBuffer rc = new StringBuffer();
		double detour = alternativeDistance - alternativeOriginalDistance;
		if (detour >= 0) {
			rc.append("+ ");
		} else {
			rc.append(" -");
		}
		rc.append(fmtDistance.format(Math.abs(detour)));
		rc.append(" km");
		rc.append(" / ");
		double climb = alternativeClimb - alternativeOriginalClimb;
		if (climb >= 0) {
			rc.append("+ ");
		} else {
			rc.append(" -");
		}
		rc.append(fmtAltitude.format(Math.abs(climb)));
		rc.append(" Hm");
		return rc.toString();
	}

	public void addDayListener(DayListener newListener) {
		listener.add(newListener);
	}

	/** Benachrichtigt alle Listener über eine Änderung. */
	public void onChange() {
		for (DayListener element : listener) {
			element.onDayChange(this);
		}
	}

	@Override
	public Iterator<TourItem> iterator() {
		return touritems.iterator();
	}

	/**
	 * Markiert Start- und Ziel-Item für das Roadbook, falls sie noch keinen Marker haben.
	 *
	 * @return stellt den vorherigen Zustand wieder her
	 */
	public UndoMarkStartEndItems markStartEndItems() {
		// Only unmarked ends get a marker; the returned undo restores all four previous values.
		// With one item, first and last are the same object and it ends up ZIEL, since both old
		// values were read before marking. An empty day returns a no-op.
		if (touritems.isEmpty()) {
			return () -> {};
		}
		TourItem firstItem = touritems.get(0);
		TourItem lastItem = touritems.get(touritems.size() - 1);
		TourItemMarkerType firstBeforeMT = firstItem.getMarkerType();
		TourItemMarkerType lastBeforeMT = lastItem.getMarkerType();
		boolean firstBeforeSIRB = firstItem.isShowInRoadbook();
		boolean lastBeforeSIRB = lastItem.isShowInRoadbook();
		if (firstBeforeMT == null) {
			markItem(firstItem, TourItemMarkerTypeList.ItemMarkerType.START);
		}
		if (lastBeforeMT == null) {
			markItem(lastItem, TourItemMarkerTypeList.ItemMarkerType.ZIEL);
		}
		return () -> {
			firstItem.setMarkerType(firstBeforeMT);
			lastItem.setMarkerType(lastBeforeMT);
			firstItem.setShowInRoadbook(firstBeforeSIRB);
			lastItem.setShowInRoadbook(lastBeforeSIRB);
		};
	}

	/**
	 * Marked items are also shown in the roadbook.
	 */
	private void markItem(TourItem item, TourItemMarkerTypeList.ItemMarkerType markType) {
		item.setMarkerType(TourItemMarkerTypeList.getTourItemMarkerType(markType));
		item.setShowInRoadbook(true);
	}

	/**
	 * Returned by markStartEndItems; running it undoes the marking.
	 */
	public interface UndoMarkStartEndItems extends Runnable {}
}
