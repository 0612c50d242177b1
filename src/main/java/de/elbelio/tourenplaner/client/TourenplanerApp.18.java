package de.elbelio.tourenplaner.client;
import de.elbelio.tourenplaner.client.gui.DayPanelV2;
import de.elbelio.tourenplaner.client.gui.TourPanel;
import de.elbelio.tourenplaner.client.undo.Undo;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import org.jdesktop.swingx.util.OS;
import org.slf4j.Logger;

public class TourenplanerApp extends JApplet implements ActionListener {

    private static final Logger LOG;

    /**
     * whether tiles are used as map background; set by the "-onlinemode"
     * argument
     */
    public static boolean tilesBackground;

    private JPopupMenu popupMenu = null;

    private final JMenu daySelectMenu = new JMenu();
    private final JMenu daySelectMenuPopup = new JMenu();
    private final JMenu viewDayMenu = new JMenu();

    private JMenu viewStageStyleMenu = null;

    private final JMenu viewDayMenuPopup = new JMenu();
    private JMenu exportDayGPXMenu = null;
    private JMenu exportDayCRSMenu = null;
    private JMenu exportDayTCXMenu = null;
    private JMenu exportDayPDFMenu = null;
    private JMenu exportDayAllMenu = null;
    private JMenu exportDayProfilePDFMenu = null;
    private JMenu exportDayMapPDFMenu = null;
    private JMenu exportDayMapRoadbookPDFMenu = null;
    private JMenu exportDayMapPNGMenu = null;

    public JTabbedPane tabbedPane = null;

    private Tour currentTour = new Tour();
    public String useDataSource = null;
    public boolean isAdminMode = false;
    public boolean isGuideMode = false;
    public boolean isMTBMode = false;
    private boolean isGPSMode = true;
    private boolean isFeedback = true;

    private boolean classicview = false;

    private String startFilename = null;
    private String startaction = null;

    private String applicationDir;
    private String mapdefinitionfile;

    private final List<String> tempFiles;

    private static TourenplanerApp app;

    public static boolean SHOW_SQZ;

    private static final Map<String, String> programFiles;

    public void updateViewDayMenu(MenuCreationHelper mch) {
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
                // escape the characters cmd.exe treats as command separators or redirections
                url = url.replaceAll("[&|<>]", "^$0");

                // The configured browser is used only when the standard browser is switched off
                // and a path is known; otherwise cmd.exe "start" opens the system default.
                if (!UserSettings.getInstance().key_PATH_USESTANDARDBROWSER.getBoolean()
                        && !OtherUtils.isEmpty(sBrowser)) {
                    startProgram("Windows", "Browser", sBrowser, url);
                } else {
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
            fc.setFileFilter(OtherUtils.getFileFilter((String) null, "Alle Dateien (*.*)", true));

            if (title != null) {
                fc.setDialogTitle(title);
            }

            int state = fc.showOpenDialog(parent);

            // Any result other than APPROVE_OPTION (0), such as cancel or error, ends the loop
            // with null.
            if (state != 0)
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

}
