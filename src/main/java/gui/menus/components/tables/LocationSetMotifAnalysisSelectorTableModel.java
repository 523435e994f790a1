/*
 * Backs the motif-analysis selector table. Each location set becomes a row with a selection
 * checkbox and a control radio button, plus a query radio button when asked for, then name,
 * description and location count. showForSequenceSet rebuilds hiddenRows and then rowRemap, and
 * every view-facing method translates its row through adjustRow before indexing the parallel
 * arrays. setValueAt and setCurrentlyVisibleSelectionState enable a row's radio buttons when they
 * tick it. Clicks on radio buttons are handled inside isCellEditable rather than through an
 * editor, and the getCurrent methods read back the resulting choices.
 */
package gui.menus.components.tables;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JRadioButton;
import javax.swing.table.AbstractTableModel;

public class LocationSetMotifAnalysisSelectorTableModel extends AbstractTableModel{
	
	/**
	 * Underlying indexes of filtered-out rows; empty at construction, so every set shows until
	 * showForSequenceSet is first called.
	 */
	private final List<Integer> hiddenRows;
	private final Map<Integer,Integer>rowRemap;	// visible row -> underlying index
	/**
	 * Sequence set whose location sets are shown; while it is null the select-all and
	 * visible-selection methods return early.
	 */
	private SequenceSet showSeqSet;
	
	private final String[] columnNames;
	private final LocationSet[] locationSets;	
	/**
	 * One control button per location set, indexed like locationSets; each starts disabled and
	 * becomes clickable only once enabled through its row's checkbox.
	 */
	private final JRadioButton[] radioButtons;
	/**
	 * Null when the model has no query column; the methods that touch it test for null first.
	 */
	private final JRadioButton[] queryRadioButtons;
	private final boolean[] isSelected;
	
	public LocationSetMotifAnalysisSelectorTableModel(LocationSet[] locationSets){
		this(false, locationSets);
	}
	
	public LocationSetMotifAnalysisSelectorTableModel(boolean includeQueryColumn, LocationSet[] locationSets){
		if(!includeQueryColumn){			
			columnNames = new String[]{"", "Ctrl", "Name", "Description", "# Locations"};
			queryRadioButtons = null;
		}else{
			columnNames = new String[]{"", "Ctrl", "Query", "Name", "Description", "# Locations"};
			queryRadioButtons = new JRadioButton[locationSets.length];
		}
		hiddenRows = new ArrayList<Integer>();
		rowRemap = new HashMap<Integer, Integer>();
		showSeqSet=null;
		
		this.locationSets = locationSets;
		isSelected = new boolean[locationSets.length];
		radioButtons = new JRadioButton[locationSets.length];
		for(int i=0; i<locationSets.length; i++){
			isSelected[i] = false;
			radioButtons[i] = new JRadioButton();
			radioButtons[i].setEnabled(false);
			if(includeQueryColumn){				
				queryRadioButtons[i] = new JRadioButton();
				queryRadioButtons[i].setEnabled(false);
			}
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
	@Override
	public Class getColumnClass(int c) {
		// An empty view reports String for every column, which also avoids asking getValueAt for a
		// row that has no mapping.
		if(getRowCount()==0) return String.class;
		return getValueAt(0,c).getClass();
	}

	/**
	 * The JTable asks this before editing, and here it also serves as the click handler for the
	 * radio columns. Clicking an enabled control button clears all control buttons and then
	 * selects this one unless it was already selected, so a second click leaves none selected.
	 * Returning false means no editor opens.
	 */
	public boolean isCellEditable(int row, int col){
		int origRow = row;
		row = adjustRow(row); 
		if(col == 1 && radioButtons[row].isEnabled()){
			boolean wasSelected = radioButtons[row].isSelected();
			deselectAllCtrlButtons(); // clicking a selected control deselects it
			if(!wasSelected){
				radioButtons[row].setSelected(true);
			}
			fireTableCellUpdated(origRow, col);
			return false; 
		}
		// Column 2 is the query column only when queryRadioButtons exists; otherwise column 2 is
		// Name and falls through to the final check.
		if(queryRadioButtons != null && col == 2 && queryRadioButtons[row].isEnabled()){
			boolean wasSelected = queryRadioButtons[row].isSelected();
			deselectAllQueryButtons();		
			if(!wasSelected){
				queryRadioButtons[row].setSelected(true);
			}
			fireTableCellUpdated(origRow, col);
			return false; 
		}
		
		// Only the selection checkbox takes a real edit, and that edit arrives through setValueAt.
		return col==0;
	}
	
	public Object getValueAt(int row, int col){
		row = adjustRow(row);
		if(queryRadioButtons == null){			
			switch(col){
				case 0:{ // Selection
					return isSelected[row];				
				}
				case 1:{ // Control set
					return radioButtons[row]; 
				}
				case 2:{ // Name
					return locationSets[row].getName();
				}
				case 3:{ // Description
					return locationSets[row].getDescription();
				}
				case 4:{ // Size
					// If the database count fails, the size falls back to the number of sequences
					// in the set's sequence set.
					try{
						return DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(locationSets[row]);
					}catch(SQLException e){
						SequenceSet seqSet = locationSets[row].getSequenceSet();
						return AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(seqSet).size();
					}
				}
			}
		}else{
			switch(col){
				case 0:{ // Selection
					return isSelected[row];				
				}
				case 1:{ // Control set
					return radioButtons[row]; 
				}
				case 2:{ // Query Set
					return queryRadioButtons[row]; 
				}
				case 3:{ // Name
					return locationSets[row].getName();
				}
				case 4:{ // Description
					return locationSets[row].getDescription();
				}
				case 5:{ // Size
					try{
						return DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(locationSets[row]);
					}catch(SQLException e){
						SequenceSet seqSet = locationSets[row].getSequenceSet();
						return AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(seqSet).size();
					}
				}
			}
		}
		return null;
	}
	
	public LocationSet[] getLocationSets(){
		return locationSets;
	}
	
	/**
	 * Matches by identity, not equals. An update event is fired only for the visible row mapped to
	 * this index, so a hidden set is ticked without an event and an unknown set changes nothing.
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
	
	private void deselectAllQueryButtons() {
		if(queryRadioButtons != null){
			for(JRadioButton b : queryRadioButtons){ 
				b.setSelected(false);
			}
			fireTableDataChanged();
		}
	}
	
	private void deselectAllCtrlButtons() {
		for(JRadioButton b : radioButtons){ 
			b.setSelected(false);
		}
		fireTableDataChanged();	
	}
	
	public void setValueAt(Object value, int row, int col){
		int origRow = row;
		row = adjustRow(row);
		if(col==0){
			// Unticking a row whose control or query button is selected clears every button of
			// that kind. The row's buttons are then enabled or disabled to match its checkbox.
			isSelected[row] = ((Boolean)value).booleanValue();
			if(!isSelected[row] && radioButtons[row].isSelected()){
				deselectAllCtrlButtons();
			}
			if(!isSelected[row] && queryRadioButtons!=null && queryRadioButtons[row].isSelected()){
				deselectAllQueryButtons();
			}
			
			radioButtons[row].setEnabled(isSelected[row]);
			if(queryRadioButtons != null){
				queryRadioButtons[row].setEnabled(isSelected[row]);
			}
		}
		
		// The event carries the original view row, because listeners address rows as the model
		// presents them, not by underlying index.
		fireTableCellUpdated(origRow, col);
	}

	public String getColumnName(int col){
		return columnNames[col];
	}
	
	/**
	 * Maps each visible row to its underlying index by skipping hidden indexes. Example: five sets
	 * with hiddenRows {0, 2} give three rows, mapped 0 to 1, 1 to 3 and 2 to 4.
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
	 * A row outside the visible range has no entry, so unboxing the null result throws
	 * NullPointerException.
	 */
	private int adjustRow(int row){
		return rowRemap.get(row);
	}
	
	public void showForSequenceSet(SequenceSet ss){
		showSeqSet = ss;		
		updateHiddenRows();
	}
	
	public void setCurrentlyVisibleSelectionState(boolean selected){
		if(showSeqSet == null) return;
		
		// deselect all buttons if we're deselecting
		 if(!selected){
			 // Deselecting first clears every control and query button, including those on rows of
			 // other sequence sets, before the shown rows are unticked and their buttons disabled.
			 deselectAllCtrlButtons();
			 deselectAllQueryButtons();
		 }
		
		// Rows are matched by sequence set identity, the same test updateHiddenRows uses, so
		// exactly the visible rows change.
		for(int i=0; i<isSelected.length; i++){
			if(locationSets[i].getSequenceSet()==showSeqSet){
				isSelected[i]=selected;
				radioButtons[i].setEnabled(selected);
				if(queryRadioButtons != null){
					queryRadioButtons[i].setEnabled(selected); 
				}	
			}
		}
		fireTableDataChanged();
	}
	
	public List<LocationSet> getCurrentlySelectedAndVisibleLocationSets(){
		List<LocationSet> list = new ArrayList<LocationSet>();
		if(showSeqSet == null) return list;
		
		for(int i=0; i<isSelected.length; i++){
			if(isSelected[i] && locationSets[i].getSequenceSet()==showSeqSet) list.add(locationSets[i]);
		}
		return list;
	}
	
	/**
	 * Returns the first set whose control button is both enabled and selected, scanning hidden
	 * rows too; null if there is none.
	 */
	public LocationSet getCurrentControlLocationSetIfAnySelected(){
		for(int i=0; i<radioButtons.length; i++){
			if(radioButtons[i].isEnabled() && radioButtons[i].isSelected()){
				return locationSets[i];
			}
		}
		return null;
	}
	
	public LocationSet getCurrentQueryLocationSetIfAnySelected(){
		if(queryRadioButtons == null) return null; 
		for(int i=0; i<queryRadioButtons.length; i++){
			if(queryRadioButtons[i].isEnabled() && queryRadioButtons[i].isSelected()){
				return locationSets[i];
			}
		}
		return null;
	}
	
	/**
	 * A null sequence set hides every row; otherwise rows whose sequence set is a different object
	 * are hidden. Rebuilding the remap afterwards fires a full data change.
	 */
	private void updateHiddenRows(){
		hiddenRows.clear();
		for(int i=0; i<locationSets.length; i++){
			if(showSeqSet==null || locationSets[i].getSequenceSet()!=showSeqSet) hiddenRows.add(i);
		}
		updateRowRemap();
	}

}
