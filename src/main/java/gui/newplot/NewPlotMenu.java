/*
 * Collects a new plot configuration in a tabbed Swing panel and turns it into a
 * PlotDisplaySettings. The panel has a Settings tab (saved settings, sequence set, default span,
 * GC track, tab name), table tabs for data, location, tiled sets, track order, legend order and
 * motifs, and a bottom strip with filters and buttons. The constructor builds the controls, wires
 * listeners and lays them out, then rebuildTables fills the tables either from given settings or
 * from defaults. Each rebuild creates new tables and new OrderTracker objects, which the tables
 * and order tables share. Submit, save and attemptToGetCurrentSettingsIfValid all go through
 * attemptToFinalize, which validates the state and assembles the result.
 */
package gui.newplot;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.PlotSegmentFormat;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import data.filters.DataFilter;

import gui.interfaces.SelectionListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.VerifiedStringTextField;
import gui.newplot.choosers.GCTrackStyleChooser;
import gui.newplot.tables.DataSetSettingsTable;
import gui.newplot.tables.LocationSetSettingsTable;
import gui.newplot.tables.MotifSelectionTable;
import gui.newplot.tables.TiledSetSettingsTable;
import gui.newplot.tables.components.TrackStyleButton;
import gui.newplot.tables.ordering.LineLegendOrderTable;
import gui.newplot.tables.ordering.LineLegendOrderTableModel;
import gui.newplot.tables.ordering.OrderTracker;
import gui.newplot.tables.ordering.Orderable;
import gui.newplot.tables.ordering.TrackOrderTable;
import gui.newplot.tables.ordering.TrackOrderTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import plot.browser.data.big.DataBrowserSearchSettings;
import plot.browser.data.big.DataBrowserView;
import plot.settings.LineSettings;
import plot.settings.PlotDisplaySettings;
import plot.settings.PlotSettingsIO;
import plot.settings.TrackSettings;
import plot.settings.TrackStyle;
import plot.state.PlotState;
import plot.utilities.ChartSeriesPaints;
import plot.utilities.TrackManager;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.ColorPool;
import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class NewPlotMenu extends JPanel {

  /**
   * Tab 0 is the Settings tab added by initLayout; tabs 1 to 6 hold the tables and are appended or
   * swapped by updateTableTabs on every rebuild.
   */
  final JTabbedPane tabPane;
  /**
   * The table fields are replaced on every rebuildTables call, and the listeners read these fields
   * when they fire, so they always act on the latest tables.
   */
  private DataSetSettingsTable dataSetSettingsTable;
  private LocationSetSettingsTable locationSetSettingsTable;
  private TiledSetSettingsTable tiledSetSettingsTable;
  private TrackOrderTable trackOrderTable;
  private JButton linkTrackButton;
  private JButton unlinkTrackButton;
  private LineLegendOrderTable lineOrderTable;
  private MotifSelectionTable motifTable;
  /**
   * Becomes true only after submit yields valid settings and hands them to the controller;
   * settingsSubmitted reports it.
   */
  private boolean newSettingsSubmitted = false;
  private final GenericComboBox<String> settingsCombo;
  private final GenericComboBox<SequenceSet> seqSetCombo;
  /**
   * Offers the projects of the sequence set chosen in seqSetCombo, along with that set's "Show all
   * projects" placeholder.
   */
  private final GenericConditionalComboBox<ProjectAnno, SequenceSet> ss2projCombo;
  private final JCheckBox hideUnselectedCheckbox;
  private final JSpinner preferredWidthSpinner;
  private final VerifiedStringTextField tabName;
  /**
   * Replaced on each rebuild and shared with the four settings tables and the track order table;
   * the GC style is inserted into it or removed from it by updateGCTrackInfo.
   */
  private OrderTracker trackOrders;
  private final JCheckBox showGCTrack;
  private final TrackStyleButton gcTrackButton;
  /**
   * Recreated on each rebuild from the loaded settings, or unselected by default, and shown
   * through gcTrackButton.
   */
  private TrackStyle gcTrackStyle;
  /**
   * Kept so the next rebuild can detach the old checkbox listener before it attaches a new one;
   * otherwise handlers pile up and each toggle runs them once per past rebuild.
   */
  private ItemListener gcTrackListener;
  private final JCheckBox logYaxis;
  private final JButton loadSettingsButton;
  private final JButton deleteSettingsButton;
  private final JButton saveSettingsButton;
  private final JButton cancelButton;
  private final JButton submitButton;
  private final JButton clearButton;
  /**
   * Reused by attemptToFinalize unless it is null or belongs to a different sequence set than the
   * one being finalized.
   */
  private DataBrowserSearchSettings dataBrowserSettings;
  /**
   * Becomes the plot's default start only when its sequence set is the same object as the
   * finalized one.
   */
  private Location lastSelectedLocation;
  /**
   * Holds the six scroll panes from the latest updateTableTabs call, whose viewport opacity marks
   * an active filter.
   */
  private List<JScrollPane> currentScrollPanes = new ArrayList<>();
  /**
   * Holds the "Show all projects" entries, one for each sequence set. Choosing one of them means
   * there is no project filter, so it is mapped to null wherever it is read.
   */
  private final Set<ProjectAnno> selectAllProjectPlaceholders;
  private PlotState plotState = null;
  /**
   * Maps each sequence set to the saved settings file name that last applied to it, so
   * attemptToFinalize can stamp that name on new settings for the same set.
   */
  private Map<SequenceSet, String> ss2lastSettingsName = new HashMap<>();

  /**
   * Opens the menu with no starting settings, so every control gets its default.
   */
  public NewPlotMenu() {
    this(null);
  }

  /**
   * Settings may be null. The order of the closing calls matters: initListeners must register the
   * settings combo listener before it selects an entry, and initLayout must add the Settings tab
   * before rebuildTables adds the table tabs after it.
   */
  public NewPlotMenu(PlotDisplaySettings settings) {
    this.tabPane = new JTabbedPane();
    this.dataBrowserSettings = settings == null ? null : settings.getDataBrowserSettings();
    this.lastSelectedLocation = (settings == null ? null : settings.getCurrentLocation());
    if (settings != null) {
      // The name is recorded under the given settings' sequence set so that a plot built from the
      // same set carries the file name forward.
      ss2lastSettingsName.put(settings.getSequenceSet(), settings.getLastSettingsFile());
    }

    // Create combo boxes
    seqSetCombo = new GenericComboBox<>(AnnoIndex.getInstance().sequenceSets_GET_ALL_ORDERED());
    // For each sequence set key, a placeholder project is added to that set's project set and to
    // the list. All placeholders therefore come before the real projects.
    selectAllProjectPlaceholders = new HashSet<>();
    Map<SequenceSet, Set<ProjectAnno>> ss2p = AnnoIndex.getInstance().projectAnnos_GET_SEQUENCESET_MAP();
    List<ProjectAnno> projects = new ArrayList<>();
    for (SequenceSet ss : ss2p.keySet()) {
      ProjectAnno fakeProject = new ProjectAnno("Show all projects",
              "", ss);
      ss2p.get(ss).add(fakeProject);
      projects.add(fakeProject);
      selectAllProjectPlaceholders.add(fakeProject);
    }
    // Real projects follow the placeholders in the combo's master list.
    projects.addAll(AnnoIndex.getInstance().projectAnnos_GET_ALL_ORDERED());
    ss2projCombo = new GenericConditionalComboBox<>(projects, ss2p);
    ss2projCombo.setSuppressTooltips(true);
    hideUnselectedCheckbox = new JCheckBox("Hide unselected");
    hideUnselectedCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>"
            + "When checked, only selected rows are shown in the tables of the <i>Location Set</i>, <i>Data Set</i> and <i>Motif</i> tabs.", 100, "<br>"));

    // preferredWidthSpinner
    preferredWidthSpinner = new JToolTippedSpinner(new SpinnerNumberModel(DefaultSettings.DEFAULT_SPAN_LENGTH, //default
            DefaultSettings.DEFAULT_MIN_SPAN_LENGTH, GlobalSettings.getInstance().getMaxZoomWidth(), 1));

    //gcTrackCheckbox
    showGCTrack = new JCheckBox("Show track with GC%");
    showGCTrack.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>"
            + "Displays GC content using a sliding window of 20bp sampled at 10bp intervals.", 100, "<br>"));
    gcTrackButton = new TrackStyleButton();
    gcTrackButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>"
            + "Click to adjust GC% track coloration.", 100, "<br>"));

    // log (Y-axis) checkbox
    logYaxis = new JCheckBox("Display logarithmic Y-axis");
    logYaxis.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>"
            + "Converts the y-axis to logarithmic display.  Note that this mode is not recommended.  "
            + "It is preferable to convert your data to a loarithmic scale prior to import.", 100, "<br>"));

    // Plot Name Field.
    tabName = new VerifiedStringTextField("Tab Name: ", "", 30);
    tabName.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If you choose to assign a name, it will be displayed in the plot tab.", 100, "<br>"));

    // Saved settings combo and buttons
    List<String> settingNames = GlobalSettings.getInstance().getSettingsNames();
    settingsCombo = new GenericComboBox<>(settingNames);
    settingsCombo.getJComboBox().setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Load a saved plot configuration.", 100, "<br>"));
    saveSettingsButton = new JButton(StaticSettings.ICON_SAVE);
    saveSettingsButton.setToolTipText("Save current plot configuration.");
    loadSettingsButton = new JButton(StaticSettings.ICON_REFRESH);
    loadSettingsButton.setToolTipText("Load selected plot configuration.");
    deleteSettingsButton = new JButton(StaticSettings.ICON_NO);
    deleteSettingsButton.setToolTipText("Delete selected plot configuration.");

    // bottom row buttons
    loadSettingsButton.setEnabled(false);
    deleteSettingsButton.setEnabled(false);
    cancelButton = new JButton(StaticSettings.ICON_NO);
    cancelButton.setToolTipText("Close menu without creating new plot.");
    submitButton = new JButton(StaticSettings.ICON_GO);
    submitButton.setToolTipText("Create plot in new tab.");
    clearButton = new JButton("<html><b>Clear Current Configuration");
    clearButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Clear current plot configuration.  "
            + "Depending on your preference settings, a gene track may remain selected.", 100, "<br>"));
    submitButton.setForeground(new Color(0, 75, 0));
    cancelButton.setForeground(new Color(75, 0, 0));
    clearButton.setForeground(new Color(65, 65, 0));

    // initialize listeners
    initListeners();
    initBottomRowListeners();

    // layout and data
    initLayout();
    // Populates the tables, the tabs and the GC style, and selects the sequence set.
    rebuildTables(settings);
  }

  /**
   * Syncs the checkbox with gcTrackStyle and keeps the rule that the GC style is in the track
   * order only when it is selected and not axis-bound. In every other case it is removed. Setting
   * the checkbox to the state it already has fires no ItemEvent, so calling this from the checkbox
   * listener does not loop.
   */
  private void updateGCTrackInfo() {
    showGCTrack.setSelected(gcTrackStyle.isSelected());
    if (gcTrackStyle.isSelected() && !gcTrackStyle.isAxisBound()) {
      // The contains check keeps the GC style from being added twice when this runs again for a
      // track that is already selected.
      if (!trackOrders.contains(gcTrackStyle)) {
        trackOrders.insertAtEnd(gcTrackStyle);
      }
    } else {
      trackOrders.remove(gcTrackStyle);
    }
  }

  /**
   * Wires the GC style button and the saved-settings controls, then picks the settings combo's
   * starting entry.
   */
  private void initListeners() {

    gcTrackButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Nothing is opened if no style has been placed on the button yet.
        TrackStyle ts = gcTrackButton.getTrackStyle();
        if (ts == null) {
          return;
        }
        GCTrackStyleChooser chooser = new GCTrackStyleChooser(ts);
        GUIController.getInstance().launchInModalFrame(chooser, new Dimension(450, 550), "Choose GC Track Properties");
        // Resyncs afterwards, because the chooser may have changed whether the GC track is
        // selected or axis-bound.
        updateGCTrackInfo();
      }
    });

    // For loading selected settings
    loadSettingsButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        try {
          // A null result from the lookup becomes an IOException, so a missing file and an invalid
          // one both end in the same error dialog below.
          String fileName = settingsCombo.getCurrentSelectedObject();
          PlotDisplaySettings settings = GlobalSettings.getInstance().getSettingsFromFileName(fileName);
          if (settings == null) {
            throw new IOException("File missing or settings invalid.");
          }
          // The file name is recorded for the loaded sequence set and the global last-used
          // settings are updated before the tables are rebuilt from the loaded settings.
          ss2lastSettingsName.put(settings.getSequenceSet(), fileName);
          GlobalSettings.getInstance().setLastDisplaySettings(settings);
          GlobalSettings.getInstance().setLastSavedOrLoadedSettingsFile(PlotSettingsIO.getFileFromFileName(fileName));
          SoundController.getInstance().playClick1();
          BottomDisplay.getInstance().setText("Loaded settings file: " + fileName, 3000);
          rebuildTables(settings);
        } catch (Exception e) {
          JOptionPane optionPane = new JOptionPane();
          optionPane.setMessage(GuiUtilityMethods.wrapTextWithNewLine("<html>Could not load settings... " + e.getMessage(), 50, "<br>"));
          optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
          JDialog dialog = optionPane.createDialog(getRootPane(), "");
          dialog.setVisible(true);
          Logger.getLogger("log").log(Level.SEVERE, "User Settings Menu", e);
          e.printStackTrace();
        }
      }
    });

    // Delete selected settings file
    deleteSettingsButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // The combo entry is turned into a file path, and the file is checked on disk before the
        // user is asked to confirm.
        String settingsFileName = settingsCombo.getCurrentSelectedObject();
        File file = PlotSettingsIO.getFileFromFileName(settingsFileName);
        if (!file.exists()) {
          JOptionPane optionPane = new JOptionPane();
          optionPane.setMessage(GuiUtilityMethods.wrapTextWithNewLine("<html>File not found: " + file.toString(), 50, "<br>"));
          optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
          JDialog dialog = optionPane.createDialog(getRootPane(), "");
          dialog.setVisible(true);
        } else {
          // showOptionDialog returns the index of the chosen button. "Delete" sits at index 0,
          // which equals YES_OPTION, and "Cancel" (index 1) is the default. Closing the dialog
          // returns CLOSED_OPTION, so nothing is deleted.
          String[] options = new String[]{"Delete", "Cancel"};
          int choice = JOptionPane.showOptionDialog(getRootPane(),
                  "Are you sure you want to delete '" + settingsFileName + "'?",
                  "DELETE SETTTINGS FILE",
                  JOptionPane.YES_NO_OPTION,
                  JOptionPane.QUESTION_MESSAGE,
                  null, options, options[1]);
          if (choice == JOptionPane.YES_OPTION) {

            // The entry leaves the combo first and the first remaining entry is selected, which
            // also updates the enabled state of the load and delete buttons through the combo
            // listener.
            settingsCombo.removeObject(settingsFileName);
            settingsCombo.setFirstObjectAsSelected();
            GlobalSettings.getInstance().removeSettingsFile(file);
            SoundController.getInstance().playClick1();
            BottomDisplay.getInstance().setText("Deleted settings file: " + settingsFileName, 3000);

            //remove seq set and filename mapping from gui
            Iterator<SequenceSet> it = ss2lastSettingsName.keySet().iterator();
            while (it.hasNext()) {
              SequenceSet ss = it.next();
              String lastName = ss2lastSettingsName.get(ss);
              if (lastName != null && lastName.equals(settingsFileName)) {
                it.remove();
              }
            }
          }
        }
      }
    });

    // For saving current settings
    saveSettingsButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Validation warns the user, and a null result means the configuration was rejected and
        // nothing is saved.
        PlotDisplaySettings settings = attemptToFinalize(true);
        if (settings == null) {
          return;
        }
        String settingsFileName = PlotDisplaySettings.openSaveSettingsWindow(NewPlotMenu.this, settings, settingsCombo.getCurrentSelectedObject());
        // A new name is appended to the combo only once, and then selected in either case.
        if (!settingsCombo.containsObject(settingsFileName)) {
          settingsCombo.addObjectToEndOfList(settingsFileName);
        }
        settingsCombo.setObjectAsSelected(settingsFileName);
        String lastSettingsName = settings.getLastSettingsFile();
        // A sequence set mapping is recorded only when the saved settings report a file name.
        if (lastSettingsName != null) {
          ss2lastSettingsName.put(settings.getSequenceSet(), lastSettingsName);
        }
      }
    });
    settingsCombo.addListener(new SelectionListener<String>() {
      @Override
      public void newSelection(String fileName) {
        // Both buttons need a real file name; a null or empty selection disables them.
        if (fileName == null || fileName.isEmpty()) {
          loadSettingsButton.setEnabled(false);
          deleteSettingsButton.setEnabled(false);
        } else {
          loadSettingsButton.setEnabled(true);
          deleteSettingsButton.setEnabled(true);
        }
      }
    });
    // The starting entry is the last saved or loaded file, but only when last display settings
    // exist and the file still loads. Otherwise the first entry is used.
    GlobalSettings gs = GlobalSettings.getInstance();
    String currentSettingsFileName = null;
    if (gs.getLastDisplaySettings() != null) {
      File currentSettingsFile = gs.getLastSavedOrLoadedSettingsFile();
      if (currentSettingsFile != null) {
        currentSettingsFileName = PlotSettingsIO.getFileNameFromFile(currentSettingsFile);
      }
    }
    // now select combo box
    if (currentSettingsFileName != null
            && gs.getSettingsFromFileName(currentSettingsFileName) != null) {
      settingsCombo.setObjectAsSelected(currentSettingsFileName);
    } else {
      settingsCombo.setFirstObjectAsSelected();
    }
  }

  /**
   * Rebuilds all table state from settings, or from defaults when settings is null or no longer
   * valid. A fresh ColorPool is shared by the GC style and all tables, so colors already claimed
   * are not handed out twice within one rebuild.
   */
  private void rebuildTables(PlotDisplaySettings settings) {
    AnnoIndex index = AnnoIndex.getInstance();
    ColorPool colorPool = new ColorPool(ChartSeriesPaints.getColors());
    // Settings that fail the validity check are dropped after an error sound and a dialog, and the
    // rest of the method runs the default path.
    if (settings != null && !settings.isStillValid()) {
      settings = null;
      SoundController.getInstance().playError();
      JOptionPane.showMessageDialog(this, "Most recent settings no longer valid due to database changes.");
    }
    if (settings != null) {
      // Data browser settings are replaced only when the loaded settings carry some; otherwise the
      // previous ones stay.
      if (settings.getDataBrowserSettings() != null) {
        dataBrowserSettings = settings.getDataBrowserSettings();
      }
      lastSelectedLocation = settings.getCurrentLocation();
      logYaxis.setSelected(settings.isLogYaxis());
      tabName.setCurrentText(settings.getName());
      // A saved GC track is copied into a new TrackStyle with the same axis binding, selection,
      // color, order, line state, height and title. Its color is claimed in the shared pool before
      // the tables take their colors.
      TrackSettings ts = settings.getGCTrackSettingsIfExists();
      showGCTrack.setSelected(ts != null && ts.getTrackStyle().isSelected());
      if (ts != null) {
        this.gcTrackStyle = new TrackStyle(null, null, PlotSegmentFormat.TrackGC,
                ts.getTrackStyle().isAxisBound(), ts.getTrackStyle().isSelected(), ts.getTrackStyle().getColor(), colorPool);
        colorPool.claimColor(ts.getTrackStyle().getColor());
        gcTrackStyle.setOrder(ts.getTrackStyle().getOrder());
        gcTrackStyle.setOptionalLineState(ts.getTrackStyle().getOptionalLineState());
        gcTrackStyle.setPreferredTrackHeight(ts.getTrackStyle().getPreferredTrackHeight());
        gcTrackStyle.setPreferredTrackTitle(ts.getTrackStyle().getPreferredTrackTitle());
      } else {
        // Without a saved GC track, the style starts unselected and not axis-bound.
        this.gcTrackStyle = new TrackStyle(null, null, PlotSegmentFormat.TrackGC, false, false, colorPool);
      }
      gcTrackButton.setTrackStyle(gcTrackStyle);
      gcTrackStyle.setName(getGCTrackStyleName());
    } else {
      this.gcTrackStyle = new TrackStyle(null, null, PlotSegmentFormat.TrackGC, false, false, colorPool);
      gcTrackButton.setTrackStyle(gcTrackStyle);
      gcTrackStyle.setName(getGCTrackStyleName());
      logYaxis.setSelected(false);
      showGCTrack.setSelected(false);
      tabName.setCurrentText("");
    }
    // The plot state (legend, grid, hidden lines and so on) is reused from the settings, or a new
    // one is made.
    if (settings != null) {
      plotState = settings.getPlotState();
    } else {
      plotState = new PlotState();
    }
    // The hide-unselected flag and the project filter are captured now but applied at the end,
    // after the tables and the combos are ready.
    boolean hideUnselected = settings == null ? false : settings.isHideUnselectedInMenu();
    ProjectAnno projectFilter = settings == null ? null : settings.getOptionalProjectFilter();

    // rebuild tables
    Set<DataSet> datasets = index.dataSet_GET_ALL(true);
    List<TiledSet> tiledSets = index.tiledSet_GET_ALL_ORDERED();
    List<LocationSet> locationSets = index.locationSet_GET_ALL_ORDERED();
    DataSet[] dsArray = datasets.toArray(new DataSet[datasets.size()]);
    Arrays.sort(dsArray);
    LocationSet[] lsArray = locationSets.toArray(new LocationSet[locationSets.size()]);
    TiledSet[] tileArray = tiledSets.toArray(new TiledSet[tiledSets.size()]);
    // These arrays run parallel to dsArray and lsArray: filter i belongs to set i, and an entry is
    // null when the settings give that set no filter.
    DataFilter[] dsFilters = new DataFilter[dsArray.length];
    DataFilter[] lsFilters = new DataFilter[lsArray.length];
    if (settings == null) {
      for (int i = 0; i < lsArray.length; i++) {
        lsFilters[i] = null;
      }
      for (int i = 0; i < dsArray.length; i++) {
        dsFilters[i] = null;
      }
    } else {
      Map<DataSet, DataFilter> ds2filter = settings.getDataSet2filter();
      Map<LocationSet, DataFilter> ls2filter = settings.getLocationSet2filter();
      for (int i = 0; i < lsArray.length; i++) {
        lsFilters[i] = ls2filter.containsKey(lsArray[i]) ? ls2filter.get(lsArray[i]) : null;
      }
      for (int i = 0; i < dsArray.length; i++) {
        dsFilters[i] = ds2filter.containsKey(dsArray[i]) ? ds2filter.get(dsArray[i]) : null;
      }
    }
    // All three tables and the motif table below draw from the same colorPool.
    dataSetSettingsTable = new DataSetSettingsTable(dsArray, dsFilters, colorPool, settings);
    locationSetSettingsTable = new LocationSetSettingsTable(lsArray, lsFilters, colorPool, settings);
    tiledSetSettingsTable = new TiledSetSettingsTable(tileArray, colorPool, settings);

    motifTable = new MotifSelectionTable(colorPool, settings);

    // collect already ordered styles of all selected tracks and lines
    List<Orderable> initialSelectedTrackstyles = new ArrayList<>();
    for (TrackSettings ts : dataSetSettingsTable.getCoreModel().getTrackSettingsForSeqSetAndSelected()) {
      if (ts.getTrackStyle().getOrder() != null) {
        initialSelectedTrackstyles.add(ts.getTrackStyle());
      }
    }
    for (TrackSettings ts : tiledSetSettingsTable.getCoreModel().getTrackSettingsForSeqSetAndSelected()) {
      if (ts.getTrackStyle().getOrder() != null) {
        initialSelectedTrackstyles.add(ts.getTrackStyle());
      }
    }
    for (TrackSettings ts : locationSetSettingsTable.getCoreModel().getTrackSettingsForSeqSetAndSelected()) {
      if (ts.getTrackStyle().getOrder() != null) {
        initialSelectedTrackstyles.add(ts.getTrackStyle());
      }
    }
    for (TrackSettings ts : motifTable.getCoreModel().getTrackSettingsForSelected()) {
      if (ts.getTrackStyle().getOrder() != null) {
        initialSelectedTrackstyles.add(ts.getTrackStyle());
      }
    }
    if (showGCTrack.isSelected() && !gcTrackStyle.isAxisBound()) {
      initialSelectedTrackstyles.add(gcTrackStyle);
    }
    // Line (legend) styles come only from data and tiled sets; location sets and motifs add only
    // tracks.
    List<Orderable> initialSelectedLinestyles = new ArrayList<>();
    for (LineSettings ts : dataSetSettingsTable.getCoreModel().getLineSettingsForSeqSetAndSelected()) {
      if (ts.getLineStyle().getOrder() != null) {
        initialSelectedLinestyles.add(ts.getLineStyle());
      }
    }
    for (LineSettings ts : tiledSetSettingsTable.getCoreModel().getLineSettingsForSeqSetAndSelected()) {
      if (ts.getLineStyle().getOrder() != null) {
        initialSelectedLinestyles.add(ts.getLineStyle());
      }
    }
    // New trackers each rebuild. lineOrders is local, but it stays reachable through the tables
    // and lineOrderTable.
    trackOrders = new OrderTracker(initialSelectedTrackstyles);
    OrderTracker lineOrders = new OrderTracker(initialSelectedLinestyles);

    TrackOrderTableModel tom = new TrackOrderTableModel();
    LineLegendOrderTableModel lom = new LineLegendOrderTableModel();
    // Each order table model listens to its tracker so it can follow insertions and removals.
    trackOrders.addListener(tom);
    lineOrders.addListener(lom);

    // Link and unlink buttons are recreated per rebuild, handed to the new TrackOrderTable, and
    // placed by updateTableTabs.
    linkTrackButton = new JButton(StaticSettings.ICON_LINK);
    unlinkTrackButton = new JButton(StaticSettings.ICON_UNLINK);
    linkTrackButton.setToolTipText("Display selected tracks on a single track.");
    unlinkTrackButton.setToolTipText("Unlink selected tracks and display on separate tracks.");
    trackOrderTable = new TrackOrderTable(tom, trackOrders, linkTrackButton, unlinkTrackButton);
    lineOrderTable = new LineLegendOrderTable(lom, lineOrders);
    // Data and tiled set tables feed both trackers, while location sets and motifs feed only the
    // track tracker.
    dataSetSettingsTable.getCoreModel().setOrderTrackers(lineOrders, trackOrders);
    tiledSetSettingsTable.getCoreModel().setOrderTrackers(lineOrders, trackOrders);
    locationSetSettingsTable.getCoreModel().setOrderTracker(trackOrders);
    motifTable.getCoreModel().setOrderTracker(trackOrders);

    // listener for gc tracks..
    if (gcTrackListener != null) {
      showGCTrack.removeItemListener(gcTrackListener);
    }
    gcTrackListener = new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        gcTrackStyle.setSelected(showGCTrack.isSelected());
        updateGCTrackInfo();
      }
    };
    showGCTrack.addItemListener(gcTrackListener);

    // Link combo box listeners
    seqSetCombo.removeAllListeners();
    ss2projCombo.removeAllListeners();
    seqSetCombo.addListener(ss2projCombo);
    seqSetCombo.addListener(new SelectionListener<SequenceSet>() {
      @Override
      public void newSelection(SequenceSet seqSet) {
        dataSetSettingsTable.getCoreModel().showSequenceSet(seqSet);
        tiledSetSettingsTable.getCoreModel().showSequenceSet(seqSet);
        locationSetSettingsTable.getCoreModel().showSequenceSet(seqSet);
        motifTable.getCoreModel().setCurrentSequenceSet(seqSet);
        hideUnselected(hideUnselectedCheckbox.isSelected());
        updateViewportFilterColor();
      }
    });
    ss2projCombo.addListener(new SelectionListener<ProjectAnno>() {
      @Override
      public void newSelection(ProjectAnno proj) {
        // A placeholder means "all projects" and becomes null before it reaches the table models.
        if (selectAllProjectPlaceholders.contains(proj)) {
          proj = null;
        }
        ProjectAnno current = dataSetSettingsTable.getCoreModel().getCurrentShownProject();
        // The reference comparison shows the bottom message only when the shown project actually
        // changes.
        if (current != proj) {
          String name = proj == null ? "OFF" : proj.getName();
          BottomDisplay.getInstance().setText("Project Filter: " + name, 2000);
        }
        dataSetSettingsTable.getCoreModel().showProjectOrNullForAll(proj);
        tiledSetSettingsTable.getCoreModel().showProjectOrNullForAll(proj);
        locationSetSettingsTable.getCoreModel().showProjectOrNullForAll(proj);
        motifTable.getCoreModel().showProjectOrNullForAll(proj);
        updateViewportFilterColor();
      }
    });
    // With no settings, the user's preferred sequence set is used.
    SequenceSet startingSeqSet = (settings == null ? GlobalSettings.getInstance().getPreferredSequenceSet() : settings.getSequenceSet());
    // reselecting the current sequence set fires no listener, so update the tables directly
    boolean workaround = (seqSetCombo.getCurrentSelectedObject() != null) && (startingSeqSet == seqSetCombo.getCurrentSelectedObject());
    seqSetCombo.setObjectAsSelected(startingSeqSet);
    if (workaround) {
      dataSetSettingsTable.getCoreModel().showSequenceSet(startingSeqSet);
      tiledSetSettingsTable.getCoreModel().showSequenceSet(startingSeqSet);
      locationSetSettingsTable.getCoreModel().showSequenceSet(startingSeqSet);
      motifTable.getCoreModel().setCurrentSequenceSet(startingSeqSet);
      hideUnselected(hideUnselectedCheckbox.isSelected());
      updateViewportFilterColor();
    }
    // A saved width is clamped to the maximum zoom width; a saved 500000 with a maximum of 100000
    // becomes 100000.
    int width = (settings == null ? DefaultSettings.DEFAULT_SPAN_LENGTH : Math.min(GlobalSettings.getInstance().getMaxZoomWidth(), settings.getDefaultWidth()));
    preferredWidthSpinner.setValue(width);
    // Tabs are rebuilt only after all tables and the trackers exist.
    updateTableTabs(settings);
    // A change in state fires the checkbox listener and applies hiding. If the state is unchanged,
    // no event fires, but the sequence-set step above already applied the checkbox's current
    // state.
    hideUnselectedCheckbox.setSelected(hideUnselected);
    // The project filter is applied last, after the sequence set selection has filled the project
    // combo.
    if (projectFilter != null) {
      ss2projCombo.setObjectAsSelected(projectFilter);
    }

  }

  /**
   * Builds the Settings tab and the bottom strip once; the table tabs are added later by
   * updateTableTabs.
   */
  private void initLayout() {
    this.setLayout(new BorderLayout());

    // Build pieces.
    JPanel settingsPanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel("Save/Delete/Load Settings");
    settingsPanel.add(Box.createHorizontalStrut(5));
    settingsPanel.add(saveSettingsButton);
    settingsPanel.add(Box.createHorizontalStrut(10));
    settingsPanel.add(deleteSettingsButton);
    settingsPanel.add(Box.createHorizontalStrut(3));
    settingsPanel.add(loadSettingsButton);
    settingsPanel.add(Box.createHorizontalStrut(3));
    settingsPanel.add(settingsCombo.getJComboBox());
    settingsPanel.add(Box.createHorizontalGlue());
    // The capped height keeps the vertical box layout from stretching this row.
    settingsPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
    settingsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Allows you to either save your current plot "
            + "configuration or load/delete a previously saved configuration.", 100, "<br>"));

    JPanel comboPanel = GuiUtilityMethods.getComboPanel(seqSetCombo, "Select Sequence Set");
    comboPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Select the <b>Sequence Set</b> to be used in the plot.  "
            + "The contents of the remaining tabs will be updated to reflect the change.", 100, "<br>"));

    JPanel widthPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(" ", preferredWidthSpinner);
    widthPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Default Span Length"));
    widthPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This setting controls the default plot width (bp).", 100, "<br>"));

    JPanel additionalSettingsPanel = new JPanel();
    additionalSettingsPanel.setLayout(new BoxLayout(additionalSettingsPanel, BoxLayout.Y_AXIS));
    additionalSettingsPanel.setBorder(GuiUtilityMethods.getTitledBorder("Additional Settings"));
    additionalSettingsPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));

    //gc track
    JPanel gcTrackPanel = new JPanel();
    gcTrackPanel.setLayout(new BoxLayout(gcTrackPanel, BoxLayout.X_AXIS));
    gcTrackPanel.add(showGCTrack);
    showGCTrack.setOpaque(false);
    JPanel bPanel = new JPanel(new BorderLayout());
    gcTrackButton.setMinimumSize(new Dimension(150, 26));
    gcTrackButton.setPreferredSize(new Dimension(150, 26));
    bPanel.add(gcTrackButton, BorderLayout.CENTER);
    bPanel.setMaximumSize(new Dimension(150, 26));
    gcTrackPanel.add(bPanel);
    gcTrackPanel.add(Box.createHorizontalGlue());
    gcTrackPanel.setOpaque(false);
    logYaxis.setOpaque(false);
    additionalSettingsPanel.add(gcTrackPanel);

    // Tab panel name.
    JPanel tabNamePanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
    tabNamePanel.add(tabName);
    tabName.setOpaque(false);
    tabNamePanel.add(Box.createHorizontalGlue());
    tabNamePanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 120));
    additionalSettingsPanel.add(tabNamePanel);
    tabNamePanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>"
            + "(Optional) Enter a name that to be display in the plot tab.", 100, "<br>"));

    // Arrange
    JPanel configPanel = new JPanel();
    configPanel.setLayout(new BoxLayout(configPanel, BoxLayout.PAGE_AXIS));
    configPanel.add(settingsPanel);
    configPanel.add(comboPanel);
    configPanel.add(widthPanel);
    configPanel.add(additionalSettingsPanel);
    configPanel.add(Box.createVerticalGlue());

    // Build tab pane.
    tabPane.addTab("Settings", configPanel);
    this.add(tabPane, BorderLayout.CENTER);

    // bottom row components
    JPanel buttonPanel = new JPanel(new GridLayout(1, 3));
    buttonPanel.add(submitButton);
    buttonPanel.add(clearButton);
    buttonPanel.add(cancelButton);

    // The filter row is split into two equal halves: the centered hide-unselected checkbox and the
    // project filter combo.
    JPanel filters = new JPanel(new GridLayout(1, 2));
    filters.setBorder(new EmptyBorder(2, 0, 2, 0));
    JPanel centering = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
    centering.add(Box.createHorizontalGlue());
    centering.add(hideUnselectedCheckbox);
    centering.add(Box.createHorizontalGlue());
    filters.add(centering);

    JPanel projectFilterPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(
            "Filter based on project: ", ss2projCombo.getJComboBox());
    filters.add(projectFilterPanel);
    projectFilterPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>"
            + "Use this menu to hide table rows that do not contain the specified <b>Project</b> (items "
            + "with <i>Global</i> projects are always shown).  "
            + "Note that any selected item that is hidden by this filter remains selected and "
            + "is still shown in the '<i>Track Axis Order</i>' and '<i>Primary Axis Order</i>' tabs.", 100, "<br>"));

    JPanel outerBottom = new JPanel();
    outerBottom.setLayout(new BoxLayout(outerBottom, BoxLayout.PAGE_AXIS));
    outerBottom.add(filters);
    outerBottom.add(buttonPanel);
    Border border = new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new LineBorder(Color.LIGHT_GRAY, 3));
    outerBottom.setBorder(border);
    this.add(outerBottom, BorderLayout.SOUTH);

    // Applied last so every row added to configPanel above is included.
    GuiUtilityMethods.alternatingComponentBackgrounds(configPanel);
  }

  /**
   * Wraps a table in a custom viewport labeled "Filter ON". The viewport is opaque only while a
   * filter is active, which is what makes the label visible; updateViewportFilterColor flips this
   * later.
   */
  private JScrollPane getTableScroll(JTable table, Color bg) {
    JScrollPane scroll = new JScrollPane(table);
    scroll.setBackground(bg);
    JViewport newViewport = GuiUtilityMethods.createCustomViewport("Filter ON");
    newViewport.setView(table);
    scroll.setViewport(newViewport);
    newViewport.setOpaque(isFilterOn());
    return scroll;
  }

  /**
   * Wraps the six current tables in new scroll panes, records them for the filter display, and
   * puts them into tabs 1 to 6 while keeping the user's selected tab.
   */
  private void updateTableTabs(PlotDisplaySettings settings) {
    int tabSelectedIndex = tabPane.getSelectedIndex();
    JScrollPane dsScroll = getTableScroll(dataSetSettingsTable, new Color(202, 255, 112));
    JScrollPane lsScroll = getTableScroll(locationSetSettingsTable, new Color(240, 230, 140));
    JScrollPane tsScroll = getTableScroll(tiledSetSettingsTable, new Color(200, 205, 255));
    JScrollPane toScroll = getTableScroll(trackOrderTable, new Color(255, 160, 122));
    JScrollPane loScroll = getTableScroll(lineOrderTable, new Color(255, 160, 122));
    JScrollPane motifScroll = getTableScroll(motifTable, new Color(175, 238, 238));

    // Only the newest panes are kept, so the filter display never updates panes that are no longer
    // shown.
    currentScrollPanes.clear();
    currentScrollPanes.add(dsScroll);
    currentScrollPanes.add(lsScroll);
    currentScrollPanes.add(tsScroll);
    currentScrollPanes.add(toScroll);
    currentScrollPanes.add(loScroll);
    currentScrollPanes.add(motifScroll);

    // special case; track order with link toggle buttons
    JPanel trackOrderPanel = new JPanel(new BorderLayout());
    trackOrderPanel.add(toScroll, BorderLayout.CENTER);
    JPanel trackOrderButtonPanel = new JPanel();
    trackOrderButtonPanel.setBackground(Color.black);
    trackOrderButtonPanel.putClientProperty("substancelaf.colorizationFactor", (double) 1);
    trackOrderButtonPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
    trackOrderButtonPanel.setLayout(new BoxLayout(trackOrderButtonPanel, BoxLayout.LINE_AXIS));
    trackOrderButtonPanel.add(Box.createHorizontalGlue());
    trackOrderButtonPanel.add(linkTrackButton);
    trackOrderButtonPanel.add(Box.createHorizontalStrut(10));
    trackOrderButtonPanel.add(unlinkTrackButton);
    trackOrderButtonPanel.add(Box.createHorizontalGlue());
    trackOrderPanel.add(trackOrderButtonPanel, BorderLayout.NORTH);

    // The first call finds only the Settings tab (count 1) and appends six tabs. Later calls find
    // 7 and replace each tab at indexes 1 to 6 by removing it and inserting the new one at the
    // same index, so the order is unchanged.
    if (tabPane.getTabCount() < 5) {
      tabPane.addTab("Data Sets", dsScroll);
      tabPane.addTab("Location Sets", lsScroll);
      tabPane.addTab("Tiled Sets", tsScroll);
      tabPane.addTab("Track Axis Order", trackOrderPanel);
      tabPane.addTab("Primary Axis Order (Legend)", loScroll);
      tabPane.addTab("Motifs", motifScroll);
    } else {
      tabPane.removeTabAt(1);
      tabPane.insertTab("Data Sets", null, dsScroll, "", 1);
      tabPane.removeTabAt(2);
      tabPane.insertTab("Location Sets", null, lsScroll, "", 2);
      tabPane.removeTabAt(3);
      tabPane.insertTab("Tiled Sets", null, tsScroll, "", 3);
      tabPane.removeTabAt(4);
      tabPane.insertTab("Track Axis Order", null, trackOrderPanel, "", 4);
      tabPane.removeTabAt(5);
      tabPane.insertTab("Primary Axis Order (Legend)", null, loScroll, "", 5);
      tabPane.removeTabAt(6);
      tabPane.insertTab("Motifs", null, motifScroll, "", 6);
    }
    // Restores the tab that was selected before the swap; on the first call this is the Settings
    // tab.
    tabPane.setSelectedIndex(tabSelectedIndex);

  }

  /**
   * Checks the current selections and builds a PlotDisplaySettings from them, or returns null when
   * invalid. All errors are gathered into one HTML list, and the dialog is shown only when the
   * flag asks for it.
   */
  private PlotDisplaySettings attemptToFinalize(boolean warnUserIfConfigurationIsInvalid) {

    // Final check and assembly.
    SequenceSet finalSequenceSet = seqSetCombo.getCurrentSelectedObject();
    Integer width = (Integer) preferredWidthSpinner.getValue();
    List<LineSettings> lineSettings = dataSetSettingsTable.getCoreModel().getLineSettingsForSeqSetAndSelected();
    lineSettings.addAll(tiledSetSettingsTable.getCoreModel().getLineSettingsForSeqSetAndSelected());

    List<TrackSettings> trackSettings = dataSetSettingsTable.getCoreModel().getTrackSettingsForSeqSetAndSelected();
    trackSettings.addAll(tiledSetSettingsTable.getCoreModel().getTrackSettingsForSeqSetAndSelected());
    trackSettings.addAll(locationSetSettingsTable.getCoreModel().getTrackSettingsForSeqSetAndSelected());
    trackSettings.addAll(motifTable.getCoreModel().getTrackSettingsForSelected());
    // The GC track goes into the result whenever its checkbox is on, including when it is
    // axis-bound, even though then it is not in the track order.
    if (showGCTrack.isSelected()) {
      trackSettings.add(new TrackSettings(gcTrackStyle));
    }

    // place holders
    boolean error = false;
    String errMessage = "<html><b>Missing parameter(s):</b><ul>";

    // More than one axis-bound track of location type Gene is rejected.
    int numAxisBoundGeneTracks = 0;
    for (TrackSettings ts : trackSettings) {
      if (ts.isAxisBoundGeneTrack()) {
        numAxisBoundGeneTracks++;
      }
    }
    if (numAxisBoundGeneTracks > 1) {
      error = true;
      errMessage += "<li>Cannot have multiple Axis-Bound tracks of Location Type 'Gene'.";
    }
    if (finalSequenceSet == null) {
      error = true;
      errMessage += "<li>Sequence Set not selected.";
    }

    if (width == null) {
      error = true;
      errMessage += "<li>Must select a valid default plot width.";
    }

    // At least one line or track must be selected.
    if (lineSettings.isEmpty() && trackSettings.isEmpty()) {
      error = true;
      errMessage += "<li>Nothing selected to plot.";
    }
    // make sure mixtures of motif/non-motif aren't setup in the same track
    TrackManager manager = new TrackManager(trackSettings, true);
    if (manager.containsAnyNonAxisTracksWithMixOfMotifAndOtherTypes()) {
      error = true;
      errMessage += "<li>Displaying motif and location on shared track is not supported.";
    }
    if (manager.containsEditModeTrackWithOtherTracks()) {
      error = true;
      errMessage += "<li>Edit mode track cannot share track.";
    }

    // When the flag is false, an invalid state returns null silently; this is the path used by
    // attemptToGetCurrentSettingsIfValid.
    if (error) {
      if (!warnUserIfConfigurationIsInvalid) {
        return null;
      }
      JOptionPane optionPane = new JOptionPane();
      optionPane.setMessage(errMessage);
      optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
      JDialog dialog = optionPane.createDialog(getRootPane(), "");
      dialog.setVisible(true);
      return null;
    }

    Location defaultStart;
    // The last location is kept only for the same sequence set. Otherwise the plot starts at
    // position 1 of the first sequence and spans min(width, length); a width of 10000 on a 4000 bp
    // sequence gives 1 to 4000.
    if (lastSelectedLocation != null && lastSelectedLocation.getSequenceSet() == finalSequenceSet) {
      defaultStart = lastSelectedLocation;
    } else {
      Sequence seq = AnnoIndex.getInstance().sequences_GET_ORDERED(finalSequenceSet).get(0);
      defaultStart = new Location(1, Math.min(width, seq.getLength()), true, seq);
    }
    // Data browser settings are rebuilt when they are missing or point to another sequence set.
    // The data set is the first non-tiled data-set track after sorting, or, when there are no
    // tracks, the first non-tiled line; ds may stay null.
    if (dataBrowserSettings == null || dataBrowserSettings.getSequenceSet() != finalSequenceSet) {
      boolean foundDS = false;
      DataSet ds = null;
      if (!trackSettings.isEmpty()) {
        Collections.sort(trackSettings);
        for (TrackSettings ts : trackSettings) {
          if (ts.hasDataSet() && !ts.isTiled()) {
            ds = ts.getDataSet();
            foundDS = true;
            break;
          }
        }
      } else if (!foundDS && !lineSettings.isEmpty()) {
        for (LineSettings ls : lineSettings) {
          if (!ls.isTiled()) {
            ds = ls.getDataSet();
            break;
          }
        }
      }
      dataBrowserSettings = assembleDBSettings(dataBrowserSettings, ds, finalSequenceSet);
    }

    boolean hideUnselected = hideUnselectedCheckbox.isSelected();
    // With no entered name, the tab name is an empty string.
    String name = tabName.getEnteredText() != null && !tabName.getEnteredText().isEmpty() ? tabName.getEnteredText() : "";

    ProjectAnno filterProject = ss2projCombo.getCurrentSelectedObject();
    // The "Show all projects" placeholder is stored as no project filter.
    if (selectAllProjectPlaceholders.contains(filterProject)) {
      filterProject = null;
    }

    //check for hidden tracks from previous
    Set<Integer> lineSettingsIDs = new HashSet<>();
    for (LineSettings ls : lineSettings) {
      lineSettingsIDs.add(ls.getDataSet().getUNIQUE_ID());
    }
    if (plotState.getHiddenLineSettingsIDs().length > 0) {
      List<Integer> stillValid = new ArrayList<>();
      int invalid = 0;
      int[] ids = plotState.getHiddenLineSettingsIDs();
      for (int i = 0; i < ids.length; i++) {
        if (lineSettingsIDs.contains(ids[i])) {
          stillValid.add(ids[i]);
        } else {
          invalid++;
        }

      }
      if (invalid > 0) {
        ids = new int[stillValid.size()];
        for (int i = 0; i < ids.length; i++) {
          ids[i] = stillValid.get(i);
        }
        plotState = new PlotState(plotState.getLegendState(), plotState.isShowGrid(), plotState.isShowSpline(), ids, plotState.getLineState(), plotState.getTrackState(), plotState.getStrandState());
      }
    }
    // For each group of tracks that share a track, preferred titles are kept only when they match
    // across the group; otherwise all are cleared.
    TrackManager tm = null;
    if (!trackSettings.isEmpty()) {
      tm = new TrackManager(trackSettings, true);
      List<TrackManager.TrackSet> trackSets = tm.getSortedTrackSet(false);
      for (TrackManager.TrackSet tset : trackSets) {
        //preserve track title if its same across all tracks in the set
        if (tset.getInitialTrackTitleIfAllSame() == null) {
          for (TrackSettings ts : tset.getTracks()) {
            ts.getTrackStyle().setPreferredTrackTitle(null);
          }
        }
      }

    }
    PlotDisplaySettings newSettings = new PlotDisplaySettings(
            name,
            finalSequenceSet,
            width,
            hideUnselected,
            filterProject,
            defaultStart,
            trackSettings,
            lineSettings,
            dataBrowserSettings,
            plotState
    );
    // The last settings file name is attached only if one was recorded for this sequence set.
    if (ss2lastSettingsName.containsKey(finalSequenceSet)) {
      newSettings.setLastSettingsFile(ss2lastSettingsName.get(finalSequenceSet));
    }
    // Y-axis settings are finalized before the log-axis flag is applied.
    newSettings.finalizeYAxisSettings();
    newSettings.setLogYaxis(logYaxis.isSelected());
    return newSettings;

  }

  /**
   * Returns the current configuration, or null if invalid, without showing any dialog.
   */
  public PlotDisplaySettings attemptToGetCurrentSettingsIfValid() {
    return attemptToFinalize(false);
  }

  /**
   * True only after a successful submit; cancel and closing leave it false.
   */
  public boolean settingsSubmitted() {
    return newSettingsSubmitted;
  }

  /**
   * Wires cancel, submit, clear, the hide-unselected checkbox and the Enter key.
   */
  private void initBottomRowListeners() {
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Closes without setting newSettingsSubmitted.
        GuiUtilityMethods.closeFrame(NewPlotMenu.this);
      }
    });

    submitButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // The flag is set and the tab opened only for valid settings; an invalid state leaves the
        // menu open with the error dialog.
        PlotDisplaySettings settings = attemptToFinalize(true);
        if (settings != null) {
          newSettingsSubmitted = true;
          GUIController.getInstance().addNewPlotTab(settings);
          GuiUtilityMethods.closeFrame(NewPlotMenu.this);
        }
      }
    });

    clearButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Clearing rebuilds from defaults, which selects the preferred sequence set, so the
        // current set is remembered and reselected. Its last settings file name is forgotten so
        // the next plot does not refer to that file.
        SequenceSet selectedSequenceSet = seqSetCombo.getCurrentSelectedObject();
        rebuildTables(null);
        // keep the previously selected sequence set after clearing
        if (selectedSequenceSet != null) {
          ss2lastSettingsName.remove(selectedSequenceSet);
          seqSetCombo.setObjectAsSelected(selectedSequenceSet);
        }
      }
    });

    hideUnselectedCheckbox.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Applies the hide state to the tables, then updates the filter display.
        hideUnselected(hideUnselectedCheckbox.isSelected());
        updateViewportFilterColor();
      }
    });

    // ENTER key works on any tab
    InputMap inputMap = this.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    ActionMap actionMap = this.getActionMap();
    KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    inputMap.put(enterKey, "Click");

    actionMap.put("Click", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (submitButton.isEnabled()) {
          submitButton.doClick();
        }
      }
    });
  }

  /**
   * Applies the hide-unselected flag to the four settings table models; the two order tables are
   * not filtered.
   */
  private void hideUnselected(boolean hideUnselected) {
    dataSetSettingsTable.getCoreModel().hideUnselected(hideUnselected);
    locationSetSettingsTable.getCoreModel().hideUnselected(hideUnselected);
    tiledSetSettingsTable.getCoreModel().hideUnselected(hideUnselected);
    motifTable.getCoreModel().hideUnselected(hideUnselected);
  }

  /**
   * A filter counts as on when unselected rows are hidden or the project selection is not a
   * placeholder. A null selection is not in the set, so it also counts as on.
   */
  private boolean isFilterOn() {
    return hideUnselectedCheckbox.isSelected() || !(selectAllProjectPlaceholders.contains(ss2projCombo.getCurrentSelectedObject()));
  }

  /**
   * Sets every current viewport to opaque when a filter is on and transparent when it is off, then
   * repaints it so the "Filter ON" background shows or hides.
   */
  private void updateViewportFilterColor() {
    if (!isFilterOn()) {
      for (JScrollPane sp : currentScrollPanes) {
        sp.getViewport().setOpaque(false);
        sp.repaint();
      }
    } else {
      for (JScrollPane sp : currentScrollPanes) {
        sp.getViewport().setOpaque(true);
        sp.repaint();
      }
    }
  }

  /**
   * HTML label shown on the GC track button and used as the GC style's name.
   */
  private String getGCTrackStyleName() {
    StringBuffer sb = new StringBuffer();
    sb.append("<html>&nbsp&nbsp<font color=\"#800517\"><b>");
    sb.append("GC Content Track</b>");
    return sb.toString();
  }

  /**
   * Builds new data browser settings with fixed defaults: descending sort, data view, range 1 to
   * 100, no current item. The project comes from ds, and its location set is used only if it has
   * the same project object. The view type and sort order come from oldSettings when present;
   * otherwise the preferred view is used. A null ds leaves the project and the location set null.
   */
  private DataBrowserSearchSettings assembleDBSettings(DataBrowserSearchSettings oldSettings, DataSet ds, SequenceSet ss) {

    boolean sortAscending = false;
    boolean dataView = true;
    int start = 1;
    int end = 100;
    Integer current = null;

    LocationSet ls = null;
    ProjectAnno proj = null;
    if (ds != null) {
      proj = ds.getProjectAnno();
      if (ds.getLocationSet().getProjectAnno() == proj) {
        ls = ds.getLocationSet();
      }
    }
    DataBrowserView dbViewType = GlobalSettings.getInstance().getPreferredDataBrowserView();
    if (oldSettings != null) {
      sortAscending = oldSettings.isSortAscending();
      dbViewType = oldSettings.getDbViewType();
    }
    return new DataBrowserSearchSettings(dbViewType, proj, ls, ds, sortAscending, dataView, start, end, current);
  }
}
