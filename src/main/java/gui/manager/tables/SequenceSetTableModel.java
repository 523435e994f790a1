/*
 * Supplies a read-only table of sequence sets: the name, description and species come from each
 * set, and the dependent counts come from AnnoIndex, worked out again each time a cell is read.
 * Display rows pass through rowRemap, which skips the array indices listed in hiddenRows.
 * getRowCount, getValueAt, getSequenceSet and sequenceSetUpdate all resolve rows through this map,
 * and updateRowRemap rebuilds it.
 */
package gui.manager.tables;

import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class SequenceSetTableModel extends AbstractTableModel {
    
    /**
     * Array indices left out of the display. getRowCount subtracts its size, and updateRowRemap
     * steps over them.
     */
    private final List<Integer> hiddenRows;
    /**
     * Maps a display row to its index in sequenceSets. adjustRow unboxes the stored value, so any
     * row missing from the map raises an exception.
     */
    private final Map<Integer, Integer> rowRemap;
    private String[] columnNames = {"Name", 
                                    "Description", 
                                    "Species", 
                                    "# Sequences", 
                                    "# Bases", 
                                    "# Location Sets", 
                                    "# Data Sets", 
                                    "# Tiled Sets", 
                                    "# Projects", 
                                    "Date"};
    private final SequenceSet[] sequenceSets;
    
    public SequenceSetTableModel(SequenceSet[] seqSets) {
        hiddenRows = new ArrayList<>();
        rowRemap = new HashMap<>();
        this.sequenceSets = seqSets;
        updateRowRemap();
    }
    
    @Override
    public int getColumnCount() {
        return columnNames.length;
    }
    
    @Override
    public int getRowCount() {
        return sequenceSets.length-hiddenRows.size();
    }
    
    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Class getColumnClass(int c) {
        if(getRowCount() == 0){
            return String.class;
        }
        return getValueAt(0, c).getClass();
    }
    
    @Override
    public Object getValueAt(int row, int col) {
        row = adjustRow(row);
        switch(col){
            case 0: return sequenceSets[row].getName();
            case 1: return sequenceSets[row].getDescription();
            case 2: return sequenceSets[row].getSpecies();
            // Columns 3 to 8 call AnnoIndex on every read, so the counts reflect the index at
            // repaint time.
            case 3: return AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(sequenceSets[row]).size();
            case 4: return AnnoIndex.getInstance().sequenceSet_GET_BASE_PAIR_COUNT(sequenceSets[row]);
            case 5: return AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET(sequenceSets[row]).size();
            case 6: return AnnoIndex.getInstance().dataSet_GET_ALL_FOR_SEQUENCESET(sequenceSets[row]).size();
            case 7: return AnnoIndex.getInstance().tiledSet_GET_ALL_FOR_SEQUENCESET(sequenceSets[row]).size();
            case 8: return AnnoIndex.getInstance().projectAnno_GET_BY_SEQUENCESET(sequenceSets[row]).size();
            case 9: return sequenceSets[row].getCreatedDate();
            default: return null;
        }
    }
    
    /**
     * Left empty because isCellEditable always returns false.
     */
    @Override
    public void setValueAt(Object value, int row, int col) { }

    /**
     * Finds the set by identity and returns its display row, or -1 if the set is not in the array.
     */
    private int getAdjustedRow(SequenceSet seqSet){
        for(int i = 0; i < sequenceSets.length; i++){
            if(sequenceSets[i] == seqSet){
                return adjustRow(i);
            }
        }
        return -1;
    }
    
    public SequenceSet[] getSequenceSets(){
        SequenceSet[] copy = new SequenceSet[sequenceSets.length];
        System.arraycopy(sequenceSets, 0, copy, 0, sequenceSets.length);
        return copy;
    }
    
    /**
     * Repaints one row after its set has been edited. Sets not found in the array are ignored.
     */
    public void sequenceSetUpdate(SequenceSet seqSet){
        int row = getAdjustedRow(seqSet);
        if(row == -1){
            return;
        }
        fireTableRowsUpdated(row, row);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }
    
    public SequenceSet getSequenceSet(int row){
        return sequenceSets[adjustRow(row)];
    }
    
    /**
     * Builds the display-to-array map by stepping over hidden indices. For example, with 3 sets
     * and hiddenRows {1}, getRowCount is 2: row 0 maps to 0, and row 1 finds index 1 hidden,
     * raises the offset to 1 and maps to 2.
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

    private int adjustRow(int row) {
        return rowRemap.get(row);
    }
}
