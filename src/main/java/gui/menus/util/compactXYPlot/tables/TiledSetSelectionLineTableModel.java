package gui.menus.util.compactXYPlot.tables;

import annotations.ProjectAnno;
import annotations.TiledSet;
import annotations.enums.DataMergeOperation;
import annotations.enums.PlotStrokeFormats;
import annotations.enums.StrandRelationship;

import gui.main.GUIController;
import gui.menus.util.compactXYPlot.choosers.CompactXySettingsTsChooser;
import gui.menus.util.compactXYPlot.settings.CompactXyLineConfig;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsTiledSet;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import plot.utilities.ChartSeriesPaints;

import utilities.gui.ColorPool;

/**
 * Table model for selecting TiledSets to plot
 */
public class TiledSetSelectionLineTableModel extends AbstractTableModel {

	/**
	 * Column order must match the switch cases in getValueAt and the check box and settings
	 * indices in isCellEditable.
	 */
	private String[] columnNames = {"",					// Check box indicating whether the TiledSet should be used
			"", 										// Card for configuring settings
			"Name",										// TiledSet name
			"Description", 								// TiledSet description
			"Project",									// Project, if present
			};								
	private final TiledSet[] tiledSets;
	private final CompactXySettingsTiledSet[] settings;
	private final boolean[] isSelected;
	private final List<CompactXyRangeAxis> axes;
	private final ColorPool colorPool;
	private final List<Integer> hiddenRows = new ArrayList<Integer>();
	/**
	 * Maps a visible row index to an index in the full arrays. With three sets and hiddenRows [0],
	 * visible rows map 0->1 and 1->2.
	 */
	private final Map<Integer, Integer> rowRemap = new HashMap<Integer, Integer>();
		
	public TiledSetSelectionLineTableModel(TiledSet[] tiledSets, ColorPool colorPool, List<CompactXyRangeAxis> axes, CompactXyRangeAxis defaultAxis) {
		this.colorPool = colorPool == null ? new ColorPool(ChartSeriesPaints.getColors()) : colorPool;
		this.axes = axes;
		this.tiledSets = tiledSets;
		isSelected = new boolean[tiledSets.length];
		settings = new CompactXySettingsTiledSet[tiledSets.length];
		for(int i = 0; i < tiledSets.length; i++) {
			// Each set starts with a continuous line, no color and the default axis; a color is
			// only assigned on selection or configuration.
			settings[i] = new CompactXySettingsTiledSet(tiledSets[i], false, false, new CompactXyLineConfig(PlotStrokeFormats.ContinuousLine.getValue(), null, defaultAxis), StrandRelationship.EitherStrand, DataMergeOperation.Mean, 0.0);
		}
		//all are unselected by default
		for (int i = 0; i < tiledSets.length; i++) {
			isSelected[i] = false;
		}
		//update row remap so the first row is set to row 0
		updateRowRemap();
	}
	
	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return tiledSets.length - hiddenRows.size();
	}

	public Class getColumnClass(int c) {
		//if there are no rows, just return a dummy column
		if (tiledSets.length == 0) return String.class;
		else return getValueAt(0,c).getClass();
	}

	public boolean isCellEditable(int row, int col) {
		// Launch settings menu for editing if the edit column is clicked
		if(col == 1) {
			Color colorFromPool = null;
			// A color is borrowed so the dialog has one to show. On cancel it goes back to the
			// pool unless the row is selected or the color was applied to all.
			boolean wasNullColor = settings[row].getLineConfig().getLineColor() == null;
			if (wasNullColor) {
				colorFromPool = colorPool.getColor();
				settings[row].getLineConfig().setLineColor(colorFromPool);
			}
			CompactXySettingsTsChooser menu = new CompactXySettingsTsChooser(this, settings[row], settings, axes);
			GUIController.getInstance().launchInModalFrame(menu, new Dimension(750,650), "Configure Tiled Set settings");
			// The result is read right after launching, so the frame is expected to be closed by
			// then.
			if(menu.wasSubmitted()) {
				menu.updateSettingsToMatchCurrentSelection();
				isSelected[row] = true;
			}
			else {
				if (wasNullColor && !menu.wasColorAllSelected() && !isSelected[row]) {
					settings[row].getLineConfig().setLineColor(null);
					colorPool.returnColor(colorFromPool);
				}
			}
			fireTableDataChanged();
			return false;
		}
		//editable column is check box indicating whether to use that data in the plot
		else return col == 0;
	}

	public Object getValueAt(int row, int col) {
		row = adjustRow(row);
		// An unmapped row shows an empty cell instead of indexing the arrays with -1.
		if(row == -1) return "";
		switch(col) {
		case 0:
			return isSelected[row];
		case 1:
			return settings[row];
		case 2:
			return tiledSets[row].getName();
		case 3:
			return tiledSets[row].getDescription();
		case 4:
			ProjectAnno project = tiledSets[row].getProjectAnno();
			// Sets without a project show the global label.
			if(project == null) {
				return "-- GLOBAL --";
			}
			else {
				return project.getName();
			}
		} 
		return null;
	}
	
	public void setValueAt(Object value, int row, int col) {
		row = adjustRow(row);
		if(col == 0) {
			boolean select = (Boolean) value;
			// A row with no color takes one from the pool when it is checked. A deselected row
			// keeps its color.
			if(!isSelected[row] && settings[row].getLineConfig().getLineColor() == null) {
				settings[row].getLineConfig().setLineColor(colorPool.getColor());
			}
			isSelected[row] = select;
		}
		fireTableCellUpdated(row, col);
	}
	
	public String getColumnName(int col) { return columnNames[col]; }
	
	/**
	 * Remap visible rows (0 to row count) for use in adjustRow
	 */
	private void updateRowRemap() {
		rowRemap.clear();
		int offset = 0;
		for(int i = 0; i < getRowCount(); i++) {
			while(hiddenRows.contains(i+offset)) {
				offset++;
			}
			rowRemap.put(i, i+offset);
		}
		fireTableDataChanged();
	}
	
	/**
	 * Get actual row in complete data set from visible row in table (which can have hidden rows)
	 * @param row row visible in table
	 * @return relevant row in complete data set, or -1 if unknown
	 */
	private int adjustRow(int row) {
		Integer arow = rowRemap.get(row);
		if(arow == null) {
			return -1;
		}
		return arow;
	}
	
	/**
	 * @return All settings for currently selected series
	 */
	public List<CompactXySettingsTiledSet> getCurrentlySelectedAndVisibleSettings() {
		List<CompactXySettingsTiledSet> list = new ArrayList<CompactXySettingsTiledSet>();
		// Walks every entry, not only visible rows. A selected entry adds its own settings, then
		// its subsettings.
		for(int i = 0; i < isSelected.length; i++) {
			if(isSelected[i]) {
				list.add(settings[i]);
				list.addAll(settings[i].getSubsettings());
			}
		}
		return list;
	}
	
}
