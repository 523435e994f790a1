package gui.menus.util.compactXYPlot.tables;

import annotations.TiledSet;

import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsTiledSet;
import gui.table.rendererseditors.LineRenderer;
import gui.table.rendererseditors.TableSorter;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

import utilities.gui.ColorPool;

/**
 * Table for selecting TiledSets to plot
 */
public class TiledSetSelectionLineTable  extends JTable {
	
	private final TiledSetSelectionLineTableModel model;
	
	/**
	 * @param tiledSets TiledSets to choose from
	 * @param colorPool Pool of colors for series in panels
	 * @param axes Range axes to assign TiledSets to
	 * @param defaultAxis Default axis if none specified
	 */
	public TiledSetSelectionLineTable(TiledSet[] tiledSets,
			ColorPool colorPool, List<CompactXyRangeAxis> axes, CompactXyRangeAxis defaultAxis) {
		model = new TiledSetSelectionLineTableModel(tiledSets, colorPool, axes, defaultAxis);
		// The table shows the sorter, so view row order can differ from the core model;
		// getCoreModel gives direct access to the unsorted model.
		TableSorter sorterModel = new TableSorter(model, getTableHeader());
		setModel(sorterModel);
		getTableHeader().setReorderingAllowed(false);
		setColumnSelectionAllowed(false);
		setCellSelectionEnabled(false);
		setRowSelectionAllowed(true);
		// Settings cells are drawn as a line sample instead of as text.
		setDefaultRenderer(CompactXySettingsTiledSet.class, new LineRenderer(0));
		TableColumn column = null;
		// Widths follow the model column order; column 4 is the project.
		for(int i = 0; i < getModel().getColumnCount(); i++) {
			column = getColumnModel().getColumn(i);
			switch(i) {
			case 0:
				// selected
				column.setPreferredWidth(25);
				break;
			case 1:
				// settings
				column.setPreferredWidth(40);
				break;
			case 2:
				// name
				column.setPreferredWidth(250);
				break;
			case 3:
				// description
				column.setPreferredWidth(300);
				break;
			case 4:
				column.setPreferredWidth(250);
				break;
			default:
				column.setPreferredWidth(150);
				break;
			}
		}
	}
	
	/**
	 * Get core model, which includes a single settings object for each TiledSet
	 * @return Core model
	 */
	public TiledSetSelectionLineTableModel getCoreModel() {
		return model;
	}

}
