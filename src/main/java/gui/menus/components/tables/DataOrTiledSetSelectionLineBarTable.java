/*
 * Shows data sets in a sortable table with a checkbox, a per-set plot-settings column, name,
 * description and project, and wires a button panel to the selection state. The constructor wraps
 * a DataOrTiledSetSelectionLineBarTableModel in a TableSorter. As a result getModel returns the
 * sorter, while getCoreModel returns the model that holds the selection flags and settings. The
 * button listeners call the core model directly, not through the sorter.
 */
package gui.menus.components.tables;

import annotations.DataSet;

import gui.main.GUIController;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.util.compactPlot.PromoterDataSettings;
import gui.table.rendererseditors.LineBarRenderer;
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
public class DataOrTiledSetSelectionLineBarTable extends JTable {

    private final DataOrTiledSetSelectionLineBarTableModel model;

    public DataOrTiledSetSelectionLineBarTable(DataSet[] dataSets
    ) {
        model = new DataOrTiledSetSelectionLineBarTableModel(dataSets);
        TableSorter sorterModel = new TableSorter(model, getTableHeader());
        // From here on, table calls to the model go through the sorter; the field keeps the core
        // model for selection calls.
        setModel(sorterModel);
        getTableHeader().setReorderingAllowed(false);
        setColumnSelectionAllowed(false);
        setCellSelectionEnabled(false);
        setRowSelectionAllowed(true);
        // Registers the line-bar renderer for PromoterDataSettings, which is the type the core
        // model returns for column 1.
        setDefaultRenderer(PromoterDataSettings.class, new LineBarRenderer(0));
        TableColumn column = null;
        // Widths follow the core model's five columns: checkbox, color box, name, description and
        // project. Any further column would get 150.
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            column = getColumnModel().getColumn(i);
            switch (i) {
                case 0:
                    column.setPreferredWidth(25); // Checkbox
                    break;
                case 1:
                	column.setPreferredWidth(40); // Color box
                	break;
                case 2:
                    column.setPreferredWidth(250); // Name
                    break;
                case 3:
                    column.setPreferredWidth(300); // Description
                    break;
                case 4:
                    column.setPreferredWidth(250); // Project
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
        buttonPanel.getSearchAndSelectButton().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The search box is filled from getCurrentlyVisibleDataSets, which in this model
                // returns every data set whether or not its row is hidden.
                SearchBox<DataSet> searchBox
                        = new SearchBox<DataSet>(model.getCurrentlyVisibleDataSets(),
                                2);
                GUIController.getInstance().launchInModalFrame(searchBox,
                        new Dimension(400, 400), "Data Set Search");
                // The chosen items are read once the launch call returns. Each chosen set is
                // marked through selectDataSet, which matches by reference and fires no event for
                // a set that is already selected.
                List<DataSet> selected = searchBox.getSelectedItems();
                for (DataSet ds : selected) {
                    model.selectDataSet(ds);
                }
            }
        });
        buttonPanel.getSelectAllButton().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                // Selects every data set, including hidden ones, and fires one full data change.
                model.setCurrentlyVisibleSelectionState(true);
            }
        });

        buttonPanel.getSelectNoneButton().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                model.setCurrentlyVisibleSelectionState(false);
            }
        });
    }

    // Callers need this to reach selection and settings, because getModel returns the sorter.
    public DataOrTiledSetSelectionLineBarTableModel getCoreModel() {
        return model;
    }
}
