/*
 * Swing menu that gathers settings for extracting peaks from chosen Data Sets and either launches
 * a PeakExtractionAndImport database task or writes those settings to a text file. The constructor
 * builds every component and then calls initListeners, initSettings, initButtons and initLayout in
 * that order, so the listeners are registered before the first selections are made. The Sequence
 * Set combo is the root of the selection chain: it refilters the Location Set combo, the peak
 * filter panel and the project combo, and the Location Set combo in turn refilters both Data Set
 * tables. Submit and save both go through attemptToFinalize, which disables the buttons, reads and
 * validates every input, and re-enables the buttons on each exit path.
 */
package gui.menus.util.peaksAndSmoothing;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

import gui.interfaces.SelectionListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.BGChoicePanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.NameOptionsBox;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.components.tables.DataSetSelectionTable;
import gui.menus.util.AddDataTypeMenu;
import gui.menus.util.AddProjectMenu;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.PeakExtractionAndImport;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import org.apache.commons.math.util.MathUtils;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

/**
 * Interface for extracting peaks from Data Sets
 */
public class PeakExtractionMenu extends MenuPanel {

    // Combo Boxes (excluding those provided by build-in methods of MenuPanel)
    private final GenericComboBox<SequenceSet> ssCombo;
    /**
     * Location Sets filtered by the Sequence Set map. It is registered as a listener of ssCombo,
     * and its own selection drives which rows the two Data Set tables show.
     */
    private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;

    // Smoothing panel
    private final SmoothingPanel smoothPanel;
    /**
     * Supplies the peak filter settings object at submit time. The control sampling values from
     * the tab #4 spinners are written into that object before it is used or saved.
     */
    private final PeakFilterPanel filterPanel;

    // TextEditorPanels
    private final TextEditorPanel lsAnno = TextEditorPanel.getStandardNameDescMenu();
    /**
     * Name (entry 0) and description (entry 1) for the new Data Set. They can be filled from an
     * existing Data Set by right-clicking either entry.
     */
    private final TextEditorPanel dsAnno = TextEditorPanel.getStandardNameDescMenu();
    /**
     * Read at submit as the optional Tiled Set name and description. A non-empty name causes an
     * extra Location Set of type Tiled and a matching Data Set to be built and passed to the task.
     */
    private final TextEditorPanel tsAnno = TextEditorPanel.getStandardNameDescMenu();

    // Button, checkbox, and combo for selecting a project
    private final JButton addProjectButton;
    /**
     * Gates whether the selected project is used at all. When unchecked, attemptToFinalize passes
     * a null project, so the new sets and the name-conflict check get no project.
     */
    private final JCheckBox projectCheckBox;
    /**
     * Projects filtered by the current Sequence Set. Its JComboBox is enabled only while the
     * checkbox is selected and the filtered list is non-empty.
     */
    private final GenericConditionalComboBox<ProjectAnno, SequenceSet> projectAnnoCombo;

    // Button and combo for selecting a data type
    private final JButton addDataTypeButton;
    /**
     * Holds only Data Types whose Value Type is Decimal, both here and after a reload in
     * attemptToAddDataType.
     */
    private final GenericComboBox<DataType> dataTypeCombo;

    // Combo for selecting a location type (non-specialized only)
    private final GenericComboBox<LocationType> locationTypeCombo;

    // Panel for selecting source Data Sets
    private final DataSetSelectionTable dsTable;
    /**
     * Select/search buttons bound to dsTable by hookUpButtonPanel in initListeners.
     */
    private final SelectAndSearchButtonPanel dsSsbp;

    // Panel for selecting source control Data Sets
    private final DataSetSelectionTable dsCtrlTable;
    /**
     * Select/search buttons for the control table. Control Data Sets are optional, and selecting
     * none forces the control sample count to zero at submit.
     */
    private final SelectAndSearchButtonPanel dsCtrlSsbp;

    // Spinners for control parameters
    private final JToolTippedSpinner spinnerNumCtrlSamples;
    /**
     * Integer spinner models, so getValue returns Integer and is cast that way in
     * attemptToFinalize. Changing the model to decimal steps would break those casts.
     */
    private final JToolTippedSpinner spinnerMinNumCtrlSamplesPassing;
    /**
     * Decimal spinner model whose Double value is passed as the minimum smoothed control value for
     * control sampling.
     */
    private final JToolTippedSpinner spinnerMinValueForCtrlPeak;

    // Custom background options
    private final BGChoicePanel bgChoice;

    /**
     * Builds every component from the current AnnoIndex contents, then wires listeners, sets
     * initial selections, wires buttons and lays out the tabs. This order matters: initSettings
     * runs after initListeners so that its first selections can propagate through the combo chain.
     */
    public PeakExtractionMenu() {
        // The icon and tooltip belong to the optional center button, which initButtons wires to
        // the save-settings path of attemptToFinalize.
        super(StaticSettings.ICON_SAVE, "Save current settings to file (for your records)", false);
        AnnoIndex index = AnnoIndex.getInstance();

        // Initialize the data set selection tables
        List<DataSet> dsList = AnnoIndex.getInstance().dataSet_GET_ALL_ORDERED();
        // Both tables start from the same ordered list of all Data Sets, each with its own array.
        // Filtering by Location Set later narrows what each one shows.
        this.dsTable = new DataSetSelectionTable(dsList.toArray(new DataSet[dsList.size()]));
        this.dsCtrlTable = new DataSetSelectionTable(dsList.toArray(new DataSet[dsList.size()]));
        dsSsbp = new SelectAndSearchButtonPanel();
        dsCtrlSsbp = new SelectAndSearchButtonPanel();

        // BG choice
        bgChoice = new BGChoicePanel(true, true);

        // Buttons for adding data type
        addDataTypeButton = new JButton(StaticSettings.ICON_ADD_SMALL);
        // Only Decimal Data Types are offered, which matches the tooltip text and the panel title
        // in initLayout.
        dataTypeCombo = new GenericComboBox<>(index.dataTypes_GET_FOR_TYPE_ORDERED(ValueType.Decimal));
        addDataTypeButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Create a new <b>Data Type</b> (only <b>Data Types</b> of <b>Value Type</b> <i>Decimal</i> are allowed)", 100, "<br>"));

        // Combo for selecting location type (non-specialized only)
        locationTypeCombo = new GenericComboBox<>(LocationType.getNonSpecializedLocationTypes());

        ssCombo = new GenericComboBox<>(index.sequenceSets_GET_ALL_ORDERED());
        // Built with every Location Set plus a Sequence Set map so it can narrow its choices when
        // ssCombo changes.
        ls2ssCombo = new GenericConditionalComboBox<>(
                index.locationSet_GET_ALL_ORDERED(), index.locationSets_GET_SEQUENCESET_MAP());
        smoothPanel = new SmoothingPanel(true);
        filterPanel = new PeakFilterPanel();

        // Project AnnoSet and its related buttons
        projectCheckBox = new JCheckBox();
        addProjectButton = new JButton(StaticSettings.ICON_ADD_SMALL);
        projectAnnoCombo = new GenericConditionalComboBox<>(
                index.projectAnnos_GET_ALL_ORDERED(), index.projectAnnos_GET_SEQUENCESET_MAP(), false);
        // Lets up to 20 projects show in the drop-down before it scrolls.
        projectAnnoCombo.getJComboBox().setMaximumRowCount(20);

        // Control sampling parameters
        spinnerNumCtrlSamples = new JToolTippedSpinner(new SpinnerNumberModel(
                10000, 0, 1000000, 1));
        // Default of 501 passing control samples required, with the same 0 to 1,000,000 range.
        spinnerMinNumCtrlSamplesPassing = new JToolTippedSpinner(new SpinnerNumberModel(
                501, 0, 1000000, 1));
        // Default minimum smoothed control value of 0.58, allowed 0.01 to 1000.0 in steps of 0.01.
        spinnerMinValueForCtrlPeak = new JToolTippedSpinner(new SpinnerNumberModel(
                0.58, 0.01, 1000.0, 0.01));

        // Set up UI
        this.initListeners();
        this.initSettings();
        this.initButtons();
        this.initLayout();
    }

    /**
     * Wires the selection chain, the right-click template pickers and the enable rules for the
     * project controls. It finishes by disabling the project controls if the project list starts
     * out empty.
     */
    private void initListeners() {
        dsTable.hookUpButtonPanel(dsSsbp);
        this.dsCtrlTable.hookUpButtonPanel(dsCtrlSsbp);

        // Provide right click options on each LS field to pick an existing Location Set with the same SS / Annotation
        ActionListener lsTemplateListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Template picker for the new Location Set. It does nothing without a Sequence
                // Set, and it reports an error when that Sequence Set has no Location Sets.
                // Otherwise it opens a modal chooser and copies the chosen set's name and
                // description into entries 0 and 1.
                SequenceSet ss = ssCombo.getCurrentSelectedObject();
                if (ss == null) {
                    return;
                }
                List<? extends Object> list = AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_ORDERED(ss);
                // Error if no Location Sets
                if (list.isEmpty()) {
                    SoundController.getInstance().playError();
                    BottomDisplay.getInstance().setText("No existing items match current Sequence Set...", 2000);
                    return;
                }
                NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameOnly("Location Set"));
                // The modal launch blocks until the chooser closes, so entrySubmitted can be
                // checked right after it.
                GUIController.getInstance().launchInModalFrame(
                        box, new Dimension(400, 450), "Choose existing Location Set as template");
                if (!box.entrySubmitted()) {  // Cancelled / no selection
                    return;
                }
                Annotated annotated = (Annotated) box.getSelectedObject();
                SoundController.getInstance().playClick1();
                lsAnno.setText(0, annotated.getName());
                lsAnno.setText(1, annotated.getDescription());
            }
        };
        // The same listener is bound to both the name and the description entries, so
        // right-clicking either one fills both fields.
        lsAnno.addRightClickActionListenerToEntry(0, lsTemplateListener);
        lsAnno.addRightClickActionListenerToEntry(1, lsTemplateListener);

        // Provide right click options on each DS field to pick an existing Data Set with the same SS / Annotation
        ActionListener dsTemplateListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same flow as the Location Set picker, but it lists the Data Sets of the current
                // Sequence Set and fills dsAnno instead.
                SequenceSet ss = ssCombo.getCurrentSelectedObject();
                if (ss == null) {
                    return;
                }
                List<? extends Object> list = AnnoIndex.getInstance().dataSet_GET_FOR_SEQUENCESET_ORDERED(ss);
                // Error if no Data Sets
                if (list.isEmpty()) {
                    SoundController.getInstance().playError();
                    BottomDisplay.getInstance().setText("No existing items match current Sequence Set...", 2000);
                    return;
                }
                NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameOnly("Data Set"));
                GUIController.getInstance().launchInModalFrame(
                        box, new Dimension(400, 450), "Choose existing Data Set as template");
                if (!box.entrySubmitted()) {  // Cancelled / no selection
                    return;
                }
                Annotated annotated = (Annotated) box.getSelectedObject();
                SoundController.getInstance().playClick1();
                dsAnno.setText(0, annotated.getName());
                dsAnno.setText(1, annotated.getDescription());
            }
        };
        dsAnno.addRightClickActionListenerToEntry(0, dsTemplateListener);
        dsAnno.addRightClickActionListenerToEntry(1, dsTemplateListener);

        // Hook up the Location Set combo to the Data Set tables
        // i.e. when a new Location Set is selected, the tables show only Data Sets for that Location Set
        this.ls2ssCombo.addListener(new SelectionListener<LocationSet>() {
            @Override
            public void newSelection(LocationSet ls) {
                // Both the source and the control tables are narrowed to the same Location Set.
                // attemptToFinalize reads only rows that are both selected and visible, so this
                // filter also limits what gets submitted.
                dsTable.getCoreModel().showForLocationSet(ls);
                dsCtrlTable.getCoreModel().showForLocationSet(ls);
            }
        });
        // Registering ls2ssCombo here makes a Sequence Set change cascade: the Location Set
        // choices change first, then the tables through the listener above.
        this.ssCombo.addListener(ls2ssCombo);

        // Hook up the filterPanel to the SequenceSet combo box so it can react to changes of Sequence Set
        this.ssCombo.addListener(this.filterPanel);

        // Hook up the projectAnnoCombo to the SequenceSet combo box so it can react to changes of Sequence Set
        this.ssCombo.addListener(this.projectAnnoCombo);

        // Enable the project combo only when the checkbox is selected and projects are available
        this.projectCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent ce) {
                // An empty project list keeps the combo disabled whatever the checkbox state.
                // Otherwise the combo follows the checkbox.
                if (projectAnnoCombo.isCurrentlyEmpty()) {
                    projectAnnoCombo.getJComboBox().setEnabled(false);
                } else {
                    projectAnnoCombo.getJComboBox().setEnabled(projectCheckBox.isSelected());
                }
            }
        });
        this.projectAnnoCombo.addListener(new SelectionListener<ProjectAnno>() {
            @Override
            public void newSelection(ProjectAnno object) {
                // A null selection, for example after a Sequence Set change leaves no matching
                // projects, clears and disables the checkbox so no stale project can be submitted.
                if (object == null) {
                    projectCheckBox.setSelected(false);
                    projectCheckBox.setEnabled(false);
                    projectAnnoCombo.getJComboBox().setEnabled(false);
                } else {
                    projectCheckBox.setEnabled(true);
                    projectAnnoCombo.getJComboBox().setEnabled(projectCheckBox.isSelected() && !projectAnnoCombo.isCurrentlyEmpty());
                }
            }
        });
        // Sets the starting state directly, because no selection event may have occurred yet when
        // the project combo is empty.
        if (projectAnnoCombo.isCurrentlyEmpty()) {
            this.projectCheckBox.setSelected(false);
            this.projectCheckBox.setEnabled(false);
            this.projectAnnoCombo.getJComboBox().setEnabled(false);
        } 
    }

    /**
     * Lays out four tabs: source Data Sets, annotation of the new sets, smoothing and peak
     * settings, and the optional control settings.
     */
    private void initLayout() {
        JTabbedPane menuTabPane = new JTabbedPane();

        // TAB #1: SEQUENCE SETS, LOCATION SETS, DATA SETS
        JPanel tab1 = new JPanel();
        tab1.setLayout(new BoxLayout(tab1, BoxLayout.PAGE_AXIS));

        // Combo for selecting sequence set
        JPanel ssPanel = GuiUtilityMethods.getComboPanel(ssCombo, "Select Sequence Set");
        tab1.add(ssPanel);

        // Selector for Location Set
        JPanel lsPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, "Select Location Set");
        tab1.add(lsPanel);

        // Table for selecting Data Set(s) to import
        JScrollPane tableScroll = new JScrollPane(this.dsTable);
        tableScroll.getViewport().setBackground(Color.DARK_GRAY);
        tableScroll.getViewport().setOpaque(true);
        tableScroll.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED),
                new LineBorder(Color.DARK_GRAY, 2)));
        JPanel outerTable = new JPanel(new BorderLayout());
        outerTable.setBorder(GuiUtilityMethods.getTitledBorder("Select Data Set(s)"));
        outerTable.add(tableScroll, BorderLayout.CENTER);
        outerTable.add(dsSsbp, BorderLayout.SOUTH);
        // The tooltip describes how the selected Data Sets are combined, so any change to that
        // combining step should be reflected here.
        outerTable.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
                "<html>Select the <b>Data Set(s)</b> that you would like to include in the peak extraction. " +
                        " Each will be smoothed individually and then the smoothed data will be combined using " +
                        "the median value at each bp.", 100, "<br>"));
        tab1.add(outerTable);

        menuTabPane.addTab("Select Data Set(s)", tab1);

        // TAB #2 : NEW ANNOTATION: DATA SET, LOCATION SET, PROJECT
        JPanel tab2 = new JPanel();
        tab2.setLayout(new BoxLayout(tab2, BoxLayout.PAGE_AXIS));

        // Selector for Location Type of the new Location Set
        JPanel ltPanel = GuiUtilityMethods.getComboPanel(locationTypeCombo, "Select Location Type");
        tab2.add(ltPanel);

        // Data Type and related buttons
        JPanel dtPanel = new JPanel();
        dtPanel.setLayout(new BoxLayout(dtPanel, BoxLayout.LINE_AXIS));
        dtPanel.add(this.addDataTypeButton);
        dtPanel.add(this.dataTypeCombo.getJComboBox());
        dtPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Data Type (with Value Type of 'Decimal')"));
        dtPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
        tab2.add(dtPanel);

        // Project and related buttons
        JPanel projectPanel = GuiUtilityMethods.getButtonCheckboxThenComboPanel(
                addProjectButton, projectCheckBox, projectAnnoCombo.getJComboBox(), "Select Project (optional)",
                GuiUtilityMethods.wrapTextWithNewLine(
                "<html>Associate the imported <b>Data Set</b> with a <b>Project</b>.  This is not required, " +
                        "and is primarily used for organizing data in tables" , 100, "<br>"));
        tab2.add(projectPanel);

        // Annotations for new Location Set
        JPanel lsAnnoPanel = new JPanel();
        lsAnnoPanel.setLayout(new BoxLayout(lsAnnoPanel, BoxLayout.Y_AXIS));
        lsAnnoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation for new Location Set"));
        lsAnnoPanel.add(lsAnno);
        tab2.add(lsAnnoPanel);

        // Annotations for Data Set
        JPanel dsAnnoPanel = new JPanel();
        dsAnnoPanel.setLayout(new BoxLayout(dsAnnoPanel, BoxLayout.Y_AXIS));
        dsAnnoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation for new Data Set"));
        dsAnnoPanel.add(dsAnno);
        tab2.add(dsAnnoPanel);

        // Background options for new Data Set
        if (!GlobalSettings.getInstance().isHideBackgroundCalculationMenu()) {
            tab2.add(this.bgChoice);
        }

        // Add the tab
        menuTabPane.addTab("New Location/Data Set Annotation", tab2);

        // TAB #3: SMOOTHING SETTINGS, PEAK SETTINGS
        JPanel tab3 = GuiUtilityMethods.getBasicBoxLayoutPanel();
        tab3.add(smoothPanel);
        tab3.add(this.filterPanel);
        // Filler panel with a large preferred size, followed by vertical glue, placed under the
        // smoothing and filter panels.
        JPanel p2 = new JPanel();
        p2.setPreferredSize(new Dimension(1000, 1000));
        tab3.add(p2);
        tab3.add(Box.createVerticalGlue());

        menuTabPane.addTab("Smoothing/Peak Settings", tab3);

        // TAB #4: CONTROL SETTINGS
        JPanel tab4 = new JPanel();
        tab4.setLayout(new BoxLayout(tab4, BoxLayout.PAGE_AXIS));
        // Each spinner gets a left-aligned label row. The tooltips for these rows are attached
        // further down, after the tab is assembled.
        JPanel pMinVal = GuiUtilityMethods.leftAlignUsingBoxLayout(this.spinnerMinValueForCtrlPeak,
                " Minimum value for control peak consideration (post-smoothing)");
        JPanel pNumSamp = GuiUtilityMethods.leftAlignUsingBoxLayout(this.spinnerNumCtrlSamples,
                " Number of random samples to compare against each peak (zero disables)");
        JPanel pMinNum = GuiUtilityMethods.leftAlignUsingBoxLayout(this.spinnerMinNumCtrlSamplesPassing,
                " Minimum number of control samples passing for inclusion of peak");
        JPanel spinPanel = GuiUtilityMethods.getBasicInternalBoxLayoutPanel("Control sampling settings");
        spinPanel.add(pMinVal);
        spinPanel.add(Box.createVerticalStrut(3));
        spinPanel.add(pNumSamp);
        spinPanel.add(Box.createVerticalStrut(3));
        spinPanel.add(pMinNum);
        spinPanel.add(Box.createVerticalGlue());
        tab4.add(spinPanel);

        // Table for selecting control Data Set(s)
        JScrollPane tableCtrlScroll = new JScrollPane(this.dsCtrlTable);
        tableCtrlScroll.getViewport().setBackground(Color.DARK_GRAY);
        tableCtrlScroll.getViewport().setOpaque(true);
        tableCtrlScroll.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED),
                new LineBorder(Color.DARK_GRAY, 2)));
        JPanel outerCtrlTable = new JPanel(new BorderLayout());
        outerCtrlTable.setBorder(GuiUtilityMethods.getTitledBorder("Select Control Data Set(s)"));
        outerCtrlTable.add(tableCtrlScroll, BorderLayout.CENTER);
        outerCtrlTable.add(dsCtrlSsbp, BorderLayout.SOUTH);
        outerCtrlTable.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
                "<html>Select the <b>Data Set(s)</b> that you would like use as controls for peak extraction. " +
                        " Each candidate peak will be tested " +
                        "against the controls using the cutoffs entered above.", 100, "<br>"));
        tab4.add(outerCtrlTable);
        menuTabPane.addTab("Control Settings (optional)", tab4);

        // Add tool-tips for control parameters
        pNumSamp.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
                "<html>This works basically as described for the non-control <b>Data Set</b>s (tab#3), only in this " +
                        "case the purpose of the sampling is to identify and remove peaks that are also enriched in" +
                        " the controls.", 100, "<br>"));
        pMinNum.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
                "<html>This parameter is the inverse of the non-control sample cutoff (tab#3), asking for the " +
                        "<i>minimum</i> number of randomly " +
                        "sampled control values at the peak coordinate that equal or exceed the smoothed control " +
                        "set value.", 100, "<br>"));
        pMinVal.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
                "<html>It is possible for a control peak to show significant enrichment relative to background without " +
                        "being meaningfully enriched.  Thus, it is helpful to " +
                        "set a minimum value threshold for the smoothed control value under the peak before sampling " +
                        "is required (sampling is still reported, but the peak 'passes' regardless of the outcome). " +
                        " Note that if <i>no</i> smoothed control value is available, the peak is excluded as unverifiable.", 100, "<br>"));

        // Add tabbedPane
        this.add(menuTabPane, BorderLayout.CENTER);
    }

    /**
     * Picks the starting selections: the preferred Sequence Set from global settings or else the
     * first one, the first Decimal Data Type, and BindingRegion as the Location Type.
     */
    private void initSettings() {
        // Set up combo box selections
        SequenceSet seqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
        if (seqSet != null) {
            // Because the listeners already exist, this selection also sets the Location Set
            // combo, the filter panel and the project combo for this Sequence Set.
            ssCombo.setObjectAsSelected(seqSet);
        } else {
            ssCombo.setFirstObjectAsSelected();
        }
        this.dataTypeCombo.setFirstObjectAsSelected();
        this.locationTypeCombo.setObjectAsSelected(LocationType.BindingRegion);
    }

    /**
     * Binds the standard buttons. Cancel closes the frame, submit runs the extraction, the center
     * button only saves settings, and the two small add buttons open the creation dialogs.
     */
    private void initButtons() {
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                GuiUtilityMethods.closeFrame(PeakExtractionMenu.this);
            }
        });
        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                attemptToFinalize(false);
            }
        });
        this.getOptionalCenterButton().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // True selects the save-settings path, which writes a text report and returns
                // without running the task.
                attemptToFinalize(true);
            }
        });
        this.addDataTypeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                attemptToAddDataType();
            }
        });
        this.addProjectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                attemptToAddProject();
            }
        });
    }

    /**
     * Reads every input, validates it, and then either writes a settings report (when
     * justWriteSettingsToFile is true) or runs PeakExtractionAndImport. Buttons are disabled
     * first, and each return path below turns submit and cancel back on.
     */
    private void attemptToFinalize(boolean justWriteSettingsToFile) {
        buttonsEnabled(false, false);

        // Extract parameters from menu values
        SequenceSet seqSet = ssCombo.getCurrentSelectedObject();
        // The project counts only when the checkbox is ticked; otherwise null is passed to the
        // name check and to the new sets.
        ProjectAnno proj = projectCheckBox.isSelected() ? projectAnnoCombo.getCurrentSelectedObject() : null;
        // Only rows that are both selected and visible are taken, so a selected Data Set hidden by
        // the current Location Set filter is left out.
        List<DataSet> sourceDataSets = dsTable.getCoreModel().getCurrentlySelectedAndVisibleDataSets();
        List<DataSet> ctrlDataSets = dsCtrlTable.getCoreModel().getCurrentlySelectedAndVisibleDataSets();
        // With no control Data Sets the sample count is forced to 0. For example, a spinner value
        // of 10000 with an empty control table still passes 0 to setCtrlSamplingValues.
        int numCtrlSamples = ctrlDataSets.isEmpty() ? 0 : (Integer) spinnerNumCtrlSamples.getValue();
        int minNumCtrlSamplesPassing = (Integer) spinnerMinNumCtrlSamplesPassing.getValue();
        SmoothingSettings smoothSettings = smoothPanel.getSmoothingSettings();
        PeakFilterSettings peakFilterSettings = filterPanel.getPeakFilterSettings();
        // Arguments are, in order, the minimum control value, the number of control samples and
        // the minimum number passing; they are merged into the filter settings used both by the
        // report and by the task.
        peakFilterSettings.setCtrlSamplingValues((Double)spinnerMinValueForCtrlPeak.getValue(),
                numCtrlSamples, minNumCtrlSamplesPassing);

        // Value type and location type
        DataType dataType = dataTypeCombo.getCurrentSelectedObject();
        LocationType locationType = locationTypeCombo.getCurrentSelectedObject();

        // Get background frequencies
        double[] acgtBG = null;
        // Background is taken from the Sequence Set, entered by hand, or left null. A SQLException
        // is reported and nothing runs. A null Sequence Set leaves acgtBG null.
        if (bgChoice.isUseSequenceSetSelected() && seqSet != null) {
            try {
                acgtBG = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(seqSet);
            } catch (SQLException sql) {
                sql.printStackTrace();
                JOptionPane.showMessageDialog(getRootPane(), "Could not read the background frequencies of the Sequence Set.", "", JOptionPane.ERROR_MESSAGE);
                buttonsEnabled(true, true);
                return;
            }
        } else if (bgChoice.isEnterManuallySelected()) {
            acgtBG = bgChoice.getManualBackgroundFrequencies();
        }

        // Acquire annotation/metadata
        String newDataSetName = dsAnno.getEntry(0, true);
        String newDataSetDesc = dsAnno.getEntry(1, true);
        String newLocationSetName = lsAnno.getEntry(0, true);
        String newLocationSetDesc = lsAnno.getEntry(1, true);
        String optionalTiledSetName = tsAnno.getEntry(0, true);
        String optionalTiledSetDesc = tsAnno.getEntry(1, true);

        // Verify input
        boolean error = false;
        String errMessage = "<html><b>Missing parameter(s):";
        if (sourceDataSets.isEmpty()) {
            error = true;
            errMessage += "<li>No Data Set selected (see tab#1)";
        } else if (newDataSetName == null || newDataSetName.isEmpty()) {
            error = true;
            errMessage += "<li>Need valid Data Set name (see tab#2)";
        } else {
            // Check for name conflicts with an existing Data Set
            DataSet existingDataSet = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(newDataSetName, proj, true);
            if (existingDataSet != null) {
                error = true;
                errMessage += "<li>Data Set name already taken (see tab#2)";
            }
        }
        if (dataType == null) {
            error = true;
            errMessage += "<li>No Data Type selected (see tab#2)";
        }
        if (locationType == null) {
            error = true;
            errMessage += "<li>No Location Type selected (see tab#2)";
        }
        if (newLocationSetName == null || newLocationSetName.isEmpty()) {
            error = true;
            errMessage += "<li>Need valid Location Set name (see tab#2)";
        } else {
            // Check for name conflicts with an existing Location Set
            LocationSet existingLocSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(newLocationSetName);
            if (existingLocSet != null) {
                error = true;
                errMessage += "<li>Location Set name already taken (see tab#2)";
            }
        }
        // A non-empty Tiled Set name must not match any existing Location Set, any existing Data
        // Set, or the new Location Set and Data Set names. The first two checks share one message,
        // which can therefore appear twice.
        if (!optionalTiledSetName.isEmpty()) {
            if (AnnoIndex.getInstance().locationSet_GET_BY_NAME(optionalTiledSetName) != null) {
                error = true;
                errMessage += "<li>Name already taken (Tiled Set name cannot match existing Tiled/Location/Data Set names)";
            }
            if (AnnoIndex.getInstance().dataSet_CHECK_IF_NAME_IS_TAKEN(optionalTiledSetName)) {
                error = true;
                errMessage += "<li>Name already taken (Tiled Set name cannot match existing Tiled/Location/Data Set names)";
            }
            if (newLocationSetName != null && newLocationSetName.equals(optionalTiledSetName)) {
                error = true;
                errMessage += "<li>New Tiled Set name must differ from new Location Set name)";
            }
            if (newDataSetName != null && newDataSetName.equals(optionalTiledSetName)) {
                error = true;
                errMessage += "<li>New Tiled Set name must differ from new Data Set name)";
            }
        }
        // Accepted sums run from 0.9 to 1.01. For example, 0.25 for each of the four bases gives
        // 1.0 and passes, 0.85 fails the low bound and 1.02 fails the high bound.
        if (bgChoice.isEnterManuallySelected()) {
            if (bgChoice.getSumOfEnteredBackgroundFrequencies() < 0.9) {
                error = true;
                errMessage += "<li>Sum of background frequencies should be close to 100%";
            } else if (bgChoice.getSumOfEnteredBackgroundFrequencies() > 1.01) {
                error = true;
                errMessage += "<li>Sum of background frequencies cannot exceed 100%";
            }
        }
        // Any failure shows the collected list in a dialog, restores the buttons and stops before
        // any set is built.
        if (error) {
            // Build the dialog
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
            dialog.setVisible(true);
            buttonsEnabled(true, true);
            return;
        }

        // Input verified, so build the Location Set, Data Set, and optional tiling Location Set
        LocationSet newLocationSet = new LocationSet(
                newLocationSetName, newLocationSetDesc, locationType, proj, seqSet);
        DataSet newDataSet = new DataSet(proj, newLocationSet, dataType, newDataSetName,
                newDataSetDesc);

        // Optional tiling Location Set / Data Set
        LocationSet temporaryTiledLocationSet = null;
        DataSet temporaryTiledDataSet = null;
        // The tiled pair reuses the chosen Data Type and project but always uses
        // LocationType.Tiled.
        if (!optionalTiledSetName.isEmpty()) {
            temporaryTiledLocationSet = new LocationSet(optionalTiledSetName, optionalTiledSetDesc, LocationType.Tiled, proj, seqSet);
            temporaryTiledDataSet = new DataSet(proj, temporaryTiledLocationSet, dataType, optionalTiledSetName, optionalTiledSetDesc);
        }

        // If the user just wants to write settings, write settings to file
        if (justWriteSettingsToFile) {
            File destination = GuiUtilityMethods.promptUserForSaveFile(this);
            destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "txt");
            // Nothing is written if the user cancels the file prompt or declines to overwrite; the
            // else branch then just restores the buttons.
            if (destination != null && GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)) {
                BufferedWriter out = null;
                try {
                    out = new BufferedWriter(new FileWriter(destination));

                    // The report starts with a header block giving the utility, a date and time
                    // stamp, the program version and the names of the new sets.
                    out.write("*************************************************************"); out.newLine();
                    out.write("UTILITY: Extract peaks from Data Set(s)"); out.newLine();
                    out.write("DATE: " + GuiUtilityMethods.getDateAndTime()); out.newLine();
                    out.write("MOCHIVIEW VERSION: " + DefaultSettings.VERSION); out.newLine();
                    out.write("LOCATION SET: " + newLocationSet.getName()); out.newLine();
                    out.write("DATA SET: " + newDataSet.getName()); out.newLine();
                    out.write("*************************************************************"); out.newLine();
                    out.newLine();

                    out.write("*** SOURCE DATA SET(s) ***"); out.newLine();
                    for (DataSet ds : sourceDataSets) {
                        out.write("  --> " + ds.getName()); out.newLine();
                    }
                    out.newLine();
                    if (!ctrlDataSets.isEmpty()) {
                        out.write("*** SOURCE CONTROL DATA SET(s) ***"); out.newLine();
                        for (DataSet ds : ctrlDataSets) {
                            out.write("  --> " + ds.getName()); out.newLine();
                        }
                        out.newLine();
                    }
                    out.write("*** SMOOTHING SETTINGS ***"); out.newLine();
                    out.write("  Smoothing window flank span (bp): " + smoothSettings.getSmoothingWindowFlank());
                    out.newLine();
                    out.write("  Minimum weighted Location count for inclusion (bp): "
                            + smoothSettings.getMinWeightedLocationSum()); out.newLine();
                    out.write("  Maximum gap for data interpolation (bp): " + smoothSettings.getMaxGapToInterpolate());
                    out.newLine();
                    // The spike-reduction line is written only when that optional value is set,
                    // rounded to three decimals like the other decimal settings.
                    if (smoothSettings.getOptionalDataSpikeMaxChange() != null) {
                        out.write("  Reduce spikes in data (max change relative to flanking Locations): "
                                + MathUtils.round(smoothSettings.getOptionalDataSpikeMaxChange(), 3));
                        out.newLine();
                    }
                    out.newLine();
                    out.write("*** FIRST PASS SETTINGS ***"); out.newLine();
                    out.write("  Peak Location width (bp): " + peakFilterSettings.getPeakWidth()); out.newLine();
                    out.write("  Minimum value for peak inclusion (post-smoothing): "
                            + MathUtils.round(peakFilterSettings.getMinValueForPeakConsideration(), 3)); out.newLine();
                    out.write("  Minimum % Data Sets with valid smoothed value: "
                            + peakFilterSettings.getMinPercentOfDataSetsContributingValuesToPeak()); out.newLine();
                    out.write("  Plateau entry tolerance: "
                            + MathUtils.round(peakFilterSettings.getPlateauEntryTolerance(), 3)); out.newLine();
                    out.newLine();
                    out.write("*** SECOND PASS SETTINGS ***"); out.newLine();
                    out.write("  Second pass filter scan distance (bp): " + peakFilterSettings.getFilteringWindowFlankSpan());
                    out.newLine();
                    out.write("  Minimum peak height change (secondary peaks only): "
                            + MathUtils.round(peakFilterSettings.getMinPeakHeightForSecondPass(), 3)); out.newLine();
                    out.write("  Minimum distance between peak midpoints (bp): " + peakFilterSettings.getMinDistanceBetweenPeaks());
                    out.newLine(); out.newLine();
                    // The third pass section appears only when overlap filtering or the TRNA
                    // Location Set filter is active, and each of its lines is written only for the
                    // filter that is set.
                    if (peakFilterSettings.doOverlapFiltering() || peakFilterSettings.getOptionalTRNALocationSetFilter() != null) {
                        out.write("*** THIRD PASS SETTINGS ***"); out.newLine();
                        if (peakFilterSettings.doOverlapFiltering()) {
                            out.write("  Location Set than must overlap peak: " + peakFilterSettings.getOptionalLocationSetFilter().getName());
                            out.newLine();
                            out.write("\tPeak overlap condition: " + peakFilterSettings.getOptionalOverlapCriterion().getName());
                            out.newLine();
                        }
                        if (peakFilterSettings.getOptionalTRNALocationSetFilter() != null) {
                            out.write("  Location Set for 'Location fully contained by peak' filter: "
                                    + peakFilterSettings.getOptionalTRNALocationSetFilter().getName()); out.newLine();
                        }
                        out.newLine();
                    }
                    // The sampling section lists experimental sampling as a maximum passing count
                    // and control sampling as a minimum passing count, matching the opposite sense
                    // described in the tab #4 tooltips.
                    if (peakFilterSettings.doExperimentSampling() || peakFilterSettings.doCtrlSampling()) {
                        out.write("*** SIGNIFICANCE SAMPLING SETTINGS ***"); out.newLine();
                        if (peakFilterSettings.doExperimentSampling()) {
                            out.write("  Experimental sampling: Max " + peakFilterSettings.getMaxNumPassingSamples() + " of "
                                    + peakFilterSettings.getNumSamplesToTest() + " passing"); out.newLine();
                        }
                        if (peakFilterSettings.doCtrlSampling()) {
                            out.write("  Control sampling: Min " + peakFilterSettings.getMinNumCtrlPassingSamples() +
                                    " of " + peakFilterSettings.getNumCtrlSamplesToTest() + " passing"); out.newLine();
                            out.write("  Minimum value for control peak consideration (post-smoothing): "
                                    + MathUtils.round(peakFilterSettings.getMinCtrlValueToConsider(),3)); out.newLine();
                        }
                    }
                    JOptionPane.showMessageDialog(this, "Settings Saved", "", JOptionPane.INFORMATION_MESSAGE);
                    buttonsEnabled(true, true);
                } catch (IOException ie) {
                    JOptionPane.showMessageDialog(this, "An error occurred while writing the settings: " +
                            ie.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    buttonsEnabled(true, true);
                    return;
                } finally {
                    // Closing can fail on its own, so that failure is reported separately and the
                    // buttons are restored there too.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException fe) {
                            JOptionPane.showMessageDialog(this, "An error occurred while writing the settings: " +
                                    fe.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                            buttonsEnabled(true, true);
                            return;
                        }
                    }
                }
            } else {
                buttonsEnabled(true, true);
            }
            return; // we don't want to execute the task
        }

        // Execute peak extraction task
        DatabaseTask task = new PeakExtractionAndImport(
                this, smoothSettings, peakFilterSettings, sourceDataSets, ctrlDataSets, newLocationSet, newDataSet,
                acgtBG, temporaryTiledLocationSet, temporaryTiledDataSet);
        task.runTaskWithModalProgressDisplay();
        // The frame closes only if the task succeeded and the global close-after-completion
        // setting is on. The buttons are re-enabled either way.
        if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
            GuiUtilityMethods.closeFrame(this);
        }
        buttonsEnabled(true, true);
    }

    /**
     * Opens the Add Data Type dialog modally and, if a new Decimal Data Type appeared, reloads the
     * combo and selects it. Closing the parent dialog is blocked while the child is open.
     */
    private void attemptToAddDataType() {
        AnnoIndex index = AnnoIndex.getInstance();
        GuiUtilityMethods.disableCloseOfParentalJDialog(PeakExtractionMenu.this);

        // Disable buttons on this menu until we see if a new Data Type was added
        buttonsEnabled(false, false);

        // See if new Data Types are added
        Set<DataType> currentDataTypes = index.dataTypes_GET_ALL();
        AddDataTypeMenu menu = new AddDataTypeMenu();
        GUIController.getInstance().launchInModalFrame(menu, new Dimension(600, 400), "Add Data Type");
        GuiUtilityMethods.enableCloseOfParentalJDialog(PeakExtractionMenu.this);
        List<DataType> newDataTypes = index.dataTypes_GET_FOR_TYPE_ORDERED(ValueType.Decimal);
        // The size check covers all value types, but the loop scans only Decimal types. A newly
        // added non-Decimal type therefore changes the count, matches nothing in the loop, and
        // leaves the combo unchanged.
        if (index.dataTypes_GET_ALL().size() != currentDataTypes.size()) {
            for (DataType dt : newDataTypes) {
                if (!currentDataTypes.contains(dt)) {
                    dataTypeCombo.reinitializeBox(newDataTypes);
                    dataTypeCombo.setObjectAsSelected(dt);
                    break;
                }
            }
        }

        // Re-enable buttons
        buttonsEnabled(true, true);
    }

    /**
     * Same flow as attemptToAddDataType, but for projects. The first project missing from the
     * snapshot is selected, and the checkbox is enabled and ticked so that it will be used on
     * submit.
     */
    private void attemptToAddProject() {
        AnnoIndex index = AnnoIndex.getInstance();
        GuiUtilityMethods.disableCloseOfParentalJDialog(PeakExtractionMenu.this);

        // Disable buttons on this menu until we see if a new Project was added
        buttonsEnabled(false, false);

        // See if new Projects are added
        Set<ProjectAnno> currentProjects = index.projectAnnos_GET_ALL();
        // The dialog receives the current Sequence Set, which may be null if none is selected.
        AddProjectMenu menu = new AddProjectMenu(ssCombo.getCurrentSelectedObject());
        GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 400), "Add Project Annotation");
        GuiUtilityMethods.enableCloseOfParentalJDialog(PeakExtractionMenu.this);
        List<ProjectAnno> newProjects = index.projectAnnos_GET_ALL_ORDERED();
        if (newProjects.size() != currentProjects.size()) {
            for (ProjectAnno proj : newProjects) {
                if (!currentProjects.contains(proj)) {
                    // The combo is rebuilt from the full list and the Sequence Set map so the new
                    // project can be found and selected.
                    projectAnnoCombo.reinitializeBox(
                            index.projectAnnos_GET_ALL_ORDERED(),
                            index.projectAnnos_GET_SEQUENCESET_MAP());
                    projectAnnoCombo.setObjectAsSelected(proj);
                    projectCheckBox.setEnabled(true);
                    // Ticking the checkbox fires the item listener, which enables the project
                    // combo unless its filtered list is empty.
                    projectCheckBox.setSelected(true);
                    break;
                }
            }
        }

        // Re-enable buttons
        buttonsEnabled(true, true);
    }

    /**
     * Only submit and cancel are toggled; the save-settings button and the two add buttons stay
     * enabled throughout.
     */
    private void buttonsEnabled(boolean enableSubmit, boolean enableCancel) {
        cancelButton.setEnabled(enableCancel);
        submitButton.setEnabled(enableSubmit);
    }

}
