package gui.menus.components.tables;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * This is a table model for selecting Data Set features
 *
 * We subclass to change the value and type returned for 'getValueAt' to match
 * what it expects / what we are trying to do.  Also, add a new method to return the
 * active selection.
 *
 * We use two arrays to hold the Data and the selection status.
 *
 */
@SuppressWarnings("serial")
public class GffTypeSelectionTableModel extends AbstractTableModel {

    /**
     * Columns for the table.
     */
    private final String[] columnNames;

    private final String[] types;
    private final String[] names;
    private final Integer[] counts;
    private final Integer[] dataCountsOrNull;
    /**
     * Stores if an item is selected for each data set shown
     */
    private final boolean[] isSelected;

    /**
     * types sets the row count. names, counts and dataCountsOrNull are read by the same index, so
     * each needs at least that many entries.
     */
    public GffTypeSelectionTableModel(String[] types, String[] names, Integer[] counts, Integer[] dataCountsOrNull) {
        this.types = types;
        this.names = names;
        isSelected = new boolean[types.length];
        this.counts = counts;
        this.dataCountsOrNull = dataCountsOrNull;
        if (dataCountsOrNull != null) {
            columnNames = new String[]{"", "Type", "# Entries", "# With Data"};
        } else {
            columnNames = new String[]{"", "Type", "# Entries"};
        }
        for (int i = 0; i < types.length; i++) {
            isSelected[i] = false;
        }
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return types.length;
    }

    @Override
    public Class getColumnClass(int c) {
        if (types.length == 0) {
            return String.class;
        }
        // Each column's class is taken from the value in row 0.
        return getValueAt(0, c).getClass();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return col == 0; // Only can edit by checking the box
    }

    @Override
    public Object getValueAt(int row, int col) {
        switch (col) {
            case 0:
                return isSelected[row];
            case 1:
                // Names are shown, but selection is reported by type.
                return names[row].toString();
            case 2:
                return counts[row];
            case 3:
                // This is only reached when the four-column layout is in use, which requires
                // non-null data counts.
                return dataCountsOrNull[row];
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        if (col == 0) {
            isSelected[row] = ((Boolean) value).booleanValue();
        }
        fireTableCellUpdated(row, col);
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * Returns the backing array itself.
     */
    public String[] getTypes() {
        return types;
    }

    /**
     * Select a row corresponding to a given type
     * 
     * @param type
     * @param isCaseSensitive 
     */
    public void selectType(String type, boolean isCaseSensitive) {
        // Look for item in our list.
        for (int i = 0; i < types.length; i++) {
            // Every matching row is selected, not just the first. A null type matches nothing.
            // Rows are never deselected here.
            if ((isCaseSensitive && types[i].equals(type))
                    || (!isCaseSensitive && types[i].equalsIgnoreCase(type))) {
                isSelected[i] = true;
            }
            // An update event fires for every row, matched or not.
            fireTableCellUpdated(i, 0);
        }
    }

    public void setSelectionState(boolean selected) {
        for (int i = 0; i < isSelected.length; i++) {
            isSelected[i] = selected;
        }
        fireTableDataChanged();
    }

    /**
     * Types, not display names, are returned in row order.
     */
    public List<String> getCurrentlySelected() {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < this.isSelected.length; i++) {
            if (isSelected[i]) {
                list.add(types[i]);
            }
        }
        return list;
    }
}
