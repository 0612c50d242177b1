package de.elbelio.tourenplaner.client;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.tools.CRSTool;
import de.elbelio.tourenplaner.tools.GPXTool;
import de.elbelio.tourenplaner.tools.KMLTool;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import javax.swing.JApplet;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * Hauptfenster
 */
public class TourenplanerApp extends JApplet implements ActionListener {

	/** Version */
	public static final String VERSION;


	/** Hauptfenster */
	private static JFrame mainwnd;
	
	/** Map mit den Menueitems */
	private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<JComponent, UiClick.WithArg>();
	
	/** Funktionsmenüs */
	private final Map<String, JMenuItem> functionMenus = new HashMap<String, JMenuItem>();
	
	/** Karte */ 
	private MapPanel mappanel = null;
	
	/**
	 * Shared UI state; addDayUi sets it to ask for the tour start and turns insert mode off.
	 */
	public final UiState uiState = new UiState();

	/** Tabs */
	public JTabbedPane tabbedPane = null;
	
	/** Aktuelle Tour */
	private Tour currentTour = new Tour();
	
	/**
	 * Data read by the admin GPS exports; while it is null those exports do nothing.
	 */
	public ImportedData importeddata = null;
	
	/** Tagesauswahl */
	private JComboBox<Day.SelectorItem> daySelector = null;
	
	/** Tagespanels */
	private final HashMap<Integer, DayPanelV2> dayPanels = new HashMap<>();
	
	/**
	 * Used together with elbelioUser when uploading a tour tip.
	 */
	FeedbackClient feedbackClient;

	private FeedbackClient.LoginData elbelioUser;
	
	/**
	 * Exports only the first imported path as a CRS file and does nothing when no data or no paths
	 * are imported. The save dialog reopens until a usable file is chosen, and cancelling it ends
	 * the export without writing.
	 */
	public void onAdminExportGPS2CRS( final ActionEvent event, final String param, final String uuid) {
		if (importeddata == null)
			return;
		
		List<ImportedPath> list = importeddata.getImportedPaths();
		if (list == null || list.size() == 0) {
			return;
		}
		ImportedPath imported = list.get(0);
	
		List<Path> pathlist = new ArrayList<Path>();
		pathlist.add(imported.getPath());
		
		File file;
		String filename = "";
		boolean bHabeFile = false;
			
		// Falls back to the tour directory when no export directory is stored. The directory of
		// the chosen file replaces it and is stored only once a file has been accepted.
		String exportdir = UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get();
		if (exportdir == null) {
			// Wenn kein Pfad vorhanden; den Default-Tourenplanerpfad benutzen
			exportdir = UserSettings.getInstance().key_PATH_TOURENDIR.get();
		}

		File startdir;							
		File filestart;
		JFileChooser fc;
		startdir = new File(exportdir);
		do {
			filestart = new File(filename);
			fc = new JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (startdir.exists())
				fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".crs", "MENU_TOUR_EXPORT_CRS"));
			int state = fc.showSaveDialog(mainwnd);
			if (state != JFileChooser.APPROVE_OPTION)
				return;
			file = fc.getSelectedFile();
			filename = file.getAbsolutePath();
			exportdir = file.getParent();
			// Endung .crs anhaengen wenn dateiname nicht auf ".xxx" endet
			int idxExtension = filename.lastIndexOf('.');
			// An extension is assumed when a dot lies within the last five characters, so up to
			// four characters may follow it. Example: "/x/tour" has no dot (-1), so ".crs" is
			// appended. In "/x/tour.crs" (length 11) the dot is at 7, and 7 < 6 is false, so
			// nothing is appended.
			if (idxExtension < filename.length() - 5) {
				filename += ".crs";
				file = new File(filename);
			}
			if (file.exists()) {
				int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), null, null);
				// showOptionDialog returns 0 for Yes, which is the same value as
				// JFileChooser.APPROVE_OPTION, so this accepts the overwrite. No leaves bHabeFile
				// false and reopens the dialog with the same name preselected.
				if (rc == JFileChooser.APPROVE_OPTION) {
					// Ja
					bHabeFile = true;
				}
			} else if (file.isDirectory()) {
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, getImageIcon("information2_48.png"));
			} else
				bHabeFile = true;
	
		} while (!bHabeFile); // Schleife, bis die besondere Bedingung
		// erreicht wurde
		
		if (bHabeFile) {
			try {
				// Path fuer spaetere Dateidialoge merken
				UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(exportdir);
				
				// -1 is passed when waypoint reduction is off or when the stored count is below
				// 10.
				int count = -1;
				if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean()) {
					count =  (int) UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
					if (count < 10)
						count = -1;
				}
				// longValue drops any fraction of the stored speed. Values outside 1 to 100 fall
				// back to 30.
				double speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get().longValue();
				if (speed < 1 || speed > 100)
					speed = 30d;
                CRSTool.writePathlist(pathlist, new File(filename), count, speed, new GregorianCalendar(), null);

			} catch (Exception e) {
				// Any failure while writing gets one generic message. The export directory was
				// already stored before the write.
				e.printStackTrace();
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.OK_OPTION, getImageIcon("information2_48.png"));
			}
		}
	}

	/**
	 * Same flow as the CRS export, but all imported paths go into one GPX file.
	 */
	public void onAdminExportGPS2GPX( final ActionEvent event, final String param, final String uuid) {
		if (importeddata == null)
			return;
		
		List<ImportedPath> list = importeddata.getImportedPaths();
		if (list == null || list.size() == 0) {
			return;
		}
	
		List<Path> pathlist = new ArrayList<Path>();
		for (ImportedPath imported : list) {
			pathlist.add(imported.getPath());
		}
		
		File file;
		String filename = "";
		boolean bHabeFile = false;
			
		String exportdir = UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get();
		if (exportdir == null) {
			// Wenn kein Pfad vorhanden; den Default-Tourenplanerpfad benutzen
			exportdir = UserSettings.getInstance().key_PATH_TOURENDIR.get();
		}

		File startdir;							
		File filestart;
		JFileChooser fc;
		startdir = new File(exportdir);
		do {
			filestart = new File(filename);
			fc = new JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (startdir.exists())
				fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".gpx", "MENU_TOUR_EXPORT_GPX"));
			int state = fc.showSaveDialog(mainwnd);
			if (state != JFileChooser.APPROVE_OPTION)
				return;
			file = fc.getSelectedFile();
			filename = file.getAbsolutePath();
			exportdir = file.getParent();
			// Endung .gpx anhaengen wenn dateiname nicht auf ".xxx" endet
			int idxExtension = filename.lastIndexOf('.');
			if (idxExtension < filename.length() - 5) {
				filename += ".gpx";
				file = new File(filename);
			}
			if (file.exists()) {
				int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), null, null);
				if (rc == JFileChooser.APPROVE_OPTION) {
					// Ja
					bHabeFile = true;
				}
			} else if (file.isDirectory()) {
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, getImageIcon("information2_48.png"));
			} else
				bHabeFile = true;
	
		} while (!bHabeFile); // Schleife, bis die besondere Bedingung
		// erreicht wurde
		
		if (bHabeFile) {
			try {
				// Path fuer spaetere Dateidialoge merken
				UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(exportdir);
				
				if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean()) {
					int count =  (int) UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
					if (count < 10)
						count = -1;
				}
				double speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get().longValue();
				if (speed < 1 || speed > 100)
					speed = 30d;
                GPXTool.writePathlist(pathlist, new File(filename), "", speed, new GregorianCalendar());

			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.OK_OPTION, getImageIcon("information2_48.png"));
			}
		}
	}

	/**
	 * Unlike the CRS and GPX exports, an empty path list is reported to the user instead of being
	 * ignored. When no extension is given, ".kmz" is appended.
	 */
	public void onAdminExportGPS2KML( final ActionEvent event, final String param, final String uuid) {
		if (importeddata != null) {
			
			List<ImportedPath> list = importeddata.getImportedPaths();
			if (list == null || list.size() == 0) {
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHS_INCLUDED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.CANCEL_OPTION, getImageIcon("information2_48.png"));
				return;
			}
			
			File file;
			String filename = "";
			boolean bHabeFile = false;
			
			String exportdir = UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get();
			if (exportdir == null) {
				// Wenn kein Pfad vorhanden; den Default-Tourenplanerpfad benutzen
				exportdir = UserSettings.getInstance().key_PATH_TOURENDIR.get();
			}

			File startdir;							
			File filestart;
			JFileChooser fc;
			startdir = new File(exportdir);
			do {						
				filestart = new File(filename);
				fc = new JFileChooser();
				fc.setSelectedFile(filestart);
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				if (startdir.exists())
					fc.setCurrentDirectory(startdir);								
				fc.setFileFilter(OtherUtils.getFileFilter(".kml", "MENU_TOUR_EXPORT_KML"));

				int state = fc.showSaveDialog(mainwnd);
				if (state != JFileChooser.APPROVE_OPTION)
					return;
				file = fc.getSelectedFile();
				filename = file.getAbsolutePath();
				exportdir = file.getParent();
				// Endung .kmz anhaengen wenn dateiname nicht auf ".xxx" endet
				int idxExtension = filename.lastIndexOf('.');
				if (idxExtension < filename.length() - 5) {
					filename += ".kmz";
					file = new File(filename);
				}
				if (file.exists()) {
					int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"),
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), null, null);
					if (rc == JFileChooser.APPROVE_OPTION) {
						// Ja
						bHabeFile = true;
					}
				} else if (file.isDirectory()) {
					JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, getImageIcon("information2_48.png"));
				} else
					bHabeFile = true;

			} while (!bHabeFile); // Schleife, bis die besondere
			// Bedingung erreicht wurde

			if (bHabeFile) {
				try {
					// Path fuer spaetere Dateidialoge merken
					UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(exportdir);

					// The paths are collected in the GPX tool from the dataimport package, and
					// that tool is then handed to saveKMLFile.
					de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool = new de.elbelio.tourenplaner.dataimport.gps.GPXTool();
					List<ImportedPath> pathlist = importeddata.getImportedPaths();
					for (ImportedPath element : pathlist)
						gpxtool.addPath(element.getPath());
					List<Path> paths = gpxtool.getPaths();
					// compileCumulations runs before the affected regions are looked up. Both
					// steps run only when the GPS dialog setting is on.
					if (UserSettings.getInstance().key_GPSDIALOG_SHOW.getBoolean()) {
						HashSet<Region> hsaffectedRegions = null;
						gpxtool.compileCumulations();
						hsaffectedRegions = findAffectedRegions(paths);
						gpxtool.getGETitle(hsaffectedRegions);
					}
					saveKMLFile(gpxtool, null, filename, true);

				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
							JOptionPane.OK_OPTION, getImageIcon("information2_48.png"));
				}
			}
		}
	}


	/**
	 * Every tour export, upload and save calls getTourInfo first, so each one works on currentTour
	 * as it stands after that call.
	 */
	public void onTourExportCRS( final ActionEvent event, final String param, final String uuid) {
        getTourInfo();
        ExportUi.tourExportCRS(currentTour, intFromStringArg(param, 0), mappanel, mainwnd);
    }


	public void onTourExportTCX( final ActionEvent event, final String param, final String uuid) {
        getTourInfo();
        ExportUi.tourExportTCX(currentTour, intFromStringArg(param, 0), mappanel, mainwnd);
    }


	public void onTourExportAll( final ActionEvent event, final String param, final String uuid)		{
		getTourInfo();
		ExportUi.tourExportAll(currentTour, mappanel, mainwnd);
	}


	public void onTourExportTipp( final ActionEvent event, final String param, final String uuid) {
		getTourInfo();
		ExportUi.tourExportTipp(currentTour, mappanel, mainwnd);
	}


	public void onTourUploadTipp( final ActionEvent event, final String param, final String uuid) {
        getTourInfo();
		ExportUi.tourUpload(currentTour, mappanel, feedbackClient, mainwnd, elbelioUser, true);
	}
	
	/**
	 * An empty tour is refused with a message. The proposed name is the tour's file name with its
	 * extension replaced by ".kml".
	 */
	public void onTourExportKML( final ActionEvent event, final String param, final String uuid) {
		if (currentTour.isEmpty()) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, getImageIcon("information2_48.png"));
			return;
		}
		
		File file;
		String filename = "";
		boolean bHabeFile = false;
	
		if (currentTour.getCurrentfilename() != null) {
			filename = OtherUtils.removeFileExtension(currentTour.getCurrentfilename()) + ".kml";
		}

		File startdir;							
		File filestart;
		JFileChooser fc;
		startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
		do {						
			filestart = new File(filename);
			fc = new JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (startdir.exists())
				fc.setCurrentDirectory(startdir);								
			fc.setFileFilter(OtherUtils.getFileFilter(".kml", "MENU_TOUR_EXPORT_KML"));

			int state = fc.showSaveDialog(mainwnd);
			if (state != JFileChooser.APPROVE_OPTION)
				return;
			file = fc.getSelectedFile();
			filename = file.getAbsolutePath();
			// The chosen directory is stored right away, even if the overwrite question is then
			// answered No or the dialog is cancelled.
			UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
			// Endung .kml anhaengen wenn dateiname nicht auf ".xxx" endet
			int idxExtension = filename.lastIndexOf('.');
			if (idxExtension < filename.length() - 5) {
				filename += ".kml";
				file = new File(filename);
			}
			if (file.exists()) {
				int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), null, null);
				if (rc == JFileChooser.APPROVE_OPTION) {
					// Ja
					bHabeFile = true;
				}
			} else if (file.isDirectory()) {
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, getImageIcon("information2_48.png"));
			} else
				bHabeFile = true;

		} while (!bHabeFile); // Schleife, bis die besondere
		// Bedingung erreicht wurde

		if (bHabeFile) {
			try {

				KMLTool.writeTourKML(currentTour, new File(filename));

			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.OK_OPTION, getImageIcon("information2_48.png"));
			}
		}
	}


	/**
	 * An earlier save path is preselected. Its parent directory is the start directory only while
	 * that file still exists; otherwise the tour directory is used.
	 */
	public void onTourSave( final ActionEvent event, final String param, final String uuid) {
		if (currentTour.isEmpty()) {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, getImageIcon("information2_48.png"));
			return;
		}
		
		String filename = "";
		boolean bHabeFile = false;
	 
		// Voreingestellten Namen beruecksichtigen wenn schon einmal
		// gespeichert wurde
		if (currentTour.getCurrentfilepath() != null)
			filename = currentTour.getCurrentfilepath();
	
		File file = new File(filename);
	
		File startdir = new File(file.exists()?file.getParent(): UserSettings.getInstance().key_PATH_TOURENDIR.get());
			
		do {
			
			JFileChooser fc = new JFileChooser();
			fc.setSelectedFile(file);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (startdir.exists())
				fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".qdtp", "Tourenplaner-Dateien (*.qdtp)"));
			
			int state = fc.showSaveDialog(mainwnd);
			if (state != JFileChooser.APPROVE_OPTION)
				return;
			file = fc.getSelectedFile();
			filename = file.getAbsolutePath();
			int idxExtension = filename.lastIndexOf('.');
			if (idxExtension < filename.length() - 5) {
				filename += ".qdtp";
				file = new File(filename);
			}
			// Bei gleichem Namen kein Nachfragen, einfach speichern
			if (file.exists() && !filename.equals(currentTour.getCurrentfilepath())) {
				int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("QUESTION_REPLACEFILE"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), null, null);
				if (rc == JFileChooser.APPROVE_OPTION) {
					// Ja
					bHabeFile = true;
				}
			} else if (file.isDirectory()) {
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, getImageIcon("information2_48.png"));
			} else
				bHabeFile = true;

		} while (!bHabeFile); // Schleife, bis die besondere
		// Bedingung erreicht wurde

		if (bHabeFile) {
			try {
                getTourInfo();
                QdtpFileFormat.save(filename, currentTour, getUsername(), VERSION);

			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.OK_OPTION, getImageIcon("information2_48.png"));
			}
		}
		// Reached only after a file was accepted, because cancelling the dialog returns earlier.
		currentTour.setCurrentfilename(file.getName());
		updateTitle();
	}


	/**
	 * Resets only when checkEmptyTour returns true. Removes all days and their tabs, then starts
	 * again with one new day.
	 */
	public void onTourReset( final ActionEvent event, final String param, final String uuid) {
		if (checkEmptyTour(param, false)) {
			currentTour.reset();
			daySelector.removeAllItems();
			
			/** Kartenausschnitt merken */
			Extent dayPanelV2Extent = null;
			// The map extent of the selected day tab is kept so the new first day can show the
			// same area.
			Component selectedComponent = tabbedPane.getSelectedComponent();
			if (selectedComponent instanceof DayPanelV2)
				dayPanelV2Extent = ((DayPanelV2)selectedComponent).getMapPanel().getExtent();
			
			/** Alle Tagespanels (ohne Karte!) aus dem TabbedPane loeschen */
			for (DayPanelV2 panel : dayPanels.values())
				tabbedPane.remove(panel);			
			// Cleared before onTourAddDay so that the new day's panel is stored under index 0.
			dayPanels.clear();
		
			/** Einen neuen Tag hinzufuegen */
			onTourAddDay(null, null, null);
			
			/** Wiederherstellen, wenn vorher ein anderer Tag ausgewaehlt war */
			if (dayPanelV2Extent != null) {
				// Assumes the new first day's panel sits at tab index 2. The saved extent is
				// passed with a relative margin of -0.1 on both axes.
				tabbedPane.setSelectedIndex(2);
				((DayPanelV2)tabbedPane.getComponent(2)).getMapPanel().zoomTo(dayPanelV2Extent.getExtentWithRelativeMargin(-0.1, -0.1));
			}
			
			/** Nutzerlandmarken löschen, die nicht mehr genutzt werden */
			TourenplanerEngine.getInstance().deleteUnusedUserLandmarks(getCurrentTour());
			
			repaintActivePanel();
			updateDaypanelTitle(currentTour.getCurrentday());
			setTourInfo();
			updateTitle();
		}
	}

	/**
	 * The day is added to the tour before addDayUi runs, because addDayUi keys the panel by the
	 * day's index in the tour; without it that index would be -1.
	 */
	public void onTourAddDay( final ActionEvent event, final String param, final String uuid) {
		Day day = new Day(currentTour, this);				
		currentTour.getCurrentday();
		// Daten sammeln
		currentTour.addDay(day);
		// UI
		addDayUi(day, false);
		changeCurrentDay(day);
	}
	
	/**
	 * Adds the day's tab and records the panel under the day's tour index, replacing any panel
	 * already at that key. Sets the UI to ask for a start position with insert mode off. Only
	 * interactive calls repaint and select the last combo entry; the day menu is rebuilt every
	 * time.
	 */
	private void addDayUi( final Day day, final boolean interactive) {
		// Tagespanel erstellen	
		DayPanelV2 tagespanel = new DayPanelV2(day, this);

		// Panel ausgefüllt anzeigen
		tabbedPane.add(tagespanel.getTabTitle(), tagespanel);
		dayPanels.put(day.tour.getDays().indexOf(day), tagespanel);

		// Bei einem neuen Tag soll danach der
		// Benutzer nach der Startposition gefragt werden
		uiState.setAskForTourStart(true);
		uiState.setInsertmode(UiState.Insertmode.INSERT_NONE);
		
		if (interactive) {
			// Erzwungenes Neuzeichnen
			repaintActivePanel();
			// Neuen TabPanel in der Combobox auswaehlen
			daySelector.setSelectedIndex(daySelector.getItemCount() - 1);
		}
		
		updateViewDayMenu(new MenuCreationHelper(this, menuitems, functionMenus));
	}
	
	public void repaintActivePane() {
		tabbedPane.getSelectedComponent().repaint();
	}
	
	/**
	 * Zeichnet synchron die Karte neu
	 * Diese Methode darf nicht öfters benutzt werden und auch nicht aus Repaint-Prozeduren
	 */
	public void paintActivePanelImmediately( ) {
		// Does nothing unless the selected tab is a MapPanel.
		Component component = tabbedPane.getSelectedComponent();
		if (component instanceof MapPanel) {
			MapPanel panel = (MapPanel)component;
			panel.paintImmediately(0, 0, panel.getWidth(), panel.getHeight());
		}
	}

	/**
	 * Reverses the tour, then hands the day panels, in tab order, the days in their new order.
	 * Tabs that are not day panels are skipped, and j stops at the tour size.
	 */
	public void onTourReverse( final ActionEvent event, final String param, final String uuid) {
		Component selectedpane = tabbedPane.getSelectedComponent();
		
		/** Reihenfolge reversieren */
		currentTour.reverseTour();
		
		
		/** Zu den Panels die Tage auch reversieren */ 
		// Alle Panels suchen
		int j = 0;
		for (int i = 0; i < tabbedPane.getComponentCount() && j < currentTour.getSize(); i++) {
			Component component = tabbedPane.getComponentAt(i);
			if (component instanceof DayPanelV2) {
				DayPanelV2 daypanel = (DayPanelV2) component;
				daypanel.setDay(currentTour.getDay(j));
				j++;
			}
		}

		// Die Titel neu setzen
		for (int i=0;i < currentTour.getSize(); i++)  
			updateDaypanelTitle(currentTour.getDay(i));			

		/** Map neu zeichnen */
		IMapPanelInterface panel = getActiveMapPanel();
		// With a map panel active only the map is repainted. Otherwise a selected day panel
		// repaints itself.
		if (panel != null) {
			panel.repaintMap();
			updateDaypanelTitle(currentTour.getCurrentday());
		}
		else {
			if (selectedpane instanceof DayPanelV2) {
				DayPanelV2 daypanel = (DayPanelV2) selectedpane;
				daypanel.repaint();
				updateDaypanelTitle(daypanel.getDay());
			}
		}
		daySelector.repaint();
		
	}

}
