/*
 * Builds a three-tab Swing editor for one CompactXySettingsMotif entry: a Style tab (line stroke,
 * y-axis, strand relationship to the anchor, data merge, missing-data handling), a Motif Scoring
 * Settings tab (p-value use, Markov background, minimum score, smoothing flank) and a Color tab
 * with an opacity slider. The constructor creates the widgets, then wires their listeners, loads
 * the entry's values into them and lays them out, in that order. Each private updateX method
 * copies one widget's value either into this tab's entry or, for an Apply to All button, into
 * every entry of the shared allSettings list, and then calls the matching method on the chooser.
 * The protected updateXToMatchSetting methods go the other way and reload widgets from the entry.
 * getCurrentSettingsConfig builds a new entry from the widgets without writing to any entry.
 */
package gui.menus.util.compactXYPlot.choosers;

import annotations.enums.DataMergeOperation;
import annotations.enums.MotifScoreType;
import annotations.enums.MotifType;
import annotations.enums.StrandRelationship;
import annotations.interfaces.Annotated;
import annotations.motifs.MotifLocationScoringSettings;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.motif.ScoringTypeMarkovAndBackgroundPanel;
import gui.menus.util.compactXYPlot.settings.CompactXyLineConfig;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsMotif;
import gui.newplot.tables.components.StrokeComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import utilities.gui.GuiUtilityMethods;

/**
 * The panel with multiple tabs that allows changes to any of the CompactXYLine
 * settings (style, color, y-axis, merge approach, missing value handling).
 * Also defines how these settings are updated globally, or in the current tab
 * only.
 *
 */
public class CompactXySettingsMotifChooserTab extends JTabbedPane {
    
    private final JColorChooser colorChooser;
    private final JSlider opacitySlider;
    private final StrokeComboBox comboLineStyle;
    private final GenericComboBox<CompactXyRangeAxis> comboAxis;
    private final GenericComboBox<StrandRelationship> comboStrandRelationshipToAnchor;
    private final GenericComboBox<DataMergeOperation> comboMerge;
    private final ButtonGroup rbGroup;
    private final JRadioButton rbIgnoreMissing, rbValueForMissing;
    private final JToolTippedSpinner spinMinimumValue;
    private final JToolTippedSpinner spinMissingValue;
    private final JToolTippedSpinner spinSmoothFlankSize;
    private final ScoringTypeMarkovAndBackgroundPanel markovPanel;
    private final JCheckBox usePValueCheckbox;
    /**
     * The single entry this tab edits; every method that does not apply to all reads or writes
     * only this object.
     */
    private final CompactXySettingsMotif settings;
    /**
     * Set by every call to updateColor, whether or not updateAll is true, and read through
     * wasColorAllSelected.
     */
    private boolean wasColorAllSubmitted = false;
    private final CompactXySettingsMotifChooser chooser;
    /**
     * Receives fireTableDataChanged after an apply-to-all of merge operation, stroke or color; the
     * other apply-to-all paths do not fire it.
     */
    private final AbstractTableModel tableForApplyAllUpdate;
    /**
     * Every entry an Apply to All button writes to; this tab's own entry is normally one of them,
     * but nothing here checks that.
     */
    private List<CompactXySettingsMotif> allSettings;
    
    public CompactXySettingsMotifChooserTab(CompactXySettingsMotifChooser chooser,
            AbstractTableModel tableForApplyAllUpdate,
            CompactXySettingsMotif settings, 
            List<CompactXySettingsMotif> allSettings,
            List<CompactXyRangeAxis> axes) {
        this.chooser = chooser;
        this.tableForApplyAllUpdate = tableForApplyAllUpdate;
        this.settings = settings;
        this.allSettings = allSettings;
        
        this.markovPanel = new ScoringTypeMarkovAndBackgroundPanel(true, false);
        this.comboAxis = new GenericComboBox<CompactXyRangeAxis>(axes);
        // Only these three StrandRelationship values are offered, so the combo can select no other
        // value even if the enum has more.
        List<StrandRelationship> legalStrandRelationships = new ArrayList<StrandRelationship>();
        legalStrandRelationships.add(StrandRelationship.EitherStrand);
        legalStrandRelationships.add(StrandRelationship.SameStrand);
        legalStrandRelationships.add(StrandRelationship.OppositeStrand);
        this.comboStrandRelationshipToAnchor = new GenericComboBox<StrandRelationship>(legalStrandRelationships);
        this.rbIgnoreMissing = new JRadioButton("Ignore Locations with no data");
        this.rbValueForMissing = new JRadioButton("Substitute value for missing data: ");
        this.rbGroup = new ButtonGroup();
        rbGroup.add(this.rbIgnoreMissing);
        rbGroup.add(this.rbValueForMissing);
        
        // The maximum is 0, so a minimum motif score can be zero or negative but never positive;
        // the range is -10000 to 0 in steps of 1.
        this.spinMinimumValue = new JToolTippedSpinner(new SpinnerNumberModel(0,-10000,0,1));
        // Holds whole numbers only; a fractional value for missing data is truncated when loaded,
        // and the value read back is always an integer.
        this.spinMissingValue = new JToolTippedSpinner(new SpinnerNumberModel(0,-10000,10000,1));
        // Flank size in base pairs, limited to 0 through 250.
        this.spinSmoothFlankSize = new JToolTippedSpinner(new SpinnerNumberModel(0,0,250,1));
        
        this.usePValueCheckbox = new JCheckBox("Use -log10 p-value");
        
        this.colorChooser = new JColorChooser();
        // Maps the stored alpha (0 to 255) onto a 0 to 100 percent scale, e.g. alpha 128 gives 128
        // / 2.55 = 50.2, which rounds to 50.
        this.opacitySlider = new JSlider(0, 100, (int)Math.round(((double)settings.getLineConfig().getLineColor().getAlpha()) / 2.55));
        this.opacitySlider.setMajorTickSpacing(10);
        this.opacitySlider.setMinorTickSpacing(1);
        this.opacitySlider.setPaintTicks(true);
        this.opacitySlider.setPaintLabels(true);
        // The stroke combo is given the line color so its previews are drawn in that color; the
        // listeners below keep that color in step with the chooser and the slider.
        comboLineStyle = new StrokeComboBox(settings.getLineConfig().getLineColor());
        comboMerge = new GenericComboBox<DataMergeOperation>(DataMergeOperation.getOrderedList());
        
        // Listeners are registered before initSettings, so the programmatic selections made there
        // already fire them, e.g. selecting a radio button sets the missing-value spinner's
        // enabled state.
        initListeners();
        initSettings();
        initLayout();
    }
    
    private void initListeners() { 
        // Markov background controls are enabled only while p-value scoring is ticked.
        usePValueCheckbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                markovPanel.setMarkovEnabled(usePValueCheckbox.isSelected());
            }
        });
        
        // Both color and opacity changes feed the combined color into the stroke previews, so the
        // previews always show the color that updateColor would store.
        colorChooser.getSelectionModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                comboLineStyle.setLineColor(CompactXySettingsMotifChooserTab.this.getCurrentColor());
            }
        });
        
        opacitySlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                comboLineStyle.setLineColor(CompactXySettingsMotifChooserTab.this.getCurrentColor());
            }
        });
        
        // A ButtonGroup change fires item events on both radio buttons, and both handlers derive
        // the enabled state from rbValueForMissing alone, so either event leaves the spinner
        // enabled only when a substitute value is chosen.
        rbValueForMissing.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                spinMissingValue.setEnabled(rbValueForMissing.isSelected());
            }
        });
        
        rbIgnoreMissing.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                spinMissingValue.setEnabled(rbValueForMissing.isSelected());
            }
        });
    }
    
    private void initSettings() {
        comboLineStyle.setCurrentStroke(settings.getLineConfig().getLineStroke());
        comboAxis.setObjectAsSelected(settings.getLineConfig().getRangeAxis());
        colorChooser.setColor(settings.getLineConfig().getLineColor());
        comboStrandRelationshipToAnchor.setObjectAsSelected(settings.getStrandRelationship());
        
        // NaN marks the ignore-missing choice; any other value is a substitute that is shown in
        // the spinner.
        if (Double.isNaN(settings.getValueForMissing())) {
            rbIgnoreMissing.setSelected(true);
            spinMissingValue.setEnabled(false);
        } else {
            // intValue truncates toward zero, e.g. a stored -2.7 is shown as -2.
            int val = Double.valueOf(settings.getValueForMissing()).intValue();
            spinMissingValue.setValue(val);
            spinMissingValue.setEnabled(true);
            rbValueForMissing.setSelected(true);
        }
        
        spinMinimumValue.setValue(settings.getMinimumAllowedScore());
        spinSmoothFlankSize.setValue(settings.getSmoothFlankSize());
        
        comboMerge.setObjectAsSelected(settings.getDataMergeOperation());
        
        // The checkbox starts ticked only when getScoreTypeIfSingle returns PValue.
        usePValueCheckbox.setSelected(settings.getMotifScoringSettings().getScoreTypeIfSingle() == MotifScoreType.PValue);
        this.markovPanel.setMarkovOrder(settings.getMotifScoringSettings().getMarkovOrder());
        this.markovPanel.selectIfAvailable(settings.getMotifScoringSettings().getBgSource());
        // Runs after the checkbox is set, so the Markov controls start enabled only while the
        // checkbox is ticked.
        this.markovPanel.setMarkovEnabled(usePValueCheckbox.isSelected());
    }
    
    /**
     * Each call makes a new button with an 8 point font and a tooltip wrapped at 100 characters
     * with HTML line breaks; callers attach their own action and may replace the tooltip.
     */
    private JButton getApplyToAllButton() {
        JButton b = new JButton("Apply to All");
        b.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Press the" +
                                " button to apply this setting to all elements in the table.",
                                                        100, "<br>"));
        b.setFont(b.getFont().deriveFont(8F));
        return b;
    }
    
    private void initLayout() {
        // LINE STYLE
        JPanel lsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select line style");
        // Every Apply to All button calls its update method with updateAll true, which writes the
        // current widget value into all entries.
        JButton lsButton = getApplyToAllButton();
        lsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateStroke(true);
            }
        });
        
        comboLineStyle.setBorder(new EmptyBorder(0,20,0,20));
        lsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(lsButton));
        lsPanel.add(Box.createVerticalStrut(2));
        lsPanel.add(comboLineStyle);
        
        // SET SCORING/BACKGROUND
        JButton pvalButton = getApplyToAllButton();
        pvalButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateUsePvalue(true);
            }
        });
        // Replaces the generic tooltip set by getApplyToAllButton.
        pvalButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>" +
        		"If '<i>use p-value</i>' is selected, this option is only" +
                        " applied to PSFM <b>Motif</b>s.", 100, "<br>"));
        JButton bgButton = getApplyToAllButton();
        bgButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateMarkovBackground(true);
            }
        });
        JPanel setPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Motif scoring/background");
        setPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(pvalButton, usePValueCheckbox));
        JPanel bgButtonPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(bgButton);
        bgButtonPanel.setBorder(new EmptyBorder(0,0,4,0));
        // Inserted at index 0 so the background Apply to All button sits above the Markov controls
        // inside that panel.
        markovPanel.add(bgButtonPanel, 0);
        setPanel.add(markovPanel);
        setPanel.add(Box.createVerticalGlue());
        usePValueCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>" +
        		"If selected, <b>Motif</b> matches are interpreted as -log10" +
                        " p-values.  Otherwise, the <b>Motif</b> score (LOD for PSFM and" +
                        " Affinity for PSAM) is used.", 100, "<br>"));

        // MINIMUM MOTIF SCORE
        JPanel mmPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Set minimum Motif score");
        JButton mmButton = getApplyToAllButton();
        mmButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateMinimumMotifScore(true);
            }
        });
        // The same tooltip is set on both the panel and the spinner row, so it appears wherever
        // the pointer rests in this section.
        String tt = GuiUtilityMethods.wrapTextWithNewLine("<html>All scores below" +
        		    " the entered score value will be set at that value.  This option" +
        		    " is provided so that a single LOD result of -infinity doesn't" +
        		    " poison the overall mean.  Note that this setting will not" +
        		    " influence p-value scoring since the -log10 p-value cannot be" +
        		    " below zero.", 100, "<br>");
        mmPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(mmButton));
        mmPanel.add(Box.createVerticalStrut(2));
        JPanel mmSpinPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3,
                        spinMinimumValue, " Minimum motif score <-- see tooltip");
        mmSpinPanel.setToolTipText(tt);
        mmPanel.setToolTipText(tt);
        mmPanel.add(mmSpinPanel);
        
        // SCAN FLANK SMOOTH SIZE
        JPanel sfPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Smoothing Flank Size");
        JButton sfButton = getApplyToAllButton();
        sfButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateSmoothFlankSize(true);
            }
        });
        String ttMM = GuiUtilityMethods.wrapTextWithNewLine("<html>Foe each" +
        		" coordinate relative to each anchor <b>Location</b>, the <b>" +
        		"Motif</b> score is determined as the max between the plus- " +
        		"and minus-strand scores.  However, if the spacing relative to" +
        		" the anchor <b>Location</b> is not completely rigid, it can" +
        		" be useful to \"smooth\" the results a bit by reporting the " +
        		"highest score within a window <i>around</i> that coordinate. " +
        		" For example, if the scan flank smooth size were 2bp, the " +
        		"score at 100bp from the anchor point would be the highest of" +
        		" the scores from 98bp to 102bp from the anchor point.", 
                100, "<br>");
        sfPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(sfButton));
        sfPanel.add(Box.createVerticalStrut(2));
        JPanel sfScanPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3,
                spinSmoothFlankSize, " Scan flank smooth size (bp) <-- see tooltip");
        sfScanPanel.setToolTipText(ttMM);
        sfPanel.setToolTipText(ttMM);
        sfPanel.add(sfScanPanel);
        
        // MERGE
        JPanel mPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Data Merge Approach");
        JButton mButton = getApplyToAllButton();
        mButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateDataMergeOperation(true);
            }
        });
        JPanel mComboPanel = GuiUtilityMethods.getComboPanel(comboMerge.getJComboBox());
        mPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(mButton));
        mPanel.add(Box.createVerticalStrut(2));
        mPanel.add(mComboPanel);
        
        // HOW TO HANDLE MISSING DATA
        JPanel vPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("How to handle" +
                " missing data (occurs with non-ACGT sequence)?");
        JButton vButton = getApplyToAllButton();
        vButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateMissingValue(true);
            }
        });
        JPanel vIgnore = GuiUtilityMethods.leftAlignUsingBoxLayout(rbIgnoreMissing);
        JPanel vValue = GuiUtilityMethods.leftAlignUsingBoxLayout(rbValueForMissing,
                        spinMissingValue);
        vPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(vButton));
        vPanel.add(Box.createVerticalStrut(2));
        vPanel.add(vIgnore);
        vPanel.add(vValue);
        
        // Y-AXIS
        JPanel yPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Y-Axis");
        JButton yButton = getApplyToAllButton();
        yButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateAxis(true);
            }
        });
        JPanel yComboPanel = GuiUtilityMethods.getComboPanel(comboAxis.getJComboBox());
        yPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(yButton));
        yPanel.add(Box.createVerticalStrut(2));
        yPanel.add(yComboPanel);
        
        // STRAND RELATIONSHIP
        JPanel srPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Strand Relationship relative to Anchor");
        srPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>" +
        		"For each <b>Location</b> in the anchor set, this setting" +
        		" determines whether the '<i>same</i>' strand, the '" +
        		"<i>opposite</i>' strand, or both strands ('<i>either</i>'" +
        		") should be scanned for <b>Motif</b> matches.  If both " +
        		"strands are scanned, the highest score between the two " +
        		"is used.", 100, "<br>"));
        JButton srButton = getApplyToAllButton();
        srButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateStrandRelationship(true);
            }
        });
        JPanel srComboPanel = GuiUtilityMethods.getComboPanel(comboStrandRelationshipToAnchor.getJComboBox());
        srPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(srButton));
        srPanel.add(Box.createVerticalStrut(2));
        srPanel.add(srComboPanel);
        
        // PUT EVERYTHING TOGETHER
        JPanel tab1panel = GuiUtilityMethods.getBasicBoxLayoutPanel();
        tab1panel.add(lsPanel);
        tab1panel.add(yPanel);
        tab1panel.add(srPanel);
        tab1panel.add(mPanel);
        tab1panel.add(vPanel);
        GuiUtilityMethods.addGreedySpacer(tab1panel);

        // Motif Scoring Settings tab contents: scoring and background, minimum score, smoothing
        // flank.
        JPanel tab2panel = GuiUtilityMethods.getBasicBoxLayoutPanel();
        tab2panel.add(setPanel);
        tab2panel.add(mmPanel);
        tab2panel.add(sfPanel);
        GuiUtilityMethods.addGreedySpacer(tab2panel);
        
        // COLOR TAB
        JPanel tab1 = new JPanel(new BorderLayout());
        tab1.add(tab1panel, BorderLayout.CENTER);
        JPanel tab2 = new JPanel(new BorderLayout());
        tab2.add(tab2panel, BorderLayout.CENTER);
        JButton cButton = getApplyToAllButton();
        cButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateColor(true);
            }
        });
        // Color tab layout: Apply to All button at the top, color chooser in the center, opacity
        // slider at the bottom.
        JPanel tab3 = new JPanel(new BorderLayout());
        JPanel opacityPanel = new JPanel(new BorderLayout());
        opacityPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Choose opacity (%)"));
        opacityPanel.add(opacitySlider, BorderLayout.CENTER);
        JPanel cButtonPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(cButton);
        cButtonPanel.setBorder(new EmptyBorder(1,2,4,0));
        tab3.add(cButtonPanel, BorderLayout.NORTH);
        tab3.add(colorChooser, BorderLayout.CENTER);
        tab3.add(opacityPanel, BorderLayout.SOUTH);
        
        // Add tabs
        this.addTab("Style", tab1);
        this.addTab("Motif Scoring Settings", tab2);
        this.addTab("Color", tab3);
        
        // Each tab body is drawn one shade darker than its default background.
        tab1.setBackground(tab1.getBackground().darker());
        tab2.setBackground(tab2.getBackground().darker());
        tab3.setBackground(tab3.getBackground().darker());
        // Client property that asks look-and-feels reading it not to draw close buttons on these
        // tabs.
        tab1.putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.FALSE);
        tab2.putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.FALSE);
        tab3.putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.FALSE);
    }
    
    /**
     * Combines the chooser's color with the slider percent mapped back to 0 to 255, e.g. 50
     * percent gives 50 * 2.55 = 127.5, which rounds to an alpha of 128.
     */
    private Color getCurrentColor() {
        return GuiUtilityMethods.changeOpacity(colorChooser.getColor(), 
                (int)Math.round(opacitySlider.getValue() * 2.55));
    }
    
// INDIVIDUAL SETTING UPDATE METHODS
    private void updateDataMergeOperation(boolean updateAll) {
        DataMergeOperation dmo = comboMerge.getCurrentSelectedObject();
        if (updateAll) {
            for (CompactXySettingsMotif settings : allSettings) {
                settings.setDataMergeOperation(dmo);
            }
            // Sent only after the whole list has been updated, so the table redraws once.
            tableForApplyAllUpdate.fireTableDataChanged();
            this.chooser.updateDataMergeOperationToMatchSetting();
        } else {
            this.settings.setDataMergeOperation(dmo);
        }
    }
    
    private void updateStroke(boolean updateAll) {
        Stroke newStroke = comboLineStyle.getCurrentStroke();
        if (updateAll) {
            for (CompactXySettingsMotif settings : allSettings) {
                settings.getLineConfig().setLineStroke(newStroke);
            }
            tableForApplyAllUpdate.fireTableDataChanged();
            this.chooser.updateStrokeToMatchSetting();
        } else {
            this.settings.getLineConfig().setLineStroke(newStroke);
        }
    }
    
    private void updateColor(boolean updateAll) {
        // Set before the updateAll branch, so a call that updates only this entry also sets the
        // flag.
        this.wasColorAllSubmitted = true;
        // The stored color carries the slider's opacity, not only the chooser's color.
        Color c = getCurrentColor();
        if (updateAll) {
            for (CompactXySettingsMotif settings : allSettings) {
                settings.getLineConfig().setLineColor(c);
            }
            tableForApplyAllUpdate.fireTableDataChanged();
            this.chooser.updateColorToMatchSetting();
        } else {
            this.settings.getLineConfig().setLineColor(c);
        }
    }
    
    private void updateAxis(boolean updateAll) {
        CompactXyRangeAxis axis = comboAxis.getCurrentSelectedObject();
        if (updateAll) {
            for (CompactXySettingsMotif settings : allSettings) {
                settings.getLineConfig().setRangeAxis(axis);
            }
            // Unlike merge, stroke and color, this apply-to-all path sends no table event.
            this.chooser.updateAxisToMatchSetting();
        } else {
            this.settings.getLineConfig().setRangeAxis(axis);
        }
    }
    
    private void updateStrandRelationship(boolean updateAll) {
        StrandRelationship sr = comboStrandRelationshipToAnchor.getCurrentSelectedObject();
        if (updateAll) {
            for (CompactXySettingsMotif settings : allSettings) {
                settings.setStrandRelationship(sr);
            }
            this.chooser.updateStrandRelationshipToMatchSetting();
        } else {
            this.settings.setStrandRelationship(sr);
        }
    }
    
    private void updateMissingValue(boolean updateAll) {
        // The spinner value unboxes from Integer and widens to double, e.g. 5 becomes 5.0;
        // choosing ignore stores NaN instead, matching the check in initSettings.
        double missingValue = rbIgnoreMissing.isSelected() ? 
                        Double.NaN : (double) (int) (Integer)spinMissingValue.getValue();
        if (updateAll) {
            for (CompactXySettingsMotif settings : allSettings) {
                settings.setValueForMissing(missingValue);
            }
            this.chooser.updateMissingValueToMatchSetting();
        } else {
            this.settings.setValueForMissing(missingValue);
        }
    }
    
    private void updateSmoothFlankSize(boolean updateAll) {
        // The cast holds because the spinner model was built from int values, so its value is an
        // Integer.
        int flankSize = (Integer)spinSmoothFlankSize.getValue();
        if (updateAll) {
            for (CompactXySettingsMotif settings : allSettings) {
                settings.setSmoothFlankSize(flankSize);
            }
            this.chooser.updateSmoothFlankSizeToMatchSetting();
        } else {
            this.settings.setSmoothFlankSize(flankSize);
        }
    }
    
    private void updateMinimumMotifScore(boolean updateAll) {
        int minScore = (Integer) spinMinimumValue.getValue();
        if (updateAll) {
            for (CompactXySettingsMotif settings : allSettings) {
                settings.setMinimumAllowedScore(minScore);
            }
            this.chooser.updateMinimumMotifScoreToMatchSetting();
        } else {
            this.settings.setMinimumAllowedScore(minScore);
        }
    }
    
    /**
     * Clears the set returned by getScoreTypes and adds one type, so the choice depends on both
     * the checkbox and this entry's motif.
     */
    private void updateToCurrentScoreType(CompactXySettingsMotif settings) {
        Set<MotifScoreType> types = settings.getMotifScoringSettings().getScoreTypes();
        types.clear();
        // p-value scoring is only chosen for FrequencyMotif motifs; e.g. with the box ticked, a
        // motif of any other type still gets MaxScore, which is why an apply-to-all can give
        // entries different types.
        if (usePValueCheckbox.isSelected() && settings.getMotif().getMotifType() == MotifType.FrequencyMotif) {
            types.add(MotifScoreType.PValue);
        } else {
            types.add(MotifScoreType.MaxScore);
        }
    }
    
    /**
     * With updateAll, each entry is checked against its own motif type rather than copying one
     * score type to all.
     */
    private void updateUsePvalue(boolean updateAll) {
        if (updateAll) {
            for (CompactXySettingsMotif settings : allSettings) {
                updateToCurrentScoreType(settings);
            }
            this.chooser.updateUsePvalueToMatchSetting();
        } else {
            updateToCurrentScoreType(this.settings);
        }
    }
    
    private void updateMarkovBackground(boolean updateAll) {
        // The same background source and order are written to each target entry.
        Annotated bg = markovPanel.getAnnotated();
        // The order comes from getMarkovOrderOrZeroIfDisabled, so it depends on whether the Markov
        // controls are enabled at the time of the call.
        int order = markovPanel.getMarkovOrderOrZeroIfDisabled();
        if (updateAll) {
            for (CompactXySettingsMotif settings : allSettings) {
                settings.getMotifScoringSettings().setBgSource(bg);
                settings.getMotifScoringSettings().setMarkovOrder(order);
            }
            this.chooser.updateMarkovBackgroundToMatchSetting();
        } else {
            this.settings.getMotifScoringSettings().setBgSource(bg);
            this.settings.getMotifScoringSettings().setMarkovOrder(order);
        }
    }
    
// UPDATE COMPONENTS TO MATCH SETTINGS
    protected void updateDataMergeOperationToMatchSetting() {
        comboMerge.setObjectAsSelected(settings.getDataMergeOperation());
    }
    
    protected void updateStrokeToMatchSetting() {
        comboLineStyle.setCurrentStroke(settings.getLineConfig().getLineStroke());
    }
    
    /**
     * Only the chooser's color is reloaded; the opacity slider keeps its current position, so
     * getCurrentColor may still apply a different alpha.
     */
    protected void updateColorToMatchSetting() {
        colorChooser.setColor(settings.getLineConfig().getLineColor());
    }
    
    protected void updateAxisToMatchSetting() {
        comboAxis.setObjectAsSelected(settings.getLineConfig().getRangeAxis());
    }
    
    protected void updateStrandRelationshipToMatchSetting() {
        comboStrandRelationshipToAnchor.setObjectAsSelected(settings.getStrandRelationship());
    }
    
    /**
     * Mirrors the missing-value logic of initSettings: NaN selects ignore and disables the
     * spinner, any other value is truncated to an int and shown with the spinner enabled.
     */
    protected void updateMissingValueToMatchSetting() {
        if (Double.isNaN(settings.getValueForMissing())) {
            rbIgnoreMissing.setSelected(true);
            spinMissingValue.setEnabled(false);
        } else {
            int val = Double.valueOf(settings.getValueForMissing()).intValue();
            spinMissingValue.setValue(val);
            spinMissingValue.setEnabled(true);
            rbValueForMissing.setSelected(true);
        }
    }
    
    protected void updateSmoothFlankSizeToMatchSetting() {
        spinSmoothFlankSize.setValue(settings.getSmoothFlankSize());
    }
    
    protected void updateMinimumMotifScoreToMatchSetting() {
        spinMinimumValue.setValue(settings.getMinimumAllowedScore());
    }
    
    /**
     * Reads isDoPValue, while initSettings compares getScoreTypeIfSingle against PValue. The
     * checkbox listener then updates the Markov controls' enabled state whenever the selection
     * changes.
     */
    protected void updateUsePvalueToMatchSetting() {
        usePValueCheckbox.setSelected(settings.getMotifScoringSettings().isDoPValue());
    }
    
    /**
     * Unlike initSettings, which calls selectIfAvailable, this path hands the background source to
     * the panel's setBackground.
     */
    protected void updateMarkovBackgroundToMatchSetting() {
        int order = settings.getMotifScoringSettings().getMarkovOrder();
        Annotated bg = settings.getMotifScoringSettings().getBgSource();
        markovPanel.setMarkovOrder(order);
        markovPanel.setBackground(bg);
    }
    
    public CompactXySettingsMotif getSettings() {
        return this.settings;
    }
    
    /**
     * True once updateColor has run on this tab by any path, including a single-entry update.
     */
    public boolean wasColorAllSelected() {
        return this.wasColorAllSubmitted;
    }
    
    /**
     * Builds a new entry from the widgets alone; this tab's entry is only read for its motif,
     * which the new entry shares.
     */
    protected CompactXySettingsMotif getCurrentSettingsConfig() {
        // Same NaN-or-integer rule as updateMissingValue.
        double missingValue = rbIgnoreMissing.isSelected() ? 
                        Double.NaN : (double) (int) (Integer)spinMissingValue.getValue();
        Annotated bg = markovPanel.getAnnotated();
        int order = markovPanel.getMarkovOrderOrZeroIfDisabled();
        // As in updateToCurrentScoreType, p-value scoring is only used for FrequencyMotif motifs.
        MotifScoreType type = usePValueCheckbox.isSelected()
                        && settings.getMotif().getMotifType() == MotifType.FrequencyMotif ? 
                        MotifScoreType.PValue : MotifScoreType.MaxScore;
        // The scoring settings are built from the same background source and order that
        // updateMarkovBackground would store.
        MotifLocationScoringSettings motifScoringSettings = new MotifLocationScoringSettings(type, bg, order, false);
        // The line config combines the current stroke, the opacity-adjusted color and the selected
        // axis, as the individual update methods would store them.
        return new CompactXySettingsMotif(settings.getMotif(), 
                        motifScoringSettings, 
                        (Integer)spinSmoothFlankSize.getValue(), 
                        new CompactXyLineConfig(comboLineStyle.getCurrentStroke(), 
                                        getCurrentColor(), 
                                        comboAxis.getCurrentSelectedObject()), 
                        comboStrandRelationshipToAnchor.getCurrentSelectedObject(), 
                        comboMerge.getCurrentSelectedObject(), 
                        missingValue, 
                        (Integer)spinMinimumValue.getValue());
    }
    
    /**
     * Applies all ten widget values in sequence; with updateAll true, each step also calls its
     * chooser method, and the color step always sets wasColorAllSubmitted.
     */
    protected void updateSettingsToMatchCurrentSelection(boolean updateAll) {
        updateStroke(updateAll);
        updateColor(updateAll);
        updateAxis(updateAll);
        updateStrandRelationship(updateAll);
        updateMissingValue(updateAll);
        updateDataMergeOperation(updateAll);
        updateUsePvalue(updateAll);
        updateMarkovBackground(updateAll);
        updateSmoothFlankSize(updateAll);
        updateMinimumMotifScore(updateAll);
    }
}
