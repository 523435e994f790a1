/*
 * Builds a Swing panel where the user picks a Sequence Set, a Location Set limited to it, one or
 * more motifs, plot settings and optional filters, then runs a two-stage background scan and shows
 * one distribution plot per motif in a results table. The constructor creates every component,
 * then initTooltips, initListeners, initSettings and initLayout wire and arrange them. Pressing GO
 * runs attemptToFinalize, which reads all settings, validates them and starts a
 * ProcessLocationsTask. When that task returns Locations, motifScanRequested starts a
 * MotifDistributionProfileTask that feeds the graphs. searchInProgress, currentPLT and currentTask
 * are the shared state that updateButtons, cancelExistingTasks and searchEnded read and reset.
 */
package gui.menus.util.motifDistanceProfiler;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.location.Location;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MyFileChooser;
import gui.menus.components.commonelements.RefinementPanel;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.filters.CombinedFilterChooser;
import gui.menus.components.tables.MotifSelectorTable;
import gui.menus.util.motifFinder.ProgressRibbon;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import org.apache.commons.math.util.MathUtils;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;
import utilities.motiffinding.MotifFinderTask;

/**
 * This frame lets the user scan Location Sets with individual motifs and see how the position of the
 * motif hits relates to some offset (e.g. TSS, TTS, start, end, etc).
 *
 */

public class MotifDistributionMenu extends JPanel {
    /**
     * Parameter/variable declarations / initializations
     */
    private final MotifSelectorTable motifSelectionTable;
    /**
     * Button panel that initListeners connects to motifSelectionTable through hookUpButtonPanel;
     * it sits under the motif table in the Main Settings tab.
     */
    private final SelectAndSearchButtonPanel motifButtons;

    /**
     * Sequence Set choice; initListeners registers ls2ssCombo and refinementPanel as its
     * listeners, so a change here reaches the Location Set list and the refinement options.
     */
    private final GenericComboBox<SequenceSet> seqSetCombo;
    /**
     * Location Set combo conditioned on the chosen Sequence Set through the map from
     * locationSets_GET_SEQUENCESET_MAP; updateButtons requires a current selection here before GO
     * is enabled, and its selections are forwarded to filterChoosers.
     */
    private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;
    /**
     * The chosen DistributionOffsetType is passed both to the profile task and to every
     * DistributionGraph of a run, so both receive the same alignment setting.
     */
    private final GenericComboBox<DistributionOffsetType> dotCombo;
    /**
     * Pre-defined schemes; a selection only reaches the color buttons through the
     * checkBoxUseColorScheme logic set up in initListeners.
     */
    private final GenericComboBox<FiveColorScheme> colorCombo;
    /**
     * Strand choice; motifScanRequested turns it into the two boolean strand flags of the profile
     * task.
     */
    private final GenericComboBox<RelativeStrand> strandCombo;

    /**
     * Number of bootstrap simulations; besides going to the task, it sets the ceiling MAX_LOG_P
     * that each graph receives with its p-values.
     */
    private final JToolTippedSpinner bootstrapSpinner;

    /**
     * Closes the utility after cancelling both tasks and the filters; it is enabled at all times
     * except during the checks at the start of attemptToFinalize.
     */
    private final JButton cancelButton;
    private final JButton submitButton;
    /**
     * Cancels running tasks without closing the panel; updateButtons enables it only while
     * searchInProgress is true.
     */
    private final JButton abortButton;

    /**
     * The five scale buttons and lineColorButton hold the chosen plot colors as their background;
     * getCurrentPlotColors reads those backgrounds, so there is no separate color field to keep in
     * step with them.
     */
    private final JButton c1button;
    private final JButton c2button;
    private final JButton c3button;
    private final JButton c4button;
    private final JButton c5button;
    private final JButton lineColorButton;
    private final JToolTippedSpinner widthSpinner;
    private final JToolTippedSpinner heightSpinner;
    /**
     * Marks whether the button colors follow colorCombo; checking it copies the current scheme
     * onto the buttons, and a click on any color button unchecks it.
     */
    private final JCheckBox checkBoxUseColorScheme;
    private final JCheckBox checkBoxUseLocationSetBG;
    private final JCheckBox includePartialOverlapsCheckbox;
    private final JCheckBox adjustColorScaleCheckbox;
    /**
     * Smoothing span in base pairs, 1 to 10,000 with default 50; passed to both the task and each
     * graph.
     */
    private final JToolTippedSpinner smoothingSpanSpinner;
    /**
     * Percentage of sequence coverage a window needs to enter the p-value calculation; range 5 to
     * 100, default 100.
     */
    private final JToolTippedSpinner minimalSeqCoverageToIncludeInPvalCalcsSpinner;
    /**
     * Lowest y-axis value as a percentage of the maximum motif score, 0 to 90; read at submission
     * and handed to every DistributionGraph of that run.
     */
    private final JToolTippedSpinner minPercentOfMaxLODtoShowOnYAxis;

    private final JButton saveToImageButton;
    private final JButton clearTableButton;

    /**
     * Supplies the overlap and data filters for ProcessLocationsTask; the cancel button also calls
     * cancelFilters on it before closing.
     */
    private final CombinedFilterChooser filterChoosers;
    /**
     * Gives refinement criteria only when activated; it follows seqSetCombo as a listener.
     */
    private final RefinementPanel refinementPanel;
    /**
     * Progress and status strip along the bottom edge; both task listeners write their progress
     * and messages to it.
     */
    private final ProgressRibbon ribbon;
    /**
     * True from the start of a run until searchEnded; updateButtons derives the abort, GO and save
     * states from it.
     */
    boolean searchInProgress = false;
    /**
     * Profile task of the latest run, kept so cancelExistingTasks can reach it; it is replaced by
     * the next run.
     */
    private MotifDistributionProfileTask currentTask = null;
    /**
     * Location task of the current run; it is set to null once that task reports DONE, so later
     * aborts only reach the profile task.
     */
    private ProcessLocationsTask currentPLT = null;

    /**
     * Tab order is fixed by initLayout: 0 Main Settings, 1 Additional Settings, 2 Filters, 3
     * Results Display; several calls address tabs by these indices.
     */
    public final JTabbedPane tabPane;
    /**
     * Holds every DistributionGraph produced so far; its graph list drives the pixel budget, the
     * save button and the image export.
     */
    private final MotifDistributionTable resultTable;


    /**
     * CONSTRUCTOR
     */
    public MotifDistributionMenu() {
        // The annotation index supplies the ordered Sequence Sets, Location Sets and the Location
        // Set to Sequence Set map used by the two combos below.
        AnnoIndex ai = AnnoIndex.getInstance();

        // declare all components
        cancelButton = new JButton(StaticSettings.ICON_NO);
        submitButton = new JButton(StaticSettings.ICON_GO);
        abortButton = new JButton("Cancel Calculation");
        c1button = new JButton();
        c2button = new JButton();
        c3button = new JButton();
        c4button = new JButton();
        c5button = new JButton();
        lineColorButton = new JButton();
        // Each color button gets its Adjust label and chooser listener here; the listener reads
        // checkBoxUseColorScheme only when clicked, so that field being assigned further down
        // causes no problem.
        loadColorButton(c1button);
        loadColorButton(c2button);
        loadColorButton(c3button);
        loadColorButton(c4button);
        loadColorButton(c5button);
        loadColorButton(lineColorButton);

        ImageIcon sIcon = GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_SAVE, 18, 18);
        saveToImageButton = new JButton(sIcon);

        clearTableButton = new JButton("Clear Table");
        clearTableButton.setFont(clearTableButton.getFont().deriveFont(10.0f));

        includePartialOverlapsCheckbox = new JCheckBox("Include Locations with partial data in smoothing spans");
        checkBoxUseLocationSetBG = new JCheckBox("Use the background frequencies of the selected Location Set rather than the global default");
        checkBoxUseColorScheme = new JCheckBox("");
        adjustColorScaleCheckbox = new JCheckBox("Adjust color scale to emphasize rare motifs");
        // Spinner model arguments are value, minimum, maximum and step: here 0% within 0 to 90 in
        // steps of 1.
        minPercentOfMaxLODtoShowOnYAxis = new JToolTippedSpinner(new SpinnerNumberModel(0, 0, 90, 1));

        tabPane = new JTabbedPane();
        ribbon = new ProgressRibbon();
        // Every motif in the index, ordered by name, is offered in the selector table; the user
        // narrows them by selection and visibility.
        List<ScorableSeq> allMotifs = MotifIndex.getInstance().getMotifsOrderedByName();
        motifSelectionTable = new MotifSelectorTable(allMotifs.toArray(new ScorableSeq[allMotifs.size()]));

        seqSetCombo = new GenericComboBox<>(ai.sequenceSets_GET_ALL_ORDERED());
        ls2ssCombo = new GenericConditionalComboBox<>(ai.locationSet_GET_ALL_ORDERED(), ai.locationSets_GET_SEQUENCESET_MAP());

        dotCombo = new GenericComboBox<>(DistributionOffsetType.getSortedList());
        colorCombo = new GenericComboBox<>(FiveColorScheme.getSortedList());
        strandCombo = new GenericComboBox<>(RelativeStrand.getSortedList());

        motifButtons = new SelectAndSearchButtonPanel();
        // Bootstrap count starts at 10,000 and can rise to 10,000,000 in steps of 1,000; coverage
        // starts at 100% with a floor of 5%; plots default to 970 by 300 pixels within 250 to 2000
        // and 100 to 1000.
        bootstrapSpinner = new JToolTippedSpinner(new SpinnerNumberModel(10000, 10000, 10000000, 1000));
        minimalSeqCoverageToIncludeInPvalCalcsSpinner = new JToolTippedSpinner(new SpinnerNumberModel(100, 5, 100, 1));
        smoothingSpanSpinner = new JToolTippedSpinner(new SpinnerNumberModel(50, 1, 10000, 1));
        widthSpinner = new JToolTippedSpinner(new SpinnerNumberModel(970, 250, 2000, 1));
        heightSpinner = new JToolTippedSpinner(new SpinnerNumberModel(300, 100, 1000, 1));


        filterChoosers = new CombinedFilterChooser();
        refinementPanel = new RefinementPanel();
        resultTable = new MotifDistributionTable();

        // Listeners are attached before initSettings makes its default selections, so any
        // notifications those selections fire reach ls2ssCombo, refinementPanel and the color
        // logic; layout comes last because it only places components that already exist.
        initTooltips();
        initListeners();
        initSettings();
        initLayout();

    }

    /**
     * These lines of code set up the layout by adding panel(s) to this object
     * that contain the components declared above.
     */
    public void initLayout() {
        // The panel center holds the tabs with the GO, abort and cancel row below them, and the
        // progress ribbon spans the bottom edge.
        setLayout(new BorderLayout());

        JPanel selectionPanel = new JPanel();
        selectionPanel.setLayout(new BoxLayout(selectionPanel, BoxLayout.Y_AXIS));

        // SEQUENCE SET COMBO
        JPanel ssComboPanel = GuiUtilityMethods.getComboPanel(seqSetCombo, "Select Sequence Set");

        // LOCATION SET COMBO
        JPanel outerLsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Location Set");
        // The searchable combo panel gets a null title because outerLsPanel already carries the
        // Select Location Set title.
        JPanel lsComboPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, null);
        outerLsPanel.add(lsComboPanel);
        outerLsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(checkBoxUseLocationSetBG));
        outerLsPanel.add(Box.createVerticalGlue());

        // DISTRIBUTION TYPE COMBO
        JPanel dotComboPanel = GuiUtilityMethods.getComboPanel(dotCombo, "Select distribution measurement type");

        selectionPanel.add(ssComboPanel);
        selectionPanel.add(outerLsPanel);
        selectionPanel.add(dotComboPanel);

        ssComboPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The selected <b>Sequence Set</b> determines which <b>Location Set</b>s are displayed in the pull-down menu below.", 100, "<br>"));
        lsComboPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The selected <b>Location Set</b> will be scanned using the <b>Motif</b>s selected in the table below.", 100, "<br>"));
        dotComboPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Select a method for aligning and comparing <b>Location</b>s.", 100, "<br>"));

        // MOTIF SELECTOR PANEL
        JPanel motifPanel = new JPanel();
        motifPanel.setLayout(new BorderLayout());
        motifPanel.setBackground(new Color(255, 255, 200));
        motifPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Motif(s)"));
        JScrollPane motifScroll = new JScrollPane(motifSelectionTable);
        motifScroll.getViewport().setBackground(Color.DARK_GRAY);
        motifScroll.getViewport().setOpaque(true);
        motifScroll.setBorder(new CompoundBorder(new LineBorder(Color.BLACK), new BevelBorder(BevelBorder.RAISED)));
        motifPanel.add(motifScroll, BorderLayout.CENTER);
        motifPanel.add(motifButtons, BorderLayout.SOUTH);
        selectionPanel.add(motifPanel);
        motifPanel.setToolTipText("<html>Each selected <b>Motif</b> will be profiled against the <b>Location Set</b> selected above.");

        // add outer selection panel as a tab
        JPanel outerSelectionPanel = new JPanel(new BorderLayout());
        outerSelectionPanel.add(selectionPanel, BorderLayout.CENTER);
        // Main Settings becomes tab 0; the order of the addTab calls below fixes the indices later
        // used by setToolTipTextAt, setBackgroundAt and setSelectedIndex.
        tabPane.addTab("Main Settings", outerSelectionPanel);

        // ADDITIONAL SETTINGS PANEL
        JPanel extraSelectionPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();

        JPanel smoothSettings = GuiUtilityMethods.getBasicBoxLayoutPanel("Smoothing settings");
        smoothSettings.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3, smoothingSpanSpinner, " Smoothing span (bp)"));
        smoothSettings.add(Box.createVerticalStrut(2));
        smoothSettings.add(GuiUtilityMethods.leftAlignUsingBoxLayout(includePartialOverlapsCheckbox));
        includePartialOverlapsCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>(Not recommended.) When the smoothing span covers a range that only partially includes a <b>Location</b>, the <b>Location</b> is ignored unless this box is checked.", 100, "<br>"));
        extraSelectionPanel.add(smoothSettings);
        smoothSettings.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Looking at positional effects on a per-motif-window basis is typically too fine grained to spot trends.  Thus, it is typically desirable to consider the highest <b>Motif</b> score among all the windows within a smoothing span that surrounds the central window.  This panel allows you to set the width in base pairs of this span (if it is equal to or below the width of a motif, no smoothing occurs).  Note that smoothing settings have no influence on the p-value calculation.", 100, "<br>"));

        JPanel moreSettings = GuiUtilityMethods.getBasicBoxLayoutPanel("Additional settings");
        JPanel strandPanel = GuiUtilityMethods.getInternalComboPanel(strandCombo.getJComboBox(), "Select strand(s) to scan");
        strandPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This pull-down menu provides the option to scan the top or bottom strands individually (the default is to search both strands for motifs).  Note that 'top' is relative to each individual <b>Location</b>'s direction (e.g. the minus strand is the 'top' if the location is on the minus strand).", 100, "<br>"));

        JPanel bootstrapPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3, bootstrapSpinner, " Number of bootstrap simulations");
        bootstrapPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>" + "(NOTE: default is low for speed!.)  The p-values (displayed as -log10 transformed) are calculated by comparing the uniformity of the position distribution of motif hits against randomly sampled distributions.  This settings dictates the number of simulations conducted, and therefore influences the calculation speed and the maximum value of the transformed p-value.", 100, "<br>"));

        JPanel pvalPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3, minimalSeqCoverageToIncludeInPvalCalcsSpinner, " Minimimum coverage (%) to include window in p-value calculations");
        pvalPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>" + "The default p-value calculation considers only those x-axis positions in which every <b>Location</b> overlaps the motif scan window (i.e. 100% sequence coverage).  Here you can relax this constraint to include areas with only partial coverage (e.g. areas with only 50% coverage).  The algorithm uses a conservative approach  that assumes that all unscored windows yielded a uniformly distributed motif hit frequency equal to the frequency observed in all of the scored windows.", 100, "<br>"));

        JPanel minYAxisPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3, minPercentOfMaxLODtoShowOnYAxis, " Minimum y-axis value (in terms of % of maximum motif score)");
        minYAxisPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>By the default (0%), the <b>Motif</b> score at the bottom of the y-axis for each plot is zero.  This setting provides the option to raise this value such that the y-axis only covers values ranging from the maximum score to the entered percentage of the maximum score.", 100, "<br>"));

        moreSettings.add(bootstrapPanel);
        moreSettings.add(Box.createVerticalStrut(3));
        moreSettings.add(pvalPanel);
        moreSettings.add(Box.createVerticalStrut(3));
        moreSettings.add(minYAxisPanel);
        moreSettings.add(Box.createVerticalStrut(3));
        moreSettings.add(strandPanel);
        moreSettings.add(Box.createVerticalGlue());
        extraSelectionPanel.add(moreSettings);

        // The refinement panel lives in Additional Settings, between the general settings and the
        // color settings.
        extraSelectionPanel.add(refinementPanel);

        // color settings panel
        JPanel colorPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Adjust plot colors");
        colorPanel.add(getColorPanel());
        // The scheme checkbox and the scheme combo share one row, so the box that enables a scheme
        // sits next to the scheme it applies.
        JPanel comboPanel = GuiUtilityMethods.getInternalComboPanel(checkBoxUseColorScheme, colorCombo.getJComboBox(), "Pre-defined color schemes");
        colorPanel.add(comboPanel);
        JPanel colorCB = GuiUtilityMethods.leftAlignUsingBoxLayout(adjustColorScaleCheckbox);
        colorCB.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>" + "Check this box if you expect occurrences of your <b>Motif</b> to be rare.  In such cases, the color range of interest is from ~80%-100%, so the color scale is shifted upwards to emphasize that span.", 100, "<br>"));
        colorPanel.add(colorCB);

        extraSelectionPanel.add(colorPanel);

        // plot dimension panel
        JPanel dimPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Adjust plot dimensions");
        dimPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3, widthSpinner, " width (pixels)"));
        dimPanel.add(Box.createVerticalStrut(5));
        dimPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3, heightSpinner, " height (pixels)"));
        extraSelectionPanel.add(dimPanel);

        // add filler panel as last component
        extraSelectionPanel.add(Box.createVerticalGlue());
        tabPane.addTab("Additional Settings", extraSelectionPanel);

        // FILTERS SETTING PANEL
        tabPane.addTab("Filters (optional)", filterChoosers);
        // Index 2 is the Filters tab that was just added.
        tabPane.setToolTipTextAt(2, "<html>Configure filters that restrict the <b>Location</b>s searched.");

        // RESULTS PANEL / TABLE
        JPanel resultsPanel = new JPanel(new BorderLayout());
        JScrollPane tableScroll = new JScrollPane(resultTable);
        resultsPanel.add(tableScroll, BorderLayout.CENTER);

        // add buttons to help formatting and save data to an image
        JPanel rButPanel = new JPanel(new GridLayout(1, 2));

        rButPanel.add(clearTableButton);
        rButPanel.add(saveToImageButton);
        rButPanel.setBorder(new LineBorder(Color.BLACK, 2, true));
        rButPanel.setBackground(Color.BLACK);
        resultsPanel.add(rButPanel, BorderLayout.SOUTH);

        tabPane.addTab("Results Display", resultsPanel);
        // Results Display (index 3) is colored yellow and Filters (index 2) green.
        tabPane.setBackgroundAt(3, Color.yellow);
        tabPane.setBackgroundAt(2, Color.green);
        clearTableButton.setToolTipText("Remove all plots from the table.");
        saveToImageButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Save each plot to a separate 'png' file.  You will be prompted for the destination directory and the file name prefix.", 100, "<br>"));

        // GO, abort and cancel share one row in equal-width cells.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 3));
        buttonPanel.add(submitButton);
        buttonPanel.add(abortButton);
        buttonPanel.add(cancelButton);

        JPanel outer = new JPanel(new BorderLayout());
        outer.add(tabPane, BorderLayout.CENTER);
        outer.add(buttonPanel, BorderLayout.SOUTH);
        add(outer, BorderLayout.CENTER);
        add(ribbon, BorderLayout.SOUTH);

        // full tooltip for results tab
        String tt = "<html><hr><h3>Results Tab</h3><hr>" +
                "<h4>X-AXIS</h4>The x-axis represents the positional distribution of motifs along the submitted sequences." +
                "<h4>Y-AXIS</h4>The y-axis represents the <b>Motif</b> cutoff, expressed as the percentage of the maximum possible <br>" +
                "score.  For the line (see below), the y-axis represents the percentage of total submitted sequences<br>" +
                " included." +
                "<h4>COLORS</h4>The color scale represents the cumulative distribution of motif hits relative to score.<br>" +
                "For example, at a given (x,y) coordinate in the plot, the color indicates the percentage of sequences <br>" +
                "that had a score at that x-axis position that was less than or equal to the score value at that y-axis position." +
                "<h4>LINE</h4>The line represents the percentage of sequences that extended to that position offset.  It is<br>" +
                "important to note that p-values are only calculated for the region that includes ALL of the<br>" +
                "sequences (i.e. 100% on the y-axis) unless you choose otherwise in the <i>Additional Settings</i> tab." +
                "<h4>P-VALUES</h4>Once the plot is finished drawing, a bootstrapped chi-squared goodness of fit test is used<br>" +
                "to check for non-uniformity in distribution of <b>Motif</b> hits at the cutoff levels equal to 50%, 60%, 70%,<br>" +
                " 80%, 90%, and 100% of the maximum score.  The -log10-transformed p-value is displayed when for<br>" +
                " each cutoff when the calculation is completed.  The number of motif hits at each cutoff is also provided.";
        // The long explanation of axes, colors, line and p-values is attached to the Results
        // Display tab header.
        tabPane.setToolTipTextAt(3, tt);
    }

    /**
     * These lines of code set up tooltips for the major GUI elements in this frame.
     */
    public void initTooltips() {
        // Short tooltips for the three action buttons; the longer ones are set in initLayout.
        submitButton.setToolTipText("Start comparison");
        cancelButton.setToolTipText("Exit utility");
        abortButton.setToolTipText("Cancels current comparison");
    }

    /**
     * These lines of code set up listeners for the major GUI elements in this frame.
     */
    public void initListeners() {
        // Requests cancellation of both background tasks and of the filters before closing the
        // enclosing frame.
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                cancelExistingTasks();
                filterChoosers.cancelFilters();
                GuiUtilityMethods.closeFrame(MotifDistributionMenu.this);
            }
        });

        submitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // GO only triggers attemptToFinalize; all checks and task creation happen there.
                attemptToFinalize();
            }
        });

        abortButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                cancelExistingTasks();
            }
        });

        // Listener chain: seqSetCombo notifies ls2ssCombo and refinementPanel, and ls2ssCombo
        // notifies filterChoosers, so filter choices follow the selected Location Set.
        motifSelectionTable.hookUpButtonPanel(motifButtons);
        seqSetCombo.addListener(ls2ssCombo);
        seqSetCombo.addListener(refinementPanel);

        ls2ssCombo.addListener(filterChoosers);

        colorCombo.addListener(new SelectionListener<FiveColorScheme>() {
            public void newSelection(FiveColorScheme cs) {
                // When the scheme box is unchecked, checking it fires the item listener below,
                // which copies colorCombo's current scheme onto the buttons; when it is already
                // checked no item event occurs, so the colors are copied here directly, and each
                // path copies once.
                if (!checkBoxUseColorScheme.isSelected()) {
                    checkBoxUseColorScheme.setSelected(true);
                } else {
                    c1button.setBackground(cs.getC1());
                    c2button.setBackground(cs.getC2());
                    c3button.setBackground(cs.getC3());
                    c4button.setBackground(cs.getC4());
                    c5button.setBackground(cs.getC5());
                    lineColorButton.setBackground(cs.getLineColor());
                }
            }
        });

        checkBoxUseColorScheme.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Only the change to checked copies colors; unchecking leaves the buttons as they
                // are, keeping any colors the user set by hand.
                if (checkBoxUseColorScheme.isSelected()) {
                    FiveColorScheme cs = colorCombo.getCurrentSelectedObject();
                    c1button.setBackground(cs.getC1());
                    c2button.setBackground(cs.getC2());
                    c3button.setBackground(cs.getC3());
                    c4button.setBackground(cs.getC4());
                    c5button.setBackground(cs.getC5());
                    lineColorButton.setBackground(cs.getLineColor());
                }
            }
        });

        clearTableButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Graphs are removed first, so the following updateButtons sees an empty list and
                // disables saving; running tasks are also cancelled.
                resultTable.getCoreModel().clearGraphs();
                cancelExistingTasks();
                updateButtons();
            }
        });

        saveToImageButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {

                // Nothing is written when the table is empty; updateButtons normally keeps this
                // button disabled in that case.
                List<DistributionGraph> graphs = resultTable.getCoreModel().getGraphs();
                if (graphs.isEmpty()) {
                    return;
                }

                // get to output directory and a basic name prefix
                JFileChooser fc = new MyFileChooser();
                // Only a directory is chosen here; file names are built from the prefix asked for
                // next.
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                int returnVal = fc.showSaveDialog(MotifDistributionMenu.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File destinationDir = fc.getSelectedFile();
                    // Guards against a chooser result that is null, missing or not a directory
                    // before any name is built.
                    if (destinationDir == null || !destinationDir.exists() || !destinationDir.isDirectory()) {
                        JOptionPane.showMessageDialog(MotifDistributionMenu.this, "Could not find directory?", "", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // A null result means the prompt was cancelled; an empty prefix is accepted
                    // and drops the underscore, giving names such as 0001.png.
                    String s = (String) JOptionPane.showInputDialog(MotifDistributionMenu.this, "Enter the desired file prefix:\n(final name: 'PREFIX_####.png')", "", JOptionPane.PLAIN_MESSAGE, null, null, "PLOT");
                    if (s == null) {
                        return;
                    }

                    // determine final filenames
                    List<File> validFiles = new ArrayList<File>();
                    NumberFormat formatter = new DecimalFormat("0000");
                    int num = 0;
                    for (DistributionGraph graph : graphs) {
                        num++;
                        StringBuilder sb = new StringBuilder();
                        if (!s.isEmpty()) {
                            sb.append(s);
                            sb.append("_");
                        }
                        sb.append(formatter.format(num));

                        String base = sb.toString();
                        File f = new File(destinationDir + File.separator + base + ".png");
                        int x = 2;
                        while (f.exists()) {
                            f = new File(destinationDir + File.separator + base + "." + x + ".png");
                            x++;
                        }
                        validFiles.add(f);
                    }

                    // validFiles and graphs share indices because one file was added per graph in
                    // the same order; on the first write failure the error is shown and the loop
                    // stops, leaving images already written in place.
                    for (int i = 0; i < graphs.size(); i++) {
                        File f = validFiles.get(i);
                        DistributionGraph graph = graphs.get(i);
                        try {
                            ImageIO.write(graph.getGraph(), "png", f);
                        } catch (IOException e1) {
                            JOptionPane.showMessageDialog(MotifDistributionMenu.this, "File Error!\n" + e1.getMessage(), "", JOptionPane.ERROR_MESSAGE);
                            e1.printStackTrace();
                            return;
                        }
                    }

                    // The message only changes between singular and plural depending on the number
                    // of files.
                    String msg = (validFiles.size() > 1) ? "Files saved." : "File saved";

                    // if the OS is windows, give the user the option to open folder
                    if (System.getProperty("os.name").startsWith("Windows")) {
                        String[] options = new String[]{"Yes", "No"};
                        int n = JOptionPane.showOptionDialog(MotifDistributionMenu.this.getRootPane(),
                                msg + " Open Folder?",
                                "",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE,
                                null,
                                options,
                                options[1]);

                        // n is 0 only for Yes; closing the dialog returns another value and does
                        // nothing. Any exception from launching explorer.exe is printed and
                        // reported with an error dialog.
                        if (n == 0) {
                            boolean success = false;
                            try {
                                Runtime.getRuntime().exec(new String[]{"explorer.exe", destinationDir.getPath()});
                                success = true;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            if (!success) {
                                JOptionPane.showMessageDialog(MotifDistributionMenu.this, "Could not open folder.", "", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    } else {
                        JOptionPane.showMessageDialog(MotifDistributionMenu.this, msg, "", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        });

    }

    /**
     * These parameters set default values for various GUI elements.
     */
    public void initSettings() {
        // GO and cancel start enabled and abort disabled; saving stays off until at least one
        // graph exists.
        buttonsEnabled(true, true, false);
        saveToImageButton.setEnabled(false);

        // select the preferred sequence set if one is available
        SequenceSet ss = GlobalSettings.getInstance().getPreferredSequenceSet();
        if (ss != null) {
            seqSetCombo.setObjectAsSelected(ss);
        } else {
            seqSetCombo.setFirstObjectAsSelected();
        }

        dotCombo.setFirstObjectAsSelected();
        colorCombo.setFirstObjectAsSelected();
        strandCombo.setFirstObjectAsSelected();
        ribbon.setText(" Choose one or more Motifs and Location Sets and press 'GO' to start the analysis.");
        // Location Set background frequencies are used by default; when unchecked,
        // attemptToFinalize uses the preferred frequencies of the Location Set's Sequence Set.
        checkBoxUseLocationSetBG.setSelected(true);
    }

    /**
     * Called from each DONE path of both tasks and from the empty-result and error paths; it
     * returns the panel to idle by clearing the flag, hiding progress, allowing the dialog to
     * close again and recomputing the buttons.
     */
    private void searchEnded() {
        searchInProgress = false;
        ribbon.setProgressEnabled(false);
        GuiUtilityMethods.enableCloseOfParentalJDialog(this);
        updateButtons();
    }

    /**
     * Button states follow from searchInProgress and the selection: abort only while searching, GO
     * only when idle with a Location Set chosen, save only when idle with at least one graph, and
     * cancel always.
     */
    private void updateButtons() {
        boolean enableAbort = searchInProgress;
        boolean enableSubmit = !searchInProgress && ls2ssCombo.getCurrentSelectedObject() != null;
        saveToImageButton.setEnabled(!searchInProgress && !resultTable.getCoreModel().getGraphs().isEmpty());

        buttonsEnabled(enableSubmit, true, enableAbort);
    }

    /**
     * cancel(false) marks each SwingWorker cancelled without interrupting its thread; the worker
     * then reports DONE, and the listeners in attemptToFinalize and motifScanRequested call
     * searchEnded. The null checks cover runs that never reached a stage.
     */
    private void cancelExistingTasks() {
        if (currentPLT != null) {
            currentPLT.cancel(false);
        }
        if (currentTask != null) {
            currentTask.cancel(false);
        }
    }

    private void buttonsEnabled(boolean enableSubmit, boolean enableCancel, boolean enableAbort) {
        cancelButton.setEnabled(enableCancel);
        submitButton.setEnabled(enableSubmit);
        abortButton.setEnabled(enableAbort);
    }

    /**
     * Pressing the "go" button causes this method to check whether all required
     * parameters have been selected (not all are selected by default).  If some
     * parameters are absent, a message is dialog appears explaining what is still
     * required.  If all parameters are present, then the comparison starts.
     */
    public void attemptToFinalize() {
        // All three buttons are disabled while settings are read and checked, which blocks a
        // second GO; each early return below enables GO and cancel again.
        SoundController.getInstance().playClick1();
        buttonsEnabled(false, false, false);

        // determine binning characteristics
        boolean includePartialOverlaps = includePartialOverlapsCheckbox.isSelected();
        boolean useLocationSetBackground = checkBoxUseLocationSetBG.isSelected();
        int smoothingSpan = (Integer) smoothingSpanSpinner.getValue();
        LocationSet selectedLocationSet = ls2ssCombo.getCurrentSelectedObject();
        DistributionOffsetType selectedDot = dotCombo.getCurrentSelectedObject();
        int plotWidth = (Integer) widthSpinner.getValue();
        int plotHeight = (Integer) heightSpinner.getValue();
        int numBootsrapSimulations = (Integer) bootstrapSpinner.getValue();
        int minCoverageForPval = (Integer) minimalSeqCoverageToIncludeInPvalCalcsSpinner.getValue();
        PlotColors colors = getCurrentPlotColors();

        RelativeStrand strand = strandCombo.getCurrentSelectedObject();

        // Refinement criteria come back only when the panel is activated; the value goes unchanged
        // into ProcessLocationsTask.
        RefinementPanel.RefinementCriteria refineCriteria = refinementPanel.getRefinementCriteriaIfActivated();
        // fetch filters
        OverlapFilter overlapFilter = filterChoosers.getCurrentOverlapFilter(true);
        DataFilter dataFilter = filterChoosers.getCurrentDataFilter(true);

        // fetch motifs to use and update the motifs based on the selected options
        List<ScorableSeq> origMotifs = motifSelectionTable.getCoreModel().getCurrentlySelectedAndVisibleMotifs();
        List<ScorableSeq> selectedMotifs = new ArrayList<>();
        for (ScorableSeq m : origMotifs) {
            selectedMotifs.add(m.getCopy());
        }
        MotifUtilities.sortByName(selectedMotifs);

        // Background frequencies come from the Location Set's stored values when the box is
        // checked, otherwise from the preferred values of its Sequence Set; a database error in
        // the first case aborts the submission with a dialog.
        double[] bg = null;
        if (useLocationSetBackground && selectedLocationSet != null) {
            try {
                bg = DatabaseFetcher.getInstance().locationSet_GET_BG_FREQ(selectedLocationSet);
            } catch (SQLException e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(MotifDistributionMenu.this, "Could not load background frequencies.\n" + e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
                buttonsEnabled(true, true, false);
                return;
            }
        } else if (selectedLocationSet != null) {
            bg = GlobalSettings.getInstance().getPreferredBGFrequencies(selectedLocationSet.getSequenceSet());
        }
        // If no background is available, the four bases default to equal 0.25 frequencies.
        if (bg == null) {
            bg = new double[]{0.25, 0.25, 0.25, 0.25};
        }

        // The chosen background is applied to the motif copies before any scan, so their scores in
        // this run use it.
        MotifUtilities.applyBGFreqsAndUpdateLODwhereAppropriate(bg, selectedMotifs, false);

        // require that the total number of pixels used to draw each graph and existing table is less than 20 million
        long pixNumber = ((long) plotWidth * plotHeight * selectedMotifs.size());
        List<DistributionGraph> graphs = resultTable.getCoreModel().getGraphs();
        for (DistributionGraph graph : graphs) {
            pixNumber += graph.getNumberPixels();
        }

        // All problems are gathered into one HTML list so the user sees every missing or invalid
        // item in a single dialog.
        boolean error = false;
        String errMessage = "<html><b>Missing parameter(s):<ul>";
        if (pixNumber > 20000000) {
            error = true;
            if (graphs.isEmpty()) {
                errMessage += "<li>Too much data... reduce number of motifs and/or plot size";
            } else {
                errMessage += "<li>Too much data... reduce number of motifs, plot size, and/or clear table";
            }
        }

        if (selectedMotifs.isEmpty()) {
            error = true;
            errMessage += "<li>No motifs selected";
        }
        // A missing Location Set is reported; otherwise its location count must not exceed 10,000,
        // and a failed count query also blocks the run.
        if (selectedLocationSet == null) {
            error = true;
            errMessage += "<li>No Location Set selected";
        } else { // check that this location set has at most 10k locations
            try {
                long locCount = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(selectedLocationSet);
                if (locCount > 10000) {
                    error = true;
                    errMessage += "<li>Location Set contains too many Locations (10,000 max)";
                }
            } catch (SQLException e) {
                e.printStackTrace();
                error = true;
                errMessage += "<li>Location Set has no Locations?! (possible programmer error)";
            }
        }
        if (error) { // message dialog objects
            // On any failure the list is shown, GO and cancel are enabled again, and no task is
            // created.
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(MotifDistributionMenu.this.getRootPane(), "");
            dialog.setVisible(true);
            buttonsEnabled(true, true, false);
            return;
        }

        // THREAD BASED APPROACH
        // disable frame closing
        searchInProgress = true;
        ribbon.setProgressEnabled(true);
        ribbon.setProgress(0);
        ribbon.setIndeterminate(true);
        updateButtons();
        GuiUtilityMethods.disableCloseOfParentalJDialog(this);
        saveToImageButton.setEnabled(false);

        // pull up results tab
        tabPane.setSelectedIndex(3);

        // use ProcessLocationsTask
        final ProcessLocationsTask plt = new ProcessLocationsTask(selectedLocationSet, refineCriteria, overlapFilter, dataFilter);
        currentPLT = plt;
        final int minYaxisMotifScore = (Integer) minPercentOfMaxLODtoShowOnYAxis.getValue();

        ribbon.setText(" Fetching and refining sequence...");
        SoundController.getInstance().playClick1();

        // Only the DONE state matters here; SwingWorker delivers these events on the event
        // dispatch thread, so Swing components can be updated directly.
        plt.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
                    ribbon.setIndeterminate(false);

                    // currentPLT is cleared before branching, so a later abort only reaches the
                    // profile task.
                    currentPLT = null;
                    if (plt.isCancelled()) {
                        ribbon.setText(" Cancelled...");
                        searchEnded();
                    } else {
                        try {
                            final List<Location> locs = plt.get();
                            // An empty list ends the run with a message instead of starting a scan
                            // with no data.
                            if (locs.isEmpty()) {
                                JOptionPane.showMessageDialog(MotifDistributionMenu.this, "No Locations passed criteria.");
                                searchEnded();
                            } else {
                                ribbon.setText(" Found " + locs.size() + " Location(s)");
                                // Stage two starts only on an uncancelled, non-empty result;
                                // searchEnded is then left to the profile task's own DONE handler.
                                motifScanRequested(selectedLocationSet, locs, selectedMotifs, strand, minCoverageForPval, numBootsrapSimulations, includePartialOverlaps, smoothingSpan, selectedDot, colors, plotWidth, plotHeight, minYaxisMotifScore);
                            }
                        } catch (Exception e) {
                            // The regex drops everything up to the last "ption:" and any following
                            // spaces, so "java.lang.IllegalStateException: No sequence" becomes
                            // "No sequence". A null message shows "Error!" and prints the stack
                            // trace.
                            String msg = e.getMessage();
                            msg = (msg != null) ? msg.replaceAll("^.*ption:\\s*", "") : "Error!";

                            if (e.getMessage() == null) {
                                e.printStackTrace();
                            }
                            JOptionPane.showMessageDialog(MotifDistributionMenu.this, msg);
                            ribbon.setText(" Scan aborted.");
                            searchEnded();
                        }
                    }
                }
            }
        });
        // Starts stage one; the rest of the run is driven by the listener above.
        plt.execute();
    }

    private void motifScanRequested(LocationSet selectedLocationSet,
                                    final List<Location> locations,
                                    List<ScorableSeq> selectedMotifs,
                                    RelativeStrand strand,
                                    int minCoverageForPVal,
                                    int numBootstrapSimulations,
                                    boolean includePartialOverlaps,
                                    int smoothingSpan,
                                    DistributionOffsetType selectedDot,
                                    PlotColors colors,
                                    int width,
                                    int height,
                                    int minYaxisMotifScore) {
        // Upper bound for the displayed -log10 p-value: with N simulations the smallest p-value is
        // 1/(N+1), so the default 10,000 gives -log10(1/10001), about 4.00004, rounded to two
        // places as 4.0.
        final double MAX_LOG_P = MathUtils.round(-Math.log10(1d / (numBootstrapSimulations + 1)), 2);

        String baseText = " Scanning " + selectedLocationSet + " using " + selectedMotifs.size() + " motif(s): ";
        ribbon.setText(baseText);

        // The first strand flag is false only for BottomStrand and the second only for TopStrand,
        // so any other selection sets both true; the task's width is the plot width minus
        // DistributionGraph's margin size.
        final MotifDistributionProfileTask task = new MotifDistributionProfileTask(selectedLocationSet,
                locations.toArray(new Location[locations.size()]),
                selectedMotifs.toArray(new ScorableSeq[selectedMotifs.size()]),
                numBootstrapSimulations,
                minCoverageForPVal,
                (strand != RelativeStrand.BottomStrand),
                (strand != RelativeStrand.TopStrand),
                includePartialOverlaps,
                smoothingSpan,
                selectedDot,
                width - DistributionGraph.getMarginSize(),
                null,
                baseText);


        // One graph per motif, keyed by the motif object, so the DONE handler can give each graph
        // the p-values and hit counts the task reports for that motif.
        final Map<ScorableSeq, DistributionGraph> motif2graph = new HashMap<ScorableSeq, DistributionGraph>();

        // Graphs are registered with the task and added to the table before execute, so the table
        // holds every plot of this run from the start; packRows is called once after all are
        // added.
        for (ScorableSeq m : selectedMotifs) {
            DistributionGraph graph = new DistributionGraph(m, selectedLocationSet, selectedDot, width, height, smoothingSpan, locations.size(), colors, null, "", minYaxisMotifScore);
            motif2graph.put(m, graph);
            task.addListenerForMotif(graph, m);
            resultTable.getCoreModel().addGraph(graph);
        }
        resultTable.packRows(0);

        // handle information passed back from the background thread
        task.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
                // Three kinds of event arrive: a progress percentage for the ribbon, status text
                // reports under MotifFinderTask.STATUS_REPORT, and the final DONE state.
                if ("progress".equals(evt.getPropertyName())) {
                    ribbon.setProgress((Integer) evt.getNewValue());
                } else if (MotifFinderTask.STATUS_REPORT.equals(evt.getPropertyName())) {
                    ribbon.setText(evt.getNewValue().toString());
                } else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
                    if (task.isCancelled()) {
                        ribbon.setText(" Cancelled...");
                    } else if (task.isTooManyBases()) {
                        JOptionPane.showMessageDialog(MotifDistributionMenu.this, "Location Set covers too many bases (max 100,000,000)", "", JOptionPane.ERROR_MESSAGE);
                        ribbon.setText(" Cancelled...");
                    } else {
                        ribbon.setText(" Scan complete!");

                        // P-values and hit counts are applied only after a complete, uncancelled
                        // scan; the values of the IfAvailable getters are passed through as
                        // returned.
                        for (ScorableSeq m : motif2graph.keySet()) {
                            motif2graph.get(m).setPValues(MAX_LOG_P,
                                    task.getPvaluesIfAvailable(m),
                                    task.getNumHitsIfAvailable(m));
                        }
                    }
                    // searchEnded runs for every DONE outcome, so the buttons and dialog closing
                    // are restored even after cancellation.
                    searchEnded();
                }
            }
        });

        // The task is stored before execute, so cancelExistingTasks can reach it as soon as it
        // runs.
        currentTask = task;
        currentTask.execute();
    }


    /**
     * This function initializes JButtons that will change a color when pressed.
     *
     * @param button Button to convert into a color selector.
     */
    private void loadColorButton(final JButton button) {
        // Color buttons show a small Adjust label; a click unchecks the scheme box even if the
        // chooser is then dismissed, and a null result from the chooser keeps the old background.
        button.setFont(button.getFont().deriveFont(9.0f));
        button.setText("Adjust");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                checkBoxUseColorScheme.setSelected(false);
                Color c = JColorChooser.showDialog(MotifDistributionMenu.this, "Choose color", button.getBackground());
                if (c == null) {
                    return;
                }
                button.setBackground(c);
            }
        });
    }

    /**
     * Builds PlotColors from the six button backgrounds plus the rare-motif checkbox; it is called
     * once per submission, so later color edits affect only later runs.
     */
    private PlotColors getCurrentPlotColors() {
        return new PlotColors(c1button.getBackground(),
                c2button.getBackground(),
                c3button.getBackground(),
                c4button.getBackground(),
                c5button.getBackground(),
                lineColorButton.getBackground(),
                adjustColorScaleCheckbox.isSelected());
    }

    /**
     * Header label for one color column: centered white text on black inside a light gray line and
     * raised bevel.
     */
    private JLabel getColorLabel(JButton button, String text) {
        JLabel lbl = new JLabel(text);
        lbl.setOpaque(true);
        lbl.putClientProperty("substancelaf.colorizationFactor", 1.0);
        lbl.setHorizontalAlignment(JLabel.CENTER);
        lbl.setBorder(new CompoundBorder(new LineBorder(Color.LIGHT_GRAY, 1), new BevelBorder(BevelBorder.RAISED)));
        lbl.setBackground(Color.BLACK);
        lbl.setForeground(Color.white);

        return lbl;
    }

    /**
     * Two six-column grid rows with labels on top and buttons below in the same order, so each
     * label sits over its button.
     */
    private JPanel getColorPanel() {
        JPanel gridPanel1 = new JPanel(new GridLayout(1, 6));
        JPanel gridPanel2 = new JPanel(new GridLayout(1, 6));
        gridPanel1.add(getColorLabel(c1button, "Color#1"));
        gridPanel1.add(getColorLabel(c2button, "Color#2"));
        gridPanel1.add(getColorLabel(c3button, "Color#3"));
        gridPanel1.add(getColorLabel(c4button, "Color#4"));
        gridPanel1.add(getColorLabel(c5button, "Color#5"));
        gridPanel1.add(getColorLabel(lineColorButton, "Line"));

        gridPanel2.add(c1button);
        gridPanel2.add(c2button);
        gridPanel2.add(c3button);
        gridPanel2.add(c4button);
        gridPanel2.add(c5button);
        gridPanel2.add(lineColorButton);

        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));
        outerPanel.add(gridPanel1);
        outerPanel.add(gridPanel2);
        return outerPanel;
    }
}
