/*
 * Shows the given motifs, together with their sequence set, in a selection table inside a scroll
 * pane titled "Select Motif(s)" and returns the settings of the rows the user chose.
 */
package gui.menus.util.compactXYPlot.menu;

import annotations.SequenceSet;
import annotations.motifs.ScorableSeq;

import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsMotif;
import gui.menus.util.compactXYPlot.tables.MotifSelectionLineTable;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import utilities.gui.ColorPool;
import utilities.gui.GuiUtilityMethods;

public class CompactXyMotifTab extends JPanel {
    private final MotifSelectionLineTable table;

    public CompactXyMotifTab(SequenceSet sequenceSet, ScorableSeq[] motifs, ColorPool colorPool, List<CompactXyRangeAxis> axes, CompactXyRangeAxis defaultAxis) {
        // The sequence set, colour pool, axis list and default axis are handed to the table and
        // not kept by this panel.
        this.table = new MotifSelectionLineTable(sequenceSet, motifs, colorPool, axes, defaultAxis);
        initLayout();
    }

    private void initLayout() {
        this.setLayout(new BorderLayout());
        this.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Select Motif(s)"));
        JScrollPane scroll = new JScrollPane(this.table);
        this.add(scroll, BorderLayout.CENTER);
    }

    /**
     * Delegates to the table's model and returns settings only for rows that are both selected and
     * visible. Nothing is cached here, so each call reflects the table at that moment.
     */
    public List<CompactXySettingsMotif> getSettings() {
        return this.table.getCoreModel().getCurrentlySelectedAndVisibleSettings();
    }
}
