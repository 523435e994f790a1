package gui.menus.components.filters;

import data.filters.DataFilter;
import data.filters.DataFilterConfig;

import gui.table.rendererseditors.CustomFontRenderer;
import gui.table.rendererseditors.TableSorter;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * A Table displaying information about filters currently in place.
 */
public class BetterFilterTable extends JTable {
    private BetterFilterTableModel filterTableModel;
    private final BetterDataFilterChooser dataFilterChooser;

    /**
    * constructor sets up the header and builds the initial (empty) table
    */
    public BetterFilterTable(BetterDataFilterChooser dataFilterChooser) {
        // The remove button and the column widths are set by fixed column index. Blocking
        // reordering keeps view indices equal to model indices.
        this.getTableHeader().setReorderingAllowed(false);
        this.dataFilterChooser = dataFilterChooser;
        buildTable(null);
    }

    /**
     * Builds a new table model with the corresponding filter
     */
    public void setDataFilter(DataFilter filter){
        buildTable(filter);
    }

    /**
     * Builds a new table model for the passed filter
     * @param filter filter to display; may be null
     */
    public void buildTable(DataFilter filter){
        // A new model is built for every filter, so the rows always mirror the configs of the
        // filter passed in.
        filterTableModel = new BetterFilterTableModel(filter);

        // add the custom table header using the TableSorter model
        TableSorter sorterModel = new TableSorter(filterTableModel,this.getTableHeader());

        // now set this table to use the custom model
        this.setModel(sorterModel);
        // setModel recreates the table columns, so renderers, the button editor and the widths
        // must be applied again after each rebuild.
        this.setDefaultRenderer(Object.class, new CustomFontRenderer(false, false, true));
        this.setDefaultRenderer(Integer.class, new CustomFontRenderer(false, false, true));
        this.setDefaultRenderer(Double.class, new CustomFontRenderer(false, false, true));
        // Column 3 holds the DataFilterConfig itself, so a button click can find which filter to
        // remove.
        this.getColumnModel().getColumn(3).setCellRenderer(new RemoveFilterButtonColumn(this, 3));
        this.getColumnModel().getColumn(3).setCellEditor(new RemoveFilterButtonColumn(this, 3));

        TableColumn column = null;
        for (int i = 0; i < this.getModel().getColumnCount(); i++) {
            column = this.getColumnModel().getColumn(i);
            switch (i) {
                case 0:
                    column.setPreferredWidth(250);
                    break;
                case 1:
                    column.setPreferredWidth(50);
                    break;
                case 2:
                    column.setPreferredWidth(50);
                    break;
                case 3:
                    column.setPreferredWidth(75);
                    break;
                default:
                    column.setPreferredWidth(150);
            }
        }
    }

    public BetterFilterTableModel getCoreModel(){
    return filterTableModel;
    }

    /**
     * Facilitate communication between the TableModel & the "Add filter" menu
     * @param config DataFilterConfig object corresponding to the request
     */
    public void removeDataFilter(DataFilterConfig config){
        // The chooser throws IllegalArgumentException if the config is not part of its current
        // filter.
        dataFilterChooser.removeFilter(config);
    }
}
