package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.GMMapPanel;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.tools.PathTool;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;
import org.slf4j.Logger;

public class TourenplanerApp extends JApplet implements ActionListener
{
    private final static Logger LOG;

    private final JMenu		viewRegionMenu		= new JMenu();
    private final JMenu		viewRegionMenuPopup	= new JMenu();
    private final Map<JComponent, UiClick.WithArg>	menuitems = new HashMap<JComponent, UiClick.WithArg>();
    private final Map<String, JMenuItem>		functionMenus		= new HashMap<String, JMenuItem>();

    private MapPanel			mappanel			= null;
    private GMMapPanel			gmmappanel			= null;

    public JTabbedPane			tabbedPane			= null;

    private Tour				currentTour			= new Tour();
    
    TourenplanerDataSource datasource = null;

    private String sLanguage = null;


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
        Pattern pattern = Pattern.compile("\\d+\\.\\d+\\.\\d+-[a-zA-Z0_1_]+");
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
                        LOG.error("Exception bei OrtsID {}", Integer.valueOf(ortsID));
                        e.printStackTrace();
                    }
                }
            }

            rset.close();
            stmt.close();
            long lEnd = System.currentTimeMillis();
            // Integer division truncates to whole seconds, so 1999 ms is logged as 1.
            LOG.debug("fillTableOrtRegion - elapsed: {} s", Long.valueOf((lEnd - lStart) / 1000l));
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
                        LOG.error("Exception bei WegID {}", Integer.valueOf(wegID));
                        e.printStackTrace();
                    }
                }
            }

            rset.close();
            stmt.close();
            long lEnd = System.currentTimeMillis();
            LOG.debug("fillTableWegeRegion - elapsed: {} s", Long.valueOf((lEnd - lStart) / 1000l));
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
