/*
 * Flattens every alignment's genome names into parallel arrays indexed by storage index, and shows
 * only the rows of one chosen alignment. currentRowOrders holds the display order as storage
 * indices, and hiddenRows holds the storage indices outside the shown alignment. rowRemap maps
 * each visible row to a storage index. updateRowRemap rebuilds it and fires a data change after
 * any change to order or hiding, and every row argument goes through adjustRow.
 */
package gui.menus.components.alignment;

import annotations.LocationSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class AlignmentSelectorTableModel extends AbstractTableModel 
{
	
	/**
	 * Holds storage indices.
	 */
	private final List<Integer> hiddenRows; //hide the rows we're not using
	private final Map<Integer,Integer> rowRemap; //for accessing the super grid with the shuffled order (re-arranged) hidden rows	
	private LocationSet showLocSet; //the entries to show
	
	private String[] columnNames = new String[]{"","Name"};
	
	/**
	 * names, isSelected and lsIDs all have the same length and share storage indices.
	 */
	private final String[] names; //the name of each row
	private final boolean[] isSelected; //whether the checkbox for each row is selected
	private final Integer[] lsIDs; // the location set for this row
	private List<Integer> currentRowOrders; //the current order of the rows if they have been moved	
	
	
	public AlignmentSelectorTableModel(Map<LocationSet, List<String>> ls2names) 
	{
		super();

		hiddenRows = new ArrayList<Integer>();
		rowRemap = new HashMap<Integer,Integer>();
		showLocSet = null;
		
		List<String> allNames = new ArrayList<String>();
		List<Integer> allIDs = new ArrayList<Integer>();
		// Storage order follows the map's key iteration order.
		for(LocationSet ls : ls2names.keySet())
		{
			for(String name : ls2names.get(ls))
			{
				allNames.add(name);
				allIDs.add(ls.getUNIQUE_ID());
			}
		}
		names = allNames.toArray(new String[allNames.size()]);
		lsIDs = allIDs.toArray(new Integer[allIDs.size()]);
		
		isSelected = new boolean[names.length];
		
		currentRowOrders = new ArrayList<Integer>();
		for(int i = 0; i < names.length; i++)
		{
			currentRowOrders.add(i); //for now nominally ordered
		}
		// Builds the remap before any getValueAt call can need it.
		updateRowRemap();
	}
	
	public void resetRowOrders()
	{
		currentRowOrders.clear();
		for(int i = 0; i < names.length; i++)
		{
			currentRowOrders.add(i); //for now nominally ordered
		}
		updateRowRemap();
	}

	public int getColumnCount() {
		return columnNames.length;
	}
	public int getRowCount() {
		return names.length - hiddenRows.size();
	}
	
	@Override
	public Class getColumnClass(int c) {
		// With nothing visible there is no row 0 to look up.
		if(getRowCount() == 0)
		{
			return String.class;
		}
		// Row 0 gives Boolean for column 0, so the table can draw that column as a checkbox.
		return getValueAt(0,c).getClass();
	}

	@Override
	public boolean isCellEditable(int row, int col)
	{
		return col == 0; //the checkbox
	}

	@Override
	public Object getValueAt(int row, int col) 
	{
		row = adjustRow(row);
		
		switch(col)
		{
			case 0:
				return isSelected[row];
			case 1: 
				return names[row];	
		}
		return null;
	}

	@Override
		public void setValueAt(Object value, int row, int col) 
	{		
		// Writes at the storage index but fires the event with the visible row, which is what
		// listeners use.
		int stored = adjustRow(row);
		if(col == 0)
		{
			isSelected[stored] = (Boolean)value;
		}
		fireTableCellUpdated(row, col);
	}
	@Override
	public String getColumnName(int col) 
	{
		return columnNames[col];
	}
	
	
	///////////////
	// DRAG DROP SHUFFLEY STUFF
	/////////////////////////////////////
	
	private void updateRowRemap()
	{
		rowRemap.clear();
		int i = 0;
		for(Integer row : currentRowOrders)
		{
			// Skips hidden rows; for example, order [2, 0, 1] with 0 hidden gives {0→2, 1→1}.
			if(hiddenRows.contains(row))
			{
				continue;
			}
			rowRemap.put(i,row);
			i++;
		}
		fireTableDataChanged();
	}
	
	private int adjustRow(int row)
	{
		// The row must be between 0 and getRowCount()-1, or the lookup has no entry to unbox.
		return rowRemap.get(row);
	}
	
	/**
	 * Indices are positions in currentRowOrders. For example, [0,1,2,3,4] moving 1..2 to 4 leaves
	 * [0,3,4], shifts the destination to 4-2=2, and gives [0,3,1,2,4].
	 */
	protected void moveRows(int beginIndex, int endIndex, int destinationIndex)
	{
		List<Integer> moved = new ArrayList<Integer>();
		Iterator<Integer> iter = currentRowOrders.iterator();
		int i = 0;
		while(iter.hasNext())
		{
			Integer val = iter.next();
			if(i >= beginIndex && i <= endIndex)
			{
				moved.add(val);
				iter.remove();
			}
			i++;
		}
		int count = 0;
		
		//rows removed above the destination shift it up
		int adjustedDestination = endIndex < destinationIndex ? destinationIndex-(endIndex - beginIndex + 1) : destinationIndex;
		
		for(Integer val : moved)
		{
			currentRowOrders.add(adjustedDestination+count, val);
			count++;
		}
		updateRowRemap();
	}
	
	/**
	 * Null hides every row.
	 */
	public void showForLocationSet(LocationSet ls)
	{
		showLocSet = ls;
		updateHiddenRows();
	}

	/**
	 * Sets the checkbox for every row of the shown alignment, including any not currently visible;
	 * does nothing when no alignment is shown.
	 */
	public void setCurrentlyVisibleSelectionState(boolean selected) 
	{
		if(showLocSet == null)
		{
			return;
		}
		for(int i = 0; i < isSelected.length; i++)
		{
			if(lsIDs[i] == showLocSet.getUNIQUE_ID())
			{
				isSelected[i] = selected;
			}
		}
		fireTableDataChanged();
	}
	
	/**
	 * Copies by storage index; the length must equal the row total.
	 */
	public void setIsSelected(boolean[] selected)
	{
		if(selected.length != isSelected.length)
		{
			throw new IllegalArgumentException("Programmer error.");
		}
		for(int i=0 ; i < isSelected.length; i++)
		{
			isSelected[i] = selected[i];
		}
		fireTableDataChanged();
	}
	
	/**
	 * Entries are storage indices; the length must equal the row total.
	 */
	public void setCurrentDisplayOrder(int[] order)
	{
		if(order.length != currentRowOrders.size())
		{
			throw new IllegalArgumentException("Programmer error.");
		}
		currentRowOrders.clear();
		for(int i =0; i < order.length; i++)
		{
			currentRowOrders.add(order[i]);
		}
		updateRowRemap();
	}
	
	private void updateHiddenRows()
	{
		hiddenRows.clear();
		for(int i = 0; i < names.length; i++)
		{
			// A row is hidden unless it belongs to the shown alignment.
			if(showLocSet == null || lsIDs[i] != showLocSet.getUNIQUE_ID())
			{
				hiddenRows.add(i);
			}
		}
		updateRowRemap();
	}
	
	public LocationSet getCurrentlySelectedLocationSet()
	{
		return showLocSet;
	}
	
	/**
	 * Returns names in storage order, not display order; the list is empty when no alignment is
	 * shown.
	 */
	public List<String> getCurrentlySelectedAndVisibleNames()
	{
		List<String> list = new ArrayList<String>();
		if(showLocSet == null)
		{
			return list;
		}
		for(int i = 0; i < isSelected.length; i++)
		{
			if(isSelected[i] && lsIDs[i] == showLocSet.getUNIQUE_ID())
			{
				list.add(names[i]);
			}
		}
		return list;
	}

	public List<Integer> getCurrentRowOrders() 
	{
		// Returns a copy, so callers cannot change the stored order.
		return new ArrayList<Integer>(currentRowOrders);
	}

}
