/*
 * Edits one range axis of a compact XY plot. The constructor copies the axis name, auto-range
 * flag, bounds and side into Swing controls, and updateAxisUsingCurrentSettings writes them back.
 * The steps run in a fixed order: build the controls, attach the auto-range listener, seed the
 * values, then lay out. Because the listener is attached before the values are seeded, it already
 * reacts while settings load. The axis object is changed in place, so its owner sees edits only
 * once the update method is called.
 */
package gui.menus.util.compactXYPlot.menu;

import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import org.jfree.chart.axis.AxisLocation;

import utilities.gui.GuiUtilityMethods;

public class CompactXyAxisSubPanel extends JPanel {
    private final CompactXyRangeAxis axis;
    private final JCheckBox cbAutoRange;
    /**
     * Bounds spinners start at -3.0 and 3.0, range over plus or minus 100000 and step by 0.1. The
     * double step makes their values Double, which the update method casts to.
     */
    private final JToolTippedSpinner spinMin, spinMax;
    private final JRadioButton rbLeft, rbRight;
    private final JTextArea textPanel;

    public CompactXyAxisSubPanel(CompactXyRangeAxis axis) {
        this.axis = axis;
        this.cbAutoRange = new JCheckBox("Auto-range axis");
        this.textPanel = new JTextArea(axis.getAxisName());
        this.spinMin = new JToolTippedSpinner(new SpinnerNumberModel(-3.0, -100000, 100000, .1));
        this.spinMax = new JToolTippedSpinner(new SpinnerNumberModel(3.0, -100000, 100000, .1));
        ButtonGroup group = new ButtonGroup();
        this.rbLeft = new JRadioButton("Left");
        this.rbRight = new JRadioButton("Right");
        group.add(this.rbLeft);
        group.add(this.rbRight);
        initListeners();
        initSettings();
        initLayout();
    }

    private void initListeners() {
        this.cbAutoRange.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Spinners can be used only while auto-range is off. Ticking the box disables the
                // manual bounds, and unticking enables them again.
                spinMin.setEnabled(!cbAutoRange.isSelected());
                spinMax.setEnabled(!cbAutoRange.isSelected());
            }
        });
    }

    private void initSettings() {
        // For an auto-ranging axis, the spinners keep their -3.0/3.0 defaults and are disabled.
        // Otherwise they show the axis's current lower and upper bounds.
        if (this.axis.getNumberAxis(false).isAutoRange()) {
            this.cbAutoRange.setSelected(true);
            this.spinMin.setEnabled(false);
            this.spinMax.setEnabled(false);
        } else {
            this.spinMin.setValue(this.axis.getNumberAxis(false).getLowerBound());
            this.spinMax.setValue(this.axis.getNumberAxis(false).getUpperBound());
        }
        // Any location other than TOP_OR_LEFT selects Right.
        if (this.axis.getAxisLocation() == AxisLocation.TOP_OR_LEFT) {
            this.rbLeft.setSelected(true);
        } else {
            this.rbRight.setSelected(true);
        }
    }

    private void initLayout() {
        this.setLayout(new BorderLayout());
        this.setBorder(GuiUtilityMethods.getSimpleTitledBorder(this.axis.getAxisName(), GuiUtilityMethods.INNER_TITLED_BORDER_COLOR));
        this.textPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        JPanel textEntry = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
        textEntry.add(new JLabel("Axis Name: "));
        textEntry.add(this.textPanel);
        textEntry.add(Box.createHorizontalGlue());
        textEntry.setBorder(new EmptyBorder(0, 2, 4, 2));
        this.add(textEntry, BorderLayout.NORTH);
        JPanel grid = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
        JPanel rbGrid = new JPanel(new GridLayout(1, 2));
        rbGrid.setBackground(rbGrid.getBackground().darker());
        rbGrid.add(this.rbLeft);
        rbGrid.add(this.rbRight);
        grid.add(rbGrid);
        JPanel innerGrid = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
        grid.add(Box.createHorizontalStrut(45));
        innerGrid.add(GuiUtilityMethods.leftAlignUsingBoxLayout(this.cbAutoRange));
        innerGrid.add(Box.createHorizontalStrut(15));
        innerGrid.add(GuiUtilityMethods.leftAlignUsingBoxLayout("Y-min: ", this.spinMin));
        innerGrid.add(Box.createHorizontalStrut(5));
        innerGrid.add(GuiUtilityMethods.leftAlignUsingBoxLayout("Y-max: ", this.spinMax));
        grid.add(innerGrid);
        JPanel spacer = new JPanel();
        spacer.setPreferredSize(new Dimension(1000, 12));
        grid.add(spacer);
        this.add(grid, BorderLayout.CENTER);
    }

    /**
     * Returns false after showing a dialog when the manual bounds are not strictly increasing; for
     * example, min 3.0 with max 3.0 is rejected. The name and auto-range flag are written before
     * that check, so they stay applied even on a false return. The bounds and location are left
     * untouched in that case.
     */
    protected boolean updateAxisUsingCurrentSettings() {
        this.axis.setAxisName(this.textPanel.getText());
        this.axis.getNumberAxis(false).setAutoRange(this.cbAutoRange.isSelected());
        if (!this.cbAutoRange.isSelected()) {
            double min = (Double) this.spinMin.getValue();
            double max = (Double) this.spinMax.getValue();
            if (min >= max) {
                JOptionPane.showMessageDialog(null, "Axis min cannot exceed max!");
                return false;
            }
            // Bounds are written only when auto-range is off, so an auto-ranging axis keeps
            // whatever bounds it already had.
            this.axis.getNumberAxis(false).setLowerBound(min);
            this.axis.getNumberAxis(false).setUpperBound(max);
        }
        // Left maps to TOP_OR_LEFT and Right to BOTTOM_OR_RIGHT, matching how initSettings reads
        // the location.
        if (this.rbLeft.isSelected()) {
            this.axis.setAxisLocation(AxisLocation.TOP_OR_LEFT);
        } else {
            this.axis.setAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);
        }
        return true;
    }
}
