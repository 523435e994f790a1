/*
 * Builds a tabbed Swing panel for configuring a batch of plot snapshots, and on submit gathers
 * every choice into a SnapShot task that it runs with a modal progress display. The constructor
 * creates the widgets, then calls initListeners, initSettings, initButtons, initLayout and
 * initTooltips in that order. The listeners keep related controls consistent: the Location Set
 * choice, the Data Set checkbox, the sort radio buttons, the print-full-sequences checkbox and the
 * layout options. attemptToFinalize reads all controls, checks that a Location Set is present,
 * asks for a destination, derives the page size and hands everything to the task.
 */
package plot.random;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.PrintType;
import annotations.indices.AnnoIndex;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GeneNameEntryPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.filters.CombinedFilterChooser;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.SnapShot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;

import plot.PlotManager;

import settings.GlobalSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;

/**
 * Option panel whose submit and cancel buttons come from MenuPanel; the result is produced
 * entirely in attemptToFinalize, which reads the current widget states rather than any cached
 * copy.
 */
public class SnapshotMenu extends MenuPanel {

    /**
     * When checked, snapshots cover whole Sequences, so the Location Set, Data Set, size
     * constraint, data sorts and the filters tab are disabled by its listener.
     */
    private final JCheckBox printFullSequencesCheckBox;
    private final GenericComboBox<LocationSet> lsCombo;
    /**
     * Data Set chooser whose entries depend on the selected Location Set through the
     * data-set-to-location-set map, because it is registered as a listener of lsCombo.
     */
    private final GenericConditionalComboBox<DataSet,LocationSet> ds2lsCombo;
    /**
     * A Data Set is used only if this box is both selected and enabled; the Location Set listener
     * unchecks and disables it when the chosen Location Set has no Data Sets.
     */
    private final JCheckBox useDataSetCheckBox;

    private final ButtonGroup buttonSizeGroup = new ButtonGroup();
    private final JRadioButton sizeWidth = new JRadioButton("Constant Width");
    private final JRadioButton sizePrefWidth = new JRadioButton("Preferred Width");
    private final JRadioButton sizeFlanks = new JRadioButton("Flank Size");
    /**
     * Bp value read together with whichever of the three size radio buttons is selected, turning
     * into a LocationConstraint plus size in attemptToFinalize.
     */
    private final JToolTippedSpinner sizeSpinner;

    /**
     * One group, so exactly one sort option stays selected after initSettings picks sortLocation;
     * the two data sorts are only enabled while a Data Set is in use.
     */
    private final ButtonGroup buttonSortGroup = new ButtonGroup();
    private final JRadioButton sortDataAscending = new JRadioButton("Sort by Value: Ascending (Data Set only)");
    private final JRadioButton sortDataDescending = new JRadioButton("Sort by Value: Descending (Data Set only)");
    private final JRadioButton sortLocation = new JRadioButton("Sort by Location");
    private final JRadioButton sortSizeDescending = new JRadioButton("Sort by Size: Largest to Smallest");
    private final JRadioButton sortSizeAscending = new JRadioButton("Sort by Size: Smallest to Largest");

    private final GenericComboBox<PrintType> printTypeCombo;
    /**
     * Plots per page, 1 to 6 with default 2; it is enabled and read only for single-file print
     * types, otherwise one image per page is forced.
     */
    private final JToolTippedSpinner numPlotsPerPageSpinner;

    /**
     * Chooses between a fixed A4 page (orientation buttons active) and a page sized from the width
     * and height spinners (spinners active).
     */
    private final ButtonGroup buttonLayoutGroup = new ButtonGroup();
    private final JRadioButton bFitToPage = new JRadioButton("[Option#1] Fit plots to page: ");
    private final JRadioButton bFitToPlot = new JRadioButton("[Option#2] Fit page to plots: ");

    private final ButtonGroup buttonOrientationGroup = new ButtonGroup();
    private final JRadioButton bPortrait = new JRadioButton("Portrait");
    private final JRadioButton bLandscape = new JRadioButton("Landscape");

    private final JToolTippedSpinner imageWidthSpinner;
    private final JToolTippedSpinner imageHeightSpinner;

    private final JCheckBox rescaleYaxisCheckBox;

    private final CombinedFilterChooser filterChoosers;
    private final GeneNameEntryPanel genePanel;

    private final JTabbedPane menuTabPane;

    /**
     * Supplies the current plot location, the settings and its Sequence Set; it is passed on
     * unchanged to the SnapShot task.
     */
    private final PlotManager plotManager;
    /**
     * Sequence Set taken from the plot settings; it limits which Location Sets are offered and is
     * handed to the task.
     */
    private final SequenceSet sequenceSet;

    /**
     * Widgets must exist before initListeners runs, and initLayout must add the tabs before any
     * listener refers to a tab index such as 2.
     */
    public SnapshotMenu(PlotManager pluginFrame) {
        final AnnoIndex ai = AnnoIndex.getInstance();
        submitButton.setToolTipText("Start Snapshots");

        this.plotManager = pluginFrame;

        this.menuTabPane = new JTabbedPane();
        this.filterChoosers = new CombinedFilterChooser(false);
        this.genePanel = new GeneNameEntryPanel("Enter gene names below (optional)", "[Enter return/space-delimited gene names here - only enabled if a source Location Set of Location Type 'Gene' is selected]");
        this.rescaleYaxisCheckBox = new JCheckBox("Rescale y-axis to fit values for each snapshot");

        buttonSortGroup.add(sortDataAscending);
        buttonSortGroup.add(sortDataDescending);
        buttonSortGroup.add(sortLocation);
        buttonSortGroup.add(sortSizeAscending);
        buttonSortGroup.add(sortSizeDescending);

        buttonSizeGroup.add(sizeWidth);
        buttonSizeGroup.add(sizePrefWidth);
        buttonSizeGroup.add(sizeFlanks);
        // Starts at the length of the location currently shown in the plot and is bounded from 1
        // up to the longest Sequence in that location's Sequence Set.
        sizeSpinner = new JToolTippedSpinner(new SpinnerNumberModel(pluginFrame.getCurrentPlotLocation().getLength(), 1, pluginFrame.getCurrentPlotLocation().getSequenceSet().getMaxSequenceLength(), 1));

        this.sequenceSet = pluginFrame.getSettings().getSequenceSet();
        lsCombo = new GenericComboBox<>(ai.locationSet_GET_BY_SEQUENCESET_ORDERED(sequenceSet));
        ds2lsCombo = new GenericConditionalComboBox<>(ai.dataSet_GET_ALL_ORDERED(), ai.dataSet_GET_LOCATIONSET_MAP());
        useDataSetCheckBox = new JCheckBox();
        useDataSetCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If checked, the selected Data Set is refined instead of the Location Set as a whole.  A new Location Set and a new Data Set will be created, and the Data Set will only retain Locations that had values associated with them (and that meet the filtering criteria).", 100, "<br>"));
        printFullSequencesCheckBox = new JCheckBox("<html>Print each <b>Sequence</b> (instead of selecting a <b>Location Set</b>)");
        printTypeCombo = new GenericComboBox<>(PrintType.getSortedList());
        numPlotsPerPageSpinner = new JToolTippedSpinner(new SpinnerNumberModel(2, 1, 6, 1));

        buttonLayoutGroup.add(bFitToPage);
        buttonLayoutGroup.add(bFitToPlot);
        bFitToPage.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The plots will be sized to fit a standard sized page.", 100, "<br>"));
        bFitToPlot.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The <i>pdf</i> or <i>png</i> file (depending on the chosen format) will be sized based on the dimensions chosen for an individual plot.  Thus, if three plots are being fit per-page, the page will be ~3 times as tall as the specified plot dimensions.", 100, "<br>"));

        buttonOrientationGroup.add(bPortrait);
        buttonOrientationGroup.add(bLandscape);

        // Pixel dimensions of one plot, each 25 to 20000, defaulting to 800 by 600; they only
        // matter when fitting the page to the plots.
        imageWidthSpinner = new JToolTippedSpinner(new SpinnerNumberModel(800, 25, 20000, 1));
        imageHeightSpinner = new JToolTippedSpinner(new SpinnerNumberModel(600, 25, 20000, 1));

        initListeners();
        initSettings();
        initButtons();
        initLayout();
        initTooltips();
    }

    /**
     * Sets the hover text for the size, sort and image-size controls; run last, after initLayout
     * has placed the widgets.
     */
    private void initTooltips() {
        sizeWidth.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Each plot will be centered on the midpoint of the Location and sized to the chosen width (provided the Sequence is at least that long).  If the plot overlaps the edge of a Sequence, it will be shifted to fit.", 75, "<br>"));
        sizePrefWidth.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Similar to the constant width option, except that if a Location is larger than the preferred width, the plot will be expanded to include the full Location.", 75, "<br>"));
        sizeFlanks.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The full Location is displayed in the plot, plus an additional flanking sequence of the specified size on each side of the Location (unless the flank extends beyond the edge of the Sequence).  ", 75, "<br>"));

        sizeSpinner.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Sets value to use in conjunction with the Location Constraint preference selected below.", 75, "<br>"));

        sortLocation.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Sorts by Location, using Sequence name in alphabetical order as the first criterion and the minimum Coordinate (sorted from low to high) as the second.", 75, "<br>"));
        sortSizeAscending.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Sorts by the length of the Location (sort by Location is used when lengths are equal).", 75, "<br>"));
        sortSizeDescending.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Sorts by the length of the Location (sort by Location is used when lengths are equal).", 75, "<br>"));
        sortDataAscending.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Sorts by the length of the Location (sort by Location is used when lengths are equal).", 75, "<br>"));

        imageWidthSpinner.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Set image width in pixels.  PDF is output at 150dpi, so divide number of pixels by 150 to get width in inches.", 75, "<br>"));
        imageHeightSpinner.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Set image height in pixels.  PDF is output at 150dpi, so divide number of pixels by 150 to get width in inches.", 75, "<br>"));
    }

    /**
     * Wires the cross-control rules; several of them chain, since changing the Data Set checkbox
     * fires its own item listener, which then adjusts the sort buttons.
     */
    private void initListeners() {

        // If nothing's selected in the Location Set, we disable the buttons
        lsCombo.addListener(ds2lsCombo);
        // A null selection disables submit but keeps cancel usable; the gene tab and the Data Set
        // checkbox are then updated to match the new Location Set.
        lsCombo.addListener(new SelectionListener<LocationSet>() {
            @Override
            public void newSelection(LocationSet ls) {
                if (ls == null) {
                    buttonsEnabled(false, true);
                } else {
                    buttonsEnabled(true, true);
                }

                genePanel.setEnabled(ls != null && ls.getLocationType() == LocationType.Gene);

                // The true argument is passed straight to the index lookup. Unchecking here
                // triggers the item listener below, which in turn disables the data sorts.
                if (ls == null || AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET(ls, true).isEmpty()) {
                    useDataSetCheckBox.setSelected(false);
                    useDataSetCheckBox.setEnabled(false);
                } else {
                    useDataSetCheckBox.setEnabled(true);
                }
            }
        });

        //If we change the Location Set, we update the filter panels
        lsCombo.addListener(filterChoosers);

        // Enable or disable sorting Data Sets depending state of useDataSetCheckBox
        useDataSetCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                // Item events fire only on an actual state change, so this also runs when the
                // Location Set listener programmatically unchecks the box.
                if (useDataSetCheckBox.isSelected()) {
                    sortDataAscending.setEnabled(true);
                    sortDataDescending.setEnabled(true);
                } else {
                    sortDataAscending.setEnabled(false);
                    sortDataDescending.setEnabled(false);
                    // A disabled data sort must not stay selected, so the selection falls back to
                    // sorting by Location, which works without a Data Set.
                    if (sortDataAscending.isSelected() || sortDataDescending.isSelected()) {
                        sortLocation.setSelected(true);
                    }
                }
            }
        });

        // If the user selects full sequences, relevant options become disabled
        printFullSequencesCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                // True while Location Sets are in use; every option that depends on a Location Set
                // or Data Set follows this flag.
                boolean unchecked = !printFullSequencesCheckBox.isSelected();
                // The combo is re-enabled only if it actually has entries, so an empty list never
                // becomes clickable.
                lsCombo.getJComboBox().setEnabled(unchecked && !lsCombo.isEmpty());
                ds2lsCombo.setEnabledToOff(!unchecked);
                // Restores the checkbox only when there is a Data Set for the current Location
                // Set, mirroring the rule in the Location Set listener.
                useDataSetCheckBox.setEnabled(unchecked && !ds2lsCombo.isCurrentlyEmpty());
                sizeWidth.setEnabled(unchecked);
                sizePrefWidth.setEnabled(unchecked);
                sizeFlanks.setEnabled(unchecked);
                sizeSpinner.setEnabled(unchecked);
                // Data sorts need both Location Sets in use and the Data Set box checked; either
                // condition alone is not enough.
                sortDataAscending.setEnabled(unchecked && useDataSetCheckBox.isSelected());
                sortDataDescending.setEnabled(unchecked && useDataSetCheckBox.isSelected());
                // Index 2 is the third (filters) tab added in initLayout, so this call depends on
                // the order in which the tabs are added.
                menuTabPane.setEnabledAt(2, unchecked);

                // This should be called after the radio buttons for Data Sets are enabled/disabled
                if (!unchecked && (sortDataAscending.isSelected() || sortDataDescending.isSelected())) {
                    sortLocation.setSelected(true);
                }
            }
        });

        // Update the layout tab based on user-selection of the print format
        printTypeCombo.addListener(new SelectionListener<PrintType>() {
            // A new print type changes whether the plots-per-page spinner applies, so the layout
            // tab is refreshed.
            @Override
            public void newSelection(PrintType object) {
                updateEnabledStatesForLayoutTab();
            }
        });

        // Either layout radio button refreshes the layout tab, swapping which of orientation and
        // pixel size are active.
        bFitToPage.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateEnabledStatesForLayoutTab();
            }
        });

        bFitToPlot.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateEnabledStatesForLayoutTab();
            }
        });
    }

    /**
     * Tab order gives indices 0 Plot Settings, 1 Layout Settings, 2 Filters and 3 Gene names;
     * other code addresses tabs 2 and 3 by these numbers.
     */
    private void initLayout() {

        JPanel tab1 = new JPanel();
        tab1.setLayout(new BoxLayout(tab1, BoxLayout.PAGE_AXIS));

        // Print sequences
        JPanel seqPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Print Sequences (overrides many other settings)");
        seqPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(printFullSequencesCheckBox));
        seqPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Check this box if you would like to have a snapshot of each <b>Sequence</b> in your <b>Sequence Set<b>.  When checked, access to other settings options that are no longer irrelevant becomes disabled.  Note that taking snapshots of very large sequences with plots containing a large amount of data could potentially result in an out of memory error.", 100, "<br>"));
        tab1.add(seqPanel);

        // Location Set combo box
        JPanel lsPanel = GuiUtilityMethods.getComboPanel(lsCombo, "Select Location Set");
        lsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Select the <b>Location Set</b> to use for generating snapshots.  You can further refine which <b>Location</b>s to include as well as the order of the snapshots using the options below and in the <i>filter</i> tab.", 100, "<br>"));
        tab1.add(lsPanel);

        // Data Set combo box
        JPanel dsPanel = GuiUtilityMethods.getComboPanel(useDataSetCheckBox, ds2lsCombo, "Select Data Set (Optional)");
        dsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Optionally, you may select a <b>Data Set</b> associated with the currently selected <b>Location Set</b>.  This has three effects: [1] it allows you to sort the snapshot order by the associated values, [2] the associated values are written on the snapshots, and [3] any <b>Location</b> with no associated value is not included.", 100, "<br>"));
        tab1.add(dsPanel);

        // Set location constraints
        JPanel lcPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Set Location Constraint");
        lcPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(sizeSpinner, " Constraint size (bp)"));
        lcPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(sizeWidth));
        lcPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(sizePrefWidth));
        lcPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(sizeFlanks));
        tab1.add(lcPanel);

        // Sort method
        JPanel scPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Set Sort Method");
        scPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(sortLocation));
        scPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(sortSizeAscending));
        scPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(sortSizeDescending));
        scPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(sortDataAscending));
        scPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(sortDataDescending));
        tab1.add(scPanel);

        // Rescale y-axis
        if (plotManager.getSettings().containsAnyPrimaryYAxisMaterial(false)) {
            JPanel scalePanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Other Settings");
            scalePanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(rescaleYaxisCheckBox));
            rescaleYaxisCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, the y-axis of each snapshot will be rescaled to fit the currently visible data (equivalent to the 'Alt+Z' hotkey).", 100, "<br>"));
            tab1.add(scalePanel);
        }

        tab1.add(Box.createVerticalGlue());
        menuTabPane.addTab("Plot Settings", tab1);

        JPanel tab2 = new JPanel();
        tab2.setLayout(new BoxLayout(tab2, BoxLayout.PAGE_AXIS));

        // PrintType combo
        JPanel printComboPanel = GuiUtilityMethods.getComboPanel(printTypeCombo, "Select file type");
        tab2.add(printComboPanel);

        // Plot size and layout settings
        JPanel sizingPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Page layout and sizing");

        // The leading 3 is passed to the layout helper along with the spinner and its label.
        JPanel numPlotPerPagePanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3, numPlotsPerPageSpinner, " # of plots per page (not required if printing file-per-plot)");

        sizingPanel.add(numPlotPerPagePanel);
        sizingPanel.add(Box.createVerticalStrut(4));

        // Stacks the two mutually exclusive sizing options, one row each, so each option's radio
        // button sits beside the controls it enables.
        JPanel optionGrid = new JPanel(new GridLayout(2, 1));

        JPanel opt1 = GuiUtilityMethods.getBasicBoxLayoutPanel();
        opt1.setBorder(new BevelBorder(BevelBorder.RAISED));
        
        JPanel opt2 = GuiUtilityMethods.getBasicBoxLayoutPanel();
        opt2.setBorder(new BevelBorder(BevelBorder.RAISED));

        opt1.add(GuiUtilityMethods.leftAlignUsingBoxLayout(
                bFitToPage,
                Box.createHorizontalStrut(10),
                bPortrait,
                bLandscape
        ));

        opt2.add(GuiUtilityMethods.leftAlignUsingBoxLayout(
                bFitToPlot,
                Box.createHorizontalStrut(10),
                new JLabel("Width "), imageWidthSpinner,
                Box.createHorizontalStrut(6),
                new JLabel("Height "), imageHeightSpinner
        ));

        optionGrid.add(opt1);
        optionGrid.add(opt2);

        sizingPanel.add(optionGrid);
        tab2.add(sizingPanel);

        GuiUtilityMethods.addGreedySpacer(tab2);
        menuTabPane.addTab("Layout Settings", tab2);

        // Added third so that it lands at index 2, the index the print-sequences listener disables
        // and the one coloured green below.
        menuTabPane.addTab("Filters (optional)", filterChoosers);
        menuTabPane.addTab("Gene names (optional)", genePanel);
        // Index 3 is the gene-names tab. Its tip notes that filters are ignored when names are
        // given, which attemptToFinalize enforces by nulling both filters.
        menuTabPane.setToolTipTextAt(3, GuiUtilityMethods.wrapTextWithNewLine("<html>If you select a <b>Location Set</b> of <b>Location Type</b> <i>'Gene'</i>, you can limit which genes are included in the final set of <b>Location</b>s used to create the snapshots by pasting the names in this tab.  (Filters will be ignored if you use this feature.)", 100, "<br>"));
        menuTabPane.setBackgroundAt(2, Color.GREEN);

        add(menuTabPane, BorderLayout.CENTER);
    }

    /**
     * Defaults are set directly instead of relying on listener events, so the enabled states are
     * correct even when no selection change fires.
     */
    private void initSettings() {

        buttonsEnabled(true, true);

        lsCombo.setFirstObjectAsSelected();
        sortLocation.setSelected(true);
        sizePrefWidth.setSelected(true);
        // Disabled at start if the first Location Set has no Data Sets; data sorts stay off
        // because the box begins unchecked.
        useDataSetCheckBox.setEnabled(!ds2lsCombo.isCurrentlyEmpty());
        sortDataAscending.setEnabled(false);
        sortDataDescending.setEnabled(false);
        // A print type is selected here before updateEnabledStatesForLayoutTab runs, which depends
        // on the combo having a current selection.
        printTypeCombo.setObjectAsSelected(PrintType.VectorSingleFile);
        bFitToPage.setSelected(true);
        bPortrait.setSelected(true);

        LocationSet ls = lsCombo.getCurrentSelectedObject();
        genePanel.setEnabled(ls != null && ls.getLocationType() == LocationType.Gene);

        updateEnabledStatesForLayoutTab();
    }

    /**
     * Recomputes layout-tab enabling from the print type and the fit choice. For example,
     * fit-to-page leaves Portrait and Landscape on and both pixel spinners off; fit-to-plot does
     * the reverse.
     */
    private void updateEnabledStatesForLayoutTab() {
        PrintType pt = printTypeCombo.getCurrentSelectedObject();
        numPlotsPerPageSpinner.setEnabled(pt.isSingleFile());

        boolean fitToPage = bFitToPage.isSelected();
        bPortrait.setEnabled(fitToPage);
        bLandscape.setEnabled(fitToPage);
        imageWidthSpinner.setEnabled(!fitToPage);
        imageHeightSpinner.setEnabled(!fitToPage);
    }

    /**
     * Cancel closes the enclosing frame; submit runs attemptToFinalize on the event thread.
     */
    private void initButtons() {
        //cancel button listeners
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                GuiUtilityMethods.closeFrame(SnapshotMenu.this);
            }
        });

        //submit button listeners
        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                attemptToFinalize();
            }
        });

    }

    /**
     * Both buttons are disabled first so a second submit cannot start while this runs; every early
     * return below and the normal end re-enable them with buttonsEnabled(true, true).
     */
    private void attemptToFinalize() {
        buttonsEnabled(false, false);

        LocationSet sourceLocationSet;
        PrintType pt;
        DataSet optionalSourceDataSet;
        Integer size;
        LocationConstraint locationConstraint;
        LocationSort locationSort;
        OverlapFilter overlapFilter;
        DataFilter dataFilter;

        sourceLocationSet = lsCombo.getCurrentSelectedObject();
        pt = printTypeCombo.getCurrentSelectedObject();

        optionalSourceDataSet = null;
        // Requiring isEnabled ignores a box that is still checked but was disabled, for example
        // while whole Sequences are being printed.
        boolean doDataSet = useDataSetCheckBox.isSelected() && useDataSetCheckBox.isEnabled();
        if (doDataSet) {
            optionalSourceDataSet = ds2lsCombo.getCurrentSelectedObject();
        }

        size = (Integer) sizeSpinner.getValue();

        // Exactly one size button is selected after initSettings, so one branch always assigns;
        // the chain only maps the radio choice to the enum.
        locationConstraint = null;
        if (sizeWidth.isSelected()) {
            locationConstraint = LocationConstraint.ConstantWidth;
        } else if (sizePrefWidth.isSelected()) {
            locationConstraint = LocationConstraint.PreferredWidth;
        } else if (sizeFlanks.isSelected()) {
            locationConstraint = LocationConstraint.Flanks;
        }

        locationSort = null;
        if (sortLocation.isSelected()) {
            locationSort = LocationSort.Location;
        } else if (sortDataAscending.isSelected()) {
            locationSort = LocationSort.DataAscending;
        } else if (sortDataDescending.isSelected()) {
            locationSort = LocationSort.DataDescending;
        } else if (sortSizeAscending.isSelected()) {
            locationSort = LocationSort.SizeAscending;
        } else if (sortSizeDescending.isSelected()) {
            locationSort = LocationSort.SizeDescending;
        }

        // Both filters are read with true as the argument; they may be replaced by null further
        // down when gene names are supplied.
        overlapFilter = filterChoosers.getCurrentOverlapFilter(true);
        dataFilter = filterChoosers.getCurrentDataFilter(true);
        boolean printSequences = printFullSequencesCheckBox.isSelected();

        boolean error = false;
        // Problems are collected as list items in one HTML message. At present the only check is a
        // missing Location Set when not printing whole Sequences.
        String errMessage = "<html><b>Missing parameter(s):";
        if (!printSequences && sourceLocationSet == null) {
            error = true;
            errMessage += "<li>No Location Set selected.";
        }
        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(getRootPane(), "");
            dialog.setVisible(true);
            buttonsEnabled(true, true);
            return;
        }

        List<String> submittedNames = null;

        // Gene names can only be submitted for Location Sets of type Gene
        if (!printSequences && sourceLocationSet.getLocationType() == LocationType.Gene) {
            submittedNames = genePanel.getSubmittedNames();
            if (submittedNames.isEmpty()) {
                submittedNames = null;
            } else {
                overlapFilter = null;
                dataFilter = null;
            }
        }

        File destination;
        // Single-file types ask for one file and append a pdf or png suffix if none is present.
        // Cancelling, or refusing to overwrite an existing file, returns to the menu.
        if (pt.isSingleFile()) {
            destination = GuiUtilityMethods.promptUserForSaveFile(this);
            if (pt.isPDF()) {
                destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "pdf");
            } else {
                destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "png");
            }
            if (destination == null
                    || !GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)) {
                buttonsEnabled(true, true);
                return;
            }

        } else {
            // Multi-file types ask for a directory, where the task writes numbered files;
            // cancelling returns to the menu.
            destination = GuiUtilityMethods.promptUserForSaveDirectory(this);
            if (destination == null) {
                buttonsEnabled(true, true);
                return;
            }

            final String suffix = pt.isPDF() ? "pdf" : "png";

            File[] matches = destination.listFiles(
                    new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            // Matches only names of the form SNAPSHOT_ plus digits plus the format
                            // suffix. For png, SNAPSHOT_12.png matches but SNAPSHOT_a.png and
                            // snapshot_12.png do not.
                            return filename.matches("SNAPSHOT_\\d+\\." + suffix);
                        }
                    }
            );

            if (matches.length
                    != 0) {
                Object[] options = {"Yes", "No"};
                // The default option is No, so confirming without choosing leaves existing files
                // untouched and returns to the menu.
                int n = JOptionPane.showOptionDialog(getRootPane(),
                        "Pre-existing single files exist in this directory.  Overwrite?",
                        "Warning",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        options,
                        options[1]);
                boolean overwrite = n == JOptionPane.YES_OPTION;

                if (!overwrite) {
                    buttonsEnabled(true, true);
                    return;
                }
            }
        }

        // Margins, header height and plot spacing are all fixed here; they feed the page-size sum
        // below and are also passed to the task.
        Insets margins = new Insets(10, 10, 10, 10);
        float headerHeight = 10;
        float plotSpacer = 5;
        
        final int numImagesPerPage;
        // Multi-file output always holds one image per file, so the spinner value is read only for
        // single-file types.
        if (!pt.isSingleFile()) {
            numImagesPerPage = 1;
        } else {
            numImagesPerPage = (Integer) numPlotsPerPageSpinner.getValue();
        }
        
        Rectangle pageSize;
        // Fit-to-page uses A4; landscape is made by swapping A4's width and height into a new
        // Rectangle.
        if (bFitToPage.isSelected()) {
            pageSize = PageSize.A4;
            if (bLandscape.isSelected()) {
                pageSize = new Rectangle(pageSize.getHeight(), pageSize.getWidth());
            }

        } else {
            Integer width = (Integer) imageWidthSpinner.getValue();
            // The page must hold every plot stacked vertically, so one plot's height is multiplied
            // by the plot count. For example, 600 with 2 per page gives 1200.
            Integer height = (Integer) imageHeightSpinner.getValue() * numImagesPerPage;
            
            // Don't worry about the header or plot spacers for raster file
            if(pt == PrintType.RasterMultiFile) {
                pageSize = new Rectangle(width, height);
            } else {
                // Adds margins on both sides, a spacer between each pair of plots and a header per
                // plot. With 800 by 600 and 2 plots, width 800+10+10=820 and height
                // 1200+20+1*5+2*10=1245.
                pageSize = new Rectangle(width + margins.left + margins.right, height + margins.top + margins.bottom + (numImagesPerPage-1) * plotSpacer + numImagesPerPage * headerHeight);
            }
        }

        // Every user choice gathered above is passed in one constructor call; the run blocks
        // behind a modal progress display.
        DatabaseTask task = new SnapShot(this, pageSize, margins, plotSpacer, headerHeight, numImagesPerPage, pt, destination, plotManager, locationSort, locationConstraint, size, overlapFilter, dataFilter, printSequences, rescaleYaxisCheckBox.isSelected(), sourceLocationSet, submittedNames, optionalSourceDataSet, sequenceSet);
        task.runTaskWithModalProgressDisplay();

        // The menu closes only after a successful run and only when the global setting asks for
        // it; otherwise it stays open with its buttons re-enabled.
        if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
            GuiUtilityMethods.closeFrame(this);
        }
        buttonsEnabled(true, true);
    }

    /**
     * Submit and cancel are set independently, so a missing Location Set can block submit while
     * cancel stays available.
     */
    private void buttonsEnabled(boolean enableSubmit, boolean enableCancel) {
        cancelButton.setEnabled(enableCancel);
        submitButton.setEnabled(enableSubmit);
    }

    /**
     * How each snapshot window is derived from a Location; chosen in attemptToFinalize from the
     * size radio buttons and used together with the size spinner value.
     */
    public enum LocationConstraint {
        ConstantWidth,
        PreferredWidth,
        Flanks
    }

    /**
     * Snapshot ordering chosen from the sort radio buttons; the two Data values are selectable
     * only while a Data Set is in use.
     */
    public enum LocationSort {

        DataAscending,
        DataDescending,
        SizeAscending,
        SizeDescending,
        Location
    }
}
