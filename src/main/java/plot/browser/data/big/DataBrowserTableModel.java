/*
 * Holds the rows that the data browser table shows: a list of locations, a parallel list of gene
 * strings, and optionally a parallel array of edit-mode integers. Whether the location list holds
 * numbered locations decides whether there are three columns (Val, Genes, Location) or two (Genes,
 * Location). Cells are read-only, and a row's location is looked up by index. editModeToggled
 * finds a row by its location's unique ID, updates that row's edit-mode value and tells listeners
 * that the row changed.
 */
package plot.browser.data.big;

import annotations.location.Location;
import annotations.location.NumberedLocation;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class DataBrowserTableModel extends AbstractTableModel {


    private final List<? extends Location> locs;
    private final List<String> genes;
    private final Integer[] optionalEditModeInts;
    private final boolean isNumbered;
    private final String[] columnNames;


    public DataBrowserTableModel(List<? extends Location> locs, List<String> genes, Integer[] optionalEditModeInts) {

        super();
        this.locs = locs;
        this.genes = genes;
        // Only the first element is checked, so the list is taken to hold one kind of location
        // throughout; an empty list is never numbered.
        this.isNumbered = !locs.isEmpty() && (locs.get(0) instanceof NumberedLocation);
        //if there are locations, test if they are the numbered hash type instead
        if (isNumbered) {
            columnNames = new String[]{"Val", "Genes", "Location"};
        } else {
            columnNames = new String[]{"Genes", "Location"};
        }
        this.optionalEditModeInts = optionalEditModeInts;
    }

    /**
     * Create an empty table model
     *
     * @param useNumberedHeaders
     */
    public DataBrowserTableModel(boolean useNumberedHeaders) {
        // The empty model keeps its column layout from the flag it is given, so the headers can
        // match an earlier non-empty model.
        this.locs = new ArrayList<>();
        this.genes = new ArrayList<>();
        this.isNumbered = useNumberedHeaders;
        if (isNumbered) {
            columnNames = new String[]{"Val", "Genes", "Location"};
        } else {
            columnNames = new String[]{"Genes", "Location"};
        }
        // A null array turns off edit-mode colouring: isEditModeColored returns false, and
        // getEditModeValue returns null.
        this.optionalEditModeInts = null;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return locs.size();
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * The class of row 0's cell in a column is used for every cell in that column, so the table
     * picks its default renderer by that class; an empty model reports String.
     */
    public Class getColumnClass(int c) {
        if (getRowCount() == 0) {
            return String.class;
        }
        return getValueAt(0, c).getClass();
    }

    public Object getValueAt(int row, int col) {
        // An empty model still shows headers, so any cell request gets an empty string instead of
        // a list lookup.
        if (locs.isEmpty()) {
            return "";
        }
        if (isNumbered) {
            //model is numbered
            switch (col) {
                case 0:
                    // The Val column shows NumberedLocation.getValue; the cast relies on the
                    // isNumbered check made on the first element.
                    return ((NumberedLocation) locs.get(row)).getValue();
                case 1:
                    return genes.get(row);
                case 2:
                    return locs.get(row);
                default:
                    return null;
            }
        } else {
            switch (col) {
                case 0:
                    return genes.get(row);
                case 1:
                    return locs.get(row);
                default:
                    return null;
            }
        }
    }

    //locs should not be editable
    public void setValueAt(Object value, int row, int col) {
    }

    /**
     * This might return null if there don't exist any locs! Be careful!
     *
     * @param row
     * @return
     */
    public Location getLocationAtRow(int row) {
        // Indexes outside 0 to size-1 give null, including the -1 that rowAtPoint returns when the
        // mouse is off every row.
        if (row < 0 || row >= locs.size()) {
            return null;
        }
        return locs.get(row);
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

    public boolean isNumbered() {
        return isNumbered;
    }


    public boolean isEditModeColored() {
        return optionalEditModeInts != null;
    }

    /**
     * The row indexes the edit-mode array directly, so that array must have an entry for each
     * location row.
     */
    public Integer getEditModeValue(int row) {
        if (isEditModeColored()) {
            return optionalEditModeInts[row];
        }
        return null;
    }

    /**
     * Change the value in the model
     *
     * @param locID
     * @param newValue
     */
    public void editModeToggled(int locID, Integer newValue) {
        if (optionalEditModeInts == null) {
            return;
        }
        // index counts up alongside the for-each loop, so it always holds the list position of the
        // current location.
        int index = 0;
        for (Location loc : locs) {
            if (loc.getUNIQUE_ID() == locID) {
                optionalEditModeInts[index] = newValue;
                // Only the first location with a matching ID is changed; this event repaints just
                // that row, and the loop stops there.
                fireTableRowsUpdated(index, index);
                return;
            }
            index++;
        }
    }


}
