package de.elbelio.tourenplaner.client;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.AboutDialog;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.dataimport.ImportWriter;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.dataimport.gps.GPSImport;
import de.elbelio.tourenplaner.dataimport.gps.QDImport;
import de.elbelio.tourenplaner.tools.KMLTool;
import de.elbelio.tourenplaner.tools.PathTool;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.swing.JApplet;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;
import org.slf4j.Logger;

public class TourenplanerApp extends JApplet implements ActionListener {

	private static final Logger LOG;
	public static final String VERSION;

	private static JFrame mainwnd;

	private MapPanel mappanel = null;

	public final UiState uiState = new UiState();

	private GMMapPanel gmmappanel = null;

	public JTabbedPane tabbedPane = null;

	private Tour currentTour = new Tour();

	public ImportedData importeddata = null;

	private GPSPathEditDialog editdialog = null;

	private JComboBox<Day.SelectorItem> daySelector = null;

	TourenplanerDataSource datasource = null;
	private final HashMap<Integer, DayPanelV2> dayPanels = new HashMap<Integer, DayPanelV2>();

	private static TourenplanerApp app;

	public static String LINEFEED;

	public final List<String> errorInfo;

	private TourPanel tourPanel;

	public void onShowGPS(final FileFilter filter, GPSImport gpsimport) {
		boolean bHabeFile = false;
		String filename;
		int state;
		int rc;
		String loadDir = UserSettings.getInstance().key_PATH_LOADGPXDIR.get();
		if (loadDir == null || (("C:\\QD\\Daten".equals(loadDir) && !new File("C:\\QD\\Daten").isDirectory()))) {
			loadDir = UserSettings.getInstance().key_PATH_TOURENDIR.get();
		}
		File startdir = new File(loadDir);
		do {
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (startdir.exists()) {
				fc.setCurrentDirectory(startdir);
			}
			fc.setFileFilter(filter);
			state = fc.showOpenDialog(mainwnd);
			if (state != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File file = fc.getSelectedFile();
			filename = file.getAbsolutePath();
			loadDir = file.getParent();
			if (!file.exists() || file.isDirectory()) {
				rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("ERROR_FILENOTFOUND"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						TourenplanerApp.getImageIcon("help2_48.png"), null, null);
				if (rc == JOptionPane.YES_OPTION) {
					bHabeFile = true;
				}
			} else {
				bHabeFile = true;
			}
		} while (!bHabeFile);
		if (bHabeFile) {
			UserSettings.getInstance().key_PATH_LOADGPXDIR.set(loadDir);
			gpsimport.setFilename(filename);
			if (gpsimport.doImport()) {
				importeddata = new ImportedData();
				importeddata.setImportedPathsFromPathList(gpsimport.getPaths(), true);
				Path.getClimb(gpsimport.getPaths(), null);
				File file = new File(filename);
				importeddata.setFilename(file.getName());
				importeddata.setFilepath(file.getAbsolutePath());
				IMapPanelInterface panel = getActiveMapPanel();
				if (panel != null) {
					panel.zoomTo(importeddata.getExtent());
				}
			}
		}
	}

	public void onAdminLoadQDImport(ActionEvent evt, String param, String uuid) {
		List<String> filenames = new ArrayList<String>();
		boolean bHabeFile = false;
		int state;
		int rc;
		String loadDir = UserSettings.getInstance().key_PATH_LOADGPXDIR.get();
		File startdir = new File(loadDir);
		do {
			JFileChooser fc = new JFileChooser();
			fc.setMultiSelectionEnabled(true);
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (startdir.exists()) {
				fc.setCurrentDirectory(startdir);
			}
			fc.setFileFilter(OtherUtils.getFileFilter(".qdtp_imp", "QD Import Format (*.qdtp_imp)"));
			state = fc.showOpenDialog(mainwnd);
			if (state != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File[] files = fc.getSelectedFiles();
			for (File file : files) {
				filenames.add(file.getAbsolutePath());
				loadDir = file.getParent();
				if (!file.exists() || file.isDirectory()) {
					rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("ERROR_FILENOTFOUND"),
							TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, TourenplanerApp.getImageIcon("help2_48.png"), null, null);
					if (rc == JOptionPane.YES_OPTION) {
						bHabeFile = true;
					}
				} else {
					bHabeFile = true;
				}
			}
		} while (!bHabeFile);
		if (bHabeFile) {
			uiState.drawsettings.setMarkPathMode(1);
			DrawSettings.markedPathColor = Color.ORANGE;
			UserSettings.getInstance().key_PATH_LOADGPXDIR.set(loadDir);
			for (int i = 0; i < filenames.size(); i++) {
				String filename = filenames.get(i);
				GPSImport gpsimport = new QDImport();
				gpsimport.setFilename(filename);
				if (gpsimport.doImport()) {
					boolean bClearGPSData = false;
					if (!"1".equals(param) && i == 0) {
						bClearGPSData = true;
					}
					if (bClearGPSData) {
						importeddata = new ImportedData();
					}
					importeddata.setImportedPathsFromPathList(gpsimport.getPaths(), bClearGPSData);
					File file = new File(filename);
					importeddata.setFilename(file.getName());
					importeddata.setFilepath(file.getAbsolutePath());
					IMapPanelInterface panel = getActiveMapPanel();
					if (panel != null) {
						panel.zoomTo(importeddata.getExtent());
					}
				}
			}
			onAdminEditGPX(null, null, null);
		}
	}

	public void onAdminShowGPX(ActionEvent evt, String param, String uuid) {
		if (importeddata == null) {
			return;
		}
		de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool = new de.elbelio.tourenplaner.dataimport.gps.GPXTool();
		List<ImportedPath> list = importeddata.getImportedPaths();
		for (ImportedPath element : list) {
			gpxtool.addPath(element.getPath());
		}
		if (!"1".equals(param)) {
			importeddata = new ImportedData();
			importeddata.setImportedPathsFromPathList(gpxtool.getPaths(), !"1".equals(param));
			IMapPanelInterface panel = getActiveMapPanel();
			if (panel != null) {
				panel.zoomTo(importeddata.getExtent());
			}
		}
		List<Path> paths = gpxtool.getPaths();
		if (paths.size() != 0) {
			String title = null;
			if (UserSettings.getInstance().key_GPSDIALOG_SHOW.getBoolean()) {
				gpxtool.compileCumulations();
				Set<Region> hsaffectedRegions = findAffectedRegions(paths);
				title = gpxtool.getGETitle(hsaffectedRegions);
			}
			saveKMLFile(gpxtool, title, null, false);
		} else {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHS_INCLUDED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}

	public void saveKMLFile(de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool, String title, String filename,
			boolean bquiet) {
		try {
			File tempfile;
			if (filename == null) {
				tempfile = getTempFile("elbelio_", ".kml");
			} else {
				tempfile = new File(filename);
			}
			KMLTool.writeGPXKML(gpxtool, tempfile, true, "ff7fff00", title);
			if (!bquiet) {
				startGoogleEarth(tempfile.getAbsolutePath());
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}

	}

	public HashSet<Region> findAffectedRegions(List<Path> pathlist) {
		HashSet<Region> affectedRegions = new HashSet<Region>();
		for (Country country : TourenplanerEngine.getInstance().getCountryList()) {
			List<Region> regions = country.getRegions();
			for (Region region : regions) {
				Extent regionextent = region.getBoundary().getExtent();
				if (regionextent != null && regionextent.isValid()) {
					boolean isAffected = false;
					int k = 0;
					while (!isAffected && k < pathlist.size()) {
						Path path = pathlist.get(k);
						if (path.getExtent().isValid() && !path.getExtent().isDisjunct(regionextent)) {
							if (region.isInRegion(path)) {
								affectedRegions.add(region);
							}
						}
						k++;
					}
				}
			}
		}
		return affectedRegions;
	}

	public void onAdminEditGPX(ActionEvent evt, String param, String uuid) {
		if (importeddata == null) {
			return;
		}
		List<ImportedPath> importedpathlist = importeddata.getImportedPaths();
		List<Path> pathlist = new ArrayList<Path>();
		for (ImportedPath element : importedpathlist) {
			pathlist.add(element.getPath());
		}
		HashSet<Region> affectedRegions = findAffectedRegions(pathlist);
		Iterator<Region> itRegions = affectedRegions.iterator();
		while (itRegions.hasNext()) {
			Region region = itRegions.next();
			Country country = region.getCountry();
			if (!TourenplanerEngine.getLoadedMaps().containsRegion(country.getID(), region.getID())) {
				long startLoad = System.currentTimeMillis();
				de.elbelio.tourenplaner.common.map.Map map = datasource.loadMap(country.getID(), region.getID(),
						TourenplanerEngine.getLoadedMaps(), TourenplanerEngine.getInstance().getCountryList(), null);
				TourenplanerEngine.getLoadedMaps().add(map);
				long endLoad = System.currentTimeMillis();
				MapTileProviderList.getInstance().resetQDTPTiles();
				AuditService.getInstance().addInformation("LoadData.Map", (double) (endLoad - startLoad), null);
			}
		}
		importeddata.setPathEndpoints();
		if (editdialog != null) {
			if (editdialog.isVisible()) {
				editdialog.saveCurrentPosition();
				editdialog.dispose();
			}
			editdialog = null;
		}
		editdialog = new GPSPathEditDialog(mainwnd);
		editdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		editdialog.setResizable(false);
		editdialog.setModal(false);
		editdialog.pack();
		editdialog.setVisible(true);
	}

	public void onAdminSaveGPX(ActionEvent evt, String param, String uuid) {
		String sAuthor = GPSPathEditDialog.currentinstance.getSelectedAuthor();
		if (sAuthor == null) {
			JOptionPane.showMessageDialog(app.mappanel, TPStrings.get("ADMIN_NO_AUTHOR_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}
		int rc = JOptionPane.showOptionDialog(this, TPStrings.get("ADMIN_REALLY_SAVE_LOADED_DATA"),
				TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				TourenplanerApp.getImageIcon("help2_48.png"), null, null);
		if (rc == JOptionPane.NO_OPTION) {
			return;
		}
		GPSPathEditDialog.saveCurrentWork(importeddata, sAuthor, true);
		List<ImportedPath> pathlist = importeddata.getImportedPaths();
		ImportWriter importwriter = new ImportWriter(datasource);
		importwriter.init();
		importwriter.createNewVersion();
		HashSet<Region> hsRegions = new HashSet<Region>();
		for (ImportedPath importedPath : pathlist) {
			Path path = importedPath.getPath();
			if (path.getStartPoint() == null || path.getEndPoint() == null) {
				continue;
			}
			path.setAuthor(sAuthor);
			List<Region> regions = importwriter.savePath(path);
			hsRegions.addAll(regions);
		}
		Iterator<Region> it = hsRegions.iterator();
		while (it.hasNext()) {
			Region region = it.next();
			TourenplanerEngine.getInstance().reloadMap(TourenplanerEngine.getLoadedMaps().getMapByRegion(region.getID()));
		}
		MapTileProviderList.getInstance().resetQDTPTiles();
		onAdminResetGPX(null, null, null);
	}

	public void onAdminShowGPXTransfer(ActionEvent evt, String param, String uuid) {
		if (importeddata == null) {
			return;
		}
		de.elbelio.tourenplaner.dataimport.gps.GPXTool gpxtool = new de.elbelio.tourenplaner.dataimport.gps.GPXTool();
		List<ImportedPath> list = importeddata.getImportedPaths();
		for (ImportedPath importedPath : list) {
			gpxtool.addPath(importedPath.getPath());
		}
		List<Path> paths = gpxtool.getPaths();
		if (paths.size() != 0) {
			try {
				File tempfile = getTempFile("elbelio_", ".kml");
				KMLTool.writeGPXKML(gpxtool, tempfile, false);
				startGoogleEarth(tempfile.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
						TourenplanerApp.getImageIcon("information2_48.png"));
			}
		} else {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHS_INCLUDED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}

	public void OnStartVideoMode(ActionEvent evt, String param, String uuid) {
		Component comp = tabbedPane.getSelectedComponent();
		if (comp instanceof GMMapPanel) {
			gmmappanel.startVideoMode(currentTour, currentTour.getCurrentday());
		} else {
			JOptionPane.showMessageDialog(mappanel, TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}

	public void OnStopVideoMode(ActionEvent evt, String param, String uuid) {
		Component comp = tabbedPane.getSelectedComponent();
		if (comp instanceof GMMapPanel) {
			gmmappanel.stopVideoMode();
		}
	}

	public void onSetScreenSize(ActionEvent evt, String param, String uuid) {
		Component comp = tabbedPane.getSelectedComponent();
		if (comp instanceof GMMapPanel) {
			Dimension dim = gmmappanel.getSize();
			Dimension dim2 = mainwnd.getSize();
			int newWidth = 1280;
			int newHeight = 720;
			try {
				int idx = param.indexOf('_');
				String s = param.substring(0, idx);
				newWidth = Integer.parseInt(s);
				s = param.substring(idx + 1);
				newHeight = Integer.parseInt(s);
			} catch (Exception e) {
			}
			newWidth = (int) dim2.getWidth() + newWidth + 3 - (int) dim.getWidth();
			newHeight = (int) dim2.getHeight() + newHeight + 10 - (int) dim.getHeight();
			mainwnd.setSize(newWidth, newHeight);
		}
	}

	public void OnSetVideoSpeed(ActionEvent evt, String param, String uuid) {
		Component comp = tabbedPane.getSelectedComponent();
		if (comp instanceof GMMapPanel) {
			double speed = 1.0;
			try {
				speed = Double.parseDouble(param);
			} catch (Exception e) {
			}
			gmmappanel.setVideoSpeed(speed);
		}
	}

	public void onTestLoadMagicMaps(ActionEvent evt, String param, String uuid) {
		boolean bHabeFile = false;
		int state;
		int rc;
		File startdir = new File("C:\\QD\\Daten");
		do {
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (startdir.exists()) {
				fc.setCurrentDirectory(startdir);
			}
			fc.setFileFilter(OtherUtils.getFileFilter(".gpx", "GPS Exchange Format (*.gpx)"));
			state = fc.showOpenDialog(mainwnd);
			if (state != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File file = fc.getSelectedFile();
			file.getAbsolutePath();
			if (!file.exists() || file.isDirectory()) {
				rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("ERROR_FILENOTFOUND"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						TourenplanerApp.getImageIcon("help2_48.png"), null, null);
				if (rc == JOptionPane.YES_OPTION) {
					bHabeFile = true;
				}
			} else {
				bHabeFile = true;
			}
		} while (!bHabeFile);
	}

	public void onAuditDump(ActionEvent evt, String param, String uuid) {
		LOG.debug("=====================================================================");
		AuditService.getInstance().dump(param);
	}

	public void onAuditSetCheckpoint(ActionEvent evt, String param, String uuid) {
		AuditService.getInstance().addCheckpoint(param, "Checkpoint");
	}

	public void onAuditShowPathStatistics(ActionEvent evt, String param, String uuid) {
		try {
			PathTool pathtool = new PathTool();
			pathtool.init(null);
			pathtool.findCorruptPaths(-30.0d, 30.0d);
			pathtool.exit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onHelpErrorInfo(ActionEvent evt, String param, String uuid) {
		StringBuilder sbError = new StringBuilder();
		for (String element : errorInfo) {
			sbError.append(element);
			sbError.append(LINEFEED);
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(sbError.toString()), null);
	}

	public void onHelpTricks(ActionEvent evt, String param, String uuid) {
		showTipOfDay();
	}

	public void onHelpIndex(ActionEvent evt, String param, String uuid) {
		startBrowser("http://www.routeplanner.example/help/index.html");
	}

	public void onHelpVideos(ActionEvent evt, String param, String uuid) {
		startBrowser("http://www.youtube.com/user/exampleuser/videos?sort=da");
	}

	public void onHelpAbout(ActionEvent evt, String param, String uuid) {
		final AboutDialog aboutdialog = new AboutDialog(mainwnd, datasource);
		aboutdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		aboutdialog.lblVersion.setText(aboutdialog.lblVersion.getText() + VERSION);
		aboutdialog.lblCopyright.setText(String.format("%s - %4d", TPStrings.get("COMMON_COPYRIGHT"),
				Calendar.getInstance().get(Calendar.YEAR)));
		aboutdialog.setResizable(false);
		aboutdialog.setModal(true);
		aboutdialog.setVisible(true);
	}

	public void onMapCacheView(ActionEvent evt, String param, String uuid) {
		onNotYetImplemented(evt, param, null);
	}

	public void onMapCacheInfo(ActionEvent evt, String param, String uuid) {
		onNotYetImplemented(evt, param, null);
	}

	public void onMapCacheReset(ActionEvent evt, String param, String uuid) {
		onNotYetImplemented(evt, param, null);
	}

	public void onNotYetImplemented(ActionEvent evt, String param, String uuid) {
		JOptionPane.showMessageDialog(this, TPStrings.get("MSG_NOTIMPLEMENTED"), TPStrings.get("COMMON_MSGBOX_TITLE"),
				JOptionPane.WARNING_MESSAGE, TourenplanerApp.getImageIcon("information2_48.png"));
	}

	public Tour getCurrentTour() {
		return currentTour;
	}

	public void setCurrentTour(Tour readTour) {
		boolean bAdd = currentTour == readTour;
		daySelector.removeAllItems();
		for (final DayPanelV2 panel : dayPanels.values()) {
			tabbedPane.remove(panel);
		}
		dayPanels.clear();
		currentTour = readTour;
		tourPanel.setTour(readTour);
		for (Day day : readTour.getDays()) {
			addDayUi(day, false);
			updateDaypanelTitle(day);
			if (!bAdd) {
				onChangeDay(null, "0", null);
			}
			day.onChange();
		}
		setTourInfo();
		if (currentTour.getCurrentday() == null) {
			changeCurrentDay(currentTour.getDay(0));
		} else {
			changeCurrentDay(currentTour.getCurrentday());
		}
		onZoomCurrentTour(null, null, null);
	}

}
