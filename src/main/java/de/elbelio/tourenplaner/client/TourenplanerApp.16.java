package de.elbelio.tourenplaner.client;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JMenu;

/**
 * Builds the applet's menus. The mode flags and the login state are read only while a menu is
 * built.
 */
public class TourenplanerApp extends JApplet implements ActionListener {

	/**
	 * Read by the menu builders, so it must be set before the menus are created.
	 */
	public boolean									isAdminMode				= false;
	public boolean									isGuideMode				= false;
	/**
	 * buildMapMenu reaches the data source through this static reference.
	 */
	private static TourenplanerApp					app;
	private FeedbackClient.LoginData				elbelioUser;

	/**
	 * The caller creates and fills dayMenu. Its text is overwritten here, and it is nested as the
	 * second entry of the day menu.
	 */
	private JMenu buildDayMenu(MenuCreationHelper mch, JMenu dayMenu) {
		// -------- Day-Menu
		final JMenu menu = new JMenu(TPStrings.get("MENU_DAY"));
		menu.setMnemonic(KeyEvent.VK_G);

		mch.insertMenuItem(menu, "MENU_DAY_DELETEMARK", this::onDayDeleteCurrentItem);

		dayMenu.setText(TPStrings.get("MENU_DAY_SELECT"));
		menu.add(dayMenu);

		mch.insertMenuItem(menu, "MENU_DAY_ADD_DAY", this::onTourAddDay);

		menu.addSeparator();

		mch.insertMenuItem(menu, "MENU_DAY_REVERSE", this::onDayReverse);
		mch.insertMenuItem(menu, "MENU_DAY_RESET", this::onDayReset);
		mch.insertMenuItem(menu, "MENU_DAY_DELETE", this::onDayDelete);

		menu.addSeparator();

		mch.insertMenuItem(menu, "MENU_DAY_SPLIT", this::onDaySplit);
		mch.insertMenuItem(menu, "MENU_DAY_COPY", this::onDayCopy);
		mch.insertMenuItem(menu, "MENU_DAY_JOIN_PREV", this::onDayMergeBefore);
		mch.insertMenuItem(menu, "MENU_DAY_JOIN_NEXT", this::onDayMerge);

		menu.addSeparator();

		mch.insertMenuItem(menu, "MENU_DAY_SHIFT_PREV", this::onDayShiftPrev);
		mch.insertMenuItem(menu, "MENU_DAY_SHIFT_NEXT", this::onDayShiftNext);

		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_DAY_GOOGLEEARTH", this::onDayShwoGoogleEarth);

		menu.addSeparator();
		// Undo and redo share the Z key and differ only by Shift. Dropping SHIFT_MASK from redo
		// would make the two accelerators collide.
		mch.insertMenuItem(menu, "MENU_UNDO", this::onUndo, null, KeyEvent.VK_Z, InputEvent.CTRL_MASK, -1);
		mch.insertMenuItem(menu, "MENU_REDO", this::onRedo, null, KeyEvent.VK_Z,
				InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK, -1);

		return menu;
	}


	private JMenu buildGpsMenu(MenuCreationHelper mch, UserSettings settings) {
		// -------- GPS-Menu
		final JMenu menu = new JMenu(TPStrings.get("MENU_GPS"));
		// Both GPS entries share one handler, and the payload "0" or "1" tells the two slots
		// apart.
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_GPS", this::onAdminLoadGPSFile, "0");
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_GPS2", this::onAdminLoadGPSFile, "1");
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_QDTPIMP", this::onAdminLoadQDImport);
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_RESET", this::onAdminResetGPX);
		mch.insertCheckBoxMenuItem(menu, settings.key_GPSDIALOG_SHOW.getBoolean(), "MENU_MAP_SHOW_GPSEDITDIALOG",
				this::onGPSShowEditDialog);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_SHOW_GE", this::onAdminShowGPX);
		final JMenu scm = new JMenu(TPStrings.get("MENU_MAP_GPS_EXPORT"));
		mch.insertMenuItem(scm, "MENU_MAP_GPS_EXPORT_CRS", this::onAdminExportGPS2CRS);
		mch.insertMenuItem(scm, "MENU_MAP_GPS_EXPORT_GPX", this::onAdminExportGPS2GPX);
		mch.insertMenuItem(scm, "MENU_MAP_GPS_EXPORT_KML", this::onAdminExportGPS2KML);
		menu.add(scm);

		// isAdminMode is read only at build time, so changing it later does not add or remove
		// these items.
		if (isAdminMode) {
			menu.addSeparator();
			mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_ACCEPT", this::onAdminSaveGPX);
			mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_IMPORT", this::onAdminImportKML);
		}
		return menu;
	}

	private JMenu buildFeedbackMenu(MenuCreationHelper mch) {
		// -------- Feedback-Menue
		final JMenu menu2 = new JMenu(TPStrings.get("MENU_FEEDBACK"));

		// Login or logout is chosen when the menu is built, so the menu must be rebuilt after the
		// login state changes.
		if (elbelioUser == null) {
			mch.insertMenuItem(menu2, "MENU_FEEDBACK_LOGIN", this::onLogIn);
		} else {
			mch.insertMenuItem(menu2, "MENU_FEEDBACK_LOGOUT", this::onLogOut);
			// The tip upload item is offered only to a logged-in user, and only when an upload URL
			// with text is configured.
			if (Nullsafe.hasText(UserSettings.getInstance().key_TIPP_UPLOAD_URL.get()))
				mch.insertMenuItem(menu2, "MENU_TOUR_EXPORT_TIPPSITE_UPLOAD", this::onTourUploadTipp);
		}
		menu2.addSeparator();
		final JMenu sfsm = new JMenu(TPStrings.get("MENU_FEEDBACK_PLACE_SIZE"));
		mch.insertCheckBoxMenuItem(sfsm, false, "MENU_FEEDBACK_PLACE_SIZE_SHOW", this::onAdminShowOrtsSize);
		mch.insertCheckBoxMenuItem(sfsm, false, "MENU_FEEDBACK_PLACE_SIZE_MARKNOTSET",
				this::onAdminMarkNotclassifiedLandmarks);
		sfsm.addSeparator();
		// The place sizes run from 10 down to 0 and are passed to the handler as strings.
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_10", this::onFeedbackSetOrtsSize, "10");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_9", this::onFeedbackSetOrtsSize, "9");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_8", this::onFeedbackSetOrtsSize, "8");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_7", this::onFeedbackSetOrtsSize, "7");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_6", this::onFeedbackSetOrtsSize, "6");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_5", this::onFeedbackSetOrtsSize, "5");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_4", this::onFeedbackSetOrtsSize, "4");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_3", this::onFeedbackSetOrtsSize, "3");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_2", this::onFeedbackSetOrtsSize, "2");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_1", this::onFeedbackSetOrtsSize, "1");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_0", this::onFeedbackSetOrtsSize, "0");
		menu2.add(sfsm);

		menu2.addSeparator();
		final JMenu pssm = new JMenu(TPStrings.get("MENU_FEEDBACK_SETPATH_STATE"));
		// Each label is a translated state plus its function-key hint. The states 70 down to 10
		// are paired with F7 down to F1.
		mch.insertMenuItem(pssm, TPStrings.get("PATH_STATE_70") + " (F7)", this::onFeedbackSetPathState, "70");
		mch.insertMenuItem(pssm, TPStrings.get("PATH_STATE_60") + " (F6)", this::onFeedbackSetPathState, "60");
		mch.insertMenuItem(pssm, TPStrings.get("PATH_STATE_50") + " (F5)", this::onFeedbackSetPathState, "50");
		mch.insertMenuItem(pssm, TPStrings.get("PATH_STATE_40") + " (F4)", this::onFeedbackSetPathState, "40");
		mch.insertMenuItem(pssm, TPStrings.get("PATH_STATE_30") + " (F3)", this::onFeedbackSetPathState, "30");
		mch.insertMenuItem(pssm, TPStrings.get("PATH_STATE_20") + " (F2)", this::onFeedbackSetPathState, "20");
		mch.insertMenuItem(pssm, TPStrings.get("PATH_STATE_10") + " (F1)", this::onFeedbackSetPathState, "10");
		menu2.add(pssm);

		final JMenu pprsm = new JMenu(TPStrings.get("MENU_FEEDBACK_MARKPATH"));
		mch.insertMenuItem(pprsm, "PATH_TYPE_FERRY", this::onFeedbackPathSetFerry, "1");
		// The one-way marker is offered only in guide mode.
		if (isGuideMode)
			mch.insertMenuItem(pprsm, "PATH_MARK_ONEWAY", this::onFeedbackSetOneway);
		mch.insertMenuItem(pprsm, "PATH_MARK_FORBIDDEN", this::onFeedbackPathSetForbidden, "1", -1, 0, -1);
		menu2.add(pprsm);

		final JMenu ppasm = new JMenu(TPStrings.get("MENU_FEEDBACK_PATH_ERROR"));
		mch.insertMenuItem(ppasm, "PATH_ERROR_NOTSPLIT", this::onFeedbackPathNotSplit, null, -1, 0, -1);
		menu2.add(ppasm);

		// These routing-exclusion items reuse one handler, with "1" to exclude a path and "0" to
		// include it again.
		if (isGuideMode) {
			menu2.addSeparator();
			mch.insertMenuItem(menu2, "Weg vom Routing ausschliessen", this::onFeedbackExcludeFromRouting, "1", -1, 0,
					-1);
			mch.insertMenuItem(menu2, "Weg nicht mehr vom Routing ausschliessen", this::onFeedbackExcludeFromRouting,
					"0");
		}
		final JMenu akfSm = new JMenu(TPStrings.get("MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY"));
		menu2.addSeparator();
		// The group makes the function-key modes mutually exclusive. NONE starts selected, and the
		// admin-only modes join the same group.
		ButtonGroup bg = new ButtonGroup();
		mch.insertRadioButtonMenuItem(akfSm, bg, true, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_NONE",
				this::onAdminSetFunctionKeys, "NONE");
		mch.insertRadioButtonMenuItem(akfSm, bg, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_ORTSIZE",
				this::onAdminSetFunctionKeys, "ORT");
		mch.insertRadioButtonMenuItem(akfSm, bg, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PATHSTATE",
				this::onAdminSetFunctionKeys, "PATHSTATE");
		if (isAdminMode) {
			mch.insertRadioButtonMenuItem(akfSm, bg, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PATHSIZE",
					this::onAdminSetFunctionKeys, "PATH");
			mch.insertRadioButtonMenuItem(akfSm, bg, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PASSSIZE",
					this::onAdminSetFunctionKeys, "COL");
			mch.insertRadioButtonMenuItem(akfSm, bg, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_SETAUTHOR",
					this::onAdminSetFunctionKeys, "AUTHOR");

		}
		menu2.add(akfSm);
		if (isAdminMode) {
			menu2.addSeparator();
			mch.insertMenuItem(menu2, "MENU_FEEDBACK_LOAD_FILES", this::onAdminImportFeedback);
			mch.insertMenuItem(menu2, "MENU_FEEDBACK_EDIT_FILES", this::onAdminEditFeedback);
		}
		return menu2;
	}

	private JMenu buildAdminMenu(MenuCreationHelper mch) {
		// -------- Admin-Menu
		final JMenu menu = new JMenu("Administration");
		menu.setMnemonic(KeyEvent.VK_D);

		final JMenu spmmenu = new JMenu("Größe für ausgewählten Pass setzen");
		// Pass sizes use even steps, 10 down to 2, each matched to the same-numbered function key.
		mch.insertMenuItem(spmmenu, "Überregional bedeutender Pass (Stilfser Joch) (F10)",
				this::onAdminSetPassSize, "10");
		mch.insertMenuItem(spmmenu,
				"Grosser, regional bedeutender Pass oder bedeutender Hochpunkt (Col du Glandon, Alpe d'Huez) (F8)",
				this::onAdminSetPassSize, "8");
		mch.insertMenuItem(spmmenu, "Normaler Pass (Hofmahd) oder Hochpunkt (F6)", this::onAdminSetPassSize, "6");
		mch.insertMenuItem(spmmenu, "Kleiner Pass oder Hochpunkt (Passo di Fletta) (F4)", this::onAdminSetPassSize,
				"4");
		mch.insertMenuItem(spmmenu, "Übergangspass (Passo di Baremone) (F2)", this::onAdminSetPassSize, "2");
		menu.add(spmmenu);

		final JMenu pmmenu = new JMenu("Straßenart für ausgewählte Wege setzen");
		mch.insertCheckBoxMenuItem(pmmenu, false, "Ortsselektion abschalten", this::onAdminDisableOrtSelection);
		mch.insertCheckBoxMenuItem(pmmenu, false, "Nicht klassifizierte Wege rot markieren",
				this::onAdminMarkNotclassifiedPaths);
		pmmenu.addSeparator();
		// Path priorities run from 60 down to 10 in steps of 10, with function-key hints from F12
		// down to F2.
		mch.insertMenuItem(pmmenu, "Hauptverkehrsstraße (z. B. 4spurig) (F12)", this::onAdminSetPathPriority, "60");
		mch.insertMenuItem(pmmenu, "Große Talstraße (Bundesstrasse im Tal) (F10)", this::onAdminSetPathPriority,
				"50");
		mch.insertMenuItem(pmmenu, "Große Straße (Bundesstrasse) (F8)", this::onAdminSetPathPriority, "40", -1, 0,
				-1);
		mch.insertMenuItem(pmmenu, "Normale Straße (Kreisstrasse) (F6)", this::onAdminSetPathPriority, "30", -1, 0,
				-1);
		mch.insertMenuItem(pmmenu, "Kleine Straße (Feldweg) (F4)", this::onAdminSetPathPriority, "20");
		mch.insertMenuItem(pmmenu, "Sehr kleine Straße (Waldweg) (F2)", this::onAdminSetPathPriority, "10", -1, 0,
				-1);
		menu.add(pmmenu);
		menu.addSeparator();
		mch.insertMenuItem(menu, "Wegpunkte umschlüsseln", this::onAdminReplaceLandmarks);
		mch.insertMenuItem(menu, "Wegpunkt finden", this::onFindLandmarkByID);
		mch.insertMenuItem(menu, "Wegpunkt löschen", this::onDeleteLandmarkByID);
		mch.insertMenuItem(menu, "Weg finden", this::onFindPathByID);
		mch.insertMenuItem(menu, "Wegpunkt in Passmarke umwandeln", this::onAdminCreateColFromLandmark, null, -1, 0,
				-1);
		mch.insertMenuItem(menu, "Nicht verbundene Wegpunkte bearbeiten", this::onProcessUnconnectedLandmarks, null,
				-1, 0, -1);
		menu.addSeparator();

		final JMenu spmenu = new JMenu("Pfad");
		mch.insertMenuItem(spmenu, "An Wegmarke splitten", this::onAdminSplitPath);
		mch.insertMenuItem(spmenu, "Löschen", this::onAdminDeletePath);
		mch.insertMenuItem(spmenu, "Normalisieren", this::onAdminNormalisePath);
		spmenu.addSeparator();
		mch.insertMenuItem(spmenu, "Ausgewählte Pfade editieren", this::onAdminEditPaths);
		mch.insertMenuItem(spmenu, "Pfad auf Höhe 0 setzen", this::onAdminSetPathToZero);
		mch.insertMenuItem(spmenu, "Profil editieren", this::onAdminPathEditProfile);
		menu.add(spmenu);
		menu.addSeparator();
		mch.insertMenuItem(menu, "Höhen aktualisieren", this::onAdminSetHeightForAll);
		mch.insertMenuItem(menu, "Locations abgleichen", this::onAdminLoadLocations);
		menu.addSeparator();
		mch.insertMenuItem(menu, "Datendateien erzeugen", this::onAdminGenerateSerFiles);
		mch.insertMenuItem(menu, "GE-Dateien generieren", this::onAdminGenerateKML);
		mch.insertMenuItem(menu, "ALLE Dateien erzeugen", this::onAdminGenerateAllFiles);

		final JMenu spsubmenu = new JMenu("Sonstiges ...");
		mch.insertCheckBoxMenuItem(spsubmenu, false, "Skalierungsfaktor anzeigen", this::onAdminShowScale);
		mch.insertMenuItem(spsubmenu, "Pfade immer anzeigen", this::onAdminShowAllPaths);
		mch.insertMenuItem(spsubmenu, "Tour: Wegstücke ohne Höhenangaben ausgeben",
				this::onExportTourPathsWithoutAlitutde);
		mch.insertMenuItem(spsubmenu, "Datenupdate für aktuelle Wegmarke erzwingen", this::onAdminForceDataUpdate);
		menu.add(spsubmenu);

		return menu;
	}

	private JMenu buildAuditMenu(MenuCreationHelper mch) {
		// -------- Audit-Menue
		final JMenu menu = new JMenu("Audit ...");
		JMenu dumpmenu = new JMenu("Dump Audit Information ...");
		// "Alle" uses the same handler as the per-collector items but passes no collector name.
		mch.insertMenuItem(dumpmenu, "Alle", this::onAuditDump);
		dumpmenu.addSeparator();
		// Collectors are listed once, when the menu is built, so collectors registered later will
		// not appear until the menu is rebuilt.
		List<String> auditcollectors = AuditService.getInstance().listCollectors();
		for (String collectorname : auditcollectors) {
			// "" + collectorname turns a null name into the text "null" rather than failing.
			mch.insertMenuItem(dumpmenu, collectorname, this::onAuditDump, "" + collectorname);
		}
		menu.add(dumpmenu);
		dumpmenu = new JMenu("Add Audit Checkpoint ...");
		dumpmenu.addSeparator();
		for (String collectorname : auditcollectors) {
			mch.insertMenuItem(dumpmenu, collectorname, this::onAuditSetCheckpoint, "" + collectorname);
		}
		menu.add(dumpmenu);
		mch.insertMenuItem(menu, "Pfadstatistiken ausgeben", this::onAuditShowPathStatistics);

		return menu;
	}

	private JMenu buildMapMenu(MenuCreationHelper mch) {
		// -------- Map-Menu
		final JMenu menu = new JMenu(TPStrings.get("MENU_MAP"));
		menu.setMnemonic(KeyEvent.VK_K);

		mch.insertMenuItem(menu, "MENU_MAP_RESET", this::onMapReset);
		menu.addSeparator();

		// Country IDs are upper-cased before the lookup, so "ch" also counts as a favourite.
		// Favourites appear in the order of the country list, not in the order given here.
		ImmutableSet<String> favouriteCountries = ImmutableSet.copyOf(ImmutableList.of("D","F","A","I","CH","E"));

		List<Country> countryList = TourenplanerEngine.getInstance().getCountryList();
		countryList.stream()
				.filter(c -> favouriteCountries.contains(c.getID().toUpperCase()))
				.forEach(c -> {
					menu.add(createCountryMenu(mch, c));
				});

		// Every country that is not a favourite goes into this submenu, so each country appears
		// exactly once across the two loops.
		final JMenu submenuCountries = new JMenu(TPStrings.get("MENU_MAP_OTHERCOUNTRIES"));
		countryList.stream()
				.filter(c -> ! favouriteCountries.contains(c.getID().toUpperCase()))
				.forEach(c -> {
					submenuCountries.add(createCountryMenu(mch, c));
				});
		menu.add(submenuCountries);
		menu.addSeparator();

		// Landkarten Update
		boolean addSep = false;
		// Reads the data source through the static app, not through this instance, so app must be
		// set before this menu is built or this line throws a NullPointerException. The map update
		// item appears only for a FileDataSource.
		if (app.datasource instanceof FileDataSource) {
			mch.insertMenuItem(menu, "MENU_MAP_UPDATE", this::onMapUpdate);
			addSep = true;
		}
		mch.insertMenuItem(menu, "MENU_BROUTER_UPDATE", this::onBrouterUpdate);
		// The BRouter item is always added, so the exit item below is always preceded by a
		// separator.
		addSep = true;

		if (addSep)
			menu.addSeparator();

		mch.insertMenuItem(menu, "MENU_MAP_EXIT", this::onExitProgram);
		return menu;
	}

	private JMenu createCountryMenu(MenuCreationHelper mch, Country c) {
		final JMenu submenu = new JMenu(c.getName());
		mch.insertMenuItem(submenu, "MENU_ALLREGIONS", this::onMapLoadCountry, c.getID());
		List<Region> regions = c.getRegions();
		// The separator is added only when there are regions, so a country without regions shows
		// just the "all regions" item.
		if (! regions.isEmpty())
			submenu.addSeparator();
		regions.forEach(r -> {
			mch.insertMenuItem(submenu, r.getName(), this::onMapLoadRegion,
						String.format("%s,%d", c.getID(), r.getID()));
		});
		return submenu;
	}

	private JMenu buildLinewidthMenu(MenuCreationHelper mch, UiClick function, String fieldname) {
		final JMenu msm = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_LINEWIDTH"));
		// Each payload is the field name, a star and a width from 1 to 10. For example, fieldname
		// "track" gives "track*3".
		mch.insertMenuItem(msm, "1", function, fieldname + "*1");
		mch.insertMenuItem(msm, "2", function, fieldname + "*2");
		mch.insertMenuItem(msm, "3", function, fieldname + "*3");
		mch.insertMenuItem(msm, "4", function, fieldname + "*4");
		mch.insertMenuItem(msm, "5", function, fieldname + "*5");
		mch.insertMenuItem(msm, "6", function, fieldname + "*6");
		mch.insertMenuItem(msm, "7", function, fieldname + "*7");
		mch.insertMenuItem(msm, "8", function, fieldname + "*8");
		mch.insertMenuItem(msm, "9", function, fieldname + "*9");
		mch.insertMenuItem(msm, "10", function, fieldname + "*10");
		return msm;
	}

}
