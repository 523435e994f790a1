/*
 * Edits one data set's compact XY plot settings (line stroke, color and opacity, Y axis, strand
 * relationship to the anchor, the two merge operations, and missing-value handling) through a
 * two-tab Swing panel. The constructor builds every widget, then attaches listeners, loads the
 * current values from the settings object, and lays out the panel. Each section's "Apply to All"
 * button writes that one choice at once into every entry of allSettings. The Submit button only
 * sets a flag and closes the frame. The caller can then read wasSubmitted and call
 * updateSettingsToMatchCurrentSelection to copy all choices into the settings objects.
 */
package gui.menus.util.compactXYPlot.choosers;

import annotations.enums.DataMergeOperation;
import annotations.enums.StrandRelationship;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsDataSet;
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

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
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

/*
 * 
 * Menu to do adjustments on table settings for a compactXY plot
 * 
 * Includes submit button default behavior for input choices.
 */
public class CompactXySettingsDsChooser extends MenuPanel { 
    // Objects to be read following submission
    private final JColorChooser colorChooser;
    /**
     * Shows opacity as a percent from 0 to 100. It is converted to and from the color's 0 to 255
     * alpha by the factor 2.55.
     */
    private final JSlider opacitySlider;
    private final StrokeComboBox comboLineStyle;
    private final GenericComboBox<CompactXyRangeAxis> comboAxis;
    private final GenericComboBox<StrandRelationship> comboStrandRelationshipToAnchor;
    private final GenericComboBox<DataMergeOperation> comboMerge;
    private final GenericComboBox<DataMergeOperation> comboIntraAnchorMerge;
    /**
     * Makes the two missing-data radio buttons mutually exclusive, so exactly one of them is
     * selected once initSettings has run.
     */
    private final ButtonGroup rbGroup;
    private final JRadioButton rbIgnoreMissing, rbValueForMissing;
    /**
     * Integer spinner, bounded from -10000 to 10000 in steps of 1. It is enabled only while the
     * substitute-value radio button is selected.
     */
    private final JToolTippedSpinner spinMissingValue;
    
    
    

    // Settings and objects on screen
    private final CompactXySettingsDataSet settings;
    /**
     * Every data set that an "Apply to All" button writes into.
     */
    private final CompactXySettingsDataSet[] allSettings;
    /**
     * Refreshed after the apply-all path only by the stroke, color and both merge updates. The
     * axis, strand and missing-value updates do not fire it.
     */
    private final AbstractTableModel tableForApplyAllUpdate;
    private boolean wasSubmitted = false;
    /**
     * Set by every call to updateColor, including the single-set path taken from
     * updateSettingsToMatchCurrentSelection(false).
     */
    private boolean wasColorAllSubmitted = false;
    
    public CompactXySettingsDsChooser(
            AbstractTableModel tableForApplyAllUpdate, 
            CompactXySettingsDataSet settings, 
            CompactXySettingsDataSet[] allSettings, 
            List<CompactXyRangeAxis> axes){
        super(true, false, false);
        this.tableForApplyAllUpdate = tableForApplyAllUpdate;
        this.settings = settings;
        this.allSettings = allSettings;
        comboAxis = new GenericComboBox<CompactXyRangeAxis>(axes);
        
        // The strand combo offers only these three relationships, in this order.
        List<StrandRelationship> legalStrandRelationships = new ArrayList<StrandRelationship>();
        legalStrandRelationships.add(StrandRelationship.EitherStrand);
        legalStrandRelationships.add(StrandRelationship.SameStrand);
        legalStrandRelationships.add(StrandRelationship.OppositeStrand);
        
        comboStrandRelationshipToAnchor = new GenericComboBox<>(legalStrandRelationships);
        rbIgnoreMissing = new JRadioButton("Ignore Locations with no data");
        rbValueForMissing = new JRadioButton("Substitute value for missing data: ");
        rbGroup = new ButtonGroup();
        rbGroup.add(rbIgnoreMissing);
        rbGroup.add(rbValueForMissing);
        // Initial value 0, range -10000 to 10000, step 1. The values are Integers, which
        // updateMissingValue relies on when it casts.
        spinMissingValue = new JToolTippedSpinner(new SpinnerNumberModel(0, -10000, 10000, 1));
        
        colorChooser = new JColorChooser();
        // Converts the line color's alpha to a percent. For example, alpha 128 / 2.55 = 50.2,
        // which rounds to 50.
        opacitySlider =  new JSlider(0, 100, (int)Math.round(settings.getLineConfig().getLineColor().getAlpha()/2.55));
        opacitySlider.setMajorTickSpacing(10);
        opacitySlider.setMinorTickSpacing(1);
        opacitySlider.setPaintTicks(true);
        opacitySlider.setPaintLabels(true);
       
        // The stroke combo draws its previews in the line color, so it is seeded here and kept in
        // step by the color and opacity listeners.
        comboLineStyle = new StrokeComboBox(settings.getLineConfig().getLineColor());
        comboMerge = new GenericComboBox<DataMergeOperation>(DataMergeOperation.getOrderedList());
        comboIntraAnchorMerge = new GenericComboBox<DataMergeOperation>(DataMergeOperation.getOrderedList());    
        
        // Listeners are attached before initSettings so that loading the stored color goes through
        // the listener and refreshes the stroke preview. The widgets must already exist before
        // layout adds them.
        initListeners();
        initSettings();
        initLayout();
    }
    

    private void initListeners(){
        // Any change to the chosen hue recomputes the color together with the current opacity for
        // the stroke previews.
        colorChooser.getSelectionModel().addChangeListener(new ChangeListener(){   
            public void stateChanged(ChangeEvent e) {  
                comboLineStyle.setLineColor(getCurrentColor());
            }  
        }); 
        
   
        // Moving the opacity slider repaints the stroke previews with the new alpha, using the
        // same combination as the hue listener.
        opacitySlider.addChangeListener(new ChangeListener(){   
            public void stateChanged(ChangeEvent e) {  
                comboLineStyle.setLineColor(getCurrentColor());
            }  
        }); 

        // Submitting writes nothing into the settings. It only records the submission and closes
        // the enclosing frame.
        submitButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                wasSubmitted = true;
                GuiUtilityMethods.closeFrame(CompactXySettingsDsChooser.this);
            }
        });
        
        // A radio switch inside the ButtonGroup fires a deselect on one button and a select on the
        // other. Both listeners read the substitute button's state, so the spinner's enablement
        // stays correct whichever event arrives.
        rbValueForMissing.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
                spinMissingValue.setEnabled(rbValueForMissing.isSelected());
            }
        });
        
        rbIgnoreMissing.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
                spinMissingValue.setEnabled(rbValueForMissing.isSelected());
            }
        });
    }
    
    /*
     * Set up GUI to reflect settings
     */
    private void initSettings(){
        // The stroke, axis, strand and merge combos are set to the stored values. The color
        // chooser gets the full stored color, and its alpha is reflected separately by the slider.
        comboLineStyle.setCurrentStroke(settings.getLineConfig().getLineStroke());
        comboAxis.setObjectAsSelected(settings.getLineConfig().getRangeAxis());
        colorChooser.setColor(settings.getLineConfig().getLineColor());
        comboStrandRelationshipToAnchor.setObjectAsSelected(settings.getStrandRelationship());
        // NaN is the stored marker for "ignore locations with no data". Any other number is a
        // substitute value.
        if(Double.isNaN(settings.getValueForMissing())){
            rbIgnoreMissing.setSelected(true);
            spinMissingValue.setEnabled(false);
        }else{
            // The spinner holds integers, so a fractional stored value is truncated toward zero.
            // For example, 2.7 becomes 2 and -1.5 becomes -1.
            int val = Double.valueOf(settings.getValueForMissing()).intValue();
            spinMissingValue.setValue(val);    
            spinMissingValue.setEnabled(true);
            rbValueForMissing.setSelected(true);
        }
        comboMerge.setObjectAsSelected(settings.getDataMergeOperation());
        comboIntraAnchorMerge.setObjectAsSelected(settings.getIntraAnchorMergeOperation());
    }
    
    /**
     * Creates a new button on each call, with an 8-point font and a tooltip wrapped at 100
     * characters with HTML breaks. Each section needs its own button for its own listener.
     */
    private JButton getApplyToAllButton(){
        JButton b = new JButton("Apply to All");
        b.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
        "<html>Press the button to apply this setting to all elements in the table.", 100, "<br>"));
        b.setFont(b.getFont().deriveFont(8f));
        return b;
    }
    
    private void initLayout(){
        // Each section follows the same pattern: a titled box panel, an apply-all button calling
        // that section's update method with true, a small strut, then the input widget.
        JPanel lsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select line style");
        JButton lsButton = getApplyToAllButton();
        lsButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                updateStroke(true);
            }});
        // The horizontal padding of 20 pixels insets the stroke combo within its section.
        comboLineStyle.setBorder(new EmptyBorder(0, 20, 0, 20));
        lsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(lsButton));
        lsPanel.add(Box.createVerticalStrut(2));
        lsPanel.add(comboLineStyle);
        
        JPanel mPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Data Merge Approach");
        JButton mButton = getApplyToAllButton();
        mButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                updateDataMergeOperation(true);
            }});
        JPanel mComboPanel = GuiUtilityMethods.getInternalComboPanel(comboMerge.getJComboBox(), null);
        // The final and intra-anchor merge combos sit in two inner titled panels under one outer
        // "Select Data Merge Approach" panel.
        JPanel mComboPanelOuter = GuiUtilityMethods.getBasicBoxLayoutPanel(
        "Final Data Merge Approach", GuiUtilityMethods.INNER_TITLED_BORDER_COLOR);
        mComboPanelOuter.add(GuiUtilityMethods.leftAlignUsingBoxLayout(mButton));
        mComboPanelOuter.add(Box.createVerticalStrut(2));
        mComboPanelOuter.add(mComboPanel);
        
        JButton mIntraButton = getApplyToAllButton();
        mIntraButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                updateIntraAnchorDataMergeOperation(true);
            }});
        JPanel mIntraComboPanel = GuiUtilityMethods.getInternalComboPanel(comboIntraAnchorMerge.getJComboBox(), null);
        JPanel mIntraComboPanelOuter = GuiUtilityMethods.getBasicBoxLayoutPanel(
        "Intra-Anchor Data Merge Approach", GuiUtilityMethods.INNER_TITLED_BORDER_COLOR);
        mIntraComboPanelOuter.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
        "<html>If multiple <b>Data Set</b> <b>Location</b>s are supplying values "
        + "for a given position relative to an anchor <b>Location</b>, these are merged using "
        + "this criterion.  (They are then merged across the values for all anchors using the "
        + "<i>Final Data Merge Approach</i>.)", 100, "<br>"));
        mIntraComboPanelOuter.add(GuiUtilityMethods.leftAlignUsingBoxLayout(mIntraButton));
        mIntraComboPanelOuter.add(Box.createVerticalStrut(2));
        mIntraComboPanelOuter.add(mIntraComboPanel);
        mPanel.add(mComboPanelOuter);
        mPanel.add(mIntraComboPanelOuter);
        
        JPanel vPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("How to handle missing data?");
        JButton vButton = getApplyToAllButton();
        vButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                updateMissingValue(true);
            }});
        // The spinner is placed on the same left-aligned row as the substitute radio button.
        JPanel vIgnore = GuiUtilityMethods.leftAlignUsingBoxLayout(rbIgnoreMissing);
        JPanel vValue = GuiUtilityMethods.leftAlignUsingBoxLayout(rbValueForMissing, spinMissingValue);
        vPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(vButton));
        vPanel.add(Box.createVerticalStrut(2));
        vPanel.add(vIgnore);
        vPanel.add(vValue);
        
        JPanel yPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Y-Axis");
        JButton yButton = getApplyToAllButton();
        yButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                updateAxis(true);
            }
        });
        JPanel yComboPanel = GuiUtilityMethods.getComboPanel(comboAxis.getJComboBox());
        yPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(yButton));
        yPanel.add(Box.createVerticalStrut(2));
        yPanel.add(yComboPanel);
        
        JPanel srPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Strand Relationship relative to Anchor");
        srPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
        "<html>For each <b>Location</b> in the anchor set, this setting determines whether "
        + "only <b>Location</b>s from this <b>Data Set</b> with the '<i>same</i>' (or '<i>opposite</i>') "
        + "strands should be considered.  Choosing '<i>either</i>' removes strand from consideration.", 100, "<br>"));
        JButton srButton = getApplyToAllButton();
        srButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                updateStrandRelationship(true);
            }
        });
        JPanel srComboPanel = GuiUtilityMethods.getComboPanel(comboStrandRelationshipToAnchor.getJComboBox());
        srPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(srButton));
        srPanel.add(Box.createVerticalStrut(2));
        srPanel.add(srComboPanel);
        

        // Sets the vertical order of the Style tab. The greedy spacer appended below pushes the
        // sections to the top.
        JPanel tab1panel = GuiUtilityMethods.getBasicBoxLayoutPanel();
        tab1panel.add(lsPanel);
        tab1panel.add(yPanel);
        tab1panel.add(srPanel);
        tab1panel.add(mPanel);
        tab1panel.add(vPanel);
        GuiUtilityMethods.addGreedySpacer(tab1panel);
        
        JTabbedPane tabPane = new JTabbedPane();
        JPanel tab1 = new JPanel(new BorderLayout());
        tab1.add(tab1panel, BorderLayout.CENTER);
        
        // The color tab's apply-all button sits above the chooser and sends both hue and opacity
        // to every data set.
        JButton cButton = getApplyToAllButton();
        cButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e) {
                updateColor(true);
            }});
        JPanel tab2 = new JPanel(new BorderLayout());
        JPanel opacityPanel = new JPanel(new BorderLayout());
        opacityPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Choose opacity (%)"));
        opacityPanel.add(opacitySlider, BorderLayout.CENTER);
        JPanel cButtonPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(cButton);
        cButtonPanel.setBorder(new EmptyBorder(1, 2, 4, 0));
        tab2.add(cButtonPanel, BorderLayout.NORTH);
        tab2.add(colorChooser, BorderLayout.CENTER);
        tab2.add(opacityPanel, BorderLayout.SOUTH);
        
        tabPane.addTab("Style", tab1);
        tabPane.addTab("Color", tab2);
        add(tabPane, BorderLayout.CENTER);
    }

    /**
     * Combines the chosen hue with the slider's opacity. For example, a slider at 50 gives 50 *
     * 2.55 = 127.5, which rounds to alpha 128, matching the conversion in the constructor.
     */
    private Color getCurrentColor(){
       return GuiUtilityMethods.changeOpacity(
               colorChooser.getColor(), (int)Math.round(opacitySlider.getValue()*2.55));        
    }
    
    /**
     * Every update method below reads its widget once and then writes either into every entry of
     * allSettings or only into the edited settings, depending on updateAll.
     */
    private void updateDataMergeOperation(boolean updateAll){
        DataMergeOperation dmo = comboMerge.getCurrentSelectedObject();
        if (updateAll){
            for (CompactXySettingsDataSet settings: allSettings){
                settings.setDataMergeOperation(dmo);
            }
            // Tells the table that every row may have changed, so cells showing the merge
            // operation are redrawn.
            tableForApplyAllUpdate.fireTableDataChanged();
        }else{
            settings.setDataMergeOperation(dmo);
        }
    }
    
    private void updateIntraAnchorDataMergeOperation(boolean updateAll){
        DataMergeOperation dmo = comboIntraAnchorMerge.getCurrentSelectedObject();
        if (updateAll){
            for (CompactXySettingsDataSet settings: allSettings){
                settings.setIntraAnchorMergeOperation(dmo);
            }
            tableForApplyAllUpdate.fireTableDataChanged();
        }else{
            settings.setIntraAnchorMergeOperation(dmo);
        }    
    }
    
    /**
     * The same Stroke instance returned by the combo is handed to each data set's line config.
     */
    private void updateStroke(boolean updateAll){
        Stroke newStroke = comboLineStyle.getCurrentStroke();
        if (updateAll){
            for (CompactXySettingsDataSet settings: allSettings){
                settings.getLineConfig().setLineStroke(newStroke);
            }
            tableForApplyAllUpdate.fireTableDataChanged();
        }else{
            settings.getLineConfig().setLineStroke(newStroke);
        }    
    }
    
    /**
     * The color is computed once, so every data set receives the same hue and alpha.
     */
    private void updateColor(boolean updateAll){
        wasColorAllSubmitted = true;
        Color c = getCurrentColor();
        if (updateAll){
            for (CompactXySettingsDataSet settings: allSettings){
                settings.getLineConfig().setLineColor(c);
            }
            tableForApplyAllUpdate.fireTableDataChanged();
        }else{
            settings.getLineConfig().setLineColor(c);
        }
    }
    
    /**
     * The selected axis must be one of the axes list passed to the constructor, because the combo
     * offers only those.
     */
    private void updateAxis(boolean updateAll){
        CompactXyRangeAxis axis = comboAxis.getCurrentSelectedObject();
        if (updateAll){
            for (CompactXySettingsDataSet settings: allSettings){
                settings.getLineConfig().setRangeAxis(axis);
            }
        }else{
            settings.getLineConfig().setRangeAxis(axis);
        }    
    }
    
    private void updateStrandRelationship(boolean updateAll){
        StrandRelationship sr = comboStrandRelationshipToAnchor.getCurrentSelectedObject();
        if (updateAll){
            for (CompactXySettingsDataSet settings: allSettings){
                settings.setStrandRelationship(sr);
            }
        }else{
            settings.setStrandRelationship(sr);
        }
    }
    
    /**
     * NaN stands for "ignore missing". Otherwise the spinner's Integer is widened to double, so a
     * spinner at 5 stores 5.0.
     */
    private void updateMissingValue(boolean updateAll){
        double missingValue = rbIgnoreMissing.isSelected() ? 
        Double.NaN : ((Integer)spinMissingValue.getValue()).doubleValue();
        if (updateAll){
            for (CompactXySettingsDataSet settings: allSettings){
                settings.setValueForMissing(missingValue);
            }
        }else{
            settings.setValueForMissing(missingValue);
        }
    }
    
    /**
     * True only if the panel was closed through the Submit button, not through any other way of
     * closing the frame.
     */
    public boolean wasSubmitted(){
        return wasSubmitted;
    }
    
    /**
     * True once updateColor has run for any reason, whether through the color tab's apply-all
     * button or a call to updateSettingsToMatchCurrentSelection.
     */
    public boolean wasColorAllSelected(){
        return wasColorAllSubmitted;
    }

    
    /*
     * Does nothing except set properties on this compactXYPlotSettings
     * Does not complain if non-valid settings selected.
     * Updates all settings if updateAll is true.
     */
    public void updateSettingsToMatchCurrentSelection(boolean updateAll){
        // Each setting is written in turn with the same updateAll flag. No choice is checked for
        // validity first.
        updateStroke(updateAll);
        // Because this calls updateColor, it also sets the color-applied flag, even when updateAll
        // is false.
        updateColor(updateAll);
        updateAxis(updateAll);
        updateStrandRelationship(updateAll);
        // The radio selection decides between NaN and the spinner value here, just as in the
        // missing-data apply-all button.
        updateMissingValue(updateAll);
        updateDataMergeOperation(updateAll);
        updateIntraAnchorDataMergeOperation(updateAll);
    }    
}
