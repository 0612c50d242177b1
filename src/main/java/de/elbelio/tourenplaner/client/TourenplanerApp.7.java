package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.FileDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.AskForUpdateDialog;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.LandmarkReplacementDialog;
import de.elbelio.tourenplaner.client.gui.LegendPanel;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.PathInfoDialog;
import de.elbelio.tourenplaner.client.gui.SpeedOptionDialog;
import de.elbelio.tourenplaner.client.gui.UpdateDialog;
import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.client.gui.options.DirectoryOptionsDialog;
import de.elbelio.tourenplaner.client.gui.options.ProcessUnconnectedLandmarksDialog;
import de.elbelio.tourenplaner.client.gui.options.StartOptionsDialog;
import de.elbelio.tourenplaner.common.audit.AuditService;
import de.elbelio.tourenplaner.common.map.Extent;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.tools.KMLTool;
import de.elbelio.tourenplaner.tools.ElbelioTool;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import org.slf4j.Logger;

/**
 * Applet that also serves as the ActionListener; most handlers take (event, param, uuid) and read
 * only the parts they need.
 */
public class TourenplanerApp extends JApplet
    implements ActionListener
{
    private static final Logger LOG;

    public static long DATAFILE_VERSION;

    private static JFrame mainwnd;

    public static final Cursor hourglassCursor;

    public static final Cursor defaultCursor;

    private MapPanel mappanel = null;

    public final UiState uiState = new UiState();

    private Tour currentTour = new Tour();

    private JTextField searchField = null;

    TourenplanerDataSource datasource = null;

    public boolean isAdminMode = false;

    private static TourenplanerApp app;

    private PathInfoDialog pathinfodialog = null;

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
        AuditService.getInstance().addInformation( "LoadData.Map", (double)( endLoad - startLoad ), null );

        mainwnd.setCursor( TourenplanerApp.defaultCursor );
    }

    /**
     * With quite set, no extent is passed and no message dialogs are shown.
     */
    void loadRegion( String sCountry, long regionid, boolean quite )
    {
        Extent extent = null;
        if ( !quite )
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
            if ( !quite )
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
            // 1 is JOptionPane.NO_OPTION. Closing the dialog returns -1, so the reset still goes
            // ahead.
            if ( rc == 1 )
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
        LOG.debug( "onMapLoadAll :{}", Long.valueOf( end - start ) );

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
        if ( search.startsWith( "id" ) )
        {
            // The rest after the prefix must parse as a long ("id42" looks up landmark 42); other
            // text throws NumberFormatException.
            id = Long.parseLong( search.substring( 2 ) );
            item = TourenplanerEngine.getLoadedMaps().getLandmarkByID( id );
            bDetailedView = true;
        }
        else if ( search.startsWith( "path" ) )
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
}
