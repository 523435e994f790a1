/*
 * Read-only table model over an overlap filter's configs: one row per config, giving location
 * type, location set, condition and the config itself. A null filter gives an empty table.
 */
package gui.menus.components.filters;

import data.filters.OverlapFilter;
import data.filters.OverlapFilterConfig;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class BetterOverlapFilterTableModel extends AbstractTableModel 
{
	private final List<OverlapFilterConfig> configs;
	private String[] columnNames = { "Location Type", "Location Set", "Condition", "Remove"};

	
	public BetterOverlapFilterTableModel(OverlapFilter filter)
	{
		// Keeps the list returned by getConfigs rather than copying it.
		configs = filter == null ? new ArrayList<OverlapFilterConfig>() : filter.getConfigs();
	}
	public BetterOverlapFilterTableModel() { this(null); }

	public int getColumnCount() { return columnNames.length; }
	public synchronized int getRowCount() { return configs.size(); }

	@Override
	public Class getColumnClass(int c)
	{
		// An empty table has no value to inspect, so String is used; otherwise row 0's value class
		// picks the renderer.
		if (getRowCount() == 0) { return String.class; }
		return getValueAt(0, c).getClass();
	}

	@Override
	public boolean isCellEditable(int row, int col) { return  col == 3; }
	
	@Override
	public Object getValueAt(int row, int col) 
	{
		switch(col)
		{
		case 0:
			return configs.get(row).getLocationSet().getLocationType();
		case 1: 
			return configs.get(row).getLocationSet();
		case 2: 
			return configs.get(row).getOverlapCondition();
		case 3:
			// The remove column carries the whole config, which identifies the row's filter
			// condition.
			return configs.get(row);
		default:
			return null;
		}
	}

	@Override
	public void setValueAt(Object value, int row, int col)
	{
	}
	
	@Override
	public String getColumnName(int col) { return columnNames[col]; }
}
