package de.elbelio.tourenplaner.client;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Applet that builds its own menus and receives their actions.
 */
public class TourenplanerApp extends JApplet implements ActionListener {

  public MapsForgeConfig mapsForgeConfig = new MapsForgeConfig();
  private JMenu viewStageStyleMenu       = null;
  public boolean isGuideMode             = false;

  public MapTileProvider currentMapTileProvider;
  /**
   * Radio items keyed by tile setting: "CLASSIC", "MAPSFORGE" and provider ids; each call of
   * buildViewMenu puts new items over the old ones.
   */
  private final HashMap<String, JRadioButtonMenuItem> hsMaptileMenuitems;

  /**
   * Builds the View menu. addNonPopupMenus adds the stage submenu and the map display settings,
   * which the popup variant leaves out.
   */
  private JMenu buildViewMenu(MenuCreationHelper mch, UserSettings settings, boolean addNonPopupMenus) {
    JMenu menu = new JMenu(TPStrings.get("MENU_VIEW"));
    menu.setMnemonic(90);

    JMenu submenu = new JMenu(TPStrings.get("MENU_VIEW_SELECTMAP"));
    // One group spans the classic map, the Mapsforge themes and the tile providers, so picking any
    // of them deselects all the others.
    ButtonGroup group3 = new ButtonGroup();

    // The map choice and the transparency are read from the singleton, the checkboxes from the
    // settings argument.
    UserSettings userSettings = UserSettings.getInstance();
    String tileMapSettingValue = userSettings.key_VIEW_TILEMAP.get();
    boolean bCheckClassic      = "CLASSIC".equals(tileMapSettingValue);
    // startsWith needs a non-null setting value here, unlike the equals call above, which
    // tolerates null.
    boolean bSomeCheckMapsForge = tileMapSettingValue.startsWith("MAPSFORGE");

    // The action command equals the value compared with key_VIEW_TILEMAP above; the theme items
    // below use the same "MAPSFORGE:" form.
    hsMaptileMenuitems.put("CLASSIC", mch.insertRadioButtonMenuItem(submenu, group3, bCheckClassic,"MENU_VIEW_CLASSIC", this::onSetMapTileProvider, "CLASSIC"));
    submenu.addSeparator();
    for (String theme : mapsForgeConfig.getAvailableThemes()) {
      String text = TPStrings.get("MENU_VIEW_MAPSFORGE", theme);
      String settingVal = "MAPSFORGE:" + theme;
      // The theme match ignores case, so a stored "MAPSFORGE:Alpine" checks the item for theme
      // "alpine"; the prefix test above is case-sensitive, though.
      boolean checkThis = bSomeCheckMapsForge && settingVal.toLowerCase().equals(tileMapSettingValue.toLowerCase());
      hsMaptileMenuitems.put("MAPSFORGE", mch.insertRadioButtonMenuItem(submenu, group3, checkThis, text,  this::onSetMapTileProvider, "MAPSFORGE:" + theme));
    }
    mch.insertMenuItem(submenu, "MENU_VIEW_MAPSFORGE_CONFIGURE", this::onShowMapsforgeConfigDialog);

    submenu.addSeparator();
    for (MapTileProvider mapTileProvider : MapTileProviderList.getInstance().listMapTileProvider) {
      // CLASSIC takes precedence: when the setting is CLASSIC no provider item is pre-checked, and
      // with no current provider none is checked either.
      boolean bCheck = currentMapTileProvider != null && (mapTileProvider.id == currentMapTileProvider.id) && !bCheckClassic;
      // Provider ids share this map with the "CLASSIC" and "MAPSFORGE" keys; a provider with
      // either id replaces that entry.
      hsMaptileMenuitems.put(mapTileProvider.id, mch.insertRadioButtonMenuItem(submenu, group3, bCheck, mapTileProvider.name,  this::onSetMapTileProvider, mapTileProvider.id));
    }
    submenu.addSeparator();
    mch.insertCheckBoxMenuItem(submenu, settings.key_VIEW_SUPPRESSMAP.getBoolean(), "MENU_VIEW_SUPPRESSMAP", this::onSuppressMapBackground, null, 120, 10, -1);
    mch.insertCheckBoxMenuItem(submenu, settings.key_VIEW_SUPPRESSTPMAP.getBoolean(), TPStrings.get("MENU_VIEW_SUPPRESSTPMAP"),  this::onSuppressTPMap);
    mch.insertCheckBoxMenuItem(submenu, settings.key_VIEW_MAPSHADING.getBoolean(), "MENU_VIEW_MAPSHADIING", this::onShowMapShading, null, -1, 0, -1);
    mch.insertMenuItem(submenu, "MENU_VIEW_RELOADMAP",  this::onReloadMapBackground, null, 116, 10, -1);
    mch.insertMenuItem(submenu, "MENU_VIEW_SWITCHMAP",  this::onSwitchMapView, null, 121, 10, -1);
    mch.insertMenuItem(submenu, "MENU_VIEW_PREVMAP",  this::onPrevMapTileProvider, null, 122, 10, -1);
    mch.insertMenuItem(submenu, "MENU_VIEW_NEXTMAP",  this::onNextMapTileProvider, null, 123, 10, -1);
    // isGuideMode is read while the menu is built, so changing it later affects only menus built
    // afterwards.
    if (isGuideMode) {
      submenu.addSeparator();
      mch.insertMenuItem(submenu, "Caching der Karten für ausgewählten Ansicht", this::onMapCacheView);
      mch.insertMenuItem(submenu, "Kartencache löschen", this::onMapCacheReset);
      mch.insertMenuItem(submenu, "Info zum Kartencache", this::onMapCacheInfo);
    }

    menu.add(submenu);

    submenu = new JMenu(TPStrings.get("MENU_VIEW_PROFILE"));
    mch.insertCheckBoxMenuItem(submenu, settings.key_PROFILE_SETZEROALTITUDE.getBoolean(), "LABEL_SET_ZERO_ALTITUDE", this::onProfileSetZeroAltitude);
    mch.insertCheckBoxMenuItem(submenu, settings.key_PROFILE_SHOWNAMES.getBoolean(), "LABEL_SHOWNAMES", this::onProfileSetShowNames);
    mch.insertCheckBoxMenuItem(submenu, settings.key_PROFILE_SHOWALTITUDELINES.getBoolean(), "LABEL_SHOWALTITUDELINES", this::onProfileSetShowAltitudeLines);
    submenu.addSeparator();
    mch.insertCheckBoxMenuItem(submenu, settings.key_PROFILE_PRINTTRANSPARENT.getBoolean(), "MENU_VIEW_PROFILE_NOHEIGHT",  this::onProfileShowTransparent);
    mch.insertCheckBoxMenuItem(submenu, settings.key_PROFILE_SHOWGRADIENTDOWN.getBoolean(), "MENU_VIEW_PROFILE_GRADIENTDOWN", this::onProfileShowDownwards);
    menu.add(submenu);

    submenu = buildViewHightlightSubMenu(mch, settings);
    submenu.addSeparator();
    mch.insertCheckBoxMenuItem(submenu, settings.key_VIEW_HIGHLIGHTPATHS_SUPPRESS.getBoolean(), "MENU_VIEW_HIGHLIGHT_PATH_SUPPRESS", this::onHighlightPathSuppressOther);
    menu.add(submenu);

    if (addNonPopupMenus) {
      menu.addSeparator();
      // Only a non-popup build assigns viewStageStyleMenu; a popup build leaves the field as it
      // was, which is null if no non-popup menu was built before.
      viewStageStyleMenu = new JMenu("Etappe");
      menu.add(viewStageStyleMenu);
    }

    menu.addSeparator();
    mch.insertCheckBoxMenuItem(menu, settings.key_VIEW_ONLYCURRENTSTAGE.getBoolean(), "MENU_VIEW_ONLYCURRENTSTAGE", this::onShowOnlyCurrentStage);
    mch.insertCheckBoxMenuItem(menu, settings.key_VIEW_KREUZUNGEN.getBoolean(), "MENU_VIEW_TEXT_CROSSING", this::onTextDisplayKreuzung);
    mch.insertCheckBoxMenuItem(menu, settings.key_VIEW_SHOW_STEEP_ROADS.getBoolean(), "MENU_VIEW_SHOWSTEEP", this::onShowSteepRoads);

    menu.addSeparator();
    mch.insertMenuItem(menu, "MENU_VIEW_TAG_LANDMARK", this::onTagLandmark);
    mch.insertMenuItem(menu, "MENU_VIEW_UNTAG_ALL_LANDMARKS", this::onUntagAllLandmarks);

    if (addNonPopupMenus) {
      menu.addSeparator();

      submenu = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS"));

      JMenu submenu2 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_BORDERS"));
      // All sections share the same handlers; the action command names the display setting to
      // change and is the only thing that tells the sections apart.
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_BORDERS_SHOW", this::onDisplayMapSwitchVisibility, "map_border_draw");
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_COLOR", this::onDisplayMapColor, "map_border_color");
      submenu2.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "map_border_linewidth"));
      submenu2.add(buildLinetypeMenu(mch, "map_border_linetype"));
      submenu.add(submenu2);

      submenu2 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_REGIONBORDERS"));
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_COLOR", this::onDisplayMapColor, "map_regionborder_color");
      submenu2.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "map_regionborder_linewidth"));
      submenu2.add(buildLinetypeMenu(mch, "map_regionborder_linetype"));
      submenu.add(submenu2);

      submenu2 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_PAVEDROADS"));
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_COLOR", this::onDisplayMapColor, "map_path_color");
      submenu2.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "map_path_linewidth"));
      submenu2.add(buildLinetypeMenu(mch, "map_path_linetype"));
      submenu.add(submenu2);

      submenu2 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_NONPAVEDROADS"));
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_COLOR", this::onDisplayMapColor, "map_unpavedpath_color");
      submenu2.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "map_unpavedpath_linewidth"));
      submenu2.add(buildLinetypeMenu(mch, "map_unpavedpath_linetype"));
      submenu.add(submenu2);

      submenu2 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_HIGHLIGHTED"));
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_COLOR", this::onDisplayMapColor, "map_highlightedpath_color");
      submenu2.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "map_highlightedpath_linewidth"));
      submenu2.add(buildLinetypeMenu(mch, "map_highlightedpath_linetype"));
      submenu.add(submenu2);

      submenu2 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_SELECTED"));
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_COLOR", this::onDisplayMapColor, "map_selectedpath_color");
      submenu2.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "map_selectedpath_linewidth"));
      submenu2.add(buildLinetypeMenu(mch, "map_selectedpath_linetype"));
      submenu.add(submenu2);

      submenu2 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_CURRENTSTAGE"));
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_COLOR", this::onDisplayMapColor, "tour_selectedstage_color");
      submenu2.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "tour_selectedstage_linewidth"));
      submenu2.add(buildLinetypeMenu(mch, "tour_selectedstage_linetype"));
      submenu.add(submenu2);

      submenu2 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_OTHERSTAGE"));
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_COLOR", this::onDisplayMapColor, "tour_nonselectedstage_color");
      submenu2.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "tour_nonselectedstage_linewidth"));
      submenu2.add(buildLinetypeMenu(mch, "tour_nonselectedstage_linetype"));
      submenu.add(submenu2);

      submenu2 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_SELECTEDGPS"));
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_COLOR", this::onDisplayMapColor, "gps_selectedpath_color");
      submenu2.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "gps_selectedpath_linewidth"));
      submenu2.add(buildLinetypeMenu(mch, "gps_selectedpath_linetype"));
      submenu.add(submenu2);

      submenu2 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_OTHERGPS"));
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_COLOR", this::onDisplayMapColor, "gps_nonselectedpath_color");
      // Second colour for the other GPS tracks, told apart from the first only by the "_color2"
      // command.
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_ALTERNATECOLOR", this::onDisplayMapColor, "gps_nonselectedpath_color2");
      submenu2.add(buildLinewidthMenu(mch, this::onDisplayMapLinewidth, "gps_nonselectedpath_linewidth"));
      submenu2.add(buildLinetypeMenu(mch, "gps_nonselectedpath_linetype"));
      submenu.add(submenu2);

      submenu2 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_WAYPOINTS"));
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_TEXTCOLOR", this::onDisplayMapColor, "col_text_color");
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_BKGNDCOLOR", this::onDisplayMapColor, "col_text_backgroundcolor");
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_COLS_SHOW", this::onDisplayMapSwitchVisibility, "map_col_showtext");
      mch.insertMenuItem(submenu2, "MENU_VIEW_MAPSETTINGS_CITIES_SHOW", this::onDisplayMapSwitchVisibility, "map_site_showtext");
      submenu.add(submenu2);

      submenu.addSeparator();
      submenu2 = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_TRANSPARENCY"));
      ButtonGroup group2 = new ButtonGroup();
      double actTransparency = userSettings.key_VIEW_MAPTRANSPARENCY.getDouble();
      // Exact == on doubles works here because 1, 0.75, 0.5 and 0.25 are exact in binary; a stored
      // value such as 0.6 leaves no transparency item checked.
      mch.insertRadioButtonMenuItem(submenu2, group2, actTransparency == 1.0, "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_NO", this::onOptionViewMapTransparency, "1");
      mch.insertRadioButtonMenuItem(submenu2, group2, actTransparency == 0.75, "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_LIGHT", this::onOptionViewMapTransparency, "0.75");
      mch.insertRadioButtonMenuItem(submenu2, group2, actTransparency == 0.5, "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_MEDIUM", this::onOptionViewMapTransparency, "0.5");
      mch.insertRadioButtonMenuItem(submenu2, group2, actTransparency == 0.25, "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_VERY", this::onOptionViewMapTransparency, "0.25");
      submenu.add(submenu2);

      submenu.addSeparator();
      mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_SAVE", this::onDisplayMapSave);
      mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LOAD", this::onOptionSelectMapdefinition);
      mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_RESET", this::onResetMapdefinition);

      menu.add(submenu);
    }

    return menu;
  }

  /**
   * Builds the path highlight submenu; each item's action command is its highlight mode number.
   */
  private JMenu buildViewHightlightSubMenu(MenuCreationHelper mch, UserSettings settings) {
    JMenu submenu = new JMenu(TPStrings.get("MENU_VIEW_HIGHLIGHT_PATHS"));
    ButtonGroup group = new ButtonGroup();

    // the radius mode (10) is never shown as selected; "none" is checked instead
    mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.getLong() == 0 || settings.key_VIEW_HIGHLIGHTPATHS.getLong() == 10, "MENU_VIEW_HIGHLIGHT_PATH_NONE", this::onTextHighlightPath, "0");
    mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 1, "MENU_VIEW_HIGHLIGHT_PATH_HASHEIGHT", this::onTextHighlightPath, "1");
    mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 2, "MENU_VIEW_HIGHLIGHT_PATH_HASNOHEIGHT", this::onTextHighlightPath, "2");
    mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 8, "MENU_VIEW_HIGHLIGHT_PATH_IMPORTVERSION", this::onTextHighlightPath, "8");
    mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 9, "MENU_VIEW_HIGHLIGHT_PATH_IMPORTVERSION_TO", this::onTextHighlightPath, "9");
    mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 6, "MENU_VIEW_HIGHLIGHT_PATH_CONTRIBUTED", this::onTextHighlightPath, "6");
    mch.insertRadioButtonMenuItem(submenu, group, false, "MENU_VIEW_HIGHLIGHT_PATH_RADIUS", this::onTextHighlightPath, "10");
    if (isGuideMode) {
      // Modes 11 and 12 are offered only in guide mode; a stored 11 or 12 outside guide mode
      // leaves no highlight item checked.
      mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 11, "Vom Routing ausgeschlossen", this::onTextHighlightPath, "11");
      mch.insertRadioButtonMenuItem(submenu, group, settings.key_VIEW_HIGHLIGHTPATHS.get() == 12, "Einbahnstraße", this::onTextHighlightPath, "12");
    }

    return submenu;
  }

  /**
   * Builds the Tour menu with load, add, save, reset, reverse and the Google Earth item.
   */
  private JMenu buildTourMenu(MenuCreationHelper mch) {
    JMenu menu = new JMenu(TPStrings.get("MENU_TOUR"));
    menu.setMnemonic(84);

    mch.insertMenuItem(menu, "MENU_TOUR_LOAD", this::onTourLoad, null, 76, 2, -1);
    // Same handler as plain loading; the "add" command is what marks adding to the current tour.
    mch.insertMenuItem(menu, "MENU_TOUR_LOAD_ADD", this::onTourLoad, "add", 76, 2, -1);
    mch.insertMenuItem(menu, "MENU_TOUR_SAVE", this::onTourSave, null, 83, 2, -1);

    menu.addSeparator();

    mch.insertMenuItem(menu, "MENU_TOUR_RESET", this::onTourReset, null, 82, 2, -1);
    mch.insertMenuItem(menu, "MENU_TOUR_REVERSE", this::onTourReverse, null, 85, 2, -1);

    menu.addSeparator();

    mch.insertMenuItem(menu, "MENU_TOUR_GOOGLEEARTH", this::onTourShowGoogleEarth);

    return menu;
  }

}
