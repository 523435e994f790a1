/*
 * Builds a Swing panel that collects options for exporting one Location Set to a text file, then
 * hands them to an ExportLocationsAndData task. The options are a sequence set, a location set,
 * annotation and sequence-strand columns, optional data sets, optional motif scans with score
 * columns, and optional filters. The constructor creates every component, then calls
 * initListeners, initSettings, initButtons and initLayout in that order. The chain of listeners
 * runs from the sequence-set combo to the location-set combo, and from there to the filters, the
 * data-set table and the promoter and annotation controls. attemptToFinalize reads that shared
 * component state, checks it, asks for a destination file, and runs the task.
 */
package gui.menus.export;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.MotifScoreType;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.ParentheticalCheckPanel;
import gui.menus.components.commonelements.PromoterCalibrationPanel;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.filters.CombinedFilterChooser;
import gui.menus.components.motif.ScoringTypeMarkovAndBackgroundPanel;
import gui.menus.components.tables.DataSetSelectionTable;
import gui.menus.components.tables.MotifSelectorTable;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ExportLocationsAndData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;

import settings.DefaultSettings;
import settings.GlobalSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;

public class ExportLocationAndDataMenu extends MenuPanel {

    /**
     * Supplies the overlap and data filters read in attemptToFinalize, and listens to location-set
     * selection so it can follow the chosen Location Set.
     */
    private final CombinedFilterChooser filterChoosers;
    private final GenericComboBox<SequenceSet> ssCombo;
    /**
     * Lists the Location Sets that belong to the Sequence Set chosen in ssCombo, using the map
     * from location set to sequence set passed at construction; its selection drives submit
     * enabling and most dependent controls.
     */
    private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;
    private final JCheckBox includeAnnotations;
    /**
     * Holds the four strand radios; their action commands are mapped to a SequenceDirection in
     * attemptToFinalize, where OMIT leaves the direction null.
     */
    private final ButtonGroup groupDirection;
    private final JRadioButton radioPreserveDirection, radioPlus, radioMinus,
            radioOmit;
    /**
     * Fixed at construction; when false, dataSetTable is null and the data-set table is left out
     * of the layout, so every use of the table checks this flag or null first.
     */
    private final boolean includeDataSets;
    private final PromoterCalibrationPanel promSettingsPanel;
    private final MotifSelectorTable motifSelectionTable;
    private final SelectAndSearchButtonPanel motifButtons;
    /**
     * Enabled only while the selected Location Set has LocationType Gene; promoter settings are
     * used only when it is both enabled and checked.
     */
    private final JCheckBox usePromotersCheckBox;
    private final JCheckBox includeWScoreCheckBox;
    private final JCheckBox includeCumulativeScoreCheckBox;
    private final JCheckBox includeMotifHitLocationInformationCheckBox;

    /**
     * Turns the p-value column on or off, and through its listener also enables the
     * length-correction panel and the Markov option of bgPanel.
     */
    private final JCheckBox includePValCheckBox;
    private final ParentheticalCheckPanel lengthCorrectPanel;
    private final ScoringTypeMarkovAndBackgroundPanel bgPanel;
    /**
     * Number of best-scoring hits reported per location, passed to MotifLocationScoringSettings;
     * its model keeps it between 1 and 100.
     */
    private final JToolTippedSpinner numMotifsSpinner;

    private final SelectAndSearchButtonPanel dataSetButtons;
    /**
     * Null whenever includeDataSets is false.
     */
    private final gui.menus.components.tables.DataSetSelectionTable dataSetTable;

    public ExportLocationAndDataMenu(boolean includeDataSets) {
        AnnoIndex annoIndex = AnnoIndex.getInstance();
        submitButton.setToolTipText("Export data");

        this.includeDataSets = includeDataSets;
        filterChoosers = new CombinedFilterChooser();
        promSettingsPanel = new PromoterCalibrationPanel();
        usePromotersCheckBox = new JCheckBox("Use promoters for motif searching");


        // Motifs come from the motif index ordered by name, so the table lists them
        // alphabetically.
        List<ScorableSeq> allMotifs = MotifIndex.getInstance().getMotifsOrderedByName();
        motifSelectionTable = new MotifSelectorTable(allMotifs.toArray(new ScorableSeq[allMotifs.size()]));
        motifButtons = new SelectAndSearchButtonPanel();
        includePValCheckBox = new JCheckBox("Include column with -log10 P-value");
        includeWScoreCheckBox = new JCheckBox("Include column with Sinha's w-score (slow)");
        includeCumulativeScoreCheckBox = new JCheckBox("Include column with cumulative score");
        includeMotifHitLocationInformationCheckBox = new JCheckBox("Include column with motif location information");
        lengthCorrectPanel = new ParentheticalCheckPanel(true, "apply length correction");
        bgPanel = new ScoringTypeMarkovAndBackgroundPanel(true);
        dataSetButtons = new SelectAndSearchButtonPanel();
        // The data-set table is built only when this menu exports data sets; otherwise the field
        // stays null.
        if (includeDataSets) {
            List<DataSet> dsList = AnnoIndex.getInstance().dataSet_GET_ALL_ORDERED();
            DataSet[] allDataSets = dsList.toArray(new DataSet[dsList.size()]);
            dataSetTable = new DataSetSelectionTable(allDataSets);
        } else {
            dataSetTable = null;
        }
        includeAnnotations = new JCheckBox("Include Location Annotations");
        includeAnnotations.setToolTipText("<html>If the chosen Location Set contains "
                + "<i>Location Annotation</i>s, columns will be included for the "
                + "<i>Annotation Tag</i>s and <i>Annotation Description</i>s.");
        ssCombo = new GenericComboBox<SequenceSet>(annoIndex.sequenceSets_GET_ALL_ORDERED());
        // The conditional combo gets every Location Set plus the map to its Sequence Set, which
        // lets it narrow its list to the Sequence Set chosen in ssCombo.
        ls2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(
                annoIndex.locationSet_GET_ALL_ORDERED(),
                annoIndex.locationSets_GET_SEQUENCESET_MAP());

        radioPreserveDirection = new JRadioButton("Location Direction");
        radioPlus = new JRadioButton("Plus Strand");
        radioMinus = new JRadioButton("Minus Strand");
        radioOmit = new JRadioButton("Omit Sequence");
        groupDirection = new javax.swing.ButtonGroup();

        radioPreserveDirection.setToolTipText("Sequence will represent plus or "
                + "minus strand, depending on Location direction");
        radioPlus.setToolTipText("Sequence will represent plus strand, regardless "
                + "of Location direction");
        radioMinus.setToolTipText("Sequence will represent minus strand, regardless "
                + "of Location direction");
        radioOmit.setToolTipText("Output will not contain a column for sequence");

        groupDirection.add(radioPreserveDirection);
        groupDirection.add(radioPlus);
        groupDirection.add(radioMinus);
        groupDirection.add(radioOmit);

        radioPreserveDirection.setActionCommand("PRESERVE");
        radioPlus.setActionCommand("PLUS");
        radioMinus.setActionCommand("MINUS");
        radioOmit.setActionCommand("OMIT");

        // Starts at 1, with a minimum of 1, a maximum of 100 and a step of 1; the model holds
        // Integer values, which attemptToFinalize relies on when it casts.
        this.numMotifsSpinner = new JToolTippedSpinner(new SpinnerNumberModel(1, 1, 100, 1));
        this.numMotifsSpinner.setToolTipText("Determines the number of motif hits "
                + "that will be reported (in descending order according to score)");

        // Listeners are registered before initSettings makes the first selections, so any
        // notifications those selections fire reach the dependent controls.
        initListeners();
        initSettings();
        initButtons();
        initLayout();
    }

    /**
     * Wires the selection chain: ssCombo feeds ls2ssCombo, which feeds the filter chooser and the
     * anonymous listener below; bgPanel also listens to ssCombo.
     */
    private void initListeners() {
        ssCombo.addListener(ls2ssCombo);
        ls2ssCombo.addListener(filterChoosers);
        usePromotersCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The panel is enabled only when the box is both checked and enabled; checking it
                // while a non-Gene set is selected leaves the panel disabled.
                promSettingsPanel.setEnabled(usePromotersCheckBox.isSelected()
                        && usePromotersCheckBox.isEnabled());
            }
        });

        // Runs on each location-set change. Submit is allowed only with a non-null set, the
        // data-set table is narrowed to that set, annotations are offered only if it has annotated
        // locations, and promoter choice only for Gene sets.
        ls2ssCombo.addListener(new SelectionListener<LocationSet>() {
            @Override
            public void newSelection(LocationSet ls) {
                if (ls == null) {
                    buttonsEnabled(false, true);
                } else {
                    buttonsEnabled(true, true);
                }
                if (includeDataSets) {
                    dataSetTable.getCoreModel().showForLocationSet(ls);
                }
                includeAnnotations.setEnabled(ls != null && ls.isContainsAnnotatedLocations());
                boolean allowPromoterChoice = ls != null && ls.getLocationType() == LocationType.Gene;
                usePromotersCheckBox.setEnabled(allowPromoterChoice);
                // Uses the box's checked state, so a box checked earlier turns its panel back on
                // when the user returns to a Gene set.
                promSettingsPanel.setEnabled(allowPromoterChoice && usePromotersCheckBox.isSelected());
            }
        });

        includePValCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Length correction and the Markov order only matter for p-values, so both follow
                // this checkbox.
                lengthCorrectPanel.setEnabled(includePValCheckBox.isSelected());
                bgPanel.setMarkovEnabled(includePValCheckBox.isSelected());
            }
        });
        motifSelectionTable.hookUpButtonPanel(motifButtons);
        if (dataSetTable != null) {
            dataSetTable.hookUpButtonPanel(dataSetButtons);
        }

        ssCombo.addListener(bgPanel);
    }

    /**
     * Lays out three tabs: Settings, motif scans and filters. The data-set table appears on the
     * first tab only when includeDataSets is true.
     */
    private void initLayout() {
        JTabbedPane tabPane = new JTabbedPane();

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));

        JPanel ssPanel = GuiUtilityMethods.getComboPanel(ssCombo, "Select Sequence Set");
        mainPanel.add(ssPanel);

        JPanel lsPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, "Select Location Set");
        mainPanel.add(lsPanel);

        JPanel annoPanel = new JPanel();
        annoPanel.setLayout(new BoxLayout(annoPanel, BoxLayout.PAGE_AXIS));
        annoPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
        annoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Additional Options"));
        JPanel annoCheckPanel = new JPanel();
        annoCheckPanel.setLayout(new BoxLayout(annoCheckPanel, BoxLayout.LINE_AXIS));
        annoCheckPanel.add(includeAnnotations);
        annoCheckPanel.add(Box.createHorizontalGlue());
        annoPanel.add(annoCheckPanel);
        annoCheckPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

        JPanel seqPanel = new JPanel();
        seqPanel.setLayout(new BoxLayout(seqPanel, BoxLayout.LINE_AXIS));
        seqPanel.add(radioOmit);
        seqPanel.add(radioPreserveDirection);
        seqPanel.add(radioPlus);
        seqPanel.add(radioMinus);
        seqPanel.add(Box.createHorizontalGlue());
        seqPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

        annoPanel.add(seqPanel);


        mainPanel.add(annoPanel);
        if (includeDataSets) {
            JPanel tablePanel = new JPanel(new BorderLayout());
            JScrollPane tableScroll = new JScrollPane(dataSetTable);
            tableScroll.getViewport().setBackground(Color.DARK_GRAY);
            tableScroll.getViewport().setOpaque(true);
            tablePanel.add(tableScroll, BorderLayout.CENTER);
            tablePanel.add(dataSetButtons, BorderLayout.SOUTH);
            tablePanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Select Data Set(s)"));
            tablePanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>All <b>Data Set</b>s "
                    + "associated with the currently selected <b>Location Set</b> are displayed.", 100, "<br>"));
            mainPanel.add(tablePanel);
        } else {
            // Without a data-set table, vertical glue keeps the option panels packed at the top.
            mainPanel.add(Box.createVerticalGlue());
        }

        JPanel tab2panel = new JPanel(new BorderLayout());

        JPanel promPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Promoter scan settings (see tooltip)");
        promPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This "
                + "option is only available if you have selected a <b>Location Set</b>"
                + " of <b>Location Type</b> <i>Gene</i>.  In this case, you can elect to scan "
                + "each gene's promoter instead of the gene <b>Location</b> itself "
                + "by checking the box below and setting up your promoter-boundary "
                + "parameters.", 100, "<br>"));
        promPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(usePromotersCheckBox));
        promSettingsPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Promoter Settings", Color.DARK_GRAY));
        promPanel.add(promSettingsPanel);

        JPanel tablePanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Motif(s)");
        tablePanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Each "
                + "exported <b>Location</b> will be scanned with the selected <b>Motif"
                + "</b>s and the maximum score will be included in the file (a "
                + "column is added to the file for each <b>Motif</b>).", 100, "<br>"));

        JPanel numMotifsSpinPanel = GuiUtilityMethods.getPanelWithHeaderLabel(this.numMotifsSpinner, new Color(0, 100, 0), "# Motifs Per Location");
        JPanel spinOuter = new JPanel(new BorderLayout());
        spinOuter.add(numMotifsSpinPanel, BorderLayout.WEST);
        
        // The motif-settings block is shown only if the index holds PSFM or PSAM motifs. When it
        // is hidden, its checkboxes keep the defaults set in initSettings, and attemptToFinalize
        // still reads them.
        boolean havePSFM = MotifIndex.getInstance().containsPSFM();
        boolean havePSAM = MotifIndex.getInstance().containsPSAM();
        
        JPanel motifSettingsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Motif Settings");
        motifSettingsPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Motif Settings", Color.DARK_GRAY));
        lengthCorrectPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
                "<html>Multiple testing correction applied on a per-<b>Location</b> basis.", 100, "<br>"));
        
        motifSettingsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(
                GuiUtilityMethods.leftAlignUsingBoxLayout(includePValCheckBox, 
                lengthCorrectPanel
                        )));
        motifSettingsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(includeWScoreCheckBox));;
        motifSettingsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(includeCumulativeScoreCheckBox));
        motifSettingsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(includeMotifHitLocationInformationCheckBox));
        motifSettingsPanel.add(spinOuter);
        motifSettingsPanel.add(bgPanel);
        includePValCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When checked, a "
                + "column containing -log10-transformed p-values for the best <b>Motif</b> score at "
                + "each <b>Location</b> is also included for each <b>Motif</b> (in "
                + "addition to the max score column).  This score provides a \"count\" of <b>Motif</b>"
                + " matches in the <b>Location</b>, with added weight to strong matches (see manual).", 100, "<br>"));
        includeMotifHitLocationInformationCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
                "<html>When checked, a column with the motif position information will be included in the output.</html>", 100, "<br>"));
        includeCumulativeScoreCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When checked, a"
                + " column containing the cumulative score for each <b>Location</b> is also included for each "
                + "<b>Motif</b> (in addition to the max score column).  This score "
                + "is the sum of <b>Motif</b> scores within a <b>Location</b>.", 100, "<br>"));
        includeWScoreCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When checked, a "
                + "column containing w-scores for each <b>Location</b> is also included for each <b>Motif</b> "
                + "(in addition to the max score column).  This score provides a \"count\" of <b>Motif"
                + "</b> matches in the <b>Location</b>, with added weight to strong matches (see manual).", 100, "<br>"));

        motifSettingsPanel.add(Box.createVerticalGlue());

        JPanel motifTablePanel = new JPanel(new BorderLayout());
        if (havePSFM || havePSAM) {
            motifTablePanel.add(motifSettingsPanel, BorderLayout.NORTH);
        }
        motifTablePanel.add(new JScrollPane(motifSelectionTable), BorderLayout.CENTER);
        motifTablePanel.add(motifButtons, BorderLayout.SOUTH);
        tablePanel.add(motifTablePanel);

        tab2panel.add(promPanel, BorderLayout.NORTH);
        tab2panel.add(tablePanel, BorderLayout.CENTER);


        tabPane.add("Settings", mainPanel);
        tabPane.add("Motif scans (optional)", tab2panel);
        tabPane.addTab("Filters (optional)", filterChoosers);
        // Index 2 is the Filters tab because it is the third tab added above; reordering the add
        // calls would colour a different tab.
        tabPane.setBackgroundAt(2, Color.GREEN);

        add(tabPane, BorderLayout.CENTER);
    }

    /**
     * Submit stays off until a Location Set is selected. The preferred Sequence Set is chosen when
     * one is set, otherwise the first entry.
     */
    private void initSettings() {
        buttonsEnabled(false, true);

        SequenceSet ss = GlobalSettings.getInstance().getPreferredSequenceSet();
        if (ss != null) {
            ssCombo.setObjectAsSelected(ss);
        } else {
            ssCombo.setFirstObjectAsSelected();
        }

        // Selecting Omit gives the button group a selection from the start, which lets
        // attemptToFinalize read getSelection without a null check.
        radioOmit.setSelected(true);
        // Selecting the checkbox changes its state, which fires its ItemListener and so also
        // enables the length-correction panel and the Markov option.
        includePValCheckBox.setSelected(true);
        lengthCorrectPanel.setSelected(true);
    }

    private void initButtons() {
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                GuiUtilityMethods.closeFrame(ExportLocationAndDataMenu.this);
            }
        });
        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                attemptToFinalize();
            }
        });
    }

    /**
     * Disables both buttons while the export is prepared and run; every exit path below turns them
     * back on.
     */
    private void attemptToFinalize() {
        buttonsEnabled(false, false);
        OverlapFilter overlapFilter = filterChoosers.getCurrentOverlapFilter(true);
        DataFilter dataFilter = filterChoosers.getCurrentDataFilter(true);

        LocationSet locationSet = ls2ssCombo.getCurrentSelectedObject();
        List<DataSet> dataSets;
        if (includeDataSets) {
            // Only data sets that are both selected and visible are exported, and visibility
            // follows the current Location Set.
            dataSets = dataSetTable.getCoreModel().getCurrentlySelectedAndVisibleDataSets();
        } else {
            dataSets = new ArrayList<DataSet>();
        }

        // Requires the checkbox to be enabled as well as checked, so a tick left over from a set
        // with annotations is ignored for a set without them.
        boolean showAnnotation = (includeAnnotations.isEnabled() && includeAnnotations.isSelected());
        // OMIT matches none of the branches below, so the direction stays null.
        String selectedDirection = groupDirection.getSelection().getActionCommand();
        SequenceDirection direction = null;
        if (selectedDirection.equals("PRESERVE")) {
            direction = SequenceDirection.locationDirection;
        } else if (selectedDirection.equals("MINUS")) {
            direction = SequenceDirection.minusStrand;
        } else if (selectedDirection.equals("PLUS")) {
            direction = SequenceDirection.plusStrand;
        }
        List<ScorableSeq> origMotifs = motifSelectionTable.getCoreModel().getCurrentlySelectedAndVisibleMotifs();
        List<ScorableSeq> selectedMotifs = new ArrayList<ScorableSeq>();

        // Promoters apply only to Gene sets with the box checked; the boundary settings are
        // fetched only if at least one motif is selected, otherwise null is passed on.
        boolean usePromoters = (usePromotersCheckBox.isEnabled() && usePromotersCheckBox.isSelected());
        final PromoterCalibrationPanel.PromoterBoundarySettings promoterSettings =
                usePromoters && !origMotifs.isEmpty() ? promSettingsPanel.getSettings() : null;

        for (ScorableSeq m : origMotifs) {
            // Each selected motif is replaced by its getCopy(), and it is this list that later
            // gets the background frequencies applied and is passed to the task.
            selectedMotifs.add(m.getCopy());
        }

        MotifUtilities.sortByName(selectedMotifs);
        // Background frequencies are read whether or not any motifs are selected, and always
        // passed to the task.
        double[] bgfreqs = bgPanel.getBackgroundFrequencies();
        boolean error = false;

        // Both checks below add to this message, so one dialog lists every missing parameter.
        String errMessage = "<html><b>Missing parameter(s):<ul>";

        if (locationSet == null) {
            error = true;
            errMessage += "<li>No <b>Location Set</b> selected.";
        }

        // A background Location Set is needed only when motifs are to be scored.
        if (!selectedMotifs.isEmpty() && bgPanel.getAnnotated() == null) {
            error = true;
            errMessage += "<li>No background <b>Location Set</b> selected.";
        }

        // On a missing parameter, shows an information dialog, re-enables the buttons and returns
        // before any file prompt.
        if (error) {
            JOptionPane optionPane = new JOptionPane();
            optionPane.setMessage(errMessage);
            optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(getRootPane(), "");
            dialog.setVisible(true);
            buttonsEnabled(true, true);
            return;
        }

        MotifLocationScoringSettings scoreSettings;
        // MaxScore is always included; p-value, w-score and cumulative columns are added per
        // checkbox. With no motifs selected, scoreSettings is null.
        if (!selectedMotifs.isEmpty()) {
            Set<MotifScoreType> scoreTypes = new HashSet<MotifScoreType>();
            scoreTypes.add(MotifScoreType.MaxScore);
            if (includePValCheckBox.isSelected()) {
                scoreTypes.add(MotifScoreType.PValue);
            }
            if (includeWScoreCheckBox.isSelected()) {
                scoreTypes.add(MotifScoreType.WScore);
            }
            if (includeCumulativeScoreCheckBox.isSelected()) {
                scoreTypes.add(MotifScoreType.Cumulative);
            }
            // The Markov order comes from bgPanel, which returns zero when that option is disabled
            // (that is, when p-values are off).
            scoreSettings = new MotifLocationScoringSettings(
                    scoreTypes, bgPanel.getAnnotated(), bgPanel.getMarkovOrderOrZeroIfDisabled(),
                    lengthCorrectPanel.isSelected(),
                    includeMotifHitLocationInformationCheckBox.isSelected(),
                    (Integer) this.numMotifsSpinner.getValue());
            // Applies the background frequencies to the copied motifs only, after the score
            // settings are built.
            MotifUtilities.applyBGFreqsAndUpdateLODwhereAppropriate(bgfreqs, selectedMotifs, false);
        } else {
            scoreSettings = null;
        }



        // The save dialog result goes through the suffix helper before the null check below.
        File destination = GuiUtilityMethods.promptUserForSaveFile(this);
        destination = utilities.FileAndStringUtilities.addSuffixIfNonePresent(destination, "txt");

        // Continues only with a chosen file and an allowed overwrite; otherwise the buttons are
        // re-enabled and nothing is exported.
        if (destination != null
                && GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)) {
            
            boolean includeGeneInfo = false;
            
            // Only Gene sets offer the extra feature-name, gene-name and description columns.
            if (locationSet.getLocationType() == LocationType.Gene){
                String[] options = {"Include", "Omit"};
                int choice = JOptionPane.showOptionDialog(this, 
                        "<html>Include extra columns for <i>FEATURE NAME</i>, <i>GENE NAME</i>, and <i>DESCRIPTION</i>?",
                        "Add gene-specific data?", 
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        options,
                        options[0]);
                // Option 0 is "Include"; closing the dialog returns JOptionPane.CLOSED_OPTION
                // (-1), which counts as Omit.
                includeGeneInfo = (choice == 0);
                
            }
            // Everything gathered above goes to the task in one call: the filters, the location
            // set, the data sets, the direction, the annotation and gene flags, the promoter
            // settings, the motifs, the score settings, the background frequencies and the
            // destination.
            DatabaseTask task = new ExportLocationsAndData(
                    this, overlapFilter, dataFilter, locationSet, dataSets, direction,
                    showAnnotation, includeGeneInfo, promoterSettings, selectedMotifs, scoreSettings, 
                    bgfreqs, destination);
            task.runTaskWithModalProgressDisplay();
            // After a successful run, the user may open the output folder, and the frame closes if
            // the global close-after-completion setting is on.
            if (task.wasSuccessful()) {
                GuiUtilityMethods.checkIfUserWantsToOpenDirectory(destination, this);
                if (settings.GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
                    GuiUtilityMethods.closeFrame(this);
                }
            }
            buttonsEnabled(true, true);
        } else {
            buttonsEnabled(true, true);
        }
    }

    /**
     * Sets the shared cancel and submit buttons separately, so submit can be off while cancel
     * stays usable.
     */
    private void buttonsEnabled(boolean enableSubmit, boolean enableCancel) {
        this.cancelButton.setEnabled(enableCancel);
        this.submitButton.setEnabled(enableSubmit);
    }
}
