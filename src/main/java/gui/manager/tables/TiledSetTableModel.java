/*
 * Presents a fixed array of tiled sets as seven read-only table columns, with an optional filter
 * that hides every set outside a chosen sequence set. Hidden entries are stored as raw array
 * indices. updateRowRemap turns them into a map from visible row to array index, and getValueAt,
 * getTiledSet and getAdjustedRow all read through that map. Any change to the hidden list has to
 * be followed by updateRowRemap, which also tells listeners that the whole table changed.
 */
package gui.manager.tables;

import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.Species;

import io.database.DatabaseFetcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class TiledSetTableModel extends AbstractTableModel {

    /**
     * Raw indices into tiledSets, not visible row numbers.
     */
    private final List<Integer> hiddenRows;
    /**
     * Maps each visible row to its index in tiledSets; rebuilt from scratch by updateRowRemap.
     */
    private final Map<Integer, Integer> rowRemap;
    /**
     * Shown in the Project column for every global set. It is built from the first set's sequence
     * set, or from a placeholder sequence set when the array is empty.
     */
    private final ProjectAnno global;
    private String[] columnNames = {
        "Sequence Set",
        "Name",
        "Description",
        "Data Type",
        "Project",
        "Count",
        "Date"};
    private final TiledSet[] tiledSets;
    
    public TiledSetTableModel(TiledSet[] tiledSets) {
        hiddenRows = new ArrayList<>();
        rowRemap = new HashMap<>();
        SequenceSet seqSet = tiledSets.length > 0
                ? tiledSets[0].getSequenceSet()
                : new SequenceSet(Species.OTHER, "NA", "");
        global = ProjectAnno.getGlobal(seqSet);
        this.tiledSets = tiledSets;
        updateRowRemap();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return tiledSets.length - hiddenRows.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Class getColumnClass(int c) {
        // Decided by the first visible row's value, so a column's class follows the data; with no
        // rows, every column reports String.
        if (getRowCount() == 0) {
            return String.class;
        }
        else {
            return getValueAt(0, c).getClass();
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        row = adjustRow(row);
        switch (col) {
            case 0:
                return tiledSets[row].getSequenceSet();
            case 1:
                return tiledSets[row].getName();
            case 2:
                return tiledSets[row].getDescription();
            case 3:
                return tiledSets[row].getDataType();
            case 4:
                if (tiledSets[row].isGlobal()) {
                    return global;
                }
                return tiledSets[row].getProjectAnno();
            case 5:
                // Queries DatabaseFetcher on every call, which includes each repaint of the cell.
                return DatabaseFetcher.getInstance()
                        .dataSet_LOCATION_COUNT(tiledSets[row].getDataSet());
            case 6:
                return tiledSets[row].getCreatedDate();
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

    /**
     * Walks the visible rows and skips over hidden indices. For example, five sets with 1 and 3
     * hidden give 3 rows mapped as 0→0, 1→2 and 2→4.
     */
    private void updateRowRemap() {
        rowRemap.clear();
        int offset = 0;

        for (int i = 0; i < getRowCount(); i++) {
            while (hiddenRows.contains(i + offset)) {
                offset++;
            }
            rowRemap.put(i, i + offset);
        }

        fireTableDataChanged();
    }

    /**
     * Rows outside the visible range have no entry, so unboxing the missing value throws a
     * NullPointerException.
     */
    private int adjustRow(int row) {
        return rowRemap.get(row);
    }
    
    /**
     * Clears the previous filter, then hides every set whose sequence set is not the same object
     * as ss.
     */
    public void showSequenceSet(SequenceSet ss) {
        hiddenRows.clear();
        for (int i = 0; i < tiledSets.length; i++) {
            if (tiledSets[i].getSequenceSet() != ss) {
                hiddenRows.add(i);
            }
        }
        updateRowRemap();
    }
    
    public TiledSet getTiledSet(int row) {
        return tiledSets[adjustRow(row)];
    }
    
    /**
     * Copies the array in its original order, including hidden sets; the TiledSet objects
     * themselves are shared, not copied.
     */
    public TiledSet[] getTiledSets() {
        TiledSet[] copy = new TiledSet[tiledSets.length];
        System.arraycopy(tiledSets, 0, copy, 0, tiledSets.length);
        return copy;
    }

    /**
     * A set that is hidden or absent produces no event.
     */
    public void tiledSetUpdated(TiledSet tiledSet) {
        int row = getAdjustedRow(tiledSet);
        if (row == -1) {
            return;
        }
        fireTableRowsUpdated(row, row);
    }

    // Returns the visible row showing the tiled set, or -1 if it is hidden or absent.
    private int getAdjustedRow(TiledSet tiledSet) {
        for (int i = 0; i < getRowCount(); i++) {
            if (tiledSets[adjustRow(i)] == tiledSet) {
                return i;
            }
        }
        return -1;
    }
}
