/*
 * Supplies read-only rows of data set annotations to a Swing table, with an optional filter that
 * hides rows from other sequence sets. The data set array is fixed. Filtering only changes
 * hiddenRows, and updateRowRemap rebuilds the mapping from visible rows to array indices. Every
 * lookup by visible row goes through that map, so the map must be rebuilt after each change to
 * hiddenRows.
 */
package gui.manager.tables;

import annotations.DataSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.Species;

import io.database.DatabaseFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class DataSetTableModel extends AbstractTableModel {

    /**
     * Array indices of the data sets that are currently filtered out.
     */
    private final List<Integer> hiddenRows;

    /**
     * Maps each visible row number to its index in dataSets.
     */
    private final Map<Integer, Integer> rowRemap;

    /**
     * Shown in the Project column for global data sets. It is built from the first data set's
     * sequence set, or from a placeholder sequence set when the array is empty.
     */
    private final ProjectAnno global;
    private String[] columnNames = {"Sequence Set", "Name", "Description", "Data Type", "Project", "Location Set", "Location Type", "Count", "Date"};
    private final DataSet[] dataSets;

    public DataSetTableModel(DataSet[] dataSets) {
        hiddenRows = new ArrayList();
        rowRemap = new HashMap();
        SequenceSet seqSet = dataSets.length > 0 ? dataSets[0].getSequenceSet() : new SequenceSet(Species.OTHER, "NA", "");
        global = ProjectAnno.getGlobal(seqSet); 
        this.dataSets = dataSets;
        updateRowRemap();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return dataSets.length - hiddenRows.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Class getColumnClass(int c) {
        // The class is taken from row 0's value, so an empty model reports String for every
        // column.
        if (getRowCount() == 0) {
            return String.class;
        }
        return getValueAt(0, c).getClass();
    }

    @Override
    public Object getValueAt(int row, int col) {
        row = adjustRow(row);
        switch (col) {
            case 0:
                return dataSets[row].getSequenceSet();
            case 1:
                return dataSets[row].getName();
            case 2:
                return dataSets[row].getDescription();
            case 3:
                return dataSets[row].getDataType();
            case 4:
                if (dataSets[row].isGlobal()) {
                    return global;
                } else {
                    return dataSets[row].getProjectAnno();
                }
            case 5:
                return dataSets[row].getLocationSet();
            case 6:
                return dataSets[row].getLocationSet().getLocationType();
            case 7:
                // Queried from the database on every call, including each repaint and sort
                // comparison of this cell.
                return DatabaseFetcher.getInstance().dataSet_LOCATION_COUNT(dataSets[row]);
            case 8:
                return dataSets[row].getCreatedDate();
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    private void updateRowRemap() {
        rowRemap.clear();
        int offset = 0;
        for (int i = 0; i < getRowCount(); i++) {
            // Skips past runs of hidden indices. For example, five data sets with {1,3} hidden
            // give three rows mapped as 0→0, 1→2, 2→4.
            while (hiddenRows.contains(i + offset)) {
                offset++;
            }
            rowRemap.put(i, i + offset);
        }
        fireTableDataChanged();
    }

    private int adjustRow(int row) {
        // Throws when the row is not in the map, because the null Integer cannot be unboxed.
        return rowRemap.get(row);
    }

    /**
     * Hides every data set whose sequence set is not this exact instance, replacing any earlier
     * filter.
     */
    public void showSequenceSet(SequenceSet ss) {
        hiddenRows.clear();
        for (int i = 0; i < dataSets.length; i++) {
            if (dataSets[i].getSequenceSet() != ss) {
                hiddenRows.add(i);
            }
        }
        updateRowRemap();
    }

    public DataSet getDataSet(int row) {
        return dataSets[adjustRow(row)];
    }

    /**
     * Returns a copy, so callers may sort or change the array without affecting the rows.
     */
    public DataSet[] getDataSets() {
        DataSet[] copy = new DataSet[dataSets.length];
        System.arraycopy(dataSets, 0, copy, 0, dataSets.length);
        return copy;
    }

    public void dataSetUpdated(DataSet dataSet) {
        int row = getAdjustedRow(dataSet);
        if (row == -1) {
            return;
        }
        fireTableRowsUpdated(row, row);

    }

    /**
     * Reverse lookup from data set to visible row. Returns -1 when the data set is absent or
     * hidden, and dataSetUpdated then fires nothing.
     */
    private int getAdjustedRow(DataSet dataSet) {
        for (int i = 0; i < dataSets.length; i++) {
            if (dataSets[i] == dataSet) {
                for (Map.Entry<Integer, Integer> entry : rowRemap.entrySet()) {
                    if (entry.getValue() == i) {
                        return entry.getKey();
                    }
                }
                return -1;
            }
        }
        return -1;
    }
}
