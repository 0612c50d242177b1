package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.DrawSettings;
import de.elbelio.tourenplaner.client.gui.GPSPathEditDialog;
import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileDialog;
import de.elbelio.tourenplaner.client.gui.dialog.PathProfileEditDialog;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.map.UserLandmark;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.dataimport.ImportWriter;
import de.elbelio.tourenplaner.dataimport.ImportedData;
import de.elbelio.tourenplaner.dataimport.ImportedPath;
import de.elbelio.tourenplaner.dataimport.csv.CSVImport;
import de.elbelio.tourenplaner.dataimport.gps.GPSImport;
import de.elbelio.tourenplaner.dataimport.gps.GPXImport;
import de.elbelio.tourenplaner.dataimport.gps.GarminHstImport;
import de.elbelio.tourenplaner.dataimport.gps.GoogleEarthKMLImport;
import de.elbelio.tourenplaner.dataimport.kml.KMLImport;
import de.elbelio.tourenplaner.tools.FITDecoder;
import de.elbelio.tourenplaner.tools.GarminMapGenerator;
import de.elbelio.tourenplaner.tools.PathTool;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applet front end whose menu handlers all take (event, param, uuid). The admin handlers act on
 * the paths selected in uiState and report a bad selection with a warning dialog instead of
 * throwing.
 */
public class TourenplanerApp
    extends JApplet
    implements ActionListener
{

    private static final Logger LOG =
        LoggerFactory.getLogger( TourenplanerApp.class.getName() );

    private static JFrame mainwnd;

    /**
     * Shared cursors, set on mainwnd while long imports run.
     */
    public static final Cursor hourglassCursor = new Cursor( Cursor.WAIT_CURSOR );
    public static final Cursor defaultCursor = new Cursor( Cursor.DEFAULT_CURSOR );

    private MapPanel mappanel = null;


    public final UiState uiState = new UiState();

    /**
     * GPS or CSV data loaded for display; null when nothing is loaded.
     */
    public ImportedData importeddata = null;

    /**
     * Null when no GPS edit dialog is open. onAdminResetGPX disposes it and clears the field.
     */
    private GPSPathEditDialog editdialog = null;

    TourenplanerDataSource datasource = null;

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
                    // the cast, ends in the catch and leaves the edited path unsaved in the
                    // database.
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
        // Only a null list counts as no selection here. An empty list passes and the loop does
        // nothing.
        if ( selectedPaths == null )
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
        // Only a null list counts as no selection. An empty list still reaches the confirmation.
        if ( selectedPaths == null )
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
        if ( selectedPaths == null )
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
        if ( selectedPaths == null )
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
                    // param "0" starts fresh data for the first file only, so the files of one
                    // batch accumulate. Any other param appends to data already loaded.
                    boolean bClearGPSData = "0".equals( param ) && i == 0;
                    if ( bClearGPSData || importeddata == null )
                    {
                        importeddata = new ImportedData();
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

}
