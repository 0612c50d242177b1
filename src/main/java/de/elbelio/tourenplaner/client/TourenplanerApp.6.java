package de.elbelio.tourenplaner.client;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.options.MapsforgeSettingsDialog;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Facility;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.maptile.MapTileProvider;
import de.elbelio.tourenplaner.common.maptile.MapTileProviderList;
import de.elbelio.tourenplaner.common.maptile.mapsforge.MapsForgeConfig;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;

/**
 * The menu handlers all take (event, param, uuid). param carries the value of the chosen item, and
 * uuid identifies the checkbox item whose state is updated.
 */
public class TourenplanerApp extends JApplet implements ActionListener
{
	//// This is the main applet class.

	//// Fields

	private static JFrame					mainwnd;

	public MapsForgeConfig mapsForgeConfig = new MapsForgeConfig();
	
	/** The mappanel is the swingless panel used for drawing the map. */
	private MapPanel							mappanel						= null;
	
	/** Mutable UI state (toggle flags, last-hotel link) for this instance. */
	public final UiState uiState = new UiState();

	
	/** The map panel used for the view with background map tiles. */
	private GMMapPanel							gmmappanel						= null;
	
	/** The tabbed pane holding the map view and the other panels. */
	public JTabbedPane							tabbedPane						= null;
	
	/** contains the day panels. */
	/** The key contains the day, the object is the according panel. */
	private final HashMap<Integer, DayPanelV2>		dayPanels						= new HashMap<Integer, DayPanelV2>();
	
	/** The currently displayed background map provider. */
	public MapTileProvider						currentMapTileProvider;
	
	/** The previous selected map tile provider. */
	private String								lastMapTileProviderID;
	
	/** Contains the individual items of the menu to select the maptile provider. */
	private final HashMap<String, JRadioButtonMenuItem> hsMaptileMenuitems;
	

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
			// Remembers the provider being left so that onSwitchMapView can return to it.
			if (this.currentMapTileProvider!=null) this.lastMapTileProviderID = this.currentMapTileProvider.id;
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
			for (final DayPanelV2 day: this.dayPanels.values()) day.mapTab.getMappanel().updateTileProvider(null);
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
				Extent ext=((MapPanel)activeMapPanel).getExtent();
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
			for (final DayPanelV2 day: this.dayPanels.values()) day.mapTab.getMappanel().updateTileProvider(null);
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
			if (key.equals(newID) && menuitem!=null) menuitem.setSelected(true);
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
}
