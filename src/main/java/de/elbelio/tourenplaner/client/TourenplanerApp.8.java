package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.GPSExportDialog;
import de.elbelio.tourenplaner.client.gui.LandmarkReplacementDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.tools.CRSTool;
import de.elbelio.tourenplaner.tools.GPXTool;
import de.elbelio.tourenplaner.tools.KMLTool;
import de.elbelio.tourenplaner.tools.RegionTool;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Applet that also acts as the ActionListener for menu commands; handlers share the signature
 * (event, param, uuid), and param carries a command argument such as a day index or country.
 */
public class TourenplanerApp extends JApplet implements ActionListener {

	private static JFrame mainwnd;
	private MapPanel mappanel = null;
	public final UiState uiState = new UiState();
	private Tour currentTour = new Tour();
	
	TourenplanerDataSource datasource = null;
	public boolean showScale = false;
	private static TourenplanerApp app;
	
	public void onAdminCreateColFromLandmark(ActionEvent e, String param, String uuid) {
		boolean createReplacementEntry = false;
		Landmark current = this.currentTour.getCurrentday().getCurrentLandmark();
		if (current == null) {
			JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ERROR_NO_LANDMARK_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, this.getImageIcon("information2_48.png"));
			return;			
		}
		int rc = JOptionPane.showOptionDialog(this.mappanel, TPStrings.get("ADMIN_CREATEREPLACEMENTENTRY"), TPStrings.get("COMMON_MSGBOX_TITLE"),
											  JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, this.getImageIcon("help2_48.png"),
											  null,null);
		if (rc == JOptionPane.YES_OPTION) {
			createReplacementEntry = true;
		}
		// Stays 0 if the query fails; JDBC getInt returns 0 for SQL NULL, so empty tables also
		// leave it 0 and no replacement is made.
		long newID = 0;
		try {
			// Requires datasource to be a DBDataSource; the cast throws for any other source.
			Statement stmt = ((DBDataSource)this.datasource).con.createStatement();
			ResultSet rset = stmt.executeQuery("SELECT MAX(PassID)+1 FROM Paesse");
			if (rset.next()) {
				newID = rset.getInt(1);
			}
			rset.close();
			// The new ID must exceed both every existing PassID and every replacement oldID below
			// 2000000; e.g. MAX(PassID)=500 and MAX(oldID)=812 give 813.
			rset = stmt.executeQuery("SELECT MAX(oldID)+1 FROM Landmarkreplacements WHERE oldID < 2000000");
			if (rset.next()) {
				newID = Math.max(newID, rset.getInt(1));
			}
			rset.close();
			stmt.close();
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
		// The replacement runs outside the try, only after both lookups, so it uses the larger of
		// the two candidate IDs.
		if (newID > 0) {
			LandmarkReplacementDialog.replaceLandmarks(null, ((DBDataSource)this.datasource).con, current.getId(), newID, createReplacementEntry, "","");
		}
	}

	public void onAdminRemoveDuplicateLandmarks(ActionEvent e, String param, String uuid) {
		LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(this.app, this.mainwnd, ((DBDataSource)this.datasource).con, 1);
		dialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		dialog.setResizable(false);
		dialog.setModal(true);
		dialog.pack();
		dialog.setVisible(true);
	}

	

	public void onFindLandmarkByID(ActionEvent e, String param, String uuid) {
		LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(this.app, this.mainwnd,((DBDataSource)this.datasource).con, 2);
		dialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		dialog.setResizable(false);
		dialog.setModal(true);
		dialog.pack();
		dialog.setVisible(true);
	}

	public void onFindPathByID(ActionEvent e, String param, String uuid) {
		LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(this.app, this.mainwnd, ((DBDataSource)this.datasource).con, 4);
		dialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		dialog.setResizable(false);
		dialog.setModal(true);
		dialog.pack();
		dialog.setVisible(true);
	}

	

	public void onDeleteLandmarkByID(ActionEvent e, String param, String uuid) {
		LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(this.app, this.mainwnd, ((DBDataSource)this.datasource).con, 3);
		dialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		dialog.setResizable(false);
		dialog.setModal(true);
		dialog.pack();
		dialog.setVisible(true);
	}	

	public void onAdminShowScale(ActionEvent e, String param, String uuid) {
		this.showScale = !this.showScale;
		this.repaintActivePanel();
	}

	
	public void onAdminForceDataUpdate(ActionEvent e, String param, String uuid) {
		Landmark currentitem = this.getCurrentTour().getCurrentday().getCurrentLandmark(); 
		if (currentitem == null) {
			JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("MSG_GOOGLEEARTH_HOWTO"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, this.getImageIcon("information2_48.png"));
			return;
		}
		Region region = TourenplanerApp.getApplicationInstance().findRegion(currentitem.getPosition());

		Extent regionextent = null;
		HashMap<String, Extent> hsSplitExtents = null;
		if (region != null) {
			regionextent = region.getBoundary().getExtent();
		}
		if (regionextent != null) {
			// The region's extent is split into quadrant extents at the level configured for this
			// region.
			long[][] mapsToSplit = TourenplanerEngine.getMapsToSplit();
			int splitLevel = TourenplanerEngine.getSplitLevelForRegion(mapsToSplit, region.getID() );
			hsSplitExtents = de.elbelio.tourenplaner.common.map.Map.splitExtentByQuadrants(regionextent, splitLevel);
		}
		if (hsSplitExtents == null) {
			JOptionPane.showMessageDialog(this.mappanel, "Es ist ein Fehler aufgetreten!", TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, this.getImageIcon("information2_48.png"));
			return;			
		}
		// The first extent that contains the landmark position decides the key; the search stops
		// there.
		String sSplitKey = null;
		Iterator<String> it = hsSplitExtents.keySet().iterator();
		while (it.hasNext() && sSplitKey == null) {
			String sKey = it.next();
			Extent extent = hsSplitExtents.get(sKey);
			if (extent.contains(currentitem.getPosition())) sSplitKey = sKey;
		}

		// File name is the region ID, plus "_" and the split key when the key is non-empty, plus
		// ".gz"; e.g. region 42 with an empty key gives "42.gz".
		String sFile = ""+region.getID();
		if (sSplitKey.length() > 0) {
			sFile = sFile + "_" + sSplitKey;
		}
		sFile = sFile +".gz";
		StringBuilder sbRandom = new StringBuilder();
		// 180 characters, each a digit from 0 to 8, since Math.random()*9 truncates to 0..8.
		for (int i = 0; i < 180;i++){
			char randomChar = (char)('0' + (int)(Math.random()*9.0));
			sbRandom.append(randomChar);
		}
		// Unlike the other admin handlers, this one returns without a message when the source is
		// not a DBDataSource.
		if (!(datasource instanceof DBDataSource)) return;
		DBDataSource dbdatasource = (DBDataSource)datasource;
		try {
			PreparedStatement pstmt = dbdatasource.con.prepareStatement("INSERT INTO ForceFileUpdate (Filename, RandomText) Values (?, ?)");
			pstmt.setString(1, sFile);
			pstmt.setString(2, sbRandom.toString());
			pstmt.executeUpdate();
			pstmt.close();
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public void onAdminShowRegionCoverage(ActionEvent e, String param, String uuid) {

		List<Region> regionlist = new ArrayList<Region>();
		for (Country element : TourenplanerEngine.getInstance().getCountryList()) {
			List<Region> regions = element.getRegions();
			regionlist.addAll(regions);
		}
		String file = RegionTool.paintRegionCoverage(regionlist, param);
		if (file == null) {
			JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ERROR_OUTPUT_ERROR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, this.getImageIcon("information2_48.png"));
		}
		else {
			try {
				// Open the generated file with the Windows default application
				Runtime.getRuntime().exec(new String[] {"cmd.exe","/c","start",file});
			}
			catch (Exception e1) {
				e1.printStackTrace();
			}
		}


		
	}


	public void onAdminGenerateUebersicht(ActionEvent e, String param, String uuid) {
		this.uiState.drawsettings.showAllPaths = true;
		// The window size is fixed before loading and zooming, so the overview is drawn at
		// 1211x940.
		this.mainwnd.setSize(1211,940);
		this.onMapLoadAll(null,null,null);
		this.onZoomCountry(null, param, null);

	}


	public void onAdminShowAllPaths(ActionEvent e, String param, String uuid) {
		this.uiState.drawsettings.showAllPaths = true;
		
	}

	public void onExportTourPathsWithoutAlitutde(ActionEvent e, String param, String uuid) {
		// Each day is handled on its own: every day with matching paths opens its own KML in
		// Google Earth, and every day without one shows its own message.
		for (int j = 0; j < this.currentTour.getSize();j++) {
			Day day = this.currentTour.getDay(j);
			int iCount = 0;
			de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool = new de.elbelio.tourenplaner.dataimport.gps.GPXTool();
			for (TourItem item : day.getTourItems()) {
				Path path = item.getPathTo();
				// Only paths with height mode 1 and length above 0.1 are exported.
				if ((path != null) && (path.getHeightmode() == 1) && (path.getLaenge() > 0.1)){
					gpxtool.addPath(path);
					iCount++;
				}
			}
			if (iCount > 0) {
				try {
				   File tempfile = this.getTempFile("elbelio_",".kml");
				   KMLTool.writeGPXKML(gpxtool, tempfile, true, "ff7fff00", "Tag "+(j+1)+": Wegstücke ohne Höhen");
				   this.startGoogleEarth(tempfile.getAbsolutePath());
				}
				catch (Exception e1) {
					e1.printStackTrace();
				}
				
			}
			else {
				JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ADMIN_NOPATHSWITHOUTHEIGHT"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, this.getImageIcon("information2_48.png"));
			}
		}
	}
	public void onDaySaveAsPDF(ActionEvent e, String param, String uuid) {
		this.getTourInfo();
		ExportUi.dayExportPDF(this.currentTour, this.intFromStringArg(param, 0), this.mappanel, TourenplanerApp.mainwnd);
	}

	/**
	 * Returns the default when param is null or not an integer; a parse failure is only printed.
	 */
	private int intFromStringArg(String param, int i) {
		int iDay = i;
		if (param != null) {
			try {
				iDay = Integer.parseInt(param);
			}
			catch (Exception e) {
				e.printStackTrace();				
			}
		}
		return iDay;
	}


	public void onDaySaveAsAll(ActionEvent e, String param, String uuid) {
		int iDay = this.intFromStringArg(param, 0);
		this.getTourInfo();
		ExportUi.NotificationDialogTileLoadEnforcer enforcer = new ExportUi.NotificationDialogTileLoadEnforcer();
		if (this.currentTour.isEmpty()) {
			JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("MSG_EMPTY_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, this.getImageIcon("information2_48.png"));
			return;
		}
		String filename = "";
		if (this.currentTour.getCurrentfilename() != null) {
			// The suggested name is the tour file name without extension plus the one-based day
			// number, e.g. "alps.tour" for day index 2 gives "alps_3.gpx".
			filename = OtherUtils.removeFileExtension(this.currentTour.getCurrentfilename())+"_"+(iDay+1)+".gpx";
		}
		File startdir = new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
		int state;
		boolean bHabeFile = false;
		Day day = null;
		day = this.currentTour.getDay(iDay);
		// getDay is called before this check, so iDay must be a valid day index.
		if (day.getTourItems().isEmpty()) {
			JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("MSG_EMPTY_DAY"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, this.getImageIcon("information2_48.png"));
			return;
		}
		GPSExportDialog exportdialog = new GPSExportDialog(TourenplanerApp.mainwnd, day.getTitle(), true);
		exportdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		exportdialog.setResizable(false);
		exportdialog.setModal(true);
		exportdialog.pack();
		exportdialog.setVisible(true);
		// Cancelling the export dialog returns before any file chooser is shown.
		if (exportdialog.isCancelled) return;
				
		// Repeats the chooser until a new file is chosen or replacing an existing one is
		// confirmed; cancelling the chooser returns from the whole method.
		do {
			File filestart = new File(filename);

			final JFileChooser fc = new JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (startdir.exists()) {
					fc.setCurrentDirectory(startdir);
			}
			fc.setFileFilter(OtherUtils.getFileFilter(".gpx","MENU_TOUR_EXPORT_GPX"));
			state = fc.showSaveDialog(TourenplanerApp.mainwnd);
			if (state != JFileChooser.APPROVE_OPTION) return;
			File file = fc.getSelectedFile();
			filename = file.getAbsolutePath();
			// The chosen folder is remembered as the start folder for the next export.
			UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());
			// Check suffix
			int idxExtension = filename.lastIndexOf('.');
			// ".gpx" is appended only when the last dot lies more than five characters before the
			// end; e.g. "C:\t\tour" (no dot) becomes "C:\t\tour.gpx", while "C:\t\tour.gpx" is
			// kept.
			if (idxExtension < filename.length() - 5) {
				filename += ".gpx";
				file = new File(filename);
			}
			if (file.exists()) {
				int rc = JOptionPane.showOptionDialog(this.mappanel, TPStrings.get("QUESTION_REPLACEFILE")+": "+filename, TPStrings.get("COMMON_MSGBOX_TITLE"),
						  JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, this.getImageIcon("help2_48.png"),
						  null,null);
				if (rc == JOptionPane.YES_OPTION) {
					bHabeFile = true;
				}
			}
			else if (file.isDirectory()){
				JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, this.getImageIcon("information2_48.png"));
			
			}
			else bHabeFile = true;
		} while (!bHabeFile);
		if (bHabeFile) {

			GregorianCalendar startTime = exportdialog.cal;
			try {
				int count = -1;
				// Waypoint reduction applies only when enabled and the count is at least 10; -1
				// means no reduction.
				if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean()) {
					count = (int)UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
					if (count < 10) count = -1;
				}
				double speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get().longValue();
				// A configured speed outside 1..100 falls back to 30.
				if ((speed < 1) || (speed > 100)) speed = 30.0;
				String sOldDescription = day.getTitle();
				// The day title is swapped for the text from the export dialog only while the file
				// is written, then set back.
				day.setTitle(exportdialog.txtBezeichnung.getText());
				GPXTool.writeTourGPX(this.currentTour, day, new File(filename), count, speed, startTime);
				day.setTitle(sOldDescription);
			} catch (Exception e1) {
				e1.printStackTrace();
				JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, this.getImageIcon("information2_48.png"));
			}
			// Jetzt CRS exportieren
			String filenameOhneExtension = filename.substring(0, filename.length()-4);
			String CRSfilename = filenameOhneExtension+".crs";
			// Each sibling file asks separately before replacing; declining one skips only that
			// file, the others are still written.
			bHabeFile = false;
			File file = new File(CRSfilename);
			if (file.exists()) {
				int rc = JOptionPane.showOptionDialog(this.mappanel, TPStrings.get("QUESTION_REPLACEFILE")+": "+CRSfilename, TPStrings.get("COMMON_MSGBOX_TITLE"),
						  JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, this.getImageIcon("help2_48.png"),
						  null,null);
				if (rc == JOptionPane.YES_OPTION) {
					bHabeFile = true;
				}
			}
			else bHabeFile = true;
			if (bHabeFile) {
				try {
					int count = -1;
					if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean()) {
						count = (int)UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
						if (count < 10) count = -1;
					}
					double speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get().longValue();
					if ((speed < 1) || (speed > 100)) speed = 30.0;
					String sOldDescription = day.getTitle();
					day.setTitle(exportdialog.txtBezeichnung.getText());
					CRSTool.writeDayCRS(this.currentTour, day, new File(CRSfilename), count, speed, startTime);
					day.setTitle(sOldDescription);
				} catch (Exception e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, this.getImageIcon("information2_48.png"));
				}
			}
			// UND TCX Exportieren
			String TCXfilename = filenameOhneExtension+".tcx";
			bHabeFile = false;
			file = new File(TCXfilename);
			if (file.exists()) {
				int rc = JOptionPane.showOptionDialog(this.mappanel, TPStrings.get("QUESTION_REPLACEFILE")+": "+TCXfilename, TPStrings.get("COMMON_MSGBOX_TITLE"),
						  JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, this.getImageIcon("help2_48.png"),
						  null,null);
				if (rc == JOptionPane.YES_OPTION) {
					bHabeFile = true;
				}
			}
			else bHabeFile = true;
			if (bHabeFile) {
				try {
					int count = -1;
					if (UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean()) {
						count = (int)UserSettings.getInstance().key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.getLong();
						if (count < 10) count = -1;
					}
					double speed = UserSettings.getInstance().key_GPS_EXPORT_SPEED.get().longValue();
					if ((speed < 1) || (speed > 100)) speed = 30.0;
					String sOldDescription = day.getTitle();
					day.setTitle(exportdialog.txtBezeichnung.getText());
					CRSTool.writeDayCRS(this.currentTour, day, new File(TCXfilename), count, speed, startTime);
					day.setTitle(sOldDescription);
				} catch (Exception e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, this.getImageIcon("information2_48.png"));
				}
			}
			// und PDF exportieren
			String PDFfilename = filenameOhneExtension+".pdf";
			bHabeFile = false;
			file = new File(PDFfilename);
			if (file.exists()) {
				int rc = JOptionPane.showOptionDialog(this.mappanel, TPStrings.get("QUESTION_REPLACEFILE")+": "+PDFfilename, TPStrings.get("COMMON_MSGBOX_TITLE"),
						  JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, this.getImageIcon("help2_48.png"),
						  null,null);
				if (rc == JOptionPane.YES_OPTION) {
					bHabeFile = true;
				}
			}
			else bHabeFile = true;
			if (bHabeFile) {
				try {
					// The enforcer collects tile loading during PDF output; its notification is
					// shown once after all exports.
					this.currentTour.saveToPDF(file, this.currentTour,day,enforcer);
				} catch (Exception e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, this.getImageIcon("information2_48.png"));
				}
			}
			// und KML Exportieren
			String KMLfilename = filenameOhneExtension+".kml";
			bHabeFile = false;
			file = new File(KMLfilename);
			if (file.exists()) {
				int rc = JOptionPane.showOptionDialog(this.mappanel, TPStrings.get("QUESTION_REPLACEFILE")+": "+KMLfilename, TPStrings.get("COMMON_MSGBOX_TITLE"),
						  JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, this.getImageIcon("help2_48.png"),
						  null,null);
				if (rc == JOptionPane.YES_OPTION) {
					bHabeFile = true;
				}
			}
			else bHabeFile = true;
			if (bHabeFile) {
				try {
					List<Path> paths = new ArrayList<Path>();
					day.getPaths(paths);
					// No KML file is written for a day without paths, and no message is shown for
					// it.
					if (paths.size() != 0) {
						File KMLfile = new File(KMLfilename);
						KMLTool.writeDayKML(this.currentTour,day,KMLfile);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ERROR_SAVING_TOUR"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION, this.getImageIcon("information2_48.png"));
				}
			}
		}
		// Reached only when the exports ran; the earlier returns on empty tour, empty day or
		// cancel skip it.
		enforcer.showNotificationIfSomeFailed(TourenplanerApp.mainwnd);
		
	}

}
