package de.elbelio.tourenplaner.client;
import com.waldura.tw.DijkstraEngine;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class TourenplanerApp extends JApplet implements ActionListener
{
    private static final String[] LANGUAGES;
    private static JFrame mainwnd;
    private JPopupMenu popupMenu = null;
    private final JMenu daySelectMenu = new JMenu();
    private final JMenu daySelectMenuPopup = new JMenu();
    private final JMenu viewDayMenu = new JMenu();
    private final JMenu viewRegionMenu = new JMenu();
    private final JMenu viewDayMenuPopup = new JMenu();
    private final JMenu viewRegionMenuPopup = new JMenu();
    private JMenu exportDayGPXMenu = null;
    private JMenu exportDayCRSMenu = null;
    private JMenu exportDayTCXMenu = null;
    private JMenu exportDayPDFMenu = null;
    private JMenu exportDayAllMenu = null;
    private JMenu exportDayProfilePDFMenu = null;
    private JMenu exportDayMapPDFMenu = null;
    private JMenu exportDayMapRoadbookPDFMenu = null;
    private JMenu exportDayMapPNGMenu = null;
    private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<>();
    private final Map<String, JMenuItem> functionMenus = new HashMap<>();
    public boolean isAdminMode = false;
    public boolean isGuideMode = false;
    private boolean isGPSMode = true;
    private boolean isFeedback = true;

    /**
     * Returns null when no region of any country contains the point. Every region is tested, with
     * no early exit.
     */
    public Region findRegion(Position3D point)
    {
	Region region = null;
	for (Country country : TourenplanerEngine.getInstance().getCountryList())
	{
	    List<Region> regions = country.getRegions();
	    for (Region testregion : regions)
	    {
		// As a side effect, this links each region that has no country to the country whose list
		// holds it. That happens even when the region does not match.
		if (testregion.getCountry() == null)
		{
		    testregion.setCountry(country);
		}

		// the last matching region wins
		if (testregion.isInRegion(point))
		{
		    region = testregion;
		}
	    }
	}
	return region;
    }

    private void buildMenu()
    {
	UserSettings settings = UserSettings.getInstance();

	// Create all menus
	MenuCreationHelper mch = new MenuCreationHelper(this, menuitems,
		functionMenus);

	// Reusing the window's existing bar and clearing it lets this method run again, for example
	// after a mode change, without stacking duplicate menus.
	JMenuBar menuBar = mainwnd.getJMenuBar() != null ? mainwnd
		.getJMenuBar() : new JMenuBar();
	menuBar.removeAll();
	popupMenu = new JPopupMenu();

	// Kartenwahl
	menuBar.add(buildMapMenu(mch));
	// Each build call makes a new JMenu because a Swing component has only one parent. Adding the
	// bar's instance to the popup would remove it from the bar, so every menu that appears in both
	// places is built twice.
	popupMenu.add(buildMapMenu(mch));

	// Tourwahl
	menuBar.add(buildTourMenu(mch));
	popupMenu.add(buildTourMenu(mch));

	// Tagwahl
	menuBar.add(buildDayMenu(mch, daySelectMenu));
	// The bar and the popup get separate day-select holders for the same one-parent reason. The
	// view-day and view-region menus are split the same way.
	popupMenu.add(buildDayMenu(mch, daySelectMenuPopup));

	// Ausschnitt
	menuBar.add(buildSectionMenu(mch, settings, viewDayMenu,
		viewRegionMenu));
	popupMenu.add(buildSectionMenu(mch, settings, viewDayMenuPopup,
		viewRegionMenuPopup));

	// Anzeige
	menuBar.add(buildViewMenu(mch, settings, true));
	popupMenu.add(buildViewMenu(mch, settings, false));

	// Ausgabe
	menuBar.add(buildOutputMenu(mch));

	// Infos
	menuBar.add(buildInfoMenu(mch, settings));
	popupMenu.add(buildInfoMenu(mch, settings));

	// Optionen
	menuBar.add(buildOptionMenu(mch, settings, true));
	popupMenu.add(buildOptionMenu(mch, settings, false));

	if (isGPSMode)
	{
	    // GPS
	    menuBar.add(buildGpsMenu(mch, settings));
	    popupMenu.add(buildGpsMenu(mch, settings));
	}

	if (isFeedback)
	{
	    // Feedback
	    menuBar.add(buildFeedbackMenu(mch));
	}

	if (isAdminMode)
	{
	    // Admin Menu
	    menuBar.add(buildAdminMenu(mch));

	    // Audit Menu
	    menuBar.add(buildAuditMenu(mch));
	    popupMenu.add(buildAuditMenu(mch));
	}

	// Help
	menuBar.add(buildHelpMenu(mch));
	popupMenu.add(buildHelpMenu(mch));

	mainwnd.setJMenuBar(menuBar);
    }

    private JMenu buildHelpMenu(MenuCreationHelper mch)
    {
	JMenu menu = new JMenu(TPStrings.get("MENU_HELP"));
	mch.insertMenuItem(menu, "MENU_HELP_VIDEOS", this::onHelpVideos);

	mch.insertMenuItem(menu, "MENU_HELP_TIPFODAY",
		this::onHelpTricks);

	mch.insertMenuItem(menu, "MENU_HELP_ERRORINFO",
		this::onHelpErrorInfo);

	menu.addSeparator();
	mch.insertMenuItem(menu, "MENU_HELP_ABOUT", this::onHelpAbout);
	return menu;
    }

    private JMenu buildOutputMenu(MenuCreationHelper mch)
    {
	// Dateiexport
	JMenu menu = new JMenu(TPStrings.get("MENU_OUTPUT"));

	JMenu submenu;

	submenu = new JMenu(TPStrings.get("MENU_TOUR_EXPORT"));
	exportDayGPXMenu = new JMenu(
		TPStrings.get("MENU_TOUR_EXPORT_GPX"));
	submenu.add(exportDayGPXMenu);

	exportDayCRSMenu = new JMenu(
		TPStrings.get("MENU_TOUR_EXPORT_CRS"));
	submenu.add(exportDayCRSMenu);

	exportDayTCXMenu = new JMenu(
		TPStrings.get("MENU_TOUR_EXPORT_TCX"));
	submenu.add(exportDayTCXMenu);

	exportDayPDFMenu = new JMenu(
		TPStrings.get("MENU_TOUR_EXPORT_PDF"));
	submenu.add(exportDayPDFMenu);

	if (isGuideMode)
	{
	    submenu.addSeparator();
	    // This menu is created only in guide mode. Otherwise exportDayAllMenu keeps whatever it
	    // held before, which is null until a guide-mode build has run.
	    exportDayAllMenu = new JMenu("Alle");
	    submenu.add(exportDayAllMenu);
	}

	mch.insertMenuItem(submenu, "MENU_TOUR_EXPORT_ALL",
		this::onTourExportAll);

	// The tip-site export is hidden only when the stored directory is exactly "". A null value
	// fails equals and still shows the item.
	if (!"".equals(
		UserSettings.getInstance().key_PATH_EXPORTTIPPDIR.get()))
	{
	    mch.insertMenuItem(submenu, "MENU_TOUR_EXPORT_TIPPSITE",
		    this::onTourExportTipp);
	}

	menu.add(submenu);

	exportDayProfilePDFMenu = new JMenu(
		TPStrings.get("LABEL_PROFILE") + "...");
	menu.add(exportDayProfilePDFMenu);

	exportDayMapPDFMenu = new JMenu(
		TPStrings.get("LABEL_MAP_TOTALPAGE") + "...");
	menu.add(exportDayMapPDFMenu);

	exportDayMapPNGMenu = new JMenu(
		TPStrings.get("LABEL_MAP_TOTALPAGE_PNG") + "...");
	menu.add(exportDayMapPNGMenu);

	exportDayMapRoadbookPDFMenu = new JMenu(
		TPStrings.get("LABEL_MAP_PARTS_PNG") + "...");
	menu.add(exportDayMapRoadbookPDFMenu);

	submenu = new JMenu(TPStrings.get("MENU_OUTPUT_VIDEOMODE"));
	mch.insertMenuItem(submenu, "Start", this::OnStartVideoMode, null,
		KeyEvent.VK_F1, 10, -1);
	mch.insertMenuItem(submenu, "Stop", this::OnStopVideoMode, null,
		KeyEvent.VK_F2, 10, -1);

	mch.insertMenuItem(submenu, "Kartengröße 1280x720",
		this::onSetScreenSize, "1280_720");

	submenu.addSeparator();

	JMenu submenu2 = new JMenu(
		TPStrings.get("MENU_OUTPUT_VIDEOMOD_SPEED") + "...");
	// The argument is the speed as text without the unit, so "5" goes with the 5.0 km/s label.
	mch.insertMenuItem(submenu2, "1.0 km/s", this::OnSetVideoSpeed, "1");
	mch.insertMenuItem(submenu2, "2.0 km/s", this::OnSetVideoSpeed, "2");
	mch.insertMenuItem(submenu2, "5.0 km/s", this::OnSetVideoSpeed, "5");
	mch.insertMenuItem(submenu2, "10.0 km/s", this::OnSetVideoSpeed, "10");
	mch.insertMenuItem(submenu2, "20.0 km/s", this::OnSetVideoSpeed, "20");
	mch.insertMenuItem(submenu2, "50.0 km/s", this::OnSetVideoSpeed, "50");

	submenu.add(submenu2);

	menu.add(submenu);
	return menu;
    }

    private JMenu buildInfoMenu(MenuCreationHelper mch, UserSettings settings)
    {
	// Infos
	JMenu menu = new JMenu(TPStrings.get("MENU_INFO"));
	mch.insertMenuItem(menu, "MENU_INFO_ELBELIO",
		this::onShowElbelio, null, KeyEvent.VK_Q, 2,
		-1);
	mch.insertMenuItem(menu, "MENU_INFO_ELBELIO_SHOWFORUM",
		this::onShowElbelioForum, null, KeyEvent.VK_F,
		2, -1);
	mch.insertMenuItem(menu, "MENU_INFO_ELBELIO_SEARCHFORUM",
		this::onShowElbelioForumSuche);
	mch.insertMenuItem(menu, "MENU_INFO_ELBELIO_SHOWDESCRIPTION",
		this::onShowInfo, null, KeyEvent.VK_B, 2,
		-1);
	mch.insertMenuItem(menu, "MENU_INFO_ELBELIO_SHOWPICTURES",
		this::onShowPictures, null, KeyEvent.VK_P, 2,
		-1);
	menu.addSeparator();
	mch.insertMenuItem(menu, "MENU_INFO_GOOGLE_SEARCH",
		this::onShowGoogle, null, KeyEvent.VK_G, 2,
		-1);
	mch.insertMenuItem(menu, "MENU_INFO_GOOGLE_MAPS",
		this::onShowGoogleMaps, null, KeyEvent.VK_M, 2,
		-1);
	mch.insertMenuItem(menu, "MENU_INFO_YAHOO_MAPS",
		this::onShowYahooMaps, null, KeyEvent.VK_Y, 2,
		-1);
	if (isAdminMode)
	{
	    mch.insertMenuItem(menu, "Anzeige in ViaMichelin",
		    this::onShowViaMichelin, null, KeyEvent.VK_V,
		    2, -1);
	}
	mch.insertMenuItem(menu, "MENU_INFO_GOOGLE_EARTH",
		this::onShowGoogleEarth, null, KeyEvent.VK_E, 2,
		-1);
	menu.addSeparator();
	mch.insertMenuItem(menu, "MENU_INFO_PATHINFO",
		this::onAdminShowPathInfo);
	mch.insertMenuItem(menu, "MENU_COPY_PATHID",
		this::onAdminCopyPathID);
	mch.insertMenuItem(menu, "MENU_COPY_LANDMARKID",
		this::onAdminCopyLandmarkID);
	return menu;
    }

    private JMenu buildOptionMenu(MenuCreationHelper mch, UserSettings settings,
	    boolean addtoNonPopupMenus)
    {
	// Optionen
	JMenu menu = new JMenu(TPStrings.get("MENU_OPTION"));
	mch.insertMenuItem(menu, "MENU_OPTION_START",
		this::onOptionsStart);
	mch.insertMenuItem(menu, "MENU_OPTION_PATHS",
		this::onOptionsDirectories);

	JMenu submenu;

	mch.insertMenuItem(menu, "MENU_OPTION_SPEED",
		this::onOptionsSpeed);

	// The routing-mode and language choices, and the admin/guide tooltip options, go only into the
	// bar's copy of this menu. The popup copy gets only the items outside these blocks.
	if (addtoNonPopupMenus)
	{
	    submenu = new JMenu(TPStrings.get("MENU_OPTION_ROUTING_MODE"));
	    ButtonGroup groupRoutingmode = new ButtonGroup();
	    // A radio item starts selected only if the stored mode equals its modeNum. A stored mode
	    // with no item shown, such as fastest for a non-admin, leaves the group with nothing
	    // selected.
	    mch.insertRadioButtonMenuItem(
		    submenu, groupRoutingmode, settings.key_ROUTING_MODE.get()
			    .longValue() == DijkstraEngine.MODE_SHORTEST.modeNum,
		    "MENU_OPTION_ROUTING_SHORTEST",
		    this::onOptionsPlanningMode,
		    DijkstraEngine.MODE_SHORTEST.modeNum + "");

	    if (isAdminMode)
	    {
		mch.insertRadioButtonMenuItem(
			submenu, groupRoutingmode, settings.key_ROUTING_MODE.get()
				.longValue() == DijkstraEngine.MODE_FASTEST.modeNum,
			"MENU_OPTION_ROUTING_FASTEST",
			this::onOptionsPlanningMode,
			DijkstraEngine.MODE_FASTEST.modeNum + "");

	    }

	    mch.insertRadioButtonMenuItem(
		    submenu, groupRoutingmode,
		    settings.key_ROUTING_MODE.get()
			    .longValue() == DijkstraEngine.MODE_MINIMAL_CLIMB.modeNum,
		    "MENU_OPTION_ROUTING_MINIMALCLIMB",
		    this::onOptionsPlanningMode,
		    DijkstraEngine.MODE_MINIMAL_CLIMB.modeNum + "");
	    menu.add(submenu);
	}

	submenu = new JMenu(TPStrings.get("MENU_OPTION_ACCEPTED_ROADS"));
	submenu.add(buildAcceptedRoadsSubMenu(mch, settings));

	mch.insertCheckBoxMenuItem(submenu,
		settings.key_PATH_ACCEPTFERRY.getBoolean(),
		"MENU_OPTION_ACCEPTFERRY", this::onOptionSetAcceptFerry);

	// This check box shows the inverse of the stored flag. Checked means forbidden roads are not
	// accepted.
	mch.insertCheckBoxMenuItem(submenu,
		!settings.key_PATH_ACCEPTFORBIDDEN.getBoolean(),
		"MENU_OPTION_RESPECT_FORBIDDEN",
		this::onOptionSetRespectForbidden);

	submenu.addSeparator();

	mch.insertCheckBoxMenuItem(submenu,
		settings.key_VIEW_SHOW_NOT_ACCEPTED_ROADS.getBoolean(),
		TPStrings.get("MENU_VIEW_SHOWNOTACCEPTEDROADS"),
		this::onShowNotAcceptedRoads, null, -1,
		0, -1);

	menu.add(submenu);

	if (addtoNonPopupMenus)
	{
	    submenu = new JMenu(TPStrings.get("MENU_OPTION_LANG"));
	    ButtonGroup groupLang = new ButtonGroup();

	    // key_LANGUAGE must not be null here, since equals is called on it.
	    mch.insertRadioButtonMenuItem(submenu, groupLang,
		    settings.key_LANGUAGE.get().equals("System"), "System",
		    this::onOptionSetLangauge, "System");

	    submenu.addSeparator();

	    for (String lang : LANGUAGES)
	    {
		mch.insertRadioButtonMenuItem(submenu, groupLang,
			settings.key_LANGUAGE.get().equals(lang),
			"MENU_OPTION_LANG_" + lang.toUpperCase(),
			this::onOptionSetLangauge, lang);
	    }

	    menu.add(submenu);

	    if (isGuideMode || isAdminMode)
	    {
		// nur für den Admin und den Guide
		submenu = new JMenu("Tooltips");
		mch.insertCheckBoxMenuItem(submenu,
			settings.key_TOOLTIP_SHOW_ID.getBoolean(),
			"IDs anzeigen",
			this::onOptionTooltipShowIds);
		mch.insertCheckBoxMenuItem(submenu,
			settings.key_TOOLTIP_SHOW_LANDMARKSIZE.getBoolean(),
			"Ortgröße anzeigen",
			this::onOptionTooltipShowLandmarkSize);
		menu.add(submenu);
	    }
	}
	return menu;
    }

    private JMenu buildAcceptedRoadsSubMenu(MenuCreationHelper mch,
	    UserSettings settings)
    {
	JMenu submenu = new JMenu(
		TPStrings.get("MENU_OPTION_ROAD_CONDITION"));
	// Road-state levels run from 70 down to 10 in steps of 10. A stored value that is not one of
	// these leaves no item selected. Each item's string argument equals the number it is compared
	// with.
	ButtonGroup groupZustand = new ButtonGroup();
	mch.insertRadioButtonMenuItem(submenu, groupZustand,
		settings.key_PATH_ACCEPTEDSTATE.get().longValue() == 70L,
		"MENU_OPTION_ROADSTATE_70",
		this::onOptionSetAcceptedPathstate, "70");
	mch.insertRadioButtonMenuItem(submenu, groupZustand,
		settings.key_PATH_ACCEPTEDSTATE.get().longValue() == 60L,
		"MENU_OPTION_ROADSTATE_60",
		this::onOptionSetAcceptedPathstate, "60");
	mch.insertRadioButtonMenuItem(submenu, groupZustand,
		settings.key_PATH_ACCEPTEDSTATE.get().longValue() == 50L,
		"MENU_OPTION_ROADSTATE_50",
		this::onOptionSetAcceptedPathstate, "50");
	mch.insertRadioButtonMenuItem(submenu, groupZustand,
		settings.key_PATH_ACCEPTEDSTATE.get().longValue() == 40L,
		"MENU_OPTION_ROADSTATE_40",
		this::onOptionSetAcceptedPathstate, "40");
	mch.insertRadioButtonMenuItem(submenu, groupZustand,
		settings.key_PATH_ACCEPTEDSTATE.get().longValue() == 30L,
		"MENU_OPTION_ROADSTATE_30",
		this::onOptionSetAcceptedPathstate, "30");
	mch.insertRadioButtonMenuItem(submenu, groupZustand,
		settings.key_PATH_ACCEPTEDSTATE.get().longValue() == 20L,
		"MENU_OPTION_ROADSTATE_20",
		this::onOptionSetAcceptedPathstate, "20");
	mch.insertRadioButtonMenuItem(submenu, groupZustand,
		settings.key_PATH_ACCEPTEDSTATE.get().longValue() == 10L,
		"MENU_OPTION_ROADSTATE_10",
		this::onOptionSetAcceptedPathstate, "10");
	return submenu;
    }

    private JMenu buildSectionMenu(MenuCreationHelper mch,
	    UserSettings settings, JMenu dayMenu, JMenu regionMenu)
    {
	JMenu menu = new JMenu(TPStrings.get("MENU_AUSSCHNITT"));
	menu.setMnemonic(KeyEvent.VK_A);
	mch.insertMenuItem(menu, "MENU_AUSSCHNITT_LAST",
		this::onZoomLast, null, KeyEvent.VK_Z,
		10, -1);
	mch.insertMenuItem(menu, "MENU_AUSSCHNITT_ZOOMIN",
		this::onZoomPlus, null, KeyEvent.VK_PLUS,
		10, -1);
	mch.insertMenuItem(menu, "MENU_AUSSCHNITT_ZOOMOUT",
		this::onZoomMinus, null, KeyEvent.VK_MINUS,
		10, -1);
	menu.addSeparator();

	mch.insertMenuItem(menu, "MENU_AUSSCHNITT_TOUR",
		this::onZoomCurrentTour, null, KeyEvent.VK_T,
		10, -1);
	mch.insertMenuItem(menu, "MENU_AUSSCHNITT_CURRENTDAY",
		this::onZoomCurrentDay, null, KeyEvent.VK_A,
		10, -1);

	// dayMenu and regionMenu are long-lived fields. On each rebuild they are relabelled and added
	// to the new section menu, which takes them away from the previous one.
	dayMenu.setText(TPStrings.get("MENU_AUSSCHNITT_DAY"));
	menu.add(dayMenu);

	regionMenu.setText(TPStrings.get("MENU_AUSSCHNITT_REGION"));
	menu.add(regionMenu);
	return menu;
    }

}
