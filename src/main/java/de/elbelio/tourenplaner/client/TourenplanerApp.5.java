package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.AuthorSelectDialog;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.SelectImportVersionDialog;
import de.elbelio.tourenplaner.client.gui.ValueInputDialog;
import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.StringTokenizer;
import javax.swing.JApplet;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

@SuppressWarnings("serial")
public class TourenplanerApp extends JApplet implements ActionListener {

	/**
	 * Gates the map style handlers; when false they show a notice and return.
	 */
	public static boolean tilesBackground = false;

	private static JFrame mainwnd;

	private MapPanel mappanel = null;

	/** The swing-state container for the main window */
	public final UiState uiState = new UiState();

	public JTabbedPane tabbedPane = null;

	/** The current tour object. */
	private Tour currentTour = new Tour();

	TourenplanerDataSource datasource = null;

	/**
	 * Set by every map style edit and cleared only by a successful save of the map definitions.
	 */
	private boolean bMapdefinitionsChanged = false;

	public MapTileProvider currentMapTileProvider = null;

	private SelectImportVersionDialog selectImportVersionDialog = null;


	/**
	 * Cached pointer to the current application instance.
	 */
	private static TourenplanerApp app;

	/**
	 * Filled by highlight mode 10 with the paths within the chosen radius of the current landmark.
	 */
	public HashSet<Path> hsPathsInRadius;

	public void onInsertModePath(ActionEvent ev, String pStyle,
			String selectdesc) {
		uiState.setInsertmode(UiState.Insertmode.SELECT_PATH);
		updateSelmodeButtons();
	}

	public void onInsertCustomLandmark(ActionEvent ev, String pStyle,
			String selectdesc) {
		// handle click button "insert custom"
		uiState.setInsertCustom(!uiState.isInsertCustom());
		// Brouter insertion may only stay on while custom insertion is on.
		uiState.setInsertBrouter(uiState.isInsertBrouter()
				&& uiState.isInsertCustom());
		// Turning custom off falls back to the elbelio source, so some insert source stays
		// active.
		if (!uiState.isInsertCustom()) {
			uiState.setInsertQdtp(true);
		}
		updateSelmodeButtons();
	}

	public void onInsertBrouter(ActionEvent ev, String pStyle, String selectdesc) {
		// handle click button "insert router"
		if (uiState.isInsertBrouter() && "enable".equals(pStyle)) {
			return;
		} else {
			boolean stateAfter = !uiState.isInsertBrouter();
			uiState.setInsertBrouter(stateAfter);
			// Router and custom insertion always change together here.
			uiState.setInsertCustom(stateAfter);
			if (stateAfter) {
				// When the router is switched on, this checks that its embedding is loaded.
				BrouterEmbedding.defaultInstance().checkLoadedFromState(this,
						TourenplanerEngine.getInstance(), false);
			} else {
				uiState.setInsertQdtp(true);
			}
			updateSelmodeButtons();
		}
	}

	public void onInsertQdtp(ActionEvent ev, String pStyle, String selectdesc) {
		// handle click button "insert elbelio"
		uiState.setInsertQdtp(!uiState.isInsertQdtp());
		// If elbelio and custom are both off, router and custom are switched on so an insert
		// source remains.
		if (!uiState.isInsertQdtp() && !uiState.isInsertQdtp()
				&& !uiState.isInsertCustom()) {
			uiState.setInsertBrouter(true);
			uiState.setInsertCustom(true);
		}
		updateSelmodeButtons();
	}



	public void onTextDisplayOrt(ActionEvent ev, String pStyle, String selectdesc) {
		// bit 0x10: place names
		int iMode = uiState.drawsettings.getTextDisplayMode();
		// Only bit 0x10 is flipped; other display bits are kept. Example: 0x111 becomes 0x101.
		if ((iMode & 0x10) > 0) {
			iMode &= ~0x10;
		} else {
			iMode |= 0x10;
		}
		uiState.drawsettings.setTextDisplayMode(iMode);
		updateCheckBoxMenuStatus(selectdesc,(uiState.drawsettings.getTextDisplayMode() & 0x10) != 0);
		UserSettings.getInstance().key_VIEW_TEXTORTE.set((uiState.drawsettings.getTextDisplayMode() & 0x10) != 0);
		mappanel.repaintMap();
	}

	public void onTextDisplayPass(ActionEvent ev, String pStyle, String selectdesc) {		int iMode = uiState.drawsettings.getTextDisplayMode();
		// bit 0x1: pass names
		if ((iMode & 1) > 0) {
			iMode &= ~1;
		} else {
			iMode |= 1;
		}
		uiState.drawsettings.setTextDisplayMode(iMode);
		updateCheckBoxMenuStatus(selectdesc,(uiState.drawsettings.getTextDisplayMode() & 1) != 0);
		UserSettings.getInstance().key_VIEW_TEXTPAESSE.set((uiState.drawsettings.getTextDisplayMode() & 1) != 0);
		mappanel.repaintMap();
	}

	public void onTextDisplayKreuzung(ActionEvent ev, String pStyle, String selectdesc) {
		handleTextDisplayCrossings();
		updateCheckBoxMenuStatus(selectdesc,(uiState.drawsettings.getTextDisplayMode() & 0x100) != 0);
		UserSettings.getInstance().key_VIEW_KREUZUNGEN.set((uiState.drawsettings.getTextDisplayMode() & 0x100) != 0);
	}

	private void handleTextDisplayCrossings(){
		// bit 0x100: crossings
		int iMode = uiState.drawsettings.getTextDisplayMode();
		if ((iMode & 0x100) > 0) {
			iMode &= ~0x100;
		} else {
			iMode |= 0x100;
		}
		uiState.drawsettings.setTextDisplayMode(iMode);
		// Repaints before the caller updates the menu and stored setting.
		repaintActivePanel();
	}

	public void onTextDisplayRegion(ActionEvent ev, String pStyle, String selectdesc) {
		uiState.drawsettings
				.setTextDisplayRegion(!uiState.drawsettings.isTextDisplayRegion());
		updateCheckBoxMenuStatus(selectdesc, uiState.drawsettings.isTextDisplayRegion());
		UserSettings.getInstance().key_VIEW_REGIONEN.set(uiState.drawsettings.isTextDisplayRegion());
		mappanel.repaintMap();
	}

	public void onTagLandmark(ActionEvent ev, String pStyle, String selectdesc) {
		Landmark currentitem = getCurrentTour().getCurrentday()
				.getCurrentLandmark();
		if (currentitem == null) {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("ERROR_NOLANDMARKSELECTED"), TPStrings
							.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, this
							.getImageIcon("information2_48.png"));
			return;
		}
		// Toggles the landmark: added if not tagged yet, removed otherwise.
		if (uiState.taggedLandmarks.indexOf(currentitem) == -1) {
			uiState.taggedLandmarks.add(currentitem);
		} else {
			uiState.taggedLandmarks.remove(currentitem);
		}
		repaintActivePanel();
	}

	/**
	 * Try to find a tour item (an {@link Landmark} or a {@link Path}) near
	 * the given screen position and return it.
	 */
	private TourItem checkValidTourItem(Point screenPos) {
		return getCurrentTour().findTourItem(mappanel, screenPos);
	}

	public void onUntagAllLandmarks(ActionEvent ev, String pStyle,
			String selectdesc) {
		uiState.taggedLandmarks.clear();
		repaintActivePanel();
	}

	public void onShowAllLandmarks(ActionEvent ev, String pStyle,
			String selectdesc) {
		// 17 is 1 (connected) plus 16 (not connected), so both kinds are shown.
		uiState.drawsettings.setConnectionStateMode(17);
		updateRadioButtonMenuStatus(selectdesc);
		repaintActivePanel();
	}

	public void onShowConnectedLandmarks(ActionEvent ev, String pStyle,
			String selectdesc) {
		uiState.drawsettings
				.setConnectionStateMode(1);
		updateRadioButtonMenuStatus(selectdesc);
		repaintActivePanel();
	}

	public void onShowNotConnectedLandmarks(ActionEvent ev, String pStyle,
			String selectdesc) {
		uiState.drawsettings
				.setConnectionStateMode(16);
		updateRadioButtonMenuStatus(selectdesc);
		repaintActivePanel();
	}

	public void onShowNoAltitudeLandmarks(ActionEvent ev, String pStyle,
			String selectdesc) {
		uiState.drawsettings
				.setConnectionStateMode(256);
		updateRadioButtonMenuStatus(selectdesc);
		repaintActivePanel();
	}

	public void onTextHighlightPath(ActionEvent ev, String pStyle,
			String selectdesc) {
		// pStyle must be an integer mode; anything else throws before any state changes.
		int mode = Integer.parseInt(pStyle);
		// 8/9: validate/invalidate import versions, 6: by author, 10: within radius
		if(mode == 8 
		|| mode == 9) {
				// The dialog is built once, so the validate/invalidate flag given on first
				// creation (mode 8 or 9) stays for every later opening.
				if(selectImportVersionDialog == null) {
					selectImportVersionDialog = new SelectImportVersionDialog(mainwnd, mode == 8);
				}
				selectImportVersionDialog.pack();
				selectImportVersionDialog.setModal(false);
				selectImportVersionDialog.setVisible(true);
		} else if(mode == 6){
			AuthorSelectDialog dialog = new AuthorSelectDialog(mainwnd,uiState.drawsettings.getMarkAuthor(),datasource);
			dialog.setVisible(true);
			if(dialog.selectedAuthor != null) {
				uiState.drawsettings.setMarkAuthor(dialog.selectedAuthor);
				UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS_AUTHOR.set(dialog.selectedAuthor);
			}
		} else if(mode == 10){
			if (currentTour.getCurrentday().getCurrentLandmark() != null) {
				ValueInputDialog dialog = new ValueInputDialog(mainwnd,"DLG_VALUEINPUT_MARKRADIUS_HEADER","DLG_VALUEINPUT_MARKRADIUS","km",2,20.0);
				dialog.setVisible(true);
				// -1 marks a cancelled dialog or unparseable input, so both end in the warning
				// below.
				double newVal = -1;
				if(dialog.pressedOK) {
					try {
						newVal = Double.parseDouble(dialog.val.replace(',','.'));
					} catch (Exception ex){
						newVal = -1;
					}
				}
				// Only radii strictly between 0 and 100 km are used; on rejection the previous set
				// of paths in radius is kept.
				if(newVal > 0 && newVal < 100) {
					HashSet<Path> hs = TourenplanerEngine.getLoadedMaps().getPathsInRadius(currentTour.getCurrentday().getCurrentLandmark(),newVal);
					hsPathsInRadius = hs;
				} else {
					JOptionPane.showMessageDialog(mappanel,TPStrings.get("DLG_VALUEINPUT_MARKRADIUS_ERROR"),
							TPStrings.get("COMMON_MSGBOX_TITLE"),
							JOptionPane.WARNING_MESSAGE, this
									.getImageIcon("information2_48.png"));
				}
			} else {
				JOptionPane.showMessageDialog(mappanel,TPStrings.get("ERROR_NO_LANDMARK_SELECTED"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.WARNING_MESSAGE, this
								.getImageIcon("information2_48.png"));
				// Without a selected landmark the radius set is emptied, so no stale paths stay
				// highlighted.
				hsPathsInRadius = new HashSet<Path>();
			}
		}
		// The mode is stored and applied in every branch, even when a dialog was cancelled.
		UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS.set(mode);
		uiState.drawsettings.setMarkPathMode(mode);
		repaintActivePanel();
	}

	public void onHighlightPathSuppressOther(ActionEvent ev, String pStyle,
			String selectdesc) {
		uiState.drawsettings.invertSuppressNonHighlightedPaths();
		updateCheckBoxMenuStatus(selectdesc, uiState.drawsettings.isSuppressNonHighlightedPaths());
		UserSettings.getInstance().key_VIEW_HIGHLIGHTPATHS_SUPPRESS.set(uiState.drawsettings.isSuppressNonHighlightedPaths());
		repaintActivePanel();
	}

	public void onShowSteepRoads(ActionEvent ev, String pStyle,
			String selectdesc) {
		// Switching off clears the marked profiles; switching on first asks for the gradient
		// limit.
		if(UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean()) {
			TourenplanerEngine.getLoadedMaps().resetMarkedProfiles();
		} else {
			double val = UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS_LIMIT.getDouble();
			ValueInputDialog dialog = new ValueInputDialog(mainwnd,"DLG_VALUEINPUT_STEEP_HEADER","DLG_VALUEINPUT_STEEP_LIMIT","%",2,val);
			dialog.setVisible(true);
			if(dialog.pressedOK) {
				try {
					double newVal = Double.parseDouble(dialog.val.replace(',','.'));
					// A cancelled dialog or bad number keeps the old limit, but the display is
					// still switched on.
					UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS_LIMIT.set(newVal);
				} catch (Exception ex){}
			}
		}
		// Flipped after the branch above, which tests the value from before the click.
		UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.set(!UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean());
		updateCheckBoxMenuStatus(selectdesc, UserSettings.getInstance().key_VIEW_SHOW_STEEP_ROADS.getBoolean());
		repaintActivePanel();
	}

	public void onShowOnlyElbelio(ActionEvent ev, String pStyle,
			String selectdesc) {
		uiState.drawsettings.setShowOnlyElbelio(!uiState.drawsettings.getShowOnlyElbelio());
		updateCheckBoxMenuStatus(selectdesc, uiState.drawsettings.getShowOnlyElbelio());
		repaintActivePanel();
	}

	public void onShowRegions(ActionEvent ev, String pStyle, String selectdesc) {
		uiState.drawsettings.invertShowRegionBoundaries();
		updateCheckBoxMenuStatus(selectdesc, uiState.drawsettings.isShowRegionBoundaries());	
		UserSettings.getInstance().key_VIEW_BORDER.set(uiState.drawsettings.isShowRegionBoundaries());
		repaintActivePanel();
	}

	public void onShowRelief(ActionEvent ev, String pStyle, String selectdesc) {
		uiState.drawsettings.invertShowRelief();
		updateCheckBoxMenuStatus(selectdesc, uiState.drawsettings.isShowRelief());	
		UserSettings.getInstance().key_VIEW_RELIEF.set(uiState.drawsettings.isShowRelief());
		repaintActivePanel();
	}
	
	public void onShowNotAcceptedRoads(ActionEvent ev, String pStyle, String selectdesc) {
		uiState.drawsettings.invertShowNotAcceptedRoads();
		updateCheckBoxMenuStatus(selectdesc, uiState.drawsettings.isShowNotAcceptedRoads());	
		// The stored setting is inverted rather than copied from the draw settings, so both must
		// start equal to stay in step.
		UserSettings.getInstance().key_VIEW_SHOW_NOT_ACCEPTED_ROADS.invert();
		repaintActivePanel();
	}
	
	public void onShowOnlyCurrentStage(ActionEvent ev, String pStyle, String selectdesc) {
		uiState.drawsettings.invertShowOnlyCurrentStage();
		updateCheckBoxMenuStatus(selectdesc, uiState.drawsettings.isShowOnlyCurrentStage());	
		UserSettings.getInstance().key_VIEW_ONLYCURRENTSTAGE.set(uiState.drawsettings.isShowOnlyCurrentStage());
		repaintActivePanel();
	}

	public void onOptionTooltipShowIds(ActionEvent ev, String pStyle,
			String selectdesc) {
		updateCheckBoxMenuStatus(selectdesc, UserSettings.getInstance().key_TOOLTIP_SHOW_ID.invert());
	}

	public void onOptionTooltipShowLandmarkSize(ActionEvent ev, String pStyle,
			String selectdesc) {
		updateCheckBoxMenuStatus(selectdesc, UserSettings.getInstance().key_TOOLTIP_SHOW_LANDMARKSIZE.invert());
	}

	public void onProfileShowTransparent(ActionEvent ev, String pStyle,
			String selectdesc) {
		updateCheckBoxMenuStatus(selectdesc, UserSettings.getInstance().key_PROFILE_PRINTTRANSPARENT.invert());
		tabbedPane.getSelectedComponent().repaint();
	}

	public void onDisplayMapColor(ActionEvent ev, String pStyle,
			String selectdesc) {
		// Map style edits apply only to the tile background; the classic view shows a notice
		// instead.
		if (!tilesBackground) {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings
							.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, this
							.getImageIcon("information2_48.png"));
			return;
		}
		try {
			// pStyle names a public Color field of the draw settings; getField finds only public
			// fields.
			Field field = gmMapDrawSettings().getClass().getField(pStyle);
			Color color = (Color) field.get(gmMapDrawSettings());
			Color newColor = JColorChooser.showDialog(app.gmmappanel, TPStrings
					.get("MSG_SELECT_COLOR"), color);
			if (newColor != null) {
				field.set(gmMapDrawSettings(), newColor);
				repaintActivePanel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Marked as changed even if the chooser was cancelled or the field lookup failed.
		bMapdefinitionsChanged = true;
	}

	/**
	 * Uses the current tile provider's settings, or the list-wide ones when no provider is
	 * selected.
	 */
	private GMDrawSettings gmMapDrawSettings() {
		if (currentMapTileProvider == null)
			return MapTileProviderList.getInstance().getDrawSettings();
		else
			return currentMapTileProvider.getDrawSettings();
	}

	public void onDisplayMapLinewidth(ActionEvent ev, String pStyle,
			String selectdesc) {
		if (!tilesBackground) {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings
							.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, this
							.getImageIcon("information2_48.png"));
			return;
		}
		try {
			// pStyle has the form "fieldname*value", e.g. "name*1.5"; a missing part throws and is
			// caught below.
			StringTokenizer tok = new StringTokenizer(pStyle, "*");
			String fieldname = tok.nextToken();
			String sValue = tok.nextToken();
			Field field = gmMapDrawSettings().getClass().getField(fieldname);

			if (sValue != null) {
				float val = Float.parseFloat(sValue);
				field.setFloat(gmMapDrawSettings(), val);

				// Must follow the field write so the new width takes effect.
				gmMapDrawSettings().resetStrokes();
				repaintActivePanel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		bMapdefinitionsChanged = true;
	}

	public void onDisplayMapLinetype(ActionEvent ev, String pStyle,
			String selectdesc) {
		if (!tilesBackground) {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings
							.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, this
							.getImageIcon("information2_48.png"));
			return;
		}
		try {
			StringTokenizer tok = new StringTokenizer(pStyle, "*");
			String fieldname = tok.nextToken();
			String sValue = tok.nextToken();

			Field field = gmMapDrawSettings().getClass().getField(fieldname);
			// A companion public field named fieldname + "name" holds the raw style string; both
			// lookups happen before anything is written, so a missing field changes nothing.
			Field namefield = gmMapDrawSettings().getClass().getField(
					fieldname + "name");
			if (sValue != null) {
				float[] val = GMDrawSettings.setSafeLinestyle(sValue);
				field.set(gmMapDrawSettings(), val);
				namefield.set(gmMapDrawSettings(), sValue);

				gmMapDrawSettings().resetStrokes();
				repaintActivePanel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		bMapdefinitionsChanged = true;
	}

	public void onViewEditStageStyleLinewidth(ActionEvent ev, String pStyle,
			String selectdesc) {
		try {
			// pStyle has the form "day number*width"; an unknown day is ignored but the panel is
			// still repainted.
			StringTokenizer tok = new StringTokenizer(pStyle, "*");
			String dayname = tok.nextToken();
			String sValue = tok.nextToken();

			if (sValue != null) {
				float val = Float.parseFloat(sValue);
				Day day = currentTour.getDay(Integer.parseInt(dayname));
				if (day != null)
					day.setLinewidth(val);
				repaintActivePanel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onViewEditStageStyleColor(ActionEvent ev, String pStyle,
			String selectdesc) {
		try {
			// pStyle is the day number; an unknown day returns without a dialog.
			Day day = currentTour.getDay(Integer.parseInt(pStyle));
			if (day == null)
				return;
			Color newColor = JColorChooser.showDialog(app.gmmappanel, TPStrings
					.get("MSG_SELECT_COLOR"), day.getLinecolor());

			if (newColor != null) {
				day.setLinecolor(newColor);
				repaintActivePanel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onDisplayMapSwitchVisibility(ActionEvent ev, String pStyle,
			String selectdesc) {
		if (!tilesBackground) {
			JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"), TPStrings
							.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE, this
							.getImageIcon("information2_48.png"));
			return;
		}
		try {
			// Flips a public boolean field; no repaint happens here.
			Field field = gmMapDrawSettings().getClass().getField(pStyle);
			boolean val = field.getBoolean(gmMapDrawSettings());
			field.setBoolean(gmMapDrawSettings(), !val);
		} catch (Exception e) {
			e.printStackTrace();
		}
		bMapdefinitionsChanged = true;
	}

	public void onDisplayMapSave(ActionEvent ev, String pStyle,
			String selectdesc) {
		File startdir = new File(UserSettings.getInstance().key_PATH_TOURENDIR.get());
		String filename = "mapdefinition.xml";
		File file = null;
		boolean bHabeFile = false;
		// The chooser reopens until a file is accepted; declining to replace an existing file
		// reopens it, and only cancelling leaves without saving.
		do {
			File filestart = new File(filename);
			JFileChooser fc = new JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (startdir.exists())
				fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".xml",
					"XML-Dateien (*.xml)"));
			int state = fc.showSaveDialog(mainwnd);
			if (state != JFileChooser.APPROVE_OPTION)
				return; // abbruch

			file = fc.getSelectedFile();
			filename = file.getAbsolutePath();
			int idxExtension = filename.lastIndexOf('.');
			// Only an extension of up to four characters after the last dot is kept; otherwise
			// ".xml" is added. Example: "/tours/maps.xml" has its dot at length-4 and is kept,
			// while "/tours/mapdef" has no dot (-1) and becomes "/tours/mapdef.xml".
			if (idxExtension < filename.length() - 5) {
				filename = filename + ".xml";
				file = new File(filename);
			}
			if (file.exists()) {
				// Datei existiert
				int rc = JOptionPane.showOptionDialog(mappanel, TPStrings
						.get("QUESTION_REPLACEFILE"), TPStrings
						.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, this.getImageIcon("help2_48.png"),
						null, null);
				if (rc == JOptionPane.YES_OPTION) {
					bHabeFile = true;
				}
			} else {
				if (file.isDirectory()) {
					JOptionPane.showMessageDialog(mappanel, TPStrings
							.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
							TPStrings.get("COMMON_MSGBOX_TITLE"),
							JOptionPane.ERROR_MESSAGE, this.getImageIcon("information2_48.png"));
				} else {
					bHabeFile = true;
				}
			}
		} while (!bHabeFile);

		if (bHabeFile) {

			// datei abspeichern
			try {
				MapTileProviderList.getInstance().dump(filename);

				// Cleared only when the dump succeeded; on failure the definitions still count as
				// changed.
				bMapdefinitionsChanged = false;
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(mappanel,TPStrings.get("ERROR_SAVING_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.ERROR_MESSAGE, this.getImageIcon("information2_48.png"));
			}
			// This question is asked even when saving failed.
			int rc = JOptionPane.showOptionDialog(mappanel, TPStrings
					.get("MSG_CHANGEDMAP_USE"), TPStrings
					.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, this.getImageIcon("help2_48.png"), null,
					null);
			if (rc == JOptionPane.YES_OPTION) {
				UserSettings.getInstance().key_OPTION_MAPDEFFILE.set(filename);
			}
		}

	}



}
