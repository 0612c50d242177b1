/*
 * Builds and dispatches the right-click menu of the map. handleContextMenu first looks for tour
 * items near the click, then for nearby unprocessed tracks, and otherwise falls back to the
 * application's general popup. buildContextMenu turns what was found into entries whose actions
 * are lambdas registered through MenuCreationHelper in the menuitems map. actionPerformed later
 * looks up the clicked component in that map and runs its action. The found items are kept in two
 * fields between the click and the build, so each new click overwrites them.
 */
package de.elbelio.tourenplaner.client.gui;

import com.google.common.collect.ImmutableList;
import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.StatusOrTourItem;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UiState;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.MapList;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerType;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** ContextMenuHandler - Handles items of a popup menu associated with a MapPanel.
 * <p>
 * Different popup menus are offered depending on the element right clicked: an item of the tour or an
 * unprocessed track, which needs to be inserted into the tour first.
 */
public class ContextMenuHandler implements ActionListener {	
	private static final Logger LOG = LoggerFactory.getLogger(ContextMenuHandler.class);
	/**
	 * Holds the tour items near the last click, or null when none were found.
	 */
	private List<TourItem> contextItems = null;
	/**
	 * Holds the unprocessed track fits near the last click; it is null until the track search
	 * runs.
	 */
	private List<Day.BestFit> onOpenTracks = null;
	/**
	 * Filled by MenuCreationHelper for each entry it creates and read by actionPerformed; it holds
	 * entries from every menu this handler has built.
	 */
	private final Map<JComponent,UiClick.WithArg> menuitems = new HashMap<JComponent,UiClick.WithArg>();
	private final IMapPanelInterface mapPanel;
	private final UiState uiState;


	public ContextMenuHandler(IMapPanelInterface mapPanel, UiState uiState) {
		this.mapPanel = mapPanel;
		this.uiState = uiState;
	}
	/* ------
	 * Step 1: Find the element under the cursor
	 * -------------------------------------------------------------------------------------------------
	 */
	public void handleContextMenu(MouseEvent event) {
		final Tour currentTour=TourenplanerApp.getApplicationInstance().getCurrentTour();

		final Point screenRef = new Point(event.getX(),event.getY());
		// Both result fields are reset here, so a menu shows nothing left over from an earlier
		// click.
		onOpenTracks=null;

		// Find a tour item near the click.
		// Tour items are searched first, unprocessed tracks only if nothing was found, as the click may be close to a way point.
		final TourItem candidate=currentTour.findTourItem(mapPanel,screenRef);
		// contextItems holds all elements very near to the click; these are shown in the context menu.
		contextItems=null;
		if(candidate!=null) {
			// Fetch neighbors of candidate
			final ImmutableList<TourItem> geosynonyms=candidate.getGeosynonyms(currentTour.getCurrentday());
			if(geosynonyms.isEmpty()) {
				// no neighbors, use the candidate alone
				contextItems=ImmutableList.of(candidate);
			} else {
				// neighbor tour item found
				contextItems=geosynonyms;
			}
		}

		if(contextItems!=null) {
			// Jetzt über alle Elemente drüberlaufen, egal ob einfach oder Marker
			for(TourItem contextItem : contextItems) {
				// The tour item menu opens only if a nearby item's landmark type is 1 or higher.
				// Otherwise the click falls through to the track search, and contextItems stays
				// set, so a track menu built below also lists entries for those items.
				if(contextItem.getLandmark().getType()>=1) {
					JPopupMenu contextMenu = buildContextMenu();
					contextMenu.show(event.getComponent(), event.getX(), event.getY());					
					return;
				}
			}
		}

		Point2D.Double point = mapPanel.screenToUser(screenRef);
		// Find unprocessed tracks near the click
		onOpenTracks = uiState.getItemOnDay(event.getX(), event.getY(), point, mapPanel);

		// getItemOnDay must return a list here, because isEmpty is called on it.
		if(!onOpenTracks.isEmpty()) {
			JPopupMenu contextMenu = buildContextMenu();
			contextMenu.show(event.getComponent(), event.getX(), event.getY());
		} else {
			// Nothing specific is under the cursor, so the application's general popup is shown
			// instead.
			TourenplanerApp.getApplicationInstance().showPopUpMenu(event);
		}
	}
	/* ------ 
	 * Step 2: Build the menu, depending on the elements found
	 * -------------------------------------------------------------------------------------------------
	 */
	final static DecimalFormat fmtDistance=new DecimalFormat("###,##0.0");
	/**
	 * Reads the two result fields set by handleContextMenu. Each entry's lambda captures its own
	 * item, so the action still targets that item after the fields change.
	 */
	private JPopupMenu buildContextMenu() {
		final MenuCreationHelper mch=new MenuCreationHelper(this,menuitems,null); // this=ActionListener instance
		final JPopupMenu popupMenu = new JPopupMenu();

		// Entries for unprocessed tracks near the click
		if(onOpenTracks!=null) {
			for(final Day.BestFit onOpen : onOpenTracks) {
				popupMenu.add(
						mch.insertTriggerItem(null,TPStrings.get("BUTTON_TOOLTIP_FIXITEM")+kmQualifier(onOpen.distance,onOpenTracks),"bullet_ball_green.png",()->{fixWaypoint(onOpen);})
						);				
			}
		}
		// Context menu for a tour item 
		if(contextItems!=null) {
			for(final TourItem contextItem : contextItems) {
				final String distanceQualifier=kmQualifier(contextItem.getDistance(),contextItems);
				// SELECTABLE items are offered for deletion; any other type is offered for fixing,
				// which makes it selectable.
				if(contextItem.getType()==TourItem.TYPE.SELECTABLE) {
					popupMenu.add(
						mch.insertTriggerItem(null,TPStrings.get("BUTTON_TOOLTIP_DELETEITEM")+distanceQualifier,"delete.png",()->{removeWaypoint(contextItem);})
					);
				} else {
					popupMenu.add(
						mch.insertTriggerItem(null,TPStrings.get("BUTTON_TOOLTIP_FIXITEM")+distanceQualifier,"bullet_ball_green.png",()->{fixWaypoint(contextItem);})
					);
				}
			}			
			// Toggle items, offered for all items found

			////////////////////////////////////////////////////////////////////////////////////////////////
			///// BEGIN - TOGGLE ITEMS
			////////////////////////////////////////////////////////////////////////////////////////////////

			// Item "in der Streckenbeschreibung anzeigen"
			for(final TourItem contextItem : contextItems) {
				final String distanceQualifier=kmQualifier(contextItem.getDistance(),contextItems);
				final boolean state=contextItem.isShowInRoadbook();
				popupMenu.add(mch.insertCheckBoxMenuItem(null,state,TPStrings.get("MENU_VIEW_SHOWIN_ROADBOOK")+distanceQualifier,
						(event,param,uuid)->{onShowInRoadbook(event,param,uuid,contextItem);}));				
			}

			// Item to mark target in map and gps
			for(final TourItem contextItem : contextItems) {
				final String distanceQualifier=kmQualifier(contextItem.getDistance(),contextItems);
				final JMenu submenu=new JMenu(TPStrings.get("MENU_VIEW_MARKIN_MAP_GPS")+distanceQualifier);
				popupMenu.add(submenu);

				ButtonGroup group=new ButtonGroup();
				// EnumSet iterates in the enum's declaration order, not the order listed here, and
				// that order sets the order of the radio items.
				EnumSet<TourItemMarkerTypeList.ItemMarkerType> markers=EnumSet.of(TourItemMarkerTypeList.ItemMarkerType.CATERING,TourItemMarkerTypeList.ItemMarkerType.WATER,TourItemMarkerTypeList.ItemMarkerType.TIMING,TourItemMarkerTypeList.ItemMarkerType.WARN,TourItemMarkerTypeList.ItemMarkerType.SUMMIT);
				for (TourItemMarkerTypeList.ItemMarkerType marker : markers) {
					TourItemMarkerType type=TourItemMarkerTypeList.getTourItemMarkerType(marker);
					// Note how param here is used as the unique marker type identifier below.
					mch.insertRadioButtonSymbolMenuItem(submenu,group,type.equals(contextItem.getMarkerType()),
							type.name,type.symbol, (event,param,uuid)->{
								onMarkInMapAndGps(event,param,uuid,contextItem);
							},type.id.toString());
				}
				popupMenu.add(mch.insertMenuItem(null,TPStrings.get("MENU_VIEW_RESET_ALL_MARKS")+distanceQualifier,
						(event,param,uuid)->{onResetAllMarks(event,param,uuid,contextItem);
				}));
			}
			////////////////////////////////////////////////////////////////////////////////////////////////
			///// END - TOGGLE ITEMS
			////////////////////////////////////////////////////////////////////////////////////////////////
		}
		return popupMenu;
	}
	/**
	 * Adds a distance suffix only when the list has two or more entries, so they can be told
	 * apart. For example, an item at 1234.56 gets QUALIFIER_DISTANCE with 1,234.6 in an English
	 * locale, while a lone item gets an empty string.
	 */
	private String kmQualifier(final double distance,final List<?> ifMultiple) {
		return ifMultiple==null || ifMultiple.size()<=1 ? "" : TPStrings.get("QUALIFIER_DISTANCE",fmtDistance.format(distance));
	}
	private void removeWaypoint(TourItem contextItem) {
		Day day=mapPanel.getTpa().getCurrentTour().getCurrentday();
		// Running the deletion inside observeDelta records it for undo; the repaint is queued on
		// the event thread.
		day.undo.observeDelta(()->day.deleteTourItem(contextItem,uiState));
		SwingUtilities.invokeLater(mapPanel::repaintMap);
	}
	private void fixWaypoint(TourItem unselected) {
		Day day=mapPanel.getTpa().getCurrentTour().getCurrentday();
		// Unlike removal, this change is not wrapped in observeDelta; recalc.nowOrLater leaves the
		// timing of the recalculation to the day.
		unselected.setType(TourItem.TYPE.SELECTABLE);
		day.recalc.nowOrLater();
		SwingUtilities.invokeLater(mapPanel::repaintMap);	
	}
	private void fixWaypoint(Day.BestFit onOpenTrack) {
		final TourenplanerApp tpa=mapPanel.getTpa();
		Day day=tpa.getCurrentTour().getCurrentday();
		// The search and the insertion run inside one observeDelta, so they can be undone as one
		// step.
		day.undo.observeDelta(()->{
			Path path=day.getPathByIndex(onOpenTrack.pathIndex);
			long startID=path.getStartID();
			List<TourItem> tourItems=day.getTourItems();
			TourItem beforeCandidate=null,selectedBefore=null;
			// Walks the tour items in order, remembering the last selectable one, and stops at the
			// first item on the track's start or end landmark. Items A(selectable), B,
			// C(selectable), D, with D on the start landmark, give C; a matching item that is
			// itself selectable is chosen. If there is no match, or no selectable item up to it,
			// nothing is inserted.
			for(int i=0; i<tourItems.size(); i++) {
				TourItem item=tourItems.get(i);
				if(item.getType()==TourItem.TYPE.SELECTABLE) beforeCandidate=item;
				if(item.getLandmark().getId()==startID || item.getLandmark().getId()==path.getEndID()) {
					selectedBefore=beforeCandidate;
					break;
				}
			}
			if(selectedBefore!=null) {
				// Making that item current lets INSERT_AFTER place the new landmark right after
				// it.
				day.setCur(selectedBefore);
				UserLandmark insert=onOpenTrack.userLandmark;
				UiState uiState=tpa.uiState;
				Position3D position=insert.getPosition();
				// A free custom point replaces the user landmark when brouter insertion is on
				// without qdtp, or when no path fits near the position at the panel's limit scale.
				if((uiState.isInsertBrouter() && !uiState.isInsertQdtp()) || MapList.getInstance().guessBestPathFit(position.x, position.y, true, mapPanel.getScaleForLimit(), false, false)==null) {
					// Insert a free custom point instead of the user landmark
					insert=new CustomLandmark(position.x,position.y,position.getZ());
				}
				DijkstraEngine.DjkMode dijkstraMode=tpa.currentRoutingMode();
				StatusOrTourItem item=day.addLandmark(insert,MapList.getInstance(),UiState.Insertmode.INSERT_AFTER,false,null,dijkstraMode);
				// Only a successful insert makes the new item current; any other status leaves
				// selectedBefore current.
				if(item.is(StatusOrTourItem.InsertStatus.OK)) {
					day.setCur(item.asTourItem());
				}
				SwingUtilities.invokeLater(mapPanel::repaintMap);
			}
		});
	}
	/* ------ 
	 * Step 3: Context menu action handlers
	 * -------------------------------------------------------------------------------------------------
	 */
	public void onResetAllMarks(ActionEvent event,String param,final String uuid,TourItem contextItem) {
		// Acts only if a map or GPS marker is set; clearing them also hides the item from the
		// roadbook.
		if(contextItem!=null && (contextItem.getMarkerType()!=null || contextItem.getGPSMarkerType()!=null)) {
			contextItem.setMarkerType(null);
			contextItem.setGPSMarkerType(null);
			contextItem.setShowInRoadbook(false);
			LOG.debug("Item {} ist in Karte und GPS nicht mehr markiert",contextItem.getLandmark().getNameOrID());
			mapPanel.repaintMap();
		}		
	}
	public void onShowInRoadbook(ActionEvent event,String param,final String uuid,TourItem contextItem) {
		// The toggle applies only after checkCustomName succeeds; cancelling the name prompt
		// leaves the flag unchanged.
		if(contextItem!=null && checkCustomName(contextItem)) {
			contextItem.setShowInRoadbook(!contextItem.isShowInRoadbook());
			LOG.debug("Item {} wird im Roadbook angezeigt",contextItem.getLandmark().getNameOrID());
		}
	}
	public void onMarkInMapAndGps(ActionEvent event,String param,final String uuid,TourItem contextItem) {
		// param carries the marker type id string that was set when the radio item was built.
		TourItemMarkerType type=TourItemMarkerTypeList.getTourItemMarkerType(param);
		// This is a reference comparison; choosing the marker the item already has changes
		// nothing.
		if(contextItem!=null && (contextItem.getMarkerType()==null || contextItem.getMarkerType()!=type)) {
			if(checkCustomName(contextItem)) {
				contextItem.setMarkerType(type);
				// A marked item also gets the matching GPS symbol and is always shown in the
				// roadbook.
				contextItem.setGPSMarkerType(type.symbolTCX);
				contextItem.setShowInRoadbook(true);
				LOG.debug("Item {} wird als {} in Karte und GPS markiert",contextItem.getLandmark().getNameOrID(),type.id);
				mapPanel.repaintMap();
			}
		}
	}
	private boolean checkCustomName(TourItem item) {
		// Prompts only when both the landmark name and the custom name are empty. The result is
		// read right after setVisible, which relies on the dialog blocking until it closes. On OK,
		// the entered value becomes the custom, roadbook and GPS name.
		if(OtherUtils.isEmpty(item.getLandmark().getName()) && OtherUtils.isEmpty(item.getCustomName())) {
			ValueInputDialog dialog=new ValueInputDialog(TourenplanerApp.getMainWnd(),
					"DLG_VALUEINPUT_CUSTOMNAME_HEADER","DLG_VALUEINPUT_CUSTOMNAME",
					null,1,"");
			dialog.setVisible(true);
			if(!dialog.pressedOK) return false;
			item.setCustomName(dialog.val);
			item.setRoadbookName(dialog.val);
			item.setGPSName(dialog.val);
		}
		return true;
	}
	@Override
	public void actionPerformed(ActionEvent event) {
		boolean bHandled=false;
		// Looks up the action that MenuCreationHelper registered for the clicked component.
		UiClick.WithArg fkt = menuitems.get(event.getSource());
		if(fkt!=null) {
			try {
				// If the action throws, bHandled stays false, so the unknown-source error below is
				// logged as well as the stack trace.
				fkt.click.onClick(event,fkt.arg,fkt.getUuid()); bHandled=true;
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		if(!bHandled) {
			LOG.error("Unbekannte event.getSource(): {}",event.getSource().getClass());
		}
	}
	

}
