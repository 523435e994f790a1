/*
 * Backs the tiled-set selector: one selection flag per tiled set, and a filter that shows only
 * tiled sets whose sequence set is the very object passed to showForSequenceSet.
 * showForSequenceSet records that set, updateHiddenRows lists the indexes to hide, and
 * updateRowRemap maps each view row to a tiled-set index. Until showForSequenceSet is first called
 * no row is hidden, yet the selection and listing methods return nothing because no sequence set
 * is recorded. Selection flags survive filter changes.
 */
package gui.menus.components.tables;

import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.TiledSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public class TiledSetSelectionTableModel extends AbstractTableModel{

	/**
	 * Indexes of tiled sets left out of the view, and the map from view row to tiled-set index
	 * built from them.
	 */
	private final List<Integer> hiddenRows = new ArrayList<Integer>();
	private final Map<Integer, Integer> rowRemap = new HashMap<Integer, Integer>();

	/**
	 * Null hides every row once updateHiddenRows runs, and makes the selection methods do nothing.
	 */
	private SequenceSet showSequenceSet = null;

	private String[] columnNames =
			new String[] { "", "Name", "Description", "Project" };

	private final TiledSet[] tiledSets;
	private final boolean[] isSelected;
	
	public TiledSetSelectionTableModel(TiledSet[] tiledSets) 
	{
		this.tiledSets = tiledSets;

		// Init selected states to false
		isSelected = new boolean[tiledSets.length];
		for ( int i = 0; i < tiledSets.length; i++ )
		{
			isSelected[i] = false;
		}
		
		// Only the remap is built here, not the hidden list, so every tiled set is visible at
		// first.
		updateRowRemap();
	}
	

	@Override
	public int getColumnCount()
	{
		return columnNames.length;
	}

	@Override
	public int getRowCount()
	{
		return tiledSets.length - hiddenRows.size();
	}

	
	/**
	 * Row 0's value decides each column's class, e.g. Boolean for the checkbox column; if row 0 is
	 * unmapped getValueAt returns an empty string, so String is reported.
	 */
	public Class getColumnClass( int c )
	{
		if ( tiledSets.length == 0 )
			return String.class;
		else
			return getValueAt( 0, c ).getClass();
	}
	
	// Only allow cell editing on the first column
	public boolean isCellEditable( int row, int col )
	{
		return col == 0;
	}

	/**
	 * Returns the value at the given row and column; an empty string for
	 * rows that are not mapped.
	 */
	@Override
	public Object getValueAt( int row, int col )
	{
		row = adjustRow( row );
		
		// Unmapped rows come back as -1 and read as an empty string rather than failing.
		if(row == -1){
			return "";
		}
		
		switch ( col )
		{
		case 0: return isSelected[row];
		case 1: return tiledSets[row].getName();
		case 2: return tiledSets[row].getDescription();
		case 3: 
			ProjectAnno project = tiledSets[row].getProjectAnno();
			// Sets without a project are labelled as global.
			if ( project == null )
				return "-- GLOBAL --";
			else
				return project.getName();
		default:
			return null;
		}
	}
	
	/**
	 * Sets the value at the row and col passed inside to value
	 */
	@Override
	public void setValueAt( Object value, int row, int col )
	{
		// The row must be a visible view row. The cell update is fired with the view row.
		int arow = adjustRow( row );
		// Only the checkbox column is stored, and the value must be a Boolean.
		if ( col == 0 )
			isSelected[arow] = (Boolean) value;
		fireTableCellUpdated( row, col );
	}
	
	public String getColumnName( int col )
	{
		return columnNames[col];
	}
	
	private void updateRowRemap()
	{
		rowRemap.clear();
		int offset = 0;
		// Example: four sets with hiddenRows [0, 2] give two rows, 0 to 1 and 1 to 3, since each
		// hidden index pushes the offset up by one.
		for ( int i = 0; i < getRowCount(); i++ )
		{
			while ( hiddenRows.contains( i + offset ) )
				offset++;
			rowRemap.put( i, i + offset );
		}
		fireTableDataChanged();
	}

	private int adjustRow( int row )
	{
		// Returns -1 for rows absent from the map instead of unboxing null.
		Integer arow = rowRemap.get( row );
		if ( arow == null )
			return -1;
		return arow;
	}

	public void showForSequenceSet( SequenceSet ss )
	{
		// Hiding is recomputed at once, and updateRowRemap then fires a full data change.
		showSequenceSet = ss;
		updateHiddenRows();
	}

	/**
	 * Set the currently visible tiled sets to given state.
	 * @param selected
	 *            The selection state of all currently visible rows.
	 */
	public void setCurrentlyVisibleSelectionState( boolean selected )
	{
		// With no sequence set shown nothing changes and no event fires; otherwise only sets of
		// the shown sequence set are touched, and hidden ones keep their flags.
		if ( showSequenceSet == null )
			return;
		for ( int i = 0; i < isSelected.length; i++ )
			if ( tiledSets[i].getSequenceSet() == showSequenceSet )
				isSelected[i] = selected;
		fireTableDataChanged();
	}

	public List<TiledSet> getCurrentlySelectedAndVisibleTiledSets()
	{
		List<TiledSet> list = new ArrayList<TiledSet>();
		if ( showSequenceSet == null )
			return list;
		for ( int i = 0; i < isSelected.length; i++ )
			if ( isSelected[i] && tiledSets[i].getSequenceSet() == showSequenceSet )
				list.add( tiledSets[i] );
		return list;
	}

	public void selectTiledSet( TiledSet ts )
	{
		// Matches by identity; an already selected or absent set fires no event.
		for ( int i = 0; i < tiledSets.length; i++ )
		{
			if ( tiledSets[i] == ts )
			{
				if ( isSelected[i] == true )
					return;
				isSelected[i] = true;
				fireTableDataChanged();
				return;
			}
		}
	}
	
	public TiledSet[] getCurrentlyVisibleTiledSets()
	{
		List<TiledSet> list = new ArrayList<TiledSet>();
		// Lists sets in array order, compared to the shown sequence set by identity.
		if ( showSequenceSet == null )
			return new TiledSet[0];
		for ( int i = 0; i < isSelected.length; i++ )
			if( tiledSets[i].getSequenceSet() == showSequenceSet )
			{
				list.add( tiledSets[i] );
			}
		return list.toArray( new TiledSet[list.size()] );
	}
	
	private void updateHiddenRows()
	{
		hiddenRows.clear();
		for ( int i = 0; i < tiledSets.length; i++ )
		{
			// A null filter hides every row.
			if ( showSequenceSet == null )
				hiddenRows.add( i );
			else if ( tiledSets[i].getSequenceSet() != showSequenceSet )
				hiddenRows.add( i );
		}
		updateRowRemap();
	}

}
