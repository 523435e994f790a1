/*
 * Builds the anchor settings tab for the compact XY plot: an anchor point, a scan distance in bp,
 * and one of two anchor sources, either a Location Set or the matches of a Motif scanned over a
 * chosen region. The two radio buttons swap which source panel (lsPanel or mPanel) sits in
 * outerPanel, and each source has its own CombinedFilterChooser, opened in a modal frame from a
 * button. The constructor needs its steps in order: components first, then labels, listeners,
 * default settings and layout. Callers ask isMotifSelected and then call the matching getter,
 * which returns null if its source is not selected or its input is invalid, and appends "<li>"
 * error lines to a StringBuilder the caller passes in.
 */
package gui.menus.util.compactXYPlot.menu;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.AnchorPoint;
import annotations.enums.LocationType;
import annotations.enums.MotifScoreType;
import annotations.enums.MotifType;
import annotations.enums.Strand;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.interfaces.Annotated;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.ScorableSeq;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.interfaces.SelectionListener;
import gui.main.GUIController;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.filters.CombinedFilterChooser;
import gui.menus.components.motif.ScoringTypeMarkovAndBackgroundPanel;
import gui.menus.util.compactXYPlot.settings.CompactXyAnchorLocationSet;
import gui.menus.util.compactXYPlot.settings.CompactXyAnchorMotif;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

public class CompactXyAnchorTab extends JPanel {
    /**
     * Source of the Location Sets offered in both combos and of the Markov background defaults. It
     * is also the region substituted for the placeholder entry when a Motif scan covers the whole
     * set.
     */
    private final SequenceSet sequenceSet;

    private final GenericComboBox<AnchorPoint> anchorCombo;
    private final GenericComboBox<LocationSet> lsCombo;
    /**
     * Filters for the anchor Location Set (lsCombo); the Location Set anchor getter reads them.
     */
    private final CombinedFilterChooser filterChoosers;
    /**
     * Filters for the region scanned for Motif matches (lsToScanCombo); the Motif anchor getter
     * reads them.
     */
    private final CombinedFilterChooser filterLsToScanChoosers;
    /**
     * These labels are shown beside the filter buttons; updateFilterLabels rewrites them to say
     * "Apply" or "Adjust" depending on whether a filter is set.
     */
    private final JLabel fcLsLabel, fcMotifLabel;
    private final JSpinner spinFlankScanSize;
    private final JRadioButton rbMotifAnchor, rbLocationSetAnchor;

    private final GenericComboBox<Strand> strandCombo;
    private final GenericComboBox<LocationSet> lsToScanCombo;
    private final GenericComboBox<ScorableSeq> motifCombo;
    private final JCheckBox usePValueCheckbox;
    private final ScoringTypeMarkovAndBackgroundPanel markovPanel;
    private final JSpinner cutoffSpinner;

    private final JCheckBox cbAnchorMotifStrandRelative;
    private final JCheckBox cbAnchorLsStrandRelative;

    /**
     * Placeholder entry added to the end of the scan-region list. The Motif getter swaps it for
     * sequenceSet, and the filter button refuses to filter it.
     */
    private final LocationSet seqSetAsLocSet;
    /**
     * This glue must stay the last child of outerPanel, so updateAnchorTabs removes it and adds it
     * back after each panel swap.
     */
    private Component glue = Box.createVerticalGlue();

    private JPanel outerPanel;
    /**
     * Records which source panel is in outerPanel, so that repeated item events do not add the
     * same panel twice.
     */
    private JPanel currentPanel = null;
    private final JPanel mPanel, lsPanel;

    public CompactXyAnchorTab(SequenceSet sequenceSet) {
        this.sequenceSet = sequenceSet;
        this.cbAnchorMotifStrandRelative = new JCheckBox("Plot x-axis is relative to anchor strand");
        this.cbAnchorLsStrandRelative = new JCheckBox("Plot x-axis is relative to anchor strand");
        // One tooltip serves both strand-relative checkboxes; it is wrapped at 100 characters with
        // "<br>" breaks so the HTML tooltip stays narrow.
        String tt = "<html>If checked, the numbers on the x-axis indicate position relative to the strand (plus/minus) "
                + "on which each individual anchor <b>Location</b> lies (e.g. -100 means 100bp upstream of each anchor).  Otherwise, "
                + "the position is always relative to the plus-strand (e.g. -100 means 100bp to the left of the anchor)."
                + "  Generally speaking, the former is the more informative approach for anchors based on <b>Location</b>s such as "
                + "the 5' end of genes and the latter is more useful for <b>Location</b>s based on <b>Motif</b> matches.";
        this.cbAnchorMotifStrandRelative
                .setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(tt, 100, "<br>"));
        this.cbAnchorLsStrandRelative
                .setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(tt, 100, "<br>"));
        mPanel = GuiUtilityMethods
                .getBasicBoxLayoutPanel("Motif Anchor Configuration");
        lsPanel = GuiUtilityMethods
                .getBasicBoxLayoutPanel("Location Set Anchor Configuration");
        rbMotifAnchor = new JRadioButton("Use Motif matches as anchor Locations");
        rbLocationSetAnchor = new JRadioButton("Use Location Set for anchors");
        // The group makes the two buttons exclusive. A switch therefore fires item events on both
        // buttons, and the early returns in updateAnchorTabs absorb the second event.
        ButtonGroup group = new ButtonGroup();
        group.add(rbLocationSetAnchor);
        group.add(rbMotifAnchor);
        // Scan distance in bp: default 5000, range 10 to 50000, step 1. Integer steps keep the
        // value an Integer for getAnchorSpan.
        spinFlankScanSize = new JToolTippedSpinner(
                new SpinnerNumberModel(5000, 10, 50000, 1));
        filterChoosers = new CombinedFilterChooser();
        filterLsToScanChoosers = new CombinedFilterChooser();
        lsCombo = new GenericComboBox<LocationSet>(
                AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_ORDERED(sequenceSet));
        anchorCombo = new GenericComboBox<AnchorPoint>(AnchorPoint.getSortedList());
        outerPanel = new JPanel();
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.PAGE_AXIS));
        // Placeholder Location Set that stands for the whole Sequence Set. It is built from the
        // name text and sequenceSet alone and gets its own tooltip.
        this.seqSetAsLocSet = new LocationSet("---SCAN ENTIRE SEQUENCE SET---", "",
                LocationType.Other, null, sequenceSet);
        seqSetAsLocSet.setTooltipOverride(LocationSet.getLocSetAsSeqSetTooltip(sequenceSet));
        List<LocationSet> lsToScan = AnnoIndex.getInstance()
                .locationSet_GET_BY_SEQUENCESET_ORDERED(sequenceSet);
        lsToScan.add(seqSetAsLocSet);
        lsToScanCombo = new GenericComboBox<LocationSet>(lsToScan);
        markovPanel = new ScoringTypeMarkovAndBackgroundPanel(true);
        usePValueCheckbox = new JCheckBox("Use -log10 p-value");
        // Cutoff model with double bounds (-10 to 100, step 0.05), so the value the Motif getter
        // casts is a Double.
        cutoffSpinner = new JToolTippedSpinner(
                new SpinnerNumberModel(1.0, -10.0, 100.0, 0.05));
        motifCombo = new GenericComboBox<ScorableSeq>(
                MotifIndex.getInstance().getMotifsOrderedByName());
        strandCombo = new GenericComboBox<Strand>(Strand.getOrderedList(true));
        fcLsLabel = new JLabel();
        fcMotifLabel = new JLabel();
        // Labels must be filled only after both choosers exist, and before layout places them in
        // the filter rows.
        this.updateFilterLabels();
        initListeners();
        // initSettings runs after initListeners and before initLayout. Selecting
        // rbLocationSetAnchor fires updateAnchorTabs, which returns at once because currentPanel
        // is already lsPanel. Without that, lsPanel would be added to outerPanel ahead of the
        // settings and radio panels.
        initSettings();
        initLayout();
    }

    /**
     * Each chooser counts as filtered when it has a data filter or an overlap filter; the same
     * false argument is used in both checks. mFiltered describes the scan-region chooser used in
     * Motif mode.
     */
    private void updateFilterLabels() {
        boolean lsFiltered = (this.filterChoosers.getCurrentDataFilter(false) != null)
                || (this.filterChoosers.getCurrentOverlapFilter(false) != null);
        boolean mFiltered = (this.filterLsToScanChoosers
                .getCurrentDataFilter(false) != null)
                || (this.filterLsToScanChoosers.getCurrentOverlapFilter(false) != null);
        if (lsFiltered) {
            fcLsLabel.setText(" Adjust current filter(s) to the Location Set");
        } else {
            fcLsLabel.setText(" Apply filter(s) to the Location Set");
        }
        if (mFiltered) {
            fcMotifLabel.setText(
                    " Adjust current filter(s) to the Location Set to be scanned");
        } else {
            fcMotifLabel
                    .setText(" Apply filter(s) to the Location Set to be scanned");
        }
    }

    /**
     * Shows the panel for the selected radio button and removes the other one; removing a panel
     * that is absent does nothing. The glue is removed first and re-added last so it always stays
     * below the shown panel. Revalidate and repaint are needed because the children change after
     * the tab is on screen.
     */
    private void updateAnchorTabs() {
        if (this.rbMotifAnchor.isSelected()) {
            if (this.currentPanel == this.mPanel) {
                return;
            }
            outerPanel.remove(glue);
            outerPanel.remove(lsPanel);
            outerPanel.add(mPanel);
            outerPanel.add(glue);
            this.currentPanel = mPanel;
        } else {
            if (this.currentPanel == this.lsPanel) {
                return;
            }
            outerPanel.remove(glue);
            outerPanel.remove(mPanel);
            outerPanel.add(lsPanel);
            outerPanel.add(glue);
            this.currentPanel = lsPanel;
        }
        this.outerPanel.revalidate();
        this.outerPanel.repaint();
        this.revalidate();
    }

    private void initListeners() {
        // Each new combo selection goes to its chooser so the filter options match the chosen set,
        // and then the labels are refreshed.
        this.lsCombo.addListener(new SelectionListener<LocationSet>() {
            @Override
            public void newSelection(LocationSet object) {
                filterChoosers.newSelection(object);
                updateFilterLabels();
            }
        });

        this.lsToScanCombo.addListener(new SelectionListener<LocationSet>() {
            @Override
            public void newSelection(LocationSet object) {
                filterLsToScanChoosers.newSelection(object);
                updateFilterLabels();
            }
        });

        this.rbLocationSetAnchor.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                updateAnchorTabs();
            }
        });

        this.rbMotifAnchor.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                updateAnchorTabs();
            }
        });

        // Markov order controls matter only for p-value scoring, so they are enabled only while
        // this box is checked.
        this.usePValueCheckbox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                markovPanel.setMarkovEnabled(usePValueCheckbox.isSelected());
            }

        });
    }

    private void initSettings() {
        // Set before selecting the radio button, so the listener sees lsPanel as already shown
        // (see the constructor).
        this.currentPanel = this.lsPanel;
        this.rbLocationSetAnchor.setSelected(true);
        this.anchorCombo.setObjectAsSelected(AnchorPoint.Midpoint);
        // The Markov panel takes its background choices from this tab's Sequence Set.
        this.markovPanel.newSelection(sequenceSet);
        this.markovPanel.setMarkovEnabled(this.usePValueCheckbox.isSelected());
        this.motifCombo.setFirstObjectAsSelected();
        // By default a Motif scan covers the whole Sequence Set through the placeholder entry.
        this.lsToScanCombo.setObjectAsSelected(this.seqSetAsLocSet);
        this.lsCombo.setFirstObjectAsSelected();
        this.strandCombo.setObjectAsSelected(Strand.Both);
        // Defaults follow the tooltip: strand-relative positions for Location Set anchors,
        // plus-strand positions for Motif anchors.
        this.cbAnchorLsStrandRelative.setSelected(true);
        this.cbAnchorMotifStrandRelative.setSelected(false);
    }

    /**
     * Builds a row with an add button and a filter label. isMotif picks the combo, chooser and
     * label for the scan region; otherwise those of the anchor Location Set are used.
     */
    private JPanel getFilterPopupPanel(final boolean isMotif) {
        JPanel applyFiltersPanel = GuiUtilityMethods.getBasicLineAxisInternalBoxLayoutPanel(
                "Filter settings (optional)");
        JButton addButton = new JButton(StaticSettings.ICON_ADD);
        addButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                LocationSet currentSet = isMotif ?
                        lsToScanCombo.getCurrentSelectedObject() :
                        lsCombo.getCurrentSelectedObject();
                // An empty combo or the whole-Sequence-Set placeholder cannot be filtered, so the
                // user gets a message and no chooser opens.
                if (currentSet == null) {
                    JOptionPane.showMessageDialog(CompactXyAnchorTab.this,
                            "No Location Set available to filter");
                } else if (currentSet == seqSetAsLocSet) {
                    JOptionPane.showMessageDialog(CompactXyAnchorTab.this,
                            "Cannot filter full Sequence Set");
                } else {
                    // Local panel that shadows the field. The shared chooser is placed in it each
                    // time the button is pressed, with a close button below.
                    final JPanel outerPanel = new JPanel(new BorderLayout());
                    JPanel chooser = (isMotif) ? filterLsToScanChoosers : filterChoosers;
                    outerPanel.add(chooser, BorderLayout.CENTER);
                    JButton close = new JButton(StaticSettings.ICON_YES);
                    close.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent arg0) {
                            GuiUtilityMethods.closeFrame(outerPanel);
                        }
                    });
                    outerPanel.add(close, BorderLayout.SOUTH);
                    GUIController.getInstance().launchInModalFrame(outerPanel,
                            new Dimension(800, 800),
                            "Filter Chooser: " + currentSet.getName());
                    // Runs once launchInModalFrame returns, so the label reflects any filter the
                    // user just set.
                    updateFilterLabels();
                }
            }
        });
        applyFiltersPanel.add(addButton);
        // The label fields themselves go into the row, so later updateFilterLabels calls change
        // the text shown here.
        if (isMotif) {
            applyFiltersPanel.add(this.fcMotifLabel);
        } else {
            applyFiltersPanel.add(this.fcLsLabel);
        }
        applyFiltersPanel.add(Box.createHorizontalGlue());
        return applyFiltersPanel;
    }

    /**
     * outerPanel receives the settings panel, the radio panel, lsPanel and the glue, in that
     * order. mPanel is fully built here but joins outerPanel only when the Motif radio button is
     * selected.
     */
    private void initLayout() {
        setLayout(new BorderLayout());

        JPanel setPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Anchor settings");
        JPanel setComboPanel = GuiUtilityMethods.getInternalComboPanel(
                this.anchorCombo.getJComboBox(), "Select anchor point");
        setComboPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
                "<html>For each <b>Location</b> in the anchor set, this setting determines "
                        + "where the anchor point within that <b>Location</b> will lie.  (The scan "
                        + "proceeds outwards in either direction from this point.)", 100,
                "<br>"));
        setPanel.add(setComboPanel);
        setPanel.add(Box.createVerticalStrut(3));
        JPanel spinPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3,
                this.spinFlankScanSize, " Select distance to scan from anchor point (bp)");
        setPanel.add(spinPanel);

        JPanel rbPanel = GuiUtilityMethods
                .getBasicBoxLayoutPanel("Select Anchor source (will update panel below)");
        rbPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(this.rbLocationSetAnchor));
        rbPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(this.rbMotifAnchor));

        ////// LOCATION SET ANCHOR TAB
        JPanel lsComboPanel = GuiUtilityMethods.getComboPanelWithSearch(this.lsCombo,
                "Select anchor Location Set", true);
        this.lsPanel.add(lsComboPanel);

        JPanel cbLs = GuiUtilityMethods
                .leftAlignUsingBoxLayout(this.cbAnchorLsStrandRelative);
        cbLs.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Plot X-Axis",
                GuiUtilityMethods.INNER_TITLED_BORDER_COLOR));
        this.lsPanel.add(cbLs);

        // false selects the anchor Location Set chooser and label.
        this.lsPanel.add(getFilterPopupPanel(false));
        JPanel lsStrandPanel = GuiUtilityMethods.getInternalComboPanel(
                this.strandCombo.getJComboBox(), "Use Locations from which strand(s)?");
        this.lsPanel.add(lsStrandPanel);

        ////// MOTIF ANCHOR TAB

        JPanel motifComboPanel = GuiUtilityMethods.getComboPanelWithSearchSelectButton(
                this.motifCombo, "Select Motif", true);

        JPanel lsToScanComboPanel = GuiUtilityMethods.getComboPanelWithSearch(
                this.lsToScanCombo, "Select Locations to scan", true);

        JPanel cutoffSettings = GuiUtilityMethods
                .getBasicInternalBoxLayoutPanel("Motif Scoring Settings");

        JPanel lodCutoffPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3,
                this.cutoffSpinner, " Select score (or -log10 p-value) cutoff");
        lodCutoffPanel.setToolTipText(
                "<html>Only <b>Location</b>s with scores equal to or exceeding the cutoff will be retained "
                        + "in the final <b>Data Set</b>.");
        cutoffSettings.add(lodCutoffPanel);

        JPanel cbPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(this.usePValueCheckbox);
        cutoffSettings.add(cbPanel);
        cutoffSettings.add(this.markovPanel);
        this.usePValueCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
                "<html>By default, <b>Motif</b> matches are scored using either LOD score (PSFM) "
                        + "or affinity score (PSAM).  If this box is checked and the <b>Motif</b> is a "
                        + "PSFM, the -log10 p-value is used instead.", 100, "<br>"));

        JPanel cbM = GuiUtilityMethods
                .leftAlignUsingBoxLayout(this.cbAnchorMotifStrandRelative);
        cbM.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Plot X-Axis",
                GuiUtilityMethods.INNER_TITLED_BORDER_COLOR));

        // A large maximum size lets BoxLayout stretch these panels to the available width instead
        // of keeping their preferred size.
        Dimension d = new Dimension(2000, 2000);
        motifComboPanel.setMaximumSize(d);
        lsToScanComboPanel.setMaximumSize(d);
        cutoffSettings.setMaximumSize(d);

        mPanel.add(motifComboPanel);
        mPanel.add(lsToScanComboPanel);
        // true selects the scan-region chooser and label.
        mPanel.add(getFilterPopupPanel(true));
        mPanel.add(cutoffSettings);
        mPanel.add(cbM);

        this.outerPanel.add(setPanel);
        this.outerPanel.add(rbPanel);
        this.outerPanel.add(lsPanel);

        this.outerPanel.add(glue);
        this.add(this.outerPanel, BorderLayout.CENTER);
        // Matches what is now in outerPanel, keeping updateAnchorTabs in step with the layout.
        this.currentPanel = lsPanel;
    }

    /**
     * The spinner model was built with int values, so this cast to Integer holds.
     */
    public int getAnchorSpan() {
        return (Integer) this.spinFlankScanSize.getValue();
    }

    public boolean isMotifSelected() {
        return this.rbMotifAnchor.isSelected();
    }

    /**
     * Returns null without any message when the Motif source is not selected. Otherwise it checks
     * the Motif, scan region and background, and appends a message for each one that is missing.
     * All three checks run before returning, so the user sees every problem at once.
     */
    public CompactXyAnchorMotif getMotifSettingsOrNullIfNotSelectedOrValid(
            StringBuilder errMessages) {
        if (!this.rbMotifAnchor.isSelected()) {
            return null;
        }
        ScorableSeq motif = this.motifCombo.getCurrentSelectedObject();
        Annotated regionToScan = this.lsToScanCombo.getCurrentSelectedObject();
        // The placeholder is replaced by the real Sequence Set before it goes into the settings.
        if (regionToScan == this.seqSetAsLocSet) {
            regionToScan = this.sequenceSet;
        }
        DataFilter dataFilter = this.filterLsToScanChoosers
                .getCurrentDataFilter(true);
        OverlapFilter overlapFilter = this.filterLsToScanChoosers
                .getCurrentOverlapFilter(true);
        double cutoff = (Double) this.cutoffSpinner.getValue();
        // P-value scoring applies only to a non-null Motif that is not an AffinityMotif. For
        // example, an AffinityMotif with the box checked still gets MaxScore.
        boolean isPValue = (motif != null
                && motif.getMotifType() != MotifType.AffinityMotif)
                ? usePValueCheckbox.isSelected()
                : false;

        Set<MotifScoreType> types = new HashSet<MotifScoreType>();
        if (isPValue) {
            types.add(MotifScoreType.PValue);
        } else {
            types.add(MotifScoreType.MaxScore);
        }

        Annotated bg = this.markovPanel.getAnnotated();
        // When p-value scoring is off this is zero, so the score settings do not depend on a stale
        // order value.
        int order = this.markovPanel.getMarkovOrderOrZeroIfDisabled();

        boolean error = false;
        if (motif == null) {
            error = true;
            errMessages.append("<li>No anchor Motif selected");
        }
        if (regionToScan == null) {
            error = true;
            errMessages.append("<li>No anchor Motif scan region selected");
        }
        if (bg == null) {
            error = true;
            errMessages.append("<li>No anchor Motif background frequency source selected");
        }
        if (error) {
            return null;
        }

        MotifLocationScoringSettings scoringSettings = new MotifLocationScoringSettings(
                types, bg, order, false);

        return new CompactXyAnchorMotif(anchorCombo.getCurrentSelectedObject(),
                this.cbAnchorMotifStrandRelative.isSelected(), motif, scoringSettings,
                cutoff, regionToScan, overlapFilter, dataFilter);
    }

    /**
     * Returns null without any message when the Location Set source is not selected. It appends a
     * message and returns null when no anchor set is chosen. The anchor point and the strand are
     * passed on without checks.
     */
    public CompactXyAnchorLocationSet getLocationSetSettingsOrNullIfNotSelectedOrValidStringBuilder(
            StringBuilder errMessages) {
        if (!this.rbLocationSetAnchor.isSelected()) {
            return null;
        }
        LocationSet locationSet = this.lsCombo.getCurrentSelectedObject();
        DataFilter dataFilter = this.filterChoosers.getCurrentDataFilter(true);
        OverlapFilter overlapFilter = this.filterChoosers.getCurrentOverlapFilter(true);

        boolean error = false;
        if (locationSet == null) {
            error = true;
            errMessages.append("<li>No anchor Location Set selected");
        }
        if (error) {
            return null;
        }

        return new CompactXyAnchorLocationSet(anchorCombo.getCurrentSelectedObject(),
                this.cbAnchorLsStrandRelative.isSelected(), locationSet,
                this.strandCombo.getCurrentSelectedObject(), overlapFilter, dataFilter);
    }
}
