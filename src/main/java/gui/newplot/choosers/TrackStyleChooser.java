/*
 * Builds a Swing panel that edits one TrackStyle in place. It loads the style's values into its
 * controls and keeps the enable states of those controls consistent as the user switches between
 * shape, bar and line style and toggles the gradient, edit, stack and axis options. It writes the
 * choices back into that same style object only when submit, or Enter, passes the min/mid/max
 * check. The constructor creates every widget and then runs initListeners, initCheckBoxes,
 * initKeyboardBindings, initSettings and initLayout in that order, so the listeners are already
 * attached when initSettings loads the stored values and fires them. The minColor, midColor and
 * maxColor fields are shared state: the three color buttons, the preset combo, the reset button
 * and the main color chooser all change them, and updateModePanels combines them with the spinner
 * values into a preview gradient on the segment combo.
 */
package gui.newplot.choosers;

import annotations.DataSet;
import annotations.DataType;
import annotations.enums.LocationType;
import annotations.enums.PlotSegmentFormat;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;

import gui.interfaces.SelectionListener;
import gui.main.GUIController;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.util.AddEditModeDataSetMenu;
import gui.newplot.tables.components.BarStylePanel;
import gui.newplot.tables.components.SegmentStyleComboBox;
import gui.newplot.tables.components.StrokeComboBox;
import gui.newplot.tables.components.TrackLineStylePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import plot.settings.TrackStyle;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.ColorGradient;
import utilities.gui.GuiUtilityMethods;
import utilities.gui.SpringUtilities;

/**
 * Nothing is returned to the caller. The result is seen only through the TrackStyle passed to the
 * constructor, which is changed and marked selected on submit and left untouched on cancel.
 */
public class TrackStyleChooser extends MenuPanel {

    /**
     * The style that is read once on construction and then changed directly by attemptToFinalize;
     * no copy is made here.
     */
    private final TrackStyle submittedStyle;
    /**
     * Holds the track's main color. Its selection changes drive ColorListener, and on submit its
     * color becomes the style color.
     */
    private final JColorChooser colorChooser;

    /**
     * Shape-format picker that also previews the gradient, stacking and axis-binding settings
     * through the setters called in updateModePanels and initSettings.
     */
    private final SegmentStyleComboBox segmentStyleCombo;
    private final BarStylePanel barStylePanel;
    private final TrackLineStylePanel trackLineStylePanel;
    /**
     * Stroke picker whose stroke is written to the style on every submit, whichever style radio is
     * selected.
     */
    private final StrokeComboBox trackLineStyleCombo;

    /**
     * The gradient combo lists every data set on the track's location set, or only the style's
     * optional data set for tiled sets. The editable combo lists only boolean data sets.
     */
    private final GenericComboBox<DataSet> gradientDataSetCombo, editableDataSetCombo;
    private final JCheckBox gradientModeCheckBox, editModeCheckBox;
    private final JButton addNewEditableDataSetButton;

    /**
     * Makes the three style radios mutually exclusive; the chosen style is later read back through
     * isSelected, not through the action commands.
     */
    private final ButtonGroup group;
    private final JRadioButton shapeRadio, barRadio, lineRadio;

    /**
     * Lower, middle and upper gradient bounds, read as Double because their models are built from
     * double values.
     */
    private final JSpinner minSpin, midSpin, maxSpin;
    /**
     * Current gradient colors. They are replaced by presets, by the color buttons, by reset and by
     * ColorListener, and they are painted onto the three buttons.
     */
    private Color minColor = null, midColor = null, maxColor = null;
    /**
     * Snapshot taken at the end of the constructor and restored by the reset button.
     */
    private final Color[] originalGradientColors;
    private final JButton minButton, midButton, maxButton, resetColorButton;
    private final GenericComboBox<ThreeColorScheme> colorCombo;
    /**
     * Fixed at construction. isGeneSet makes axis binding force the DirectionalAxis shape;
     * isTiledSet hides the edit and stack panels and restricts the gradient data sets.
     */
    private final boolean isGeneSet, isTiledSet;

    private final JCheckBox bindToYAxisButton;
    private final JCheckBox enableStackModeCheckBox;
    private final JSpinner numShapesToStackSpinner;
    private final JLabel numShapesLabel;

    /**
     * Track height as a percentage, limited to the range 1 to 100.
     */
    private final JSpinner preferredTrackHeightSpinner;

    public TrackStyleChooser(TrackStyle style) {
        super();
        // Keeps the enclosing dialog from being closed directly; closing goes through the submit
        // and cancel paths that end in close().
        GuiUtilityMethods.disableCloseOfParentalJDialog(this);
        this.submittedStyle = style;
        // False when the style has no location set, so a null set never counts as a gene set.
        isGeneSet =
                submittedStyle.getLocationSet() != null
                        && submittedStyle.getLocationSet().getLocationType() == LocationType.Gene;

        // Needs an optional data set, and expects that set to have a location set, because
        // getLocationSet is dereferenced without a check.
        this.isTiledSet =
                submittedStyle.getOptionalDataSet() != null
                        && submittedStyle
                                .getOptionalDataSet()
                                .getLocationSet()
                                .getLocationType()
                                == LocationType.Tiled;

        // A fixed preferred size keeps the combo's width from following the length of the selected
        // item.
        this.segmentStyleCombo = new SegmentStyleComboBox(style.getColor());
        segmentStyleCombo.setPreferredSize(new Dimension(200, 26));

        this.barStylePanel = new BarStylePanel(style.getColor(), true);

        this.trackLineStylePanel = new TrackLineStylePanel(style.getColor());

        this.colorCombo =
                new GenericComboBox<>(ThreeColorScheme.getSortedListForTrackChooser(), false);

        this.shapeRadio = new JRadioButton();
        shapeRadio.setActionCommand("SHAPE");
        this.barRadio = new JRadioButton();
        barRadio.setActionCommand("BAR");
        this.lineRadio = new JRadioButton();
        lineRadio.setActionCommand("LINE");

        this.group = new ButtonGroup();
        group.add(shapeRadio);
        group.add(barRadio);
        group.add(lineRadio);

        colorChooser = new JColorChooser();

        this.editModeCheckBox = new JCheckBox();
        this.gradientModeCheckBox = new JCheckBox();

        this.addNewEditableDataSetButton = new JButton(StaticSettings.ICON_ADD_SMALL);
        addNewEditableDataSetButton.setToolTipText(
                "<html>Create a new <i>Edit Mode</i> <b>Data Set</b>");

        editModeCheckBox.setToolTipText(
                GuiUtilityMethods.wrapTextWithNewLine(
                        "<html>Select to enable ability to modify a boolean <b>Data Set</b> by clicking on the"
                                + " <b>Location</b>s in the track.  This overrides '<i>Gradient Mode</i>.",
                        100,
                        "<br>"));

        gradientModeCheckBox.setToolTipText(
                GuiUtilityMethods.wrapTextWithNewLine(
                        "<html>Select to color <b>Location</b>s in the track according to associated values in the chosen"
                                + " <b>Data Set</b>.  Note that the color chosen in the menu will still be applied to the track itself.",
                        100,
                        "<br>"));

        // Prefers the style's own height and falls back to the global default. SpinnerNumberModel
        // rejects an initial value outside its range, so this value must lie between 1 and 100.
        double defaultHeight =
                style.getPreferredTrackHeight() != null
                        ? style.getPreferredTrackHeight()
                        : GlobalSettings.getInstance().getTrackHeight();
        this.preferredTrackHeightSpinner =
                new JToolTippedSpinner(new SpinnerNumberModel(defaultHeight, 1D, 100D, .1D));

        this.enableStackModeCheckBox = new JCheckBox("Enable stacking");
        // Starts from the stored stack height only while stacking is on, otherwise from 1; the
        // model again needs the value to be between 1 and 1000.
        int defaultStack = style.isStackTrack() ? style.getStackHeight() : 1;
        this.numShapesToStackSpinner =
                new JToolTippedSpinner(new SpinnerNumberModel(defaultStack, 1, 1000, 1));

        this.numShapesLabel = new JLabel(" Number of shapes to stack");

        this.bindToYAxisButton = new JCheckBox("Bind track to y=0 of primary axis");
        bindToYAxisButton.setToolTipText(
                "If selected, the track will be displayed along the primary y-axis at value of zero.");

        // Boolean data sets on the same location set as the track, which are the only candidates
        // for edit mode.
        List<DataSet> boolSets =
                AnnoIndex.getInstance()
                        .dataSet_GET_FOR_VALUETYPE_LOCATIONSET_ORDERED(
                                ValueType.Boolean, submittedStyle.getLocationSet(), true);
        this.editableDataSetCombo = new GenericComboBox<>(boolSets, false);
        // For a tiled set the gradient list holds only the style's own optional data set, so
        // gradient mode can color the track only by that data.
        if (!isTiledSet) {
            this.gradientDataSetCombo =
                    new GenericComboBox<>(
                            AnnoIndex.getInstance()
                                    .dataSet_GET_FOR_LOCATIONSET_ORDERED(
                                            style.getLocationSet(), true),
                            false);
        } else {
            List<DataSet> ds = new ArrayList<>();
            ds.add(submittedStyle.getOptionalDataSet());
            this.gradientDataSetCombo = new GenericComboBox<>(ds);
        }

        // Derives a light-to-dark triple from the style color: index 0 is min, 1 is mid and 2 is
        // max.
        Color[] colors = TrackStyle.getSuggestedMinMidMaxColors(style.getColor());
        this.minColor = colors[0];
        this.midColor = colors[1];
        this.maxColor = colors[2];

        this.minButton = new JButton("color");
        this.midButton = new JButton("color");
        this.maxButton = new JButton("color");
        this.resetColorButton = new JButton("RESET COLORS");

        // A 7-point font lets the short labels fit on the narrow buttons in the three-column grid.
        minButton.setFont(minButton.getFont().deriveFont(7f));
        midButton.setFont(midButton.getFont().deriveFont(7f));
        maxButton.setFont(maxButton.getFont().deriveFont(7f));
        resetColorButton.setFont(resetColorButton.getFont().deriveFont(7f));

        // The button backgrounds serve as the color swatches, so they must always match the three
        // color fields.
        this.minButton.setBackground(minColor);
        this.midButton.setBackground(midColor);
        this.maxButton.setBackground(maxColor);

        this.minButton.setToolTipText(
                GuiUtilityMethods.wrapTextWithNewLine(
                        "<html>Set color to be assigned to <b>Location</b>s with a value corresponding to the minimum"
                                + " value (entered below).",
                        100,
                        "<br>"));
        this.midButton.setToolTipText(
                GuiUtilityMethods.wrapTextWithNewLine(
                        "<html>Set color to be assigned to <b>Location</b>s with a value corresponding to the middle"
                                + " value (entered below).  Note that this color is not reflected in the sample shown above, but <b>is</b> used"
                                + " in the plot itself.",
                        100,
                        "<br>"));
        this.maxButton.setToolTipText(
                GuiUtilityMethods.wrapTextWithNewLine(
                        "<html>Set color to be assigned to <b>Location</b>s with a value corresponding to the maximum"
                                + " value (entered below).",
                        100,
                        "<br>"));
        this.resetColorButton.setToolTipText(
                GuiUtilityMethods.wrapTextWithNewLine(
                        "<html>Resets the gradient colors to the default light-to-dark spectrum using the currently"
                                + " selected color.",
                        100,
                        "<br>"));

        // Defaults of -4, 0 and 4 within plus or minus 100000, in steps of 0.1. initSettings
        // replaces them with stored values or with the data type's preferred bounds.
        this.minSpin = new JToolTippedSpinner(new SpinnerNumberModel(-4D, -100000D, 100000D, .1D));
        this.midSpin = new JToolTippedSpinner(new SpinnerNumberModel(0D, -100000D, 100000D, .1D));
        this.maxSpin = new JToolTippedSpinner(new SpinnerNumberModel(4D, -100000D, 100000D, .1D));

        // The chooser and the stroke combo start from the stored color and stroke so that previews
        // match the current style.
        colorChooser.setColor(submittedStyle.getColor());
        trackLineStyleCombo = new StrokeComboBox(submittedStyle.getColor());
        trackLineStyleCombo.setCurrentStroke(submittedStyle.getStroke());
        trackLineStyleCombo.setPaintAsTrackStyle(true);

        // Listeners must exist before initSettings, because its setSelected calls fire item events
        // that set up the enable states and the previews. Layout runs last, once every component
        // is configured.
        this.initListeners();
        this.initCheckBoxes();
        this.initKeyboardBindings();
        this.initSettings();
        this.initLayout();

        // Captured after initSettings. When the style had a gradient data set this holds its
        // stored colors, otherwise the suggested triple from the style color.
        originalGradientColors = new Color[] {this.minColor, this.midColor, this.maxColor};
    }

    /**
     * Copies the stored style into the controls. Each radio or checkbox change here fires the
     * listeners attached in initListeners and initCheckBoxes.
     */
    private void initSettings() {
        // A missing segment format falls back to shape mode.
        if (submittedStyle.getSegmentFormat() != null) {
            PlotSegmentFormat seg = submittedStyle.getSegmentFormat();

            // Standard shapes go into the shape combo. TrackBar and TrackLine select their own
            // radio, and any other non-standard format falls back to shape.
            if (seg.isStandardShape()) {
                this.segmentStyleCombo.setCurrentFormat(submittedStyle.getSegmentFormat());
                shapeRadio.setSelected(true);
            } else {
                if (seg == PlotSegmentFormat.TrackBar) {
                    barRadio.setSelected(true);
                } else if (seg == PlotSegmentFormat.TrackLine) {
                    lineRadio.setSelected(true);
                } else {
                    System.out.println("Coding error...");
                    shapeRadio.setSelected(true);
                }
            }
        } else {
            // track defaults to shape mode
            shapeRadio.setSelected(true);
        }

        // Axis binding only applies to shapes, so bar and line styles start with it disabled.
        bindToYAxisButton.setEnabled(shapeRadio.isSelected());

        // The stored style counts as gradient-enabled when it is in either edit or gradient mode
        // and shape style is active. Edit mode then turns gradient off again at the edit-mode
        // setSelected call below.
        boolean enableGradient = submittedStyle.isEditOrGradientMode() && shapeRadio.isSelected();

        ((JSpinner.DefaultEditor) minSpin.getEditor()).getTextField().setColumns(5);
        ((JSpinner.DefaultEditor) midSpin.getEditor()).getTextField().setColumns(5);
        ((JSpinner.DefaultEditor) maxSpin.getEditor()).getTextField().setColumns(5);

        JComboBox dsBox = gradientDataSetCombo.getJComboBox();

        // Gradient mode needs at least one data set to color by and is offered only in shape mode.
        gradientModeCheckBox.setEnabled(!gradientDataSetCombo.isEmpty() && shapeRadio.isSelected());
        // Selecting the box fires its listener, which runs updateModePanels before the spinners
        // and colors below are loaded.
        gradientModeCheckBox.setSelected(enableGradient);
        minSpin.setEnabled(enableGradient);
        midSpin.setEnabled(enableGradient);
        maxSpin.setEnabled(enableGradient);
        minButton.setEnabled(enableGradient);
        midButton.setEnabled(enableGradient);
        maxButton.setEnabled(enableGradient);
        colorCombo.getJComboBox().setEnabled(enableGradient);
        resetColorButton.setEnabled(enableGradient);
        dsBox.setEnabled(enableGradient);

        // No stored gradient data set means a fresh setup: the first data set is selected and the
        // gradient preset is chosen.
        if (submittedStyle.getOptionalGradientModeDataSet() == null) {
            gradientDataSetCombo.setFirstObjectAsSelected();

            this.colorCombo.setObjectAsSelected(ThreeColorScheme.gradient);

            // set spinner default values to something sensible for the data
            if (gradientDataSetCombo.getCurrentSelectedObject() != null) {
                // Bounds come from the data type's preferred y range with mid at the average; for
                // example, a range of 0 to 10 gives min 0, mid 5 and max 10.
                DataType dt = gradientDataSetCombo.getCurrentSelectedObject().getDataType();
                minSpin.setValue(dt.getPreferredYmin());
                maxSpin.setValue(dt.getPreferredYmax());
                midSpin.setValue(((dt.getPreferredYmin() + dt.getPreferredYmax()) / 2.0));
            }
        } else {
            // Restores the stored data set, bounds and colors. This expects getMinMidMax and the
            // stored gradient to be non-null whenever a gradient data set is stored.
            dsBox.setSelectedItem(submittedStyle.getOptionalGradientModeDataSet());

            // update the spinners with stored values
            Double[] minMidMax = submittedStyle.getMinMidMax();

            minSpin.setValue(minMidMax[0]);
            midSpin.setValue(minMidMax[1]);
            maxSpin.setValue(minMidMax[2]);

            ColorGradient cg = submittedStyle.getOptionalEditOrColorModeGradient();
            minColor = cg.getMinColor();
            midColor = cg.getMidColor();
            maxColor = cg.getMaxColor();

            minButton.setBackground(minColor);
            midButton.setBackground(midColor);
            maxButton.setBackground(maxColor);

            // Shows the stored gradient on the shape preview at once instead of waiting for the
            // next updateModePanels call.
            segmentStyleCombo.setOptionalColorGradient(
                    submittedStyle.getOptionalEditOrColorModeGradient());
            colorCombo.setObjectAsSelected(ThreeColorScheme.custom);
        }

        JComboBox eBox = editableDataSetCombo.getJComboBox();

        // The boolean data set list is usable only while edit mode is stored and shape style is
        // active.
        eBox.setEnabled(submittedStyle.isEditMode() && shapeRadio.isSelected());
        // When the stored style is in edit mode, this change fires the edit listener, which clears
        // the gradient box that was checked through isEditOrGradientMode.
        editModeCheckBox.setSelected(submittedStyle.isEditMode());
        // Edit mode needs at least one boolean data set and shape style.
        editModeCheckBox.setEnabled(!editableDataSetCombo.isEmpty() && shapeRadio.isSelected());
        addNewEditableDataSetButton.setEnabled(shapeRadio.isSelected());

        // With no stored edit data set, the first boolean set is preselected, so checking the box
        // later has a target.
        if (submittedStyle.getOptionalEditModeDataSet() == null) {
            editableDataSetCombo.setFirstObjectAsSelected();

        } else {
            editableDataSetCombo.setObjectAsSelected(submittedStyle.getOptionalEditModeDataSet());
        }

        // Checking the box also fires its listener, which for gene sets switches the shape to
        // DirectionalAxis.
        if (submittedStyle.isAxisBound()) {
            bindToYAxisButton.setSelected(true);
            segmentStyleCombo.setAxisBound(true);
        }
        // Changing this box fires updateModePanels, which pushes the stack preview to the shape
        // combo.
        enableStackModeCheckBox.setSelected(submittedStyle.isStackTrack());

        // Both branches end on the custom preset. As a result, ColorListener leaves the loaded
        // gradient colors alone until the user picks the gradient preset.
        colorCombo.setObjectAsSelected(ThreeColorScheme.custom);
    }

    /**
     * Updates only the color fields and swatches. The caller runs updateModePanels afterwards to
     * rebuild the preview. The array needs at least three entries, in min, mid, max order.
     */
    private void updateGradientColors(Color[] minMidMax) {
        this.minColor = minMidMax[0];
        this.midColor = minMidMax[1];
        this.maxColor = minMidMax[2];

        this.minButton.setBackground(minColor);
        this.midButton.setBackground(midColor);
        this.maxButton.setBackground(maxColor);
    }

    /**
     * Recomputes enable states and the shape preview from the current checkboxes, spinners and
     * colors. Steps run in order and later ones win, so the edit-mode gradient overrides the value
     * gradient.
     */
    private void updateModePanels() {

        // handles gradient mode
        gradientDataSetCombo
                .getJComboBox()
                .setEnabled(gradientModeCheckBox.isSelected() && !gradientDataSetCombo.isEmpty());
        minSpin.setEnabled(gradientModeCheckBox.isSelected());
        midSpin.setEnabled(gradientModeCheckBox.isSelected());
        maxSpin.setEnabled(gradientModeCheckBox.isSelected());
        minButton.setEnabled(gradientModeCheckBox.isSelected());
        midButton.setEnabled(gradientModeCheckBox.isSelected());
        maxButton.setEnabled(gradientModeCheckBox.isSelected());
        colorCombo.getJComboBox().setEnabled(gradientModeCheckBox.isSelected());
        resetColorButton.setEnabled(gradientModeCheckBox.isSelected());

        // With gradient mode off, no value gradient is shown; edit mode may still set its own
        // below.
        if (!gradientModeCheckBox.isSelected()) {
            segmentStyleCombo.setOptionalColorGradient(null);
        }

        // Makes sure a data set is selected whenever gradient mode is on, so the next block can
        // build the gradient.
        if (gradientModeCheckBox.isSelected()
                && gradientDataSetCombo.getCurrentSelectedObject() == null) {
            gradientDataSetCombo.setFirstObjectAsSelected();
            segmentStyleCombo.setOptionalColorGradient(null);
        }

        if (gradientModeCheckBox.isSelected()
                && gradientDataSetCombo.getCurrentSelectedObject() != null) {

            Double minVal = (Double) minSpin.getValue();
            Double midVal = (Double) midSpin.getValue();
            Double maxVal = (Double) maxSpin.getValue();

            // The gradient is built from the three bounds and then recolored with the current
            // color fields, so both the spinner and the color changes appear in the preview.
            ColorGradient cg = ColorGradient.getGradientModeColorGradient(minVal, midVal, maxVal);

            cg.setColors(minColor, midColor, maxColor);

            segmentStyleCombo.setOptionalColorGradient(cg);
        }

        // handles edit mode
        if (editModeCheckBox.isSelected() && !editableDataSetCombo.isEmpty()) {
            segmentStyleCombo.setOptionalColorGradient(ColorGradient.getEditModeColorGradient());
        }

        editableDataSetCombo
                .getJComboBox()
                .setEnabled(editModeCheckBox.isSelected() && !editableDataSetCombo.isEmpty());
        // Recomputed here because the boolean list can change after a new edit-mode data set is
        // created.
        editModeCheckBox.setEnabled(shapeRadio.isSelected() && !editableDataSetCombo.isEmpty());
        addNewEditableDataSetButton.setEnabled(shapeRadio.isSelected());

        // Stacking is previewed only for shapes, even if the stack box is still checked.
        if (shapeRadio.isSelected() && enableStackModeCheckBox.isSelected()) {
            segmentStyleCombo.setStackTrack(true);
        } else {
            segmentStyleCombo.setStackTrack(false);
        }
    }

    /**
     * Keeps gradient and edit mode mutually exclusive and ties the stack and axis boxes to the
     * preview.
     */
    private void initCheckBoxes() {

        enableStackModeCheckBox.addItemListener(
                new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent arg0) {
                        updateModePanels();
                    }
                });

        editModeCheckBox.addItemListener(
                new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent arg0) {
                        // Checking edit mode unchecks gradient mode, which fires that box's
                        // listener. updateModePanels then runs twice, and both runs end in the
                        // same state.
                        if (gradientModeCheckBox.isSelected() && editModeCheckBox.isSelected()) {
                            gradientModeCheckBox.setSelected(false);
                        }
                        updateModePanels();
                    }
                });

        gradientModeCheckBox.addItemListener(
                new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent arg0) {
                        // This is the mirror of the edit listener: checking gradient mode clears
                        // edit mode.
                        if (gradientModeCheckBox.isSelected() && editModeCheckBox.isSelected()) {
                            editModeCheckBox.setSelected(false);
                        }
                        updateModePanels();
                    }
                });

        bindToYAxisButton.addItemListener(
                new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent arg0) {
                        // The preview always follows the box; the rules below apply only to gene
                        // sets.
                        segmentStyleCombo.setAxisBound(bindToYAxisButton.isSelected());

                        if (!isGeneSet) {
                            return;
                        }

                        // Binding a gene set forces the DirectionalAxis shape. Unbinding leaves
                        // the current shape unchanged.
                        if (bindToYAxisButton.isSelected()) {
                            segmentStyleCombo
                                    .getCombo()
                                    .setSelectedItem(PlotSegmentFormat.DirectionalAxis);
                        }
                    }
                });
    }

    /**
     * Enables the controls that belong to the selected style. Switching radios fires item events
     * on both the deselected and the selected button, and the selected button's event comes last,
     * so the final call sees the new selection.
     */
    private void setEnableStates(boolean shape, boolean bar, boolean line) {
        segmentStyleCombo.setEnabled(shape);
        barStylePanel.setEnabled(bar);
        trackLineStylePanel.setEnabled(line);
        trackLineStyleCombo.setEnabled(line);

        if (shape) {
            enableStackModeCheckBox.setEnabled(true);
            numShapesToStackSpinner.setEnabled(true);
            numShapesLabel.setEnabled(true);

            bindToYAxisButton.setEnabled(true);
            // When either mode box is already enabled, their state is kept as it is and the
            // remaining shape-mode setup is skipped.
            if (gradientModeCheckBox.isEnabled() || editModeCheckBox.isEnabled()) {
                return;
            }
            gradientModeCheckBox.setEnabled(true);
            colorCombo
                    .getJComboBox()
                    .setEnabled(gradientModeCheckBox.isSelected() && !gradientDataSetCombo.isEmpty());
            editModeCheckBox.setEnabled(!editableDataSetCombo.isEmpty());
            addNewEditableDataSetButton.setEnabled(true);

        } else {
            enableStackModeCheckBox.setEnabled(false);
            enableStackModeCheckBox.setSelected(false);
            numShapesLabel.setEnabled(false);
            numShapesToStackSpinner.setEnabled(false);

            bindToYAxisButton.setEnabled(false);

            gradientModeCheckBox.setSelected(false);
            colorCombo.getJComboBox().setEnabled(false);
            editModeCheckBox.setSelected(false);

            gradientModeCheckBox.setEnabled(false);
            editModeCheckBox.setEnabled(false);
            addNewEditableDataSetButton.setEnabled(false);
        }
    }

    private void initListeners() {

        // The three radios share the same handler, which reads all three flags at once.
        shapeRadio.addItemListener(
                new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent arg0) {
                        setEnableStates(
                                shapeRadio.isSelected(), barRadio.isSelected(), lineRadio.isSelected());
                    }
                });

        barRadio.addItemListener(
                new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent arg0) {
                        setEnableStates(
                                shapeRadio.isSelected(), barRadio.isSelected(), lineRadio.isSelected());
                    }
                });

        lineRadio.addItemListener(
                new ItemListener() {

                    @Override
                    public void itemStateChanged(ItemEvent arg0) {
                        setEnableStates(
                                shapeRadio.isSelected(), barRadio.isSelected(), lineRadio.isSelected());
                    }
                });

        // submitButton and cancelButton come from MenuPanel.
        submitButton.addActionListener(
                new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent arg0) {
                        attemptToFinalize();
                    }
                });

        // Cancel closes without writing anything to the style.
        cancelButton.addActionListener(
                new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent arg0) {
                        close();
                    }
                });

        cancelButton.setToolTipText("Exit without saving changes");

        addNewEditableDataSetButton.addActionListener(
                new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent arg0) {
                        createNewEditModeDataSet();
                    }
                });

        // For a bound gene set, any shape other than DirectionalAxis is reverted with a message.
        // The revert fires this listener again, but that second call sees DirectionalAxis and
        // returns without a message.
        segmentStyleCombo
                .getCombo()
                .addActionListener(
                        new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent arg0) {
                                if (!isGeneSet || !bindToYAxisButton.isSelected()) {
                                    return;
                                }
                                if (segmentStyleCombo.getCombo().getSelectedItem()
                                        != PlotSegmentFormat.DirectionalAxis) {
                                    segmentStyleCombo
                                            .getCombo()
                                            .setSelectedItem(PlotSegmentFormat.DirectionalAxis);

                                    JOptionPane optionPane = new JOptionPane();
                                    optionPane.setMessage(
                                            "<html>Sorry. Location Sets of Location Type 'Gene' can only be displayed<br>&nbsp&nbsp"
                                                    + " in the Directional-Axis style when bound to the y=0 axis.");
                                    optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
                                    // A modal dialog over this panel's root pane, so the user must
                                    // dismiss it before continuing.
                                    JDialog dialog = optionPane.createDialog(getRootPane(), "");
                                    dialog.setVisible(true);
                                }
                            }
                        });

        // Every change to the main color goes through ColorListener to the previews.
        colorChooser.getSelectionModel().addChangeListener(new ColorListener());

        // The custom preset keeps the current colors and the gradient preset derives them from the
        // main color. Any other preset supplies its three fixed colors.
        colorCombo.addListener(
                new SelectionListener<ThreeColorScheme>() {

                    @Override
                    public void newSelection(ThreeColorScheme scheme) {
                        if (scheme == ThreeColorScheme.custom) {
                            // do nothing
                        } else if (scheme == ThreeColorScheme.gradient) {
                            Color[] minMidMax =
                                    TrackStyle.getSuggestedMinMidMaxColors(colorChooser.getColor());

                            updateGradientColors(minMidMax);

                        } else {
                            updateGradientColors(
                                    new Color[] {scheme.getC1(), scheme.getC2(), scheme.getC3()});
                        }

                        updateModePanels();
                    }
                });

        // showDialog returns null on cancel, which keeps the old color. A manual pick switches the
        // preset to custom, so main-color changes no longer overwrite it.
        minButton.addActionListener(
                new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent arg0) {
                        Color c = JColorChooser.showDialog(TrackStyleChooser.this, "Choose min color", minColor);
                        if (c == null) {
                            return;
                        }
                        minColor = c;
                        minButton.setBackground(minColor);
                        colorCombo.setObjectAsSelected(ThreeColorScheme.custom);
                        updateModePanels();
                    }
                });

        midButton.addActionListener(
                new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent arg0) {
                        Color c = JColorChooser.showDialog(TrackStyleChooser.this, "Choose mid color", midColor);
                        if (c == null) {
                            return;
                        }
                        midColor = c;
                        midButton.setBackground(midColor);
                        colorCombo.setObjectAsSelected(ThreeColorScheme.custom);
                        updateModePanels();
                    }
                });

        maxButton.addActionListener(
                new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent arg0) {
                        Color c = JColorChooser.showDialog(TrackStyleChooser.this, "Choose max color", maxColor);
                        if (c == null) {
                            return;
                        }
                        maxColor = c;
                        maxButton.setBackground(maxColor);
                        colorCombo.setObjectAsSelected(ThreeColorScheme.custom);
                        updateModePanels();
                    }
                });

        // Restores the colors captured at the end of the constructor and marks the preset as
        // custom.
        resetColorButton.addActionListener(
                new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent arg0) {
                        updateGradientColors(originalGradientColors);
                        colorCombo.setObjectAsSelected(ThreeColorScheme.custom);
                        updateModePanels();
                    }
                });
    }

    /**
     * Enter anywhere in the focused window acts like the submit button, but only while that button
     * is enabled.
     */
    private void initKeyboardBindings() {
        InputMap inputMap = this.getInputMap(WHEN_IN_FOCUSED_WINDOW);

        ActionMap actionMap = this.getActionMap();

        KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        inputMap.put(enterKey, "EnterPress");
        actionMap.put(
                "EnterPress",
                new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (submitButton.isEnabled()) {
                            submitButton.doClick();
                        }
                    }
                });
    }

    /**
     * Builds three 1x3 rows: labels, color swatch buttons and bound spinners, each ordered min,
     * mid, max. Below them come the preset combo and the reset button.
     */
    private JPanel assembleGradientPanel() {
        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.PAGE_AXIS));

        JLabel min = new JLabel("Min.");
        JLabel mid = new JLabel("Mid.");
        JLabel max = new JLabel("Max.");

        min.setFont(min.getFont().deriveFont(10f));
        mid.setFont(mid.getFont().deriveFont(10f));
        max.setFont(max.getFont().deriveFont(10f));

        // Opacity, together with the look-and-feel client property, lets the backgrounds set here
        // and in updateGradientColors actually show.
        min.setOpaque(true);
        mid.setOpaque(true);
        max.setOpaque(true);

        min.putClientProperty("substancelaf.colorizationFactor", 1.0);
        mid.putClientProperty("substancelaf.colorizationFactor", 1.0);
        max.putClientProperty("substancelaf.colorizationFactor", 1.0);

        minButton.putClientProperty("substancelaf.colorizationFactor", 1.0);
        midButton.putClientProperty("substancelaf.colorizationFactor", 1.0);
        maxButton.putClientProperty("substancelaf.colorizationFactor", 1.0);

        minButton.setOpaque(true);
        midButton.setOpaque(true);
        maxButton.setOpaque(true);

        min.setHorizontalAlignment(SwingConstants.CENTER);
        mid.setHorizontalAlignment(SwingConstants.CENTER);
        max.setHorizontalAlignment(SwingConstants.CENTER);

        min.setBorder(
                new CompoundBorder(new LineBorder(Color.LIGHT_GRAY, 1), new BevelBorder(BevelBorder.RAISED)));
        mid.setBorder(
                new CompoundBorder(new LineBorder(Color.LIGHT_GRAY, 1), new BevelBorder(BevelBorder.RAISED)));
        max.setBorder(
                new CompoundBorder(new LineBorder(Color.LIGHT_GRAY, 1), new BevelBorder(BevelBorder.RAISED)));

        min.setBackground(Color.BLACK);
        min.setForeground(Color.WHITE);
        mid.setBackground(Color.BLACK);
        mid.setForeground(Color.WHITE);
        max.setBackground(Color.BLACK);
        max.setForeground(Color.WHITE);

        // All three rows use the same 1x3 grid, so each label sits above its swatch and its
        // spinner.
        JPanel gridPanel1 = new JPanel(new GridLayout(1, 3));
        JPanel gridPanel2 = new JPanel(new GridLayout(1, 3));
        JPanel gridPanel3 = new JPanel(new GridLayout(1, 3));

        gridPanel1.add(min);
        gridPanel1.add(mid);
        gridPanel1.add(max);

        gridPanel2.add(minButton);
        gridPanel2.add(midButton);
        gridPanel2.add(maxButton);
        gridPanel2.putClientProperty("substancelaf.colorizationFactor", 1.0);
        gridPanel2.setBackground(Color.WHITE);

        gridPanel3.add(minSpin);
        gridPanel3.add(midSpin);
        gridPanel3.add(maxSpin);

        outerPanel.add(gridPanel1);
        outerPanel.add(gridPanel2);
        outerPanel.add(gridPanel3);

        JPanel bp = new JPanel(new BorderLayout());

        colorCombo.getJComboBox().setFont(colorCombo.getJComboBox().getFont().deriveFont(9f));
        JPanel ccP =
                GuiUtilityMethods.getPanelWithHeaderLabel(
                        colorCombo.getJComboBox(), Color.BLACK, "Select color scheme preset");
        bp.add(ccP, BorderLayout.CENTER);
        bp.add(resetColorButton, BorderLayout.SOUTH);

        outerPanel.add(bp);

        return outerPanel;
    }

    /**
     * Lays out the Plot Style tab and the Color tab. The edit and stack panels are left out for
     * tiled sets, matching the way attemptToFinalize skips those settings.
     */
    private void initLayout() {

        JPanel heightPanel =
                GuiUtilityMethods.centerAlignUsingBoxLayout(
                        "Track Height: ", preferredTrackHeightSpinner);
        heightPanel.setBorder(GuiUtilityMethods.getTitledBorder(""));
        heightPanel.setToolTipText(
                GuiUtilityMethods.wrapTextWithNewLine(
                        "<html>Choose a track height between 1 and 100. The values reflect the percentage of the vertical"
                                + " space to be consumed by the track.  Note that other space requirements (e.g. primary axis elements or"
                                + " the sum of all track heights exceeding 100) may result in a rescaling of this value.",
                        100,
                        "<br>"));

        // style panel
        JPanel styleInnerPanel = new JPanel(new SpringLayout());
        JLabel shapeLabel = new JLabel("Shape Style: ");
        JLabel barLabel = new JLabel("Bar Style: ");
        JLabel lineLabel = new JLabel("Line Style: ");

        // Only tracks with an attached data set mention the data value shown inside shapes in the
        // shape tooltip.
        boolean dataSet = this.submittedStyle.getOptionalDataSet() != null;

        String shapeToolTip;

        if (dataSet) {
            shapeToolTip =
                    GuiUtilityMethods.wrapTextWithNewLine(
                            "<html>Displays Locations using the selected shape.  The associated Data value is written as text"
                                    + " inside of the Location.  Note that only the 'Directional: Axis' and 'Directional: Rectangle' shapes"
                                    + " convey information about whether the Location is on the plus or minus strand.",
                            100,
                            "<br>");
        } else {
            shapeToolTip =
                    GuiUtilityMethods.wrapTextWithNewLine(
                            "<html>Displays Locations using the selected shape.  Note that only the 'Directional: Axis' and"
                                    + " 'Directional: Rectangle' shapes convey information about whether the Location is on the plus or minus"
                                    + " strand.",
                            100,
                            "<br>");
        }

        String barToolTip =
                GuiUtilityMethods.wrapTextWithNewLine(
                        "<html>Utilizes the same approach as described for the primary axis Bar Style, except the track"
                                + " y-axis is utilized rather than the primary y-axis.  The upper/lower bounds of the track axis are determined "
                                + " by the preference settings of the Data Type associated with the Data Set (but the minimum is always <= 0 and"
                                + " the maximum is always >= 0).  The y=0 axis is drawn as a thin black line on the track.",
                        100,
                        "<br>");
        String lineToolTip =
                GuiUtilityMethods.wrapTextWithNewLine(
                        "<html>Utilizes the same approach as described for the primary axis Line Style, except the track"
                                + " y-axis is utilized rather than the primary y-axis.  The upper/lower bounds of the track axis are determined "
                                + " by the preference settings of the Data Type associated with the Data Set.  The y=0 axis is drawn as a thin"
                                + " black line on the track.",
                        100,
                        "<br>");

        shapeRadio.setToolTipText(shapeToolTip);
        shapeLabel.setToolTipText(shapeToolTip);

        barRadio.setToolTipText(barToolTip);
        barLabel.setToolTipText(barToolTip);

        lineRadio.setToolTipText(lineToolTip);
        lineLabel.setToolTipText(lineToolTip);

        styleInnerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

        // Without an optional data set only the shape combo is shown. The bar and line radios are
        // never added, so shape stays selected.
        if (this.submittedStyle.getOptionalDataSet() != null) {
            styleInnerPanel.add(shapeRadio);
            styleInnerPanel.add(shapeLabel);
            styleInnerPanel.add(segmentStyleCombo);
            styleInnerPanel.add(barRadio);
            styleInnerPanel.add(barLabel);
            styleInnerPanel.add(barStylePanel);
            styleInnerPanel.add(lineRadio);
            styleInnerPanel.add(lineLabel);
            styleInnerPanel.add(trackLineStyleCombo);
            // SpringUtilities arguments are rows, columns, initial x and y, and x and y padding,
            // giving a 3x3 grid of radio, label and editor per style.
            SpringUtilities.makeCompactGrid(styleInnerPanel, 3, 3, 0, 0, 4, 4);
        } else {
            styleInnerPanel.add(shapeLabel);
            styleInnerPanel.add(segmentStyleCombo);

            SpringUtilities.makeCompactGrid(styleInnerPanel, 1, 2, 0, 0, 4, 4);
        }

        JPanel styleOuterPanel = new JPanel();
        styleOuterPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Track Style"));
        styleOuterPanel.add(styleInnerPanel);

        // The maximum size caps the width so BoxLayout does not stretch the panel across the menu.
        styleOuterPanel.setMaximumSize(
                new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
        styleOuterPanel.setBackground(new Color(255, 255, 230));

        // COLOR GRADIENT MODE PANEL

        JPanel topColorModePanel = new JPanel();
        topColorModePanel.setLayout(new BoxLayout(topColorModePanel, BoxLayout.LINE_AXIS));
        topColorModePanel.add(gradientModeCheckBox);
        topColorModePanel.add(gradientDataSetCombo.getJComboBox());

        JPanel botColorModePanel = assembleGradientPanel();

        topColorModePanel.setBackground(new Color(230, 255, 255));
        botColorModePanel.setBackground(new Color(230, 255, 255));

        JPanel colorModePanel = new JPanel();
        colorModePanel.setLayout(new BoxLayout(colorModePanel, BoxLayout.PAGE_AXIS));
        colorModePanel.setBorder(
                GuiUtilityMethods.getTitledBorder(
                        "Gradient Mode: attach a Data Set (shape style only)"));
        colorModePanel.setToolTipText(
                "<html>When 'Gradient Mode' is enabled, the Locations in the track are colored according to the values<br>&nbsp&nbsp"
                        + " in the associated Data Set.  For example, a transciption expression Data Set could be used to<br>&nbsp&nbsp"
                        + " color the Locations of a gene track.  Note that the attached Data Set must use the same Location<br>&nbsp&nbsp"
                        + " Set as the track itself.");
        colorModePanel.add(topColorModePanel);
        colorModePanel.add(botColorModePanel);

        colorModePanel.setMaximumSize(
                new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
        colorModePanel.setBackground(new Color(230, 255, 255));

        // EDIT MODE PANEL

        JPanel editModePanel = new JPanel();

        // For tiled sets this panel stays empty and is never added to the tab.
        if (!isTiledSet) {

            editModePanel.setLayout(new BoxLayout(editModePanel, BoxLayout.LINE_AXIS));
            editModePanel.setBorder(
                    GuiUtilityMethods.getTitledBorder("Edit Mode: attach a boolean Data Set (shape style only)"));
            editModePanel.setToolTipText(
                    "<html>When 'Edit Mode' is enabled, the Locations in the track can be clicked to toggle between<br>&nbsp&nbsp"
                            + " three states: <i>'True'</i>, <i>'False'</i>, or <i>'Undedided'</i>.  These states are saved in the<br>&nbsp&nbsp"
                            + " attached boolean Data Set.  Recommended use is to then use the boolean 'Data Set' to filter<br>&nbsp&nbsp"
                            + " undesired Locations.  Note that the attached boolean Data Set must use the same Location Set as<br>&nbsp&nbsp"
                            + " the track itself.");

            editModePanel.add(addNewEditableDataSetButton);
            editModePanel.add(editModeCheckBox);
            editableDataSetCombo.getJComboBox().setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
            editModePanel.add(editableDataSetCombo.getJComboBox());
            editModePanel.setMinimumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
            editModePanel.setBackground(new Color(255, 235, 255));
        }

        // Y-COORDINATE PANEL

        JPanel yAxisPanel = new JPanel();
        yAxisPanel.setLayout(new BoxLayout(yAxisPanel, BoxLayout.X_AXIS));

        yAxisPanel.setBorder(
                GuiUtilityMethods.getTitledBorder("Select Y-coordinate Location (shape style only)"));

        yAxisPanel.add(bindToYAxisButton);
        yAxisPanel.add(Box.createHorizontalGlue());
        yAxisPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
        yAxisPanel.setToolTipText(
                GuiUtilityMethods.wrapTextWithNewLine(
                        "<html>If selected, the track will appear at the y=0 axis along with any primary axis elements.  If no primary axis elements are"
                                + " selected, the track will appear above all other tracks.",
                        100,
                        "<br>"));

        // Stack track panel

        JPanel stackTrackPanel =
                GuiUtilityMethods.getBasicBoxLayoutPanel("Stack Track (shape style only)");

        // Stack controls are also built only for non-tiled sets, mirroring the edit panel.
        if (!isTiledSet) {

            stackTrackPanel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(enableStackModeCheckBox));
            stackTrackPanel.add(
                    GuiUtilityMethods.leftAlignUsingBoxLayout(
                            numShapesToStackSpinner, numShapesLabel));
            stackTrackPanel.setToolTipText(
                    GuiUtilityMethods.wrapTextWithNewLine(
                            "<html>This mode prevents <b>Location</b>s from overlapping by stacking them above one another.  Note that"
                                    + " when using this mode any text that is normally displayed inside of a shape may be omitted if the shape's"
                                    + " height is too small.  Also, please note that this setting is ignored for the specific case of a <b>Location"
                                    + " Set</b> of <b>Location Type</b> <i>Gene</i> that is of the <i>Directional Axis</i> shape style.",
                            125,
                            "<br>"));

            numShapesToStackSpinner.setToolTipText(
                    GuiUtilityMethods.wrapTextWithNewLine(
                            "<html>The height of a shape in a stack track is a fraction of those in a normal track (specifically, it is"
                                    + " the regular height divided by the number of shapes to stack).  If so many <b>Location</b>s overlap that"
                                    + " the <i>number of <b>Location</b>s to stack</i> is exceeded, the <b>Location</b> heights are shrunk even"
                                    + " further such that all will fit in the track.",
                            100,
                            "<br>"));
        }
        // final layout
        JPanel tabPanel = new JPanel();
        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.PAGE_AXIS));
        tabPanel.add(heightPanel);
        tabPanel.add(styleOuterPanel);
        tabPanel.add(colorModePanel);

        if (!isTiledSet) {
            tabPanel.add(editModePanel);
        }

        tabPanel.add(yAxisPanel);

        if (!isTiledSet) {
            tabPanel.add(stackTrackPanel);
        }

        tabPanel.add(Box.createVerticalGlue());

        // The main color is chosen on its own tab; the chooser instance is the same one read on
        // submit.
        JTabbedPane tabPane = new JTabbedPane();
        tabPane.addTab("Plot Style", tabPanel);
        tabPane.addTab("Color", colorChooser);

        this.add(tabPane, BorderLayout.CENTER);
    }

    /**
     * Validates the gradient bounds first, then writes color, stroke, format, axis binding,
     * gradient, edit, stack and height, marks the style selected, and closes.
     */
    private void attemptToFinalize() {
        // Requires min < max and min <= mid <= max. For example, min 0, mid 0, max 4 passes, but
        // min 4, max 4 fails. On failure the dialog stays open and the style is left unchanged.
        if (gradientModeCheckBox.isEnabled() && gradientModeCheckBox.isSelected()
                && gradientDataSetCombo.getCurrentSelectedObject() != null) {
            Double minVal = (Double) minSpin.getValue();
            Double midVal = (Double) midSpin.getValue();
            Double maxVal = (Double) maxSpin.getValue();
            if (minVal >= maxVal || midVal > maxVal || midVal < minVal) {
                JOptionPane optionPane = new JOptionPane();
                optionPane.setMessage("Invalid: Min < Mid < Max");
                optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
                JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
                dialog.setVisible(true);
                return;
            }
        }

        // Color and stroke are written on every submit, whichever style is chosen.
        submittedStyle.setColor(colorChooser.getColor());

        submittedStyle.setStroke(trackLineStyleCombo.getCurrentStroke());

        // handle styling

        if (shapeRadio.isSelected()) {
            // In shape mode the chosen shape is stored. Otherwise the format is TrackBar, or
            // TrackLine when neither shape nor bar is selected.
            submittedStyle.setSegmentFormat(segmentStyleCombo.getCurrentFormat());
        } else { // set as bar or line
            if (barRadio.isSelected()) {
                submittedStyle.setSegmentFormat(PlotSegmentFormat.TrackBar);
            } else { // line
                submittedStyle.setSegmentFormat(PlotSegmentFormat.TrackLine);
            }
        }

        // used if mode is allowed for style (e.g., shape) as it is not relevant otherwise

        boolean isAxisMode =
                shapeRadio.isSelected()
                        && bindToYAxisButton.isEnabled()
                        && bindToYAxisButton.isSelected();

        // Axis binding is stored only for shapes; bar and line styles always clear it.
        submittedStyle.setAxisBound(isAxisMode);

        // handle color gradient mode
        if (gradientModeCheckBox.isEnabled() && gradientModeCheckBox.isSelected()) {

            DataSet ds = gradientDataSetCombo.getCurrentSelectedObject();

            // A null selection stores null bounds, and the null data set is stored just after.
            if (ds != null) {

                Double minVal = (Double) minSpin.getValue();
                Double midVal = (Double) midSpin.getValue();
                Double maxVal = (Double) maxSpin.getValue();

                submittedStyle.setMinMidMax(new Double[] {minVal, midVal, maxVal});

                submittedStyle.setColorsForColorGradient(minColor, midColor, maxColor);
            } else {
                submittedStyle.setMinMidMax(new Double[] {null, null, null});
            }

            // Stored even when null, which replaces any earlier gradient data set.
            submittedStyle.setOptionalGradientModeDataSet(ds);

        } else {
            // A disabled or unchecked gradient box clears both the data set and the bounds.
            submittedStyle.setOptionalGradientModeDataSet(null);
            submittedStyle.setMinMidMax(new Double[] {null, null, null});
        }

        // Tiled sets skip edit and stack handling, leaving those stored values unchanged.
        if (!isTiledSet) {
            // handle edit mode
            if (editModeCheckBox.isEnabled() && editModeCheckBox.isSelected()) {
                submittedStyle.setOptionalEditModeDataSet(
                        editableDataSetCombo.getCurrentSelectedObject());
            } else {
                submittedStyle.setOptionalEditModeDataSet(null);
            }

            // handle stack mode
            if (enableStackModeCheckBox.isEnabled() && enableStackModeCheckBox.isSelected()) {

                // The value is an Integer because its model was built from int values; null turns
                // stacking off.
                submittedStyle.setStackTrack((Integer) numShapesToStackSpinner.getValue());
            } else {
                submittedStyle.setStackTrack(null);
            }
        }
        // handle preferred track height
        Double val = (Double) preferredTrackHeightSpinner.getValue();

        // The height is written only when the spinner holds a value.
        if (val != null) {
            submittedStyle.setPreferredTrackHeight(val);
        }

        // attempt to finalize

        submittedStyle.setSelected(true);

        // Closes only after every field has been written.
        close();
    }

    /**
     * Detects the new data set by comparing the boolean data sets before and after the modal menu.
     * This relies on launchInModalFrame returning after the menu closes.
     */
    private void createNewEditModeDataSet() {

        GuiUtilityMethods.disableCloseOfParentalJDialog(this);

        // get current ds that use the location set
        List<DataSet> currentBoolSets =
                AnnoIndex.getInstance()
                        .dataSet_GET_FOR_VALUETYPE_LOCATIONSET_ORDERED(
                                ValueType.Boolean, submittedStyle.getLocationSet(), true);

        // initialize window for creation of a new data set
        AddEditModeDataSetMenu menu =
                new AddEditModeDataSetMenu(submittedStyle.getLocationSet(), null);

        GUIController.getInstance()
                .launchInModalFrame(menu, new Dimension(600, 400), "Add Edit Mode Data Set");

        // Restores the parent dialog's close behaviour once the modal menu has returned.
        GuiUtilityMethods.enableCloseOfParentalJDialog(this);

        List<DataSet> newBoolSets =
                AnnoIndex.getInstance()
                        .dataSet_GET_FOR_VALUETYPE_LOCATIONSET_ORDERED(
                                ValueType.Boolean, submittedStyle.getLocationSet(), true);

        // Equal counts are taken to mean nothing was added; for example, three sets before and
        // three after leave the combo unchanged.
        if (newBoolSets.size() == currentBoolSets.size()) {
            return;
        }

        // select the newly created data set
        for (DataSet ds : newBoolSets) {
            // The first set missing from the old list is treated as the new one. Checking edit
            // mode fires its listener, which clears gradient mode before the refresh.
            if (!currentBoolSets.contains(ds)) {
                editableDataSetCombo.reinitializeBox(newBoolSets);
                editableDataSetCombo.setObjectAsSelected(ds);
                editModeCheckBox.setSelected(true);
                updateModePanels();
                break;
            }
        }
    }

    private void close() {
        GuiUtilityMethods.closeFrame(this);
    }

    /**
     * Pushes the main color to every preview. The gradient colors are regenerated only while the
     * gradient preset is selected, so custom or fixed presets survive color changes.
     */
    private class ColorListener implements ChangeListener {
        @Override
        public void stateChanged(ChangeEvent e) {
            segmentStyleCombo.setLineColor(colorChooser.getColor());
            barStylePanel.setColor(colorChooser.getColor());
            trackLineStylePanel.setColor(colorChooser.getColor());

            trackLineStyleCombo.setLineColor(colorChooser.getColor());

            // For example, after the user picks a color with a min swatch button, the preset
            // becomes custom, and later main-color changes skip this branch.
            if (colorCombo.getCurrentSelectedObject() == ThreeColorScheme.gradient) {
                Color[] minMidMax =
                        TrackStyle.getSuggestedMinMidMaxColors(colorChooser.getColor());

                updateGradientColors(minMidMax);
                updateModePanels();
            }
        }
    }
}
