/*
 * Table of the chooser's current overlap configs, with a remove button column. Each
 * setOverlapFilter rebuilds model, sorter, renderers and column widths. A remove request is passed
 * back to the chooser, which replaces its filter and calls setOverlapFilter again with the result.
 */
package gui.menus.components.filters;

import data.filters.OverlapFilter;
import data.filters.OverlapFilterConfig;

import gui.table.rendererseditors.CustomFontRenderer;
import gui.table.rendererseditors.TableSorter;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class BetterOverlapFilterTable extends JTable 
{
	private final BetterOverlapFilterChooser chooser;
	private BetterOverlapFilterTableModel filterTableModel;
	
	public BetterOverlapFilterTable(BetterOverlapFilterChooser chooser)
	{
		getTableHeader().setReorderingAllowed(false);
		
		this.chooser = chooser;
		buildTable(null);
	}

	public void setOverlapFilter(OverlapFilter filter)
	{
		buildTable(filter);
	}
	
	/**
	 * A new model and sorter replace the old ones each time, so renderers, the remove column and
	 * widths are reapplied here too.
	 */
	public void buildTable(OverlapFilter filter)
	{
		filterTableModel = new BetterOverlapFilterTableModel(filter);
		TableSorter sorterModel = new TableSorter(filterTableModel, getTableHeader());
		setModel(sorterModel);
		
		setDefaultRenderer(Object.class, new CustomFontRenderer(false, false, true));
		setDefaultRenderer(Integer.class, new CustomFontRenderer(false, false, true));
		setDefaultRenderer(Double.class, new CustomFontRenderer(false, false, true));

		// Column 3 gets both renderer and editor, matching the model, where only column 3 is
		// editable.
		getColumnModel().getColumn(3).setCellRenderer(new RemoveOverlapFilterButtonColumn(this, 3));
		getColumnModel().getColumn(3).setCellEditor(new RemoveOverlapFilterButtonColumn(this, 3));
		
		TableColumn column = null;

		// Widths by position: type 100, set 250, condition 200, remove 75, any further column 150.
		for (int i = 0; i < getModel().getColumnCount(); i++) 
		{
			column = getColumnModel().getColumn(i);

			switch (i) 
			{
				case 0:
					column.setPreferredWidth(100);
					break;
				case 1:
					column.setPreferredWidth(250);
					break;
				case 2:
					column.setPreferredWidth(200);
					break;
				case 3:
					column.setPreferredWidth(75);
					break;
				default:
					column.setPreferredWidth(150);
			}
		}
	}
	
	public BetterOverlapFilterTableModel getCoreModel() { return filterTableModel; }
	
	/**
	 * Delegates to the chooser, which builds the new filter and rebinds this table.
	 */
	public void removeOverlapFilter(OverlapFilterConfig config)
	{
		chooser.removeFilter(config);
	}
}
