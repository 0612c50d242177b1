/*
 * Converts a tour to and from an XML document with JDOM and hands loaded tours to the UI. save
 * builds the root from the tour's info, the set of region ids of all days and one element per day,
 * then writes it pretty-printed as UTF-8. load parses with external entities and external DTD
 * loading switched off and loads the regions the file names. It then rebuilds each day by
 * replaying its items through Day.addLandmark, with tour and day recalculation deferred until each
 * edit's done(). After a successful save, or a load into a new tour, the tour records the file's
 * path and name.
 */
package de.elbelio.tourenplaner.client;

import com.waldura.tw.DijkstraEngine.DjkMode;

import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.CustomPath;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.LandmarkReplacementList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Recalculator;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList;
import de.elbelio.tourenplaner.common.util.Nullsafe;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JOptionPane;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes tours as .qdtp (XML, UTF-8). Root &lt;elbelio-tourenplaner-tour&gt; with
 * &lt;info&gt; (title, description, createdby, version), &lt;regions&gt;&lt;region&gt; and
 * &lt;days&gt;&lt;day&gt; (title, description, splitsettings, linewidth, linecolor,
 * forcedpaths/pathid, items/item). An item holds the landmark id (-1 for free and user points,
 * which carry x, y, z and name as attributes of &lt;custom&gt; or &lt;user&gt;), type,
 * routingmode, the id of its path when that is a stored path, and its marks and names.
 */
public class QdtpFileFormat {
	private static final Logger LOG = LoggerFactory.getLogger(QdtpFileFormat.class);

	/**
	 * Loads the file and hands the tour to the UI; addTo null gives a new tour, otherwise the days
	 * are appended to addTo. Errors are shown as dialogs. app may be null: then the tour is only
	 * read (into addTo).
	 */
	public static void loadTourIntoUi(String filename, Tour addTo, TourenplanerApp app) {
		// With addTo given, load appends straight into it, so days parsed before an exception stay
		// in addTo.
		Tour tour = addTo != null ? addTo : new Tour();
		try {
			load(new File(filename), tour, app);
		} catch (Exception e) {
			LOG.error("cannot load " + filename, e);
			if (app != null) {
				JOptionPane.showMessageDialog(TourenplanerApp.getMainWnd(), TPStrings.get("ERROR_OPENFILE", filename),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
						TourenplanerApp.getImageIcon("information2_48.png"));
			}
			// On failure the file is not recorded on the tour and the app's current tour is left
			// as it was.
			return;
		}
		// Only a fresh tour takes over the file's path and name; days appended to an existing tour
		// leave it bound to its own file.
		if (addTo == null) {
			tour.setCurrentfilepath(filename);
			tour.setCurrentfilename(new File(filename).getName());
		}
		if (app != null) {
			app.setCurrentTour(tour);
			app.updateTitle();
		}
	}

	/**
	 * Writes the tour; afterwards it is the tour's file.
	 */
	public static void save(String filename, Tour tour, String createdBy, String version) throws Exception {
		Element root = new Element("elbelio-tourenplaner-tour");
		Element info = new Element("info");
		info.addContent(text("title", tour.getTitle()));
		info.addContent(text("description", tour.getDescription()));
		info.addContent(text("createdby", createdBy));
		info.addContent(text("version", version));
		root.addContent(info);

		// LinkedHashSet drops region ids shared by several days and keeps first-seen order, e.g.
		// days with regions [3, 5] and [5, 7] give 3, 5, 7, each written once.
		Set<String> regionIds = new LinkedHashSet<String>();
		Element days = new Element("days");
		for (Day day : tour.getDays()) {
			regionIds.addAll(day.getRegionIDs());
			days.addContent(dayElement(day));
		}
		Element regions = new Element("regions");
		for (String region : regionIds) {
			regions.addContent(text("region", region));
		}
		// regions goes before days in the document; load also reads it before it rebuilds any day.
		root.addContent(regions);
		root.addContent(days);

		// try-with-resources closes the stream even when output throws; the tour records the file
		// only after the write has finished without an exception.
		try (OutputStream out = new FileOutputStream(filename)) {
			new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8")).output(new Document(root), out);
		}
		tour.setCurrentfilepath(filename);
		tour.setCurrentfilename(new File(filename).getName());
	}

	private static Element dayElement(Day day) {
		Element e = new Element("day");
		e.addContent(text("title", day.getTitle()));
		e.addContent(text("description", day.getDescription()));
		e.addContent(text("splitsettings", day.getSplitSettings()));
		// linewidth is always written as float text; linecolor only when set, as getRGB()
		// including the alpha bits, e.g. opaque red gives -65536, which load reads back with
		// hasalpha true.
		e.addContent(text("linewidth", "" + day.getLinewidth()));
		if (day.getLinecolor() != null) {
			e.addContent(text("linecolor", "" + day.getLinecolor().getRGB()));
		}
		Element forced = new Element("forcedpaths");
		for (Path path : day.getForcedpaths()) {
			forced.addContent(text("pathid", "" + path.getId()));
		}
		e.addContent(forced);

		Element items = new Element("items");
		boolean first = true;
		for (TourItem ti : day.getTourItems()) {
			Element item = new Element("item");
			Landmark mark = ti.getLandmark();
			// These points are written with id -1 plus their own coordinates and name, because
			// load creates them anew from those values instead of looking them up by id.
			boolean free = mark instanceof UserLandmark;
			item.addContent(text("id", "" + (free ? -1 : mark.getId())));
			if (free) {
				Element pos = new Element(mark instanceof CustomLandmark ? "custom" : "user");
				pos.setAttribute("x", "" + mark.getPosition().getX());
				pos.setAttribute("y", "" + mark.getPosition().getY());
				pos.setAttribute("z", "" + mark.getAltitude());
				pos.setAttribute("name", Nullsafe.string(mark.getName()));
				item.addContent(pos);
			}
			item.addContent(text("type", "" + ti.getType()));
			if (ti.getRoutingMode() != null) {
				item.addContent(text("routingmode", ti.getRoutingMode().name()));
			}
			Path path = ti.getPathTo();
			// The first item of a day gets no pathid. Only paths with a positive id that are not
			// CustomPath are written, as load can find a path only through getPathByID; any other
			// path is routed again on load.
			if (!first && path != null && path.getId() > 0 && !(path instanceof CustomPath)) {
				item.addContent(text("pathid", "" + path.getId()));
			}
			if (ti.getMarkerType() != null) {
				item.addContent(text("marker", ti.getMarkerType().id.toString()));
			}
			optional(item, "customname", ti.getCustomName());
			optional(item, "roadbookname", ti.getRoadbookName());
			optional(item, "gpsname", ti.getGPSName());
			optional(item, "gpsmarker", ti.getGPSMarkerType());
			if (ti.isShowInRoadbook()) {
				item.addContent(text("showinroadbook", "true"));
			}
			// Written only when nonzero; on load an item without delay keeps the value addLandmark
			// gave it.
			if (ti.getDelay() != 0) {
				item.addContent(text("delay", "" + ti.getDelay()));
			}
			items.addContent(item);
			first = false;
		}
		e.addContent(items);
		return e;
	}

	private static Element text(String name, String value) {
		return new Element(name).setText(Nullsafe.string(value));
	}

	/**
	 * Unlike text(), writes nothing for null, so on load getChildText returns null for the absent
	 * element and the item's setter receives null.
	 */
	private static void optional(Element parent, String name, String value) {
		if (value != null) {
			parent.addContent(text(name, value));
		}
	}

	/**
	 * Appends the days of the file to tour: loads the regions first, then rebuilds every day item
	 * by item along the saved paths (re-routing where a path is no longer there).
	 */
	private static void load(File file, Tour tour, TourenplanerApp app) throws Exception {
		SAXBuilder parser = new SAXBuilder();
		// These three features stop the parser from fetching external entities or an external DTD
		// named by the file.
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element root = parser.build(file).getRootElement();
		// A different root name is rejected before the engine or the tour is changed.
		if (!"elbelio-tourenplaner-tour".equals(root.getName())) {
			throw new Exception("FILE_NOT_COMPLETE");
		}
		TourenplanerEngine engine = TourenplanerEngine.getInstance();
		Element regions = root.getChild("regions");
		if (regions != null) {
			for (Element region : regions.getChildren("region")) {
				long regionId = Long.parseLong(region.getTextTrim());
				// A region is loaded only when the engine knows it and no map for it is loaded
				// yet, so unknown or already loaded ids are skipped; non-numeric text throws
				// NumberFormatException and aborts the load.
				if (engine.getRegion(regionId) != null && TourenplanerEngine.getLoadedMaps().getMapByRegion(regionId) == null) {
					engine.loadRegion(regionId);
				}
			}
		}
		Element info = root.getChild("info");
		// The info block is applied only to a tour without days; appending to an existing tour
		// keeps its title, description and creator.
		if (info != null && tour.getDays().isEmpty()) {
			tour.setTitle(info.getChildText("title"));
			tour.setDescription(info.getChildText("description"));
			tour.setCreatedBy(info.getChildText("createdby"));
		}
		LandmarkReplacementList replacements = engine.getLandmarkreplacements();
		// Tour recalculation waits until done(); the finally block calls done() even when a day
		// throws.
		Recalculator<Tour>.Edit tourEdit = tour.recalc.later();
		try {
			for (Element d : root.getChild("days").getChildren("day")) {
				Day day = new Day(tour, app);
				// The day is added to the tour before it is filled.
				tour.addDay(day);
				loadDay(d, day, replacements);
			}
		} finally {
			tourEdit.done();
		}
	}

	private static void loadDay(Element d, Day day, LandmarkReplacementList replacements) {
		// Day recalculation is deferred while the items are appended one by one and runs at
		// dayEdit.done().
		Recalculator<Day>.Edit dayEdit = day.recalc.later();
		day.setTitle(Nullsafe.string(d.getChildText("title")));
		day.setDescription(Nullsafe.string(d.getChildText("description")));
		day.setSplitSettings(Nullsafe.string(d.getChildText("splitsettings")));
		if (d.getChild("linewidth") != null) {
			day.setLinewidth(Float.parseFloat(d.getChildTextTrim("linewidth")));
		}
		if (d.getChild("linecolor") != null) {
			day.setLinecolor(new Color(Integer.parseInt(d.getChildTextTrim("linecolor")), true));
		}
		Element forced = d.getChild("forcedpaths");
		if (forced != null) {
			for (Element id : forced.getChildren("pathid")) {
				// Ids the engine no longer knows are dropped without a warning.
				Path path = TourenplanerEngine.getPathByID(Long.parseLong(id.getTextTrim()));
				if (path != null) {
					day.getForcedpaths().add(path);
				}
			}
		}
		// Holds the landmark of the last item that was appended; skipped items leave it unchanged,
		// so the next item is connected from the last one that worked.
		Landmark last = null;
		for (Element item : d.getChild("items").getChildren("item")) {
			Landmark mark = landmark(item, replacements);
			if (mark == null) {
				LOG.warn("cannot find landmark {} of day {}", item.getChildText("id"), day.getTitle());
				continue;
			}
			Path forcepath = null;
			// The stored path is used only if it still connects last with mark. Otherwise the
			// forced paths are tried; the loop does not stop at a match, so when two forced paths
			// connect A and B, the later one in the list wins. With no match forcepath stays null
			// and addLandmark routes using the stored mode, shortest when none is stored.
			if (last != null && item.getChild("pathid") != null) {
				Path path = TourenplanerEngine.getPathByID(Long.parseLong(item.getChildTextTrim("pathid")));
				if (path != null && path.connects(last, mark)) {
					forcepath = path;
				}
			}
			if (last != null && forcepath == null) {
				for (Path path : day.getForcedpaths()) {
					if (path.connects(last, mark)) {
						forcepath = path;
					}
				}
			}
			String mode = item.getChildTextTrim("routingmode");
			// Moving the cursor to the end makes INSERT_AFTER append the item after the last one.
			day.setCur(day.getEnd());
			day.addLandmark(mark, TourenplanerEngine.getLoadedMaps(), UiState.Insertmode.INSERT_AFTER, true, forcepath,
					mode != null ? DjkMode.parse(mode) : DjkMode.shortest);
			TourItem ti = day.getEnd();
			// If the end is not an item for mark, the landmark was not appended; the item is
			// skipped with a warning and last stays as it was.
			if (ti == null || ti.getLandmark() != mark) {
				LOG.warn("cannot connect {} in day {}", mark.getNameOrID(), day.getTitle());
				continue;
			}
			last = mark;
			// Only GENERATED is restored; any other stored type keeps the type addLandmark gave.
			if ("GENERATED".equals(item.getChildTextTrim("type"))) {
				ti.setType(TourItem.TYPE.GENERATED);
			}
			if (item.getChild("marker") != null) {
				ti.setMarkerType(TourItemMarkerTypeList.getTourItemMarkerType(item.getChildTextTrim("marker")));
			}
			// For an absent element getChildText returns null, so these setters then receive null.
			ti.setCustomName(item.getChildText("customname"));
			ti.setRoadbookName(item.getChildText("roadbookname"));
			ti.setGPSName(item.getChildText("gpsname"));
			ti.setGPSMarkerType(item.getChildText("gpsmarker"));
			ti.setShowInRoadbook("true".equals(item.getChildTextTrim("showinroadbook")));
			if (item.getChild("delay") != null) {
				ti.setDelay(Double.parseDouble(item.getChildTextTrim("delay")));
			}
		}
		// Leaves the last item of the day as the current one.
		day.setCur(day.getEnd());
		dayEdit.done();
	}

	/**
	 * A stored landmark by its (possibly replaced) id; free points are made anew, custom ones are
	 * also registered with the engine like those placed by hand.
	 */
	private static Landmark landmark(Element item, LandmarkReplacementList replacements) {
		Element custom = item.getChild("custom");
		Element user = item.getChild("user");
		// When both elements are present, custom wins. A missing coordinate attribute makes
		// parseDouble throw and aborts the load.
		Element pos = custom != null ? custom : user;
		if (pos != null) {
			double x = Double.parseDouble(pos.getAttributeValue("x"));
			double y = Double.parseDouble(pos.getAttributeValue("y"));
			double z = Double.parseDouble(pos.getAttributeValue("z"));
			Landmark mark = custom != null ? new CustomLandmark(x, y, z) : new UserLandmark(x, y, z);
			mark.setName(pos.getAttributeValue("name", ""));
			if (custom != null) {
				// Only custom points are added to the engine's custom landmarks; user points are
				// returned without being registered.
				TourenplanerEngine.getInstance().getCustomLandmarks().add(mark);
			}
			return mark;
		}
		long id = Long.parseLong(item.getChildTextTrim("id"));
		if (replacements != null) {
			// The replacement is applied before the lookup; if getLandmarkByID returns null,
			// loadDay logs a warning and skips the item.
			id = replacements.getReplacement(id);
		}
		return TourenplanerEngine.getLandmarkByID(id);
	}
}
