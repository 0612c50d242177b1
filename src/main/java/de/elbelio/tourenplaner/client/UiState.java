package de.elbelio.tourenplaner.client;

import com.google.common.collect.ImmutableList;
import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Holds the state of the UI and handles the mouse events on the map.
 */
public class UiState
{
    private static final Logger LOG = LoggerFactory.getLogger(UiState.class);

    // The enum defining what to do on insertion of items.
    /**
     * What to do on inserting/adding items on the map
     */
    public enum Insertmode
    {
        /**
         * Do nothing
         */
        INSERT_NONE,
        /**
         * Add new item after the selected item
         */
        INSERT_AFTER,
        /**
         * Add new item before the selected item
         */
        INSERT_BEFORE,
        /**
         * Select paths on click
         */
        SELECT_PATH;
    }

    /**
     * Define how much of a map is visible
     */
    public enum MapVisibility
    {
        /**
         * This map is not visible
         */
        VISIBLE_NONE,
        /**
         * Only part of this map is visible
         */
        VISIBLE_PART,
        /**
         * Complete map is visible
         */
        VISIBLE_COMPLETE;
    }

    // -------------------------------- private attributes
    /** Insert mode to be used on mouse clicks.*/
    private Insertmode insertmode = Insertmode.INSERT_NONE;

    /**
     * Stack of insert mode overrides. The currently active mode is on top. */
    private final ArrayDeque<Insertmode> insertmodeOverrides = new ArrayDeque<Insertmode>();

    // By default ask whether to start the tour when the first item is clicked
    protected boolean askForTourStart = true;


    // -------------------------------- public configuration (e.g. from options menu)
    // Determine if the user is allowed to select an Ort with a mouse click.
    public boolean disableOrtSelection = false;

    // -------------------------- non-persistent attributes
    /**
     * The hotel last clicked on the map.
     */
    private Landmark lasthotel = null;

    /**
     * Paths selected on the map.
     */
    private final List<Path> selectedPaths = new ArrayList<Path>();

    // tagged landmarks
    public final List<Landmark> taggedLandmarks = new ArrayList<Landmark>();

    // temporary landmark on an imported GPS path next to the last click
    public Landmark gpsEditLandmark = null;

    // --------------------------------
    /** Insert custom landmarks if enabled*/
    private boolean insertCustom = false;
    private boolean insertBrouter = false;
    /** Insert points which match the paths.*/
    private boolean insertQdtp = true;

    // allows modification of painting behaviour like colors, shapes or sizes.
    public final DrawSettings drawsettings = new DrawSettings();

    public TourItem lastTourItem = null;

    // -- tooltip stuff
    public Landmark lasttooltipitem = null;
    /**
     * -1 means no tooltip position has been recorded.
     */
    public long lasttooltip_x = -1;
    public long lasttooltip_y = -1;


    /** Set the modus for inserting items on clicks. */
    public void setInsertmode(final Insertmode insertMode)
    {
        // Only affects clicks. Key overrides pushed with pushInsertmode are kept separately.
        insertmode = insertMode;
    }

    /**
     * Push the insert mode on top of the overrides, removing an older entry of it.
     */
    public void pushInsertmode(final Insertmode insertMode)
    {
        // Removing before pushing keeps each mode in the stack at most once, so pushing an
        // existing mode moves it to the top. Example: push A, push B, push A gives [A, B]. Popping
        // A then makes B active.
        insertmodeOverrides.remove(insertMode);
        insertmodeOverrides.push(insertMode);
    }

    /**
     * Remove the insert mode from the overrides.
     */
    public void popInsertmode(final Insertmode insertMode)
    {
        // Removes the mode wherever it sits in the stack, not only at the top. Nothing happens if
        // it is absent.
        insertmodeOverrides.remove(insertMode);
    }

    /**
     * Get the insert mode currently used for inserting items on clicks.
     * @return the selected insert mode
     */
    public Insertmode getClickedInsertMode()
    {
        return insertmode;
    }

    /**
     * Get the currently active insert mode for inserting items via keys.
     * This potentially overrides the insert mode for clicks.
     * @return  The insert mode caused by the keyboard event. NULL if not there
     */
    public Insertmode getKeyInsertMode()
    {
      // Null when no override is pushed. The click mode from setInsertmode is separate and not
      // consulted here.
      return insertmodeOverrides.peek();
    }


    /**
     * Set whether to ask for starting the tour when the first item is clicked.
     */
    public void setAskForTourStart(boolean askForTourStart) {
        this.askForTourStart = askForTourStart;
    }

    /**
     * Returns if starting the tour should be suggested when the first item is clicked.
     * The flag is reset when the user declines.
     */
    public boolean getAskForTourStart() {
        return askForTourStart;
    }



    /**
     * Handles dragging the mouse: drag routing, rectangle zoom or moving the map.
     * @param e MouseEvent
     *
     * TODO: somehow add delta tracking for this event!
     */
    public void mouseDragged(MouseEvent e, IMapPanelInterface m_Panel)
    {
        TourenplanerApp tpa = m_Panel.getTpa();
        // Drag routing

        // mouse was dragged with the left mouse button from the day -> find nearby item to drag to
        if (startDragPlanning != null)
        {
            // Once the pointer has moved 10 or more pixels from the press position, the start
            // point is cleared. From then on every drag event recomputes the preview, and
            // mouseReleased only routes after this has happened.
            if (dragStartedAtAndNotOverThreshold == null || !(dragStartedAtAndNotOverThreshold.distance(e.getX(), e.getY()) < 10))
            {
                dragStartedAtAndNotOverThreshold = null;
                Tour currentTour = tpa.getCurrentTour();
                Day day = currentTour.getCurrentday();
                Point2D.Double point = m_Panel.screenToUser (new Position3D (e.getX (), e.getY ()));
                boolean bNeedRepaint = false;

                // search path nearby
                Path rcPath = null;

                // drag one existing point to a new landmark
                if (lastDragTemp != null)
                {
                    // Only one temporary drag landmark exists at a time. The previous one is
                    // detached from its peers before a new alternative is tried.
                    lastDragTemp.deregisterAllPeers();
                    lastDragTemp = null;
                }
                // TODO: find good scale value!
                if (tpa.uiState.isInsertQdtp ())
                {
                    // Search a path that is < the current scale; a road split at a point of a
                    // tour is found by its pieces
                    rcPath = MapList.getInstance().guessBestPathFit (point.x, point.y, false, m_Panel.getScaleForLimit (), true, false);

                    if (rcPath != null)
                    {
                        Point2D.Double nearbyPos = rcPath.getMinimalDistancePosition (new Position3D(point.x, point.y));

                        lastDragTemp = day.tryAlternative (idxPathStartPlanning, idxTourItemStartPlanning, rcPath, nearbyPos);
                        if (lastDragTemp != null)
                            bNeedRepaint = true;
                    }
                    else
                    {
                        // if no path found we need to check if a temporary one needs removing
                        if (day.hasAlternative ())
                            bNeedRepaint = true;

                        // Without a nearby path, any preview alternative from an earlier drag step
                        // is removed.
                        day.resetAlternative ();
                    }
                }

                // create new brouter landmark
                if (rcPath == null && tpa.uiState.isInsertBrouter ())
                {
                    // rcPath is always null here, so the alternative is built from the raw drop
                    // position instead of a point snapped to a path.
                    lastDragTemp = day.tryAlternative (idxPathStartPlanning, idxTourItemStartPlanning, rcPath, new Position3D (point.x, point.y));
                    if (lastDragTemp != null)
                        bNeedRepaint = true;
                }


                if (bNeedRepaint)
                    m_Panel.repaintMap();
            }
        }
        else
        {
            // shift-drag: rectangle zoom
            if ((e.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK)
            {
                // The shift test comes first, so shift plus left button zooms rather than moves
                // the map.
                m_Panel.rectZoom(e);
            }

            else if (e.getModifiers()==InputEvent.BUTTON1_MASK)
            {
                // Exact equality means a plain left drag with no modifier keys. The first drag
                // event takes the start point if the press did not set one.
                if (m_StartPoint == null)
                    m_StartPoint = m_Panel.screenToUser (new Point2D.Float (e.getX(), e.getY()));
                else
                {
                    m_EndPoint = m_Panel.screenToUser (new Point2D.Float (e.getX(), e.getY()));
                    m_Panel.dragGraphic ((float) m_StartPoint.getX (), (float) m_EndPoint.getX (),
                        (float) m_StartPoint.getY (), (float) m_EndPoint.getY ());
                }
            }
        }
    }


    // -------------- lots of flags or tempraroy state on doing operations
    /**
     * Flags which kinds of landmarks are inserted on clicks.
     */
    public boolean isInsertCustom() {return insertCustom; }
    public boolean isInsertBrouter() {return insertBrouter; }
    public boolean isInsertQdtp() {return insertQdtp; }

    public void setInsertCustom(final boolean customInsert) { insertCustom = customInsert; }
    public void setInsertBrouter(final boolean brouterInsert) { insertBrouter = brouterInsert; }
    public void setInsertQdtp(final boolean qdtpInsert) { insertQdtp = qdtpInsert; }


    public Landmark getLasthotel () { return lasthotel; }

    /** Sets the hotel last clicked on the map*/
    public void setLasthotel (final Landmark hotel) { lasthotel = hotel; }

    /** Get the list of the paths selected via clicking on map */
    public List<Path> getSelectedPaths() { return selectedPaths; }

    /** Delete the list of the selected path to re-start a selection */
    public void resetSelectedPaths() { selectedPaths.clear();  }

    /** Append a newly selected path to the list of paths. */
    public void addSelectedPath(final Path path) { selectedPaths.add(path); }

    // ----------------------------------------------------------------------------
    /**
     * On a mouseClicked event the element next to the given position is searched for and
     * then selected, or inserted before or after the currently selected tourItem.
     *
     * @param event The mouseclick
     * @param mapPanel the map panel
     */
    public void mouseClicked(final MouseEvent event, final IMapPanelInterface mapPanel)
    {
        int xScreenpos = event.getX ();
        int yScreenpos = event.getY ();

        // Negative coordinates lie above the map. mousePressed forwards such presses to the tabbed
        // pane, so clicks there are ignored.
        if (yScreenpos < 0 || xScreenpos < 0)
            return;

        int modifiers = event.getModifiersEx();
        final TourenplanerApp tpa = mapPanel.getTpa();

        boolean ortsSelectionEnabled = !disableOrtSelection;

        /**
         * Permit selection of paths between landmarks.
         */
        final boolean bPathSelectMode =
                // shift + alt pressed
                ((modifiers & MouseEvent.SHIFT_DOWN_MASK) > 0 && (modifiers & MouseEvent.ALT_DOWN_MASK) > 0) ||
                // or mode button selected in GUI
                (getClickedInsertMode() == Insertmode.SELECT_PATH);

        final Point2D screenPos = new Point2D.Float(xScreenpos, yScreenpos);
        final Point2D.Double point = mapPanel.screenToUser(screenPos);
        final Day day = tpa.getCurrentTour().getCurrentday();

        // Changes to the day are tracked for undo
        day.undo.observeDelta(() -> {


            // Everything in this lambda runs inside observeDelta, so the day's changes become one
            // undo step. A return here only leaves the lambda, and the remaining checks (imported
            // GPS paths, region loading, repaint) are skipped.
            Landmark rcItem = null;
            Path path = null;

            MapList maps = MapList.getInstance();
            boolean bNeedRepaint = false;

            if(bPathSelectMode)
            {
                path = maps.guessBestPathFit (point.x, point.y, true, 50.0f, false, false);

                if (path != null)
                {
                    final List<Path> selectedPaths = getSelectedPaths ();

                    /* Holding CTRL keeps the previously selected paths.
                     */
                    if ((modifiers & MouseEvent.CTRL_DOWN_MASK) == 0)
                    {
                        // Without CTRL the selection is replaced. With CTRL the path is added to
                        // the existing selection.
                        selectedPaths.clear ();
                    }

                    /*
                     * Add the path unless it is already selected.
                     */
                    if (!selectedPaths.contains (path))
                    {
                        selectedPaths.add (path);

                        tpa.onPathSelected ();
                    }

                    bNeedRepaint = true;

                    // Also remove the temporary map item if it was used before
                    gpsEditLandmark = null;
                }
            }
            else
            {
                // handle landmark on controls to mark them as current
                if (ortsSelectionEnabled)
                {
                    // Insertion applies when the GUI mode is not INSERT_NONE or when CTRL or ALT
                    // is held.
                    final boolean isInsertMode = insertmode != Insertmode.INSERT_NONE ||
                            (modifiers & MouseEvent.CTRL_DOWN_MASK) > 0 || (modifiers & MouseEvent.ALT_DOWN_MASK) > 0;

                    // When clicked on a tourItem or a geosynonym
                    // TODO: this is only needed, when gui mode is insert mode!
                    if (!isInsertMode)
                    {
                        TourItem tourItem = day.getTourItemForScreenPos(event.getX(), event.getY(), mapPanel, 10, TourItem::isSelected);
                        // -> Select this or a geo-synonym
                        if (tourItem != null)
                        {
                            // Select this one or the next in the geosynonym list
                            final ImmutableList<TourItem> peers = tourItem.getGeosynonyms(day);
                            // Clicking a group of geo-synonyms again cycles through them. With 3
                            // peers and the current one at index 2, (2 + 1) % 3 = 0 wraps to the
                            // first. If the current item is not in the group (-1), the clicked
                            // item is used as it is.
                            final int indexOfOld = peers.indexOf(day.getCur());
                            if (indexOfOld > -1)
                                tourItem = peers.get((indexOfOld + 1) % peers.size());

                            day.setCur(tourItem);

                            mapPanel.repaintMap();
                            return;
                        }
                    }

                    rcItem = maps.guessBestLandmarkFit (point.x, point.y, xScreenpos, yScreenpos, drawsettings, mapPanel);

                    // keep track last hotel to store or set it as start- or endpoint for routing
                    setLasthotel (null);

                    // Landmarks of type 4 or 5 are only remembered as the last hotel and clear the
                    // current item. They are never inserted by a click.
                    if (rcItem != null && (rcItem.getType() == 4 || rcItem.getType() == 5))
                    {
                        setLasthotel (rcItem);
                        mapPanel.repaintMap();
                        day.setCur (null);
                        return;
                    }

                    LOG.debug("guessBestLandmarkFit returns {}", rcItem == null? "NULL": rcItem.getNameAndID ());

                    // Not found a landmark nearby? Try to get a path within range on which to add a point
                    // TODO how to differntiate between found landmarks on paths and custom landmarks?
                    //   a.) when landmark is inside range its guessBestPath should return the touchpoint with the landmark -> add this
                    //  this is maybe done but must be checked
                    if (rcItem == null)
                    {
                        path = maps.guessBestPathFit (point.x, point.y, true, 50.0f, false, false);

                        if (path != null)
                        {
                            Point2D.Double nearbyPos = path.getMinimalDistancePosition (point);
                            if (nearbyPos != null)
                            {
                                Point2D.Double nearbyPosScr = mapPanel.userToScreen (nearbyPos);

                                // The snapped point must lie within 25 screen pixels on each axis,
                                // which is a square box and not a circle. Otherwise the click does
                                // not count as on the path.
                                if (Math.abs (xScreenpos - nearbyPosScr.getX ()) < 25.0f && Math.abs (yScreenpos - nearbyPosScr.getY ()) < 25.0f)
                                {
                                    rcItem = new UserLandmark (nearbyPos.x, nearbyPos.y, 0.0f);
                                }
                            }
                        }
                    }

                    // No path nearby? Use a custom landmark or create one
                    if (rcItem == null && isInsertCustom ())
                    {
                        TourenplanerEngine tpe = TourenplanerEngine.getInstance ();

                        rcItem = tpe.getBestCustomLandmark (new Position3D(point.x, point.y, 0.0f));
                        if (rcItem == null)
                        {
                            LOG.debug("getBestCustomLandmark returns NULL");
                        }
                        else
                        {
                            LOG.debug ("getBestCustomLandmark returns {}", rcItem.getNameAndID ());
                        }

                        if (rcItem != null)
                        {
                            Point2D.Double rcItemScr = mapPanel.userToScreen (new Point2D.Double (rcItem.getPosition().getX(), rcItem.getPosition().getY()));
                            // A found custom landmark is reused only if it lies within 5 screen
                            // pixels on both axes. Otherwise a new one is created below.
                            if (Math.abs (xScreenpos - rcItemScr.getX ()) > 5.0f || Math.abs (yScreenpos - rcItemScr.getY ()) > 5.0f)
                            {
                                rcItem = null;
                            }
                        }

                        // if nothing is found create a new item
                        if (rcItem == null)
                        {
                            rcItem = new CustomLandmark (point.x, point.y, 0.0f);

                            // The new custom landmark is registered with the engine before any
                            // insertion is attempted.
                            tpe.getCustomLandmarks().add(rcItem);
                        }
                    }

                    if (rcItem != null)
                    {
                        // The start-of-tour question is only asked when the feature flag is on,
                        // the day has no tour items but a current landmark, CTRL is not held, and
                        // no GPS path edit dialog is open.
                        TourItem inserted = null;

                        // No tour item yet and ctrl is not pressed
                        //      -> ask whether to start the tour or day here
                        if (tpa.getAskForTourStart () &&
                            day.getTourItems ().size () == 0 && day.getCurrentLandmark () != null &&
                            (modifiers & MouseEvent.CTRL_DOWN_MASK) <= 0 && GPSPathEditDialog.currentinstance == null)
                        {
                            String msg = TPStrings.get ("QUESTION_STARTTOUR");
                            if (tpa.getCurrentTour ().getSize () > 1)
                            {
                                msg = TPStrings.get ("QUESTION_STARTDAY");
                            }

                            int rc = JOptionPane.showOptionDialog (mapPanel.asComponent(), msg,
                                TPStrings.get("COMMON_MSGBOX_TITLE"),
                                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                                TourenplanerApp.getImageIcon ("help2_48.png"),
                                null,
                                null);

                            if (rc == JOptionPane.YES_OPTION)
                            {
                                // Answering yes switches the click insert mode to INSERT_AFTER for
                                // later clicks too. The selection mode buttons are updated to
                                // match.
                                setInsertmode (Insertmode.INSERT_AFTER);
                                tpa.updateSelmodeButtons ();

                                inserted = insertItem(tpa, mapPanel.asComponent(), rcItem, event);
                            }
                            else
                            {
                                // Declining turns the question off for all later clicks.
                                tpa.setAskForTourStart (false);
                            }
                        }

                        // Reached when no question was asked, when it was declined, or when the
                        // insertion after a yes returned null. isInsertMode still reflects the
                        // mode from before the dialog.
                        if (inserted == null)
                        {
                            // not in insert mode, set the current landmark to the selected item
                            // BUT if a tour item is available which is selected switch to next when colocated
                            if (!isInsertMode)
                            {
                                TourItem nextCur = null;
                                // Landmarks are compared by identity. The loop stops early only
                                // when the current item belongs to a matching item's geo-synonyms.
                                // Otherwise the last matching tour item wins.
                                for (final TourItem ti : day.getTourItems())
                                {
                                    if (ti.getLandmark() == rcItem)
                                    {
                                        nextCur = ti;

                                        // Select this one or the next in the geosynonym list
                                        final ImmutableList<TourItem> peers = nextCur.getGeosynonyms(day);
                                        final int idxCur = peers.indexOf(day.getCur());
                                        if (idxCur > -1)
                                        {
                                            nextCur = peers.get((idxCur + 1) % peers.size());

                                            // Update current and break iterating
                                            break;
                                        }
                                    }
                                }

                                // create a virtual tour item for setting cursor in disconnected mode
                                if (nextCur == null)
                                    nextCur = TourItem.disconnected (rcItem);

                                day.setCur (nextCur);

                                bNeedRepaint = true;
                            }
                            else
                            {
                                TourItem oldCur = day.getCur ();

                                // temporary switch the type of the current item
                                TourItem.TYPE typeBefore = null;
                                // insertItem inserts relative to the current item, so a
                                // non-selectable current item is made SELECTABLE for the call. Its
                                // old type is restored only if nothing was inserted. After a
                                // successful insert it stays SELECTABLE.
                                if (oldCur != null && !oldCur.isType (TourItem.TYPE.SELECTABLE))
                                {
                                    typeBefore = oldCur.getType ();
                                    oldCur.setType(TourItem.TYPE.SELECTABLE);
                                }

                                inserted = insertItem(tpa, mapPanel.asComponent(), rcItem, event);

                                if (inserted == null && typeBefore != null)
                                    oldCur.setType (typeBefore);

                                bNeedRepaint = true;
                            }
                        }

                        gpsEditLandmark = null;
                    }   // end rcItem != null
                } // end ortsSelectionEnabled
            }

            // Imported GPS paths are only searched when the click matched neither a landmark nor a
            // path. In path select mode this means no path was found.
            if (rcItem == null && path == null)
            {
                ImportedPath bestfitpath = null;

                // No way found on map - maybe threr is an imported GPX-path nearby?
                double bestfitdistance = Double.MAX_VALUE;

                final Position3D p1 = new Position3D (point.x, point.y);

                final ImportedData importdata = tpa.importeddata;
                if (importdata != null && importdata.isVisible ())
                {
                    List<ImportedPath> listGPS = importdata.getImportedPaths ();

                    // -1 means all imported paths are visible. Otherwise only the first iShowUpTo
                    // paths are searched.
                    int iShowUpTo = importdata.getVisibleUpTo();
                    if (iShowUpTo == -1)
                        iShowUpTo = listGPS.size();

                    for (int i = 0; i < iShowUpTo; i++)
                    {
                        ImportedPath importedpath = listGPS.get(i);
                        final double cmp = CoordinateUtils.getRealDistance (p1, importedpath.getPath().getMinimalDistancePosition (p1));
                        if (cmp < bestfitdistance)
                        {
                            bestfitdistance = cmp;
                            bestfitpath = importedpath;
                        }
                    }
                }

                // TODO: fetch the GPS-path value/zoom from outside.
                final int limit = 50;
                // Distances come from CoordinateUtils.getRealDistance. Paths at 50 or more in its
                // unit are ignored.
                if (bestfitdistance >= limit) // imported paths this far away are ignored
                    bestfitpath = null;

                if (bestfitpath != null)
                {
                    final Point2D.Double minDistancePositon = bestfitpath.getPath().getMinimalDistancePosition (p1);

                    // This landmark is only a marker on the GPS path and is not added to the day.
                    // The current item is cleared so the marker is the only selection.
                    gpsEditLandmark = new UserLandmark (minDistancePositon.getX (), minDistancePositon.getY (), 0.0f);
                    day.setCur (null);
                    bNeedRepaint = true;
                }
            }

            // This region check runs after any click while QDTP insertion is enabled, even when a
            // landmark was already handled above.
            if (isInsertQdtp())
            {
                // Check if region is touched
                final Region region = tpa.findRegion (new Position3D(point.x, point.y));

                if (region != null && !TourenplanerEngine.isRegionLoaded (region.getID (), region.getCountry().getID ()))
                {
                    final String s = TPStrings.get ("MSG_REGION_NOT_LOADED", region.getName ());

                    final int rc = JOptionPane.showOptionDialog (mapPanel.asComponent(), s,
                        TPStrings.get ("COMMON_MSGBOX_TITLE"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                        TourenplanerApp.getImageIcon ("help2_48.png"),
                        null, null);

                    if (rc == JOptionPane.YES_OPTION)
                    {
                        // load the region
                        tpa.onMapLoadRegion (null, region.getCountry().getID() + "," + region.getID(), null);
                        bNeedRepaint = true;
                    }
                }
            }

            // Inform Tourenplanergui to repaint map (show nearbyItem)
            if (bNeedRepaint)
                mapPanel.repaintMap();
        }); // end lmb call to undo observe
    }


    /**
     * Inserts an item into the given day. Handling insert before or insert after automatically.
     * This behaviour is configured in the UIstate
     * @param tpa
     * @param component : the parent for e.g. errormessages
     * @param rcItem the landmark to insert in the Tour next to the current item
     * @param event
     * @return A newly inserted tourItem or null
     */
    public TourItem insertItem(
            final TourenplanerApp tpa,
            final Component component,
            final Landmark rcItem,
            final MouseEvent event)
    {
        TourItem ret = null;
        int modifiers = event.getModifiersEx();

        // reset selected paths in any case
        getSelectedPaths().clear();

        final Insertmode insertmode = getClickedInsertMode();

        Tour currentTour = tpa.getCurrentTour();
        Day currentday = currentTour.getCurrentday();
        // start position of insert
        boolean bInsertBefore = true;

        final DijkstraEngine.DjkMode dijkstraMode = tpa.currentRoutingMode();
        StatusOrTourItem res;
        // ALT forces insert-before whatever the mode is. INSERT_NONE and SELECT_PATH fall through
        // to insert-after.
        if (insertmode == Insertmode.INSERT_BEFORE || (modifiers & MouseEvent.ALT_DOWN_MASK) > 0)
            res = currentday.addLandmark(rcItem, MapList.getInstance(), Insertmode.INSERT_BEFORE, false, null, dijkstraMode);
        else
        {
            res =  currentday.addLandmark(rcItem, MapList.getInstance(), Insertmode.INSERT_AFTER, false, null, dijkstraMode);
            bInsertBefore = false;
        }

        String msg = null;

        if(res.is(StatusOrTourItem.InsertStatus.NOPATHITEMSELECTED))      // user needs to select a landmark on the path manually
        {
            msg = TPStrings.get ("ERROR_INSERT_LANDMARK_NOPATHITEM_SELECTED");
        }
        else if (res.status() ==  StatusOrTourItem.InsertStatus.NOPATH)      // Landmark is not connected to the path
        {
            // Distinguishes a landmark with no paths at all from one whose paths just do not reach
            // the day's route.
            if (rcItem.getPaths () == null || rcItem.getPaths().size() == 0)
                msg = TPStrings.get ("ERROR_INSERT_LANDMARK_NOTCONNECTED");
            else
                msg = TPStrings.get ("ERROR_INSERT_LANDMARK_NOPATH");
        }
        else if (res.status() == StatusOrTourItem.InsertStatus.CURRENT_NOT_IN_PATH)      // Current landmark is not a part of the path
        {
            msg = bInsertBefore ?
                TPStrings.get ("ERROR_INSERT_LANDMARK_NOTINDAY") :
                TPStrings.get ("ERROR_INSERT_LANDMARK_NOTINDAY2");
        }
        else if (res.status() ==  StatusOrTourItem.InsertStatus.NONEXTPATH ||
            res.status() == StatusOrTourItem.InsertStatus.NOPREVIOUSPATH)      // error during routing
        {
            String statushint1 = currentday.getStatusHint1 ();
            String statushint2 = currentday.getStatusHint2 ();

            StringBuilder sbRes = new StringBuilder();

            // The message is assembled from pieces: a, (hint1), b, then c for a missing next path
            // or d for a missing previous path, e, (hint2), f. Each hint with its parentheses is
            // left out when it is null or empty.
            sbRes.append(TPStrings.get ("ERROR_INSERT_LANDMARK_MSG1_a")).append(" ");

            if (statushint1 != null && statushint1.length () > 0)
                sbRes.append("(").append(statushint1).append(") ");

            sbRes.append(TPStrings.get ("ERROR_INSERT_LANDMARK_MSG1_b"));
            if (res.is(StatusOrTourItem.InsertStatus.NONEXTPATH))
                sbRes.append(TPStrings.get ("ERROR_INSERT_LANDMARK_MSG1_c"));
            else // == StatusOrTourItem.InsertStatus.NOPREVIOUSPATH
                sbRes.append(TPStrings.get ("ERROR_INSERT_LANDMARK_MSG1_d"));

            sbRes.append(" ").append(TPStrings.get ("ERROR_INSERT_LANDMARK_MSG1_e")).append(" ");

            if (statushint2 != null && statushint2.length () > 0)
                sbRes.append("(").append(statushint2).append(") ");

            sbRes.append(TPStrings.get ("ERROR_INSERT_LANDMARK_MSG1_f"));

            msg = sbRes.toString();
        } else if (res.is(StatusOrTourItem.InsertStatus.OK)) {
            TourItem tourItem = res.asTourItem();

            // A successfully inserted item becomes the day's current item.
            currentday.setCur(tourItem);

            ret = tourItem;
        }


        if (msg != null)
        {
            JOptionPane.showMessageDialog (
                    component, msg,
                    TPStrings.get ("COMMON_MSGBOX_TITLE"),  JOptionPane.WARNING_MESSAGE,
                    TourenplanerApp.getImageIcon ("information2_48.png"));
        }

        // reset tooltip
        lasttooltipitem = null;

        if (ret != null)
            tpa.updateDaypanelTitle (currentday);

        return ret;
    }

    /**
     * Offers to load the region under the cursor if it is not loaded yet.
     * @param event
     * @param mapPanel
     */
    public void mouseDoubleclicked(final MouseEvent event, final IMapPanelInterface mapPanel)
    {
        int xScreenpos = event.getX ();
        int yScreenpos = event.getY ();
        final TourenplanerApp tpa = mapPanel.getTpa();


        // Check if region has been touched
        final Point2D.Double point = mapPanel.screenToUser (new Position3D (xScreenpos, yScreenpos));
        final Region region = tpa.findRegion (new Position3D(point.x, point.y));

        if (region != null && !TourenplanerEngine.isRegionLoaded (region.getID (), region.getCountry().getID ()))
        {
            final String s = TPStrings.get ("MSG_REGION_NOT_LOADED", region.getName ());

            final int rc = JOptionPane.showOptionDialog (mapPanel.asComponent(), s,
                TPStrings.get ("COMMON_MSGBOX_TITLE"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                TourenplanerApp.getImageIcon ("help2_48.png"),
                null, null);

            if (rc == JOptionPane.YES_OPTION)
            {
                tpa.onMapLoadRegion (null, region.getCountry().getID() + "," + region.getID(), null);
                mapPanel.repaintMap();
            }
        }
    }


    // drag planning vars
    // TODO: somehow add delta tracking for this event!
    Landmark startDragPlanning = null;
    /**
     * Non-null only between a press that found a start and the first drag event 10 or more pixels
     * away.
     */
    Point dragStartedAtAndNotOverThreshold = null;
    UserLandmark lastDragTemp = null;
    /**
     * -1 means not set. At most one of these two indices is set per drag.
     */
    int idxPathStartPlanning = -1;
    int idxTourItemStartPlanning = -1;

    /** Reference point for zooming and dragging the display. */
    Point2D.Double m_StartPoint = null;

    /**
     * Screen position of the press. mouseReleased uses it for the 15-pixel zoom check and the drag
     * routing check.
     */
    Point2D.Double m_StartPointScreen = null;
    Point2D.Double m_EndPoint = null;

    /**
     * Starts a possible drag. Any drag routing state from the previous gesture is discarded first.
     */
    public void mousePressed(final MouseEvent e, final IMapPanelInterface m_Panel)
    {
        final TourenplanerApp tpa = m_Panel.getTpa();
        idxTourItemStartPlanning = -1;
        idxPathStartPlanning = -1;
        startDragPlanning = null;

        if (lastDragTemp != null)
        {
            lastDragTemp.deregisterAllPeers();
            lastDragTemp = null;
        }

        // forward events
        if (e.getY() < 0)
        {
            // Presses above the map are converted into the tabbed pane's coordinate system and
            // handled there instead.
            tpa.tabbedPane.dispatchEvent(SwingUtilities.convertMouseEvent(
                (Component) e.getSource(), e, tpa.tabbedPane));

            return;
        }

        if ((e.getModifiers() & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK)
        {
            m_StartPointScreen = new Point2D.Double (e.getX (), e.getY ());
            m_StartPoint = m_Panel.screenToUser (m_StartPointScreen);
            m_EndPoint = null;
            m_Panel.setStartPos(e.getX(), e.getY());
        }

        // Exact equality means the left button without modifiers. Only this case can start drag
        // routing.
        if (e.getModifiers()== InputEvent.BUTTON1_MASK)
        {
            m_StartPointScreen = new Point2D.Double (e.getX (), e.getY ());
            m_StartPoint = m_Panel.screenToUser (m_StartPointScreen);
            m_EndPoint = null;
            m_Panel.setStartPos(e.getX(), e.getY());

            // is there a landmark or path used by a landmark in the vicinity to start planning from?
            Day day = m_Panel.getTpa().getCurrentTour().getCurrentday();

            // Looks for any tour item within 10 pixels, whatever its type.
            TourItem tourItemForScreenPos = day.getTourItemForScreenPos(e.getX(), e.getY(), m_Panel, 10, TourItem.TiMatcher.all);

            if (tourItemForScreenPos != null)
            {
                final ImmutableList<TourItem> peers = tourItemForScreenPos.getGeosynonyms(day);
                // Chooses which geo-synonym to drag. If the current item is in the group, it is
                // used. If the current item is selectable, the peer with the nearest distance
                // value is used, and ties (<=) go to the later peer. Otherwise the last peer is
                // used.
                final TourItem cur = day.getCur();

                // old items was already in this group: re-add
                if (peers.contains(cur))
                    tourItemForScreenPos = cur;

                // try get a new item: the one with the closest distance
                else if (cur != null && cur.isType(TourItem.TYPE.SELECTABLE))
                {
                    double bestDist = Double.MAX_VALUE;
                    for(final TourItem p : peers)
                    {
                        double abs = Math.abs(p.getDistance() - cur.getDistance());
                        if (abs <= bestDist)
                        {
                            tourItemForScreenPos = p;
                            bestDist = abs;
                        }
                    }
                }

                // old item was not in and it is no selectableitem:
                // take the last item (the one selected 1st in a list
                else if(!peers.isEmpty())
                    tourItemForScreenPos = peers.get(peers.size()-1);

                startDragPlanning = tourItemForScreenPos.getLandmark();
                dragStartedAtAndNotOverThreshold = new Point(e.getX(), e.getY());
                // Indexes into the day's tour items. -1 if the chosen item is not in that list.
                idxTourItemStartPlanning = day.getTourItems().indexOf (tourItemForScreenPos);
                idxPathStartPlanning = -1;
            }
            else
            {
                final java.awt.geom.Point2D.Double point = m_Panel.screenToUser (new Position3D(e.getX(),e.getY()));

                final List<Day.BestFit> bestfits = getItemOnDay(e.getX(), e.getY(), point, m_Panel);

                Day.BestFit bestfit = null;

                final TourItem cur = day.getCur();

                if (!bestfits.isEmpty())
                {
                    // Same rule as for tour items: without a selectable current item, the last fit
                    // is taken. Otherwise the fit closest in distance is taken, and ties go to the
                    // later one.
                    if (cur == null || !cur.isType(TourItem.TYPE.SELECTABLE))
                        bestfit = bestfits.get(bestfits.size() - 1);
                    else
                    {
                        final double distance = cur.getDistance();
                        double bestDiff = Double.MAX_VALUE;

                        for (final Day.BestFit candidate : bestfits)
                        {
                            final double diff = Math.abs(distance - candidate.distance);
                            if (diff <= bestDiff)
                            {
                                bestfit = candidate;
                                bestDiff = diff;
                            }
                        }
                    }
                }

                // Starting on a tour item and starting on a path are exclusive. Exactly one of the
                // two indices is set, and the other stays -1.
                startDragPlanning = bestfit == null ? null : bestfit.userLandmark;
                if (startDragPlanning != null)
                {
                    dragStartedAtAndNotOverThreshold = new Point(e.getX(), e.getY());
                    idxPathStartPlanning = bestfit.pathIndex;
                    idxTourItemStartPlanning = -1;
                    LOG.debug("startDrag at path {} to {}", idxPathStartPlanning, startDragPlanning.getId ());
                }
            }
        }
    }


    /**
     * Searches the current day for fits near the given position, if the position lies
     * within the day's extent on screen (with a margin of 10 pixels).
     *
     * @param mapPoint the mouse position (user coordinates)
     * @return always a collection, possibly an empty zero size list.
     */
    public List<Day.BestFit> getItemOnDay (
            int screenx,
            int screeny,
            final Point2D.Double mapPoint,
            final IMapPanelInterface m_Panel)
    {
      final Day day = m_Panel.getTpa ().getCurrentTour().getCurrentday ();

      if (day != null)
      {
          final Extent ext = day.getExtent ();

          if (ext.isValid ())
          {
              final Point2D.Double rcItemScrLL = m_Panel.userToScreen (ext.getLl());
              final Point2D.Double rcItemScrUR = m_Panel.userToScreen (ext.getUr());

              // TODO: check if we can reuse the pixel-distance method here as it is (on zoom 1 we'll have a region which is too large?)
              if (
                  (rcItemScrLL.getX () - 10.0f) < screenx &&
                  (rcItemScrUR.getX() + 10.0f) > screenx &&
                  (rcItemScrUR.getY () - 10.0f) < screeny &&
                  (rcItemScrLL.getY () + 10.0f) > screeny)
              {
                  // Screen y grows downward, so the upper-right corner has the smaller screen y. A
                  // fit must lie within 5 pixels of the click on each axis.
                  return day.getBestFits(mapPoint, candidate -> {

                      final Point2D.Double rcItemScr = m_Panel.userToScreen (candidate);

                      // Very simple check: 5 pixels
                      return (Math.abs (rcItemScr.getX() - screenx) < 5.0f) &&
                              (Math.abs (rcItemScr.getY() - screeny) < 5.0f);

                  });
              }
          }
      }

      // This list is immutable. Callers must not add to it.
      return ImmutableList.of();
    }

    public void mouseReleased(final MouseEvent e, final IMapPanelInterface m_Panel)
    {
        final TourenplanerApp tpa = m_Panel.getTpa();
        // zoom rectangle

        if ((e.getModifiers () & InputEvent.SHIFT_MASK) == InputEvent.SHIFT_MASK)
        {
            final Point2D.Float EndPointScreen = new Point2D.Float (e.getX(), e.getY());
            // The zoom only happens if the box is wider and taller than 15 pixels. Smaller boxes
            // just repaint.
            if (Math.abs (m_StartPointScreen.getX() - EndPointScreen.getX()) > 15.0f &&
                Math.abs (m_StartPointScreen.getY() - EndPointScreen.getY()) > 15.0f)
            {
                m_EndPoint = m_Panel.screenToUser(EndPointScreen);
                // Corners are normalised so the drag direction does not matter. Start (5, 8) and
                // end (2, 10) give ll (2, 8) and ur (5, 10).
                final Position3D ll = new Position3D (
                    Math.min (m_StartPoint.getX (), m_EndPoint.getX ()),
                    Math.min (m_StartPoint.getY (), m_EndPoint.getY ()));
                final Position3D ur = new Position3D (
                    Math.max (m_StartPoint.getX (), m_EndPoint.getX ()),
                    Math.max (m_StartPoint.getY (), m_EndPoint.getY ()));
                m_Panel.zoomTo((new Extent (ll, ur)));
            }

            m_Panel.repaintMap();
        }
        else
            m_Panel.resetRectZoom();

        // Drag routing
        if (startDragPlanning != null &&
                // check if we are displaced  and not on the start point
                dragStartedAtAndNotOverThreshold == null &&
                (m_StartPointScreen.getX () != e.getX () || m_StartPointScreen.getY () != e.getY ()))
        {
            // Reached only after the 10-pixel threshold was passed. The release must also differ
            // from the press position in x or y.
            final Day day = tpa.getCurrentTour().getCurrentday();
            day.undo.observeDelta(() -> {

                {
                    // Cleared first so a later release does not route the same drag again.
                    startDragPlanning = null;

                    // The preview alternative is removed before the real insertion changes the
                    // day.
                    day.resetAlternative ();

                    TourItem selectedBefore = null;

                    final Point2D.Double point = m_Panel.screenToUser (new Position3D(e.getX(), e.getY()));
                    Path rcPath = null;
                    Point2D.Double nearbyPos = null;

                    {
                        rcPath = MapList.getInstance ().guessBestPathFit (point.x, point.y, false, m_Panel.getScaleForLimit (), true, false);

                        if (rcPath != null)
                        {
                            nearbyPos = rcPath.getMinimalDistancePosition (new Position3D(point.x, point.y));
                        }
                    }

                    final List<TourItem> tourItems = day.getTourItems();

                    // For a drag that started on a path, this finds the last SELECTABLE item up to
                    // and including the first item at either end of the path (the leg's first item,
                    // whichever way the day runs along the path).
                    if (idxPathStartPlanning != -1)
                    {
                        final Path path = day.getPathByIndex(idxPathStartPlanning);
                        final long startID = path.getStartID ();

                        // find the last selectable item up to the leg's start on the path
                        for (int i = 0; i < tourItems.size(); i++)
                        {
                            final TourItem item = tourItems.get(i);

                            if (item.getType() == TourItem.TYPE.SELECTABLE)
                                selectedBefore = item;

                            if (item.getLandmark().getId() == startID || item.getLandmark().getId() == path.getEndID())
                                break;
                        }
                    }

                    // if no landmark was found before on this path allow route from selected item
                    if (selectedBefore == null && idxTourItemStartPlanning != -1)
                    {
                        // For a drag that started on a tour item, this searches backward from the
                        // item before the dragged one.
                        final int idxToSearch = idxTourItemStartPlanning - 1;

                        // find the 1st landmark in the day before this tour item with type selectable before the marked tour item
                        for (int i = idxToSearch; i >= 0; i--)
                        {
                            final TourItem item = tourItems.get(i);

                            if (item.getType() == TourItem.TYPE.SELECTABLE)
                            {
                                selectedBefore = item;
                                break;
                            }
                        }
                    }

                    final DijkstraEngine.DjkMode dijkstraMode = tpa.currentRoutingMode();

                    // Brouter routing when no QDTP path is nearby or QDTP is disabled
                    if (tpa.uiState.isInsertBrouter() && (nearbyPos == null || !tpa.uiState.isInsertQdtp()))
                    {
                        // create a custom landmark at the drop position
                        final CustomLandmark customLandmark = new CustomLandmark(point.x, point.y, 0.0f);

                        // Brouter is used when no QDTP path is near the drop point or QDTP
                        // insertion is off. The dragged item is removed before the new landmark is
                        // added. Only a successful insert ends here. Otherwise a nearby path is
                        // still tried.
                        if (idxTourItemStartPlanning != -1)
                            day.deleteTourItem (tourItems.get(idxTourItemStartPlanning), this);
                        idxTourItemStartPlanning = -1;

                        StatusOrTourItem orTourItem;

                        if (selectedBefore != null)
                        {
                            day.setCur(selectedBefore);
                            orTourItem = day.addLandmark(customLandmark, MapList.getInstance(), Insertmode.INSERT_AFTER, false, null, dijkstraMode);
                        }
                        else
                        {
                            day.setCur(tourItems.isEmpty() ? null : tourItems.get(0));
                            orTourItem = day.addLandmark(customLandmark, MapList.getInstance(), Insertmode.INSERT_BEFORE, false, null, dijkstraMode);
                        }

                        if (orTourItem.is(StatusOrTourItem.InsertStatus.OK))
                            return;
                    }

                    // Search near a path for a landmark
                    if (nearbyPos != null)
                    {
                        // drop user landmarks no longer used by the tour
                        TourenplanerEngine.getInstance ().deleteUnusedUserLandmarks (TourenplanerApp.getApplicationInstance ().getCurrentTour ());

                        // check if corrected pos is near an existing landmark
                        final java.awt.geom.Point2D.Double posNewMark = m_Panel.userToScreen (nearbyPos);

                        // TODO verify and improve TourItemSelection search
                        Landmark rcItem = null;
                        {
                            // Default draw settings are used here, not the state's drawsettings.
                            final DrawSettings drawsettings = new DrawSettings ();

                            // The landmark search uses the screen position of the point snapped to
                            // the path, not the raw mouse position.
                            final Landmark bestfit = MapList.getInstance ().
                                    guessBestLandmarkFit (point.x, point.y, (int) posNewMark.getX(), (int) posNewMark.getY(), drawsettings, m_Panel);
                            if (bestfit != null)
                                rcItem = bestfit;
                        }

                        // if no landmark was found create a temporary one
                        if (rcItem == null)
                            rcItem = new UserLandmark (nearbyPos.getX(), nearbyPos.getY(), 0f);

                        // delete the old item which was used to as start drag item
                        if (idxTourItemStartPlanning != -1)
                        {
                            // The dragged item is removed by making it current and deleting the
                            // current item.
                            day.setCur(tourItems.get(idxTourItemStartPlanning));
                            day.deleteCurrentItem (this);
                        }

                        StatusOrTourItem added;

                        if (selectedBefore != null)
                        {
                            day.setCur(selectedBefore);

                            added = day.addLandmark(rcItem, MapList.getInstance(), Insertmode.INSERT_AFTER, false, null, dijkstraMode);
                        }
                        else
                        {
                            // With an empty day, there is no current item and the landmark becomes
                            // the first item.
                            day.setCur(tourItems.isEmpty() ? null : tourItems.get(0));

                            // add before first entry
                            added = day.addLandmark(rcItem, MapList.getInstance(), Insertmode.INSERT_BEFORE, false, null, dijkstraMode);
                        }

                        // select the newly added item to set it as current
                        if (added.is(StatusOrTourItem.InsertStatus.OK))
                            day.setCur(added.asTourItem());

                        m_Panel.repaintMap();
                    }
                }
            });
        }
    }

}
