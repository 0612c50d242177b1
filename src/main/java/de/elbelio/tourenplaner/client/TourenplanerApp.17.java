package de.elbelio.tourenplaner.client;

import com.google.common.collect.ImmutableList;
import de.elbelio.tourenplaner.client.gui.MapPanel;
import de.elbelio.tourenplaner.client.gui.UiClick;
import de.elbelio.tourenplaner.client.gui.brouter.BrouterEmbedding;
import de.elbelio.tourenplaner.client.undo.Undo;
import de.elbelio.tourenplaner.common.map.Country;
import de.elbelio.tourenplaner.common.map.Region;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.JToolBar;

@SuppressWarnings("serial")
public class TourenplanerApp extends JApplet implements ActionListener {
    public static final String VERSION;

    private static JFrame mainwnd = null;
    /**
     * Every component that has this as its action listener gets an entry here, mapping it to its
     * click handler and argument.
     */
    private final Map<JComponent, UiClick.WithArg> menuitems = new HashMap<JComponent, UiClick.WithArg>();
    /**
     * Menu items keyed by uuid, used by the checkbox and radio status updates below.
     */
    private final Map<String, JMenuItem> functionMenus = new HashMap<String, JMenuItem>();

    private MapPanel mappanel = null;

    public final UiState uiState = new UiState();
    private Tour currentTour = new Tour();

    private JTextField searchField = null;
    private JComboBox<Day.SelectorItem> daySelector = null;

    private JButton buttonSelmodeBefore = null;
    private JButton buttonSelmodeSelect = null;
    private JButton buttonSelmodeAfter = null;
    private JButton buttonSelmodePath = null;
    private JButton buttonDeleteSelected = null;
    private JButton buttonCustomlandmark = null;
    private JButton buttonUndo;
    private JButton buttonRedo;
    private JButton buttonBrouter = null;
    private JButton buttonQdtpn = null;
    private JButton buttonInfo = null;
    private JButton buttonPictures = null;

    private Color buttonBackground = null;

    /**
     * Shared by all instances. Holds both plain icons and resized copies.
     */
    private final static HashMap<String, ImageIcon> m_hImageIcons;

    JToolBar toolbar = null;

    private FeedbackClient.LoginData elbelioUser = null;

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
     * The repaint lets the day selector show the changed day labels.
     */
    public void onChangeTour() {
        daySelector.repaint();
        updateViewDayMenu();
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

    public void updateViewDayMenu() {
        // The new helper writes into the same maps as the toolbar, so the new menu items are
        // dispatched in the same way.
        updateViewDayMenu(new MenuCreationHelper(this, menuitems, functionMenus));
    }
}
