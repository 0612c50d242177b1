package de.elbelio.tourenplaner.client;
import de.elbelio.tourenplaner.client.data.DBDataSource;
import de.elbelio.tourenplaner.client.data.TourenplanerDataSource;
import de.elbelio.tourenplaner.client.gui.FeedbackDialog;
import de.elbelio.tourenplaner.client.gui.FeedbackImportDialog;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.dialog.OneWaySelectDialog;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.map.Path;
import de.elbelio.tourenplaner.common.map.Path2;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.tools.FeedbackImport;
import de.elbelio.tourenplaner.tools.KMLGenerate;
import de.elbelio.tourenplaner.tools.SRTMTool;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;

/**
 * Applet that is also the action listener. Menu handlers share the signature (event, param, uuid),
 * where param carries the value to set and uuid identifies the menu item.
 */
public class TourenplanerApp extends JApplet implements ActionListener
{
    private static final Logger LOG;

    /**
     * Public and mutable; onAdminGenerateSerFiles sets it to 5 and then 6 and does not restore it.
     */
    public static long DATAFILE_VERSION;

    private static JFrame mainwnd;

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

    private MapPanel mappanel = null;
    public final UiState uiState = new UiState();
    public JTabbedPane tabbedPane = null;

    private Tour currentTour = new Tour();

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

    private String funktionkeymode = "NONE";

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
        boolean rc = setLandmarkName(mark.getId(), "Test", "");
        if(rc)
        {
            mark.setSize(Integer.parseInt(param));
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

    TourenplanerDataSource datasource = null;

}
