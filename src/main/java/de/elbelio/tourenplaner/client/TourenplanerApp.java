package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.AskForUpdateDialog;
import de.elbelio.tourenplaner.client.gui.ContextMenuHandler;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.PathInfoDialog;
import de.elbelio.tourenplaner.client.gui.SelectImportVersionDialog;
import de.elbelio.tourenplaner.client.gui.SplashWindow;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.client.gui.UpdateDialog;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TourenplanerApp extends JApplet implements ActionListener {
	static {
		// Log4j-Konfiguration aus dem Arbeitsverzeichnis verwenden, falls
		// vorhanden
		File file = new File("log4j2.properties");
		if (file.isFile()) {
			System.setProperty("log4j.configurationFile", file.toURI()
					.toString());
		}
	}

	private static final Logger LOG = LoggerFactory
			.getLogger(TourenplanerApp.class);
	private static final long serialVersionUID = -1L;
	private static final String[] LANGUAGES = { "de", "en", "fr", "es", "no" };
	public static boolean tilesBackground = true;
	public static final boolean correctSpikes = true;
	private static final String versionRaw = "1.0.26";
	public static final int VERSION_MAJOR = 1;
	public static final int VERSION_MINOR = 0;
	public static final int VERSION_REVISION = 26;
	/**
	 * Without an "x" prefix the three constants are formatted with two-digit padding, so 1, 0, 26
	 * give "1.00.26".
	 */
	public static final String VERSION = versionRaw.startsWith("x") ? getVersionString(versionRaw)
			: String.format("%d.%02d.%02d", VERSION_MAJOR, VERSION_MINOR,
					VERSION_REVISION);
	/**
	 * Packs the version into one comparable number, here 1 * 1000000 + 0 * 10000 + 26 = 1000026.
	 * It stays ordered only while the minor part is below 100 and the revision below 10000.
	 */
	public static final int INTERNAL_VERSION = VERSION_MAJOR * 1000000
			+ VERSION_MINOR * 10000 + VERSION_REVISION;
	public static long DATAFILE_VERSION = 6;

	public static final String FKMODE_NONE = "NONE";
	public static final String FKMODE_ORT = "ORT";
	public static final String FKMODE_PATH = "PATH";
	public static final String FKMODE_PATHSTATE = "PATHSTATE";
	public static final String FKMODE_COL = "COL";
	public static final String FKMODE_AUTHOR = "AUTHOR";

	private static final Properties applicationProperties = new Properties();
	private static JFrame mainwnd = null;

	public static final Cursor hourglassCursor = new Cursor(
			Cursor.WAIT_CURSOR);
	public static final Cursor defaultCursor = new Cursor(
			Cursor.DEFAULT_CURSOR);

	public MapsForgeConfig mapsForgeConfig = new MapsForgeConfig();

	private JPopupMenu popupMenu = null;
	private final JMenu daySelectMenu = new JMenu();
	private final JMenu daySelectMenuPopup = new JMenu();
	private final JMenu viewDayMenu = new JMenu();
	private final JMenu viewRegionMenu = new JMenu();
	private JMenu viewStageStyleMenu = null;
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
	private final TourItem contextItem = null;
	private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<>();
	private final Map<String, JMenuItem> functionMenus = new HashMap<>();

	// Components of the Applet
	private Container GrundPanel = null;
	private MapPanel mappanel = null;
	public final UiState uiState = new UiState();
	private GMMapPanel gmmappanel = null;
	public JTabbedPane tabbedPane = null;
	private Tour currentTour = new Tour();

	public ImportedData importeddata = null;

	private GPSPathEditDialog editdialog = null;

	private JTextField searchField = null;
	private JComboBox<Day.SelectorItem> daySelector = null;
	private JButton buttonSelmodeBefore = null;
	private JButton buttonSelmodeSelect = null;
	private JButton buttonSelmodeAfter = null;
	private JButton buttonSelmodePath = null;
	private JButton buttonDeleteSelected = null;
	private JButton buttonCustomlandmark = null;
	private JButton buttonUndo = null;
	private JButton buttonRedo = null;
	private JButton buttonBrouter = null;
	private JButton buttonQdtpn = null;
	private JButton buttonInfo = null;
	private JButton buttonPictures = null;
	private Color buttonBackground = null;

	public String useDataSource = null;
	TourenplanerDataSource datasource = null;

	public TPAdmin tpadmin = null;
	private final HashMap<Integer, DayPanelV2> dayPanels = new HashMap<>();

	private static final HashMap<String, ImageIcon> m_hImageIcons = new HashMap<>();

	JToolBar toolbar = null;

	public boolean isAdminMode = false;
	public boolean isGuideMode = false;
	public boolean isMTBMode = false;
	private boolean isGPSMode = true;
	private boolean isFeedback = true;
	private boolean classicview = false;
	public boolean showScale = false;

	private String funktionkeymode = FKMODE_NONE;

	private String patheditID = null;

	private String startFilename = null;
	private String startaction = null;

	private String applicationDir;

	private final String username = "(unbekannt)";

	private String mapdefinitionfile = null;
	private boolean bMapdefinitionsChanged = false;

	FeedbackClient feedbackClient;

	private final List<String> tempFiles = new ArrayList<String>(); // Liste
																	// der
																	// erzeugten
																	// Tempfiles

	public MapTileProvider currentMapTileProvider = null;
	private String lastMapTileProviderID = null;
	private final HashMap<String, JRadioButtonMenuItem> hsMaptileMenuitems = new HashMap();

	private static TourenplanerApp app = null;
	public static String LINEFEED = "\r\n";

	public static boolean MERCATOR = false;
	public static boolean SHOW_SQZ = true;

	private FeedbackClient.LoginData elbelioUser = null;
	private String sLanguage = null;

	private PathInfoDialog pathinfodialog = null;
	private SelectImportVersionDialog selectImportVersionDialog = null;

	public final List<String> errorInfo = new ArrayList<>();

	/**
	 * Fallback extent when no valid saved extent exists, given as lower-left and upper-right
	 * corners.
	 */
	public static final Extent defaultExtent = new Extent(new Position3D(
			-6.69802, 41.28548), new Position3D(21.11246, 55.22804));

	public HashSet<Path> hsPathsInRadius = new HashSet();

	private static final Map<String, String> programFiles = new HashMap<String, String>() {
		{
			put("pdfviewer", "/usr/bin/evince");
			put("browser", "/opt/kde3/bin/konqueror");
			put("googleearth", "/usr/local/bin/googleearth");
		}
	};
	private TourPanel tourPanel;
	private ContextMenuHandler cmh = null;

	public TourenplanerApp() {
		try {
			// If the canonical path cannot be resolved, the relative directory "." is used
			// instead.
			applicationDir = new File(".").getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
			applicationDir = ".";
		}
		feedbackClient = new FeedbackClient(this);
	}

	public static void main(String[] args) {
		app = new TourenplanerApp();

		AuditService.init();
		app.evaluateArgs(args);

		// Replaces the default "\r\n" with the platform line separator at startup.
		LINEFEED = System.getProperty("line.separator");

		mainwnd = new JFrame();
		app.initApplication();

		mainwnd.setIconImage(TourenplanerApp.getImageIcon(
				"offline-tourenplaner48x48.png").getImage());
		mainwnd.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// The tip of the day is shown once the window opens, and only when the user
				// setting asks for it.
				if (UserSettings.getInstance().key_STARTUP_TIPOFDAY.getBoolean())
					app.showTipOfDay();
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// Settings, temp files and the data source are handled before the JVM exits.
				app.exitApplication();
				System.exit(0);
			}
		});

		// toolbar and GrundPanel start out null, so they can only be added after initApplication
		// has run.
		mainwnd.getContentPane().add(app.toolbar, BorderLayout.NORTH);
		mainwnd.getContentPane().add(app.GrundPanel, BorderLayout.CENTER);

		mainwnd.pack();
		mainwnd.setVisible(true);

		SplashWindow.disposeSplash();

		// Fensterposition aus den UserSettings holen
		String wndPos = UserSettings.getInstance().key_POSITION_MAINWND.get();
		// The stored value is either "maximized" or "x y width height", as written by
		// exitApplication.
		if ("maximized".equals(wndPos)) {
			// Das Fenster wurde maximiert angelegt ...
			mainwnd.setExtendedState(mainwnd.getExtendedState()
					| JFrame.MAXIMIZED_BOTH);
		} else if (wndPos != null && wndPos.length() > 0) {
			// A missing or non-numeric token throws and leaves the default window position in
			// place.
			try {
				// Versuchen, die gesicherten Fensterpositionen zu
				// verwenden ...
				StringTokenizer tok = new StringTokenizer(wndPos, " ");
				int x = Integer.parseInt(tok.nextToken());
				int y = Integer.parseInt(tok.nextToken());
				int width = Integer.parseInt(tok.nextToken());
				int height = Integer.parseInt(tok.nextToken());
				mainwnd.setBounds(x, y, width, height);
			} catch (Exception e) {
				// ungueltige Position: Standardposition beibehalten
			}
		}

		app.updateTitle();

		app.testStartFile();
		TourenplanerApp.onUpdatedRemoteVersions();
		app.testLoadRegions();

		// The CREATESER start action runs only after the window, start file, update check and
		// regions are set up.
		if (app.startaction != null && "CREATESER".equals(app.startaction)) {
			LOG.info("Erzeuge SERRR");
			app.onAdminGenerateSerFiles(null, null, null);
		}
	}

	/**
	 * Look for updates
	 */
	public static void onUpdatedRemoteVersions() {
		// Update checks apply only to the file-based data source; other sources skip this
		// completely.
		if (app.datasource instanceof FileDataSource) {
			FileDataSource filedatasource = null;
			boolean bNeedUpdate = false;
			long last = UserSettings.getInstance().key_UPDATE_LAST.get();
			long elapsed = System.currentTimeMillis() - last;
			// Interval setting: 0 checks on every start, 1 after one day (86400000 ms), 2 after
			// seven days (604800000 ms), 3 after thirty days (2592000000 ms, which needs a long
			// literal because it exceeds the int range). Any other value never triggers a check.
			switch ((int) UserSettings.getInstance().key_UPDATE_INTERVAL
					.getLong()) {
			case 0:
				bNeedUpdate = true;
				break;
			case 1:
				if (elapsed > 86400000)
					bNeedUpdate = true;
				break;
			case 2:
				if (elapsed > 604800000)
					bNeedUpdate = true;
				break;
			case 3:
				if (elapsed > 2592000000l)
					bNeedUpdate = true;
				break;
			default:
				break;
			}

			filedatasource = (FileDataSource) app.datasource;

			if (bNeedUpdate) {
				filedatasource.loadVersions();
				// A newer data file format only produces the message; the per-file update dialog
				// is then skipped.
				if (TourenplanerApp.DATAFILE_VERSION < filedatasource.currentVersion) {
					// Neuere Version verfügbar
					JOptionPane.showMessageDialog(app.mappanel,
							TPStrings.get("MSG_NEWVERSION_AVAILABLE"),
							TPStrings.get("COMMON_MSGBOX_TITLE"),
							JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
				} else if (filedatasource.filesThatNeedUpdate.size() > 0) {
					// Files are offered for update only when a valid data directory exists.
					if (UpdateDialog.getValidDataDirectory() != null) {
						AskForUpdateDialog askdialog = new AskForUpdateDialog(
								mainwnd, filedatasource.filesThatNeedUpdate);
						askdialog.pack();
						askdialog.setModal(true);
						askdialog.setVisible(true);

						if (askdialog.doUpdate) {
							UpdateDialog dialog = new UpdateDialog(mainwnd,
									filedatasource.filesThatNeedUpdate);
							dialog.pack();
							dialog.setModal(true);
							dialog.show();
						}

						// The map is repainted whether or not the update was accepted.
						IMapPanelInterface panel = app.getActiveMapPanel();
						if (panel != null)
							panel.repaintMap();
					}
				}
			}
		} // End-If
	} // End-OnUpdatedRemoteVersions

	/**
	 * Pruefen, ob Tour geoeffnet werden soll und diese ggfs. laden
	 */
	public void testStartFile() {
		// The last extent is applied before any start file is loaded.
		zoomToLastExtent();
		if (startFilename != null) {
			File testfile = new File(startFilename);
			if (testfile.exists()) {
				QdtpFileFormat.loadTourIntoUi(startFilename, null, this);
			} else {
				JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_OPENFILE", startFilename),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
			}
		}
	}

	/**
	 * Zoom to the last (possibly saved) extent
	 */
	private void zoomToLastExtent() {
		if (UserSettings.getInstance().key_STARTUP_SHOWLASTEXTENT.getBoolean()) {
			// Falls back to defaultExtent when no valid extent string is stored; the parsed extent
			// is still checked before zooming.
			Extent extent = defaultExtent;
			String sExtent = UserSettings.getInstance().key_STARTUP_LASTEXTENT
					.get();
			if (OtherUtils.isValid(sExtent))
				extent = Extent.parse(sExtent);
			if (extent.isValid()) {
				IMapPanelInterface panel = getActiveMapPanel();
				if (panel != null)
					panel.zoomTo(extent);
			}
		}
	}

	/**
	 * Load the regions that were loaded in the last session
	 */
	private void testLoadRegions() {
		UserSettings settings = UserSettings.getInstance();
		if (settings.key_STARTUP_LOADLASTREGIONS.getBoolean()) {
			String s = settings.key_STARTUP_LASTREGIONS.get();
			if (s != null) {
				// Region IDs are separated by semicolons; an empty string yields no tokens, and a
				// non-numeric token makes Long.parseLong throw and stops the remaining loads.
				StringTokenizer tok = new StringTokenizer(s, ";");
				while (tok.hasMoreTokens()) {
					String sRegion = tok.nextToken();
					loadRegion("", Long.parseLong(sRegion), true);
				}
				mappanel.repaintMap();
			}
		}
		// The region menu is refreshed even when no regions are loaded at startup.
		updateViewRegionMenu();
	}

	/**
	 * Exit the application and do all necessary finalizing things
	 */
	private void exitApplication() {
		// Asks only when the map definitions were changed during the session; a yes saves them
		// before the settings are written.
		if (bMapdefinitionsChanged) {
			int rc = JOptionPane
					.showOptionDialog(this, TPStrings
							.get("QUESTION_MAPDISPLAYCHANGED"), TPStrings
							.get("COMMON_MSGBOX_TITLE"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), null, null);
			if (rc == JOptionPane.YES_OPTION)
				onDisplayMapSave(null, null, null);
		}

		UserSettings settings = UserSettings.getInstance();

		settings.key_VIEW_SHOWLANDMARKS.set(app.uiState.drawsettings
				.getConnectionStateMode());
		IMapPanelInterface panel = getActiveMapPanel(false);
		if (panel != null) {
			if (settings.key_STARTUP_SHOWLASTEXTENT.getBoolean()
					&& panel.getExtent() != null) {
				Extent panelExtent = panel.getExtent();
				if (panel instanceof GMMapPanel) {
					// For the GM map panel the margin is minus one tenth of the extent width, e.g.
					// a width of 2.0 gives a margin of -0.2.
					double extentwidth = -Math.abs(panelExtent.getUr().getX()
							- panelExtent.getLl().getX());
					double margin = extentwidth / 10.0;
					panelExtent = panelExtent.getExtentWithMargin(margin);
				}
				settings.key_STARTUP_LASTEXTENT.set(panelExtent.toString());
			} else {
				// An empty string clears the stored extent, so the next start uses defaultExtent.
				settings.key_STARTUP_LASTEXTENT.set("");
			}
		}

		if (settings.key_STARTUP_LOADLASTREGIONS.getBoolean()) {
			// Liste der geladenen Regionen speichern
			settings.key_STARTUP_LASTREGIONS
					.set(TourenplanerEngine.getLoadedMaps()
							.getRegionsAsString());
		} else {
			// Clearing the list keeps regions from an earlier session from being loaded once the
			// option is turned back on.
			settings.key_STARTUP_LASTREGIONS.set("");
		}

		// Fensterposition sichern
		if ((mainwnd.getExtendedState() & JFrame.MAXIMIZED_BOTH) != 0) {
			settings.key_POSITION_MAINWND.set("maximized");
		} else {
			Dimension dim = mainwnd.getSize();
			String s = String.format("%d %d %d %d", mainwnd.getX(),
					mainwnd.getY(), (int) dim.getWidth(),
					(int) dim.getHeight());
			settings.key_POSITION_MAINWND.set(s);
		}

		mapsForgeConfig.store(settings);

		// Speichern der UserSettings auf Dateibasis
		settings.saveToFile(app.getApplicationDir() + "user.settings");

		// Tempfiles loeschen
		for (String element : app.tempFiles) {
			File file = new File(element);
			file.delete();
		}
		// The data source is closed last, after everything else has been saved.
		datasource.close();
	}

	public static JFrame getMainWnd() {
		return mainwnd;
	}

	public MapPanel getMappanel() {
		return mappanel;
	}

	public GMMapPanel getGMMappanel() {
		return gmmappanel;
	}

	public boolean getAskForTourStart() {
		boolean rc = uiState.getAskForTourStart();
		// With imported data present, the question about the tour start is never asked, whatever
		// the stored state says.
		if (importeddata != null)
			rc = false;
		return rc;
	}

	public void setAskForTourStart(boolean val) {
		uiState.setAskForTourStart(val);
	}

	public String getApplicationDir() {
		return applicationDir;
	}

	public String getUsername() {
		return username;
	}

	public static TourenplanerApp getApplicationInstance() {
		return app;
	}

	public static Properties getApplicationProperties() {
		return applicationProperties;
	}

	public static String getApplicationPropertyString(String key,
			String defaultValue) {
		String rc;
		String s = applicationProperties.getProperty(key);
		// Null and empty values both fall back to the default.
		if (s == null || s.length() == 0) {
			s = defaultValue;
		}
		rc = s;
		return rc;
	}

	public static int getApplicationPropertyInt(String key, int defaultValue) {
		int rc;
		String s = applicationProperties.getProperty(key);
		// Null, empty or unparsable values return the default instead of throwing.
		if (s != null && s.length() > 0) {
			try {
				rc = Integer.parseInt(s);
			} catch (Exception e) {
				rc = defaultValue;
			}
		} else {
			rc = defaultValue;
		}
		return rc;
	}

	public static double getApplicationPropertyDouble(String key,
			double defaultValue) {
		double rc;
		String s = applicationProperties.getProperty(key);
		// Null, empty or unparsable values return the default instead of throwing.
		if (s != null && s.length() > 0) {
			try {
				rc = Double.parseDouble(s);
			} catch (Exception e) {
				rc = defaultValue;
			}
		} else {
			rc = defaultValue;
		}
		return rc;
	}
}
