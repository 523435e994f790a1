package gui.menus.components.tables;

import annotations.DataSet;
import annotations.ProjectAnno;

import gui.main.GUIController;
import gui.menus.util.compactPlot.LineBarPromoterPlotChooser;
import gui.menus.util.compactPlot.PromoterDataSettings;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * This is a table model for Data Sets which allows both viewing
 * and selection of the BAS files.
 *
 * We subclass to change the value and type returned for 'getValueAt' to match
 * what it expects / what we are trying to do.  Also, add a new method to return the
 * active selection.
 *
 * We use two arrays to hold the Data and the selection status.
 *
 */
@SuppressWarnings("serial")
public class DataOrTiledSetSelectionLineBarTableModel extends AbstractTableModel {

    /**
     * Remap row numbers to adjust for our filtering
     */
    private final List<Integer> hiddenRows = new ArrayList<Integer>();
    /**
     * Maps a visible row index to an index into dataSets. In this class hiddenRows is never
     * filled, so the map is the identity.
     */
    private final Map<Integer, Integer> rowRemap = new HashMap<Integer, Integer>();

    /**
     * Columns for the table.
     */
    private String[] columnNames = {"", "", "Name", "Description", "Project"};

    /**
     * dataSets, settings and isSelected are parallel arrays indexed by data set position.
     */
    private final DataSet[] dataSets;
    /**
     * Store settings for each data set shown
     */
    private final PromoterDataSettings[] settings;
    /**
     * Stores if an item is selected for each data set shown
     */
    private final boolean[] isSelected;

    /**
     * Each data set gets its own PromoterDataSettings, and every row starts unselected.
     */
    public DataOrTiledSetSelectionLineBarTableModel(DataSet[] datasets) {
       this.dataSets = datasets;
       isSelected = new boolean[datasets.length];
       settings = new PromoterDataSettings[datasets.length];
       for(int i = 0; i < datasets.length; i++) {
    	   settings[i] = new PromoterDataSettings(datasets[i]);
       }
        for (int i = 0; i < datasets.length; i++) {
            isSelected[i] = false;
        }
        updateRowRemap();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return dataSets.length - hiddenRows.size();
    }

    @Override
    public Class getColumnClass(int c) {
        // With no rows there is no row 0 to sample, so every column reports String. Otherwise
        // column 0 reports Boolean (checkbox) and column 1 reports PromoterDataSettings.
        if (dataSets.length == 0) {
            return String.class;
        }
        return getValueAt(0, c).getClass();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
    	// Asking whether the color column is editable opens the settings chooser as a modal frame.
    	// It always answers false, so no cell editor starts. A submitted chooser also selects the
    	// row.
    	if(col == 1) {
    		LineBarPromoterPlotChooser menu = new LineBarPromoterPlotChooser(settings[row]);
    		GUIController.getInstance().launchInModalFrame(menu, new Dimension(500,600), "Configure Data Set settings");
    		if(menu.wasSubmitted()) {
    			isSelected[row] = true;
    			// Settings are updated before the row event fires, so the repaint shows the new
    			// values.
    			menu.updateSettingsToMatchCurrentSelection();
    			fireTableRowsUpdated(row, row);
    		}
    		return false;
    	}
        return col == 0; // Only can edit by checking the box
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Rows missing from the remap return a blank string instead of throwing.
        row = adjustRow(row);
        if (row == -1) {
            return ""; // dummy blank entry
        }
        switch (col) {
            case 0:
                return isSelected[row];
            case 1:
            	return settings[row];
            case 2:
                return dataSets[row].getName();
            case 3:
                return dataSets[row].getDescription();
            case 4:
                ProjectAnno project = dataSets[row].getProjectAnno();
                // A data set with no project is shown as global.
                if (project == null) {
                    return "-- GLOBAL --";
                } else {
                    return project.getName();
                }
            default:
                return null;
        }
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        row = adjustRow(row);
        if (col == 0) {
            isSelected[row] = ((Boolean) value).booleanValue();
        }
        fireTableCellUpdated(row, col);
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * Call this to recalculate hidden rows, rather for clearing
     * values
     */
    private void updateRowRemap() {
        rowRemap.clear();
        for (int i = 0, offset = 0; i < getRowCount(); i++) {
            while (hiddenRows.contains(i + offset)) {
                offset++;
            }
            rowRemap.put(i, i + offset);
        }
        fireTableDataChanged();
    }

    /**
     * Adjust row based on hidden rows
     * @param row
     * @return 
     */
    private int adjustRow(int row) {
        Integer arow = rowRemap.get(row);
        if (arow == null) {
            return -1; // Blank entry - avoiding an exception.
        } else {
            return arow.intValue();
        }
    }

    /**
     * Set all rows to a selected / unselected state
     *
     * @param isSelected
     */
    public void setCurrentlyVisibleSelectionState(boolean isSelected) {
        // Every row is changed; this model has no filter.
        for (int i = 0; i < this.isSelected.length; i++) {
        	this.isSelected[i] = isSelected;
        }
        fireTableDataChanged();
    }

    /**
     * Return a list of the currently selected items.
     * 
     */
    public List<DataSet> getCurrentlySelectedAndVisibleDataSets() {
        // Every selected row is returned, since no rows are hidden here.
        List<DataSet> list = new ArrayList<DataSet>();
        for (int i = 0; i < this.isSelected.length; i++) {
            if (isSelected[i]) {
                    list.add(dataSets[i]);
            }
        }
        return list;
    }

    /**
     * Select a row corresponding to a given data set
     * 
     * @param ds 
     */
    public void selectDataSet(DataSet ds) {
        // Look for item in our list.
        for (int i = 0; i < dataSets.length; i++) {
            // Matching is by reference. An already selected row returns without firing an event,
            // and an unknown data set changes nothing.
            if (dataSets[i] == ds) {
                // If we have it, set to selected, return.
                if (isSelected[i]) {
                    return;
                }
                isSelected[i] = true;
                fireTableDataChanged();
                return;
            }
        }
    }

    /**
     * Get a list of the currently visible Data Sets.
     * @return 
     */
    public DataSet[] getCurrentlyVisibleDataSets() {
        // Every data set is returned, selected or not.
        List<DataSet> list = new ArrayList<DataSet>();
        for (int i = 0; i < this.isSelected.length; i++) {
                list.add(dataSets[i]);
        }
        return list.toArray(new DataSet[list.size()]);
    }

    /**
     * Get a map of selected items and settings.  This contains all items that have
     * been selected for viewing and the settings for them.
     * 
     */
    public Map<DataSet, PromoterDataSettings> getSelected() {
    	// The values are the live settings objects, so later edits through the chooser show up in
    	// maps already returned.
    	Map<DataSet, PromoterDataSettings> ds2set = new HashMap<DataSet, PromoterDataSettings>();
    	for(int i = 0; i < isSelected.length; i++) {
    		if(isSelected[i]) {
    			ds2set.put(dataSets[i], settings[i]);
    		}
    	}
    	return ds2set;
    }
}
