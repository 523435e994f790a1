/*
 * Shows data sets in a sortable checkbox table with name, description and project columns, and
 * wires a button panel to the selection state. The constructor wraps a DataSetSelectionTableModel
 * in a TableSorter. The core model filters rows by a location set, or by that set's sequence set
 * when show-all is on, and the button actions only touch rows inside that filter. Until a location
 * set is given through the core model's showForLocationSet, select all and select none change
 * nothing and the search box gets no data sets.
 */
package gui.menus.components.tables;

import annotations.DataSet;

import gui.main.GUIController;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.table.rendererseditors.TableSorter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * A JTable for the purpose of choosing Data Sets.
 * 
 */
@SuppressWarnings({"serial", "unchecked"})
public class DataSetSelectionTable extends JTable {

    private final DataSetSelectionTableModel model;

    public DataSetSelectionTable(DataSet[] dataSets
    ) {
        model = new DataSetSelectionTableModel(dataSets);
        TableSorter sorterModel = new TableSorter(model, getTableHeader());
        setModel(sorterModel);
        getTableHeader().setReorderingAllowed(false);
        setColumnSelectionAllowed(false);
        setCellSelectionEnabled(false);
        setRowSelectionAllowed(true);

        TableColumn column = null;
        // Widths follow the core model's four columns: checkbox, name, description and project.
        // Any further column would get 150.
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            column = getColumnModel().getColumn(i);
            switch (i) {
                case 0:
                    column.setPreferredWidth(25); // Checkbox
                    break;
                case 1:
                    column.setPreferredWidth(250); // Name
                    break;
                case 2:
                    column.setPreferredWidth(300); // Description
                    break;
                case 3:
                    column.setPreferredWidth(250); // Project
                    break;
                default:
                    column.setPreferredWidth(150);
                    break;
            }
        }
    }

    // Passes through to the core model. The model returns at once if the flag is unchanged;
    // otherwise it rebuilds the hidden rows and fires a full data change.
    public void toggleShowAllLocationSetsForCurrentSequenceSets(boolean show) {
        model.toggleShowAllLocationSetsForCurrentSequenceSets(show);
    }

    /**
     * Hook up elements of the button panel to this table
     *
     * @param buttonPanel
     */
    public void hookUpButtonPanel(final SelectAndSearchButtonPanel buttonPanel) {
        buttonPanel.getSearchAndSelectButton().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Only data sets that match the current filter are offered. With no location set
                // shown, the array is empty.
                SearchBox<DataSet> searchBox
                        = new SearchBox<DataSet>(model.getCurrentlyVisibleDataSets(),
                                2);
                GUIController.getInstance().launchInModalFrame(searchBox,
                        new Dimension(400, 400), "Data Set Search");
                // Each chosen set is selected by reference through selectDataSet. A set that is
                // already selected fires no event.
                List<DataSet> selected = searchBox.getSelectedItems();
                for (DataSet ds : selected) {
                    model.selectDataSet(ds);
                }
            }
        });
        buttonPanel.getSelectAllButton().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                // Changes only rows that match the current filter; rows outside it keep their
                // state.
                model.setCurrentlyVisibleSelectionState(true);
            }
        });

        buttonPanel.getSelectNoneButton().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                model.setCurrentlyVisibleSelectionState(false);
            }
        });
    }

    // Callers need this for the filter and selection methods, because getModel returns the sorter.
    public DataSetSelectionTableModel getCoreModel() {
        return model;
    }
}
