package gui.menus.components.filters;

import data.filters.DataFilter;
import data.filters.DataFilterConfig;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Model for BetterFilterTable, describes table based on current filters that are in place
 */
public class BetterFilterTableModel extends AbstractTableModel {
    // Variables holding configuration state
    private final List<DataFilterConfig> configs;
    
    private String[] columnNames = new String[] {"Data Set", "Condition", "Value", "Remove"};
    
    /**
     * Constructor sets up the table model from the configs of the passed filter (may be null)
     */
    public BetterFilterTableModel(DataFilter filter){
        // Rows follow the order of the filter's config list. A null filter gives an empty table.
        this.configs = filter==null ? new ArrayList<DataFilterConfig>() : filter.getConfigs();
    }

    public BetterFilterTableModel(){
        this(null);
    }
    
    /**
     * Returns number of columns
     */
    public int getColumnCount() {
        return columnNames.length;
    }
    
    /**
     * Returns number of rows in the table, corresponding to the number of
     * filter configs
     * @return number of rows in the table
     */
    public synchronized int getRowCount() {
        return configs.size();
    }

    /**
     * Returns class for the column
     * @param column number of column to check
     * @return class of column
     */
    public Class getColumnClass(int column){
        // Column classes are read from row 0. Column 2 reports Object because rows may hold
        // different value types (Integer, Double or Boolean).
        if (getRowCount() == 0){
            return null;
        }
        switch (column) {
            case 0:
                return this.getValueAt(0, column).getClass();
            case 1:
                return String.class;
            case 2:
                return Object.class;
            case 3:
                return this.getValueAt(0, column).getClass();
            default:
                return null;
        }
    }

    /**
     * Only the remove column is editable, which lets its button editor receive clicks.
     */
    public boolean isCellEditable(int row, int col) {
        return (col == 3);
    }

    /**
     * Returns value of cell at desired location
     * @param row row of cell
     * @param col column of cell
     */
    public Object getValueAt(int row, int col) {
        if (getRowCount() == 0) {
            return null;
        }
        switch (col) {
            case 0:
                return configs.get(row).getDataSet().getName();
            case 1:
                return configs.get(row).getFilterCondition();
            case 2:
                return configs.get(row).getValue();
            case 3:
                return configs.get(row);
            default:
                return null;
        }
    }

    /**
     * Edits are ignored. Removal goes through BetterFilterTable.removeDataFilter instead of
     * changing the model.
     */
    public void setValueAt(Object value, int row, int col) {}
    
    /**
     * Returns the column name for the header
     * @param col column number
     * @return column name
     */
    public String getColumnName(int col) {
        // Column numbers outside 0 to 3 throw ArrayIndexOutOfBoundsException.
        return columnNames[col];
    }
}
