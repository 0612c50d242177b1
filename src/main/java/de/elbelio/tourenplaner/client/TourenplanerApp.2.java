package de.elbelio.tourenplaner.client;

import static org.slf4j.LoggerFactory.getLogger;

import de.elbelio.tourenplaner.client.data.AccessDataSource;
import de.elbelio.tourenplaner.client.data.DerbyDataSource;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.MTBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.data.mySQLDataSource;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.ImageProvider;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.OtherUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jdesktop.swingx.JXTipOfTheDay;
import org.jdesktop.swingx.tips.TipLoader;
import org.jdesktop.swingx.tips.TipOfTheDayModel;
import org.slf4j.Logger;

public class TourenplanerApp extends JApplet implements ActionListener
{
	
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
				tilesBackground = "MAPSFORGE".equals(settings.key_VIEW_TILEMAP.get());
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
						uiState.popInsertmode(UiState.Insertmode.INSERT_BEFORE);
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
			gmmappanel = new GMMapPanel.ForUi(this,false);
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
	
	/* ============  START ============ */
	
	/**
	 * holds property file
	 */
	private static final Properties applicationProperties = new Properties();

	/**
	 * change tile map to background
	 */
	public static boolean tilesBackground = false;

	private static JFrame mainwnd;

	public static final Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
	public static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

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

	private static final Logger LOG = getLogger(TourenplanerApp.class);

	/**
	 * MapsforgeConfig, loaded from the user settings
	 */
	public MapsForgeConfig mapsForgeConfig = new MapsForgeConfig();

	/**
	 * Menuitems-List
	 */
	private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<>();

	// Daten, die beim Neuzeichnen der ganzen Karte gebraucht werden
	private Container GrundPanel = null; // Panel mit den Anzeigen

	/**
	 * zeichnet eine Karte
	 */
	private MapPanel mappanel = null; // die eigentliche Karte
	public final UiState uiState = new UiState();
	private GMMapPanel gmmappanel = null; // Kachelkarte
	
	/** hält Tabs; Index 0 die Hauptanzeige; Index 1 die Tourinfos; Index 2-... Tage */
	public JTabbedPane tabbedPane = null;

	/** ist die aktuelle Tour und deren Daten */
	private Tour currentTour = new Tour();

	/** den zu verwendenden DatenProvider initialisieren */
	public String useDataSource = null;
	TourenplanerDataSource datasource=null;
	public TPAdmin tpadmin = null;

	public boolean isAdminMode = false;
	public boolean isMTBMode = false;
	private boolean classicview = false;
	private String applicationDir;
	private String mapdefinitionfile;
	FeedbackClient feedbackClient;
	public MapTileProvider currentMapTileProvider;
	private FeedbackClient.LoginData elbelioUser;
	private TourPanel tourPanel;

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
			// The starting tip comes from the clock, e.g. 1234567 ms with 10 entries gives tip 7.
			int currenttip = (int) (System.currentTimeMillis() % tips.size());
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
			this.setCursor(hourglassCursor);
			try {
				fkt.click.onClick(event,fkt.arg,fkt.getUuid());
				bHandled = true;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			finally {
				this.setCursor(defaultCursor);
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
		// YES_OPTION and OK_OPTION are both 0, so Yes quits. exitApplication runs before the JVM
		// stops.
		if (rc==JOptionPane.OK_OPTION) {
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
}
