package de.elbelio.tourenplaner.client;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.waldura.tw.DijkstraEngine;
import de.elbelio.tourenplaner.client.data.AccessDataSource;
import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.DerbyDataSource;
import de.elbelio.tourenplaner.client.data.FeedbackInfo;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.MTBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.data.mySQLDataSource;
import de.elbelio.tourenplaner.client.gui.AboutDialog;
import de.elbelio.tourenplaner.client.gui.AskForUpdateDialog;
import de.elbelio.tourenplaner.client.gui.AuthorSelectDialog;
import de.elbelio.tourenplaner.client.gui.ContextMenuHandler;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.FeedbackAgreementDialog;
import de.elbelio.tourenplaner.client.gui.FeedbackDialog;
import de.elbelio.tourenplaner.client.gui.FeedbackImportDialog;
import de.elbelio.tourenplaner.client.gui.GMDrawSettings;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.GPSExportDialog;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.ImageProvider;
import de.elbelio.tourenplaner.client.gui.ImageSizeDialog;
import de.elbelio.tourenplaner.client.gui.LandmarkReplacementDialog;
import de.elbelio.tourenplaner.client.gui.LegendPanel;
import de.elbelio.tourenplaner.client.gui.LoginDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.PathInfoDialog;
import de.elbelio.tourenplaner.client.gui.RoadbookMapOptionDialog;
import de.elbelio.tourenplaner.client.gui.SelectImportVersionDialog;
import de.elbelio.tourenplaner.client.gui.SpeedOptionDialog;
import de.elbelio.tourenplaner.client.gui.SplashWindow;
import de.elbelio.tourenplaner.client.gui.TourItemSelectDialog;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.client.gui.UpdateDialog;
import de.elbelio.tourenplaner.client.gui.ValueInputDialog;
import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.client.gui.dialog.OneWaySelectDialog;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileDialog;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileEditDialog;
import de.elbelio.tourenplaner.client.gui.options.DirectoryOptionsDialog;
import de.elbelio.tourenplaner.client.gui.options.MapsforgeSettingsDialog;
import de.elbelio.tourenplaner.client.gui.options.ProcessUnconnectedLandmarksDialog;
import de.elbelio.tourenplaner.client.gui.options.StartOptionsDialog;
import de.elbelio.tourenplaner.client.undo.Undo;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.dataimport.ImportWriter;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.dataimport.csv.CSVImport;
import de.elbelio.tourenplaner.dataimport.gps.GPSImport;
import de.elbelio.tourenplaner.dataimport.gps.GPXImport;
import de.elbelio.tourenplaner.dataimport.gps.GarminHstImport;
import de.elbelio.tourenplaner.dataimport.gps.GoogleEarthKMLImport;
import de.elbelio.tourenplaner.dataimport.gps.QDImport;
import de.elbelio.tourenplaner.dataimport.kml.KMLImport;
import de.elbelio.tourenplaner.tools.CRSTool;
import de.elbelio.tourenplaner.tools.ElbelioTool;
import de.elbelio.tourenplaner.tools.FITDecoder;
import de.elbelio.tourenplaner.tools.FeedbackImport;
import de.elbelio.tourenplaner.tools.GPXTool;
import de.elbelio.tourenplaner.tools.GarminMapGenerator;
import de.elbelio.tourenplaner.tools.KMLGenerate;
import de.elbelio.tourenplaner.tools.KMLTool;
import de.elbelio.tourenplaner.tools.PathTool;
import de.elbelio.tourenplaner.tools.RegionTool;
import de.elbelio.tourenplaner.tools.SRTMTool;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;
import org.jdesktop.swingx.JXTipOfTheDay;
import org.jdesktop.swingx.tips.TipLoader;
import org.jdesktop.swingx.tips.TipOfTheDayModel;
import org.jdesktop.swingx.util.OS;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import static org.slf4j.LoggerFactory.getLogger;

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
							// the new countries and regions go into the engine and the map menu
							TourenplanerEngine.getInstance().setDatasource(app.datasource);
							app.buildMenu();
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
		String s = applicationProperties.getProperty(key);
		// Null and empty values both fall back to the default.
		if (s == null || s.length() == 0) {
			s = defaultValue;
		}
		return s;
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
	
	/**
	 * Startup runs in a fixed order: the user settings must be loaded before language, data source
	 * and tile map are chosen, and the engine gets its data source before menus and panels are
	 * built.
	 */
	private void initApplication()
	{
		// Elbelio Loginname ermitteln, local Settings einlesen
		elbelioUser=feedbackClient.read();
		initApplicationProperties();
		UserSettings settings = UserSettings.getInstance().withClasspathDefaultFile();
		settings.loadFromFile(applicationDir + "user.settings");

		// Einstellungen in mapSforgeConfig auslesen
		mapsForgeConfig.load(settings);

		// set forced language
		if ( TPStrings.getForceLanguage() == null ) {
			String forceLang = settings.key_LANGUAGE.get();
			if ( OtherUtils.isValid(forceLang) && forceLang.compareToIgnoreCase("System")!=0 )
				TPStrings.forceLanguage(forceLang);
		}

		// DataSource in Abhängigkeit vom Applet-Wert initialisieren
		if (isMTBMode)
			datasource = new MTBDataSource();
		else if ("mysql".equals(useDataSource))
			datasource = new mySQLDataSource();
		else if ("derby".equals(useDataSource))
			datasource = new DerbyDataSource();
		else if ("odbc".equals(useDataSource))
			datasource = new AccessDataSource();
		else
			datasource = new FileDataSource();
			
		// The open result is only noted here, because the error dialog needs mappanel as its
		// parent and is shown at the end of startup.
		boolean bShowDatsourceError = !datasource.open(false);
		// Admin mode needs both the flag and the odbc source; tpadmin stays null otherwise or when
		// it reports itself invalid.
		if (isAdminMode && "odbc".equals(useDataSource))
		{ // der Admin-Modus ist nur bei odbc möglich
			tpadmin = new TPAdmin();
			if (!tpadmin.isValid())
				tpadmin = null;
		}

		// The classic view flag overrides the stored tile map before a provider is picked below.
		if (classicview)
			settings.key_VIEW_TILEMAP.set("CLASSIC");
		if (tilesBackground) { // MapTileProviderList vorinitialisieren
			
			InputStream in=null;
			// Lookup order is the mapdefinitionfile field, then the user setting, then the bundled
			// mapdefinitions.xml; if the field's file fails to open, the bundled file is used and
			// the setting is not tried.
			if ( OtherUtils.isValid(mapdefinitionfile) )
			{
				try
				{
					in = new FileInputStream(mapdefinitionfile);
				} catch (IOException e)
				{ LOG.error("MapDefinitions nicht gefunden: {}", mapdefinitionfile); }
			}
			else
			{
				String filename = settings.key_OPTION_MAPDEFFILE.get();
				if ( OtherUtils.isValid( filename) ) {
					try {
						in = new FileInputStream(filename);
					} catch (Exception e)
					{ LOG.error("MapDefinitions nicht gefunden: {}", filename); }
				}
			}
			if (in==null)
				in = TourenplanerApp.class.getResourceAsStream("mapdefinitions.xml");

			if (MapTileProviderList.initProviderList(in)) {

				// A stored OSMAREND id is looked up as HIKEBIKEMAP.
				String tileMapId = settings.key_VIEW_TILEMAP.get().toUpperCase();
				if ("OSMAREND"  .equals(tileMapId)) tileMapId = "HIKEBIKEMAP";
				if ( OtherUtils.isEmpty(tileMapId) ) {
					 tileMapId = "CLASSIC"; // default: CLASSIC
					 settings.key_VIEW_TILEMAP.set(tileMapId);
				}

				currentMapTileProvider = // laden fuer spaetere tileprovider-Umschaltung
						MapTileProviderList.getInstance().hsMapTileProvider.get(tileMapId);
				// An unknown id falls back to the first provider in the list; with an empty list
				// the provider stays null.
				if (currentMapTileProvider == null
						&& MapTileProviderList.getInstance().listMapTileProvider.size() > 0) {
					currentMapTileProvider = // set the first as default
							MapTileProviderList.getInstance().listMapTileProvider.get(0);
				}
			} 
			else // at failed init
				tilesBackground = settings.key_VIEW_TILEMAP.get().startsWith("MAPSFORGE");
		}

		TourenplanerEngine.getInstance().setDatasource(datasource);
		
		// Menu initialisieren
		buildMenu();
		buildToolbar();
		// Key releases that happen while another window has focus never reach the dispatcher, so
		// all key-driven insert modes are dropped when focus returns.
		mainwnd.addWindowFocusListener(new WindowFocusListener() {
			@Override public void windowLostFocus(WindowEvent e) { }
			@Override public void windowGainedFocus(WindowEvent e) {
				boolean update=false;
				UiState.Insertmode mode;
				while (null != (mode=uiState.getKeyInsertMode()) ) {
					uiState.popInsertmode(mode);
					update=true;
				}
				if (update) updateSelmodeButtons();
			}} );
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
			.addKeyEventDispatcher( e1 -> {
				if (e1.getID() == KeyEvent.KEY_PRESSED) {
					int modifiers = e1.getModifiersEx();
					// Ctrl gives INSERT_AFTER unless the clicked mode is SELECT_PATH or Alt and
					// Shift are both held.
					if (e1.getKeyCode() == KeyEvent.VK_CONTROL
							&& uiState.getClickedInsertMode()!=UiState.Insertmode.SELECT_PATH
							&& (!e1.isAltDown() || !e1.isShiftDown())) {
						uiState.pushInsertmode(UiState.Insertmode.INSERT_AFTER);
						updateSelmodeButtons();
					} else if (e1.getKeyCode() == KeyEvent.VK_ALT) {
						if ((modifiers & KeyEvent.SHIFT_DOWN_MASK) > 0) {
							uiState.pushInsertmode(UiState.Insertmode.SELECT_PATH);
							updateSelmodeButtons();
						} else {
							uiState.pushInsertmode(UiState.Insertmode.INSERT_BEFORE);
							updateSelmodeButtons();
						}
					} else if (e1.getKeyCode() == KeyEvent.VK_SHIFT
						&& (modifiers & KeyEvent.ALT_DOWN_MASK) > 0) { // SelectPath
						uiState.pushInsertmode(UiState.Insertmode.SELECT_PATH);
						updateSelmodeButtons();
					}
				} else if (e1.getID() == KeyEvent.KEY_RELEASED) {
					@SuppressWarnings("unused")
					int modifiers = e1.getModifiersEx();
					if (e1.getKeyCode() == KeyEvent.VK_CONTROL) {
						uiState.popInsertmode(UiState.Insertmode.INSERT_AFTER);
						updateSelmodeButtons();
					} else if (e1.getKeyCode() == KeyEvent.VK_ALT) {
						uiState.popInsertmode(UiState.Insertmode.SELECT_PATH);
						uiState.popInsertmode(UiState.Insertmode.INSERT_BEFORE);
						updateSelmodeButtons();
					} else if (e1.getKeyCode() == KeyEvent.VK_SHIFT) {
						uiState.popInsertmode(UiState.Insertmode.SELECT_PATH);
						updateSelmodeButtons();
					}
				}
				return false;
			});

		// Karte dynamisch erzeugen
		ImageProvider.getInstance(); // once init the class
		GrundPanel = new JPanel();
		GrundPanel.setLayout(new BorderLayout());
		mappanel = new MapPanel(this);
		uiState.drawsettings.setTextDisplayMode(1, true);
		uiState.drawsettings.setTextDisplayMode(16, true);
		uiState.drawsettings.setTextDisplayMode(256, 
				settings.key_VIEW_KREUZUNGEN.getBoolean());
		uiState.drawsettings.setTextDisplayRegion(true);
		uiState.drawsettings.setMarkElbelioPaesse(true);
		uiState.drawsettings.setShowRelief(true);
		uiState.drawsettings.setShowNotAcceptedRoads(
				settings.key_VIEW_SHOW_NOT_ACCEPTED_ROADS.getBoolean());
		uiState.drawsettings.setShowRegionBoundaries(true);
		uiState.drawsettings.setShowLakes(true);
		uiState.drawsettings.setShowHotels(
				settings.key_VIEW_HOTELS.getBoolean());
		uiState.drawsettings.setConnectionStateMode(
				(int) settings.key_VIEW_SHOWLANDMARKS.getLong());
		uiState.drawsettings.setMarkPathMode
			( (int)settings.key_VIEW_HIGHLIGHTPATHS.getLong() );
		uiState.drawsettings.setMarkAuthor
			( settings.key_VIEW_HIGHLIGHTPATHS_AUTHOR.get() );
		uiState.drawsettings.setMarkMinImportedVersion
			( (int)settings.key_VIEW_HIGHLIGHTPATHS_MIN.getLong() );
		uiState.drawsettings.setMarkMaxImportedVersion
			( (int)settings.key_VIEW_HIGHLIGHTPATHS_MAX.getLong() );
		uiState.drawsettings.setSuppressNonHighlightedPaths
			( settings.key_VIEW_HIGHLIGHTPATHS_SUPPRESS.getBoolean() );			

		tabbedPane = new JTabbedPane();
		tabbedPane.add(TPStrings.get("COMMON_MAP"), mappanel);
		if (tilesBackground)
			gmmappanel = new GMMapPanel.ForUi(this,true);
		tourPanel = new TourPanel(this, currentTour);
		tabbedPane.add(TPStrings.get("LABEL_COMPLETE_TRIP"), tourPanel);

		// Tabs are 0 map, 1 tour, then days, so tab 4 selects day "2".
		tabbedPane.addChangeListener(e1 -> {
			Component comp=tabbedPane.getSelectedComponent();
			if (comp instanceof TourPanel) {
				 ((TourPanel) comp).synchronizeSplitPanes(true);
			}
			comp.repaint(); // calls paint of the selected object
			final int tabNo = tabbedPane.getSelectedIndex();
			if(tabNo>=2) {
        		final int daynum = tabNo-2; // tabNr=gewählterTag+2
				onChangeDay(null,""+daynum,null);
			}
		});

		// A tour always starts with one day.
		onTourAddDay(null,null,null); // create first day
		
		// erzeugte Karte in das Grundpanel einbetten
		GrundPanel.add(tabbedPane, BorderLayout.CENTER);
		tabbedPane.setMnemonicAt(0, KeyEvent.VK_K);

		updateViewRegionMenu();
		updateSelmodeButtons();

		if (bShowDatsourceError)
			 JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_ODBC"),
				 TPStrings.get("COMMON_MSGBOX_TITLE"), 
				 JOptionPane.ERROR_MESSAGE,
				 getImageIcon("information2_48.png"));

		// This runs last, once the panels exist; any map other than CLASSIC is switched on through
		// the normal provider change.
		setNotClassicTileMap(settings.key_VIEW_TILEMAP.get());
	}

	private void setNotClassicTileMap(String autoTileMap)
	{
		if (!"CLASSIC".equals(autoTileMap))
			onSetMapTileProvider(null, UserSettings.getInstance().key_VIEW_TILEMAP.get(), null);
	}

	public void activatePanel(IMapPanelInterface panel) {
		if(panel instanceof GMMapPanel) {
			this.tabbedPane.setSelectedComponent(gmmappanel);
		} else if(panel instanceof MapPanel) {
			tabbedPane.setSelectedComponent(mappanel);
		}
	}

	/**
	 * A missing file is only logged, and the properties stay empty. The path comes from
	 * RuntimeConfig, not from the applicationDir field.
	 */
	public static void initApplicationProperties() {
		String apppropertiesFile = RuntimeConfig.getInstance().applicationDir + "Tourenplaner.properties";
		try {
			applicationProperties.load(new FileInputStream(apppropertiesFile));
		} catch (IOException e) {
			LOG.warn("Start ohne Tourenplaner.properties: {}", apppropertiesFile);
		}
	}

	public void showTipOfDay()
	{
		// No tip is shown while data files still wait for an update.
		if (datasource instanceof FileDataSource) {
			FileDataSource filedatasource = (FileDataSource) datasource;
			if (filedatasource.filesThatNeedUpdate.size() > 0)
				return;
		}
		Properties tips = new Properties();
		InputStream fis = null;
		try {
			// The tip file for the user's language is tried first, then the file without a
			// language suffix.
			String lang = System.getProperty("user.language");
			if (lang != null && lang.length() > 0) {
				try {
					fis = TourenplanerApp.class.getResourceAsStream("TipOfTheDay_" + lang + ".properties");
				} catch (Exception e) { }
			}
			if (fis == null) // Standarddatei ohne Sprachkennung
				fis = TourenplanerApp.class.getResourceAsStream("TipOfTheDay.properties");
			tips.load(fis);
			TipOfTheDayModel model = TipLoader.load(tips);
			JXTipOfTheDay totd = new JXTipOfTheDay(model);
			// The starting tip comes from the clock, e.g. 1234567 ms with 10 tips gives tip 7.
			int currenttip = (int) (System.currentTimeMillis() % model.getTipCount());
			totd.setCurrentTip(currenttip);
			totd.showDialog(mainwnd);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/* ================ */
	/* ==== ACTIONS ===== */
	/* ================ */
	
	public synchronized void actionPerformed(ActionEvent event)
	{
		boolean bHandled=false; 

		// Menu items are dispatched through the map keyed by source component. The wait cursor is
		// reset in finally. An exception leaves bHandled false, so it is logged as well.
		UiClick.WithArg fkt = this.menuitems.get(event.getSource());
		if (fkt!=null)
		{
			mainwnd.setCursor(hourglassCursor);
			try {
				fkt.click.onClick(event,fkt.arg,fkt.getUuid());
				bHandled = true;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			finally {
				mainwnd.setCursor(defaultCursor);
			}
		}

		if ( !bHandled)
			LOG.error("Unbekannte event.getSource(): {}", event.getSource().getClass());
	}
	
	public void onExitProgram(ActionEvent event, String param, String uuid) {
		int rc=JOptionPane.showOptionDialog(this,
				TPStrings.get("QUESTION_REALLYQUIT"),
				TPStrings.get("COMMON_MSGBOX_TITLE"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				getImageIcon("help2_48.png"),
				null,null);
		// exitApplication runs before the JVM stops.
		if (rc==JOptionPane.YES_OPTION) {
			exitApplication();
			System.exit(0);
		}
	}

	public void onZoomPlus(ActionEvent event, String param, String uuid) {
		IMapPanelInterface panel = getActiveMapPanel(); 
		if (panel!=null) panel.zoomIn(-1,-1);
	}

	public void onZoomMinus(ActionEvent event, String param, String uuid) {
		IMapPanelInterface panel = getActiveMapPanel(); 
		if (panel!=null) panel.zoomOut(-1,-1);
	}

	public void onZoomNormal(ActionEvent event, String param, String uuid) {
		IMapPanelInterface panel = getActiveMapPanel(); 
		if (panel!=null) {
			panel.zoomTo(TourenplanerEngine.getLoadedMaps().getExtent());
		}
	}

	/**
	 * This always acts on the classic map panel, not on the active panel.
	 */
	public void onZoomLast(ActionEvent event, String param, String uuid) {
		mappanel.zoomLast();
	}
	public void onZoomCurrentDay(ActionEvent event, String param, String uuid) {
		Day currentday = currentTour.getCurrentday();
		IMapPanelInterface panel = getActiveMapPanel(); 
		if (null!=currentday&&panel!=null) {
			Extent extent = currentday.getExtent();
			if (extent.isValid())
				panel.zoomTo(extent);
		}
	}

	public void onZoomCurrentTour(ActionEvent event, String param, String uuid) {
		Extent extent = currentTour.getExtent();
		IMapPanelInterface panel = getActiveMapPanel(); 
		if (extent.isValid() && panel!=null)
			panel.zoomTo(extent);
	}

	public void onZoomDay(ActionEvent event, String param, String uuid) {
		// param is the day index in decimal; non-numeric text throws NumberFormatException.
		if (param==null || param.length()==0) return;
		int idxDay = Integer.parseInt(param);
		Day day = currentTour.getDay(idxDay);
		IMapPanelInterface panel = getActiveMapPanel(); 
		if (day!=null && panel!=null) {
			Extent extent = day.getExtent();
			if (extent.isValid())
				panel.zoomTo(extent);
		} 
	}

	public void onZoomRegion(ActionEvent event, String param, String uuid) {
		// param is the region id as a long in decimal.
		if (param==null) return;
		Region region = TourenplanerEngine.getInstance().getRegion(Long.parseLong(param));
		IMapPanelInterface panel = getActiveMapPanel(); 
		if (region!=null&&panel!=null) {
			panel.zoomTo(region.getBoundary().getExtent());
		}
	}

	/**
	 * The extent covers only loaded regions of the matching country; with none loaded it stays
	 * invalid and no zoom happens. The region menu is refreshed in every case.
	 */
	public void onZoomCountry(ActionEvent event, String param, String uuid) {
		if (param==null) return;
		IMapPanelInterface panel = getActiveMapPanel(); 
		try {
			for (Country country : TourenplanerEngine.getInstance().getCountryList()) {
				List<Region> regions = country.getRegions();
				if(country.getID().equals(param)) {
					Extent extent = new Extent();
					for (Region region : regions) {
						if(TourenplanerEngine.isRegionLoaded(region.getID(),param)) {
							extent.include(region.getBoundary().getExtent());
						}
					}
					if(extent.isValid()&&panel!=null) {
						panel.zoomTo(extent);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateViewRegionMenu();
	}

	public void onTourLoad(ActionEvent event, String param, String uuid) {
		boolean bHabeFile=false;
		// "add" anywhere in param merges the file into the current tour; otherwise null is passed
		// for the tour.
		boolean bAdd = param!=null && param.indexOf("add")>=0;

		if ( !checkEmptyTour(param, bAdd) )
			return;
		
		File startdir = new File( UserSettings.getInstance().key_PATH_TOURENDIR.get() );
		String filename;
		// The chooser reopens until an existing file is picked; cancelling returns without
		// loading.
		do {
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (startdir.exists())
				fc.setCurrentDirectory(startdir);
			fc.setFileFilter( OtherUtils.getFileFilter(".qdtp", "Tourenplaner-Dateien (*.qdtp)"));
			int state = fc.showOpenDialog(mainwnd);
			if (state != JFileChooser.APPROVE_OPTION)
				return;
			File file = fc.getSelectedFile();
			filename = file.getAbsolutePath();
			if (file.exists() && !file.isDirectory()) {
				bHabeFile=true;
			} else {
				JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_FILENOTFOUND"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), 
						JOptionPane.ERROR_MESSAGE,
						getImageIcon("information2_48.png"));
			}
		} while(!bHabeFile);

		if (bHabeFile) {
			// laden und Anzeige
			QdtpFileFormat.loadTourIntoUi(filename, (bAdd ? currentTour : null), this);

			updateSelmodeButtons();
		}
	}

	public void onDayExportGPX(ActionEvent event, String param, String uuid) {
		// Tour info is fetched before the export; param selects the day, with 0 passed as the
		// default.
		getTourInfo();
		ExportUi.dayExportGPX( currentTour, intFromStringArg(param, 0),
							   mappanel, mainwnd );
	}

	/**
	 * Hauptfenster
	 */
	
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
				// No leaves bHabeFile false and reopens the dialog with the same name preselected.
				if (rc == JOptionPane.YES_OPTION) {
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
				if (rc == JOptionPane.YES_OPTION) {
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
					if (rc == JOptionPane.YES_OPTION) {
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
				if (rc == JOptionPane.YES_OPTION) {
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
				if (rc == JOptionPane.YES_OPTION) {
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
			for (DayPanelV2 panel : dayPanelTabs())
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
		getTourInfo();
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
		// the selector lists the days in their new order
		rebuildDaySelector(currentTour.getDays().indexOf(currentTour.getCurrentday()));
		// a shown day tab follows the current day to its new place
		if (selectedpane instanceof DayPanelV2) {
			tabbedPane.setSelectedIndex(currentTour.getDays().indexOf(currentTour.getCurrentday()) + 2);
		}
		
	}

	public void onTourShowGoogleEarth(ActionEvent event, String param, String uuid) {
    getTourInfo();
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

  public DijkstraEngine.DjkMode currentRoutingMode() {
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
  	// the day menus list the days by index too (a moved day keeps the current day)
  	updateViewDayMenu();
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
    TourItem firstOfCurrent = currentday.getTourItems().get(0);
    TourItem lastOfPrevious = previousday.getTourItems().get(previousday.getTourItems().size() - 1);

    // Endpunkt des Vortags muss mit dem Startpunkt des Tages übereinstimmen
    if (firstOfCurrent.getLandmark().getId() != lastOfPrevious.getLandmark().getId()) {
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
    getTourInfo();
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
      getTourInfo();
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
    // the removed day must leave the day menus too
    updateViewDayMenu();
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
    getTourInfo();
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

	@SuppressWarnings("serial")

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
				// The dialog is built anew, so it follows the validate/invalidate flag of this
				// mode (8 or 9).
				if(selectImportVersionDialog != null) {
					selectImportVersionDialog.dispose();
				}
				selectImportVersionDialog = new SelectImportVersionDialog(mainwnd, mode == 8);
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
					hsPathsInRadius = TourenplanerEngine.getLoadedMaps().getPathsInRadius(currentTour.getCurrentday().getCurrentLandmark(),newVal);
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

	/**
	 * The menu handlers all take (event, param, uuid). param carries the value of the chosen item, and
	 * uuid identifies the checkbox item whose state is updated.
	 */
	

	/** Shows the option dialog to select an XML file for the map definition file. */
	public void onOptionSelectMapdefinition(final ActionEvent event, final String param, final String uuid)
	{
		File startdir = new File(UserSettings.getInstance().key_PATH_TOURENDIR.get());
		String filename = UserSettings.getInstance().key_OPTION_MAPDEFFILE.get();
		boolean bHabeFile = false;
		// The chooser is shown again until an existing file is picked. Cancel returns without
		// changing the setting.
		do
		{
			final JFileChooser fc = new JFileChooser();
			// On the first pass the stored file is preselected. On later passes the name last
			// entered is preselected. In both cases its folder replaces the tours folder as the
			// start directory.
			if (filename != null)
			{
				File filestart = new File(filename);
				fc.setSelectedFile(filestart);
				startdir = filestart.getParentFile();
			}
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (startdir != null && startdir.exists()) fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".xml", "XML-Dateien (*.xml)"));
			final int state = fc.showOpenDialog(mainwnd);
			if (state!=JFileChooser.APPROVE_OPTION) return;
			File file = fc.getSelectedFile();
			filename = file.getAbsolutePath();
			final int idxExtension = filename.lastIndexOf('.');
			// The extension is kept only if the last dot falls within the final five characters.
			// For example, "C:\maps\tour.xml" has 16 chars and its dot is at 12; 12 < 11 is false,
			// so the name is kept. "C:\maps\tour" has no dot (-1), and "C:\my.maps\tour" has its
			// dot at 5 with 5 < 10, so both get ".xml" appended.
			if (idxExtension<filename.length()-5)
			{
				filename = filename + ".xml";
				file = new File(filename);
			}
			if (!file.exists())
			{
				JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ERROR_FILENOTFOUND"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
						TourenplanerApp.getImageIcon("information2_48.png"));
			}
			else bHabeFile = true;
		} while (!bHabeFile);
		if (bHabeFile)
		{
			// The new map definition takes effect only after a restart, as the message says.
			UserSettings.getInstance().key_OPTION_MAPDEFFILE.set(filename);
			JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("MSG_CHANGEDMAP_RESTART"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.INFORMATION_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}

	/** Resets the option for the map definition file. */
	public void onResetMapdefinition(final ActionEvent event, final String param, final String uuid)
	{
		// The empty string clears the stored map definition file. This also needs a restart.
		UserSettings.getInstance().key_OPTION_MAPDEFFILE.set("");
		JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("MSG_CHANGEDMAP_RESTART"),
				TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.INFORMATION_MESSAGE,
				TourenplanerApp.getImageIcon("information2_48.png"));
	}

	private void onShowMapsforgeConfigDialog(ActionEvent event, String param, String uuid) {
		MapsforgeSettingsDialog dialog = new MapsforgeSettingsDialog(
			mainwnd,
			mapsForgeConfig,
			() -> {
				buildMenu();
				mainwnd.repaint();
			}
		);
		dialog.pack();
		dialog.setVisible(true);
		dialog.pack();
	}

	/** Sets the print page orientation. */
	public void onOptionPrintmapPageorientation(final ActionEvent event, final String param, final String uuid)
	{
		// A param that cannot be parsed is printed and ignored. Numbers other than the three
		// PageFormat orientation constants are dropped silently.
		int newMode = 0;
		try
		{
			newMode = Integer.parseInt(param);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return;
		}
		if (newMode == PageFormat.PORTRAIT || newMode == PageFormat.LANDSCAPE
				|| newMode == PageFormat.REVERSE_LANDSCAPE)
			{
			UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.set(newMode); 
			}
	}

	/** Toggles the grey-scale print mode. */
	public void onOptionPrintmapGreyscale(final ActionEvent event, final String param, final String uuid)
	{
		UserSettings.getInstance().key_PRINTMAP_GREYSCALE.set(!UserSettings.getInstance().key_PRINTMAP_GREYSCALE.getBoolean());
	}

	/** Sets the print size of the text labels. */
	public void onOptionPrintmapTextsize(final ActionEvent event, final String param, final String uuid)
	{
		double newSize = 0;
		try
		{
			newSize = Double.parseDouble(param);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return;
		}
		UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.set(newSize); 
	}

	
	/** Sets the print mode of transparency for the map background tiles. */
	public void onOptionPrintmapTransparency(final ActionEvent event, final String param, final String uuid)
	{
		double newSize = 0;
		try
		{
			newSize = Double.parseDouble(param);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return;
		}
		// Only values from 0 to 1 inclusive are stored. NaN fails both comparisons and is dropped
		// as well.
		if (0 <= newSize && newSize <= 1.0) UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.set(newSize);
	}

	/** Sets the screen mode of transparency for the map background tiles. */
	public void onOptionViewMapTransparency(final ActionEvent event, final String param, final String uuid)
	{
		double newSize = 0;
		try
		{
			newSize = Double.parseDouble(param);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
			return;
		}
		if (0 <= newSize && newSize <= 1.0) UserSettings.getInstance().key_VIEW_MAPTRANSPARENCY.set(newSize);
		// Repaints even when the value was rejected.
		repaintActivePanel(); 
	}

	/** Toggles the zero altitude setting of the profile view. */
	public void onProfileSetZeroAltitude(final ActionEvent event, final String param, final String uuid)
	{
		// Inverted first, then read back, so the checkbox shows the stored state.
		UserSettings.getInstance().key_PROFILE_SETZEROALTITUDE.invert();
		this.updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SETZEROALTITUDE.getBoolean());
		this.tabbedPane.getSelectedComponent().repaint();
	}
	
	/** Turns the names for the name markers on and off. */
	public void onProfileSetShowNames(final ActionEvent event, final String param, final String uuid)
	{
		UserSettings.getInstance().key_PROFILE_SHOWNAMES.invert();
		this.updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SHOWNAMES.getBoolean());
		this.tabbedPane.getSelectedComponent().repaint();
	}
	
	/** Turns the vertical altitude marker lines on and off. */
	public void onProfileSetShowAltitudeLines(final ActionEvent event, final String param, final String uuid)
	{
		UserSettings.getInstance().key_PROFILE_SHOWALTITUDELINES.invert();
		this.updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SHOWALTITUDELINES.getBoolean());
		this.tabbedPane.getSelectedComponent().repaint();
	}

	/** Turns the showing of downwards also on the profile view. */
	public void onProfileShowDownwards(final ActionEvent event, final String param, final String uuid)
	{
		UserSettings.getInstance().key_PROFILE_SHOWGRADIENTDOWN.invert();
		this.updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_PROFILE_SHOWGRADIENTDOWN.getBoolean());
		this.tabbedPane.getSelectedComponent().repaint();
	}

	/** Toggles whether the GPS entering dialog is shown. */
	public void onGPSShowEditDialog(final ActionEvent event, final String param, final String uuid)
	{
		UserSettings.getInstance().key_GPSDIALOG_SHOW.invert();
		this.updateCheckBoxMenuStatus(uuid, UserSettings.getInstance().key_GPSDIALOG_SHOW.getBoolean());
	}


	private void updateMapPanel(String sID,IMapPanelInterface mapPanel)
	{
		
	}
	
	/**
	 * Three cases: "CLASSIC" shows the classic MapPanel, an ID starting with "MAPSFORGE:" selects
	 * a Mapsforge theme, and any other ID is looked up as a tile provider. Every case puts its
	 * panel into tab 0 of tabbedPane.
	 */
	public void onSetMapTileProvider(final ActionEvent event, final String sID, final String uuid)
	{
		boolean bUseMapsForge=sID.startsWith("MAPSFORGE:");
		IMapPanelInterface activeMapPanel = getActiveMapPanel();
		if ("CLASSIC".equals(sID))
		{
			// Remembers the provider or Mapsforge theme being left so that onSwitchMapView can
			// return to it.
			if (this.currentMapTileProvider!=null) this.lastMapTileProviderID = this.currentMapTileProvider.id;
			else if (activeMapPanel instanceof GMMapPanel) this.lastMapTileProviderID = UserSettings.getInstance().key_VIEW_TILEMAP.get();
			if (activeMapPanel instanceof GMMapPanel) 
			{
				((GMMapPanel) activeMapPanel).setMapsforgeBackground(null);	
				// try to transfer map corners
				Extent ext=activeMapPanel.getExtent();
				if (ext!=null) ext=ext.getExtentWithRelativeMargin(-0.1d,-0.1d);
				this.mappanel.zoomTo(ext);
				
			}
			this.tabbedPane.setComponentAt(0,this.mappanel);
			this.tabbedPane.setSelectedComponent(this.mappanel);
			this.mappanel.repaintMap();
			UserSettings.getInstance().key_VIEW_TILEMAP.set(sID);
			UserSettings.getInstance().key_VIEW_SUPPRESSMAP.set(false);
			UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.set(false);
			this.synchronizeMaptileMenutItems(sID);
		}
		else if (bUseMapsForge)
		{
			if (this.currentMapTileProvider!=null) this.lastMapTileProviderID = this.currentMapTileProvider.id;
			// While Mapsforge is active there is no current tile provider, so
			// onNextMapTileProvider and onPrevMapTileProvider only repaint.
			currentMapTileProvider=null;
			mapsForgeConfig.setSelectedTheme(sID);
			this.gmmappanel.updateTileProvider(null);
			// Every day panel's map is updated too, so all map views use the new background
			// source.
			for (final DayPanelV2 day: dayPanelTabs()) day.mapTab.getMappanel().updateTileProvider(null);
			if (activeMapPanel instanceof MapPanel)
			{
				Extent ext=activeMapPanel.getExtent();
				if (ext!=null) ext=ext.getExtentWithRelativeMargin(-0.1d,-0.1d);
				this.gmmappanel.zoomTo(ext);
			}
			this.tabbedPane.setComponentAt(0,this.gmmappanel);
			this.tabbedPane.setSelectedComponent(this.gmmappanel);
			this.gmmappanel.repaint();
			UserSettings.getInstance().key_VIEW_TILEMAP.set(sID);
			UserSettings.getInstance().key_VIEW_SUPPRESSMAP.set(false);
			UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.set(false);
			this.synchronizeMaptileMenutItems(sID);
		}
		else
		{
			// For an unknown ID, tab 0 is still switched to the tile panel, but
			// currentMapTileProvider, the VIEW_TILEMAP setting and the menu selection stay as they
			// were. Unlike the other two cases, the suppress flags are not reset here.
			if (activeMapPanel instanceof MapPanel)
			{
				Extent ext=activeMapPanel.getExtent();
				if (ext!=null) ext=ext.getExtentWithRelativeMargin(-0.1d,-0.1d);
				this.gmmappanel.zoomTo(ext);
			}
			this.tabbedPane.setComponentAt(0,this.gmmappanel);
			final MapTileProvider provider = MapTileProviderList.getInstance().getProvider(sID);
			if (provider!=null)
			{
				this.currentMapTileProvider = provider;
				UserSettings.getInstance().key_VIEW_TILEMAP.set(provider.id);
				this.synchronizeMaptileMenutItems(provider.id);	
			}

			this.gmmappanel.updateTileProvider(null);
			for (final DayPanelV2 day: dayPanelTabs()) day.mapTab.getMappanel().updateTileProvider(null);
			this.gmmappanel.repaint();
		}
	}
	
	/** Selects the next map tile provider, if one can be found. */
	public void onNextMapTileProvider(final ActionEvent event, final String param, final String uuid)
	{
		final Component comp = this.tabbedPane.getSelectedComponent();
		if (comp instanceof GMMapPanel)
		{
			final MapTileProvider provider = this.currentMapTileProvider!=null
					? MapTileProviderList.getInstance().getNext(this.currentMapTileProvider.id) : null;
			if (provider!=null)
			{
				this.currentMapTileProvider = provider;
				UserSettings.getInstance().key_VIEW_TILEMAP.set(provider.id);
				this.synchronizeMaptileMenutItems(provider.id);	
			}
			comp.repaint();
		}
	}
	
	/** Selects the previous map tile provider, if one can be found. */
	public void onPrevMapTileProvider(final ActionEvent event, final String param, final String uuid)
	{
		final Component comp = this.tabbedPane.getSelectedComponent();
		if (comp instanceof GMMapPanel)
		{
			final MapTileProvider provider = this.currentMapTileProvider!=null
					? MapTileProviderList.getInstance().getPrev(this.currentMapTileProvider.id) : null;
			if (provider!=null)
			{
				this.currentMapTileProvider = provider;
				UserSettings.getInstance().key_VIEW_TILEMAP.set(provider.id);
				this.synchronizeMaptileMenutItems(provider.id);	
			}
			comp.repaint();
		}
	}
	
	/** Switched between classic view and tile view with the default setting for the tiles */
	public void onSwitchMapView(final ActionEvent event, final String param, final String uuid)
	{
		String newID = "";
		final Component comp = this.tabbedPane.getSelectedComponent();
		if (comp instanceof GMMapPanel)
		{
			if (this.currentMapTileProvider!=null) this.lastMapTileProviderID = this.currentMapTileProvider.id;
			newID = "CLASSIC";
			this.onSetMapTileProvider(null,newID,null);
		}
		else
		{
			// The remembered ID may also be a "MAPSFORGE:" theme. Without one, the first listed
			// provider is used; with an empty list the view does not change.
			if (this.lastMapTileProviderID!=null)
			{
				newID = this.lastMapTileProviderID;
				this.onSetMapTileProvider(null,newID,null);
			}
			else
			{
				final List<MapTileProvider> list = MapTileProviderList.getInstance().listMapTileProvider;
				if (list.size()>0)
				{
					newID = list.get(0).id;
					this.onSetMapTileProvider(null,newID,null);
				}
			}
		}
		// Runs after every case. When no switch happened, newID keeps its initial value.
		this.synchronizeMaptileMenutItems(newID);
	}

	/** Will make the menu item with the id newID selected. */
	public void synchronizeMaptileMenutItems(final String newID)
	{
		// Only selects the matching item and never clears another one. Items stored as null are
		// skipped.
		for (final String key: this.hsMaptileMenuitems.keySet())
		{
			final JRadioButtonMenuItem menuitem = this.hsMaptileMenuitems.get(key);
			if ((key.equals(newID) || key.equals("popup:" + newID)) && menuitem!=null) menuitem.setSelected(true);
		}
	}
	
	/** Turns the suppression of the map background tiles on and off. */
	public void onSuppressMapBackground(final ActionEvent event, final String param, final String uuid)
	{
		final Component comp = (Component)getActiveMapPanel();
		if (comp instanceof GMMapPanel)
		{
			UserSettings.getInstance().key_VIEW_SUPPRESSMAP.invert();
			comp.repaint();
		}
		else
		{
			JOptionPane.showMessageDialog(this.mappanel,
					TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
		// Runs even in the classic view, where the setting did not change, so the checkbox is
		// reset to the stored value.
		this.updateCheckBoxMenuStatus(uuid,UserSettings.getInstance().key_VIEW_SUPPRESSMAP.getBoolean());
	}

	/** Turns the suppression of the TP map on and off. */
	public void onSuppressTPMap(final ActionEvent event, final String param, final String uuid)
	{
		final Component comp = (Component)getActiveMapPanel();
		if (comp instanceof GMMapPanel)
		{
			UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.invert();
			comp.repaint();
		}
		else
		{
			JOptionPane.showMessageDialog(this.mappanel,
					TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
		this.updateCheckBoxMenuStatus(uuid,UserSettings.getInstance().key_VIEW_SUPPRESSTPMAP.getBoolean());
	}

	/** Turns the showing of the map tile shading on and off. */
	public void onShowMapShading(final ActionEvent event, final String param, final String uuid)
	{
		final Component comp = (Component)getActiveMapPanel();
		if (comp instanceof GMMapPanel)
		{
			UserSettings.getInstance().key_VIEW_MAPSHADING.invert();
			comp.repaint();
		}
		else
		{
			JOptionPane.showMessageDialog(this.mappanel,
					TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
		this.updateCheckBoxMenuStatus(uuid,UserSettings.getInstance().key_VIEW_MAPSHADING.getBoolean());
	}

	/** Reloads the map background for the current view. */
	public void onReloadMapBackground(final ActionEvent event, final String param, final String uuid)
	{
		final Component comp = (Component)getActiveMapPanel();
		if (comp instanceof GMMapPanel)
		{
			MapTileProviderList.getInstance().clearLoadedMaps();
			comp.repaint();
		}
		else
		{
			JOptionPane.showMessageDialog(this.mappanel,
					TPStrings.get("MSG_NOTAVAILABLE_CLASSICVIEW"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}

	/** Turns the showing of lakes on and off. */
	public void onShowLakes(final ActionEvent event, final String param, final String uuid)
	{
		this.uiState.drawsettings.invertShowLakes();
		this.updateCheckBoxMenuStatus(uuid,this.uiState.drawsettings.isShowLakes());
		UserSettings.getInstance().key_VIEW_LAKES.set(this.uiState.drawsettings.isShowLakes());
		this.repaintActivePanel();
	}
	
	/** Turns the menu item for the marking of the passes from the pass portal on and off. */
	public void onMarkElbelio(final ActionEvent event, final String param, final String uuid)
	{
		// The new state is stored in UserSettings as well as in drawsettings.
		this.uiState.drawsettings.setMarkElbelioPaesse(!this.uiState.drawsettings.isMarkElbelioPaesse());
		this.updateCheckBoxMenuStatus(uuid,this.uiState.drawsettings.isMarkElbelioPaesse());
	    UserSettings.getInstance().key_VIEW_MARKQUAELDICH.set(this.uiState.drawsettings.isMarkElbelioPaesse());
		this.repaintActivePanel();
	}

	/** Turns the menu item for showing the shops on and off. */
	public void onShowShops(final ActionEvent event, final String param, final String uuid)
	{
		// Unlike the other toggles, this one neither updates a checkbox nor writes to
		// UserSettings.
		this.uiState.drawsettings.setShowShops(!this.uiState.drawsettings.isShowShops());
		this.repaintActivePanel();
	}

	/** Shows the online description for the selected hotel or landmark. */
	public void onShowInfo(final ActionEvent event, final String param, final String uuid)
	{
		// A hotel remembered in uiState takes precedence over the current landmark of the current
		// day.
		Landmark currentitem = this.uiState.getLasthotel();
		if (currentitem
			==null) currentitem=getCurrentTour().getCurrentday().getCurrentLandmark();
		if (currentitem!=null)
		{
			// type 1: pass, type 2: place, type 4: facility
			if (currentitem.getType()==1)
			{
				// ids from 1000000 on have no online description
				if (currentitem.getElbelioID()<1000000L)
				{
					TourenplanerApp.startBrowser("www.pass-portal.example/Paesse.pl?PassID="+currentitem.getElbelioID());
				}
				else
				{
					JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("MSG_NODESCRIPTION",currentitem.getName()),
							TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
							TourenplanerApp.getImageIcon("information2_48.png"));					
				}
			}
			else if (currentitem.getType()==2)
			{
				JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("MSG_NODESCRIPTION_FOR_PLACES"),
						TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
						TourenplanerApp.getImageIcon("information2_48.png"));
			}
			else if (currentitem.getType()==4)
			{
				// Shows the descriptions of all facilities of the following landmark, if there is one.
				final Facility hotel = (Facility)currentitem;
				final Landmark nextlandmark = hotel.getNextLandmark();
				if (nextlandmark!=null)
				{
					// One browser call is made per facility of the following landmark.
					for (int i=0; i<nextlandmark.getFacilityCount(); i++)
					{
						TourenplanerApp.startBrowser("www.pass-portal.example/Hotels/Hotels.pl?ID="+nextlandmark.getFacility(i).getElbelioID());				
					}
				}
				else
				{
					TourenplanerApp.startBrowser("www.pass-portal.example/Hotels/Hotels.pl?ID="+currentitem.getElbelioID());
				}
			}
		}
		else
		{
			JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("MSG_SHOW_DESCRIPTION_HOWTO"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}

	/** Shows the online pictures for the selected landmark. */
	public void onShowPictures(final ActionEvent event, final String param, final String uuid)
	{
		final Landmark currentitem = getCurrentTour().getCurrentday().getCurrentLandmark();
		if (currentitem!=null)
		{
			boolean bHatBilder = currentitem.isPictures();
			// If the landmark itself has no pictures but refers to another ID, the referenced
			// landmark decides. The limit check then uses that ID.
			long id = currentitem.getId();
			if (!bHatBilder)
			{
				final long quaeldichid = currentitem.getElbelioID();
				if (quaeldichid!=id)
				{
					id = quaeldichid;
					final Landmark refmark = TourenplanerEngine.getLandmarkByID(id);
					if (refmark!=null) bHatBilder = refmark.isPictures();
				}
			}
			// Example: own ID 1200000 without pictures, elbelio ID 4711 whose landmark has
			// pictures. Then 4711 < 1000000 holds and the pictures page for 4711 is opened.
			if (id<1000000L && bHatBilder)
			{
				TourenplanerApp.startBrowser("www.pass-portal.example/Bilder.pl?PassID="+currentitem.getElbelioID());
			}
			else
			{
				// Type 1 items get a message with their name. All other types get the generic
				// places message.
				if (currentitem.getType()==1)
				{
					JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("MSG_NOPICTURES",currentitem.getName()),
							TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
							TourenplanerApp.getImageIcon("information2_48.png"));					
				}
				else
				{
					JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("MSG_NOPICTURES_FOR_PLACES"),
							TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
							TourenplanerApp.getImageIcon("information2_48.png"));
				}
			}
		}
		else
		{
			JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("MSG_SHOW_PICTURES_HOWTO"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}

	/** Shows a google.de search for the selected landmark. */
	public void onShowGoogle(final ActionEvent event, final String param, final String uuid)
	{
		final Landmark currentitem = this.getCurrentTour().getCurrentday().getCurrentLandmark(); 
		if (currentitem!=null)
		{
			if (currentitem.getName()!=null && currentitem.getName().length()>0)
			{
				// Only spaces are encoded; all other characters go into the query unchanged.
				final String s = currentitem.getName().replaceAll(" ", "%20");
				TourenplanerApp.startBrowser("www.google.de/search?q="+s);
			}
		}
		else
		{
			JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("MSG_SEARCH_GOOGLE_HOWTO"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}

	/** Shows the position of the selected landmark on GoogleMaps. */
	public void onShowGoogleMaps(final ActionEvent event, final String param, final String uuid)
	{
		final Landmark currentitem = this.getCurrentTour().getCurrentday().getCurrentLandmark();
		if (currentitem!=null)
		{
			// "ll" takes Y before X, that is latitude then longitude. "spn" sets a span of 0.05 on
			// both axes.
			final String s = "spn=0.05,0.05&ll="+currentitem.getPosition().getY()+","+currentitem.getPosition().getX();
			TourenplanerApp.startBrowser("maps.google.de/maps?"+s);
		}
		else
		{
			JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("MSG_GOOGLEMAPS_HOWTO"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
		}
	}

	/**
	 * Applet that also serves as the ActionListener; most handlers take (event, param, uuid) and read
	 * only the parts they need.
	 */

    public void onShowYahooMaps( ActionEvent event, String param, String uuid )
    {
        Landmark currentitem = getCurrentTour()
            .getCurrentday()
            .getCurrentLandmark();
        if ( currentitem != null )
        {
            // http://maps.yahoo.com/broadband/?mvt=m&mag=6#mvt=m&lat=46 38
            // 51.76N&lon=-8 7 1.57W&mag=9
            // http://maps.yahoo.com/broadband/?mvt=m&mag=8#mvt=m&lat=47 53
            // 26.14N&lon=-96 8 40.02W&mag=9
            String s = "&lat=" + currentitem.getPosition()
                .getY() + "&lon=" + currentitem.getPosition()
                .getX();

            startBrowser( "maps.yahoo.com/broadband/?mvt=m&mag=6" + s );
        }
        else
        {
            JOptionPane.showMessageDialog( mappanel, TPStrings.get( "MSG_YAHOOMAPS_HOWTO" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
    }

    public void onShowGoogleEarth( ActionEvent event, String param, String uuid )
    {
        Landmark currentitem = getCurrentTour()
            .getCurrentday()
            .getCurrentLandmark();
        if ( currentitem != null )
        {
            if ( isAdminMode || ( ( currentitem.getName() != null ) && ( currentitem.getName().length() > 0 ) ) )
            {
                try
                {
                    // The landmark is written to a temp KML file, and that file's path is handed
                    // to Google Earth.
                    File tempfile = getTempFile( "elbelio_", ".kml" );

                    KMLTool.writeLandmarkKML( currentitem, tempfile );
                    startGoogleEarth( tempfile.getAbsolutePath() );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog( mappanel, TPStrings.get( "ERROR_SHOW_IN_GOOGLEEARTH" ),
                        TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.ERROR_MESSAGE,
                        getImageIcon( "information2_48.png" ) );
                }
            }
        }
        else
        {
            JOptionPane.showMessageDialog( mappanel, TPStrings.get( "MSG_GOOGLEEARTH_HOWTO" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
    }

    public void onShowViaMichelin( ActionEvent event, String param, String uuid )
    {
        Landmark currentitem = getCurrentTour()
            .getCurrentday()
            .getCurrentLandmark();
        if ( currentitem != null )
        {
            if ( currentitem.getType() == 2 )
            {
                if ( ( currentitem.getName() != null ) && ( currentitem.getName().length() > 0 ) )
                {
                    String s = currentitem.getName().replaceAll( " ", "%20" );
                    startBrowser( "www.viamichelin.com/viamichelin/deu/dyn/controller/mapPerformPage?strLocation=" + s );
                }
            }
            else
            {
                JOptionPane.showMessageDialog( mappanel,
                    TPStrings.get( "ERROR_VIAMICHELIN_ONLYPLACES" ),
                    TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.WARNING_MESSAGE,
                    getImageIcon( "information2_48.png" ) );
            }
        }
        else
        {
            JOptionPane.showMessageDialog( mappanel, TPStrings.get( "MSG_VIAMICHELIN_HOWTO" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
    }

    public void onShowElbelio( ActionEvent event, String param, String uuid )
    {
        startBrowser( "www.pass-portal.example" );
    }

    public void onShowElbelioForum( ActionEvent event, String param, String uuid )
    {
        startBrowser( "www.pass-portal.example/Forum/Diskussion.shtml" );
    }

    public void onShowElbelioForumSuche( ActionEvent event, String param, String uuid )
    {
        Landmark currentitem = getCurrentTour()
            .getCurrentday()
            .getCurrentLandmark();
        if ( currentitem != null )
        {
            String sName = currentitem.getName();
            if ( ( sName != null ) && ( sName.length() > 0 ) )
            {
                // "Passo" must go before "Pass", or "Passo" would leave a stray "o". Example:
                // "Passo del Stelvio" becomes " del Stelvio", then "Stelvio" once " del " is
                // removed.
                sName = sName.replaceAll( "Passo", "" );
                sName = sName.replaceAll( "Pass", "" );
                sName = sName.replaceAll( "pass", "" );

                sName = sName.replaceAll( " del ", "" );
                sName = sName.replaceAll( " di ", "" );
                sName = sName.replaceAll( " de ", "" );

                // The trailing space keeps "Col " from matching inside "Colle "; "Colle " is still
                // removed by its own step.
                sName = sName.replaceAll( "Col ", "" );
                sName = sName.replaceAll( "Coll ", "" );
                sName = sName.replaceAll( "Colle ", "" );

                sName = sName.replaceAll( "Alpe ", "" );
                sName = sName.trim();
                // Only spaces are encoded; all other characters go into the URL unchanged.
                sName = sName.replaceAll( " ", "%20" );

                sName = "www.pass-portal.example/Forum/Diskussion.php?DiskAktion=Suche&Nachricht=" + sName;
                LOG.debug( sName );

                startBrowser( sName );
            }
        }
        else
        {
            JOptionPane.showMessageDialog( mappanel, TPStrings.get( "MSG_QUAELDICHFORUMSUCHE_HOWTO" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
    }

    public void onMapLoadRegion( ActionEvent event, String param, String uuid )
    {
        // A null param leaves the map unchanged.
        if ( param == null )
        {
            return;
        }
        mainwnd.setCursor( TourenplanerApp.hourglassCursor );

        long startLoad = System.currentTimeMillis();

        // param has the form "<country>,<regionid>"
        int idx = param.indexOf( ',' );
        // param must contain a comma and a numeric region part. For example, "de,17" loads region
        // 17 of country "de"; without a comma, substring(0, -1) throws.
        String sRegion = param.substring( idx + 1 );
        String sCountry = param.substring( 0, idx );
        loadRegion( sCountry, Long.parseLong( sRegion ), false );

        updateViewRegionMenu();
        repaintActivePanel();

        long endLoad = System.currentTimeMillis();
        // The recorded time, in milliseconds, also includes the menu update and repaint.
        AuditService.getInstance().addInformation( "LoadData.Map", endLoad - startLoad, null );

        mainwnd.setCursor( TourenplanerApp.defaultCursor );
    }

    /**
     * With quiet set, no extent is passed and no message dialogs are shown.
     */
    void loadRegion( String sCountry, long regionid, boolean quiet )
    {
        Extent extent = null;
        if ( !quiet )
        {
            IMapPanelInterface panel = getActiveMapPanel();
            if ( panel != null )
            {
                extent = panel.getExtent();
            }
        }
        de.elbelio.tourenplaner.common.map.Map map = TourenplanerEngine.getInstance().loadRegion(
            sCountry,
            regionid,
            extent );

        if ( map != null )
        {
            // The count passed null is checked first, so ERROR_REGION_EMPTY takes precedence over
            // ERROR_REGION_NOTVISIBLE when both are zero.
            long count = map.getLandmarkCount( null );
            long countVisible = map.getLandmarkCount( uiState.drawsettings );
            if ( !quiet )
            {
                if ( count == 0 )
                {
                    JOptionPane.showMessageDialog( mappanel, TPStrings.get( "ERROR_REGION_EMPTY" ),
                        TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.WARNING_MESSAGE,
                        getImageIcon( "information2_48.png" ) );
                }
                else if ( countVisible == 0 )
                {
                    JOptionPane.showMessageDialog( mappanel, TPStrings.get( "ERROR_REGION_NOTVISIBLE" ),
                        TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.WARNING_MESSAGE,
                        getImageIcon( "information2_48.png" ) );
                }
            }
        }
    }

    public void onMapReset( ActionEvent event, String sCountry, String uuid )
    {
        if ( !currentTour.isEmpty() )
        {
            int rc = JOptionPane.showOptionDialog( mappanel, TPStrings.get( "MENU_TOUR_RESET_ASK" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                getImageIcon( "help2_48.png" ), null, null );
            // Only Yes resets; No or closing the dialog keeps maps and tour.
            if ( rc != JOptionPane.YES_OPTION )
            {
                return;
            }
        }

        // The user has already confirmed above, so the tour reset below is called with "quiet".
        TourenplanerEngine.getInstance().resetLoadedMaps();
        onTourReset( null, "quiet", null );
        uiState.resetSelectedPaths();

        repaintActivePanel();

        updateViewRegionMenu();
    }

    public void onMapLoadAll( ActionEvent event, String sParam, String uuid )
    {
        long start = System.currentTimeMillis();
        TourenplanerEngine.getInstance().loadAllRegions();
        long end = System.currentTimeMillis();
        LOG.debug( "onMapLoadAll :{}", end - start );

        updateViewRegionMenu();
        repaintActivePanel();
    }

    public void onMapLoadCountry( ActionEvent event, String sCountry, String uuid )
    {
        if ( sCountry == null )
        {
            return;
        }

        int iState = TourenplanerEngine.getInstance().loadCountry( sCountry, uiState.drawsettings );

        // 1 and 2 are the only states with a message; any other value just refreshes the menu and
        // view.
        if ( iState == 1 )
        {
            JOptionPane.showMessageDialog( mappanel, TPStrings.get( "ERROR_COUNTRY_EMPTY" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }

        else if ( iState == 2 )
        {
            JOptionPane.showMessageDialog( mappanel, TPStrings.get( "ERROR_COUNTRY_NOTVISIBLE" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }

        updateViewRegionMenu();
        repaintActivePanel();
    }

    public void onBrouterUpdate( ActionEvent event, String ignored, String uuid )
    {
        BrouterEmbedding.defaultInstance()
            .checkLoadedFromState( this, TourenplanerEngine.getInstance(), true );
    }

    public void onMapUpdate( ActionEvent event, String sCountry, String uuid )
    {
        // Only a FileDataSource is checked for updates; with any other data source this does
        // nothing.
        if ( app.datasource instanceof FileDataSource )
        {
            FileDataSource filedatasource = (FileDataSource)app.datasource;
            filedatasource.loadVersions();

            if ( filedatasource.connectionError )
            {
                JOptionPane.showMessageDialog( mappanel, TPStrings.get( "MSG_UPDATE_CONNERROR" ),
                    TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.ERROR_MESSAGE,
                    getImageIcon( "information2_48.png" ) );

            }
            else if ( TourenplanerApp.DATAFILE_VERSION < filedatasource.currentVersion )
            {
                JOptionPane.showMessageDialog( app.mappanel, TPStrings.get( "MSG_NEWVERSION_AVAILABLE" ),
                    TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.ERROR_MESSAGE,
                    TourenplanerApp.getImageIcon( "information2_48.png" ) );
            }
            else if ( filedatasource.filesThatNeedUpdate.size() > 0
                && UpdateDialog.getValidDataDirectory() != null )
            {
                AskForUpdateDialog askdialog = new AskForUpdateDialog( mainwnd,
                    filedatasource.filesThatNeedUpdate );
                askdialog.pack();
                // Modal, so setVisible blocks until the dialog closes and doUpdate holds the
                // user's answer.
                askdialog.setModal( true );
                askdialog.setVisible( true );

                if ( askdialog.doUpdate )
                {
                    UpdateDialog dialog = new UpdateDialog( mainwnd,
                        filedatasource.filesThatNeedUpdate );
                    dialog.pack();
                    dialog.setModal( true );
                    dialog.setVisible( true );
                    // the new countries and regions go into the engine and the map menu
                    TourenplanerEngine.getInstance().setDatasource( datasource );
                    buildMenu();
                }
            }
            else
            {
                JOptionPane.showMessageDialog( mappanel, TPStrings.get( "MSG_NO_UPDATE_NEEDED" ),
                    TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.INFORMATION_MESSAGE,
                    getImageIcon( "information2_48.png" ) );
            }
        }
    }

    public void onSearchCol( ActionEvent event, String param, String uuid )
    {
        IMapPanelInterface panel = getActiveMapPanel();

        // A null or blank search clears the previous search highlight instead of searching.
        String search = searchField.getText();
        if ( search == null )
        {
            TourenplanerEngine.getLoadedMaps().resetPreviousSearch();
            if ( panel != null )
            {
                panel.repaintMap();
            }
            return;
        }
        search = search.trim();

        if ( search.length() == 0 )
        {
            TourenplanerEngine.getLoadedMaps().resetPreviousSearch();
            if ( panel != null )
            {
                panel.repaintMap();
            }
            return;
        }
        long id = -1;
        boolean bDetailedView = false;
        Landmark item;
        // "id<number>" looks up a landmark, "path<number>" a path, anything else is a name search
        if ( search.matches( "id\\d+" ) )
        {
            // The rest after the prefix is a number ("id42" looks up landmark 42); other text such
            // as "idro" is a name search.
            id = Long.parseLong( search.substring( 2 ) );
            item = TourenplanerEngine.getLoadedMaps().getLandmarkByID( id );
            bDetailedView = true;
        }
        else if ( search.matches( "path\\d+" ) )
        {
            // "path42" selects only path 42 and zooms to its extent. An unknown id returns without
            // a message.
            id = Long.parseLong( search.substring( 4 ) );

            Path path = TourenplanerEngine.getLoadedMaps().getPathByID( id );
            if ( path != null )
            {
                uiState.resetSelectedPaths();
                uiState.addSelectedPath( path );

                if ( panel != null )
                {
                    panel.repaintMap();
                    panel.zoomTo( path.getExtent() );
                }
            }
            return;
        }
        else
        {
            item = TourenplanerEngine.getLoadedMaps().searchItem( search, this.uiState.drawsettings );
        }
        if ( ( item != null ) && ( panel != null ) )
        {
            if ( bDetailedView )
            {
                // Id lookups pass 0.0001 to get a closer view than the default used for name
                // matches.
                panel.zoomToItem( item,
                    0.0001 );
            }
            else
            {
                panel.zoomToItem( item );
            }
        }
        else
        {
            JOptionPane.showMessageDialog( mappanel, TPStrings.get( "ERROR_NO_MATCHING_LANDMARK" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
    }

    public void onOptionsStart( ActionEvent event, String param, String uuid )
    {
        StartOptionsDialog dialog = new StartOptionsDialog( mainwnd );
        dialog.setModal( true );
        dialog.setVisible( true );
    }

    public void onOptionsDirectories( ActionEvent event, String param, String uuid )
    {
        DirectoryOptionsDialog dialog = new DirectoryOptionsDialog( mainwnd );
        dialog.setModal( true );
        dialog.setVisible( true );
    }

    public void onOptionsSpeed( ActionEvent event, String param, String uuid )
    {
        SpeedOptionDialog dialog = new SpeedOptionDialog( mainwnd );
        dialog.setModal( true );
        dialog.setVisible( true );
    }

    public void onShowProfileLegend()
    {
        LegendPanel dialogLegend = new LegendPanel( mainwnd );
        dialogLegend.setModal( true );
        dialogLegend.setVisible( true );
    }

    public void onOptionsPlanningMode( ActionEvent event, String param, String uuid )
    {
        if ( param == null )
        {
            return;
        }
        // param must be an integer string, otherwise NumberFormatException.
        int mode = Integer.parseInt( param );
        UserSettings.getInstance().key_ROUTING_MODE.set( mode );
    }

    public void onAdminShowPathInfo( ActionEvent event, String param, String uuid )
    {
        List<Path> selectedPaths = uiState.getSelectedPaths();
        if ( ( selectedPaths == null ) || ( selectedPaths.size() == 0 ) )
        {
            JOptionPane.showMessageDialog( mappanel, TPStrings.get( "ERROR_NOPATHSSELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
        else if ( selectedPaths.size() > 1 )
        {
            JOptionPane.showMessageDialog( mappanel, TPStrings.get( "ERROR_MULTIPLE_PATHS_SELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
        else
        {
            // One dialog is kept and reused so onPathSelected can update it while it stays open.
            if ( pathinfodialog == null )
            {
                pathinfodialog = new PathInfoDialog( mainwnd );
            }
            pathinfodialog.setPathInfo( selectedPaths.get( 0 ) );
            pathinfodialog.pack();
            // Non-modal, so the user can keep selecting paths on the map while it is shown.
            pathinfodialog.setModal( false );
            pathinfodialog.setVisible( true );
        }
    }

    public void onAdminCopyPathID( ActionEvent event, String param, String uuid )
    {
        List<Path> selectedPaths = uiState.getSelectedPaths();
        if ( ( selectedPaths == null ) || ( selectedPaths.size() == 0 ) )
        {
            JOptionPane.showMessageDialog( mappanel, TPStrings.get( "ERROR_NOPATHSSELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
        else
        {
            // Ids are joined with ", ", e.g. "12, 34", before being copied to the clipboard.
            String WegeIDs = "";
            for ( Path path : selectedPaths )
            {
                if ( WegeIDs.length() > 0 )
                {
                    WegeIDs += ", ";
                }
                WegeIDs += path.getId();

                if ( path.getId() == 369400 )
                {
                    path.dump();
                }
            }
            Toolkit.getDefaultToolkit()
                .getSystemClipboard()
                .setContents( new StringSelection( WegeIDs ),
                    null );
        }
    }

    public void onAdminCopyLandmarkID( ActionEvent event, String param, String uuid )
    {
        Landmark current = currentTour.getCurrentday()
            .getCurrentLandmark();
        if ( current == null )
        {
            JOptionPane.showMessageDialog( mappanel, TPStrings.get( "ERROR_NO_LANDMARK_SELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ), JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
        else
        {
            Toolkit.getDefaultToolkit()
                .getSystemClipboard()
                .setContents( new StringSelection( ( "" + current.getId() ) ),
                    null );
        }
    }

    public void onProcessUnconnectedLandmarks( ActionEvent event, String param, String uuid )
    {
        // markedPathColor is static, so the orange applies to every DrawSettings instance, not
        // just this one.
        uiState.drawsettings.setMarkPathMode( 1 );
        DrawSettings.markedPathColor = Color.ORANGE;

        // Requires a DBDataSource; any other data source throws ClassCastException here.
        ProcessUnconnectedLandmarksDialog dialog = new ProcessUnconnectedLandmarksDialog( this,
            mainwnd,
            ( (DBDataSource)datasource ).con );
        dialog.setVisible( true );

    }

    /**
     * Shows the first selected path in the info dialog, but only once that dialog has been
     * created.
     */
    public void onPathSelected()
    {
        List<Path> selectedPaths = uiState.getSelectedPaths();
        if ( ( selectedPaths == null ) || ( selectedPaths.size() == 0 ) )
        {
            return;
        }

        if ( null == pathinfodialog )
        {
            return;
        }

        pathinfodialog.setPathInfo( selectedPaths.get( 0 ) );
    }

    public void onAdminGenerateSnippets( ActionEvent event, String param, String uuid )
    {
        File outputdir = getOutputDirectory( TPStrings.get( "MSG_SELECT_OUTPUTDIR" ),
            null );
        if ( outputdir == null )
        {
            return;
        }

        String rootdir = outputdir.getAbsolutePath();
        // Ensures a trailing separator so the subdirectory names below can be appended directly.
        if ( !rootdir.endsWith( "" + File.separatorChar ) )
        {
            rootdir += File.separatorChar;
        }

        String dir;
        File testfile;

        // mkdir creates one level only, so each parent ("include", then "include/html") must be
        // created before its child.
        dir = rootdir + "img";
        testfile = new File( dir );
        if ( !testfile.exists() )
        {
            testfile.mkdir();
        }

        dir = rootdir + "include";
        testfile = new File( dir );
        if ( !testfile.exists() )
        {
            testfile.mkdir();
        }

        dir = rootdir + "include" + File.separatorChar + "html";
        testfile = new File( dir );
        if ( !testfile.exists() )
        {
            testfile.mkdir();
        }

        dir = rootdir + "qdtp";
        testfile = new File( dir );
        if ( !testfile.exists() )
        {
            testfile.mkdir();
        }

        // All regions are loaded before handing the map list to the tool, so snippets cover every
        // region.
        onMapLoadAll( null, null, null );
        ElbelioTool.maplist = TourenplanerEngine.getLoadedMaps();

        // The same array is refilled for each tool run; both entries are overwritten every time.
        String[] args = new String[2];

        dir = rootdir + "include" + File.separatorChar + "html" + File.separatorChar + "hotelnachbarn";
        testfile = new File( dir );
        if ( !testfile.exists() )
        {
            testfile.mkdir();
        }
        args[0] = "-outdir:" + dir;
        args[1] = "-type:hotelneighbour";
        ElbelioTool.main( args );

        dir = rootdir + "img" + File.separatorChar + "hotellage";
        testfile = new File( dir );
        if ( !testfile.exists() )
        {
            testfile.mkdir();
        }
        args[0] = "-outdir:" + dir;
        args[1] = "-type:hotellocationmap";
        ElbelioTool.main( args );

        dir = rootdir + "img" + File.separatorChar + "hoteldetail";
        testfile = new File( dir );
        if ( !testfile.exists() )
        {
            testfile.mkdir();
        }
        args[0] = "-outdir:" + dir;
        args[1] = "-type:hoteldetailmap";
        ElbelioTool.main( args );
    }

    public void onAdminFindDuplicateWaypoints( ActionEvent event, String param, String uuid )
    {
        // Like the other admin actions on the database, this needs a DBDataSource as the data
        // source.
        TourenplanerEngine.getLoadedMaps().findDuplicateWaypoint( ( (DBDataSource)datasource ).con );
    }

    public void onAdminReplaceLandmarks( ActionEvent event, String param, String uuid )
    {
        LandmarkReplacementDialog dialog = new LandmarkReplacementDialog(app,
            mainwnd,
            ( (DBDataSource)datasource ).con,
            0 );
        dialog.setTitle( TPStrings.get( "COMMON_MSGBOX_TITLE" ) );
        dialog.setResizable( false );
        dialog.setModal( true );
        dialog.pack();
        dialog.setVisible( true );

    }

	/**
	 * Applet that also acts as the ActionListener for menu commands; handlers share the signature
	 * (event, param, uuid), and param carries a command argument such as a day index or country.
	 */
	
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
		if (sSplitKey != null && sSplitKey.length() > 0) {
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
	private int intFromStringArg(String param, int defaultValue) {
		int iDay = defaultValue;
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

	/**
	 * Applet holding the current tour. Each export handler takes the same (event, param, uuid)
	 * arguments. It checks the tour or day, asks for a target file, writes it, and reports any failure
	 * in a message box.
	 */

	// save profile as PDF:
	public void onTourSaveProfileAsPDF(java.awt.event.ActionEvent event, String param, String uuid)
	{
		if (currentTour.isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_TOUR"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		getTourInfo();

		// pre-fill default filename in file chooser
		boolean bHabeFile=false;

		String filename="";
		if (currentTour.getCurrentfilename()!=null)
			filename=OtherUtils.removeFileExtension(currentTour.getCurrentfilename())+"_Profil.pdf";

		// start in the last save path
		File startdir=new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
		// Repeats the chooser until a writable file name is settled. The only other way out is
		// cancelling the chooser, which returns without saving.
		do
		{
			File filestart=new File(filename);
			javax.swing.JFileChooser fc=new javax.swing.JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			// If the stored directory no longer exists, the chooser keeps its default directory.
			if (startdir.exists()) fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".pdf", "PDF-Dateien (*.pdf)"));

			int state=fc.showSaveDialog(mainwnd);
			// Cancel, close and error all return without saving.
			if (state!=JFileChooser.APPROVE_OPTION) return;

			File file=fc.getSelectedFile();
			filename=file.getAbsolutePath();
			// The directory is stored on every approval, even if the overwrite question is then
			// declined. startdir is computed once before the loop, so a reopened chooser starts
			// from the preselected file, not from this stored path.
			UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());

			// append the extension unless the name already ends in a short one
			int idxExtension=filename.lastIndexOf('.');
			// lastIndexOf gives -1 when there is no dot, so a name without a dot gets ".pdf"
			// appended. A name keeps its form when its last dot is within the final five
			// characters. For example, "/x/tour" (length 7, no dot) becomes "/x/tour.pdf", while
			// "/x/tour.pdf" (dot at 6, 6 < 6 is false) and "/x/a.txt" are kept as they are. A dot
			// in a directory name, as in "/a.b/tour", is far from the end, so the extension is
			// still appended.
			if (idxExtension<filename.length()-5)
			{
				filename=filename+".pdf";
				file=new File(filename);
			}

			if (file.exists()==true)
			{
				int rc=javax.swing.JOptionPane.showOptionDialog(mappanel,
						TPStrings.get("QUESTION_REPLACEFILE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.YES_NO_OPTION,
						javax.swing.JOptionPane.QUESTION_MESSAGE,
						getImageIcon("help2_48.png"),
						null,
						null);
				// Answering no or closing the question (CLOSED_OPTION, -1)
				// leaves bHabeFile false, so the chooser reopens with the chosen path preselected.
				if (rc==javax.swing.JOptionPane.YES_OPTION) bHabeFile=true;
				else bHabeFile=false;
			}
			else
			{
				if (file.isDirectory()==true)
				{
					// bHabeFile stays false here, so the loop reopens the chooser instead of
					// writing.
					javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				}
				else
					bHabeFile=true;
			}
		}
		while (bHabeFile==false);

		if (bHabeFile==true)
		{
			// SAVE
			try
			{
				// Passes null as the day, while the day variant passes the selected day. The same
				// save routine therefore covers the whole tour.
				currentTour.saveProfileToPDF(filename, currentTour, null);

				startPdfViewer(filename);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_SAVING_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
			}
		}
	}

	// save profile of day as PDF:
	public void onDaySaveProfileAsPDF(java.awt.event.ActionEvent event, String param, String uuid)
	{
		// cannot save day profile when tour is empty
		if (currentTour.isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_TOUR"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		// determine day which is to be printed
		int iDay=intFromStringArg(param, 0);

		// The day is looked up only after the tour has been found non-empty. Its own item list is
		// then checked, because a non-empty tour can still contain an empty day.
		Day day=currentTour.getDay(iDay);

		// the selected day may be empty
		if (day.getTourItems().isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_DAY"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		getTourInfo();

		// pre-fill default filename in file chooser
		boolean bHabeFile=false;

		String filename="";
		if (currentTour.getCurrentfilename()!=null)
			filename=OtherUtils.removeFileExtension(currentTour.getCurrentfilename())+"_Profil_"+(iDay+1)+".pdf";

		// start in the last save path
		File startdir=new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
		do
		{
			File filestart=new File(filename);
			javax.swing.JFileChooser fc=new javax.swing.JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			if (startdir.exists()==true) fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".pdf", "PDF-Dateien (*.pdf)"));

			int state=fc.showSaveDialog(mainwnd);
			if (state!=JFileChooser.APPROVE_OPTION) return;

			File file=fc.getSelectedFile();
			filename=file.getAbsolutePath();
			UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());

			// append the extension unless the name already ends in a short one
			int idxExtension=filename.lastIndexOf('.');
			if (idxExtension<filename.length()-5)
			{
				filename=filename+".pdf";
				file=new File(filename);
			}

			if (file.exists()==true)
			{
				int rc=javax.swing.JOptionPane.showOptionDialog(mappanel,
						TPStrings.get("QUESTION_REPLACEFILE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.YES_NO_OPTION,
						javax.swing.JOptionPane.QUESTION_MESSAGE,
						getImageIcon("help2_48.png"),
						null,
						null);
				if (rc==javax.swing.JOptionPane.YES_OPTION) bHabeFile=true;
				else bHabeFile=false;
			}
			else
			{
				if (file.isDirectory()==true)
				{
					javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				}
				else
					bHabeFile=true;
			}
		}
		while (bHabeFile==false);

		if (bHabeFile==true)
		{
			// SAVE
			try
			{
				currentTour.saveProfileToPDF(filename, currentTour, day);

				startPdfViewer(filename);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_SAVING_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
			}
		}
	}

	// save map as PDF:
	public void onTourSaveMapAsPDF(java.awt.event.ActionEvent event, String param, String uuid)
	{
		if (currentTour.isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_TOUR"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		getTourInfo();

		// pre-fill default filename in file chooser
		boolean bHabeFile=false;

		String filename="";
		if (currentTour.getCurrentfilename()!=null)
			filename=OtherUtils.removeFileExtension(currentTour.getCurrentfilename())+"_Map.pdf";

		// start in the last save path
		File startdir=new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
		do
		{
			File filestart=new File(filename);
			javax.swing.JFileChooser fc=new javax.swing.JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			if (startdir.exists()==true) fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".pdf", "PDF-Dateien (*.pdf)"));

			int state=fc.showSaveDialog(mainwnd);
			if (state!=JFileChooser.APPROVE_OPTION) return;

			File file=fc.getSelectedFile();
			filename=file.getAbsolutePath();
			UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());

			// append the extension unless the name already ends in a short one
			int idxExtension=filename.lastIndexOf('.');
			if (idxExtension<filename.length()-5)
			{
				filename=filename+".pdf";
				file=new File(filename);
			}

			if (file.exists()==true)
			{
				int rc=javax.swing.JOptionPane.showOptionDialog(mappanel,
						TPStrings.get("QUESTION_REPLACEFILE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.YES_NO_OPTION,
						javax.swing.JOptionPane.QUESTION_MESSAGE,
						getImageIcon("help2_48.png"),
						null,
						null);
				if (rc==javax.swing.JOptionPane.YES_OPTION) bHabeFile=true;
				else bHabeFile=false;
			}
			else
			{
				if (file.isDirectory()==true)
				{
					javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				}
				else
					bHabeFile=true;
			}
		}
		while (bHabeFile==false);

		if (bHabeFile==true)
		{
			// SAVE
			try
			{
				// The hourglass is shown only while the map is written. It is reset on success and
				// again in the catch block, so a failed save does not leave it set.
				mainwnd.setCursor(hourglassCursor);

				// The page orientation is stored as a long in the settings and narrowed to int for
				// the save call. Passing null as the day exports the whole tour.
				currentTour.saveMapToPDF(filename, currentTour, null, (int)UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.getLong());

				// The cursor is restored before the viewer is started, so the cursor does not stay
				// busy while the viewer launches.
				mainwnd.setCursor(defaultCursor);

				startPdfViewer(filename);
			}
			catch (Exception e)
			{
				mainwnd.setCursor(defaultCursor);
				e.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_SAVING_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
			}
		}
	}

	// save map of day as PDF:
	public void onDaySaveMapAsPDF(java.awt.event.ActionEvent event, String param, String uuid)
	{
		// cannot save day map when tour is empty
		if (currentTour.isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_TOUR"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		// determine day which is to be printed
		int iDay=intFromStringArg(param, 0);

		Day day=currentTour.getDay(iDay);

		// the selected day may be empty
		if (day.getTourItems().isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_DAY"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		getTourInfo();

        // The checks for an empty tour or day and the call to getTourInfo happen here, before the
        // file dialog. Callers of onDaySaveMapAsPDFactual must do the same first.
        onDaySaveMapAsPDFactual(iDay, day);
	}

    private void onDaySaveMapAsPDFDummy(Day day)
    {
        ExportUi.NotificationDialogTileLoadEnforcer enforcer = new ExportUi.NotificationDialogTileLoadEnforcer();
        BufferedImage imgMap = GMMapPanel.getImage(933, 1333, null, day, false, 0.5, null, false, false, enforcer);

        // show image
        javax.swing.JOptionPane.showMessageDialog(mainwnd, "rendered", TPStrings.get("COMMON_MSGBOX_TITLE"), javax.swing.JOptionPane.OK_OPTION, new ImageIcon(imgMap));
    }

    /**
     * Asks for a PDF target and writes the map of one day. It expects a non-empty day and its
     * zero-based index. The index only affects the default name: iDay 0 gives "<name>_Map_1.pdf".
     */
    public void onDaySaveMapAsPDFactual(int iDay, Day day)
    {
		// pre-fill default filename in file chooser
		boolean bHabeFile=false;

		String filename="";
		if (currentTour.getCurrentfilename()!=null)
			filename=OtherUtils.removeFileExtension(currentTour.getCurrentfilename())+"_Map_"+(iDay+1)+".pdf";

		// start in the last save path
		File startdir=new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
		do
		{
			File filestart=new File(filename);
			javax.swing.JFileChooser fc=new javax.swing.JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			if (startdir.exists()==true) fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".pdf", "PDF-Dateien (*.pdf)"));

			int state=fc.showSaveDialog(mainwnd);
			if (state!=JFileChooser.APPROVE_OPTION) return;

			File file=fc.getSelectedFile();
			filename=file.getAbsolutePath();
			UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());

			// append the extension unless the name already ends in a short one
			int idxExtension=filename.lastIndexOf('.');
			if (idxExtension<filename.length()-5)
			{
				filename=filename+".pdf";
				file=new File(filename);
			}

			if (file.exists()==true)
			{
				int rc=javax.swing.JOptionPane.showOptionDialog(mappanel,
						TPStrings.get("QUESTION_REPLACEFILE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.YES_NO_OPTION,
						javax.swing.JOptionPane.QUESTION_MESSAGE,
						getImageIcon("help2_48.png"),
						null,
						null);
				if (rc==javax.swing.JOptionPane.YES_OPTION) bHabeFile=true;
				else bHabeFile=false;
			}
			else
			{
				if (file.isDirectory()==true)
				{
					javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				}
				else
					bHabeFile=true;
			}
		}
		while (bHabeFile==false);

		if (bHabeFile==true)
		{
			// SAVE
			try
			{
				mainwnd.setCursor(hourglassCursor);

				// Uses the same page orientation setting as the whole-tour map export.
				currentTour.saveMapToPDF(filename, currentTour, day, (int)UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.getLong());

				mainwnd.setCursor(defaultCursor);

				startPdfViewer(filename);
			}
			catch (Exception e)
			{
				mainwnd.setCursor(defaultCursor);
				e.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_SAVING_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
			}
		}
    }

	// save map of day or tour as roadbook:
	public void onDaySaveMapAsRoadbookPDF(java.awt.event.ActionEvent event, String param, String uuid)
	{
		if (currentTour.isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_TOUR"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		// determine day which is to be printed (if existing)
		int iDay=intFromStringArg(param, -1);

		// Exactly one of dayToPrint and tourToPrint ends up non-null. The dialog and the save call
		// both rely on that to tell a day from the whole tour.
		Day dayToPrint=null;
		Tour tourToPrint=null;
		// if a day number is given, print only that day - else the whole tour
		if (iDay!=-1)
		{
			// cannot save day map when day is empty
			dayToPrint=currentTour.getDay(iDay);
			// A day counts as empty when it has no tour items. A tour can pass the isEmpty check
			// and still contain such a day.
			if (dayToPrint.getTourItems().size()<=0)
			{
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("MSG_EMPTY_DAY"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				return;
			}
		}
		else
		{
			tourToPrint=currentTour;
			if (tourToPrint.isEmpty()==true)
			{
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("MSG_EMPTY_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				return;
			}
		}

		getTourInfo();

		// show options for roadbook print!
        RoadbookMapOptionDialog sizedialog = new RoadbookMapOptionDialog(mainwnd, dayToPrint, tourToPrint);
        sizedialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        // The dialog starts from the split settings of whichever of the two was chosen.
        if (dayToPrint!=null)
            sizedialog.initFromDaySplitSettings(dayToPrint.getSplitSettings());
        else
            sizedialog.initFromDaySplitSettings(tourToPrint.getSplitSettings());
        sizedialog.setResizable(true);
        sizedialog.pack();
        sizedialog.center();
        sizedialog.setVisible(true);
		// Cancelling the options returns before any file dialog opens, so nothing is written and
		// the stored export directory stays unchanged.
		if (sizedialog.cancelled==true) return;

		// pre-fill default filename in file chooser
		boolean bHabeFile=false;

		String filename="";
		if (currentTour.getCurrentfilename()!=null)
		{
			filename=OtherUtils.removeFileExtension(currentTour.getCurrentfilename())+"_Map";
			// The day suffix is added only for a single day: iDay 4 gives "<name>_Map_5". The
			// whole tour has no suffix.
			if (dayToPrint!=null) filename=filename+"_"+(iDay+1);
			filename=filename+".png";
		}

		// start in the last save path
		File startdir=new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
		do
		{
			File filestart=new File(filename);
			javax.swing.JFileChooser fc=new javax.swing.JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			if (startdir.exists()==true) fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".png", "PNG-Dateien (*.png)"));

			int state=fc.showSaveDialog(mainwnd);
			// user cancelled?
			if (state!=JFileChooser.APPROVE_OPTION) return;

			File file=fc.getSelectedFile();
			filename=file.getAbsolutePath();
			UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());

			// append the extension unless the name already ends in a short one
			int idxExtension=filename.lastIndexOf('.');
			if (idxExtension<filename.length()-5)
			{
				filename=filename+".png";
				file=new File(filename);
			}

			if (file.exists()==true)
			{
				int rc=javax.swing.JOptionPane.showOptionDialog(mappanel,
						TPStrings.get("QUESTION_REPLACEFILE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.YES_NO_OPTION,
						javax.swing.JOptionPane.QUESTION_MESSAGE,
						getImageIcon("help2_48.png"),
						null,
						null);
				if (rc==javax.swing.JOptionPane.YES_OPTION) bHabeFile=true;
				else bHabeFile=false;
			}
			else
			{
				if (file.isDirectory()==true)
				{
					javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				}
				else
					bHabeFile=true;
			}
		}
		while (bHabeFile==false);

		if (bHabeFile==true)
		{
			// SAVE
			try
			{
				mainwnd.setCursor(hourglassCursor);

				// Page count, split lengths, size and orientation are all taken from the options
				// dialog as it was left when closed.
				currentTour.saveMapToRoadbookPDF(filename, tourToPrint, dayToPrint, sizedialog.countSplits, sizedialog.splitLengths, sizedialog.iWidth, sizedialog.iHeight, sizedialog.pageorientation);

				// No viewer is started after this export; only the cursor is restored.
				mainwnd.setCursor(defaultCursor);
			}
			catch (Exception e)
			{
				mainwnd.setCursor(defaultCursor);
				e.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_SAVING_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
			}
		}
	}

	// save map of day as PNG:
	public void onDaySaveMapAsPNG(java.awt.event.ActionEvent event, String param, String uuid)
	{
		if (currentTour.isEmpty()==true)
		{
			javax.swing.JOptionPane.showMessageDialog(mappanel,
					TPStrings.get("MSG_EMPTY_TOUR"),
					TPStrings.get("COMMON_MSGBOX_TITLE"),
					javax.swing.JOptionPane.OK_OPTION,
					getImageIcon("information2_48.png"));
			return;
		}

		// determine day which is to be printed (if existing)
		int iDay=intFromStringArg(param, -1);

		Day dayToPrint=null;
		Tour tourToPrint=null;
		// if a day number is given, print only that day - else the whole tour
		if (iDay!=-1)
		{
			// cannot save day map when day is empty
			dayToPrint=currentTour.getDay(iDay);
			if (dayToPrint.getTourItems().size()<=0)
			{
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("MSG_EMPTY_DAY"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				return;
			}
		}
		else
		{
			// check for empty tour
			tourToPrint=currentTour;
			if (tourToPrint.isEmpty()==true)
			{
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("MSG_EMPTY_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				return;
			}
		}

		// ask for size, retrieve via width/height
        ImageSizeDialog sizedialog = new ImageSizeDialog(mainwnd);
        sizedialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
		sizedialog.setResizable(true);
		sizedialog.pack();
		sizedialog.setVisible(true);
		if (sizedialog.isCancelled==true) return;

		// pre-fill default filename in file chooser
		boolean bHabeFile=false;

		String filename="";
		if (currentTour.getCurrentfilename()!=null)
		{
			// The default name carries no day suffix, so a single day and the whole tour both
			// suggest "<name>_Map.png".
			filename=OtherUtils.removeFileExtension(currentTour.getCurrentfilename())+"_Map.png";
		}

		// start in the last save path
		File startdir=new File(UserSettings.getInstance().key_PATH_EXPORTGPXDIR.get());
		do
		{
			File filestart=new File(filename);
			javax.swing.JFileChooser fc=new javax.swing.JFileChooser();
			fc.setSelectedFile(filestart);
			fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
			if (startdir.exists()==true) fc.setCurrentDirectory(startdir);
			fc.setFileFilter(OtherUtils.getFileFilter(".png", "PNG-Dateien (*.png)"));

			int state=fc.showSaveDialog(mainwnd);
			// user cancelled?
			if (state!=JFileChooser.APPROVE_OPTION) return;

			File file=fc.getSelectedFile();
			filename=file.getAbsolutePath();
			UserSettings.getInstance().key_PATH_EXPORTGPXDIR.set(file.getParent());

			// append the extension unless the name already ends in a short one
			int idxExtension=filename.lastIndexOf('.');
			if (idxExtension<filename.length()-5)
			{
				filename=filename+".png";
				file=new File(filename);
			}

			if (file.exists()==true)
			{
				int rc=javax.swing.JOptionPane.showOptionDialog(mappanel,
						TPStrings.get("QUESTION_REPLACEFILE"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.YES_NO_OPTION,
						javax.swing.JOptionPane.QUESTION_MESSAGE,
						getImageIcon("help2_48.png"),
						null,
						null);
				if (rc==javax.swing.JOptionPane.YES_OPTION) bHabeFile=true;
				else bHabeFile=false;
			}
			else
			{
				if (file.isDirectory()==true)
				{
					javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_DIRECTORY_ALREADY_EXISTS"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
				}
				else
					bHabeFile=true;
			}
		}
		while (bHabeFile==false);

		if (bHabeFile==true)
		{
			// SAVE
			try
			{
				mainwnd.setCursor(hourglassCursor);

				// The width and height come from the size dialog. Exactly one of tourToPrint and
				// dayToPrint is non-null.
				currentTour.saveMapToPNG(filename, tourToPrint, dayToPrint, sizedialog.iWidth, sizedialog.iHeight);

				mainwnd.setCursor(defaultCursor);

				// open the image in Google Earth
				startGoogleEarth(filename);
			}
			catch (Exception e)
			{
				mainwnd.setCursor(defaultCursor);
				e.printStackTrace();
				javax.swing.JOptionPane.showMessageDialog(mappanel,
						TPStrings.get("ERROR_SAVING_TOUR"),
						TPStrings.get("COMMON_MSGBOX_TITLE"),
						javax.swing.JOptionPane.OK_OPTION,
						getImageIcon("information2_48.png"));
			}
		}
	}

	/**
	 * Applet that is also the action listener. Menu handlers share the signature (event, param, uuid),
	 * where param carries the value to set and uuid identifies the menu item.
	 */

    public void onAdminSetHeightForAll(final ActionEvent event, final String param, final String uuid)
    {
        String root = UserSettings.getInstance().key_ADMIN_SRTMROOT.get();
        if(root == null || root.length() == 0)
        {
            JOptionPane.showMessageDialog(mappanel, "Kein Eintrag für admin.srtmroot!", TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }

        try
        {
            // The cast sits inside the try, so a non-DB data source only prints a stack trace
            // here.
            SRTMTool srtmtool = new SRTMTool(root, ((DBDataSource)datasource).con);
            srtmtool.updateOrte();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onAdminGenerateKML(final ActionEvent event, final String param, final String uuid)
    {
        String root = UserSettings.getInstance().key_ADMIN_GEFILES_ROOT.get();
        if(root == null || root.length() == 0)
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ADMIN_NOGEFILESROOT"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }
        try
        {
            KMLGenerate kmlgenerate = new KMLGenerate(root);
            kmlgenerate.generateAll();
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Fixed order: locations from the web into the database, then SRTM heights, then serialized
     * files, then KML. Each step checks its own setting and catches its own exceptions, so a
     * failed step shows a message or prints a trace and the next one still runs.
     */
    public void onAdminGenerateAllFiles(final ActionEvent event, final String param, final String uuid)
    {
        this.onAdminLoadLocations(event, param, null);
        this.onAdminSetHeightForAll(event, param, null);
        this.onAdminGenerateSerFiles(event, param, null);
        this.onAdminGenerateKML(event, param, null);
    }

    public void onAdminGenerateSerFiles(ActionEvent event, String param, String uuid)
    {
        String root = UserSettings.getInstance().key_ADMIN_SERIALIZEROOT.get();
        if(root == null || root.length() == 0)
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ADMIN_NOSERIALIZEROOT"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }

        mainwnd.setSize(1211, 940);
        // Serialization is refused while user landmarks are loaded. This check runs after the
        // resize above, so the window is resized even when it aborts.
        if(TourenplanerEngine.getLoadedMaps().hasUserLandmarks())
        {
            JOptionPane.showMessageDialog(mappanel, TPStrings.get("ADMIN_CONTAINS_USERLANDMARKS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            return;
        }

        // Two passes follow, each reset, load all, serialize. DATAFILE_VERSION is set before each
        // reload and the same number is passed to serialize, so the two always agree (5, then 6).
        // Only the version 5 pass zooms to country "D" before writing. The final reset leaves the
        // map empty and DATAFILE_VERSION at 6.
        this.onMapReset(null, null, null);
        DATAFILE_VERSION = 5;
        this.onMapLoadAll(null, null, null);
        this.onZoomCountry(null, "D", null);
        TourenplanerEngine.getInstance().serialize(root, true, 5);

        this.onMapReset(null, null, null);
        DATAFILE_VERSION = 6;
        this.onMapLoadAll(null, null, null);
        TourenplanerEngine.getInstance().serialize(root, true, 6);
        this.onMapReset(null, null, null);
    }

    public void onAdminHoehenmeterCheck(ActionEvent event, String param, String uuid)
    {
        currentTour.dumpHoehenmeterCheck("C:\\Temp\\Check");
    }

    public void onAdminLoadLocations(ActionEvent event, String param, String uuid)
    {
        // Silently does nothing unless the data source is a DBDataSource.
        if(!(datasource instanceof de.elbelio.tourenplaner.client.data.DBDataSource)) return;
        DBDataSource dbdatasource = (DBDataSource) datasource;

        // pass IDs that are not reported as incomplete
        HashSet<String> hsIgnoreImcomplete = new HashSet<String>();

        hsIgnoreImcomplete.add("53");
        hsIgnoreImcomplete.add("88");
        hsIgnoreImcomplete.add("97");
        hsIgnoreImcomplete.add("177");
        hsIgnoreImcomplete.add("196");
        hsIgnoreImcomplete.add("211");
        hsIgnoreImcomplete.add("545");
        hsIgnoreImcomplete.add("546");
        hsIgnoreImcomplete.add("752");
        hsIgnoreImcomplete.add("757");

        HashSet<String> hsIncompletePaesse = new HashSet<String>();
        HashSet<String> hsAllePaesse = new HashSet<String>();
        try
        {
            Statement stmt = dbdatasource.con.createStatement();
            // Collects passes that lack longitude, latitude or height. IDs above 1000000 and IDs
            // in the ignore set are skipped. The result is handed to setUpdatePass for every
            // "Pass" entry below.
            ResultSet rset = stmt.executeQuery("SELECT PassID, Passname from Paesse where Longitude is NULL OR Latitude IS NULL Or Hoehe IS NULL");
			while(rset.next()) 
			{
                int id = rset.getInt(1);
                if(id > 1000000) continue;
                // The ID is turned into its decimal string so it can match the string entries of
                // the ignore set, e.g. 53 becomes "53".
                String sID = ""+id;
                if(hsIgnoreImcomplete.contains(sID)) continue;
                String sName = rset.getString(2);
                hsIncompletePaesse.add(sID);
                LOG.debug("Incomplete: {} - {}", sID, sName);
			}
 			rset.close();
            stmt.close();
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        // The three try blocks are independent. If a query fails, its set stays partial or empty
        // and the web sync below still runs with it.
        try
        {
            Statement stmt = dbdatasource.con.createStatement();
            ResultSet rset = stmt.executeQuery("SELECT PassID from Paesse");
			while(rset.next()) 
			{
                String s = rset.getString(1);
                hsAllePaesse.add(s);

			}
 			rset.close();
            stmt.close();
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            URL datasheeturl = new URL("http://locations.example/webinclude/php/locations.php");
            InputStream in = datasheeturl.openStream();
            SAXBuilder parser = new SAXBuilder();
            // no external entities or DTDs from the downloaded document
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = parser.build(in);
            Element root = doc.getRootElement();
            List<Element> children = root.getChildren();

            for(Element child : children)
            {
                String childname = child.getName();
                // Only "qd-location" children are processed; any other element name is logged and
                // skipped.
                if(!"qd-location".equals(childname))
                {
                    LOG.debug(childname);
                    continue;
                }

                String name = null;
                String type = null;
                String LocationID = null;
                String tpid = null;
                String hoehe = null;
                String latitude = null;
                String longitude = null;
                String ImOrtName = null;
                String href = null;

                // Attributes missing from an element stay null and are passed on as null. Unknown
                // attribute names are ignored.
                for(Attribute att : child.getAttributes())
                {
                    String attname = att.getName();
                    if("name".equals(attname))
                    {
                        name = att.getValue();
                    }
                    else if("type".equals(attname))
                    {
                        type = att.getValue();
                    }
                    else if("LocationID".equals(attname))
                    {
                        LocationID = att.getValue();
                    }
                    else if("tp-id".equals(attname))
                    {
                        tpid = att.getValue();
                    }
                    else if("hoehe".equals(attname))
                    {
                        hoehe = att.getValue();
                    }
                    else if("lon".equals(attname))
                    {
                        longitude = att.getValue();
                    }
                    else if("lat".equals(attname))
                    {
                        latitude = att.getValue();
                    }
                    else if("ImOrtName".equals(attname))
                    {
                        ImOrtName = att.getValue();
                    }
                    else if("href".equals(attname))
                    {
                        href = att.getValue();
                    }
                }
                // "Distrikt", "Region" and "Unterregion" all go to setUpdateRegion, with the type
                // passed along to tell them apart. Any other or missing type is only logged.
                if("Ort".equals(type))
                {
                    dbdatasource.setLocationReference(type, name, tpid, LocationID);
                }
                else if("Pass".equals(type))
                {
                    dbdatasource.setUpdatePass(name, LocationID, hoehe, longitude, latitude, hsIncompletePaesse);
                }
                else if("Distrikt".equals(type))
                {
                    dbdatasource.setUpdateRegion(type, name, tpid, LocationID);
                }
                else if("Region".equals(type))
                {
                    dbdatasource.setUpdateRegion(type, name, tpid, LocationID);
                }
                else if("Unterregion".equals(type))
                {
                    dbdatasource.setUpdateRegion(type, name, tpid, LocationID);
                }
                else if("Hotel".equals(type))
                {
                    dbdatasource.setUpdateHotel(type, name, tpid, LocationID, longitude, latitude, ImOrtName, href);
                }
                else
                {
                    LOG.debug(type);
                }
            }
            in.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        LOG.debug("====================== Locations abgeglichen!");
    }

    public void onAdminImportFeedback(ActionEvent event, String param, String uuid)
    {
        boolean bHabeFile = false;
        String sStartDir = UserSettings.getInstance().key_ADMIN_FEEDBACK_ROOT.get();
        if(sStartDir == null || sStartDir.length() == 0)
        {
            sStartDir = "C:\\QD\\Daten\\90 Feedback";
        }
        File startdir = new File(sStartDir);
        String filename;

        // Loops until a file is accepted. Cancelling returns without importing and without saving
        // the directory. A missing file gives a yes/no prompt: yes accepts the path anyway, no
        // reopens the chooser. The chooser reopens at the first start directory, because startdir
        // is not reassigned inside the loop.
        do
        {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if(startdir.exists())
            {
                fc.setCurrentDirectory(startdir);
            }
            fc.setFileFilter(OtherUtils.getFileFilter(".txt", "TXT files (*.txt)"));

            int state = fc.showOpenDialog( mainwnd );
            if(state != JFileChooser.APPROVE_OPTION)
            {
                return;
            }

            File file = fc.getSelectedFile();
            filename = file.getAbsolutePath();
            sStartDir = file.getParent();

            if(!file.exists() || file.isDirectory())
            {
                int rc = JOptionPane.showOptionDialog(mappanel, TPStrings.get("ERROR_FILENOTFOUND"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), null, null);
                if(rc == JOptionPane.YES_OPTION) bHabeFile = true;
            }
            else
            {
                bHabeFile = true;
            }
        }
        while(!bHabeFile);

        // Always true here, since the loop only exits with bHabeFile set.
        if(bHabeFile)
        {
            // The parent directory of the chosen file is stored before the import, so it is kept
            // even when the import fails.
            UserSettings.getInstance().key_ADMIN_FEEDBACK_ROOT.set(sStartDir);
            if(!FeedbackImport.doImport(filename, ((DBDataSource)datasource).con))
            {
                JOptionPane.showMessageDialog(mappanel, TPStrings.get("ADMIN_ERROR_FEEDBACKIMPORT"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
            }
        }
    }

    public void onAdminEditFeedback(ActionEvent event, String param, String uuid)
    {
        // The filter value is passed with its single quotes, as "'N'".
        FeedbackImportDialog importdialog = new FeedbackImportDialog(this, mainwnd, ((DBDataSource)datasource).con, "'N'");
        importdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
        importdialog.setResizable(true);
        importdialog.setModal(false);
        importdialog.pack();
        importdialog.setVisible(true);
     }

    public void onAdminShowOrtsSize(ActionEvent event, String param, String uuid)
    {
        // Toggles the flag, then syncs the menu checkbox identified by uuid to the new value.
        uiState.drawsettings.setShowOrtSize(!uiState.drawsettings.getShowOrtSize());
        updateCheckBoxMenuStatus(uuid, uiState.drawsettings.getShowOrtSize());
        repaintActivePanel();
    }

    /**
     * Dispatches on funktionkeymode. "NONE" and any other value do nothing.
     */
    public void onFeedbackFKeyPressed(ActionEvent event, String param, String uuid)
    {
        if(funktionkeymode.equals("ORT"))
        {
            onFeedbackSetOrtsSize(event, param, uuid);
        }
        else
        if(funktionkeymode.equals("PATHSTATE"))
        {
            onFeedbackSetPathState(event, param, uuid);
        }
    }

    public void onFeedbackSetOrtsSize(ActionEvent event, String param, String uuid)
    {
        // Feedback edits require approval, a login, the map tab selected and a current landmark
        // with ID of at least 2000000. Each failed check returns without a message.
        if(!testFeedbackApproval()) return;
        if(!testLogin()) return;
        Component selectedpane = tabbedPane.getSelectedComponent();
        if(selectedpane != mappanel) return;

        Landmark mark = currentTour.getCurrentday().getCurrentLandmark();
        if(mark == null || mark.getId() < 2000000) return;

        // param must be an integer string, otherwise parseInt throws NumberFormatException. The
        // landmark in memory changes only after the data source reports success.
        boolean rc = setLandmarkSize(mark.getId(), Integer.parseInt(param));
        if(rc)
        {
            mark.setSize(Integer.parseInt(param));
        }
        repaintActivePanel();
    }

    public void onFeedbackSetOrtsHoehe(ActionEvent event, String param, String uuid)
    {
        if(!testFeedbackApproval()) return;
        if(!testLogin()) return;
        Component selectedpane = tabbedPane.getSelectedComponent();
        if(selectedpane != mappanel) return;

        Landmark mark = currentTour.getCurrentday().getCurrentLandmark();
        if(mark == null || mark.getId() < 2000000) return;

        FeedbackDialog dialog = new FeedbackDialog(mainwnd, "ORT", "ORTHOEHE", mark);
        dialog.pack();
        dialog.setModal(true);
        dialog.setVisible(true);
        if(dialog.bOK)
        {
            // newVal is truncated to int by the cast.
            int newHeight = (int)dialog.newVal;
            String comment = dialog.sComment;
            boolean rc = setLandmarkHeight(mark.getId(), newHeight, comment);
            if(rc) mark.setAltitude(newHeight);
            repaintActivePanel();
        }
    }

    public void onFeedbackSetOrtsName(ActionEvent event, String param, String uuid)
    {
        if(!testFeedbackApproval()) return;
        if(!testLogin()) return;
        Component selectedpane = tabbedPane.getSelectedComponent();
        if(selectedpane != mappanel) return;
        String newName = "Test";
        String comment = "";

        Landmark mark = currentTour.getCurrentday().getCurrentLandmark();
        if(mark == null || mark.getId() < 2000000) return;
        boolean rc = setLandmarkName(mark.getId(), newName, comment);
        if(rc)
        {
            mark.setName(newName);
        }
        repaintActivePanel();
    }

    public void onFeedbackSetPathState(ActionEvent event, String param, String uuid)
    {
        if(!testFeedbackApproval()) return;
        if(!testLogin()) return;

        // A null selection does nothing and skips the repaint. Each path is written separately, so
        // some may change while others fail. With an empty list, param is never parsed.
        List<Path> selectedPaths = uiState.getSelectedPaths();
        if(selectedPaths != null)
        {
            for (Path path : selectedPaths)
            {
                int intParam = Integer.parseInt(param);
                if(datasource.setPathState(path.getId(), intParam))
                {
                    path.setState(intParam);
                }
            }
            repaintActivePanel();
        }
    }

    public void onFeedbackPathSetFerry(ActionEvent event, String param, String uuid)
    {
        if(!testFeedbackApproval()) return;
        if(!testLogin()) return;
        Component selectedpane = tabbedPane.getSelectedComponent();
        if(selectedpane != mappanel) return;
        Path2 selectedpath = null;

        List<Path> paths = uiState.getSelectedPaths();

        // Exactly one selected path is required. Zero or several show a warning and end at the
        // null check below. The single path is cast to Path2.
        if(paths.size() == 0)
        {
            JOptionPane.showMessageDialog(mappanel,
                TPStrings.get("ERROR_NOPATHSSELECTED"),
                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        }
        else
        if(paths.size() != 1)
        {
            JOptionPane.showMessageDialog(mappanel,
                TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        }
        else
        {
            selectedpath = (Path2)paths.get(0);
        }

        if(selectedpath == null) return;
        boolean rc = datasource.setPathFerry(selectedpath.getId(), Integer.parseInt(param));
        if(rc)
        {
            // The parsed value is narrowed to short for the path object.
            selectedpath.setFerry((short)Integer.parseInt(param));
        }
        repaintActivePanel();
    }

    public void onFeedbackSetOneway(ActionEvent event, String param, String uuid)
    {
        if(!testFeedbackApproval()) return;
        if(!testLogin()) return;
        // Unlike the other path handlers, this one does not require the map tab and does not
        // repaint.
        Path2 selectedpath = null;

        List<Path> paths = uiState.getSelectedPaths();

        if(paths.size() == 0)
        {
            JOptionPane.showMessageDialog(mappanel,
                TPStrings.get("ERROR_NOPATHSSELECTED"),
                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        }
        else
        if(paths.size() != 1)
        {
            JOptionPane.showMessageDialog(mappanel,
                TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        }
        else
        {
            selectedpath = (Path2)paths.get(0);
        }

        if(selectedpath == null) return;
        // text display flag switched by handleTextDisplayCrossings()
        boolean adaptTextDisplayModeNecessary = (uiState.drawsettings.getTextDisplayMode() & 0x100) == 0;

        if(adaptTextDisplayModeNecessary) handleTextDisplayCrossings();

        short oldOneWay = selectedpath.getOneWay();
        OneWaySelectDialog dialog = new OneWaySelectDialog(getApplicationInstance(), selectedpath);
        dialog.pack();
        dialog.center();
        dialog.setVisible(true);
        // The database is written only when the dialog is confirmed and the value differs. The
        // path object is changed only if the data source reports success.
        if(dialog.bOK && oldOneWay != dialog.newVal)
        {
            boolean rc = datasource.setPathOneWay(selectedpath.getId(), dialog.newVal);
            if(rc)
            {
                selectedpath.setOneWay(dialog.newVal);
            }
        }
        if(adaptTextDisplayModeNecessary) handleTextDisplayCrossings();
    }

    public void onFeedbackPathSetForbidden(ActionEvent event, String param, String uuid)
    {
        if(!testFeedbackApproval()) return;
        if(!testLogin()) return;
        Component selectedpane = tabbedPane.getSelectedComponent();
        if(selectedpane != mappanel) return;
        Path2 selectedpath = null;

        List<Path> paths = uiState.getSelectedPaths();

        if(paths.size() == 0)
        {
            JOptionPane.showMessageDialog(mappanel,
                TPStrings.get("ERROR_NOPATHSSELECTED"),
                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        }
        else
        if(paths.size() != 1)
        {
            JOptionPane.showMessageDialog(mappanel,
                TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        }
        else
        {
            selectedpath = (Path2)paths.get(0);
        }

        if(selectedpath == null) return;

        boolean rc = datasource.setPathForbidden(selectedpath.getId(), Integer.parseInt(param));
        if(rc)
        {
            selectedpath.setForbidden((short)Integer.parseInt(param));
        }
        repaintActivePanel();
    }

    public void onFeedbackExcludeFromRouting(ActionEvent event, String param, String uuid)
    {
        if(!testFeedbackApproval()) return;
        if(!testLogin()) return;
        Component selectedpane = tabbedPane.getSelectedComponent();
        if(selectedpane != mappanel) return;
        Path2 selectedpath = null;

        List<Path> paths = uiState.getSelectedPaths();

        if(paths.size() == 0)
        {
            JOptionPane.showMessageDialog(mappanel,
                TPStrings.get("ERROR_NOPATHSSELECTED"),
                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        }
        else
        if(paths.size() != 1)
        {
            JOptionPane.showMessageDialog(mappanel,
                TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"),
                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
        }
        else
        {
            selectedpath = (Path2)paths.get(0);
        }

        if(selectedpath == null) return;

        boolean rc = datasource.setPathExcludeFromRouting(selectedpath.getId(), Integer.parseInt(param));
        if(rc)
        {
            // The raw param string is stored under the key "EXRT" only after the data source
            // reports success.
            selectedpath.addAdditionalData("EXRT", param);
        }
        repaintActivePanel();
    }

	@SuppressWarnings("serial")



	/**
	 * Reports that a path should have been split at a landmark. This needs consent, a login, the
	 * map tab active, exactly one selected path and a current landmark.
	 */
	public void onFeedbackPathNotSplit(ActionEvent event, String param, String uuid)
	{
        if (!testFeedbackApproval()) return;
        
		if (!testLogin()) return;
		
		Component selectedpane = tabbedPane.getSelectedComponent();
        
        // Ignored without a message when any tab other than the map is showing.
        if (selectedpane != mappanel) return;
        
        Path selectedpath = null;
        Landmark selectedItem = currentTour.getCurrentday().getCurrentLandmark();
        List<Path> paths = uiState.getSelectedPaths();
        
        if (paths.size() == 0)
		{
			JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
		else if (paths.size() != 1)
		{
			JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
		}
		else
		{
			selectedpath = paths.get(0);			
		}
        
        // Checked even when the path selection already failed, so one call can show two warnings
        // in a row.
        if (selectedItem == null)
    	{
    		JOptionPane.showMessageDialog(this.mappanel, TPStrings.get("ERROR_NO_LANDMARK_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));			
    	}
        if (selectedpath != null && selectedItem != null)
        {
         	FeedbackInfo info = new FeedbackInfo("PFAD", "PATHNOTSPLIT", selectedpath.getId(), String.valueOf(selectedItem.getId()));
         	
         	// The feedback is always sent through FileDataSource, whatever data source is active.
         	if (!FileDataSource.sendFeedback(info))
         	{
			    JOptionPane.showMessageDialog(TourenplanerApp.getApplicationInstance().getMappanel(), TPStrings.get("ERROR_SENDFEEDBACK"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
         	}
         	return;
        }
	}
	
	public boolean isDBDataSource()
	{
		return datasource instanceof DBDataSource;
	}
	
	public TourenplanerDataSource getDataSource()
	{
		return datasource;
	}	
	
	public HashMap<String, String> getAuthorNames()
	{		
		return datasource.getAuthorNames();
	}
	
	public boolean setLandmarkSize(long id, int size)
	{		
		return datasource.setLandmarkSize(id, size);
	}
	

	/**
	 * Set the height for the landmark with the given id.
	 * 
	 * @param id the landmark id.
	 * @param height the height to set.
	 * @param comment a comment passed to the data source.
	 * @return true/false if successful/not successful.
	 */
	public boolean setLandmarkHeight(long id, int height, String comment)
	{		
		return datasource.setLandmarkHeight(id, height, comment);
	}
	
	
	/**
	 * Set a new name for the landmark with the given id.
	 * 
	 * @param id the landmark id.
	 * @param newName the new name to set.
	 * @param comment a comment passed to the data source.
	 * @return true/false if successful/not successful.
	 */
	public boolean setLandmarkName(long id, String newName, String comment)
	{		
		return datasource.setLandmarkName(id, newName, comment);
	}


	public boolean setPathState(long id, int state)
	{		
		return datasource.setPathState(id, state);
	}
	
	public boolean setPathFerry(long id, int state)
	{		
		return datasource.setPathFerry(id, state);
	}

	public boolean setPathForbidden(long id, int state)
	{		
		return datasource.setPathForbidden(id, state);
	}

	public boolean setPathExcludeFromRouting(long id, int state)
	{
	    return datasource.setPathExcludeFromRouting(id, state);
	}
	
	public boolean setPathOneway(long id, int state)
	{		
		return datasource.setPathOneWay(id, state);
	}
	
	public void saveFeedbackInfo(FeedbackInfo fbinfo)
	{
		datasource.saveFeedbackInfo(fbinfo);
	}
	
	/**
	 * param must be a decimal integer, or parseInt throws NumberFormatException. The landmark in
	 * memory changes only after the data source accepted the value, but the panel is repainted
	 * either way.
	 */
	public void onAdminSetPassSize(ActionEvent event, String param, String uuid)
	{
        Component selectedpane = tabbedPane.getSelectedComponent();
        boolean rc;
        
        if (selectedpane != mappanel) return;
        
        Landmark mark = currentTour.getCurrentday().getCurrentLandmark();
        
        if (mark != null)
        {
            rc = datasource.setLandmarkSize(mark.getId(), Integer.parseInt(param));
            
            if (rc) mark.setSize(Integer.parseInt(param)); 
            
            repaintActivePanel();
        } 
	}


	/**
	 * Each path is updated on its own. A rejected path keeps its old priority while the others
	 * change, and no error is shown.
	 */
	public void onAdminSetPathPriority(ActionEvent event, String param, String uuid)
	{
        Component selectedpane = tabbedPane.getSelectedComponent();
        boolean rc;
        
        if (selectedpane != mappanel) return;

        List<Path> paths = uiState.getSelectedPaths();

        if (paths != null)
        {
        	for(Path path : paths)
        	{
	            rc = datasource.setPathPriority(path.getId(), Integer.parseInt(param));
	            if (rc)
	            {
	            	path.setPriority(Integer.parseInt(param));            
	            }
        	}
            repaintActivePanel();
        } 
	}
		
	/**
	 * Returns false at once for a null user name or password, with no message. A connection error
	 * leaves any previous session untouched.
	 */
	public boolean logIn(String username, String password, boolean storeCookie)
	{
	    if (username == null || password == null) return false;
	    
   		FeedbackClient.LoginData userId = null;
				
		try
		{
			userId = feedbackClient.checkAccountBlocking(username, password);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		    JOptionPane.showMessageDialog(app.mappanel, TPStrings.get("ERROR_FEEDBACK_CONNECTION"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
		    return false;
		}
		
		if(userId != null)
		{	        
			// The menu and title are rebuilt only when no user object existed before. Renewing an
			// expired session replaces the login data but keeps the menu as it is.
			boolean updated = elbelioUser == null;
			elbelioUser = userId;      
	
			if (storeCookie) {
			    feedbackClient.store(elbelioUser);
			}
			
			if(updated) {
			    buildMenu();
			    updateTitle();
			}

		} else {
		    JOptionPane.showMessageDialog(app.mappanel, TPStrings.get("ERROR_FEEDBACK_LOGIN"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
		}
		return userId != null;
	}
	
	public boolean isLoggedIn()
	{
	    // A user object can remain after expiry, so getElbelioId and getLoginCookie may still
	    // return values when this is false.
	    return elbelioUser != null && elbelioUser.expiresAtMillis > System.currentTimeMillis();
	}
	
	public Long getElbelioId()
	{
	    if (elbelioUser == null) return null;
	    return elbelioUser.userId;
	}
	
	public String getLoginCookie()
	{
	    if (elbelioUser == null) return null;
	    return elbelioUser.cookie;
	}
	
	public void onLogIn(ActionEvent event, String param, String uuid)
	{
	    if(this.isLoggedIn()) {
	        JOptionPane.showMessageDialog(app.mappanel, TPStrings.get("MSG_FEEDBACK_ALREADY_LOGGEDIN"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
	        return;
	    }
	    
	    this.testLogin(); 
	}
	
	/**
	 * Removes the stored cookie before clearing the session. Does nothing if nobody ever logged
	 * in.
	 */
	public void onLogOut(ActionEvent event, String param, String uuid)
	{
	    if(elbelioUser != null) {
	        feedbackClient.unstore();
	        elbelioUser = null;
		    buildMenu();
		    updateTitle();
	    }
	}


    /**
     * Asks for feedback consent only when working from a FileDataSource, and at most once per 28
     * days. The timestamp is stored only if the user agrees, so declining brings the dialog back
     * on the next attempt.
     */
    boolean testFeedbackApproval()
    {
        boolean rc = true;
        
        if (app.datasource instanceof FileDataSource)
        {
            long last = UserSettings.getInstance().key_LAST_FEEDBACKAPPROVAL.get();
            long elapsed = System.currentTimeMillis() - last;
            // 1000 * 60 * 60 * 24 * 28 = 2,419,200,000 ms. The product stays in long range because
            // every factor is a long literal.
            long interval = 1000L * 60L * 60L * 24L * 28L; // 4 weeks (28 days) in milliseconds.

            if (elapsed >= interval)
            {
                FeedbackAgreementDialog agreementdialog = new FeedbackAgreementDialog(mainwnd);
                agreementdialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
                agreementdialog.setResizable(false);
                agreementdialog.setModal(true);
                agreementdialog.pack();
                agreementdialog.setVisible(true);
                rc = agreementdialog.bOK;
                
                if (rc) UserSettings.getInstance().key_LAST_FEEDBACKAPPROVAL.set(System.currentTimeMillis());
            }
        }
        
        return rc;
    }
	
		/**
		 * Only a FileDataSource that is not logged in needs a login. The dialog repeats after
		 * every failed login confirmed with OK, and only Cancel ends the loop with false. Any
		 * other data source passes without a prompt.
		 */
		private boolean testLogin()
		{
			boolean rc = true;
	
	        if (app.datasource instanceof FileDataSource && !this.isLoggedIn())
	        {
	            rc = false;
	            
	            boolean bTryAgain = false;
	            do
	            {
	                LoginDialog logindialog = new LoginDialog(mainwnd);
	                logindialog.setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
	                
	                UserSettings settings = UserSettings.getInstance();
	                logindialog.username = settings.key_FEEDBACK_USER_NAME.get();
	                // An existing but expired session presets the store-cookie box to checked.
	                logindialog.storeCookie = elbelioUser != null;
	                
	                logindialog.setResizable(false);
	                logindialog.setModal(true);
	                logindialog.pack();
	                logindialog.setVisible(true);
	
	                if (logindialog.bOK)
	                {
	                    rc = logIn(logindialog.username, logindialog.password, logindialog.storeCookie);
	                    bTryAgain = !rc;
	                    
	                    // The typed user name is kept even when the login failed, so the next
	                    // dialog offers it again.
	                    settings.key_FEEDBACK_USER_NAME.set(logindialog.username);
	                }
	                else
	                {
	                    bTryAgain = false;
	                }
	            } while (bTryAgain);
	        }
			
			return rc;
		}	
		
		public void onOptionSetAcceptedPathstate(ActionEvent event, String param, String uuid)
		{
			// param must parse as a long, or parseLong throws NumberFormatException.
			UserSettings.getInstance().key_PATH_ACCEPTEDSTATE.set(Long.parseLong(param));
			repaintActivePanel();
		}


		public void onOptionSetAcceptFerry(ActionEvent event, String param, String uuid)
		{
			// Each call flips the setting, so two calls restore it.
			UserSettings.getInstance().key_PATH_ACCEPTFERRY.invert();
			repaintActivePanel();
		}
		
		public void onOptionSetRespectForbidden(ActionEvent event, String param, String uuid)
		{
			UserSettings.getInstance().key_PATH_ACCEPTFORBIDDEN.invert();
			repaintActivePanel();
		}

	 
		public void onOptionSetLangauge(ActionEvent event, String param, String uuid)
		{
			UserSettings.getInstance().key_LANGUAGE.set(param);
			sLanguage = null;
		}
	
	
	
		/**
		 * As with priorities, only paths the data source accepted get the new author in memory.
		 */
		public void onAdminSetAuthor(ActionEvent event, String param, String uuid)
		{
	        Component selectedpane = tabbedPane.getSelectedComponent();
	        boolean rc;
	        
	        if (selectedpane != mappanel) return;
	
	        List<Path> paths = uiState.getSelectedPaths();
	
	        if (paths != null)
	        {
	        	for(Path path : paths)
	        	{
	        		rc = datasource.setPathAuthor(path.getId(), param);
	                if (rc) path.setAuthor(param);            
	        	}
	            repaintActivePanel();
	        } 
		}
		
		public void onAdminSetAuthorBatch(ActionEvent event, String param, String uuid)
		{
		}
	
			
		public void onAdminSetFunctionKeys(ActionEvent event, String param, String uuid)
		{
			funktionkeymode = param;
		}	

	 
		/**
		 * An open path edit dialog gets the key first; only keys it does not consume reach the
		 * mode table. Mode "NONE", the initial value, disables the table. An unknown mode string
		 * matches no branch and does nothing.
		 */
		public void onFunctionKey(ActionEvent event, String param)
		{
			if (GPSPathEditDialog.currentinstance != null && GPSPathEditDialog.currentinstance.executeFunctionKey(param)) return;
	
			if (funktionkeymode.equals("NONE"))
			{
				if (isFeedback) JOptionPane.showMessageDialog(app.mappanel, TPStrings.get("MSG_FEEDBACK_KEYS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
				return;
			}
			if ("F1".equals(param))
			{
				// In mode ORT, F1..F10 set size 1..10 and F12 sets 0. In mode PATHSTATE, F1..F7
				// send 10..70. In mode PATH, the even keys F2..F12 set priority 10..60. In mode
				// COL, the even keys F4..F10 set the pass size to the key number.
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "1", null);
				else if (funktionkeymode.equals("PATH")) {}
				else if (funktionkeymode.equals("COL")) {}
				else if (funktionkeymode.equals("PATHSTATE")) onFeedbackSetPathState(event, "10", null);
				else if (funktionkeymode.equals("AUTHOR"))	onAdminSetAuthor(event, "TLF", null);
			}
			else if ("F2".equals(param))
			{
					if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "2", null);
					else if (funktionkeymode.equals("PATH")) onAdminSetPathPriority(event, "10", null);
					else if (funktionkeymode.equals("COL")) onAdminSetPassSize(event, "2", null);
					else if (funktionkeymode.equals("PATHSTATE")) onFeedbackSetPathState(event, "20", null);
					else if (funktionkeymode.equals("AUTHOR"))	onAdminSetAuthor(event, "RV", null);
			}
			else if ("F3".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "3", null);
				else if (funktionkeymode.equals("PATH")) {}
				else if (funktionkeymode.equals("COL")) {}
				else if (funktionkeymode.equals("PATHSTATE")) onFeedbackSetPathState(event, "30", null);
				else if (funktionkeymode.equals("AUTHOR")) {}
			}
			else if ("F4".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "4", null);
				else if (funktionkeymode.equals("PATH")) onAdminSetPathPriority(event, "20", null);
				else if (funktionkeymode.equals("COL")) onAdminSetPassSize(event, "4", null);
				else if (funktionkeymode.equals("PATHSTATE")) onFeedbackSetPathState(event, "40", null);
				else if (funktionkeymode.equals("AUTHOR")) {}
			}
			else if ("F5".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "5", null);
				else if (funktionkeymode.equals("PATH")) {}
				else if (funktionkeymode.equals("COL")) {}
				else if (funktionkeymode.equals("PATHSTATE")) onFeedbackSetPathState(event, "50", null);
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
			else if ("F6".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "6", null);
				else if (funktionkeymode.equals("PATH")) onAdminSetPathPriority(event, "30", null);
				else if (funktionkeymode.equals("COL")) onAdminSetPassSize(event, "6", null);
				else if (funktionkeymode.equals("PATHSTATE")) onFeedbackSetPathState(event, "60", null);
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
			else if ("F7".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "7", null);
				else if (funktionkeymode.equals("PATH")) {}
				else if (funktionkeymode.equals("COL")) {}
				else if (funktionkeymode.equals("PATHSTATE")) onFeedbackSetPathState(event, "70", null);
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
			else if ("F8".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "8", null);
				else if (funktionkeymode.equals("PATH")) onAdminSetPathPriority(event, "40", null);
				else if (funktionkeymode.equals("COL")) onAdminSetPassSize(event, "8", null);
				else if (funktionkeymode.equals("PATHSTATE"))	{}
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
			else if ("F9".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "9", null);
				else if (funktionkeymode.equals("PATH")) {}
				else if (funktionkeymode.equals("COL")) {}
				else if (funktionkeymode.equals("PATHSTATE"))	{}
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
			else if ("F10".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "10", null);
				else if (funktionkeymode.equals("PATH")) onAdminSetPathPriority(event, "50", null);
				else if (funktionkeymode.equals("COL")) onAdminSetPassSize(event, "10", null);
				else if (funktionkeymode.equals("PATHSTATE"))	{}
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
			else if ("F11".equals(param))
			{
				if (funktionkeymode.equals("ORT")) {}
				else if (funktionkeymode.equals("PATH")) {}
				else if (funktionkeymode.equals("COL")) {}
				else if (funktionkeymode.equals("PATHSTATE"))	{}
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
			else if ("F12".equals(param))
			{
				if (funktionkeymode.equals("ORT")) onFeedbackSetOrtsSize(event, "0", null);
				else if (funktionkeymode.equals("PATH")) onAdminSetPathPriority(event, "60", null);
				else if (funktionkeymode.equals("COL"))	{}
				else if (funktionkeymode.equals("PATHSTATE")) {}
				else if (funktionkeymode.equals("AUTHOR"))	{}
			}
		}
		
	
		public void onAdminDisableOrtSelection(ActionEvent event, String param, String uuid)
		{
			// A toggle: every call reverses the previous state.
			uiState.disableOrtSelection = !uiState.disableOrtSelection; 
		}
		
		
		public void onAdminMarkNotclassifiedPaths(ActionEvent event, String param, String uuid)
		{
			uiState.drawsettings.setMarkNotclassifiedPaths(!uiState.drawsettings.isMarkNotclassifiedPaths()); 
	        repaintActivePanel();
		}
	
	
		public void onAdminMarkNotclassifiedLandmarks(ActionEvent event, String param, String uuid)
		{
			uiState.drawsettings.setMarkNotclassifiedLandmarks(!uiState.drawsettings.isMarkNotclassifiedLandmarks());
	        repaintActivePanel();
		}
	
	
	   /**
	    * The id "TEMP_" plus the current milliseconds is written into the KML. The same id later
	    * names the file that onAdminReadEditedPaths reads back.
	    */
	   public void onAdminEditPaths(ActionEvent event, String param, String uuid)
	   {
	       List<Path> paths = uiState.getSelectedPaths(); 
	       
	       if (paths.size() != 0)
	       {
		       try
		       {
		    	   // Set before the file is written, so it remains set even if writing or
		    	   // launching fails.
		    	   patheditID = "TEMP_".concat(String.valueOf(System.currentTimeMillis()));
		    	   
		    	   File tempfile = this.getTempFile("elbelio_", ".kml");
		    	   KMLTool.writePathlistKML(paths, tempfile, patheditID);
			       startGoogleEarth(tempfile.getAbsolutePath());		    	   		    	   		    	   
		    	   
		       }
		       catch (Exception e)
		       {
		           e.printStackTrace();
		           JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_SHOW_IN_GOOGLEEARTH"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
		       }
	       }
	       else
	       {
	           JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));   
	       }
	   }	   	   

	   
	   /**
	    * Works only after onAdminEditPaths has set patheditID. The edited file is expected as
	    * <patheditID>.kml in a fixed folder.
	    */
	   public void onAdminReadEditedPaths(ActionEvent event, String param, String uuid)
	   {
		   if (patheditID == null)
	       {
	           JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSEDITED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
	           return;
	       }

		   String sFilename = "C:\\QD\\Daten\\80 GoogleEarth\\"+ patheditID +".kml";

           File filetoread = new File(sFilename);
           
           if (!filetoread.exists())
           {
	           JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_OPENFILE", sFilename), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
	           return;
           }

		   try
	       {	 
			   KMLTool kmltool = new KMLTool();
			   kmltool.init(null);	 
			   kmltool.importPathCoordinates(sFilename);  
			   kmltool.exit(); 
			   
			   // Clears the selection before reloading, so no stale Path objects from before the
			   // import stay selected.
			   uiState.resetSelectedPaths();
			   onMapReset(event, param, null);
			   this.onMapLoadAll(event, param, null);
			   
           }
           catch (Exception e)
           {
               // The file is kept, so the edits are not lost.
               e.printStackTrace();
	           JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_OPENFILE", sFilename), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
	           return;
           }
	       
		   // Runs once the import worked. patheditID is not cleared, so a second read finds no
		   // file and reports an open error.
		   filetoread.delete();
	   }
	   
	   
	   /**
	    * Requires exactly one selected path. The selection is cleared and the map reloaded only
	    * when setting the endpoints succeeded.
	    */
	   public void onAdminResetPathEndpoints(ActionEvent event, String param, String uuid)
	   {
	       List<Path> paths = uiState.getSelectedPaths(); 
	       
	       if (paths.size() == 0)
	       {
	           JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_NOPATHSSELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));   
	           return;
	       }
	       
	       if (paths.size() != 1)
	       {
	           JOptionPane.showMessageDialog(mappanel, TPStrings.get("ERROR_MULTIPLE_PATHS_SELECTED"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE, getImageIcon("information2_48.png"));
	           return;
	       }
	       
	       Path path = paths.get(0);
	       boolean bSuccess = this.setPathEndpoints(path, true);
	       
	       if (bSuccess)
	       {  
			   uiState.resetSelectedPaths();
			   onMapReset(event, param, null);
			   this.onMapLoadAll(event, param, null);
	       }
	       else
	       {
	    	   JOptionPane.showMessageDialog(mappanel, TPStrings.get("ADMIN_NOENDPOINTS"), TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE, getImageIcon("information2_48.png"));
	       }
	   }

	/**
	 * Applet front end whose menu handlers all take (event, param, uuid). The admin handlers act on
	 * the paths selected in uiState and report a bad selection with a warning dialog instead of
	 * throwing.
	 */

    public void onAdminSetPathToZero( ActionEvent event, String param,
        String uuid )
    {
        // Exactly one path must be selected. An empty or multiple selection only shows a warning.
        List<Path> paths = uiState.getSelectedPaths();
        if ( paths.size() == 0 )
        {
            JOptionPane.showMessageDialog( mappanel,
                TPStrings.get( "ERROR_NOPATHSSELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
        else if ( paths.size() != 1 )
        {
            JOptionPane.showMessageDialog( mappanel,
                TPStrings.get( "ERROR_MULTIPLE_PATHS_SELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
        else
        {
            Path path = paths.get( 0 );
            PathTool pathtool = new PathTool();
            try
            {
                // Failures in init or setPathToZero are only printed; the user sees no message.
                pathtool.init( null );
                pathtool.setPathToZero( path );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
    }


    public void onAdminPathEditProfile( ActionEvent event, String param,
        String uuid )
    {
        List<Path> paths = uiState.getSelectedPaths();
        if ( paths.size() == 0 )
        {
            JOptionPane.showMessageDialog( mappanel,
                TPStrings.get( "ERROR_NOPATHSSELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
        else if ( paths.size() != 1 )
        {
            JOptionPane.showMessageDialog( mappanel,
                TPStrings.get( "ERROR_MULTIPLE_PATHS_SELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
        else
        {
            Path path = paths.get( 0 );
            PathProfileEditDialog dialog =
                new PathProfileEditDialog( mainwnd, path );
            dialog.setTitle( TPStrings.get( "MSG_EDIT_PROFIL" ) );
            dialog.setVisible( true );
            // pathWasChanged is read as soon as setVisible returns. It reflects the edit only if
            // the dialog is modal.
            if ( dialog.pathWasChanged )
            {
                try
                {
                    // Saving works only when datasource is a DBDataSource. Any other type fails
                    // the cast and ends in the catch, which says that nothing was saved.
                    DBDataSource dbdatasource = (DBDataSource)datasource;
                    PreparedStatement stmt = dbdatasource.con.prepareStatement(
                        "UPDATE Wege SET Stuetzpunkte = ? WHERE ID = ?" );
                    // The whole point list is written back as the Stuetzpunkte string of the row
                    // with the path's ID.
                    String sReducedPath = path.getPointsAsKoordinatenString();
                    stmt.setString( 1, sReducedPath );
                    stmt.setLong( 2, path.getId() );
                    int rs = stmt.executeUpdate();
                    // A row count other than one is only logged. The in-memory path keeps its
                    // edited points either way.
                    if ( rs != 1 )
                        LOG.debug( "Kein Datensatz ge\u00e4ndert" );
                    stmt.close();
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog( mappanel,
                        TPStrings.get( "ERROR_SAVING_TOUR" ),
                        TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                        JOptionPane.WARNING_MESSAGE,
                        getImageIcon( "information2_48.png" ) );
                }
            }
        }
    }

    public void onAdminSetPathToZeroInterval( ActionEvent event, String param,
        String uuid )
    {
        List<Path> paths = uiState.getSelectedPaths();
        if ( paths.size() == 0 )
        {
            JOptionPane.showMessageDialog( mappanel,
                TPStrings.get( "ERROR_NOPATHSSELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
        else if ( paths.size() != 1 )
        {
            JOptionPane.showMessageDialog( mappanel,
                TPStrings.get( "ERROR_MULTIPLE_PATHS_SELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
    }

    public void onAdminImportKML( ActionEvent event, String param, String uuid )
    {
        List<String> filenames = new ArrayList<>();
        boolean bHabeFile = false;
        String loadDir = UserSettings.getInstance().key_PATH_IMPORTGPXDIR.get();
        File startdir = new File( loadDir );
        // The chooser reopens until at least one chosen file exists or the user answers Yes for a
        // missing one. Cancel leaves without importing anything.
        do
        {
            JFileChooser fc = new JFileChooser();
            fc.setMultiSelectionEnabled( true );
            fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
            if ( startdir.exists() )
            {
                fc.setCurrentDirectory( startdir );
            }
            fc.setFileFilter( OtherUtils.getFileFilter( ".kml",
                "Google Earth files (*.kml, *.kmz)" ) );
            int state = fc.showOpenDialog( mainwnd );
            if ( state == JFileChooser.APPROVE_OPTION )
            {
                File[] files = fc.getSelectedFiles();
                int rc;
                for ( File file : files )
                {
                    // Every chosen name is kept, even a missing one accepted with Yes. loadDir
                    // ends as the parent of the last file.
                    filenames.add( file.getAbsolutePath() );
                    loadDir = file.getParent();
                    if ( !file.exists() || file.isDirectory() )
                    {
                        rc = JOptionPane.showOptionDialog( mappanel,
                            TPStrings.get( "ERROR_FILENOTFOUND" ),
                            TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            getImageIcon( "help2_48.png" ), null,
                            null );
                        if ( rc == JOptionPane.YES_OPTION )
                        {
                            bHabeFile = true;
                        }
                    }
                    else
                    {
                        bHabeFile = true;
                    }
                }
            }
            else
            {
                return;
            }
        } while ( !bHabeFile );

        if ( bHabeFile )
        {
            UserSettings.getInstance().key_PATH_IMPORTGPXDIR.set( loadDir );

            for ( String filename : filenames )
            {
                KMLImport kmlimport = new KMLImport( datasource );
                // Each file gets its own importer. A null result means there are no regions to
                // reload.
                HashSet<Region> affectedRegions =
                    kmlimport.loadKMLFile( filename,
                        TourenplanerEngine.getLoadedMaps(), TourenplanerEngine.getInstance().getCountryList() );
                if ( affectedRegions != null )
                {
                    for ( Iterator<Region> it = affectedRegions.iterator(); it
                        .hasNext(); )
                    {
                        Region region = it.next();
                        // Every region touched by the import is reloaded through the engine.
                        TourenplanerEngine.getInstance().reloadRegion( region );
                    }
                }
            }
        }
    }

    public void onAdminNormalisePath( ActionEvent event, String param,
        String uuid )
    {
        List<Path> selectedPaths = uiState.getSelectedPaths();
        if ( selectedPaths == null || selectedPaths.isEmpty() )
        {
            JOptionPane.showMessageDialog( mappanel,
                TPStrings.get( "ERROR_NOPATHSSELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
        else
        {
            for ( Path path : selectedPaths )
            {
                // The normalised result is only written to the debug log.
                LOG.debug( GarminMapGenerator.normalizePath( path, 5 ) );
            }
        }
    }

    public void onAdminDeletePath( ActionEvent event, String param, String uuid )
    {
        List<Path> selectedPaths = uiState.getSelectedPaths();
        if ( selectedPaths == null || selectedPaths.isEmpty() )
        {
            JOptionPane.showMessageDialog( mappanel,
                TPStrings.get( "ERROR_NOPATHSSELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
        else
        {
            int rc;
            // Any param containing "quiet" skips the confirmation dialog.
            if ( param != null && param.indexOf( "quiet" ) > -1 )
                rc = JOptionPane.YES_OPTION;
            else
            {
                rc =
                    JOptionPane.showOptionDialog( this, TPStrings
                        .get( "ADMIN_REALLYDELETEPATH" ),
                        TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        TourenplanerApp.getImageIcon( "help2_48.png" ), null,
                        null );
            }
            if ( rc == JOptionPane.YES_OPTION )
            {
                List<de.elbelio.tourenplaner.common.map.Map> allchangedmaps = new ArrayList<>();
                for ( Path path : selectedPaths )
                {
                    // A fresh ImportWriter is created and initialised for each path.
                    ImportWriter importwriter = new ImportWriter( datasource );
                    importwriter.init();
                    importwriter.deletePath( path );
                    List<de.elbelio.tourenplaner.common.map.Map> maps =
                        TourenplanerEngine.getLoadedMaps().getMapsContainingPath(
                            path );
                    for ( int j = 0; j < maps.size(); j++ )
                    {
                        de.elbelio.tourenplaner.common.map.Map map = maps.get( j );
                        map.deletePath( path );
                        // Maps are gathered for reload only when param is exactly "quiet". With
                        // "quiet,noreload" the confirmation is still skipped, but nothing is
                        // gathered.
                        if ( "quiet".equals( param ) && !allchangedmaps.contains( map ) )
                            allchangedmaps.add( map );
                    }
                }
                // The selection is cleared whether or not any maps are reloaded.
                uiState.resetSelectedPaths();
                // A reload needs a non-null param without "noreload", and it only covers maps
                // gathered above. In effect only param "quiet" reloads maps; with a null param the
                // user confirms and nothing is reloaded.
                if ( param != null && param.indexOf( "noreload" ) == -1 )
                {
                    for ( de.elbelio.tourenplaner.common.map.Map map : allchangedmaps )
                    {
                        TourenplanerEngine.getLoadedMaps().remove( map );
                        loadRegion(
                            map.getRegion().getCountry().getID(), map.getRegion().getID(), false );
                    }
                }
                updateViewRegionMenu();
                repaintActivePanel();
            }
        }
    }

    public void onAdminDumpPath( ActionEvent event, String param, String uuid )
    {
        List<Path> selectedPaths = uiState.getSelectedPaths();
        if ( selectedPaths == null || selectedPaths.isEmpty() )
        {
            JOptionPane.showMessageDialog( mappanel,
                TPStrings.get( "ERROR_NOPATHSSELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
        else if ( selectedPaths.size() > 1 )
        {
            JOptionPane.showMessageDialog( mappanel,
                TPStrings.get( "ERROR_MULTIPLE_PATHS_SELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
        else
        {
            Path path = selectedPaths.get( 0 );
            path.dump();
        }
    }


    public void onAdminShowPathProfile( ActionEvent event, String param,
        String uuid )
    {
        List<Path> selectedPaths = uiState.getSelectedPaths();
        if ( selectedPaths == null || selectedPaths.isEmpty() )
        {
            JOptionPane.showMessageDialog( mappanel,
                TPStrings.get( "ERROR_NOPATHSSELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
        else if ( selectedPaths.size() > 1 )
        {
            JOptionPane.showMessageDialog( mappanel,
                TPStrings.get( "ERROR_MULTIPLE_PATHS_SELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
        else
        {
            PathProfileDialog profiledialog =
                new PathProfileDialog( mainwnd, selectedPaths );
            profiledialog.setTitle( TPStrings.get( "COMMON_MSGBOX_TITLE" ) );
            profiledialog.setResizable( false );
            profiledialog.setModal( true );
            profiledialog.setVisible( true );
        }
    }


    public void onAdminSplitPath( ActionEvent event, String param, String uuid )
    {
        List<Path> selectedPaths = uiState.getSelectedPaths();
        // currentitem is read before the selection is checked, so the current tour and its current
        // day must not be null even when no path is selected.
        Landmark currentitem = getCurrentTour().getCurrentday().getCurrentLandmark();
        // Both a null and an empty selection fall through to the warning at the end.
        if ( selectedPaths != null && selectedPaths.size() != 0 )
        {
            if ( selectedPaths.size() > 1 )
            {
                JOptionPane
                    .showMessageDialog( mappanel,
                        TPStrings.get( "ERROR_MULTIPLE_PATHS_SELECTED" ),
                        TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                        JOptionPane.WARNING_MESSAGE,
                        getImageIcon( "information2_48.png" ) );
                return;
            }
            // The current landmark of the current day is the split point, so splitting needs one.
            if ( currentitem == null )
            {
                JOptionPane.showMessageDialog( mappanel,
                    TPStrings.get( "MSG_GOOGLEEARTH_HOWTO" ),
                    TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                    JOptionPane.WARNING_MESSAGE,
                    getImageIcon( "information2_48.png" ) );
                return;
            }
            Path path = selectedPaths.get( 0 );
            Point2D.Double posMinimal =
                path.getMinimalDistancePosition( currentitem.getPosition() );
            double dist =
                CoordinateUtils.getRealDistance(
                    currentitem.getPosition(), posMinimal );
            // The 100.0 threshold is in the unit getRealDistance returns. Above it only an
            // explicit No aborts; closing the dialog gives CLOSED_OPTION and the split proceeds.
            if ( dist > 100.0 )
            {
                int rc =
                    JOptionPane.showOptionDialog( this, TPStrings
                        .get( "QUESTION_SPLITPATH_LONGDISTANCE" ), TPStrings
                        .get( "COMMON_MSGBOX_TITLE" ),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        TourenplanerApp.getImageIcon( "help2_48.png" ), null,
                        null );
                if ( rc == JOptionPane.NO_OPTION )
                {
                    return;
                }
            }
            // Paths with a positive ID may not be split at a UserLandmark. This check comes after
            // the distance question, so the user can be asked first and refused afterwards.
            if ( ( path.getId() > 0 ) && currentitem instanceof UserLandmark )
            {
                JOptionPane
                    .showMessageDialog( mappanel,
                        TPStrings.get( "ADMIN_NOSPLITATUSERLANDMARKS" ),
                        TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                        JOptionPane.WARNING_MESSAGE,
                        getImageIcon( "information2_48.png" ) );
                return;

            }
            path.prepareSplitAtWaypoint( currentitem );
            List<Path> splitpaths = path.splitAtWaypointNeu( currentitem );
            // Any result other than exactly two pieces, including null, counts as a failed split
            // and leaves the original path untouched.
            if ( splitpaths != null && splitpaths.size() == 2 )
            {
                ImportWriter importwriter = new ImportWriter( datasource );
                importwriter.init();
                for ( Path newpath : splitpaths )
                {
                    newpath.setAuthor( path.getAuthor() );
                    newpath.setState( path.getState() );
                    // A piece without a start or end point is neither saved nor registered, yet
                    // the original path is still deleted below.
                    if ( newpath.getStartPoint() != null && newpath.getEndPoint() != null)
                    {
                        importwriter.savePath( newpath );
                        TourenplanerEngine.getInstance().registerPath( newpath );
                    }
                }
                // The delete handler reads the current selection, so the original path must still
                // be selected at this point. The selection is cleared only afterwards.
                // "quiet,noreload" skips both the confirmation and the map reload.
                onAdminDeletePath( event, "quiet,noreload", null );
                uiState.resetSelectedPaths();
                TourenplanerEngine.getInstance().deregisterPath( path );
                updateViewRegionMenu();
                repaintActivePanel();
            }
            else
            {
                JOptionPane.showMessageDialog( mappanel,
                    TPStrings.get( "ERROR_PATH_CANNOT_BESPLIT" ),
                    TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                    JOptionPane.WARNING_MESSAGE,
                    getImageIcon( "information2_48.png" ) );

            }

        }
        else
        {
            JOptionPane.showMessageDialog( mappanel,
                TPStrings.get( "ERROR_NOPATHSSELECTED" ),
                TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                JOptionPane.WARNING_MESSAGE,
                getImageIcon( "information2_48.png" ) );
        }
    }

    public void onAdminResetGPX( ActionEvent event, String param, String uuid )
    {
        // Drops the imported GPS data and the landmark being edited, repaints, then closes any
        // open edit dialog.
        importeddata = null;
        this.uiState.gpsEditLandmark = null;
        repaintActivePanel();
        if ( editdialog != null )
        {
            editdialog.dispose();
            editdialog = null;
        }

    }



    public void onAdminLoadCSV( ActionEvent event, String param, String uuid )
    {
        String filename = null;
        boolean bHabeFile = false;
        String loadDir = UserSettings.getInstance().key_PATH_LOADGPXDIR.get();
        File startdir = new File( loadDir );
        // Unlike the GPS loader, only a single file can be chosen here.
        do
        {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
            if ( startdir.exists() )
            {
                fc.setCurrentDirectory( startdir );
            }
            fc
                .setFileFilter( OtherUtils.getFileFilter( new String[] {
                    ".csv", ".txt" }, "CSV files (*.csv, *.txt)" ) );
            int state = fc.showOpenDialog( mainwnd );
            if ( state == JFileChooser.APPROVE_OPTION )
            {
                File file = fc.getSelectedFile();
                filename = file.getAbsolutePath();
                loadDir = file.getParent();
                int rc;
                if ( !file.exists() || file.isDirectory() )
                {
                    rc = JOptionPane.showOptionDialog( mappanel,
                        TPStrings.get( "ERROR_FILENOTFOUND" ),
                        TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        getImageIcon( "help2_48.png" ), null,
                        null );
                    if ( rc == JOptionPane.YES_OPTION )
                    {
                        bHabeFile = true;
                    }
                }
                else
                {
                    bHabeFile = true;
                }
            }
            else
            {
                return;
            }
        } while ( !bHabeFile );

        if ( bHabeFile )
        {
            // The directory is stored only after a file was accepted.
            UserSettings.getInstance().key_PATH_LOADGPXDIR.set( loadDir );
            CSVImport csvimport = new CSVImport( datasource );
            csvimport.loadCSVFile( filename );
            // Any earlier imported data is replaced by the single path read from the CSV file.
            importeddata = new ImportedData();
            List<ImportedPath> list = new ArrayList<>();
            list.add( new ImportedPath( csvimport.path ) );
            importeddata.setImportedPaths( list );

            IMapPanelInterface panel = getActiveMapPanel();
            // Without an active map panel the data is loaded but the view is not zoomed.
            if ( panel != null )
                panel.zoomTo( importeddata.getExtent() );
        }
    }

    public void onAdminLoadGPSFile( ActionEvent event, String param,
        String uuid )
    {
        List<String> filenames = new ArrayList<>();
        boolean bHabeFile = false;
        String loadDir = UserSettings.getInstance().key_PATH_LOADGPXDIR.get();
        File startdir = new File( loadDir );
        do
        {
            JFileChooser fc = new JFileChooser();
            fc.setMultiSelectionEnabled( true );
            fc.setFileSelectionMode( JFileChooser.FILES_ONLY );
            if ( startdir.exists() )
            {
                fc.setCurrentDirectory( startdir );
            }
            fc.setFileFilter( OtherUtils.getFileFilter( new String[] { ".kml",
                ".kmz", ".gpx", ".tcx", ".hst", ".crs", ".fit" },
                "GPS files (*.kml, *.kmz, *.gpx, *.tcx, *.hst, *.crs, *.fit)" ) );
            int state = fc.showOpenDialog( mainwnd );
            if ( state == JFileChooser.APPROVE_OPTION )
            {
                File[] files = fc.getSelectedFiles();
                int rc;
                for ( File file : files )
                {
                    filenames.add( file.getAbsolutePath() );
                    loadDir = file.getParent();
                    if ( !file.exists() || file.isDirectory() )
                    {
                        rc = JOptionPane.showOptionDialog( mappanel,
                            TPStrings.get( "ERROR_FILENOTFOUND" ),
                            TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            getImageIcon( "help2_48.png" ), null,
                            null );
                        if ( rc == JOptionPane.YES_OPTION )
                        {
                            bHabeFile = true;
                        }
                    }
                    else
                    {
                        bHabeFile = true;
                    }
                }
            }
            else
            {
                return;
            }
        } while ( !bHabeFile );

        if ( bHabeFile )
        {
            // The wait cursor is reset on both exits below: the unknown-type return and the end of
            // the batch.
            mainwnd.setCursor( hourglassCursor );
            this.uiState.drawsettings.setMarkPathMode( 1 );
            // markedPathColor is static, so this changes the marked-path color for every
            // DrawSettings user, not only this import.
            DrawSettings.markedPathColor = Color.ORANGE;
            UserSettings.getInstance().key_PATH_LOADGPXDIR.set( loadDir );
            boolean bCleared = false;
            for ( int i = 0; i < filenames.size(); i++ )
            {
                String filename = filenames.get( i );
                String fname = filename.toLowerCase();
                GPSImport gpsimport;
                // The importer is chosen by the lower-cased extension, so "TRACK.GPX" maps to
                // GPXImport.
                if ( fname.endsWith( ".kmz" ) || fname.endsWith( ".kml" ) )
                    gpsimport = new GoogleEarthKMLImport();
                else if ( fname.endsWith( ".gpx" ) )
                    gpsimport = new GPXImport();
                else if ( fname.endsWith( ".hst" ) || fname.endsWith( ".tcx" )
                    || fname.endsWith( ".crs" ) )
                    gpsimport = new GarminHstImport();
                else if ( fname.endsWith( ".fit" ) )
                    gpsimport = new FITDecoder();
                else
                {
                    // An unknown extension aborts the rest of the batch. Files imported before it
                    // stay in importeddata.
                    JOptionPane.showMessageDialog( mappanel,
                        TPStrings.get( "ERROR_FILETYPE_NOTFOUND" ),
                        TPStrings.get( "COMMON_MSGBOX_TITLE" ),
                        JOptionPane.ERROR_MESSAGE,
                        getImageIcon( "information2_48.png" ) );
                    mainwnd.setCursor( defaultCursor );
                    return;
                }
                gpsimport.setFilename( filename );
                if ( gpsimport.doImport() )
                {
                    // param "0" starts fresh data for the first file that imports only, so the
                    // files of one batch accumulate. Any other param appends to data already loaded.
                    boolean bClearGPSData = "0".equals( param ) && !bCleared;
                    if ( bClearGPSData || importeddata == null )
                    {
                        importeddata = new ImportedData();
                        bCleared = true;
                    }
                    importeddata.setImportedPathsFromPathList(
                        gpsimport.getPaths(), bClearGPSData );
                    File file = new File( filename );
                    // Name and path are overwritten for each file, so after a batch they describe
                    // the last file that imported successfully.
                    importeddata.setFilename( file.getName() );
                    importeddata.setFilepath( file.getAbsolutePath() );


                    IMapPanelInterface panel = getActiveMapPanel();
                    if ( panel != null )
                        panel.zoomTo( importeddata.getExtent() );
                }
            }
            // When the user setting asks for it, the GPS edit dialog opens once, after the whole
            // batch.
            if ( UserSettings.getInstance().key_GPSDIALOG_SHOW.getBoolean() )
                onAdminEditGPX( null, null, null );

            mainwnd.setCursor( defaultCursor );
        }

    }

    /**
     * Each onShowGPS variant pairs a file filter with the importer for that format.
     */
    public void onShowGPS_GPX( ActionEvent event, String param, String uuid )
    {
        onShowGPS(
            OtherUtils.getFileFilter( ".gpx", "GPS Exchange Format (*.gpx)" ),
            new GPXImport() );
    }

    public void onShowGPS_KML( ActionEvent event, String param, String uuid )
    {
        onShowGPS(
            OtherUtils.getFileFilter( new String[] {
                ".kml", ".kmz" }, "Google Earth files (*.kml, *.kmz)" ),
            new GoogleEarthKMLImport() );
    }

    public void onShowGPS_TCX( ActionEvent event, String param, String uuid )
    {
        // .tcx, .hst and .crs all go to GarminHstImport, matching onAdminLoadGPSFile.
        onShowGPS( OtherUtils.getFileFilter( new String[] {
            ".tcx", ".hst", ".crs" }, "Garmin Format (*.tcx, *.hst, *.crs))" ),
            new GarminHstImport() );
    }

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
			boolean bCleared = false;
			for (int i = 0; i < filenames.size(); i++) {
				String filename = filenames.get(i);
				GPSImport gpsimport = new QDImport();
				gpsimport.setFilename(filename);
				if (gpsimport.doImport()) {
					// Without "1" the first file that imports starts fresh data.
					boolean bClearGPSData = false;
					if (!"1".equals(param) && !bCleared) {
						bClearGPSData = true;
					}
					if (bClearGPSData || importeddata == null) {
						importeddata = new ImportedData();
						bCleared = true;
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
				AuditService.getInstance().addInformation("LoadData.Map", endLoad - startLoad, null);
			}
		}
		updateViewRegionMenu();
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
		String sAuthor = GPSPathEditDialog.currentinstance == null ? null : GPSPathEditDialog.currentinstance.getSelectedAuthor();
		if (sAuthor == null) {
			JOptionPane.showMessageDialog(app.mappanel, TPStrings.get("ADMIN_NO_AUTHOR_SELECTED"),
					TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.ERROR_MESSAGE,
					TourenplanerApp.getImageIcon("information2_48.png"));
			return;
		}
		int rc = JOptionPane.showOptionDialog(this, TPStrings.get("ADMIN_REALLY_SAVE_LOADED_DATA"),
				TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				TourenplanerApp.getImageIcon("help2_48.png"), null, null);
		if (rc != JOptionPane.YES_OPTION) {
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
		for (final DayPanelV2 panel : dayPanelTabs()) {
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
		// the selector emptied above is refilled when the current day stayed (a tour added)
		rebuildDaySelector(currentTour.getDays().indexOf(currentTour.getCurrentday()));
		onZoomCurrentTour(null, null, null);
	}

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
	updateViewDayMenu(mch);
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

	/**
	 * Applet that builds its own menus and receives their actions.
	 */

  /**
   * Builds the View menu. addNonPopupMenus adds the stage submenu and the map display settings,
   * which the popup variant leaves out.
   */
  private JMenu buildViewMenu(MenuCreationHelper mch, UserSettings settings, boolean addNonPopupMenus) {
    JMenu menu = new JMenu(TPStrings.get("MENU_VIEW"));
    menu.setMnemonic(KeyEvent.VK_Z);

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
    // The bar and the popup each keep their items, so that both follow a switch.
    String copy = addNonPopupMenus ? "" : "popup:";

    // The action command equals the value compared with key_VIEW_TILEMAP above; the theme items
    // below use the same "MAPSFORGE:" form.
    hsMaptileMenuitems.put(copy + "CLASSIC", mch.insertRadioButtonMenuItem(submenu, group3, bCheckClassic,"MENU_VIEW_CLASSIC", this::onSetMapTileProvider, "CLASSIC"));
    submenu.addSeparator();
    for (String theme : mapsForgeConfig.getAvailableThemes()) {
      String text = TPStrings.get("MENU_VIEW_MAPSFORGE", theme);
      String settingVal = "MAPSFORGE:" + theme;
      // The theme match ignores case, so a stored "MAPSFORGE:Alpine" checks the item for theme
      // "alpine"; the prefix test above is case-sensitive, though.
      boolean checkThis = bSomeCheckMapsForge && settingVal.toLowerCase().equals(tileMapSettingValue.toLowerCase());
      hsMaptileMenuitems.put(copy + settingVal, mch.insertRadioButtonMenuItem(submenu, group3, checkThis, text,  this::onSetMapTileProvider, settingVal));
    }
    mch.insertMenuItem(submenu, "MENU_VIEW_MAPSFORGE_CONFIGURE", this::onShowMapsforgeConfigDialog);

    submenu.addSeparator();
    for (MapTileProvider mapTileProvider : MapTileProviderList.getInstance().listMapTileProvider) {
      // CLASSIC takes precedence: when the setting is CLASSIC no provider item is pre-checked, and
      // with no current provider none is checked either.
      boolean bCheck = currentMapTileProvider != null && (mapTileProvider.id == currentMapTileProvider.id) && !bCheckClassic;
      // Provider ids share this map with the "CLASSIC" and "MAPSFORGE:<theme>" keys; a provider with
      // either id replaces that entry.
      hsMaptileMenuitems.put(copy + mapTileProvider.id, mch.insertRadioButtonMenuItem(submenu, group3, bCheck, mapTileProvider.name,  this::onSetMapTileProvider, mapTileProvider.id));
    }
    submenu.addSeparator();
    mch.insertCheckBoxMenuItem(submenu, settings.key_VIEW_SUPPRESSMAP.getBoolean(), "MENU_VIEW_SUPPRESSMAP", this::onSuppressMapBackground, null, KeyEvent.VK_F9, 10, -1);
    mch.insertCheckBoxMenuItem(submenu, settings.key_VIEW_SUPPRESSTPMAP.getBoolean(), TPStrings.get("MENU_VIEW_SUPPRESSTPMAP"),  this::onSuppressTPMap);
    mch.insertCheckBoxMenuItem(submenu, settings.key_VIEW_MAPSHADING.getBoolean(), "MENU_VIEW_MAPSHADIING", this::onShowMapShading, null, -1, 0, -1);
    mch.insertMenuItem(submenu, "MENU_VIEW_RELOADMAP",  this::onReloadMapBackground, null, KeyEvent.VK_F5, 10, -1);
    mch.insertMenuItem(submenu, "MENU_VIEW_SWITCHMAP",  this::onSwitchMapView, null, KeyEvent.VK_F10, 10, -1);
    mch.insertMenuItem(submenu, "MENU_VIEW_PREVMAP",  this::onPrevMapTileProvider, null, KeyEvent.VK_F11, 10, -1);
    mch.insertMenuItem(submenu, "MENU_VIEW_NEXTMAP",  this::onNextMapTileProvider, null, KeyEvent.VK_F12, 10, -1);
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
    menu.setMnemonic(KeyEvent.VK_T);

    mch.insertMenuItem(menu, "MENU_TOUR_LOAD", this::onTourLoad, null, KeyEvent.VK_L, 2, -1);
    // Same handler as plain loading; the "add" command is what marks adding to the current tour.
    mch.insertMenuItem(menu, "MENU_TOUR_LOAD_ADD", this::onTourLoad, "add", KeyEvent.VK_L, 3, -1);
    mch.insertMenuItem(menu, "MENU_TOUR_SAVE", this::onTourSave, null, KeyEvent.VK_S, 2, -1);

    menu.addSeparator();

    mch.insertMenuItem(menu, "MENU_TOUR_RESET", this::onTourReset, null, KeyEvent.VK_R, 2, -1);
    mch.insertMenuItem(menu, "MENU_TOUR_REVERSE", this::onTourReverse, null, KeyEvent.VK_U, 2, -1);

    menu.addSeparator();

    mch.insertMenuItem(menu, "MENU_TOUR_GOOGLEEARTH", this::onTourShowGoogleEarth);

    return menu;
  }

	/**
	 * Builds the applet's menus. The mode flags and the login state are read only while a menu is
	 * built.
	 */

	/**
	 * The caller creates and fills dayMenu. Its text is overwritten here, and it is nested as the
	 * second entry of the day menu.
	 */
	private JMenu buildDayMenu(MenuCreationHelper mch, JMenu dayMenu) {
		// -------- Day-Menu
		final JMenu menu = new JMenu(TPStrings.get("MENU_DAY"));
		menu.setMnemonic(KeyEvent.VK_G);

		mch.insertMenuItem(menu, "MENU_DAY_DELETEMARK", this::onDayDeleteCurrentItem);

		dayMenu.setText(TPStrings.get("MENU_DAY_SELECT"));
		menu.add(dayMenu);

		mch.insertMenuItem(menu, "MENU_DAY_ADD_DAY", this::onTourAddDay);

		menu.addSeparator();

		mch.insertMenuItem(menu, "MENU_DAY_REVERSE", this::onDayReverse);
		mch.insertMenuItem(menu, "MENU_DAY_RESET", this::onDayReset);
		mch.insertMenuItem(menu, "MENU_DAY_DELETE", this::onDayDelete);

		menu.addSeparator();

		mch.insertMenuItem(menu, "MENU_DAY_SPLIT", this::onDaySplit);
		mch.insertMenuItem(menu, "MENU_DAY_COPY", this::onDayCopy);
		mch.insertMenuItem(menu, "MENU_DAY_JOIN_PREV", this::onDayMergeBefore);
		mch.insertMenuItem(menu, "MENU_DAY_JOIN_NEXT", this::onDayMerge);

		menu.addSeparator();

		mch.insertMenuItem(menu, "MENU_DAY_SHIFT_PREV", this::onDayShiftPrev);
		mch.insertMenuItem(menu, "MENU_DAY_SHIFT_NEXT", this::onDayShiftNext);

		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_DAY_GOOGLEEARTH", this::onDayShwoGoogleEarth);

		menu.addSeparator();
		// Undo and redo share the Z key and differ only by Shift. Dropping SHIFT_MASK from redo
		// would make the two accelerators collide.
		mch.insertMenuItem(menu, "MENU_UNDO", this::onUndo, null, KeyEvent.VK_Z, InputEvent.CTRL_MASK, -1);
		mch.insertMenuItem(menu, "MENU_REDO", this::onRedo, null, KeyEvent.VK_Z,
				InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK, -1);

		return menu;
	}


	private JMenu buildGpsMenu(MenuCreationHelper mch, UserSettings settings) {
		// -------- GPS-Menu
		final JMenu menu = new JMenu(TPStrings.get("MENU_GPS"));
		// Both GPS entries share one handler, and the payload "0" or "1" tells the two slots
		// apart.
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_GPS", this::onAdminLoadGPSFile, "0");
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_GPS2", this::onAdminLoadGPSFile, "1");
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_QDTPIMP", this::onAdminLoadQDImport);
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_RESET", this::onAdminResetGPX);
		mch.insertCheckBoxMenuItem(menu, settings.key_GPSDIALOG_SHOW.getBoolean(), "MENU_MAP_SHOW_GPSEDITDIALOG",
				this::onGPSShowEditDialog);
		menu.addSeparator();
		mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_SHOW_GE", this::onAdminShowGPX);
		final JMenu scm = new JMenu(TPStrings.get("MENU_MAP_GPS_EXPORT"));
		mch.insertMenuItem(scm, "MENU_MAP_GPS_EXPORT_CRS", this::onAdminExportGPS2CRS);
		mch.insertMenuItem(scm, "MENU_MAP_GPS_EXPORT_GPX", this::onAdminExportGPS2GPX);
		mch.insertMenuItem(scm, "MENU_MAP_GPS_EXPORT_KML", this::onAdminExportGPS2KML);
		menu.add(scm);

		// isAdminMode is read only at build time, so changing it later does not add or remove
		// these items.
		if (isAdminMode) {
			menu.addSeparator();
			mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_ACCEPT", this::onAdminSaveGPX);
			mch.insertMenuItem(menu, "MENU_MAP_SHOW_GPS_IMPORT", this::onAdminImportKML);
		}
		return menu;
	}

	private JMenu buildFeedbackMenu(MenuCreationHelper mch) {
		// -------- Feedback-Menue
		final JMenu menu2 = new JMenu(TPStrings.get("MENU_FEEDBACK"));

		// Login or logout is chosen when the menu is built, so the menu must be rebuilt after the
		// login state changes.
		if (elbelioUser == null) {
			mch.insertMenuItem(menu2, "MENU_FEEDBACK_LOGIN", this::onLogIn);
		} else {
			mch.insertMenuItem(menu2, "MENU_FEEDBACK_LOGOUT", this::onLogOut);
			// The tip upload item is offered only to a logged-in user, and only when an upload URL
			// with text is configured.
			if (Nullsafe.hasText(UserSettings.getInstance().key_TIPP_UPLOAD_URL.get()))
				mch.insertMenuItem(menu2, "MENU_TOUR_EXPORT_TIPPSITE_UPLOAD", this::onTourUploadTipp);
		}
		menu2.addSeparator();
		final JMenu sfsm = new JMenu(TPStrings.get("MENU_FEEDBACK_PLACE_SIZE"));
		mch.insertCheckBoxMenuItem(sfsm, false, "MENU_FEEDBACK_PLACE_SIZE_SHOW", this::onAdminShowOrtsSize);
		mch.insertCheckBoxMenuItem(sfsm, false, "MENU_FEEDBACK_PLACE_SIZE_MARKNOTSET",
				this::onAdminMarkNotclassifiedLandmarks);
		sfsm.addSeparator();
		// The place sizes run from 10 down to 0 and are passed to the handler as strings.
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_10", this::onFeedbackSetOrtsSize, "10");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_9", this::onFeedbackSetOrtsSize, "9");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_8", this::onFeedbackSetOrtsSize, "8");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_7", this::onFeedbackSetOrtsSize, "7");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_6", this::onFeedbackSetOrtsSize, "6");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_5", this::onFeedbackSetOrtsSize, "5");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_4", this::onFeedbackSetOrtsSize, "4");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_3", this::onFeedbackSetOrtsSize, "3");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_2", this::onFeedbackSetOrtsSize, "2");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_1", this::onFeedbackSetOrtsSize, "1");
		mch.insertMenuItem(sfsm, "MENU_FEEDBACK_PLACE_SIZE_0", this::onFeedbackSetOrtsSize, "0");
		menu2.add(sfsm);

		menu2.addSeparator();
		final JMenu pssm = new JMenu(TPStrings.get("MENU_FEEDBACK_SETPATH_STATE"));
		// Each label is a translated state plus its function-key hint. The states 70 down to 10
		// are paired with F7 down to F1.
		mch.insertMenuItem(pssm, TPStrings.get("PATH_STATE_70") + " (F7)", this::onFeedbackSetPathState, "70");
		mch.insertMenuItem(pssm, TPStrings.get("PATH_STATE_60") + " (F6)", this::onFeedbackSetPathState, "60");
		mch.insertMenuItem(pssm, TPStrings.get("PATH_STATE_50") + " (F5)", this::onFeedbackSetPathState, "50");
		mch.insertMenuItem(pssm, TPStrings.get("PATH_STATE_40") + " (F4)", this::onFeedbackSetPathState, "40");
		mch.insertMenuItem(pssm, TPStrings.get("PATH_STATE_30") + " (F3)", this::onFeedbackSetPathState, "30");
		mch.insertMenuItem(pssm, TPStrings.get("PATH_STATE_20") + " (F2)", this::onFeedbackSetPathState, "20");
		mch.insertMenuItem(pssm, TPStrings.get("PATH_STATE_10") + " (F1)", this::onFeedbackSetPathState, "10");
		menu2.add(pssm);

		final JMenu pprsm = new JMenu(TPStrings.get("MENU_FEEDBACK_MARKPATH"));
		mch.insertMenuItem(pprsm, "PATH_TYPE_FERRY", this::onFeedbackPathSetFerry, "1");
		// The one-way marker is offered only in guide mode.
		if (isGuideMode)
			mch.insertMenuItem(pprsm, "PATH_MARK_ONEWAY", this::onFeedbackSetOneway);
		mch.insertMenuItem(pprsm, "PATH_MARK_FORBIDDEN", this::onFeedbackPathSetForbidden, "1", -1, 0, -1);
		menu2.add(pprsm);

		final JMenu ppasm = new JMenu(TPStrings.get("MENU_FEEDBACK_PATH_ERROR"));
		mch.insertMenuItem(ppasm, "PATH_ERROR_NOTSPLIT", this::onFeedbackPathNotSplit, null, -1, 0, -1);
		menu2.add(ppasm);

		// These routing-exclusion items reuse one handler, with "1" to exclude a path and "0" to
		// include it again.
		if (isGuideMode) {
			menu2.addSeparator();
			mch.insertMenuItem(menu2, "Weg vom Routing ausschliessen", this::onFeedbackExcludeFromRouting, "1", -1, 0,
					-1);
			mch.insertMenuItem(menu2, "Weg nicht mehr vom Routing ausschliessen", this::onFeedbackExcludeFromRouting,
					"0");
		}
		final JMenu akfSm = new JMenu(TPStrings.get("MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY"));
		menu2.addSeparator();
		// The group makes the function-key modes mutually exclusive. NONE starts selected, and the
		// admin-only modes join the same group.
		ButtonGroup bg = new ButtonGroup();
		mch.insertRadioButtonMenuItem(akfSm, bg, true, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_NONE",
				this::onAdminSetFunctionKeys, "NONE");
		mch.insertRadioButtonMenuItem(akfSm, bg, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_ORTSIZE",
				this::onAdminSetFunctionKeys, "ORT");
		mch.insertRadioButtonMenuItem(akfSm, bg, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PATHSTATE",
				this::onAdminSetFunctionKeys, "PATHSTATE");
		if (isAdminMode) {
			mch.insertRadioButtonMenuItem(akfSm, bg, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PATHSIZE",
					this::onAdminSetFunctionKeys, "PATH");
			mch.insertRadioButtonMenuItem(akfSm, bg, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_PASSSIZE",
					this::onAdminSetFunctionKeys, "COL");
			mch.insertRadioButtonMenuItem(akfSm, bg, false, "MENU_FEEDBACK_ACTIVATE_FUNCTIONKEY_SETAUTHOR",
					this::onAdminSetFunctionKeys, "AUTHOR");

		}
		menu2.add(akfSm);
		if (isAdminMode) {
			menu2.addSeparator();
			mch.insertMenuItem(menu2, "MENU_FEEDBACK_LOAD_FILES", this::onAdminImportFeedback);
			mch.insertMenuItem(menu2, "MENU_FEEDBACK_EDIT_FILES", this::onAdminEditFeedback);
		}
		return menu2;
	}

	private JMenu buildAdminMenu(MenuCreationHelper mch) {
		// -------- Admin-Menu
		final JMenu menu = new JMenu("Administration");
		menu.setMnemonic(KeyEvent.VK_D);

		final JMenu spmmenu = new JMenu("Größe für ausgewählten Pass setzen");
		// Pass sizes use even steps, 10 down to 2, each matched to the same-numbered function key.
		mch.insertMenuItem(spmmenu, "Überregional bedeutender Pass (Stilfser Joch) (F10)",
				this::onAdminSetPassSize, "10");
		mch.insertMenuItem(spmmenu,
				"Grosser, regional bedeutender Pass oder bedeutender Hochpunkt (Col du Glandon, Alpe d'Huez) (F8)",
				this::onAdminSetPassSize, "8");
		mch.insertMenuItem(spmmenu, "Normaler Pass (Hofmahd) oder Hochpunkt (F6)", this::onAdminSetPassSize, "6");
		mch.insertMenuItem(spmmenu, "Kleiner Pass oder Hochpunkt (Passo di Fletta) (F4)", this::onAdminSetPassSize,
				"4");
		mch.insertMenuItem(spmmenu, "Übergangspass (Passo di Baremone) (F2)", this::onAdminSetPassSize, "2");
		menu.add(spmmenu);

		final JMenu pmmenu = new JMenu("Straßenart für ausgewählte Wege setzen");
		mch.insertCheckBoxMenuItem(pmmenu, false, "Ortsselektion abschalten", this::onAdminDisableOrtSelection);
		mch.insertCheckBoxMenuItem(pmmenu, false, "Nicht klassifizierte Wege rot markieren",
				this::onAdminMarkNotclassifiedPaths);
		pmmenu.addSeparator();
		// Path priorities run from 60 down to 10 in steps of 10, with function-key hints from F12
		// down to F2.
		mch.insertMenuItem(pmmenu, "Hauptverkehrsstraße (z. B. 4spurig) (F12)", this::onAdminSetPathPriority, "60");
		mch.insertMenuItem(pmmenu, "Große Talstraße (Bundesstrasse im Tal) (F10)", this::onAdminSetPathPriority,
				"50");
		mch.insertMenuItem(pmmenu, "Große Straße (Bundesstrasse) (F8)", this::onAdminSetPathPriority, "40", -1, 0,
				-1);
		mch.insertMenuItem(pmmenu, "Normale Straße (Kreisstrasse) (F6)", this::onAdminSetPathPriority, "30", -1, 0,
				-1);
		mch.insertMenuItem(pmmenu, "Kleine Straße (Feldweg) (F4)", this::onAdminSetPathPriority, "20");
		mch.insertMenuItem(pmmenu, "Sehr kleine Straße (Waldweg) (F2)", this::onAdminSetPathPriority, "10", -1, 0,
				-1);
		menu.add(pmmenu);
		menu.addSeparator();
		mch.insertMenuItem(menu, "Wegpunkte umschlüsseln", this::onAdminReplaceLandmarks);
		mch.insertMenuItem(menu, "Wegpunkt finden", this::onFindLandmarkByID);
		mch.insertMenuItem(menu, "Wegpunkt löschen", this::onDeleteLandmarkByID);
		mch.insertMenuItem(menu, "Weg finden", this::onFindPathByID);
		mch.insertMenuItem(menu, "Wegpunkt in Passmarke umwandeln", this::onAdminCreateColFromLandmark, null, -1, 0,
				-1);
		mch.insertMenuItem(menu, "Nicht verbundene Wegpunkte bearbeiten", this::onProcessUnconnectedLandmarks, null,
				-1, 0, -1);
		menu.addSeparator();

		final JMenu spmenu = new JMenu("Pfad");
		mch.insertMenuItem(spmenu, "An Wegmarke splitten", this::onAdminSplitPath);
		mch.insertMenuItem(spmenu, "Löschen", this::onAdminDeletePath);
		mch.insertMenuItem(spmenu, "Normalisieren", this::onAdminNormalisePath);
		spmenu.addSeparator();
		mch.insertMenuItem(spmenu, "Ausgewählte Pfade editieren", this::onAdminEditPaths);
		mch.insertMenuItem(spmenu, "Pfad auf Höhe 0 setzen", this::onAdminSetPathToZero);
		mch.insertMenuItem(spmenu, "Profil editieren", this::onAdminPathEditProfile);
		menu.add(spmenu);
		menu.addSeparator();
		mch.insertMenuItem(menu, "Höhen aktualisieren", this::onAdminSetHeightForAll);
		mch.insertMenuItem(menu, "Locations abgleichen", this::onAdminLoadLocations);
		menu.addSeparator();
		mch.insertMenuItem(menu, "Datendateien erzeugen", this::onAdminGenerateSerFiles);
		mch.insertMenuItem(menu, "GE-Dateien generieren", this::onAdminGenerateKML);
		mch.insertMenuItem(menu, "ALLE Dateien erzeugen", this::onAdminGenerateAllFiles);

		final JMenu spsubmenu = new JMenu("Sonstiges ...");
		mch.insertCheckBoxMenuItem(spsubmenu, false, "Skalierungsfaktor anzeigen", this::onAdminShowScale);
		mch.insertMenuItem(spsubmenu, "Pfade immer anzeigen", this::onAdminShowAllPaths);
		mch.insertMenuItem(spsubmenu, "Tour: Wegstücke ohne Höhenangaben ausgeben",
				this::onExportTourPathsWithoutAlitutde);
		mch.insertMenuItem(spsubmenu, "Datenupdate für aktuelle Wegmarke erzwingen", this::onAdminForceDataUpdate);
		menu.add(spsubmenu);

		return menu;
	}

	private JMenu buildAuditMenu(MenuCreationHelper mch) {
		// -------- Audit-Menue
		final JMenu menu = new JMenu("Audit ...");
		JMenu dumpmenu = new JMenu("Dump Audit Information ...");
		// "Alle" uses the same handler as the per-collector items but passes no collector name.
		mch.insertMenuItem(dumpmenu, "Alle", this::onAuditDump);
		dumpmenu.addSeparator();
		// Collectors are listed once, when the menu is built, so collectors registered later will
		// not appear until the menu is rebuilt.
		List<String> auditcollectors = AuditService.getInstance().listCollectors();
		for (String collectorname : auditcollectors) {
			// "" + collectorname turns a null name into the text "null" rather than failing.
			mch.insertMenuItem(dumpmenu, collectorname, this::onAuditDump, "" + collectorname);
		}
		menu.add(dumpmenu);
		dumpmenu = new JMenu("Add Audit Checkpoint ...");
		dumpmenu.addSeparator();
		for (String collectorname : auditcollectors) {
			mch.insertMenuItem(dumpmenu, collectorname, this::onAuditSetCheckpoint, "" + collectorname);
		}
		menu.add(dumpmenu);
		mch.insertMenuItem(menu, "Pfadstatistiken ausgeben", this::onAuditShowPathStatistics);

		return menu;
	}

	private JMenu buildMapMenu(MenuCreationHelper mch) {
		// -------- Map-Menu
		final JMenu menu = new JMenu(TPStrings.get("MENU_MAP"));
		menu.setMnemonic(KeyEvent.VK_K);

		mch.insertMenuItem(menu, "MENU_MAP_RESET", this::onMapReset);
		menu.addSeparator();

		// Country IDs are upper-cased before the lookup, so "ch" also counts as a favourite.
		// Favourites appear in the order of the country list, not in the order given here.
		ImmutableSet<String> favouriteCountries = ImmutableSet.copyOf(ImmutableList.of("D","F","A","I","CH","E"));

		List<Country> countryList = TourenplanerEngine.getInstance().getCountryList();
		countryList.stream()
				.filter(c -> favouriteCountries.contains(c.getID().toUpperCase()))
				.forEach(c -> {
					menu.add(createCountryMenu(mch, c));
				});

		// Every country that is not a favourite goes into this submenu, so each country appears
		// exactly once across the two loops.
		final JMenu submenuCountries = new JMenu(TPStrings.get("MENU_MAP_OTHERCOUNTRIES"));
		countryList.stream()
				.filter(c -> ! favouriteCountries.contains(c.getID().toUpperCase()))
				.forEach(c -> {
					submenuCountries.add(createCountryMenu(mch, c));
				});
		menu.add(submenuCountries);
		menu.addSeparator();

		// Landkarten Update
		boolean addSep = false;
		// Reads the data source through the static app, not through this instance, so app must be
		// set before this menu is built or this line throws a NullPointerException. The map update
		// item appears only for a FileDataSource.
		if (app.datasource instanceof FileDataSource) {
			mch.insertMenuItem(menu, "MENU_MAP_UPDATE", this::onMapUpdate);
			addSep = true;
		}
		mch.insertMenuItem(menu, "MENU_BROUTER_UPDATE", this::onBrouterUpdate);
		// The BRouter item is always added, so the exit item below is always preceded by a
		// separator.
		addSep = true;

		if (addSep)
			menu.addSeparator();

		mch.insertMenuItem(menu, "MENU_MAP_EXIT", this::onExitProgram);
		return menu;
	}

	private JMenu createCountryMenu(MenuCreationHelper mch, Country c) {
		final JMenu submenu = new JMenu(c.getName());
		mch.insertMenuItem(submenu, "MENU_ALLREGIONS", this::onMapLoadCountry, c.getID());
		List<Region> regions = c.getRegions();
		// The separator is added only when there are regions, so a country without regions shows
		// just the "all regions" item.
		if (! regions.isEmpty())
			submenu.addSeparator();
		regions.forEach(r -> {
			mch.insertMenuItem(submenu, r.getName(), this::onMapLoadRegion,
						String.format("%s,%d", c.getID(), r.getID()));
		});
		return submenu;
	}

	private JMenu buildLinewidthMenu(MenuCreationHelper mch, UiClick function, String fieldname) {
		final JMenu msm = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_LINEWIDTH"));
		// Each payload is the field name, a star and a width from 1 to 10. For example, fieldname
		// "track" gives "track*3".
		mch.insertMenuItem(msm, "1", function, fieldname + "*1");
		mch.insertMenuItem(msm, "2", function, fieldname + "*2");
		mch.insertMenuItem(msm, "3", function, fieldname + "*3");
		mch.insertMenuItem(msm, "4", function, fieldname + "*4");
		mch.insertMenuItem(msm, "5", function, fieldname + "*5");
		mch.insertMenuItem(msm, "6", function, fieldname + "*6");
		mch.insertMenuItem(msm, "7", function, fieldname + "*7");
		mch.insertMenuItem(msm, "8", function, fieldname + "*8");
		mch.insertMenuItem(msm, "9", function, fieldname + "*9");
		mch.insertMenuItem(msm, "10", function, fieldname + "*10");
		return msm;
	}

	@SuppressWarnings("serial")

    private JMenu buildLinetypeMenu(MenuCreationHelper mch, String fieldname) {
        JMenu submenu = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_LINETYPE"));
        // Each argument is the field name and the line type joined by '*'. For example, the field
        // name "route" gives "route*DASH".
        mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_SOLID", this::onDisplayMapLinetype, fieldname + "*SOLID");
        mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASH", this::onDisplayMapLinetype, fieldname + "*DASH");
        mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_LONGDASH", this::onDisplayMapLinetype, fieldname + "*LONGDASH");
        mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DOT", this::onDisplayMapLinetype, fieldname + "*DOT");
        mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASHDOT", this::onDisplayMapLinetype, fieldname + "*DASHDOT");
        mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASHDOTDOT", this::onDisplayMapLinetype, fieldname + "*DASHDOTDOT");
        mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_LINETYPE_DASHDOTDOTDOT", this::onDisplayMapLinetype, fieldname + "*DASHDOTDOTDOT");
        return submenu;
    }

    private void buildToolbar() {
        toolbar = new JToolBar();

        toolbar.add(buildButton("bi_open1.png", this::onTourLoad, TPStrings.get("BUTTON_TOOLTIP_LOADTOUR")));
        toolbar.add(buildButton("disk_blue.gif", this::onTourSave, TPStrings.get("BUTTON_TOOLTIP_SAVETOUR")));
        toolbar.add(buildSpacer());

        searchField = new JTextField("", 10);
        // The same size is used as preferred, minimum and maximum, so the toolbar's box layout
        // neither stretches nor shrinks the field.
        Dimension dim = new Dimension(100, 20);
        searchField.setPreferredSize(dim);
        searchField.setMaximumSize(dim);
        searchField.setMinimumSize(dim);
        searchField.setAlignmentX(0);
        toolbar.add(searchField);
        searchField.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
                // Enter starts the search
                if (e.getKeyChar() == '\n')
                    onSearchCol(null, null, null);
            }
        });
        JButton suchbutton = new JButton(getImageIcon("find.png"));
        suchbutton.addActionListener(this);
        toolbar.add(suchbutton);
        // The literal is compared first, so an unset debug setting counts as false instead of
        // failing.
        if ("true".equals(UserSettings.getInstance().key_DEBUG_UI.get())) {
            JButton testbutton = new JButton(getImageIcon("information2.png"));
            // The tour's first day is looked up when the button is clicked, not when it is built.
            testbutton.addActionListener(e -> onDaySaveMapAsPDFDummy(currentTour.getDay(0)));
            toolbar.add(testbutton);

        }
        // The search button is built directly rather than through buildButton, so its handler is
        // registered here by hand.
        menuitems.put(suchbutton, ((UiClick) this::onSearchCol).withArg(null));
        toolbar.add(buildSpacer());

        daySelector = new JComboBox<Day.SelectorItem>();
        daySelector.addActionListener(this);
        daySelector.setPreferredSize(new Dimension(300, 20));
        daySelector.setMaximumSize(new Dimension(300, 20));
        daySelector.setMinimumSize(new Dimension(300, 20));
        toolbar.add(daySelector);
        menuitems.put(daySelector, ((UiClick) this::onChangeDay).withArg(null));

        // UNDO
        buttonUndo = buildButton("un_de.png", this::onUndo, TPStrings.get("BUTTON_TOOLTIP_UNDO"));

        // REDO
        buttonRedo = buildButton("re_de.png", this::onRedo, TPStrings.get("BUTTON_TOOLTIP_REDO"));

        // SELMODE_BEFORE
        buttonSelmodeBefore = buildButton("nav_undo_green.png", this::onInsertModeBefore, TPStrings.get("BUTTON_TOOLTIP_INSERTBEFORE"));

        // SELMODE_AFTER
        buttonSelmodeAfter = buildButton("nav_redo_green.png", this::onInsertModeAfter, TPStrings.get("BUTTON_TOOLTIP_INSERTAFTER"));

        // INSERTCUSTOM
        buttonCustomlandmark = buildButton("insert_custom.png", this::onInsertCustomLandmark, TPStrings.get("BUTTON_TOOLTIP_INSERTCUSTOMLANDMARK"));

        // BROUTER
        buttonBrouter = buildButton("insert_brouter.png", this::onInsertBrouter, TPStrings.get("BUTTON_TOOLTIP_INSERTBROUTER"));

        // ADDQDTP
        {
            buttonQdtpn = buildButton("insert_qdtp.png", this::onInsertQdtp, TPStrings.get("BUTTON_TOOLTIP_INSERTQDTP"));
        }

        // SELECT_NONE
        {
            buttonSelmodeSelect = buildButton("bullet_ball_green.gif", this::onInsertModeNone, TPStrings.get("BUTTON_TOOLTIP_SELECTITEM"));
        }

        // DELETE
        {
            buttonDeleteSelected = buildButton("delete.png", this::onDayDeleteCurrentItem, TPStrings.get("BUTTON_TOOLTIP_DELETEITEM"));
        }

        // SELMODE_PATH
        {
            buttonSelmodePath = buildButton("select_path.png", this::onInsertModePath, TPStrings.get("BUTTON_TOOLTIP_INSERTPATH"));
        }

        toolbar.add(buildSpacer());
        // ZoomPlus
        {
            JButton newitem = buildButton("zoom_in.png", this::onZoomPlus, TPStrings.get("BUTTON_TOOLTIP_ZOOMIN"));
            toolbar.add(newitem);
        }
        // ZoomMinus
        {
            JButton newitem = buildButton("zoom_out.png", this::onZoomMinus, TPStrings.get("BUTTON_TOOLTIP_ZOOMOUT"));
            toolbar.add(newitem);
        }

        toolbar.add(buildSpacer());
        toolbar.add(buttonUndo);
        toolbar.add(buttonRedo);
        toolbar.add(buildSpacer());
        toolbar.add(buttonSelmodeBefore);
        toolbar.add(buttonSelmodeAfter);
        toolbar.add(buildSpacer());
        toolbar.add(buttonCustomlandmark);
        toolbar.add(buttonBrouter);
        toolbar.add(buttonQdtpn);
        toolbar.add(buildSpacer());
        toolbar.add(buttonSelmodeSelect);
        toolbar.add(buttonDeleteSelected);
        toolbar.add(buttonSelmodePath);
        toolbar.add(buildSpacer());
        buttonInfo = buildButton("text_rich_colored.png", this::onShowInfo, TPStrings.get("BUTTON_TOOLTIP_SHOWINFO"));
        toolbar.add(buttonInfo);
        buttonPictures = buildButton("photo_scenery.png", this::onShowPictures, TPStrings.get("BUTTON_TOOLTIP_SHOWPICTURES"));
        toolbar.add(buttonPictures);
        toolbar.add(buildSpacer());
    }

    /**
     * Registers this as the listener and stores the click handler with a null argument under the
     * button. The caller still has to add the button to a container.
     */
    public JButton buildButton(String iconname, UiClick uiClick, String tooltip) {
        JButton button = new JButton(getImageIcon(iconname));
        button.addActionListener(this);
        button.setToolTipText(tooltip);
        menuitems.put(button, uiClick.withArg(null));
        return button;
    }

    private JPanel buildSpacer() {
        JPanel spacer = new JPanel();
        Dimension dim = new Dimension(10, 20);
        spacer.setPreferredSize(dim);
        spacer.setMaximumSize(dim);
        spacer.setMinimumSize(dim);
        return spacer;
    }

    /**
     * Only the icon changes to show whether undo or redo is available. The buttons are not
     * disabled. This must not run before buildToolbar has created them.
     */
    public void updateUndoButtons() {
        Undo undo = getUndo();
        buttonUndo.setIcon(getImageIcon(undo.hasUndo() ? "un.png" : "un_de.png"));
        buttonRedo.setIcon(getImageIcon(undo.hasRedo() ? "re.png" : "re_de.png"));
    }

    public void updateSelmodeButtons() {
        // Does nothing until both the map panel and the toolbar exist, so it is safe to call
        // during startup.
        if (mappanel == null || buttonSelmodeBefore == null)
            return;
        // The default background is captured once, on the first call, before any button here has
        // been set to gray or white. It is what every non-highlighted button is reset to.
        if (buttonBackground == null)
            buttonBackground = buttonSelmodeBefore.getBackground();
        buttonSelmodeBefore.setIcon(getImageIcon("nav_undo_green.png"));
        buttonSelmodeAfter.setIcon(getImageIcon("nav_redo_green.png"));
        buttonSelmodePath.setIcon(getImageIcon("select_path.png"));
        UiState.Insertmode insertmode = uiState.getClickedInsertMode();
        if (insertmode == UiState.Insertmode.INSERT_BEFORE)
            buttonSelmodeBefore.setBackground(Color.GRAY);
        else
            buttonSelmodeBefore.setBackground(buttonBackground);
        if (insertmode == UiState.Insertmode.INSERT_AFTER)
            buttonSelmodeAfter.setBackground(Color.GRAY);
        else
            buttonSelmodeAfter.setBackground(buttonBackground);
        if (insertmode == UiState.Insertmode.SELECT_PATH)
            buttonSelmodePath.setBackground(Color.GRAY);
        else
            buttonSelmodePath.setBackground(buttonBackground);
        // The key insert mode is applied after the click mode so that its white background
        // overrides the gray or default one set above. Swapping these blocks would hide the key
        // mode whenever a click mode is also active.
        UiState.Insertmode insertModeKey = uiState.getKeyInsertMode();
        if (insertModeKey == UiState.Insertmode.INSERT_BEFORE)
            buttonSelmodeBefore.setBackground(Color.WHITE);
        if (insertModeKey == UiState.Insertmode.INSERT_AFTER)
            buttonSelmodeAfter.setBackground(Color.WHITE);
        if (insertModeKey == UiState.Insertmode.SELECT_PATH)
            buttonSelmodePath.setBackground(Color.WHITE);
        // The select button shows as pressed only when no insert mode is active.
        if (insertmode == UiState.Insertmode.INSERT_NONE) {
            buttonSelmodeSelect.setIcon(getImageIcon("bullet_ball_green_pressed_withcursor.gif"));
            buttonSelmodeSelect.setBackground(Color.GRAY);
        } else {
            buttonSelmodeSelect.setIcon(getImageIcon("bullet_ball_green_withcursor.gif"));
            buttonSelmodeSelect.setBackground(buttonBackground);
        }

        if (uiState.isInsertCustom()) {
            buttonCustomlandmark.setIcon(getImageIcon("insert_custom_pressed.png"));
            buttonCustomlandmark.setBackground(Color.GRAY);
        } else {
            buttonCustomlandmark.setIcon(getImageIcon("insert_custom.png"));
            buttonCustomlandmark.setBackground(buttonBackground);
        }
        if (uiState.isInsertBrouter()) {
            buttonBrouter.setIcon(getImageIcon("insert_brouter_pressed.png"));
            buttonBrouter.setBackground(Color.GRAY);
        } else {
            buttonBrouter.setIcon(getImageIcon("insert_brouter.png"));
            buttonBrouter.setBackground(buttonBackground);
        }
        if (uiState.isInsertQdtp()) {
            buttonQdtpn.setIcon(getImageIcon("insert_qdtp_pressed.png"));
            buttonQdtpn.setBackground(Color.GRAY);
        } else {
            buttonQdtpn.setIcon(getImageIcon("insert_qdtp.png"));
            buttonQdtpn.setBackground(buttonBackground);
        }
    }

    /**
     * The repaint lets the day selector show the changed day labels; the active map shows the
     * changed day.
     */
    public void onChangeTour() {
        daySelector.repaint();
        updateViewDayMenu();
        repaintActivePanel();
    }

    /**
     * Icons are cached by file name. A missing resource makes the ImageIcon constructor throw, so
     * an empty icon is cached instead. This means the lookup is not retried and the method never
     * returns null.
     */
    public static ImageIcon getImageIcon(String sFileName) {
        ImageIcon rc = m_hImageIcons.get(sFileName);
        if (rc == null) {
            try {
                rc = new ImageIcon(TourenplanerApp.class.getResource("images/" + sFileName));
            } catch (Exception ex) {
                rc = new ImageIcon();
            }
            m_hImageIcons.put(sFileName, rc);
        }
        return rc;
    }

    /**
     * Resized icons share the cache with plain ones under the key name_width_height. For example,
     * "find.png" at 16 by 16 is stored as "find.png_16_16". The ARGB buffer keeps the source
     * image's transparency.
     */
    public static ImageIcon getImageIconResized(String sFileName, int width, int height) {
        String sResizedFilename = sFileName + "_" + width + "_" + height;
        ImageIcon rc = m_hImageIcons.get(sResizedFilename);
        if (rc == null) {
            ImageIcon icon = getImageIcon(sFileName);
            if (icon != null) {
                Image img = icon.getImage();
                BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics g = bi.createGraphics();
                g.drawImage(img, 0, 0, width, height, null);
                rc = new ImageIcon(bi);
                m_hImageIcons.put(sResizedFilename, rc);
            }
        }
        return rc;
    }

    /**
     * Rebuilds the menu from scratch and refreshes each region's loaded flag on the way. Only
     * countries with at least one loaded region get a submenu.
     */
    private void updateViewRegionMenu(MenuCreationHelper mch, JMenu regionMenu) {
        regionMenu.removeAll();
        mch.insertMenuItem(regionMenu, TPStrings.get("MENU_AUSSCHNITT_ALLEGELADENEN"), this::onZoomNormal, null, KeyEvent.VK_N, 10, -1);
        boolean isInsertBrouter = uiState.isInsertBrouter();
        List<Region> forBrouter = isInsertBrouter ? new ArrayList<>() : null;
        List<Country> countryList = TourenplanerEngine.getInstance().getCountryList();
        for (Country country : countryList) {
            // These two lists are filled in step, so the same index refers to the same region in
            // both.
            List<String> loadedRegions = new ArrayList<String>();
            List<String> loadedRegionIDs = new ArrayList<String>();
            List<Region> regions = country.getRegions();
            for (Region region : regions) {
                if (TourenplanerEngine.getLoadedMaps().isRegionLoaded(region.getID(), country.getID())) {
                    loadedRegions.add(region.getName());
                    loadedRegionIDs.add(String.valueOf(region.getID()));
                    region.setLoaded(true);
                    if (isInsertBrouter)
                        forBrouter.add(region);
                } else {
                    region.setLoaded(false);
                }
            }
            if (loadedRegions.size() == 0)
                continue;
            JMenu submenu = new JMenu(country.getName());
            regionMenu.add(submenu);
            mch.insertMenuItem(submenu, "MENU_AUSSCHNITT_ALLEGELADENENREGIONEN", this::onZoomCountry, "" + country.getID());
            submenu.addSeparator();
            for (int j = 0; j < loadedRegions.size(); j++) {
                String sName = loadedRegions.get(j);
                String sID = loadedRegionIDs.get(j);
                mch.insertMenuItem(submenu, sName, this::onZoomRegion, "" + sID);
            }
        }
        // In BRouter insert mode, the loaded regions collected above are handed over for checking.
        // Otherwise BRouter is only told that a refresh may be due.
        if (isInsertBrouter)
            BrouterEmbedding.defaultInstance().checkLoadedRegions(this, forBrouter, ImmutableList.of(), false);
        else
            BrouterEmbedding.defaultInstance().mayNeedRefresh();
    }

    /**
     * The title has the form "title (VERSION) - file - tour title - user". Each part after the
     * version appears only when it is present. The main window must be set before this is called.
     */
    void updateTitle() {
        String title = TPStrings.get("COMMON_TPLTITLE") + " (" + VERSION + ")";
        String s = currentTour.getCurrentfilename();
        if (OtherUtils.isValid(s))
            title += " - " + s;
        s = currentTour.getTitle();
        if (OtherUtils.isValid(s))
            title += " - " + s;
        if (elbelioUser != null)
            title += " - " + elbelioUser.elbelioUser;
        mainwnd.setTitle(title);
    }

    /**
     * Throws when the uuid is unknown or the item is not a checkbox item.
     */
    public void updateCheckBoxMenuStatus(String uuid, boolean bSelected) {
        JMenuItem menuitem = functionMenus.get(uuid);
        if (menuitem != null && menuitem instanceof JCheckBoxMenuItem) {
            menuitem.setSelected(bSelected);
        } else
            throw new IllegalArgumentException("CheckBoxMenuItem erwartet f\u00fcr " + uuid + "!");

    }

    /**
     * Throws when the uuid is unknown or the item is not a radio button item. This only sets the
     * item as selected.
     */
    public void updateRadioButtonMenuStatus(String uuid) {
        JMenuItem menuitem = functionMenus.get(uuid);
        if (menuitem != null && menuitem instanceof JRadioButtonMenuItem) {
            menuitem.setSelected(true);
        } else
            throw new IllegalArgumentException("RadioButtonMenuItem erwartet f\u00fcr " + uuid + "!");
    }

    /** Drops the items of the menus, and of their submenus, from menuitems. */
    private void forgetMenuItems(JMenu... menus) {
        for (JMenu menu : menus) {
            if (menu == null)
                continue;
            for (Component item : menu.getMenuComponents()) {
                menuitems.remove(item);
                if (item instanceof JMenu)
                    forgetMenuItems((JMenu) item);
            }
        }
    }

    public void updateViewDayMenu() {
        // The new helper writes into the same maps as the toolbar, so the new menu items are
        // dispatched in the same way.
        updateViewDayMenu(new MenuCreationHelper(this, menuitems, functionMenus));
    }

    public void updateViewDayMenu(MenuCreationHelper mch) {
        // The items about to go leave the dispatch map too, as every change of a day rebuilds them.
        forgetMenuItems(viewDayMenu, viewDayMenuPopup, daySelectMenu, daySelectMenuPopup, exportDayGPXMenu, exportDayCRSMenu,
                exportDayTCXMenu, exportDayPDFMenu, exportDayAllMenu, exportDayProfilePDFMenu, exportDayMapPDFMenu,
                exportDayMapRoadbookPDFMenu, exportDayMapPNGMenu, viewStageStyleMenu);
        this.viewDayMenu.removeAll();
        this.viewDayMenuPopup.removeAll();
        this.daySelectMenu.removeAll();
        this.daySelectMenuPopup.removeAll();

        // Every menu is cleared before refilling; without this, each call would append a second
        // set of day entries. exportDayAllMenu is optional and may be null, but the other menus
        // must already exist.
        this.exportDayGPXMenu.removeAll();
        this.exportDayCRSMenu.removeAll();
        this.exportDayTCXMenu.removeAll();
        this.exportDayPDFMenu.removeAll();
        if (this.exportDayAllMenu != null) {
            this.exportDayAllMenu.removeAll();
        }
        this.exportDayProfilePDFMenu.removeAll();
        this.exportDayMapPDFMenu.removeAll();
        this.exportDayMapRoadbookPDFMenu.removeAll();
        this.exportDayMapPNGMenu.removeAll();
        this.viewStageStyleMenu.removeAll();

        // Each map/profile export menu starts with a "complete trip" entry and a separator,
        // followed by one entry per day.
        mch.insertMenuItem(this.exportDayProfilePDFMenu, "LABEL_COMPLETE_TRIP", this::onTourSaveProfileAsPDF);
        exportDayProfilePDFMenu.addSeparator();
        mch.insertMenuItem(exportDayMapPDFMenu, "LABEL_COMPLETE_TRIP", this::onTourSaveMapAsPDF);
        exportDayMapPDFMenu.addSeparator();
        mch.insertMenuItem(exportDayMapRoadbookPDFMenu, "LABEL_COMPLETE_TRIP", this::onDaySaveMapAsRoadbookPDF);
        exportDayMapRoadbookPDFMenu.addSeparator();
        mch.insertMenuItem(exportDayMapPNGMenu, "LABEL_COMPLETE_TRIP", this::onDaySaveMapAsPNG);
        exportDayMapPNGMenu.addSeparator();

        Day currentday = this.currentTour.getCurrentday();

        ButtonGroup group = new ButtonGroup();
        ButtonGroup grouppopup = new ButtonGroup();

        for (int i = 0; i < this.currentTour.getSize(); i++) {
            Day day = this.currentTour.getDay(i);

            boolean bSelected = false;
            // The current day is matched by identity, so exactly that day's radio item starts
            // selected in both day selectors.
            if (currentday == day) {
                bSelected = true;
            }

            // The action command is the day index as a string, e.g. "3" for the fourth day;
            // handlers turn it back into a day of currentTour.
            mch.insertMenuItem(viewDayMenu, day.toLongString(), this::onZoomDay, "" + i);
            mch.insertMenuItem(viewDayMenuPopup, day.toLongString(), this::onZoomDay, "" + i);

            mch.insertRadioButtonMenuItem(daySelectMenu, group, bSelected, day.toLongString(), this::onChangeDay,
                    "" + i);
            mch.insertRadioButtonMenuItem(daySelectMenuPopup, grouppopup, bSelected, day.toLongString(),
                    this::onChangeDay, "" + i);

            mch.insertMenuItem(exportDayGPXMenu, day.toLongString(), this::onDayExportGPX, "" + i);

            mch.insertMenuItem(exportDayCRSMenu, day.toLongString(), this::onTourExportCRS, "" + i);
            mch.insertMenuItem(exportDayTCXMenu, day.toLongString(), this::onTourExportTCX, "" + i);

            mch.insertMenuItem(exportDayPDFMenu, day.toLongString(), this::onDaySaveAsPDF, "" + i);

            mch.insertMenuItem(exportDayProfilePDFMenu, day.toLongString(), this::onDaySaveProfileAsPDF, "" + i);

            if (this.exportDayAllMenu != null) {
                mch.insertMenuItem(exportDayAllMenu, day.toLongString(), this::onDaySaveAsAll, "" + i);
            }

            mch.insertMenuItem(exportDayMapPDFMenu, day.toLongString(), this::onDaySaveMapAsPDF, "" + i);

            mch.insertMenuItem(exportDayMapRoadbookPDFMenu, day.toLongString(), this::onDaySaveMapAsRoadbookPDF, "" + i);
            mch.insertMenuItem(exportDayMapPNGMenu, day.toLongString(), this::onDaySaveMapAsPNG, "" + i);
            JMenu submenu = new JMenu(day.toLongString());
            mch.insertMenuItem(submenu, "MENU_VIEW_MAPSETTINGS_COLOR", this::onViewEditStageStyleColor, "" + i);
            submenu.add(buildLinewidthMenu(mch, this::onViewEditStageStyleLinewidth, String.valueOf(i)));
            this.viewStageStyleMenu.add(submenu);
        }

        // The print settings submenu is appended after a second separator, below the per-day
        // entries.
        exportDayMapPDFMenu.addSeparator();
        JMenu submenu5_1 = new JMenu(TPStrings.get("LABEL_MAP_PRINT_SETTINGS"));

        JMenu submenu5_1a = new JMenu(TPStrings.get("MENU_OPTION_PRINT_PAGEFORMAT"));
        ButtonGroup group5_1a = new ButtonGroup();
        int actPageOrientation = (int) UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.getLong();
        // Stored orientation codes are 0 = auto, 2 = landscape and 1 = portrait, so the menu order
        // does not follow the numeric order.
        mch.insertRadioButtonMenuItem(submenu5_1a, group5_1a, actPageOrientation == 0, "MENU_OPTION_PRINT_PAGEFORMAT_AUTO",
                this::onOptionPrintmapPageorientation, "0");
        mch.insertRadioButtonMenuItem(submenu5_1a, group5_1a, actPageOrientation == 2,
                "MENU_OPTION_PRINT_PAGEFORMAT_LANDSCAPE", this::onOptionPrintmapPageorientation, "2");
        mch.insertRadioButtonMenuItem(submenu5_1a, group5_1a, actPageOrientation == 1,
                "MENU_OPTION_PRINT_PAGEFORMAT_PORTRAIT", this::onOptionPrintmapPageorientation, "1");
        submenu5_1.add(submenu5_1a);

        JMenu submenu5_1b = new JMenu(TPStrings.get("MENU_OPTION_PRINT_TEXTSIZE"));
        ButtonGroup group5_1b = new ButtonGroup();
        // Text size and transparency are compared with exact double equality. A stored value other
        // than the listed ones leaves no radio item selected.
        double actTextsize = UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.getDouble();
        mch.insertRadioButtonMenuItem(submenu5_1b, group5_1b, actTextsize == 1.0, "MENU_OPTION_PRINT_TEXTSIZE_SMALL",
                this::onOptionPrintmapTextsize, "1");
        mch.insertRadioButtonMenuItem(submenu5_1b, group5_1b, actTextsize == 1.5, "MENU_OPTION_PRINT_TEXTSIZE_MEDIUM",
                this::onOptionPrintmapTextsize, "1.5");
        mch.insertRadioButtonMenuItem(submenu5_1b, group5_1b, actTextsize == 2, "MENU_OPTION_PRINT_TEXTSIZE_LARGE",
                this::onOptionPrintmapTextsize, "2");
        submenu5_1.add(submenu5_1b);

        JMenu submenu5_1c = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_TRANSPARENCY"));
        ButtonGroup group5_1c = new ButtonGroup();
        double actTransparency = UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.getDouble();
        mch.insertRadioButtonMenuItem(submenu5_1c, group5_1c, actTransparency == 1.0,
                "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_NO", this::onOptionPrintmapTransparency, "1");
        mch.insertRadioButtonMenuItem(submenu5_1c, group5_1c, actTransparency == 0.75,
                "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_LIGHT", this::onOptionPrintmapTransparency, "0.75");
        mch.insertRadioButtonMenuItem(submenu5_1c, group5_1c, actTransparency == 0.5,
                "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_MEDIUM", this::onOptionPrintmapTransparency, "0.5");
        mch.insertRadioButtonMenuItem(submenu5_1c, group5_1c, actTransparency == 0.25,
                "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_VERY", this::onOptionPrintmapTransparency, "0.25");
        submenu5_1.add(submenu5_1c);

        mch.insertCheckBoxMenuItem(submenu5_1, UserSettings.getInstance().key_PRINTMAP_GREYSCALE.getBoolean(),
                "MENU_OPTION_PRINT_MAP_BLACKWHITE", this::onOptionPrintmapGreyscale);
        this.exportDayMapPDFMenu.add(submenu5_1);
    }

    public static void startBrowser(String url) {
        Matcher m = Pattern.compile("^https?://").matcher(url);
        if (!m.find()) {
            url = "http://" + url;
        }

        String sBrowser = UserSettings.getInstance().key_PATH_BROWSER.get();

        if (OtherUtils.isEmpty(sBrowser)) {
            sBrowser = programFiles.get("browser");
        }

        try {
            if (OS.isWindows() || OS.isWindowsXP() || OS.isWindows2003()) {
                // The configured browser is used only when the standard browser is switched off
                // and a path is known; otherwise cmd.exe "start" opens the system default.
                if (!UserSettings.getInstance().key_PATH_USESTANDARDBROWSER.getBoolean()
                        && !OtherUtils.isEmpty(sBrowser)) {
                    startProgram("Windows", "Browser", sBrowser, url);
                } else {
                    // escape the characters cmd.exe treats as command separators or redirections
                    url = url.replaceAll("[&|<>]", "^$0");
                    LOG.debug("start Browser unter Windows: 'cmd.exe /c {}'", url);
                    Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", "start", url });
                }
            } else if (OS.isLinux()) {
                startProgram("Linux", "Browser", sBrowser, url);
            } else if (OS.isMacOSX()) {
                startProgram("MacOS", "Browser", "open", url);
            } else {
                LOG.debug("start Browser Betriebssystem nicht erkannt!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startGoogleEarth(String sKML) {
        startProgram("GoogleEarth", sKML, UserSettings.getInstance().key_PATH_GOOGLEEARTH);
    }

    public static void startPdfViewer(String filename) {
        startProgram("PdfViewer", filename, UserSettings.getInstance().key_PATH_PDFVIEWER);
    }

    public static void startProgram(String program, String filename, UserSettings.StringKey key) {
        try {
            // On Windows the key is ignored and explorer.exe opens the file with its associated
            // program.
            if (OS.isWindows() || OS.isWindowsXP() || OS.isWindows2003()) {
                startProgram("Windows", program, "explorer.exe", filename);
            } else if (OS.isLinux()) {
                String programFile = key.get();
                if (OtherUtils.isEmpty(programFile)) {
                    // The fallback key is the lowercased program name, e.g. "GoogleEarth" looks up
                    // "googleearth", which is the entry filled by the "-googleearth:" argument.
                    programFile = programFiles.get(program.toLowerCase());
                }
                startProgram("Linux", program, programFile, filename);
            } else if (OS.isMacOSX()) {
                startProgram("MacOS", program, "open", filename);
            } else {
                LOG.debug("startPdfViewer Betriebssystem nicht erkannt!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void startProgram(String os, String program, String programFile, String filename) throws IOException {
        LOG.debug("start {} unter {}: '{} {}'", program, os, programFile, filename);
        // Passing an array makes the file name a single argument without shell word splitting, so
        // paths with spaces survive.
        Runtime.getRuntime().exec(new String[] { programFile, filename });
    }

    /**
     * Copies titles and descriptions from the tour and its days into the panels; getTourInfo
     * copies them back.
     */
    void setTourInfo() {
        for (int i = 0; i < this.tabbedPane.getComponentCount(); i++) {
            Component component = this.tabbedPane.getComponentAt(i);
            if (component instanceof DayPanelV2) {
                DayPanelV2 daypanel = (DayPanelV2) component;
                Day day = daypanel.getDay();
                daypanel.getInfoTab().setTxtName(day.getTitle());
                daypanel.getInfoTab().setTxtDescription(day.getDescription());
            } else if (component instanceof TourPanel) {
                TourPanel tourpanel = (TourPanel) component;
                tourpanel.txtName.setText(this.currentTour.getTitle());
                tourpanel.txtBeschreibung.setText(this.currentTour.getDescription());
            }
        }
    }

    private void getTourInfo() {
        for (int i = 0; i < this.tabbedPane.getComponentCount(); i++) {
            Component component = this.tabbedPane.getComponentAt(i);
            if (component instanceof DayPanelV2) {
                DayPanelV2 daypanel = (DayPanelV2) component;
                Day day = daypanel.getDay();
                day.setTitle((daypanel.getInfoTab().getTxtName()));
                day.setDescription(daypanel.getInfoTab().getTxtDescription());
            } else if (component instanceof TourPanel) {
                TourPanel tourpanel = (TourPanel) component;
                this.currentTour.setTitle(tourpanel.txtName.getText());
                this.currentTour.setDescription(tourpanel.txtBeschreibung.getText());
            }
        }
    }

    /**
     * Returns the first TourPanel tab, or null when there is none.
     */
    public TourPanel getTourPanel() {
        for (int i = 0; i < this.tabbedPane.getComponentCount(); i++) {
            Component component = this.tabbedPane.getComponentAt(i);
            if (component instanceof TourPanel) {
                return (TourPanel) component;
            }
        }
        return null;
    }

    /** The day tabs as they stand in the tabbed pane (dayPanels goes stale when days are inserted or moved). */
    private List<DayPanelV2> dayPanelTabs() {
        List<DayPanelV2> panels = new ArrayList<>();
        for (Component component : tabbedPane.getComponents())
            if (component instanceof DayPanelV2) panels.add((DayPanelV2) component);
        return panels;
    }

    public DayPanelV2 getDayPanel(int idx) {
        int iCount = 0;
        for (int i = 0; i < this.tabbedPane.getComponentCount(); i++) {
            Component component = this.tabbedPane.getComponentAt(i);
            // idx counts only DayPanelV2 tabs, skipping the tour panel and any other tabs. The
            // method returns null when fewer than idx + 1 day panels exist.
            if (component instanceof DayPanelV2) {
                if (idx == iCount) {
                    return (DayPanelV2) component;
                } else {
                    iCount++;
                }
            }
        }
        return null;
    }

    public File getTempFile(String name, String ext) throws IOException {
        File tempfile = File.createTempFile(name, ext);
        // The absolute path is recorded in tempFiles so the file can be found later.
        this.tempFiles.add(tempfile.getAbsolutePath());
        return tempfile;
    }

    /**
     * Gibt das temp Verzeichnis zurück.
     * 
     * @return null wenn kein Temp-Verzeichnis ermittelt werden kann.
     */

    private static String getTempDir() {
        try {
            // The directory is found by creating a throwaway temp file and cutting its name off
            // the path. The file is deleted again, and any failure yields null.
            File tempfile = File.createTempFile("" + System.currentTimeMillis(), ".tmp");
            String path = tempfile.getAbsolutePath();
            int idx = path.lastIndexOf(File.separatorChar);
            if (idx > -1) {
                path = path.substring(0, idx);
            } else {
                path = null;
            }
            tempfile.delete();

            return path;

        } catch (Exception e) {
            return null;
        }
    }

    protected void evaluateArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            LOG.info(args[i]);
            // Prefixes are matched case-insensitively with startsWith, so "-administrator" also
            // sets admin mode. Only the first matching branch runs, and unknown arguments are
            // ignored. The datasource value is lowercased, while the other values keep their
            // original case.
            if (args[i].toLowerCase().startsWith("-datasource:")) {
                this.useDataSource = args[i].toLowerCase().substring("-datasource:".length());
            } else if (args[i].toLowerCase().startsWith("-admin")) {
                this.isAdminMode = true;
            } else if (args[i].toLowerCase().startsWith("-guide")) {
                this.isGuideMode = true;
            } else if (args[i].toLowerCase().startsWith("-mtb")) {
                this.isMTBMode = true;
            } else if (args[i].toLowerCase().startsWith("-gps")) {
                this.isGPSMode = true;
            } else if (args[i].toLowerCase().startsWith("-onlinemode")) {
                tilesBackground = true;
            } else if (args[i].toLowerCase().startsWith("-sqz")) {
                SHOW_SQZ = true;
            } else if (args[i].toLowerCase().startsWith("-feedback")) {
                this.isFeedback = true;
            } else if (args[i].toLowerCase().startsWith("-classic")) {
                this.classicview = true;
            } else if (args[i].toLowerCase().startsWith("-appdir:")) {
                this.applicationDir = args[i].substring("-appdir:".length());
            } else if (args[i].toLowerCase().startsWith("-mapdef:")) {
                this.mapdefinitionfile = args[i].substring("-mapdef:".length());
            } else if (args[i].toLowerCase().startsWith("-browser:")) {
                programFiles.put("browser", args[i].substring("-browser:".length()));
            } else if (args[i].toLowerCase().startsWith("-startaction:")) {
                this.startaction = args[i].substring("-startaction:".length());
            } else if (args[i].toLowerCase().startsWith("-googleearth:")) {
                programFiles.put("googleearth", args[i].substring("-googleearth:".length()));
            } else if (args[i].toLowerCase().startsWith("-forcelang:")) {
                TPStrings.forceLanguage(args[i].substring("-forcelang:".length()));
            } else if (args[i].toLowerCase().startsWith("-system.out:")) {
                String out = args[i].substring("-system.out:".length());
                // If the file cannot be opened, the trace is printed and standard output stays as
                // it was.
                try {
                    FileOutputStream fos = new FileOutputStream(out);
                    PrintStream ps = new PrintStream(fos);
                    System.setOut(ps);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (i == args.length - 1 && args[i].toLowerCase().endsWith(".qdtp")) {
                this.startFilename = args[i];
            }

        }

        // applicationDir must already be set here, normally by "-appdir:", because it is
        // dereferenced unconditionally. The trailing separator lets callers append file names
        // directly, e.g. "/opt/tp" becomes "/opt/tp/".
        if (!this.applicationDir.endsWith("" + File.separatorChar)) {
            this.applicationDir += File.separatorChar;
        }

        // Admin mode forces GPS and feedback on, whatever other arguments were given.
        if (this.isAdminMode) {
            this.isGPSMode = true;
            this.isFeedback = true;
        }

        RuntimeConfig config = RuntimeConfig.getInstance();
        config.applicationDir = this.applicationDir;

    }

    public Undo getUndo() {
        // With no tour or no current day, the non-recording Undo is returned, so callers get no
        // null in these cases.
        if (this.currentTour == null) {
            return Undo.nonrecording;
        }

        Day currentday = this.currentTour.getCurrentday();
        if (currentday == null) {
            return Undo.nonrecording;
        }

        return currentday.undo;
    }

    public void showPopUpMenu(MouseEvent event) {
        // popupMenu must have been built before the first call.
        this.popupMenu.show(event.getComponent(), event.getX(), event.getY());
    }

    public static Color fetchColor(Color oldcolor, String title) {
        Color newcolor;
        newcolor = JColorChooser.showDialog(app.mappanel, title, oldcolor);

        // A cancelled chooser returns null, in which case the old color is kept.
        return newcolor != null ? newcolor : oldcolor;
    }

    public static File getOutputDirectory(String title, String sStartdir) {
        Component parent = TourenplanerApp.getApplicationInstance().getMappanel();
        File startdir = null;

        // Without a start directory the system temp directory is used; if that fails too, the
        // chooser opens at its default.
        if (sStartdir == null) {
            sStartdir = getTempDir();
        }

        if (sStartdir != null) {
            startdir = new File(sStartdir);
        }

        boolean bHabeFile = false;

        File selectedFile;
        // The dialog repeats until an existing directory is chosen or a missing one is created.
        // Declining creation or a failed mkdir reopens the chooser.
        do {
            JFileChooser fc = new JFileChooser();

            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            if (startdir != null && startdir.exists()) {
                fc.setCurrentDirectory(startdir);
            }
            fc.setFileFilter(OtherUtils.getFileFilter(null, "Alle Dateien (*.*)", true));

            if (title != null) {
                fc.setDialogTitle(title);
            }

            int state = fc.showOpenDialog(parent);

            // Any result other than APPROVE_OPTION (0), such as cancel or error, ends the loop
            // with null.
            if (state != JFileChooser.APPROVE_OPTION)
                return null;

            selectedFile = fc.getSelectedFile();
            selectedFile.getAbsolutePath();
            if (!selectedFile.exists()) {
                int rc = JOptionPane.showOptionDialog(parent, TPStrings.get("QUESTION_MAKEDIR"),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, getImageIcon("help2_48.png"), null, null);

                if (rc == JOptionPane.YES_OPTION) {
                    // mkdir creates only the last path element, so a missing parent makes it fail.
                    if (selectedFile.mkdir() == false) {
                        JOptionPane.showMessageDialog(parent, TPStrings.get("ERROR_MAKEDIR"),
                                TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
                                getImageIcon("information2_48.png"));
                    } else {
                        bHabeFile = true;
                    }
                }

            } else if (!selectedFile.isDirectory()) {
                JOptionPane.showMessageDialog(parent, TPStrings.get("ERROR_PATH_IS_NO_DIR"),
                        TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.WARNING_MESSAGE,
                        getImageIcon("information2_48.png"));

            } else {
                bHabeFile = true;
            }
        } while (!bHabeFile);

        return selectedFile;
    }


    public IMapPanelInterface getActiveMapPanel() { return getActiveMapPanel(true); }
    public IMapPanelInterface getActiveMapPanel(boolean onlyIfActivated)
    {
	    Component comp = tabbedPane.getSelectedComponent();
	    
	    if (comp instanceof MapPanel)
	        return mappanel;

		if (comp instanceof GMMapPanel)
	        return gmmappanel;

		// Evtl. MapPanel innerhalb des Tagesplaners:
		if (comp instanceof DayPanelV2)
		    return ((DayPanelV2)comp).getMapPanel();

		// This fallback only checks the first tab, and returns the stored panel field rather than
		// the component itself.
		if (!onlyIfActivated)
		{
            comp = tabbedPane.getComponentAt(0);
	        if (comp instanceof MapPanel)
	            return mappanel;
                if (comp instanceof GMMapPanel)
	            return gmmappanel;
		}

	    return null;
    }
    
    public String getSafeLanguage()
    {
        // The result is cached after the first call, so a later change to the language setting is
        // not picked up.
        if (this.sLanguage != null)
        {
            return this.sLanguage;
        }
        else
        {
            this.sLanguage = UserSettings.getInstance().key_LANGUAGE.get();

            // The value "System" (any case) or an empty setting falls back to the JVM's
            // user.language, and "en" is the last resort.
            if (OtherUtils.isEmpty(this.sLanguage)  ||  this.sLanguage.compareToIgnoreCase("System") == 0)
            {
                this.sLanguage = System.getProperty("user.language");
            }

            if (OtherUtils.isEmpty(this.sLanguage))
            {
                this.sLanguage = "en";
            }
            return this.sLanguage;
        }
    }


    private void updateViewRegionMenu()
    {
        // Both menus are built with one helper that shares the menuitems and functionMenus maps.
        MenuCreationHelper mch = new MenuCreationHelper(this, menuitems, functionMenus);
        updateViewRegionMenu( mch, this.viewRegionMenu  );
        updateViewRegionMenu( mch, this.viewRegionMenuPopup  );
    }

    private boolean checkEmptyTour(String param, boolean addTour)
    {
        // The question is skipped for "quiet" calls, for an empty tour, and when the tour is being
        // added to rather than replaced.
        if ( !"quiet".equals(param)  &&  !this.currentTour.isEmpty()  &&  !addTour )
        {
            // Sentences are split onto separate lines for the dialog. Only an explicit No cancels,
            // so closing the dialog counts as proceeding.
            int rc = JOptionPane.showOptionDialog( mappanel, TPStrings.get("MENU_TOUR_RESET_ASK").replace(". ", ".\n"), TPStrings.get("COMMON_MSGBOX_TITLE"),
                                                   JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                                                   getImageIcon("help2_48.png"), null, null);
            return (rc != JOptionPane.NO_OPTION);
        }

        return true;
    }

    private static String getVersionString(String version)
    {
        // This extracts a token such as "1.2.3-beta" from a longer string like "Version 1.2.3-beta
        // build". If there is no match, the whole input is returned unchanged.
        Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+-[a-zA-Z0-9_]+");
        Matcher matcher = pattern.matcher(version);
        if (matcher.find())
        {
            return version.substring(matcher.start(), matcher.end());
        }
        return version;
    }

    


    public static File selectFile(String title, String sStartdir)
    {
        Component	parent = getApplicationInstance().getMappanel();
        boolean		bHabeFile = false;
        File	startdir = null;

        // A null start directory falls back to the temp directory.
        if ( sStartdir == null )
            sStartdir = getTempDir();

        if ( sStartdir != null )
            startdir = new File(sStartdir);
        // This repeats until an existing regular file is chosen. Cancel returns null, while
        // missing files and directories show a warning and reopen the chooser.
        do
        {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            if (startdir.exists())
                fc.setCurrentDirectory(startdir);
            fc.setFileFilter(new FileFilter()
            {
                @Override
                public boolean accept(File f)
                {
                    return true;
                }

                @Override
                public String getDescription()
                {
                    return "Alle Dateien (*.*)";
                }
            });

            if (title != null)
                fc.setDialogTitle(title);

            int state = fc.showOpenDialog(parent);
            if (state != JFileChooser.APPROVE_OPTION)
                return null;

            File file = fc.getSelectedFile();
            file.getAbsolutePath();
            if (!file.exists())
            {
                JOptionPane.showMessageDialog(parent,
                                              TPStrings.get("ERROR_FILENOTFOUND"),
                                              TPStrings.get("COMMON_MSGBOX_TITLE"),
                                              JOptionPane.WARNING_MESSAGE,
                                              getImageIcon("information2_48.png") );
            }
            else
                if (file.isDirectory())
                    JOptionPane.showMessageDialog(parent,
                                                  TPStrings.get("ERROR_PATH_IS_DIR"),
                                                  TPStrings.get("COMMON_MSGBOX_TITLE"),
                                                  JOptionPane.WARNING_MESSAGE,
                                                  getImageIcon("information2_48.png") );
                else
                    bHabeFile = true;

            if (bHabeFile)
                return file;

        }
        while (!bHabeFile);
        return null;
    }

    public List<Landmark> findWaypointsInExtent(Extent extent)
    {
        // A new list is returned on every call and is never null.
        List<Landmark> list = new ArrayList<Landmark>();

        TourenplanerEngine.getLoadedMaps().findLandmarksInExtent( extent, list, -1 );

        return list;
    }

    public List<Path> findPathsInExtent(Extent extent)
    {
        List<Path> list = new ArrayList<Path>();

        TourenplanerEngine.getLoadedMaps().findPathsInExtent(extent, list);

        return list;
    }


    /**
     * Returns true only when a landmark was found near both path ends and no exception occurred.
     * An end that finds a landmark is still stored even if the other end fails, so the path can be
     * left half-updated with a false result.
     */
    public boolean setPathEndpoints(Path path, boolean bUpdate)
    {
        boolean rc = true;
        try
        {
            List<Position3D> points = path.getPoints();
            Landmark markstart = path.getStartPoint();

            Landmark markend = path.getEndPoint();

            if (points.size() < 2)
                return false;

            Position3D startpos =  points.get(0);
            // If the first point already sits on the current start landmark (under 1.0e-8 apart),
            // the search uses the second point instead. The size check here always holds, because
            // paths with fewer than two points returned above.
            if (markstart != null  &&  CoordinateUtils.getCoordDistance(startpos, markstart.getPosition()) < 1.0e-8  &&  (points.size() > 1))
            {
                startpos = points.get(1);
            }

            Position3D endpos = points.get(points.size() - 1);
            if (markend != null  &&  CoordinateUtils.getCoordDistance(endpos, markend.getPosition()) < 1.0e-8  &&  (points.size() > 1))
            {
                endpos = points.get(points.size() - 2);
            }

            markstart = null;
            markend = null;

            List<de.elbelio.tourenplaner.common.map.Map> maps = TourenplanerEngine.getLoadedMaps().getList();
            // Each map's call receives the previous result as an argument, so the search spans all
            // loaded maps rather than only the last one.
            for (de.elbelio.tourenplaner.common.map.Map map : maps)
            {
                markstart = map.guessBestLandmarkFit( startpos.getX(), startpos.getY(), markstart, -1, true );
                markend = map.guessBestLandmarkFit( endpos.getX(), endpos.getY(), markend, -1, true );
            }



            if (markstart != null  &&  markend != null)
            {
                // Landmark liegt mehr als 0,0001 Grad vom Path-Ende entfernt
                if (CoordinateUtils.getCoordDistance(endpos, markend.getPosition()) > 1.0e-4)
                {
                    markend = null;
                }
            }

            if (markstart != null)
            {
                // Landmark liegt mehr als 0,0001 Grad vom Path-Start entfernt
                if ( CoordinateUtils.getCoordDistance(startpos, markstart.getPosition()) > 1.0e-4)
                {
                    markstart = null;
                }
            }

            if (markstart != null)
                path.setStartPoint(markstart);


            if (markend != null)
            {
                // Landmark liegt mehr als 0,0001 Grad vom Path-Ende entfernt
                if (CoordinateUtils.getCoordDistance(endpos, markend.getPosition()) > 1.0e-4)
                {
                    markend = null;
                }
            }

            if (markend != null)
                path.setEndPoint(markend);

            // The path tool only runs when both endpoints were matched and the caller asked for an
            // update.
            if (markstart != null  &&  markend != null)
            {
                if (bUpdate)
                {
                    PathTool pathtool = new PathTool();
                    pathtool.init(null);
                    pathtool.updateEndpoints(path);
                    pathtool.exit();
                }
            }
            else
            {
                rc = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            rc = false;
        }

        return rc;
    }

    private void fillTableOrtRegion()
    {
        try
        {
            long lStart = System.currentTimeMillis();
            Statement stmt = ((DBDataSource)this.datasource).con.createStatement( );

            // All rows are deleted before the rebuild, so any failure partway through leaves the
            // table only partly refilled.
            stmt.executeUpdate ("DELETE * FROM OrtRegion");

            PreparedStatement pstmtInsert = ((DBDataSource)this.datasource).con.prepareStatement("INSERT INTO OrtRegion (OrtID, RegionID) VALUES (?,?)");

            int ortsID;
            int regionID;
            ResultSet rset = stmt.executeQuery( "SELECT OrtsID, Region from Orte" );
            while ( rset.next() )
            {
                ortsID = rset.getInt(1);
                String region = rset.getString(2);
                if (region != null)
                {
                    try
                    {
                        // The Region column holds semicolon-separated ids. For example, "3; 17;;"
                        // inserts (id,3) and (id,17), and blank tokens are skipped.
                        StringTokenizer tok = new StringTokenizer(region, ";");
                        while ( tok.hasMoreTokens() )
                        {
                            String r = tok.nextToken().trim();
                            if ( r.length() > 0 )
                            {
                                regionID = Integer.parseInt(r);
                                pstmtInsert.setInt(1, ortsID);
                                pstmtInsert.setInt(2, regionID);
                                pstmtInsert.executeUpdate();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        LOG.error("Exception bei OrtsID {}", ortsID);
                        e.printStackTrace();
                    }
                }
            }

            rset.close();
            stmt.close();
            long lEnd = System.currentTimeMillis();
            // Integer division truncates to whole seconds, so 1999 ms is logged as 1.
            LOG.debug("fillTableOrtRegion - elapsed: {} s", (lEnd - lStart) / 1000l);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void fillTableWegeRegion()
    {
        try
        {
            long lStart = System.currentTimeMillis();
            Statement stmt = ((DBDataSource)this.datasource).con.createStatement( );

            stmt.executeUpdate ("DELETE * FROM WegRegion");

            PreparedStatement pstmtInsert = ((DBDataSource)this.datasource).con.prepareStatement ("INSERT INTO WegRegion (WegID, RegionID) VALUES (?,?)");

            int wegID;
            int regionID;
            ResultSet rset = stmt.executeQuery( "SELECT ID, Region from Wege" );
            while ( rset.next() )
            {
                wegID = rset.getInt(1);
                String region = rset.getString(2);
                if (region != null)
                {
                    try
                    {
                        // The Region column uses the same semicolon format and the same per-record
                        // error handling as fillTableOrtRegion.
                        StringTokenizer tok = new StringTokenizer(region, ";");
                        while ( tok.hasMoreTokens() )
                        {
                            String r = tok.nextToken().trim();
                            if ( r.length() > 0 )
                            {
                                regionID = Integer.parseInt(r);
                                pstmtInsert.setInt(1, wegID);
                                pstmtInsert.setInt(2, regionID);
                                pstmtInsert.executeUpdate();
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        LOG.error("Exception bei WegID {}", wegID);
                        e.printStackTrace();
                    }
                }
            }

            rset.close();
            stmt.close();
            long lEnd = System.currentTimeMillis();
            LOG.debug("fillTableWegeRegion - elapsed: {} s", (lEnd - lStart) / 1000l);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getUnconnectedPassInformation()
    {
        StringBuilder sbRes = new StringBuilder();
        try
        {
            URL url = new URL("http://www.routeplanner.example/TPServer/AdminTools?action=listUnconnectedLandmarks");

            InputStream in = url.openStream();
            LineNumberReader inreader = new LineNumberReader(new InputStreamReader(in));

            String sZeile;
            // Lines are joined without separators. Any exception silently ends reading and returns
            // what was collected so far, possibly an empty string.
            while ((sZeile = inreader.readLine()) != null)
            {
                sbRes.append(sZeile);
            }
            in.close();

        }
        catch (Exception e)
        {}
        return sbRes.toString();
    }


    
    
    private void repaintActivePanel()
    {
        // This only repaints when a map panel is currently selected, because the default call
        // requires an activated panel.
        IMapPanelInterface panel = getActiveMapPanel();
        if (panel != null)
            panel.repaintMap();
    }
}
