/*
 * Backs a checkbox table of location sets, filtered to one sequence set. showForSequenceSet
 * rebuilds hiddenRows and then rowRemap. getValueAt and setValueAt translate each view row through
 * adjustRow before indexing the parallel arrays locationSets and isSelected. Ticks survive
 * filtering, and the getter methods report only selected sets of the shown sequence set.
 */
package gui.menus.components.tables;

import annotations.LocationSet;
import annotations.SequenceSet;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

public class LocationSetSelectionTableModel extends AbstractTableModel{
	
	private final List<Integer> hiddenRows;
	private final Map<Integer,Integer>rowRemap;	// visible row -> underlying index
	private SequenceSet showSequenceSet;
	
	/**
	 * The order of these names must match the cases in getValueAt.
	 */
	private String[] columnNames = { "", "Name", "Description", "Location Type", "# Locations"};
	private final LocationSet[] locationSets;	
	private final boolean[] isSelected;
	
	public LocationSetSelectionTableModel(LocationSet[] locationSets){
		hiddenRows = new ArrayList<Integer>();
		rowRemap = new HashMap<Integer, Integer>();
		showSequenceSet=null;
		
		this.locationSets = locationSets;
		isSelected = new boolean[locationSets.length];
		for(int i=0; i<locationSets.length; i++){
			isSelected[i] = false;
		}
		
		updateRowRemap();
	}
	
	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return locationSets.length - hiddenRows.size();
	}

	@SuppressWarnings("unchecked")
	public Class getColumnClass(int c) {
		// An empty view reports String for every column; otherwise row 0's value decides, making
		// the checkbox column Boolean and the count column Long.
		if(getRowCount()==0) return String.class;
		return getValueAt(0,c).getClass();
	}

	public boolean isCellEditable(int row, int col){
		return col==0;
	}
	
	public Object getValueAt(int row, int col){
		row = adjustRow(row);
		switch(col){
			case 0:{ // Selection
				return isSelected[row];				
			}
			case 1:{ // Name
				return locationSets[row].getName();
			}
			case 2:{ // Description
				return locationSets[row].getDescription();
			}
			case 3:{ // Locations Type
				return locationSets[row].getLocationType().toString();
			}
			// A failed database count is logged and shown as 0 rather than propagated.
			case 4:{ // Size
				long num;
				try{
					num = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(locationSets[row]); 
				}catch(SQLException e){
					Logger.getLogger("log").log(Level.SEVERE, "Failed to find location set count");
					num = 0L;
				}
				return num;
			}
		}
		return null;
	}
	
	public void setValueAt(Object value, int row, int col){
		// The arrays are indexed with the remapped index, but the event uses the view row.
		int index = adjustRow(row);
		if(col==0){
			isSelected[index] = ((Boolean)value).booleanValue();
		}
		
		fireTableCellUpdated(row, col);
	}

	public String getColumnName(int col){
		return columnNames[col];
	}
	
	/**
	 * Same skip-over-hidden mapping as the motif model: with three sets and hiddenRows {1}, rows
	 * map 0 to 0 and 1 to 2.
	 */
	private void updateRowRemap(){
		rowRemap.clear();
		int offset = 0;
		for(int i=0; i<getRowCount(); i++){
			while(hiddenRows.contains(i+offset)){
				offset++;
			}
			rowRemap.put(i, i+offset);
		}
		fireTableDataChanged();
	}
	
	/**
	 * A row with no mapping makes the map return null, and unboxing it throws
	 * NullPointerException.
	 */
	private int adjustRow(int row){
		return rowRemap.get(row);
	}
	
	public void showForSequenceSet(SequenceSet seqSet){
		showSequenceSet = seqSet;
		updateHiddenRows();
	}
	
	/**
	 * With false it returns the backing array itself. With true it builds a fresh array of the
	 * shown sequence set's sets, which is empty when none is shown.
	 */
	public LocationSet[] getLocationSets(boolean includeOnlyVisible){
		if(!includeOnlyVisible) return locationSets;
		else{
			if(showSequenceSet==null) return new LocationSet[0];
			
			List<LocationSet> sets = new ArrayList<LocationSet>();
			for(int i=0; i<locationSets.length; i++){
				if(locationSets[i].getSequenceSet()==showSequenceSet){
					sets.add(locationSets[i]);
				}
			}
			return sets.toArray(new LocationSet[sets.size()]);
		}
	}
	
	/**
	 * Identity match. The update fires only for the visible row mapped to this index, so a hidden
	 * set is ticked without an event.
	 */
	public void selectLocationSet(LocationSet ls){
		for(int i=0; i<locationSets.length; i++){
			if(locationSets[i]==ls){
				isSelected[i]=true;
				for(Map.Entry<Integer,Integer> e : rowRemap.entrySet()){
					if(e.getValue()==i) fireTableCellUpdated(e.getKey(), 0);
				}
				return;
			}
		}
	}
	
	public void setCurrentlyVisibleSelectionState(boolean selected){
		// No-op until a sequence set is shown; rows of other sequence sets keep their ticks.
		if(showSequenceSet==null) return;
		
		for(int i=0; i<isSelected.length; i++){
			if(locationSets[i].getSequenceSet()==showSequenceSet){
				isSelected[i]=selected;
			}
		}
		
		fireTableDataChanged();
	}
	
	public List<LocationSet> getCurrentlySelectedAndVisibleLocationSets(){
		List<LocationSet> list = new ArrayList<LocationSet>();
		if(showSequenceSet==null) return list;
		
		for(int i=0; i<isSelected.length; i++){
			if(isSelected[i] && locationSets[i].getSequenceSet()==showSequenceSet) list.add(locationSets[i]);
		}
		
		return list;
	}
	
	/**
	 * Null hides every row, so after showForSequenceSet(null) the table is empty, whereas a
	 * freshly built model shows all rows.
	 */
	private void updateHiddenRows(){
		hiddenRows.clear();
		for(int i=0; i<locationSets.length; i++){
			if(showSequenceSet==null || locationSets[i].getSequenceSet()!=showSequenceSet) hiddenRows.add(i);
		}
		updateRowRemap();
	}

}
