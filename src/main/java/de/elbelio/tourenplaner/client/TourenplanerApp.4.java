package de.elbelio.tourenplaner.client;

import com.waldura.tw.DijkstraEngine;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.TourItemSelectDialog;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.tools.KMLTool;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JApplet;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourenplanerApp extends JApplet implements ActionListener {

	private static final Logger LOG = LoggerFactory.getLogger(TourenplanerApp.class);
	private static JFrame mainwnd = null;

	private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<JComponent, UiClick.WithArg>();
	private final Map<String, JMenuItem> functionMenus = new HashMap<>();
	private MapPanel mappanel = null;

	public final UiState uiState = new UiState();
	public JTabbedPane tabbedPane = null; // Panel, das die Reiter mit den Tagespanels enthält
	private Tour currentTour = new Tour();
	private JComboBox<Day.SelectorItem> daySelector = null;

	private final HashMap<Integer, DayPanelV2> dayPanels = new HashMap<>();

	public void onTourShowGoogleEarth(ActionEvent event, String param, String uuid) {
    List<Path> paths = currentTour.getPaths();

    // Without any path there is nothing to show, so only a warning appears.
    if (paths.size() != 0) {
      try {
        // The tour is written to a temporary KML file that is handed to Google Earth. Any failure
        // there prints the stack trace and shows an error dialog.
        File tempfile = getTempFile("elbelio_", ".kml");
        KMLTool.writeTourKML(currentTour, tempfile);

        startGoogleEarth(tempfile.getAbsolutePath());
      }
      catch (Exception e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"), TPStrings.get("COMMON_MSGBOX_TITLE"),
            JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
      }
    }
    else {
      JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOTOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
          getImageIcon("information2_48.png"));
    }
  }

  public void onDayReverse(ActionEvent event, String param, String uuid) {
    Component selectedpane = tabbedPane.getSelectedComponent();
    IMapPanelInterface panel = getActiveMapPanel();

    // With a map panel active, the current day is reversed. Otherwise the day of the selected day
    // tab is reversed, if there is one.
    if (panel != null) {
      currentTour.getCurrentday().reverse();
      panel.repaintMap();
      updateDaypanelTitle(currentTour.getCurrentday());
    }
    else if (selectedpane instanceof DayPanelV2) {
      DayPanelV2 daypanel = (DayPanelV2) selectedpane;
      daypanel.getDay().reverse();
      daypanel.repaint();
      updateDaypanelTitle(daypanel.getDay());
    }
    daySelector.repaint();
  }

  public void onDayDeleteCurrentItem(ActionEvent event, String param, String uuid) {
    tabbedPane.getSelectedComponent();
    IMapPanelInterface panel = getActiveMapPanel();

    if (panel != null) {
      Day day = currentTour.getCurrentday();

      if (day.getCurrentLandmark() == null) {
        JOptionPane.showMessageDialog(
            mappanel,
            TPStrings
                .get("ERROR_NO_LANDMARK_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
      }
      else {
        // The delete runs inside observeDelta so the day's undo history can take it back. The
        // warning is shown from the same block when deleteCurrentItem reports failure.
        day.undo.observeDelta(() -> {
          if (!day.deleteCurrentItem(uiState)) {
            JOptionPane.showMessageDialog(
                mappanel,
                TPStrings
                    .get("ERROR_LANDMARK_NOT_PARTOF_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
          }
        });
        panel.repaintMap();
        updateDaypanelTitle(day);
      }
    }
    daySelector.repaint();
  }

  public void onDaySplit(ActionEvent event, String param, String uuid) {
    IMapPanelInterface panel = getActiveMapPanel();

    if (panel != null) {
      Day oldday = currentTour.getCurrentday();

      if (oldday.getCurrentLandmark() == null) {
        return;
      }
      // All items of the current day that share the selected landmark's id are candidates. Start
      // and end points are dropped below because a day is not split there.
      List<TourItem> listSelected = oldday.getTouritemsByID(oldday.getCurrentLandmark().getId());

      // Startpunkte und Endpunkte entfernen:
      for (int i = listSelected.size() - 1; i >= 0; i--) {
        TourItem touritem = listSelected.get(i);

        if (oldday.isEndpoint(touritem) || oldday.isStartpoint(touritem)) {
          listSelected.remove(i);
        }
      }
      TourItem splititem = null;

      // Nur Start- oder Endpunkte ausgewählt, dort kann nicht geteilt werden
      if (listSelected.size() == 0) {
        JOptionPane.showMessageDialog(
            mappanel,
            TPStrings
                .get("ERROR_NOSPLIT_AT_ENDPOINTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        return;
      }
      else if (listSelected.size() == 1) {
        splititem = listSelected.get(0);

        // A single candidate is used directly and forced to SELECTABLE before the split.
        if (splititem.getType() != TourItem.TYPE.SELECTABLE) {
          splititem.setType(TourItem.TYPE.SELECTABLE);
        }
      }
      // Liste hat mehr als einen Eintrag, also TourItemSelectDialog anzeigen
      else if (listSelected.size() > 1) {
        TourItemSelectDialog selectdialog = new TourItemSelectDialog(mainwnd);
        selectdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        selectdialog.setPossibleLandmarks(listSelected);
        selectdialog.pack();
        selectdialog.centerWindow();
        selectdialog.setResizable(false);
        selectdialog.setModal(true);
        selectdialog
            .setVisible(true);

       // The dialog is modal, so execution waits here. Cancelling leaves the day unsplit.
       if (selectdialog.isCancelled()) {
         return;
       }

        splititem = selectdialog.getSelectedItem();

      }
      // A null result means no new day was created. The map, tour and tab titles are refreshed in
      // either case.
      Day newday = oldday.split(splititem);

      if (newday != null) {
        int index = currentTour.insertAfterCurrent(newday);
        LOG.debug("Index: {}", index);
        LOG.debug("tabbedPane.getTabCount(): {}", tabbedPane.getTabCount());
        DayPanelV2 tagespanel = new DayPanelV2(newday, this);

        // Day tabs start after the two header tabs, so day index n sits at tab n + 2. With 3 days
        // (5 tabs), a new day at index 3 passes 3 <= 3 and is inserted at tab 5, the end. Any
        // larger index is appended.
        if (index <= tabbedPane.getTabCount() - 2) {
          tabbedPane.insertTab(
              tagespanel
                  .getTabTitle(), null, tagespanel, null, index + 2);
        }
        else {
          tabbedPane.add(tagespanel.getTabTitle(), tagespanel);
        }
        dayPanels.put(index, tagespanel);
        changeCurrentDay(newday);
      }
      panel.repaintMap();
      currentTour.recalcTour(false);
      resetTabTitles();
    }
  }

  public DijkstraEngine.DjkMode currenRoutingMode() {
    // External routing is used only when isInsertBrouter is set and isInsertQdtp is not. Every
    // other combination uses the routing mode from the user settings.
    if (!uiState.isInsertQdtp() && uiState.isInsertBrouter()) {
      return DijkstraEngine.DjkMode.external;
    }
    return UserSettings.getInstance().key_ROUTING_MODE.getMode();
  }

  public void onDayCopy(ActionEvent event, String param, String uuid) {
    IMapPanelInterface panel = getActiveMapPanel();

    if (panel != null) {
      Day oldday = currentTour.getCurrentday();
      Day newday = new Day(currentTour, this);
      int index = currentTour.insertAfterCurrent(newday);

      // Each item is copied with 0.0 and 0.0 as extra arguments, and a recalculation is requested
      // after each one.
      for (int i = 0; i < oldday.getTourItems().size(); i++) {
        newday.getTourItems().add(new TourItem(oldday.getTourItems().get(i), 0.0, 0.0));
        newday.recalc.nowOrLater();
      }
      // The copy becomes the current day, and the selector is rebuilt with its index selected.
      currentTour.setCurrentday(newday);
      DayPanelV2 tagespanel = new DayPanelV2(newday, this);
      if (index <= tabbedPane.getTabCount() - 2) {
        tabbedPane.insertTab(
            tagespanel
                .getTabTitle(), null, tagespanel, null, index + 2);
      }
      else {
        tabbedPane.add(tagespanel.getTabTitle(), tagespanel);
      }
      dayPanels.put(index, tagespanel);
      rebuildDaySelector(index);
      panel.repaintMap();
      currentTour.recalcTour(false);
      resetTabTitles();
    }

  }

  public void rebuildDaySelector(int selectedIndex) {
  	daySelector.removeAllItems();
  	for (int i = 0; i < currentTour.getSize(); i++) {
  		Day day = currentTour.getDay(i);
  		daySelector.addItem(day.selectorItem);
  	}
  	// -1 or an index past the end selects the last day. With no days the count is 0, and index -1
  	// clears the selection.
  	if (selectedIndex == -1 || selectedIndex >= daySelector.getItemCount()) {
  		daySelector.setSelectedIndex(daySelector.getItemCount() - 1);
  	} else {
  		daySelector.setSelectedIndex(selectedIndex);
  	}
  }

  public void resetTabTitles() {
    for (int i = 0; i < currentTour.getSize(); i++) {
      Day day = currentTour.getDay(i);
      updateDaypanelTitle(day);
    }
  }

  public void onDayMergeBefore(ActionEvent event, String param, String uuid) {
    IMapPanelInterface panel = getActiveMapPanel();

    if (panel == null) {
      return;
    }
    Day currentday = currentTour.getCurrentday();
    int dayintour = currentday.getDaynumber();

    // Day 0 has no previous day, so the merge ends silently.
    if (dayintour == 0) { // Erster Tag hat keinen Vortag
      return;
    }
    Day previousday = currentTour.getDay(dayintour - 1);

    if (previousday == null) {
      JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NO_PREVIOUS_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"),
          JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
      return;
    }

    if (currentday.getTourItems().size() == 0) { // keine Landmarks
      JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_CURRENT_DAY_EMPTY"), TPStrings.get("COMMON_MSGBOX_TITLE"),
          JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
      return;
    }

    if (previousday.getTourItems().size() == 0) { // keine Landmarks
      JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_PREVIOUS_DAY_EMPTY"), TPStrings.get("COMMON_MSGBOX_TITLE"),
          JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
      return;
    }
    // Despite the names, this pairs the first item of the current day with the last item of the
    // previous day.
    TourItem lastOfCurrent = currentday.getTourItems().get(0);
    TourItem firstOfnext = previousday.getTourItems().get(previousday.getTourItems().size() - 1);

    // Endpunkt des Vortags muss mit dem Startpunkt des Tages übereinstimmen
    if (lastOfCurrent.getLandmark().getId() != firstOfnext.getLandmark().getId()) {
      JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_ENDPOINT_MUST_FIT"), TPStrings.get("COMMON_MSGBOX_TITLE"),
          JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
      return;
    }

    // Starts at 1 because the first item of this day must be the landmark that ends the previous
    // day, and copying it would duplicate the joint. The items are added as the same objects, then
    // the current day is removed.
    for (int i = 1; i < currentday.getTourItems().size(); i++) {
      previousday.getTourItems().add(currentday.getTourItems().get(i));
      previousday.recalc.nowOrLater();
    }
    deleteDay(currentday);
  }

  public void onDayMerge(ActionEvent event, String param, String uuid) {
    IMapPanelInterface panel = getActiveMapPanel();

    if (panel == null) {
      return;
    }
    Day currentday = currentTour.getCurrentday();
    int dayintour = currentday.getDaynumber();
    Day nextday = currentTour.getDay(dayintour + 1);

    if (nextday == null) {
      JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NO_NEXT_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"),
          JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
      return;
    }

    if (currentday.getTourItems().size() == 0) { // keine Landmarks
      JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_CURRENT_DAY_EMPTY"), TPStrings.get("COMMON_MSGBOX_TITLE"),
          JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
      return;
    }

    if (nextday.getTourItems().size() == 0) { // keine Landmarks
      JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NEXT_DAY_EMPTY"), TPStrings.get("COMMON_MSGBOX_TITLE"),
          JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
      return;
    }
    TourItem lastOfCurrent = currentday.getTourItems().get(currentday.getTourItems().size() - 1);
    TourItem firstOfnext = nextday.getTourItems().get(0);

    // Endpunkt des Tages muss mit dem Startpunkt des Folgetags übereinstimmen
    if (lastOfCurrent.getLandmark().getId() != firstOfnext.getLandmark().getId()) {
      JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_STARTPOINT_MUST_FIT"), TPStrings.get("COMMON_MSGBOX_TITLE"),
          JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
      return;
    }

    // Index 0 of the next day repeats the current day's end landmark and is skipped. The remaining
    // items are added as the same objects before the next day is removed.
    for (int i = 1; i < nextday.getTourItems().size(); i++) {
      currentday.getTourItems().add(nextday.getTourItems().get(i));
      currentday.recalc.nowOrLater();
    }
    deleteDay(nextday);
  }
  
  public void onDayShiftPrev(ActionEvent event, String param, String uuid) {
    Day currentday = currentTour.getCurrentday();
    int dayintour = currentday.getDaynumber();

    // The first day has no predecessor to swap with, so nothing happens.
    if (dayintour != 0) {
    	// Example: day 2 sits at tab 4, and the day before it at tab 3.
    	int icurrentDayTabIndex = dayintour + 2; // 2 header tabs
    	int iCurrentSelectedTabIndex = tabbedPane.getSelectedIndex();
    	if (currentTour.shiftDayPrev(dayintour)) {
        // Both components are read before either is removed, because removing a tab shifts the
        // indices of the tabs after it.
        Component shiftPane = tabbedPane.getComponentAt(icurrentDayTabIndex);
        Component prevPane = tabbedPane.getComponentAt(icurrentDayTabIndex-1);
        int iSelected = daySelector.getSelectedIndex();

      	tabbedPane.remove(prevPane);
      	tabbedPane.remove(shiftPane);
      	// New panels are built for both days and inserted in swapped order. The shifted day takes
      	// the left slot and the former previous day takes the right one.
      	DayPanelV2 tagespanel = new DayPanelV2(((DayPanelV2) shiftPane).getDay(), this);
      	tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, icurrentDayTabIndex-1);
      	tagespanel = new DayPanelV2(((DayPanelV2) prevPane).getDay(), this);
      	tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, icurrentDayTabIndex);
      	// The selector follows the shifted day one position to the left. The tab is reselected
      	// only when a day tab (index above 1) was selected, not a header tab.
      	rebuildDaySelector(iSelected - 1);
      	if (iCurrentSelectedTabIndex > 1) {
      		tabbedPane.setSelectedIndex(icurrentDayTabIndex - 1);
      	}
    	}
    } 
  }
  
  public void onDayShiftNext(ActionEvent event, String param, String uuid) {
      Day currentday = currentTour.getCurrentday();
      int dayintour = currentday.getDaynumber();

      // The last day has no successor to swap with, so nothing happens.
      if (dayintour != currentTour.getSize() - 1) {
      	int icurrentDayTabIndex = dayintour + 2; // 2 header tabs
      	int iCurrentSelectedTabIndex = tabbedPane.getSelectedIndex();
      	if (currentTour.shiftDayNext(dayintour)) {
          Component shiftPane = tabbedPane.getComponentAt(icurrentDayTabIndex);
          Component nextPane = tabbedPane.getComponentAt(icurrentDayTabIndex+1);
          int iSelected = daySelector.getSelectedIndex();

        	tabbedPane.remove(nextPane);
        	tabbedPane.remove(shiftPane);
        	DayPanelV2 tagespanel = new DayPanelV2(((DayPanelV2) nextPane).getDay(), this);
        	tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, icurrentDayTabIndex);
        	tagespanel = new DayPanelV2(((DayPanelV2) shiftPane).getDay(), this);
        	tabbedPane.insertTab(tagespanel.getTabTitle(), null, tagespanel, null, icurrentDayTabIndex+1);
        	// This mirrors the shift to the left: the selector, and a selected day tab, follow the
        	// shifted day one position to the right.
        	rebuildDaySelector(iSelected + 1);
        	if (iCurrentSelectedTabIndex > 1) {
        		tabbedPane.setSelectedIndex(icurrentDayTabIndex + 1);
        	}
      	}
      } 
  }

  
  public void onDayDelete(ActionEvent event, String param, String uuid) {
    // "quiet" or an empty day skips the question. Only an explicit No aborts, so closing the
    // dialog goes ahead with the delete.
    if (!"quiet".equals(param) && currentTour.getCurrentday().getTourItems().size() > 0) {
      int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("MENU_DAY_RESET_ASK"), TPStrings.get("COMMON_MSGBOX_TITLE"),
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), null, null);

      if (rc == JOptionPane.NO_OPTION) {
        return;
      }
    }
    IMapPanelInterface panel = getActiveMapPanel();

    if (panel == null) {
      return;
    }
    Day currentday = currentTour.getCurrentday();

    // The last remaining day is reset instead of removed, so the tour keeps at least one day.
    // "quiet" prevents a second confirmation.
    if (currentTour.getSize() == 1) {
      onDayReset(event, "quiet", null);
    }
    else {
      deleteDay(currentday);
    }
    updateSelmodeButtons();
  }

  private void deleteDay(Day day) {
    currentTour.removeDay(day);
    currentTour.recalcTour(false);

    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
      Component comp = tabbedPane.getComponentAt(i);

      if (comp instanceof DayPanelV2) {
        DayPanelV2 daypanel = (DayPanelV2) comp;

        if (daypanel.getDay() == day) {
          tabbedPane.remove(daypanel);
        }
      }
    }
    daySelector.removeItem(day.selectorItem);
    // Passing null recomputes the title of every remaining day tab after the removal.
    updateDaypanelTitle(null);
    updateSelmodeButtons();
  }

  public void onDayReset(ActionEvent event, String param, String uuid) {
    if (!"quiet".equals(param) && currentTour.getCurrentday().getTourItems().size() > 0) {
      int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("MENU_DAY_RESET_ASK"), TPStrings.get("COMMON_MSGBOX_TITLE"),
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), null, null);

      if (rc == JOptionPane.NO_OPTION) {
        return;
      }
    }
    Day currentDay = currentTour.getCurrentday();
    currentDay.reset();
    repaintActivePanel();
    currentTour.recalcTour(false);
    updateDaypanelTitle(currentDay);
    updateSelmodeButtons();
  }

  public void onDayShwoGoogleEarth(ActionEvent event, String param, String uuid) {
    Day currentDay = currentTour.getCurrentday();
    List<Path> paths = new ArrayList<>();

    currentDay.getPaths(paths);
    // The same flow as the tour export, limited to the paths of the current day.
    if (paths.size() != 0) {
      try {
        File tempfile = getTempFile("elbelio_", ".kml");
        KMLTool.writeDayKML(currentTour, currentDay, tempfile);
        startGoogleEarth(tempfile.getAbsolutePath());
      }
      catch (Exception e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"), TPStrings.get("COMMON_MSGBOX_TITLE"),
            JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
      }
    }
    else {
      JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOTOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
          getImageIcon("information2_48.png"));
    }
  }

  public void onChangeDay(ActionEvent event, String param, String uuid) {
    IMapPanelInterface panel = getActiveMapPanel();
    // 0 is the default for an unreadable param, but the value is used only when param is non-null.
    final int iDay = intFromStringArg(param, 0);
    Day newcurrentDay;
    if (param != null) {
    	newcurrentDay = currentTour.getDay(iDay);
    } else {
    	newcurrentDay = Nullsafe.mappedOrNull((Day.SelectorItem) daySelector.getSelectedItem(), Day.SelectorItem::day);
    }
    Day prevcurrentDay = currentTour.getCurrentday();

    if (prevcurrentDay == null) {
      return;
  	}
    if (newcurrentDay == null) {
      return;
    }

    if (newcurrentDay != prevcurrentDay) {
    	// Without param, the choice came from the selector, which already shows the new day, so
    	// only the current day is set. With param, changeCurrentDay also rebuilds the selector.
    	if (param == null) {
    		currentTour.setCurrentday(newcurrentDay);
    		updateUndoButtons();
    	} else {
    		changeCurrentDay(newcurrentDay);
    	}
    	// Zooms to the new day unless its whole extent is already visible.
    	if (panel != null && panel.isVisible(newcurrentDay.getExtent()) != UiState.MapVisibility.VISIBLE_COMPLETE) {
    		onZoomCurrentDay(null, null, null);
    	}
      updateViewDayMenu(new MenuCreationHelper(this, menuitems, functionMenus));
    }

    if (panel != null) {
      panel.repaintMap();
    }
  }
  
  private void changeCurrentDay(Day newcurrentDay) {
  	// For the same day there is nothing to change, and the selector is not rebuilt.
  	if (currentTour.getCurrentday() == newcurrentDay) return;
  	currentTour.setCurrentday(newcurrentDay);
  	int iDay = currentTour.getDays().indexOf(newcurrentDay);
  	rebuildDaySelector(iDay);
  	updateUndoButtons();
  }

  public void updateDaypanelTitle(Day day) {
    for (int i = 0; i < tabbedPane.getTabCount(); i++) {
      Component comp = tabbedPane.getComponentAt(i);

      if (comp instanceof DayPanelV2) {
        DayPanelV2 daypanel = (DayPanelV2) comp;

        // Null refreshes every day tab. The tour tab's title is refreshed on every call.
        if (day == null || daypanel.getDay() == day) {
          tabbedPane.setTitleAt(i, daypanel.getTabTitle());
        }
      } else if (comp instanceof TourPanel) {
      	TourPanel tourpanel = (TourPanel) comp;
      	tabbedPane.setTitleAt(i, tourpanel.getTabTitle());
      }
    }
    daySelector.repaint();
  }

  public void onUndo(ActionEvent event, String param, String uuid) {
    // The buttons are refreshed after each step so they match the new undo state.
    getUndo().undo();
    updateUndoButtons();
  }

  public void onRedo(ActionEvent event, String param, String uuid) {
    getUndo().redo();
    updateUndoButtons();
  }

  public void onInsertModeBefore(ActionEvent event, String param, String uuid) {
    uiState.setInsertmode(UiState.Insertmode.INSERT_BEFORE);
    // Übereinstimmende Buttons aktualisieren
    updateSelmodeButtons();
  }

  public void onInsertModeNone(ActionEvent event, String param, String uuid) {
    uiState.setInsertmode(UiState.Insertmode.INSERT_NONE);
    // Übereinstimmende Buttons aktualisieren
    updateSelmodeButtons();
  }

  public void onInsertModeAfter(ActionEvent event, String param, String uuid) {
    uiState.setInsertmode(UiState.Insertmode.INSERT_AFTER);
    // Übereinstimmende Buttons aktualisieren
    updateSelmodeButtons();
  }
}
