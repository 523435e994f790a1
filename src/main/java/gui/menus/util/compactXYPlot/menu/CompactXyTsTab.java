/*
 * Wraps a TiledSetSelectionLineTable in a titled scroll pane so the user can tick Tiled Sets to
 * plot. The table receives the shared color pool, the shared axis list and a default axis, and
 * getSettings passes the settings of the ticked rows back to the menu.
 */
package gui.menus.util.compactXYPlot.menu;

import annotations.TiledSet;

import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsTiledSet;
import gui.menus.util.compactXYPlot.tables.TiledSetSelectionLineTable;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utilities.gui.ColorPool;
import utilities.gui.GuiUtilityMethods;

/**
 * A tab contained in the compact xy plot menu.
 */
public class CompactXyTsTab extends JPanel {

    private final TiledSetSelectionLineTable table;

    public CompactXyTsTab(TiledSet[] tiledSets, ColorPool colorPool, List<
            CompactXyRangeAxis> axes, CompactXyRangeAxis defaultAxis) {
        table = new TiledSetSelectionLineTable(tiledSets, colorPool, axes, defaultAxis);
        initLayout();
    }

    private void initLayout() {
        setLayout(new BorderLayout());
        setBorder(GuiUtilityMethods.getSimpleTitledBorder("Select Tiled Set(s)"));
        JScrollPane scroll = new JScrollPane(table);
        add(scroll, BorderLayout.CENTER);
    }
    
    /**
     * @return Returns the list of Tiled Sets currently showing and selected.
     */
    public List<CompactXySettingsTiledSet> getSettings(){
        // Delegates to the table's core model, which returns only rows that are both selected and
        // currently visible.
        return table.getCoreModel().getCurrentlySelectedAndVisibleSettings();
    }
}
