/*
 * Shows the given location sets in a selection table inside a scroll pane titled "Select Location
 * Set(s)" and returns the settings of the rows the user chose.
 */
package gui.menus.util.compactXYPlot.menu;

import annotations.LocationSet;

import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsLocationSet;
import gui.menus.util.compactXYPlot.tables.LocationSetSelectionLineTable;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utilities.gui.ColorPool;
import utilities.gui.GuiUtilityMethods;

public class CompactXyLsTab extends JPanel {
    private final LocationSetSelectionLineTable table;

    public CompactXyLsTab(LocationSet[] locationSets, ColorPool colorPool, List<CompactXyRangeAxis> axes, CompactXyRangeAxis defaultAxis) {
        // The colour pool, axis list and default axis are handed to the table and not kept by this
        // panel.
        this.table = new LocationSetSelectionLineTable(locationSets, colorPool, axes, defaultAxis);
        initLayout();
    }

    private void initLayout() {
        this.setLayout(new BorderLayout());
        this.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Select Location Set(s)"));
        JScrollPane scroll = new JScrollPane(this.table);
        this.add(scroll, BorderLayout.CENTER);
    }

    /**
     * Delegates to the table's model and returns settings only for rows that are both selected and
     * visible. Nothing is cached here, so each call reflects the table at that moment.
     */
    public List<CompactXySettingsLocationSet> getSettings() {
        return this.table.getCoreModel().getCurrentlySelectedAndVisibleSettings();
    }

}
