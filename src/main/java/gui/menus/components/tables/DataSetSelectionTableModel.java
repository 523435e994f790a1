package gui.menus.components.tables;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * This is a table model for Data Sets which allows both viewing
 * and selection of the BAS files.
 *
 * We subclass to change the value and type returned for 'getValueAt' to match
 * what it expects / what we are trying to do.  Also, add a new method to return the
 * active selection.
 *
 * We use two arrays to hold the Data and the selection status.
 *
 */
@SuppressWarnings("serial")
public class DataSetSelectionTableModel extends AbstractTableModel {

    /**
     * Remap row numbers to adjust for our filtering
     */
    private final List<Integer> hiddenRows = new ArrayList<Integer>();
    private final Map<Integer, Integer> rowRemap = new HashMap<Integer, Integer>();

    /**
     * When showLocationSet is null, updateHiddenRows hides every row. The flag widens the filter
     * from one location set to its whole sequence set.
     */
    private boolean showAllLocationSetsForCurrentSequenceSet = false;
    private LocationSet showLocationSet = null;

    /**
     * Columns for the table.
     */
    private String[] columnNames = {"", "Name", "Description", "Project"};

    private final DataSet[] dataSets;
    /**
     * Stores if an item is selected for each data set shown
     */
    private final boolean[] isSelected;

    public DataSetSelectionTableModel(DataSet[] datasets
    ) {
        this.dataSets = datasets;
        isSelected = new boolean[datasets.length];
        for (int i = 0; i < datasets.length; i++) {
            isSelected[i] = false;
        }
        // Only the remap is built here. hiddenRows stays empty until showForLocationSet or the
        // toggle runs, so every data set shows at first.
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
    public Class getColumnClass(int c) {
        if (dataSets.length == 0) {
            return String.class;
        }
        return getValueAt(0, c).getClass();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return col == 0; // Only can edit by checking the box
    }

    @Override
    public Object getValueAt(int row, int col) {
        row = adjustRow(row);
        if (row == -1) {
            return ""; // dummy blank entry
        }
        switch (col) {
            case 0:
                return isSelected[row];
            case 1:
                return dataSets[row].getName();
            case 2:
                return dataSets[row].getDescription();
            case 3:
                ProjectAnno project = dataSets[row].getProjectAnno();
                if (project == null) {
                    return "-- GLOBAL --";
                } else {
                    return project.getName();
                }
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        int arow = adjustRow(row);
        if (col == 0) {
            isSelected[arow] = ((Boolean) value).booleanValue();
        }
        fireTableCellUpdated(row, col);
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * Call this to recalculate hidden rows, rather for clearing
     * values
     */
    private void updateRowRemap() {
        rowRemap.clear();
        // getRowCount depends on hiddenRows, so hiddenRows must be rebuilt before this runs.
        // Example: 5 data sets with 1 and 2 hidden give 3 rows mapped 0→0, 1→3, 2→4.
        for (int i = 0, offset = 0; i < getRowCount(); i++) {
            while (hiddenRows.contains(i + offset)) {
                offset++;
            }
            rowRemap.put(i, i + offset);
        }
        fireTableDataChanged();
    }

    /**
     * Adjust row based on hidden rows
     * @param row
     * @return 
     */
    private int adjustRow(int row) {
        // Rows not in the map return -1, which getValueAt turns into a blank cell.
        Integer arow = rowRemap.get(row);
        if (arow == null) {
            return -1; // Blank entry - avoiding an exception.
        } else {
            return arow.intValue();
        }
    }

    /**
     * Display the Data Sets files for a given location set.
     *
     * @param locationSet
     */
    public void showForLocationSet(LocationSet locationSet) {
        // Passing null hides every row. Selection flags are kept across filter changes.
        showLocationSet = locationSet;
        updateHiddenRows();
    }

    /**
     * Set all currently visible rows to a selected / unselected state
     *
     * @param isSelected
     */
    public void setCurrentlyVisibleSelectionState(boolean isSelected) {
        // With no location set shown, the call does nothing and fires no event.
        if (showLocationSet == null) {
            return;
        }
        for (int i = 0; i < this.isSelected.length; i++) {
            if (showAllLocationSetsForCurrentSequenceSet) {
                // Data sets are compared by reference. Rows outside the filter keep their state.
                if (dataSets[i].getSequenceSet()
                        == showLocationSet.getSequenceSet()) {
                    this.isSelected[i] = isSelected;
                }
            } else if (dataSets[i].getLocationSet()
                    == showLocationSet) {
                this.isSelected[i] = isSelected;
            }
        }
        fireTableDataChanged();
    }

    /**
     * Return a list of the currently visible and selected
     * items.  If a row is active but hidden, it will return
     * false for that row.
     * 
     */
    public List<DataSet> getCurrentlySelectedAndVisibleDataSets() {
        List<DataSet> list = new ArrayList<DataSet>();
        // With no location set shown, the list is always empty.
        if (showLocationSet == null) {
            return list;
        }
        // Selected rows hidden by the filter are left out but keep their flag, so they return if
        // the filter shows them again.
        for (int i = 0; i < this.isSelected.length; i++) {
            if (isSelected[i]) {
                if (showAllLocationSetsForCurrentSequenceSet) {
                    if (dataSets[i].getSequenceSet()
                            == showLocationSet.getSequenceSet()) {
                        list.add(dataSets[i]);
                    }
                } else if (dataSets[i].getLocationSet()
                        == showLocationSet) {
                    list.add(dataSets[i]);
                }
            }
        }
        return list;
    }

    /**
     * Select a row corresponding to a given data set
     * 
     * @param ds 
     */
    public void selectDataSet(DataSet ds) {
        // Look for item in our list.
        for (int i = 0; i < dataSets.length; i++) {
            // This can select a row the filter hides. That row is not reported as selected until
            // it becomes visible.
            if (dataSets[i] == ds) {
                // If we have it, set to selected, return.
                if (isSelected[i]) {
                    return;
                }
                isSelected[i] = true;
                fireTableDataChanged();
                return;
            }
        }
    }

    /**
     * Get a list of the currently visible Data Sets.
     * @return 
     */
    public DataSet[] getCurrentlyVisibleDataSets() {
        // This uses the same test as updateHiddenRows, so the two must change together.
        List<DataSet> list = new ArrayList<DataSet>();
        if (showLocationSet == null) {
            return new DataSet[0];
        }
        for (int i = 0; i < this.isSelected.length; i++) {
            if (showAllLocationSetsForCurrentSequenceSet) {
                if (dataSets[i].getSequenceSet() == showLocationSet.getSequenceSet()) {
                    list.add(dataSets[i]);
                }
            } else if (dataSets[i].getLocationSet() == showLocationSet) {
                list.add(dataSets[i]);
            }
        }
        return list.toArray(new DataSet[list.size()]);
    }

    /**
     * The list is rebuilt from scratch in ascending index order, then the remap is rebuilt and
     * listeners are notified.
     */
    private void updateHiddenRows() {
        hiddenRows.clear();
        for (int i = 0; i < dataSets.length; i++) {
            if (showLocationSet == null) {
                hiddenRows.add(i);
            } else if (!showAllLocationSetsForCurrentSequenceSet
                    && dataSets[i].getLocationSet() != showLocationSet) {
                hiddenRows.add(i);
            } else if (showAllLocationSetsForCurrentSequenceSet
                    && dataSets[i].getSequenceSet() != showLocationSet.getSequenceSet()) {
                hiddenRows.add(i);
            }
        }
        updateRowRemap();
    }

    /**
     * Turn on/off displaying all BAS files associated to the current SequenceSet.
     *
     * @param showAll If true, displays all BAS files in the current SequenceSet
     */
    public void toggleShowAllLocationSetsForCurrentSequenceSets(boolean showAll) {
        // An unchanged value returns early, so the rows are not rebuilt and no event fires.
        if (showAll == showAllLocationSetsForCurrentSequenceSet) {
            return;
        }
        showAllLocationSetsForCurrentSequenceSet = showAll;
        updateHiddenRows();
    }
}
