/*
 * Lists one CompactXyAxisSubPanel per axis given, in a single-column grid. attemptToUpdateAxes
 * tells each sub-panel to write its current bounds or auto-range setting back into its axis.
 */
package gui.menus.util.compactXYPlot.menu;

import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import utilities.gui.GuiUtilityMethods;

public class CompactXyAxesTab extends JPanel {
    /**
     * Panels keep the order of the axes list passed to the constructor.
     */
    private final List<CompactXyAxisSubPanel> axisPanels = new ArrayList<CompactXyAxisSubPanel>();

    public CompactXyAxesTab(List<CompactXyRangeAxis> axes) {
        for (CompactXyRangeAxis axis : axes) {
            this.axisPanels.add(new CompactXyAxisSubPanel(axis));
        }
        initLayout();
    }

    private void initLayout() {
        this.setLayout(new BorderLayout());
        this.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
                "<html>Up to six different axes can be used in the plot (three on each side).  "
                        + "You can choose the axis for each individual item being plotted in the "
                        + "other tabs.  Here you can set whether the axis 'auto-ranges' or whether "
                        + "it maintains specific lower/upper y-axis bounds.",
                100, "<br>"));
        // One grid row per axis panel, so every axis gets the same height.
        JPanel axisPanel = new JPanel(new GridLayout(this.axisPanels.size(), 1));
        axisPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Configure Axes"));
        for (CompactXyAxisSubPanel p : this.axisPanels) {
            axisPanel.add(p);
        }
        JPanel axisOuter = GuiUtilityMethods.getBasicBoxLayoutPanel();
        axisOuter.add(axisPanel);
        GuiUtilityMethods.addGreedySpacer(axisOuter);
        this.add(axisOuter, BorderLayout.CENTER);
    }

    /**
     * Every panel is updated even after one fails, and the result is false if any of them failed.
     */
    public boolean attemptToUpdateAxes() {
        boolean success = true;
        for (CompactXyAxisSubPanel p : this.axisPanels) {
            boolean ok = p.updateAxisUsingCurrentSettings();
            if (!ok) {
                success = false;
            }
        }
        return success;
    }

    @Override
    public void requestFocus() {
        // Focus goes to the first axis panel.
        this.axisPanels.get(0).requestFocus();
    }
}
