/*
 * Lists motifs, each drawn as a logo, with a line-style column in a sortable table backed by
 * MotifSelectionLineTableModel through a TableSorter. The constructor sets row-only selection,
 * adds a motif comparator to the sorter, and registers renderers for line settings, tooltip text
 * and logos. It also makes rows tall enough for logos and assigns column widths.
 */
package gui.menus.util.compactXYPlot.tables;

import annotations.SequenceSet;
import annotations.motifs.ScorableSeq;

import gui.menus.components.motif.AbstractMotifLogoLabel;
import gui.menus.components.motif.MotifLabel;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsMotif;
import gui.table.rendererseditors.LineRenderer;
import gui.table.rendererseditors.MotifLogoLabelRenderer;
import gui.table.rendererseditors.TableSorter;
import gui.table.rendererseditors.ToolTipRenderer;

import java.util.Comparator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

import utilities.gui.ColorPool;

public class MotifSelectionLineTable extends JTable {

    private final MotifSelectionLineTableModel model;

    public MotifSelectionLineTable(SequenceSet sequenceSet, ScorableSeq[] motifs, ColorPool colorPool, List<CompactXyRangeAxis> axes, CompactXyRangeAxis defaultAxis) {
        this.model = new MotifSelectionLineTableModel(sequenceSet, motifs, colorPool, axes, defaultAxis);
        TableSorter sorterModel = new TableSorter(model, getTableHeader());
        setModel(sorterModel);
        getTableHeader().setReorderingAllowed(false);
        setColumnSelectionAllowed(false);
        setCellSelectionEnabled(false);
        setRowSelectionAllowed(true);

        // Columns of class MotifLabel sort by motif length, shortest first; equal lengths fall
        // back to the name in reverse order. Example: lengths 6 and 8 put the 6 first, and two
        // length-8 motifs "A" and "B" order as "B" then "A".
        sorterModel.setColumnComparator(MotifLabel.class, new Comparator<AbstractMotifLogoLabel>() {
            @Override
            public int compare(AbstractMotifLogoLabel arg0, AbstractMotifLogoLabel arg1) {
                // sort based on the motif length (ascending) and then on the alphabetical name (descending)
                ScorableSeq motif1 = arg0.getMotif();
                ScorableSeq motif2 = arg1.getMotif();
                if (motif1.getLength() != motif2.getLength()) {
                    return Integer.valueOf(motif1.getLength()).compareTo(motif2.getLength());
                } else {
                    return motif2.getName().compareTo(motif1.getName());
                }
            }
        });

        // The model's line column reports CompactXySettingsMotif, so this renderer draws the line
        // sample there.
        setDefaultRenderer(CompactXySettingsMotif.class, new LineRenderer(0));
        for (int i = 2; i < 5; i++) {
            // getColumnClass goes through the view to the model, so columns 2 to 4 get tooltip
            // rendering for whatever classes they report. Columns sharing a class share the
            // renderer.
            setDefaultRenderer(getColumnClass(i), new ToolTipRenderer(true));
        }
        // This is registered after the tooltip renderers, so it replaces a tooltip renderer
        // registered for the same class.
        setDefaultRenderer(AbstractMotifLogoLabel.class, new MotifLogoLabelRenderer());

        // At 40 pixels, rows leave room for the motif logos.
        setRowHeight(40);

        TableColumn column = null;
        // Six columns get explicit widths; any further column gets 50.
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            column = getColumnModel().getColumn(i);
            switch (i) {
                case 0:
                    column.setPreferredWidth(25);
                    break;
                case 1: // Color
                    column.setPreferredWidth(40);
                    break;
                case 2:
                    column.setPreferredWidth(250);
                    break;
                case 3:
                    column.setPreferredWidth(200);
                    break;
                case 4:
                    column.setPreferredWidth(100);
                    break;
                case 5:
                    column.setPreferredWidth(300);
                    break;
                default:
                    column.setPreferredWidth(50);
                    break;
            }
        }
    }

    /**
     * Returns the model behind the sorter, which holds the motif settings the view does not
     * expose.
     */
    public MotifSelectionLineTableModel getCoreModel() {
        return model;
    }

}
