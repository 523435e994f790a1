package gui.manager.tables;

import annotations.DataType;
import annotations.indices.AnnoIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only model over a fixed array of data types. Rows listed in hiddenRows are skipped, and
 * rowRemap maps each visible row to its array index. Changing the set of types means building a
 * new model.
 */
public class DataTypeTableModel extends AbstractTableModel{

    // These must remain in this order
    private String[] columnNames = {"Name", "Description", "Preferred Ymin", "Preferred Ymax", "# Data Sets", "# Tiled Sets", 
        "Value Type", "Date"};

    /** All rows of data presented in the table */
    private final DataType[] dataTypes;
    
    private final int[] dsCount;
    private final List<Integer> hiddenRows;

    // For mapping non-hidden rows to actual rows in the table
    private final Map<Integer, Integer> rowRemap;


    public DataTypeTableModel(DataType[] dataTypes){

        hiddenRows = new ArrayList<>();
        rowRemap = new HashMap<>();
        this.dataTypes = dataTypes;
        dsCount = new int[dataTypes.length];
        for (int i=0; i<dataTypes.length; i++){
            dsCount[i] = AnnoIndex.getInstance().dataSet_GET_FOR_DATATYPE(dataTypes[i], true).size();
        }
        updateRowRemap();
    }


	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public int getRowCount() {
		// Visible rows only; hidden ones are left out.
		return dataTypes.length - hiddenRows.size();
	}
	
	@Override
	public String getColumnName(int col){
		return columnNames[col];
	}

	@Override
	public Class getColumnClass(int c){

		// The class of row 0's value decides which renderer the table uses for the column.
		if (getRowCount() == 0){
			return String.class;
		}

		return getValueAt(0,c).getClass();
	}

	/**
	 * datatypes will be shown in the order added to model
	 * @param origRow visible row
	 * @param col column
	 * @return value of the cell
	 */
	@Override
	public Object getValueAt(int origRow, int col){
	
		// origRow is a visible model row, not a sorted view row.
		int row = adjustRow(origRow);

		switch (col){
		
			case 0:
				return dataTypes[row].getName();
			case 1:
				return dataTypes[row].getDescription();
            case 2:
                return dataTypes[row].getPreferredYmin();
            case 3:
                return dataTypes[row].getPreferredYmax();
			case 4:
				// Counts are read from AnnoIndex on every call, so they follow changes without
				// rebuilding the model.
				return AnnoIndex.getInstance().dataSet_GET_FOR_DATATYPE(dataTypes[row], true).size();
            case 5:
                return AnnoIndex.getInstance().tiledSet_GET_FOR_DATATYPE(dataTypes[row]).size();
			case 6:
				return dataTypes[row].getValueType();
			case 7:
				return dataTypes[row].getCreatedDate();				
			default:
				return null;
		}
		
	}
	
	@Override
	public void setValueAt(Object value, int row, int col){}
	
	@Override
	public boolean isCellEditable(int row, int col){
        return false;
    }

    public DataType getDataType(int row) {
        return dataTypes[adjustRow(row)];
    }

    /**
     * Example: 5 types with rows 1 and 2 hidden give 3 visible rows mapped 0→0, 1→3, 2→4. offset
     * only grows because i rises, so hiddenRows must hold distinct indices within the array.
     */
    private void updateRowRemap() {

        rowRemap.clear();

        int offset = 0;

        for (int i=0; i<getRowCount(); i++){

            // assume starting offset is ok, if not add 1 until it is
            while (hiddenRows.contains(i+offset)){
                offset++;
            }

            rowRemap.put(i, i+offset);
        }

        fireTableDataChanged();
    }


    private int adjustRow(int row) {
        // Only rows 0 to getRowCount()-1 have an entry; any other row fails to unbox.
        return rowRemap.get(row);
    }

    public void dataTypeUpdated(final DataType dataType){

        // Matched by identity; a type not in the model fires nothing.
        int row = getAdjustedRow(dataType);
        if (row == -1) {
            return;
        }

        fireTableRowsUpdated(row, row);
    }


    public DataType[] getDataTypes() {

        // A copy, so callers such as the search can sort it without reordering the model.
        DataType[] copy = new DataType[dataTypes.length];
        System.arraycopy(dataTypes, 0, copy, 0, dataTypes.length);
        return copy;
    }

    /** Get the remapped row of the data type, or -1 if it is not in the model */
    private int getAdjustedRow(final DataType dataType){

        for (int i=0; i<dataTypes.length; i++){
            if (dataTypes[i] == dataType)
                return adjustRow(i);
        }

        return -1;
    }
}
