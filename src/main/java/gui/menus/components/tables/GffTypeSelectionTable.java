/*
 * Shows GFF types in a sortable checkbox table with entry counts and, when per-type data counts
 * are given, a with-data column. The constructor wraps a GffTypeSelectionTableModel in a
 * TableSorter and gives the Integer count columns a formatted renderer. Only the button panel's
 * select-all and select-none buttons are wired, and each sets every row at once.
 */
package gui.menus.components.tables;

import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.table.rendererseditors.IntegerFormattedRenderer;
import gui.table.rendererseditors.TableSorter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * A JTable for the purpose of choosing GFF types.
 * 
 */
@SuppressWarnings({"serial", "unchecked"})
public class GffTypeSelectionTable extends JTable {

    private final GffTypeSelectionTableModel model;

    public GffTypeSelectionTable(String[] types, String[] names, Integer[] counts, Integer[] dataCountsOrNull, boolean showDataColumn) {
        model = new GffTypeSelectionTableModel(types, names, counts, dataCountsOrNull);
        TableSorter sorterModel = new TableSorter(model, getTableHeader());
        setModel(sorterModel);
        getTableHeader().setReorderingAllowed(false);
        setColumnSelectionAllowed(false);
        setCellSelectionEnabled(false);
        setRowSelectionAllowed(true);
        
        // Use formatted renderer for counts
        setDefaultRenderer(Integer.class, new IntegerFormattedRenderer());

        TableColumn column = null;
        // The core model has four columns only when dataCountsOrNull is non-null, so case 3
        // applies only then.
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            column = getColumnModel().getColumn(i);
            switch (i) {
                case 0:
                    column.setPreferredWidth(25); // Checkbox
                    // The max width stops the checkbox column from widening when the table
                    // resizes.
                    column.setMaxWidth(25); // Checkbox
                    break;
                case 1:
                    column.setPreferredWidth(250); // Type
                    break;
                case 2:
                    column.setPreferredWidth(100); // Count
                    break;
                case 3:
                    column.setPreferredWidth(100); // Data Count
                    break;
                default:
                    column.setPreferredWidth(150);
                    break;
            }
        }
    }

    /**
     * Hook up elements of the button panel to this table
     *
     * @param buttonPanel
     */
    public void hookUpButtonPanel(final SelectAndSearchButtonPanel buttonPanel) {
        buttonPanel.getSelectAllButton().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                // Sets every row and fires one full data change rather than one event per row.
                model.setSelectionState(true);
            }
        });

        buttonPanel.getSelectNoneButton().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                model.setSelectionState(false);
            }
        });
    }

    // Callers read the chosen types through this, because getModel returns the sorter.
    public GffTypeSelectionTableModel getCoreModel() {
        return model;
    }
}
