/*
 * A read-only Swing table model showing one row per location set across eight columns. Location
 * and data set counts are fetched in the constructor and cached in arrays indexed like the
 * location set array. hiddenRows holds underlying indices to hide, and rowRemap maps each visible
 * row to an underlying index. showSequenceSet refills hiddenRows and then rebuilds rowRemap, and
 * every row lookup goes through that map.
 */
package gui.manager.tables;

import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

/*
 * This class builds a table for displaying location set information.
 * Rows of other sequence sets can be hidden.
 */
public class LocationSetTableModel extends AbstractTableModel {

    private final List<Integer> hiddenRows;
    /**
     * Visible row to underlying index. It must be rebuilt after any change to hiddenRows, because
     * adjustRow unboxes the looked-up value.
     */
    private final Map<Integer, Integer> rowRemap;
    private final ProjectAnno global;
    private String[] columnNames = new String[]{"Sequence Set", "Name", "Description", "Location Type", "Project", "Count", "# Data Sets", "Date"};
    private final LocationSet[] locationSets;
    private final long[] lsCounts;
    private final long[] dsCounts;

    public LocationSetTableModel(LocationSet[] locationSets) {
        hiddenRows = new ArrayList<Integer>();
        rowRemap = new HashMap<Integer, Integer>();
        // With an empty array, a placeholder sequence set still lets the global project annotation
        // be looked up.
        SequenceSet seqSet = (locationSets.length > 0) ? locationSets[0].getSequenceSet() : new SequenceSet(Species.OTHER, "NA", "");
        this.global = ProjectAnno.getGlobal(seqSet);
        int numRows = locationSets.length;
        this.locationSets = locationSets;
        lsCounts = new long[numRows];
        dsCounts = new long[numRows];
        for (int i = 0; i < numRows; i++) {
            try {
                // A failed query is logged and counted as 0, so the row still shows.
                lsCounts[i] = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(locationSets[i]);
            } catch (SQLException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Location Set Table Model", e);
                e.printStackTrace();
                lsCounts[i] = 0;
            }
            // Fetched even when the location count query failed.
            dsCounts[i] = AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET(locationSets[i], true).size();
        }

        updateRowRemap();
    }

    /**
     * Only the data set counts are refreshed and no table event is fired, so the caller must
     * trigger a repaint.
     */
    public void updateDataSetCounts() {
        for (int i = 0; i < locationSets.length; i++) {
            dsCounts[i] = AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET(locationSets[i], true).size();
        }
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return locationSets.length - hiddenRows.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Class getColumnClass(int c) {
        // With no visible rows every column reports String. Otherwise it reports the class of row
        // 0's value, so the count columns report Long because the primitives are boxed.
        if (getRowCount() == 0) {
            return String.class;
        } else {
            return getValueAt(0, c).getClass();
        }
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Callers pass a visible row, and the arrays need the underlying index.
        row = adjustRow(row);
        switch (col) {
            case 0:
                return locationSets[row].getSequenceSet();
            case 1:
                return locationSets[row].getName();
            case 2:
                return locationSets[row].getDescription();
            case 3:
                return locationSets[row].getLocationType();
            case 4:
                // Global sets all show the single global annotation derived from the first set's
                // sequence set.
                if (locationSets[row].isGlobal()) {
                    return global;
                } else {
                    return locationSets[row].getProjectAnno();
                }
            case 5:
                return lsCounts[row];
            case 6:
                return dsCounts[row];
            case 7:
                return locationSets[row].getCreatedDate();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
    }

    // Returns the visible row showing the given location set, or -1 if it is not shown
    private int getAdjustedRow(LocationSet locationSet) {
        for (int i = 0; i < locationSets.length; i++) {
            // Matches by identity, not equals.
            if (locationSets[i] == locationSet) {
                // Reverse lookup over the map; a hidden set has no entry and falls through to -1.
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

    public LocationSet[] getLocationSets() {
        // Edits to the returned array do not affect the model's array, though the elements are
        // shared.
        LocationSet[] copy = new LocationSet[locationSets.length];
        System.arraycopy(locationSets, 0, copy, 0, locationSets.length);
        return copy;
    }

    public void locationSetUpdated(LocationSet locationSet) {
        int row = getAdjustedRow(locationSet);
        if (row == -1) {
            return;
        }
        fireTableRowsUpdated(row, row);
    }

    public boolean isCellEditable(int row, int col) {
        return false;
    }

    private void updateRowRemap() {
        rowRemap.clear();
        int offset = 0;
        // getRowCount already excludes hidden rows. Example: four sets with 0 and 2 hidden give
        // 0→1 and 1→3.
        for (int i = 0; i < getRowCount(); i++) {
            // Skips each run of consecutive hidden indices before assigning the next visible row.
            while (hiddenRows.contains(i + offset)) {// move down
                offset++;
            }
            rowRemap.put(i, i + offset);
        }
        // The visible row count and mapping have changed, so listeners must reload everything.
        fireTableDataChanged();
    }

    private int adjustRow(int row) {
        return rowRemap.get(row);
    }

    public LocationSet getLocationSet(int row) {
        return locationSets[adjustRow(row)];
    }

    public void showSequenceSet(SequenceSet seqSet) {
        hiddenRows.clear();
        for (int i = 0; i < locationSets.length; i++) {
            // Compares by identity, so only rows with this exact sequence set instance stay
            // visible.
            if (locationSets[i].getSequenceSet() != seqSet) {
                hiddenRows.add(i);
            }
        }
        updateRowRemap();
    }
}
