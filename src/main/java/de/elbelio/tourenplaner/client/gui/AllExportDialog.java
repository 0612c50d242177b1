/*
 * Lets the user export the days of a tour that hold tour items as track files (GPX, TCX, FIT, KML)
 * and as printouts (roadbook, elevation profile, A4 map, PNG map), with choices for output
 * directory, subdirectories, file names, start time, speed and waypoint reduction. The constructor
 * builds the Swing tree, fills the day list and the date/time combo boxes, loads the earlier
 * choices from UserSettings and wires the listeners. Because the dialog is modal, the constructor
 * then blocks in setVisible until the dialog is disposed. Most control changes lead into
 * refreshVisibleItems, which recomputes which dependent controls are visible or enabled and then
 * calls updatePreview, which renders an example output path on a single background worker. onOK
 * stores the settings, checks speed and point count, and runs an ExportJob on its own thread; the
 * job's callbacks drive the progress bar and error area and dispose the dialog when it finishes.
 */
package de.elbelio.tourenplaner.client.gui;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.waldura.tw.DijkstraEngine;

import de.elbelio.tourenplaner.client.ExportJob;
import de.elbelio.tourenplaner.client.ExportJob.Format;
import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.client.UserSettings;
import de.elbelio.tourenplaner.common.map.CustomLandmark;
import de.elbelio.tourenplaner.common.map.Pathlike;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.BoolWatcher;
import de.elbelio.tourenplaner.common.util.MenuCreationHelper;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.OtherUtils;
import de.elbelio.tourenplaner.common.util.QDSwing;
import de.elbelio.tourenplaner.tools.RoadbookNaming;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Export all {@link Day}s of a {@link Tour} as one or many files according to user specifications.
 */
public class AllExportDialog extends JDialog {

   private static final long serialVersionUID = -1;

   private final Tour tour;
   private final UserSettings settings;

   private String bestTourName;
   private String lastDayNameDefault;
   private String lastPrefixDefault;
   private String lastManualSubName;

   private JPanel contentPane;
   private JButton buttonOK;
   private JButton buttonCancel;
   private JRadioButton nichtReduzierenRadioButton;
   private JRadioButton reduzierenAufRadioButton;
   private JTextField textMaxCount;
   private JComboBox<String> cmbDateYear;
   private JComboBox<String> cmbDateMonth;
   private JComboBox<String> cmbDateDay;
   private JTextField textSpeed;
   private JComboBox<String> cmbTimeHour;
   private JComboBox<String> cmbTimeMinute;
   private JLabel lblBezeichnung;
   public JTextField txSubdir;
   private JTextField selectedProfile;
   private JPanel reducePointsFrame;
   private JCheckBox chkFGpx;
   private JCheckBox chkFTcx;
   private JCheckBox chkFFit;
   private JList<DayLine> daysList;
   private JPanel daysPanel;
   private JButton baseDirButton;
   private JCheckBox chkSubForTour;
   private JTextField baseDir;
   private JCheckBox chkFullClear;
   private JCheckBox chkSubForType;
   private JCheckBox chkAllDays;
   private JCheckBox chkFKml;
   private JCheckBox chkPRoadbook;
   private JCheckBox chkPProfile;
   private JCheckBox chkPMapA4;
   private JCheckBox chkPMapPng;
   private JCheckBox chkOverwrite;
   private JProgressBar progressBar;
   private JCheckBox chkSharedPrefix;
   private JTextField txSharedPrefix;
   private JTextArea txErrors;
   private JCheckBox chAllSameDay;
   private JLabel lblLeadingSlash;
   private JTextArea lblPreview;
   private JButton btnPngConfig;
   private JButton btnSpeedprofile;
   private JTextField txFilename;
   private JPanel pnlSubForTour;
   private JCheckBox chkSubFromTitle;
   private JPanel pnlFilename;
   private JCheckBox chkJoinVariants;
   private JCheckBox chkAndOpen;

   private ExportJob job;

   /**
    * Standalone launcher that builds an in-memory tour of two days with two tour items each,
    * writes a long export directory and a start time into the shared UserSettings instance, and
    * opens the dialog without an owner frame. Since the dialog is modal, main stays in the
    * constructor until the dialog closes.
    */
   public static void main (String[] args){
      Tour t = Tour.createEmpty(null);
      t.setTitle("Wien-Nizza 2023");
      final Day d0 = t.getDays().get(0);
      d0.setTitle("a very very long text for the first title");
      CustomLandmark clm = new CustomLandmark(0., 0., 0.);
      d0.getTourItems().add(new TourItem(clm, Pathlike.dummyPathForStartTourItem(clm), TourItem.TYPE.SELECTABLE, DijkstraEngine.DjkMode.shortest));
      d0.getTourItems().add(new TourItem(clm, Pathlike.dummyPathForStartTourItem(clm), TourItem.TYPE.SELECTABLE, DijkstraEngine.DjkMode.shortest));
      final Day d1 = new Day(t, null);
      d1.getTourItems().add(new TourItem(clm, Pathlike.dummyPathForStartTourItem(clm), TourItem.TYPE.SELECTABLE, DijkstraEngine.DjkMode.shortest));
      d1.getTourItems().add(new TourItem(clm, Pathlike.dummyPathForStartTourItem(clm), TourItem.TYPE.SELECTABLE, DijkstraEngine.DjkMode.shortest));
      t.addDay(d1);
      final UserSettings settings = UserSettings.getInstance();
      settings.key_PATH_EXPORTGPXDIR.set("C:\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\te st\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\t est\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test\\test");
      settings.key_XUI_STARTTIME.set("2022-04-01 09:00:00");
      new AllExportDialog(null, t, settings);
   }

   /**
    * This field may be set to <c>true</c> by user activity, i.e. closing the dialog.
    */
   public volatile boolean isCancelled = false;

   /**
    * Start time chosen in the UI; stays null until onOK runs and is set there, so a null value
    * after the dialog closes means no export was started.
    */
   public GregorianCalendar cal = null;

   /**
    * The whole dialog lifecycle runs inside this constructor: it ends with a modal
    * setVisible(true), so it returns only after onCancel or the export's final progress callback
    * has disposed the window.
    */
   public AllExportDialog(Frame owner, final Tour tour, UserSettings s) {
      super(owner);
      // Must run first: it creates every component field, and all later statements dereference
      // those fields.
      $$$setupUI$$$();

      setTitle(TPStrings.get("COMMON_MSGBOX_TITLE"));
      this.settings = s;
      this.tour = tour;
      OtherUtils.centerDialog(this);
      setContentPane(contentPane);
      // Modal, so the setVisible at the end of the constructor blocks the calling thread until
      // dispose.
      setModal(true);
      getRootPane().setDefaultButton(buttonOK);

      // The model holds one DayLine per day that has tour items; days without items never appear
      // in the list.
      final DefaultListModel<DayLine> daysModel = new DefaultListModel<>();
      daysList.setModel(daysModel);
      refreshDays(tour, daysList, daysModel);
      // Starts with every listed day selected; on an empty model the interval is 0 to -1.
      daysList.addSelectionInterval(0, daysModel.size()-1);
      // Each selection change keeps the "all days" box in step, records a default name (the tour
      // name when several days are selected or none is, otherwise the single day's name) and
      // re-runs the visibility refresh. chkAllDays.setSelected does not fire its ActionListener,
      // so this does not bounce back into the listener below.
      daysList.addListSelectionListener(it -> {
         int selecteds = selectedDayCount();
         boolean all = selecteds==daysList.getModel().getSize();
         chkAllDays.setSelected(all);

         // refresh example text
         final String nextDefault;
         // Example: with three days listed and two selected, selecteds is 2, so the tour-level
         // name is used; selecting just one switches to that day's cleaned name.
         if (selecteds > 1){
            // if multiple days are currently selected: take name for all days
            nextDefault = bestTourName;
         } else {
            // only one day selected. Take name from that or, if none selected (size 0), take bestTourName
            final DayLine selectedValue = daysList.getSelectedValue();
            if (selectedValue != null) nextDefault = selectedValue.name;
            else nextDefault = bestTourName;
         }
         // Recorded on each selection change; no method in this class reads it back.
         this.lastDayNameDefault = nextDefault;

         refreshVisibleItems();
      });
      // Right-click renames a day: the clicked row's day is handed to a DayTitleEditor, which
      // builds name suggestions through currentNameFor.
      daysList.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked (MouseEvent e){
            if (SwingUtilities.isRightMouseButton(e)){
               // Maps the click point to the nearest row index in the list.
               int i = daysList.locationToIndex(e.getPoint());
               DayLine dayLine = daysModel.get(i);
               final DayTitleEditor editor = new DayTitleEditor(dayLine.day, (d,t) -> currentNameFor(d, t));
               editor.setLocation(e.getLocationOnScreen());
               editor.setVisible(true);
               // Rebuilds the model from the tour so an edited title shows up under its new
               // cleaned name; refreshDays restores the earlier selection by index.
               refreshDays(tour, daysList, daysModel);
            }
            super.mouseClicked(e);
         }
      });
      // Ticking selects every row and unticking clears the selection; either way the dependent
      // controls and the preview are refreshed.
      chkAllDays.addActionListener(action -> {
         if (chkAllDays.isSelected()){
            daysList.addSelectionInterval(0, daysModel.size() - 1);
         } else {
            daysList.clearSelection();
         }
         refreshVisibleItems();
      });

      // The combo boxes are filled here, before loadSettings, because startTimeToUi selects items
      // by matching their values and finds nothing in an empty combo box.
      final Calendar now = Calendar.getInstance();
      final int year = now.get(Calendar.YEAR);
      // Years run from 2000 to twenty years after the current year; "%4d" pads to four characters,
      // and these years already have four digits.
      for (int i=2000; i<=year+20; i++) cmbDateYear.addItem(String.format("%4d", i));
      // Index 0 is 2000, so the current year sits at index year-2000; for 2024 that is index 24.
      cmbDateYear.setSelectedIndex(year - 2000);
      for (int i=1; i<=12; i++) cmbDateMonth.addItem(String.format("%02d", i));
      // Calendar.MONTH is zero-based and item 0 is "01", so the month value can be used as the
      // index directly.
      cmbDateMonth.setSelectedIndex(now.get(Calendar.MONTH));
      for (int i=1; i<=31; i++) cmbDateDay.addItem(String.format("%02d", i));
      // Day items start at "01", so day-of-month 15 maps to index 14.
      cmbDateDay.setSelectedIndex(now.get(Calendar.DAY_OF_MONTH)-1); // vermutlich nicht der beste Ansatz ;-)
      for (int i=0; i<24; i++) cmbTimeHour.addItem(String.format("%02d", i));
      // Hour and minute items start at 0, so their current values are also their indices.
      cmbTimeHour.setSelectedIndex(now.get(Calendar.HOUR_OF_DAY));
      for (int i=0; i<=59; i++) cmbTimeMinute.addItem(String.format("%02d", i));
      cmbTimeMinute.setSelectedIndex(now.get(Calendar.MINUTE));

      // Voreinstellungen aus Properties
      if (s.key_GPS_EXPORT_REDUCEWAYPOINTS.getBoolean())
         reduzierenAufRadioButton.setSelected(true);
      // Stored reduction settings override the designer defaults only when they look usable: the
      // reduce radio is chosen if the flag is set, and the "500" default point count and "30"
      // default speed are replaced only by stored values above zero.
      long count = s.key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.get();
      if (count > 0)
         textMaxCount.setText(""+count);
      long speed = s.key_GPS_EXPORT_SPEED.get();
      if (speed > 0)
         textSpeed.setText(""+speed);
      // Shows the first saved speed profile and disables manual speed entry when one exists.
      refreshSpeedProfile(s);

      // Tour-level name: first derived from the title; if that has no text, the current file name
      // with a trailing .qdtp or .qdtplink removed case-insensitively ("Alpen.QDTP" gives
      // "Alpen"); if that also has no text, the first named landmark.
      bestTourName = RoadbookNaming.veryShortTourTitle(tour.getTitle());
      if (! Nullsafe.hasText(bestTourName) && Nullsafe.hasText(tour.getCurrentfilename()))
         bestTourName = tour.getCurrentfilename().replaceAll("(?i)\\.qdtp(link)?$", "");
      if (! Nullsafe.hasText(bestTourName))
         bestTourName = RoadbookNaming.firstNamedLandmark(tour, null);
      // Prefix suggestion: the tour name passed once more through veryShortTourTitle, followed by
      // an underscore.
      lastPrefixDefault = RoadbookNaming.veryShortTourTitle(bestTourName)+"_";
      txSharedPrefix.setText(lastPrefixDefault);

      // Overwrites the checkbox states, the start time and the base directory filled in so far,
      // and loads the last manual subdirectory name.
      loadSettings(s); // muss nach dem Füllen der einzelnen Felder passieren, z.B. combo-boxes der Zeiten
      // Forced on after loading, since the list starts fully selected.
      chkAllDays.setSelected(true);

      buttonOK.addActionListener(e -> onOK());
      buttonCancel.addActionListener(e -> onCancel());

      // Directory chooser: the dialog is disabled while a helper thread named "fileselect" shows
      // the chooser. The result is applied on the event thread, and the dialog is re-enabled and
      // brought to front whether or not a directory was picked.
      baseDirButton.addActionListener(e -> {
         setEnabled(false);
         new Thread(() -> {
            // Climbs from the typed path to its nearest existing parent directory; if none exists,
            // the chooser opens in the user's home directory.
            File startdir = new File(baseDir.getText());
            while (startdir != null && ! startdir.isDirectory()) startdir=startdir.getAbsoluteFile().getParentFile();
            if (startdir == null) startdir = new File(System.getProperty("user.home"));
            // Only writable directories pass the filter given to the chooser.
            Optional<File> file = QFileDialog.directoryDialog(
                  startdir, "", "", File::canWrite);
            // Swing components may only be touched on the event dispatch thread, so this thread
            // posts the result back to it.
            SwingUtilities.invokeLater(() -> {
               if (file!=null && file.isPresent()){
                  baseDir.setText(file.get().getAbsolutePath());
                  updatePreview();
               }
               setEnabled(true);
               toFront();
            });
         }, "fileselect").start();
      });

      // Closing the window itself does nothing; the listener routes it through onCancel so
      // isCancelled gets set before dispose.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            onCancel();
         }
      });

      // call onCancel() on ESCAPE
      contentPane.registerKeyboardAction(e -> onCancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

      // Keeps the prefix field's enabled state tied to its checkbox; a second listener on the same
      // checkbox further down also refreshes visibility.
      chkSharedPrefix.addActionListener(a -> txSharedPrefix.setEnabled(chkSharedPrefix.isSelected()));
      // Clicking the disabled prefix field switches the shared prefix on, ticks its checkbox and
      // moves focus into the field.
      txSharedPrefix.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked (MouseEvent e){
            if (!txSharedPrefix.isEnabled()) {
               txSharedPrefix.setEnabled(true);
               chkSharedPrefix.setSelected(true);
               txSharedPrefix.requestFocusInWindow();
            }
            super.mouseClicked(e);
         }
      });

      // ganz wichtig: alle relevanten Felder auf einen Listener hängen, der die Anzeige
      // der anderen Komponenten (sichtbar/aktiv) aktualisiert.
      chkFGpx.addActionListener(a -> refreshVisibleItems());
      // Every format, subdirectory, overwrite and prefix checkbox triggers the same full refresh,
      // because each of them can change which other controls are shown.
      chkFTcx.addActionListener(a -> refreshVisibleItems());
      chkFFit.addActionListener(a -> refreshVisibleItems());
      chkFKml.addActionListener(a -> refreshVisibleItems());
      chkPRoadbook.addActionListener(a -> refreshVisibleItems());
      chkPProfile.addActionListener(a -> refreshVisibleItems());
      chkPMapA4.addActionListener(a -> refreshVisibleItems());
      chkPMapPng.addActionListener(a -> refreshVisibleItems());
      chkSubForTour.addActionListener(a -> refreshVisibleItems());
      chkSubForType.addActionListener(a -> refreshVisibleItems());
      chkFullClear.addActionListener(a -> refreshVisibleItems());
      chkOverwrite.addActionListener(a -> refreshVisibleItems());
      chkSharedPrefix.addActionListener(a -> refreshVisibleItems());

      // wenn sich IRGENDWO etwas änder, sollte das beim sichtbaren Label aktualisiert werden
      baseDir.getDocument().addDocumentListener(QDSwing.TextChangeListener.of(this::updatePreview));
      // An empty subdirectory field gets the tour name, since refreshVisibleItems keeps OK
      // disabled while this field is blank, even in single-day mode.
      if (! Nullsafe.hasText(txSubdir.getText())) txSubdir.setText(bestTourName);
      // Typing in the subdirectory field re-runs the full refresh, because its emptiness decides
      // whether OK is enabled.
      txSubdir.getDocument().addDocumentListener(QDSwing.TextChangeListener.of(this::refreshVisibleItems));
      txSharedPrefix.getDocument().addDocumentListener(QDSwing.TextChangeListener.of(this::updatePreview));
      // The filename field starts with the first listed day's name; this expects at least one day
      // with tour items, since get(0) on an empty model throws.
      txFilename.setText(daysModel.get(0).name);
      txFilename.getDocument().addDocumentListener(QDSwing.TextChangeListener.of(this::updatePreview));
      // Toggling "from tour title" swaps the subdirectory text between the tour name and the last
      // manual entry.
      chkSubFromTitle.addActionListener(a -> refreshSubDirContent());
      refreshSubDirContent();

      // Replaces the designer's backslash with the platform's own path separator.
      lblLeadingSlash.setText(File.separator);

      // Leading comment states the initial refresh; it also sets the first enabled state of OK and
      // starts the first preview.
      refreshVisibleItems(); // initial übernimmt Feldinhalte aus den Einstellungen, inklusive relevanter Sichtbarkeiten


      // Opens a popup with print settings for the map outputs.
      btnPngConfig.addActionListener(a -> onBtnPngConfig(a, btnPngConfig));

      // The speed profile dialog is modal, so setVisible blocks until it closes; afterwards the
      // profile field and the speed field's enabled state are re-read from the settings.
      btnSpeedprofile.addActionListener(a -> {
         SpeedOptionDialog dialog = new SpeedOptionDialog(TourenplanerApp.getMainWnd());
         dialog.setModal(true);
         dialog.setVisible(true);
         refreshSpeedProfile(settings);
      });

      // Sizes the dialog before center() computes its position, since centering uses getSize().
      pack();
      center();
      setVisible(true);
   }

   /**
    * Switches the subdirectory text between the tour name and the manual name. Switching to the
    * title first saves the current text as the manual name, so switching back restores it.
    */
   private void refreshSubDirContent () {
      final boolean fromTitle = chkSubFromTitle.isSelected();
      if (fromTitle) {
         lastManualSubName = txSubdir.getText();
         txSubdir.setText(bestTourName);
      } else {
         txSubdir.setText(lastManualSubName);
      }
   }

   /**
    * List entry pairing a day with its cleaned file-name base. toString supplies the text the
    * JList shows, and asPair hands the day/name pair to ExportJob.
    */
   class DayLine {
      final Day day;
      String name;
      DayLine (final Day day){
         this.day = day;
         this.name = currentNameFor(day, day.getTitle());
      }
      @Override public String toString() { return name; }
      Map.Entry<Day, String> asPair() { return Maps.immutableEntry(day, name); }
   }

   /**
    * The index passed is the day's position among all days of its tour, including days without
    * tour items that the list leaves out.
    */
   private String currentNameFor(Day day, String title){
      return RoadbookNaming.cleanDayFilename(title, day.tour.getDays().indexOf(day));
   }

   /**
    * Rebuilds the model from the tour's non-empty days and restores the previous selection by
    * position. If a day was filtered out or added meanwhile, the same indices may then point at
    * different days.
    */
   private void refreshDays (final Tour tour, final JList<DayLine> jlist, final DefaultListModel<DayLine> model) {
      int[] selectedIndices = jlist.getSelectedIndices();
      model.removeAllElements();
      tour.getDays().stream()
            .filter(d -> ! d.getTourItems().isEmpty())
            .forEach(day -> model.addElement(new DayLine(day)));
      daysList.setSelectedIndices(selectedIndices);
   }

   /**
    * Reads entry 0 of the stored speed-profile array; when it has text, the manual speed field is
    * disabled, because a profile is used instead.
    */
   private void refreshSpeedProfile (final UserSettings s) {
      String stringFromStringArray = UserSettings.getStringFromStringArray(s.key_SPEEDCALC_PROFILES, 0);
      selectedProfile.setText(stringFromStringArray);
      textSpeed.setEnabled(!Nullsafe.hasText(stringFromStringArray));
   }

   /**
    * Builds and shows a popup with three radio submenus (page orientation, text size, map
    * transparency) that read their current values from UserSettings and route changes to the
    * application's option handlers.
    */
   @SuppressWarnings("unused") // param a wird nicht genutzt
   private void onBtnPngConfig (final ActionEvent a, final JButton btnPngConfig) {
      // Helper that creates the radio menu items; each item gets a text key, the value string
      // passed to the handler, and whether it starts selected.
      MenuCreationHelper mch = new MenuCreationHelper(null, new HashMap<>(), new HashMap<>());
      final JPopupMenu submenuPrintSettings = new JPopupMenu();
      TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();

      JMenu submenu = new JMenu(TPStrings.get("MENU_OPTION_PRINT_PAGEFORMAT"));
      ButtonGroup group = new ButtonGroup();
      int actPageOrientation = (int) UserSettings.getInstance().key_PRINTMAP_PAGEORIENTATION.getLong();
      // 0=auto, 1=portrait, 2=landscape
      mch.insertRadioButtonMenuItem(submenu, group, (actPageOrientation == 0),
            "MENU_OPTION_PRINT_PAGEFORMAT_AUTO", "0", tpa::onOptionPrintmapPageorientation);
      // Orientation entries are listed auto, landscape, portrait, while the stored values are 0,
      // 2, 1; each entry is matched by value, not by position.
      mch.insertRadioButtonMenuItem(submenu, group, (actPageOrientation == 2),
            "MENU_OPTION_PRINT_PAGEFORMAT_LANDSCAPE", "2", tpa::onOptionPrintmapPageorientation);
      mch.insertRadioButtonMenuItem(submenu, group, (actPageOrientation == 1),
            "MENU_OPTION_PRINT_PAGEFORMAT_PORTRAIT", "1", tpa::onOptionPrintmapPageorientation);
      submenuPrintSettings.add(submenu);

      submenu = new JMenu(TPStrings.get("MENU_OPTION_PRINT_TEXTSIZE"));
      group = new ButtonGroup();
      double actTextsize = UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.getDouble();
      // klein/1, mittel/1.5, groß/2 (double)
      BoolWatcher matched = new BoolWatcher();
      // Text sizes are compared with exact double equality against 1, 1.5 and 2; these values are
      // exact in binary, but a stored 1.25 would match none of them.
      mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTextsize == 1.),
            "MENU_OPTION_PRINT_TEXTSIZE_SMALL", "1", tpa::onOptionPrintmapTextsize);
      mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTextsize == 1.5),
            "MENU_OPTION_PRINT_TEXTSIZE_MEDIUM", "1.5", tpa::onOptionPrintmapTextsize);
      mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTextsize == 2),
            "MENU_OPTION_PRINT_TEXTSIZE_LARGE", "2", tpa::onOptionPrintmapTextsize);
      // When none of the presets matched, an extra preselected entry shows the raw stored value,
      // so the current setting is still visible and selectable.
      if (! matched.anyTrue()) {
         mch.insertRadioButtonMenuItem(submenu, group, true,
               "user.settings: "+UserSettings.getInstance().key_PRINTMAP_TEXTZOOM.fileRepresentation(),
               ""+actTextsize, tpa::onOptionPrintmapTextsize);
      }
      submenuPrintSettings.add(submenu);

      submenu = new JMenu(TPStrings.get("MENU_VIEW_MAPSETTINGS_TRANSPARENCY"));
      group = new ButtonGroup();
      double actTransparency = UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.getDouble();
      // A fresh watcher is used so that matches in the text-size group do not count for
      // transparency.
      matched = new BoolWatcher();
      // keine/1, leicht/0.75, mittel/0.5, stark/0.25
      mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTransparency == 1.0),
            "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_NO", "1", tpa::onOptionPrintmapTransparency);
      mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTransparency == 0.75),
            "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_LIGHT", "0.75", tpa::onOptionPrintmapTransparency);
      mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTransparency == 0.5),
            "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_MEDIUM", "0.5", tpa::onOptionPrintmapTransparency);
      mch.insertRadioButtonMenuItem(submenu, group, matched.watch(actTransparency == 0.25),
            "MENU_VIEW_MAPSETTINGS_TRANSPARENCY_VERY", "0.25", tpa::onOptionPrintmapTransparency);
      // Same fallback as for text size: a transparency such as 0.6 gets its own preselected entry
      // labelled with its stored form.
      if (! matched.anyTrue()) {
         mch.insertRadioButtonMenuItem(submenu, group, true,
               "user.settings: "+UserSettings.getInstance().key_PRINTMAP_TRANSPARENCY.fileRepresentation(),
               ""+actTransparency, tpa::onOptionPrintmapTransparency);
      }
      submenuPrintSettings.add(submenu);

      // Opens the popup at the centre of the button.
      submenuPrintSettings.show(btnPngConfig, btnPngConfig.getWidth()/2, btnPngConfig.getHeight()/2);
   }

   /**
    * Number of selected rows; it is 0 with an empty selection.
    */
   private int selectedDayCount () {
      return daysList.getSelectedIndices()==null ? 0 : daysList.getSelectedIndices().length;
   }

   /**
    * Places the dialog over the centre of the main window; with no main window it keeps its
    * earlier position. Example: main window at (100,50) sized 800x600 and a 400x300 dialog give
    * (300,200).
    */
   public void center () {
      Dimension dialogsize = getSize();
      Frame mainwnd = TourenplanerApp.getMainWnd();
      if (mainwnd == null) return;
      Dimension dim = mainwnd.getSize();
      Point p = mainwnd.getLocation();
      // The difference is cast to int before halving, so odd differences round toward zero.
      Point newpos = new Point(
            p.x + (int) (dim.getWidth() - dialogsize.getWidth()) / 2,
            p.y + (int) (dim.getHeight() - dialogsize.getHeight()) / 2);
      setLocation(newpos);
   }

   /**
    * Reads the five combos back into a calendar with seconds set to 0. The dialog offers day 31
    * for any month; a lenient GregorianCalendar, its default mode, rolls 31 February 2023 over to
    * 3 March 2023.
    */
   private GregorianCalendar startTimeFromUi(){
      int year = Integer.parseInt(cmbDateYear.getItemAt(cmbDateYear.getSelectedIndex()));
      int month = Integer.parseInt(cmbDateMonth.getItemAt(cmbDateMonth.getSelectedIndex()));
      int day = Integer.parseInt(cmbDateDay.getItemAt(cmbDateDay.getSelectedIndex()));
      int hour = Integer.parseInt(cmbTimeHour.getItemAt(cmbTimeHour.getSelectedIndex()));
      int minute = Integer.parseInt(cmbTimeMinute.getItemAt(cmbTimeMinute.getSelectedIndex()));
      // GregorianCalendar months are zero-based, so the shown month "04" becomes 3.
      return new GregorianCalendar(year, month-1, day, hour, minute, 0);
   }

   /**
    * Spreads a date over the combos using the default time zone. A year outside 2000 to current+20
    * finds no item, and that combo keeps its earlier selection.
    */
   void startTimeToUi(Date date){
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTime(date);
      writeStartTimeElement(cmbDateYear, cal.get(Calendar.YEAR));
      writeStartTimeElement(cmbDateMonth, cal.get(Calendar.MONTH)+1);
      writeStartTimeElement(cmbDateDay, cal.get(Calendar.DAY_OF_MONTH));
      writeStartTimeElement(cmbTimeHour, cal.get(Calendar.HOUR_OF_DAY));
      writeStartTimeElement(cmbTimeMinute, cal.get(Calendar.MINUTE));
   }

   /**
    * Linear search that compares numeric values, so the item "05" matches 5 and the padded year
    * "2023" matches 2023; no match leaves the selection unchanged.
    */
   private void writeStartTimeElement (final JComboBox<String> cmb, final int value) {
      for (int i=0; i< cmb.getItemCount(); i++){
         String itemAt = cmb.getItemAt(i);
         if (Integer.parseInt(itemAt)==value){
            cmb.setSelectedIndex(i);
            break;
         }
      }
   }

   /**
    * Format of the stored start time, for example "2022-04-01 09:00:00"; loadSettings parses it
    * and storeSettings writes it.
    */
   private static final SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


   /**
    * Copies the stored checkbox states into the UI, then the start time, the base directory and
    * the saved manual subdirectory name.
    */
   private void loadSettings (final UserSettings s) {
      read(chkFGpx, s.key_XUI_FGPX);
      read(chkFTcx, s.key_XUI_FTCX);
      read(chkFFit, s.key_XUI_FFIT);
      read(chkFKml, s.key_XUI_FKML);
      read(chkPRoadbook, s.key_XUI_PROADBOOK);
      read(chkJoinVariants, s.key_XUI_JOINVARIANTS);
      read(chkPProfile, s.key_XUI_PPROFILE);
      read(chkPMapA4, s.key_XUI_PMAPA4);
      read(chkPMapPng, s.key_XUI_PMAPPNG);

      read(chkSubForTour, s.key_XUI_SUBFORTOUR);
      read(chkSubFromTitle, s.key_XUI_SUBFROMTITLE);
      read(chkSubForType, s.key_XUI_SUBFORTYPE);
      read(chAllSameDay, s.key_XUI_ALLSAMEDAY);
      read(chkFullClear, s.key_XUI_FULLCLEAR);
      read(chkOverwrite, s.key_XUI_OVERWRITE);
      read(chkSharedPrefix, s.key_XUI_SHAREDPREFIX);
      read(chkAndOpen, s.key_XUI_OPENEXTERNALLY);

      // Startzeit laden, mit Ausnahmebehandlung
      Date start;
      // An unparsable stored start time falls back to the current date and time.
      try {
         start = dateformat.parse(s.key_XUI_STARTTIME.get());
      } catch (ParseException e){
         start = new Date();
      }
      startTimeToUi(start);

      // Basisverzeichnis: für gespeicherte Tour deren Ablageverzeichnis nehmen,
      // sonst die allgemeine Exporteinstellung verwenden
      if (tour.getCurrentFile() != null && tour.getCurrentFile().getParentFile() != null) {
         // A tour loaded from a file exports next to that file; otherwise the general export
         // directory from the settings is used, made absolute.
         baseDir.setText(tour.getCurrentFile().getParentFile().getAbsolutePath());
      } else {
         baseDir.setText(new File(s.key_PATH_EXPORTGPXDIR.get()).getAbsolutePath());
      }

      // Restored only into the field; refreshSubDirContent decides whether it is shown.
      lastManualSubName = s.key_XUI_SUBDIRNAME.get();
   }

   /**
    * Writes the dialog's choices back to UserSettings; onOK calls it before any input is checked,
    * so these choices are kept even when the export is then refused.
    */
   private void storeSettings (final UserSettings s) {
      // The manual subdirectory name is saved only while "from tour title" is off (or
      // hidden/disabled) and the field has text, so a title-derived name never replaces the manual
      // one.
      if (!selected(chkSubFromTitle) && Nullsafe.hasText(txSubdir.getText()))
         s.key_XUI_SUBDIRNAME.set(txSubdir.getText());
      // Checkboxes store their raw ticked state, not selected(), so a box that is currently hidden
      // or disabled keeps its tick for the next time.
      write(chkFGpx, s.key_XUI_FGPX);
      write(chkFTcx, s.key_XUI_FTCX);
      write(chkFFit, s.key_XUI_FFIT);
      write(chkFKml, s.key_XUI_FKML);
      write(chkPRoadbook, s.key_XUI_PROADBOOK);
      write(chkJoinVariants, s.key_XUI_JOINVARIANTS);
      write(chkPProfile, s.key_XUI_PPROFILE);
      write(chkPMapA4, s.key_XUI_PMAPA4);
      write(chkPMapPng, s.key_XUI_PMAPPNG);

      write(chkSubForTour, s.key_XUI_SUBFORTOUR);
      write(chkSubFromTitle, s.key_XUI_SUBFROMTITLE);
      write(chkSubForType, s.key_XUI_SUBFORTYPE);
      write(chAllSameDay, s.key_XUI_ALLSAMEDAY);
      write(chkFullClear, s.key_XUI_FULLCLEAR);
      write(chkOverwrite, s.key_XUI_OVERWRITE);
      write(chkSharedPrefix, s.key_XUI_SHAREDPREFIX);
      write(chkAndOpen, s.key_XUI_OPENEXTERNALLY);

      // Basisverzeichnis: nur für manuelle Tour (ohne Dateiname) speichern
      if (tour.getCurrentFile()==null && new File(baseDir.getText()).isDirectory())
         s.key_PATH_EXPORTGPXDIR.set(baseDir.getText());

      // Saved in dateformat's pattern so loadSettings can parse it back.
      s.key_XUI_STARTTIME.set(dateformat.format(startTimeFromUi().getTime()));
   }

   /**
    * Loads one boolean setting into its checkbox.
    */
   private void read (final JCheckBox chk, final UserSettings.BooleanKey key) {
      chk.setSelected(key.getBoolean());
   }

   /**
    * Stores one checkbox's tick into its boolean setting.
    */
   private void write (final JCheckBox chk, final UserSettings.BooleanKey key) {
      key.set(chk.isSelected());
   }

   /**
    * An option counts only if the user can see and use it; a ticked but hidden or disabled box is
    * treated as off by every export and preview decision.
    */
   private boolean selected (final JCheckBox chk) {
      return chk.isVisible() && chk.isEnabled() && chk.isSelected();
   }
   
   /**
    * Recomputes visibility and enabled state of all dependent controls from the current choices,
    * then updates the preview and re-packs. The computed state depends only on current control
    * values, so repeated calls give the same result.
    */
   private void refreshVisibleItems(){
      // A first guess from the GPX/TCX enabled state; the count-based rule further down sets the
      // final value.
      reducePointsFrame.setVisible(chkFGpx.isEnabled() || chkFTcx.isEnabled());
      final boolean multiDayPossible = daysList.getModel().getSize()>1;
      final int[] selectedIndices = daysList.getSelectedIndices();
      // Several days are being exported only if more than one day is listed and more than one is
      // selected. With no selection, the current visibility of the subdirectory checkbox is kept
      // as the answer, so clearing the selection does not flip the layout.
      final boolean multiDay =
            (!multiDayPossible) ? false :
                  (selectedIndices==null || selectedIndices.length==0) ? chkSubForTour.isVisible() :
                        selectedIndices.length==1 ? false :
                              true;

      // automatische Reduktion bringt nur bei GPX bzw TCX Exportdateien etwas
      int formats = 0;
      // Formats counts every ticked output; after the first two it decides only whether the
      // reduction frame shows.
      formats += chkFTcx.isSelected() ? 1 : 0; // ignorieren enabled/visible: layer macht alles wieder sichtbar
      formats += chkFGpx.isSelected() ? 1 : 0;
      // Point reduction matters only for GPX or TCX output, so the frame shows when at least one
      // of them is ticked.
      reducePointsFrame.setVisible(formats > 0);

      formats += chkFFit.isSelected() ? 1 : 0;
      formats += chkFKml.isSelected() ? 1 : 0;
      formats += chkPRoadbook.isSelected() ? 1 : 0;
      formats += chkPProfile.isSelected() ? 1 : 0;
      formats += chkPMapA4.isSelected() ? 1 : 0;
      formats += chkPMapPng.isSelected() ? 1 : 0;

      // With one listed day there is nothing to choose, so the whole day panel is hidden.
      daysPanel.setVisible(multiDayPossible);

      chkSubForTour.setVisible(multiDay);
      // A subdirectory per format is offered only when two or more outputs are ticked; one output
      // needs no split.
      chkSubForType.setVisible(formats>1);
      chkSharedPrefix.setVisible(multiDay);
      txSharedPrefix.setVisible(multiDay);
      chAllSameDay.setEnabled(multiDay);

      // Haken für 'Zusammenführen' nur wenn ich Roadbooks erstelle.
      chkJoinVariants.setEnabled(chkPRoadbook.isSelected());

      // enablement-pflege ausserhalb von refresh beachten!
      txSharedPrefix.setEnabled(selected(chkSharedPrefix));
      // "Full clear" is offered only with overwrite on and either a tour subdirectory or a
      // non-empty shared prefix in use, so there is a bounded set of files to remove.
      chkFullClear.setVisible(chkOverwrite.isSelected() && (
            selected(chkSubForTour) ||
            (selected(chkSharedPrefix) && Nullsafe.hasText(txSharedPrefix.getText()))));

      // OK needs no export already started (job is set in onOK and never reset) and subdirectory
      // text, plus at least one selected day while the list is visible.
      boolean okEnabled = (job==null && Nullsafe.hasText(txSubdir.getText()));
      // Re-syncs the "all days" box; setSelected does not fire its ActionListener, so this causes
      // no second refresh.
      if (daysList.isVisible()){
         int selecteds = (selectedIndices==null) ? 0 : selectedIndices.length;
         chkAllDays.setSelected(selecteds==daysList.getModel().getSize());
         okEnabled = okEnabled && selecteds>0;
      }
      this.buttonOK.setEnabled(okEnabled);

      // Several days: the single filename row is hidden and the tour subdirectory row shown; the
      // subdirectory text and "from title" box are usable only while the subdirectory checkbox
      // counts as selected.
      if (multiDay){
         lblBezeichnung.setVisible(false);
         pnlFilename.setVisible(false);
         chkSubForTour.setVisible(true);
         pnlSubForTour.setVisible(true);
         if (selected(chkSubForTour)){
            txSubdir.setEnabled(true);
            chkSubFromTitle.setEnabled(true);
         } else {
            txSubdir.setEnabled(false);
            chkSubFromTitle.setEnabled(false);
         }
      } else {
         chkSubForTour.setVisible(false);
         pnlSubForTour.setVisible(false);
         lblBezeichnung.setVisible(true);
         pnlFilename.setVisible(true);
         // filename follows the selected day, unless it was edited to something other than a day name
         if (daysList.getModel().getSize()>1){
            // The filename follows the selected day only while it still equals some day's name.
            // Example: days "A" and "B", filename "A"; selecting B changes it to "B", while a
            // typed "final" is kept.
            DayLine selectedLine = daysList.getSelectedValue();
            if (selectedLine!=null){
               final String fileNameText = txFilename.getText();
               if (!fileNameText.equals(selectedLine.name)){
                  for (int i = 0; i < daysList.getModel().getSize(); i++) {
                     final String matchingCandidate = daysList.getModel().getElementAt(i).name;
                     if (fileNameText.equals(matchingCandidate)){
                        txFilename.setText(selectedLine.name);
                        break;
                     }
                  }
               }
            }
         }
      }

      // Brings back the preview in place of the progress bar; onOK swaps them the other way.
      progressBar.setVisible(false);
      lblPreview.setVisible(true);
      updatePreview();

      pack();
   }
   
   /**
    * Builds the example output path shown under the options. UI values are captured on the event
    * thread; the string is built on the preview worker and posted back to the label.
    */
   private void updatePreview () {
      final ArrayList<Format> formats = readSelectedFormats();
      final String baseDirText = baseDir.getText();
      final boolean isSubForTour = selected(chkSubForTour);
      final boolean isSubForType = selected(chkSubForType);
      final boolean isSharedPrefix = selected(chkSharedPrefix);
      final boolean isFullClear = selected(chkFullClear);
      final String subdirText = txSubdir.getText();
      final String sharedPrefixText = txSharedPrefix.getText();

      // A null list means the day list is hidden (one day), so the filename field supplies the
      // name.
      final List<DayLine> selectedValuesList = !daysList.isVisible() ? null
            : ImmutableList.copyOf(daysList.getSelectedValuesList());
      // Path shape: base, separator, optional tour subdirectory, optional format subdirectory,
      // then name and extension. Example: base "/exp", subdirectory "Alpen", prefix "Al_", days
      // "01" and "02" selected, no format ticked gives "/exp/Alpen/Al_01.gpx".
      final Supplier<String> previewSource = () -> {
         String deletes = "";
         String ending = "gpx";
         if (formats.size()>0) {
            ending = formats.get(0).formatEnding;
         }
         // The extension comes from the first selected format in readSelectedFormats' fixed order
         // and is "gpx" when none is ticked.
         StringBuilder example = new StringBuilder(baseDirText);
         example.append(File.separator);
         if (isSubForTour) {
            example.append(subdirText);
            example.append(File.separator);
         }
         if (isSubForType) {
            example.append(ending);
            example.append(File.separator);
         }
         // The typed filename wins with one day or one selected day and a visible, non-empty
         // field; otherwise the first selected day's name is used, prefixed when the shared prefix
         // is active; with nothing selected the name is "???".
         if (selectedValuesList==null ||
               (selectedValuesList.size()==1 && txFilename.isVisible() && Nullsafe.hasText(txFilename.getText()))) {
            example.append(txFilename.getText());
         } else if (!selectedValuesList.isEmpty()) {
            if (isSharedPrefix) {
               example.append(sharedPrefixText);
            }
            example.append(selectedValuesList.get(0).name);
         } else {
            example.append("???");
         }
         example.append(".").append(ending);
         // With full clear active, a dry run counts the files that would be deleted; a count above
         // zero replaces the example text with a warning that includes that count and the example.
         if (isFullClear){
            int deleted = ExportJob.simulateFullClear(new File(baseDirText), subdirText, sharedPrefixText,
               formats, isSubForTour, isSubForType);
           if (deleted > 0) {
              deletes += TPStrings.get("EXPORTUI_PREDICT_DELETE_x_AND_EXAMPLE_x", deleted,
                 example);
              return deletes;
           }
         }
         // A zero-width space is inserted before each slash or backslash so the wrapping text area
         // can break long paths at separators.
         return deletes+TPStrings.get("EXPORTUI_EXAMPLE_x", example.toString().replaceAll("([/\\\\])", "\u200b$1"));
      };
      // The executor has one worker and a one-slot queue with discard-oldest, so while a preview
      // is being built only the newest request waits, and its idle thread ends after ten seconds.
      // As an instance field initializer it exists before the constructor body first calls this
      // method.
      latestTaskExecutor.execute(() -> {
         String latestText = previewSource.get();
         SwingUtilities.invokeLater(() -> lblPreview.setText(latestText));
      });
   }

   /** Single worker; a waiting preview task is replaced by the newest one, so only the latest state gets rendered. */
   private final Executor latestTaskExecutor = new ThreadPoolExecutor(1,1, 10,TimeUnit.SECONDS,
         new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy()){
      { allowCoreThreadTimeOut(true); }
   };

   /**
    * Stores the settings, checks speed and point count, then builds and starts the export. A parse
    * failure shows a message and returns with the dialog still open and no job started.
    */
   private void onOK() {
      storeSettings(settings);
      // Speed must be a whole number; "30" parses, while "30.5" or an empty field shows the
      // invalid-speed message.
      long speed;
      try {
         speed = Long.parseLong(textSpeed.getText());
      } catch (NumberFormatException nfe) {
         JOptionPane.showMessageDialog(this.contentPane, TPStrings.get("ERROR_INVALID_SPEED"),
               TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION,
               TourenplanerApp.getImageIcon("information2_48.png"));
         return;
      }
      // The reduction choice is read and stored only while its frame is visible, that is, while
      // GPX or TCX output is ticked.
      if (this.reducePointsFrame.isVisible()){
         if (this.nichtReduzierenRadioButton.isSelected()) {
            settings.key_GPS_EXPORT_REDUCEWAYPOINTS.set(false);
         } else {
            settings.key_GPS_EXPORT_REDUCEWAYPOINTS.set(true);
            long count;
            try {
               count = Long.parseLong(this.textMaxCount.getText());
            } catch (NumberFormatException nfe) {
               JOptionPane.showMessageDialog(this.contentPane, TPStrings.get("ERROR_OPENFILE"),
                     TPStrings.get("COMMON_MSGBOX_TITLE"), JOptionPane.OK_OPTION,
                     TourenplanerApp.getImageIcon("information2_48.png"));
               return;
            }
            // Any parsable long is accepted here, including zero or negative values.
            settings.key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.set(count);
         }
      }
      settings.key_GPS_EXPORT_SPEED.set(speed);

      // Published for callers after the dialog closes; the job below gets its own fresh reading of
      // the same combos.
      cal = startTimeFromUi();

      // Options the user cannot currently see or use are passed as off or empty strings. The point
      // limit becomes an Integer, or null when no reduction applies. The selected days go over as
      // day/name pairs in list order.
      job = new ExportJob(new File(this.baseDir.getText()),
            selected(chkSubForTour) ? Nullsafe.string(txSubdir.getText()) : "",
            selected(chkSharedPrefix) ? Nullsafe.string(txSharedPrefix.getText()) : "",
            txFilename.isVisible() ? Nullsafe.string(txFilename.getText()) : "",
            daysList.getSelectedValuesList().stream().map(DayLine::asPair).collect(Collectors.toList()),
            readSelectedFormats(), selected(chkOverwrite), selected(chkFullClear),
            selected(chkSubForTour), selected(chkSubForType), selected(chAllSameDay), startTimeFromUi().getTime(),
            reducePointsFrame.isVisible() && reduzierenAufRadioButton.isSelected()
                  ? (int)(long)settings.key_GPS_EXPORT_REDUCEWAYPOINTS_COUNT.get() : null,
            speed, selected(chkJoinVariants), selected(chkAndOpen),
            new ExportJob.UiCallbacks() {
               // Called from the export thread, so updates are posted to the event thread; 0.42
               // becomes 42 percent, and reaching 1 disposes the dialog, which ends the blocking
               // constructor.
               @Override public void progressOneForDone (final float zeroToOne) {
                  SwingUtilities.invokeLater(() -> {
                     progressBar.setValue((int)(zeroToOne*100));
                     if (zeroToOne>=1){ dispose(); }
                  });
               }

               // The first error fills and reveals the error area; later ones are appended on new
               // lines, and the dialog grows to fit through pack.
               @Override public void addError (final String error) {
                  SwingUtilities.invokeLater(() -> {
                     final String before = Nullsafe.string(txErrors.getText());
                     if (before.isEmpty()){
                        AllExportDialog.this.txErrors.setText(error);
                        AllExportDialog.this.txErrors.setVisible(true);
                     } else {
                        AllExportDialog.this.txErrors.setText(before+"\n"+error);
                     }
                     pack();
                  });
               }
            });

      // The job runs on a thread named "export" so the event thread stays free for progress
      // updates; job being non-null from now on keeps refreshVisibleItems from re-enabling OK.
      new Thread(job,"export").start();
      // disable OK button and show progress bar instead of the preview
      this.buttonOK.setEnabled(false);
      this.progressBar.setVisible(true);
      this.lblPreview.setVisible(false);
      this.pack();
   }

   /**
    * Builds the list of ticked outputs in a fixed order (gpx, tcx, fit, kml, roadbook, profile,
    * map, pngmap); the preview uses the first entry for its example extension.
    */
   private ArrayList<Format> readSelectedFormats () {
      final ArrayList<Format> ret = new ArrayList<>();
      if (this.chkFGpx.isSelected())
         ret.add(Format.gpx);
      if (this.chkFTcx.isSelected())
         ret.add(Format.tcx);
      if (this.chkFFit.isSelected())
         ret.add(Format.fit);
      if (this.chkFKml.isSelected())
         ret.add(Format.kml);
      if (this.chkPRoadbook.isSelected())
         ret.add(Format.roadbook);
      if (this.chkPProfile.isSelected())
         ret.add(Format.profile);
      if (this.chkPMapA4.isSelected())
         ret.add(Format.map);
      if (this.chkPMapPng.isSelected())
         ret.add(Format.pngmap);

      return ret;
   }

   /**
    * Marks the dialog as cancelled, then disposes it, which releases the modal setVisible in the
    * constructor. Reached through the Cancel button, ESC and closing the window.
    */
   private void onCancel() {
      synchronized(this) {
         isCancelled = true;
      }
      dispose();
   }

   /**
    * Builds the dialog's component tree.
    */
   private void $$$setupUI$$$() {
      contentPane = new JPanel();
      // Top level is a 4x2 grid: row 0 holds days, formats and point reduction; row 1 holds start
      // time and speed side by side; row 2 the output options; row 3 the preview, errors and
      // buttons.
      contentPane.setLayout(new GridLayoutManager(4, 2, new Insets(10, 10, 10, 10), -1, -1));
      final JPanel panel1 = new JPanel();
      panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
      // GridConstraints begin with row, column, row span and column span; this bottom panel spans
      // both columns of row 3.
      contentPane.add(panel1, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
      final JPanel panel2 = new JPanel();
      panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
      panel1.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      // OK and Cancel sit to the right of the "...and open" checkbox in one row.
      buttonOK = new JButton();
      buttonOK.setText("OK");
      panel2.add(buttonOK, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      buttonCancel = new JButton();
      buttonCancel.setText("Cancel");
      panel2.add(buttonCancel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      chkAndOpen = new JCheckBox();
      chkAndOpen.setText("...und öffnen");
      panel2.add(chkAndOpen, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final JPanel panel3 = new JPanel();
      panel3.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
      panel3.setForeground(new Color(-10066330));
      panel1.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      // Progress bar, preview and error area share one column; refreshVisibleItems and onOK show
      // either the progress bar or the preview.
      progressBar = new JProgressBar();
      panel3.add(progressBar, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      // The error area starts empty; the export's error callback fills it and makes it visible.
      txErrors = new JTextArea();
      txErrors.setEditable(false);
      txErrors.setEnabled(false);
      txErrors.setOpaque(false);
      txErrors.setText("");
      txErrors.setWrapStyleWord(true);
      panel3.add(txErrors, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      // The preview is a wrapping, read-only, non-focusable text area instead of a label, so long
      // paths wrap at word boundaries and at the zero-width spaces updatePreview inserts.
      lblPreview = new JTextArea();
      lblPreview.setEditable(false);
      lblPreview.setEnabled(true);
      lblPreview.setFocusable(false);
      lblPreview.setForeground(new Color(-10066330));
      lblPreview.setLineWrap(true);
      lblPreview.setOpaque(false);
      lblPreview.setRequestFocusEnabled(false);
      lblPreview.setRows(1);
      lblPreview.setText("");
      lblPreview.setWrapStyleWord(true);
      panel3.add(lblPreview, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      // Start-time row of nine columns: spacer, day, month, year, spacer, hour, minute, spacer,
      // and the "all same day" checkbox.
      final JPanel panel4 = new JPanel();
      panel4.setLayout(new GridLayoutManager(1, 9, new Insets(0, 5, 5, 5), -1, -1));
      contentPane.add(panel4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      panel4.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Startzeit", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      // Combo boxes are created empty here; the constructor fills them before loadSettings selects
      // stored values.
      cmbDateYear = new JComboBox<>();
      panel4.add(cmbDateYear, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
      cmbDateMonth = new JComboBox<>();
      panel4.add(cmbDateMonth, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
      cmbDateDay = new JComboBox<>();
      panel4.add(cmbDateDay, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
      cmbTimeHour = new JComboBox<>();
      panel4.add(cmbTimeHour, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
      cmbTimeMinute = new JComboBox<>();
      panel4.add(cmbTimeMinute, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
      final Spacer spacer1 = new Spacer();
      panel4.add(spacer1, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
      final Spacer spacer2 = new Spacer();
      panel4.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
      chAllSameDay = new JCheckBox();
      chAllSameDay.setText("Alle gleicher Tag");
      panel4.add(chAllSameDay, new GridConstraints(0, 8, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
      final Spacer spacer3 = new Spacer();
      panel4.add(spacer3, new GridConstraints(0, 7, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
      // Output options as a 6x3 grid: base directory, tour subdirectory, per-format subdirectory,
      // shared prefix, filename, and a trailing spacer row.
      final JPanel panel5 = new JPanel();
      panel5.setLayout(new GridLayoutManager(6, 3, new Insets(0, 5, 5, 5), -1, -1));
      contentPane.add(panel5, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      panel5.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Ausgabe", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      baseDir = new JTextField();
      baseDir.setColumns(16);
      baseDir.setEditable(true);
      baseDir.setEnabled(true);
      // The base directory field spans two columns and takes a preferred width of 150 pixels.
      panel5.add(baseDir, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
      // Mnemonic U with the underline on character 0, the leading "U".
      chkSubForTour = new JCheckBox();
      chkSubForTour.setText("Unterverzeichnis");
      chkSubForTour.setMnemonic('U');
      chkSubForTour.setDisplayedMnemonicIndex(0);
      panel5.add(chkSubForTour, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      // The displayed mnemonic index points into the text: character 26 of "Unterverzeichnis pro
      // Dateiformat" is the "f" of "format", matching mnemonic F.
      chkSubForType = new JCheckBox();
      chkSubForType.setText("Unterverzeichnis pro Dateiformat");
      chkSubForType.setMnemonic('F');
      chkSubForType.setDisplayedMnemonicIndex(26);
      panel5.add(chkSubForType, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      chkSharedPrefix = new JCheckBox();
      chkSharedPrefix.setText("Gemeinsames Präfix");
      chkSharedPrefix.setMnemonic('P');
      // Character 12 of "Gemeinsames Präfix" is the "P", matching the mnemonic.
      chkSharedPrefix.setDisplayedMnemonicIndex(12);
      chkSharedPrefix.setToolTipText("kein Haken: automatisches Präfix in .fit, alle anderen ohne");
      panel5.add(chkSharedPrefix, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      txSharedPrefix = new JTextField();
      txSharedPrefix.setColumns(16);
      txSharedPrefix.setToolTipText("gemeinsames Präfix für Datein und manche internen Bezeichnungen");
      panel5.add(txSharedPrefix, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
      // Shown instead of the subdirectory row when a single day is exported; setLabelFor at the
      // end links it to the filename field.
      lblBezeichnung = new JLabel();
      lblBezeichnung.setText("Dateiname:");
      lblBezeichnung.setVerticalTextPosition(0);
      panel5.add(lblBezeichnung, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      // Filename field with a fixed ".xyz" label to its right standing for the extension.
      pnlFilename = new JPanel();
      pnlFilename.setLayout(new BorderLayout(2, 0));
      panel5.add(pnlFilename, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      txFilename = new JTextField();
      txFilename.setColumns(16);
      txFilename.setToolTipText("Basisbezeichnung für Dateien (ohne Endung oder Präfix)");
      pnlFilename.add(txFilename, BorderLayout.CENTER);
      final JLabel label1 = new JLabel();
      label1.setText(".xyz");
      pnlFilename.add(label1, BorderLayout.EAST);
      // The overwrite and full-clear checkboxes stack in the right column, spanning rows 1 to 4.
      final JPanel panel6 = new JPanel();
      panel6.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
      panel5.add(panel6, new GridConstraints(1, 2, 4, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      // Visible only under the conditions set in refreshVisibleItems; its tooltip says it removes
      // matching files in unselected formats too.
      chkFullClear = new JCheckBox();
      chkFullClear.setText("voll bereinigen");
      chkFullClear.setMnemonic('V');
      chkFullClear.setDisplayedMnemonicIndex(0);
      chkFullClear.setToolTipText("leert erstellte Unterverzeichnisse bzw löscht Dateien die zur Bezeichnung passen (auch in Formaten die nicht gewählt sind)");
      panel6.add(chkFullClear, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      chkOverwrite = new JCheckBox();
      chkOverwrite.setText("überschreiben");
      chkOverwrite.setMnemonic('S');
      chkOverwrite.setDisplayedMnemonicIndex(4);
      chkOverwrite.setToolTipText("bei gesetztem Haken wird ohne Nachfrage überschrieben\n");
      panel6.add(chkOverwrite, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      // Wraps the subdirectory row so it can be shown or hidden as one unit through pnlSubForTour.
      final JPanel panel7 = new JPanel();
      panel7.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
      panel5.add(panel7, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      // Subdirectory row: separator label on the left, name field in the middle, "from tour title"
      // checkbox on the right.
      pnlSubForTour = new JPanel();
      pnlSubForTour.setLayout(new BorderLayout(2, 0));
      panel7.add(pnlSubForTour, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      txSubdir = new JTextField();
      txSubdir.setColumns(16);
      txSubdir.setToolTipText("Tour-Unterverzeichnis oder Basisbezeichnung für Dateien ");
      pnlSubForTour.add(txSubdir, BorderLayout.CENTER);
      // Placeholder separator; the constructor replaces it with File.separator.
      lblLeadingSlash = new JLabel();
      lblLeadingSlash.setText("\\");
      pnlSubForTour.add(lblLeadingSlash, BorderLayout.WEST);
      chkSubFromTitle = new JCheckBox();
      chkSubFromTitle.setText("Aus Tourtitel");
      chkSubFromTitle.setMnemonic('T');
      chkSubFromTitle.setDisplayedMnemonicIndex(4);
      pnlSubForTour.add(chkSubFromTitle, BorderLayout.EAST);
      // The base-directory caption is itself a button that opens the directory chooser.
      baseDirButton = new JButton();
      // The icon is loaded from the classpath; the resource has to exist for the dialog to build.
      baseDirButton.setIcon(new ImageIcon(getClass().getResource("/de/elbelio/tourenplaner/client/images/find.gif")));
      baseDirButton.setText("Ausgabeverzeichnis:");
      baseDirButton.setMnemonic('A');
      baseDirButton.setDisplayedMnemonicIndex(0);
      panel5.add(baseDirButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
      final Spacer spacer4 = new Spacer();
      panel5.add(spacer4, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
      // Upper block in a 4x2 grid: the day panel spans three rows on the left; formats, a spacer
      // and point reduction are stacked on the right.
      final JPanel panel8 = new JPanel();
      panel8.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
      contentPane.add(panel8, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      // Formats frame with two rows: track files first, printed outputs second.
      final JPanel panel9 = new JPanel();
      panel9.setLayout(new GridLayoutManager(2, 1, new Insets(0, 5, 5, 5), -1, -1));
      panel8.add(panel9, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, 0, 0, null, null, null, 0, false));
      panel9.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Formate", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      final JPanel panel10 = new JPanel();
      panel10.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
      panel9.add(panel10, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(326, 25), null, 0, false));
      // Tooltips describe the target use of each track format.
      chkFGpx = new JCheckBox();
      chkFGpx.setText(".gpx");
      chkFGpx.setToolTipText("für nahezu alle Geräte, große Dateien");
      panel10.add(chkFGpx, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      chkFTcx = new JCheckBox();
      chkFTcx.setText(".tcx");
      chkFTcx.setToolTipText("Format für ältere Garmin");
      panel10.add(chkFTcx, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      chkFFit = new JCheckBox();
      chkFFit.setText(".fit");
      chkFFit.setToolTipText("modernes, kompaktes Format für Garmin und andere");
      panel10.add(chkFFit, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      chkFKml = new JCheckBox();
      chkFKml.setHorizontalAlignment(11);
      chkFKml.setText(".kml");
      chkFKml.setToolTipText("Tour in Google Earth anzeigen");
      panel10.add(chkFKml, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      final Spacer spacer5 = new Spacer();
      panel10.add(spacer5, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
      // Printed outputs; the second row holds the variant-joining checkbox under Roadbook and the
      // settings button under the A4 map.
      final JPanel panel11 = new JPanel();
      panel11.setLayout(new GridLayoutManager(2, 5, new Insets(0, 0, 0, 0), -1, -1));
      panel9.add(panel11, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(326, 31), null, 0, false));
      chkPRoadbook = new JCheckBox();
      chkPRoadbook.setText("Roadbook ");
      panel11.add(chkPRoadbook, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      chkPProfile = new JCheckBox();
      chkPProfile.setText("Höhenprofil (A4)");
      panel11.add(chkPProfile, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      chkPMapA4 = new JCheckBox();
      chkPMapA4.setText("Karte (A4)");
      panel11.add(chkPMapA4, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      chkPMapPng = new JCheckBox();
      chkPMapPng.setText("Karte (PNG)");
      panel11.add(chkPMapPng, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      final Spacer spacer6 = new Spacer();
      panel11.add(spacer6, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
      // Icon-only button that opens the print-settings popup built in onBtnPngConfig.
      btnPngConfig = new JButton();
      btnPngConfig.setIcon(new ImageIcon(getClass().getResource("/de/elbelio/tourenplaner/client/images/wrench.png")));
      btnPngConfig.setIconTextGap(0);
      btnPngConfig.setInheritsPopupMenu(false);
      btnPngConfig.setText("");
      btnPngConfig.setToolTipText("Ausgaben einrichten...");
      panel11.add(btnPngConfig, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 0, 0, null, null, null, 0, false));
      // Enabled only while Roadbook is ticked; its tooltip says it makes one PDF per day instead
      // of one per variant.
      chkJoinVariants = new JCheckBox();
      chkJoinVariants.setHorizontalAlignment(4);
      chkJoinVariants.setHorizontalTextPosition(11);
      chkJoinVariants.setText("1AB.pdf");
      chkJoinVariants.setToolTipText("Anstatt einem PDF pro Variante ein PDF pro Tag (ggf mehrseitig)");
      chkJoinVariants.setVerticalAlignment(1);
      panel11.add(chkJoinVariants, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      // Day panel with the "all days" checkbox above a scrolling list; hidden when only one day is
      // listed.
      daysPanel = new JPanel();
      daysPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 3, 0, 3), -1, -1));
      panel8.add(daysPanel, new GridConstraints(0, 0, 3, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      daysPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Etappen", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      final JScrollPane scrollPane1 = new JScrollPane();
      daysPanel.add(scrollPane1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      // Right-click on a row opens the day-title editor wired in the constructor.
      daysList = new JList<>();
      daysList.setToolTipText("Rechtsklick um Etappen umzubenennen");
      scrollPane1.setViewportView(daysList);
      // Character 5 of "alle Etappen" is the "E", matching the mnemonic.
      chkAllDays = new JCheckBox();
      chkAllDays.setText("alle Etappen");
      chkAllDays.setMnemonic('E');
      chkAllDays.setDisplayedMnemonicIndex(5);
      daysPanel.add(chkAllDays, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
      // Point-reduction frame; shown only while GPX or TCX output is ticked.
      reducePointsFrame = new JPanel();
      reducePointsFrame.setLayout(new GridLayoutManager(1, 2, new Insets(0, 5, 5, 5), -1, -1));
      panel8.add(reducePointsFrame, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      reducePointsFrame.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Anzahl der Wegpunkte (GPX/TCX)", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      // "Do not reduce" starts selected; the constructor switches to reducing when the stored
      // setting asks for it.
      nichtReduzierenRadioButton = new JRadioButton();
      nichtReduzierenRadioButton.setSelected(true);
      nichtReduzierenRadioButton.setText("nicht reduzieren");
      reducePointsFrame.add(nichtReduzierenRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
      final JPanel panel12 = new JPanel();
      panel12.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
      reducePointsFrame.add(panel12, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      reduzierenAufRadioButton = new JRadioButton();
      reduzierenAufRadioButton.setText("reduzieren auf max.:");
      panel12.add(reduzierenAufRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
      // Default limit of 500 points, replaced by a stored count above zero.
      textMaxCount = new JTextField();
      textMaxCount.setText("500");
      panel12.add(textMaxCount, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 0, 0, null, new Dimension(50, -1), null, 0, false));
      final JLabel label2 = new JLabel();
      label2.setText("Punkte");
      panel12.add(label2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
      final Spacer spacer7 = new Spacer();
      panel8.add(spacer7, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
      final Spacer spacer8 = new Spacer();
      panel8.add(spacer8, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
      // Average-speed frame: speed field, km/h label, read-only profile name and profile button.
      final JPanel panel13 = new JPanel();
      panel13.setLayout(new GridLayoutManager(1, 4, new Insets(0, 5, 5, 5), -1, -1));
      contentPane.add(panel13, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      panel13.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black), "Durschnittsgeschwindigkeit ", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      // Default speed of 30, replaced by a stored speed above zero; disabled while a speed profile
      // is selected.
      textSpeed = new JTextField();
      textSpeed.setText("30");
      textSpeed.setToolTipText("(nur falls nicht Optionen/Fahrzeitberechnung verwendet wird)");
      panel13.add(textSpeed, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 0, 0, null, new Dimension(50, -1), new Dimension(50, -1), 0, false));
      final JLabel label3 = new JLabel();
      label3.setText("km/h");
      panel13.add(label3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
      // Read-only display of the first saved speed profile, filled by refreshSpeedProfile.
      selectedProfile = new JTextField();
      selectedProfile.setEditable(false);
      selectedProfile.setToolTipText("Selected speed calculation profile ");
      panel13.add(selectedProfile, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(150, -1), new Dimension(200, -1), 0, false));
      btnSpeedprofile = new JButton();
      btnSpeedprofile.setIcon(new ImageIcon(getClass().getResource("/de/elbelio/tourenplaner/client/images/wrench.png")));
      btnSpeedprofile.setIconTextGap(0);
      btnSpeedprofile.setInheritsPopupMenu(false);
      btnSpeedprofile.setText("");
      btnSpeedprofile.setToolTipText("Profil wählen/einrichten...");
      panel13.add(btnSpeedprofile, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 0, 0, null, null, null, 0, false));
      // Connects the "Dateiname:" label to the filename field for accessibility and mnemonic
      // focus.
      lblBezeichnung.setLabelFor(txFilename);
      final ButtonGroup buttonGroup;
      // Groups the two reduction radios so that selecting one deselects the other.
      buttonGroup = new ButtonGroup();
      buttonGroup.add(nichtReduzierenRadioButton);
      buttonGroup.add(reduzierenAufRadioButton);
   }

}
