/*
 * Shows data sets as selectable table rows with a line-style column.
 * DataSetSelectionLineTableModel is wrapped in a TableSorter, so header clicks reorder only the
 * view while the model keeps the selection and plot settings. The constructor builds the model,
 * installs the sorter, allows only whole-row selection, registers the line renderer and sets the
 * starting column widths.
 */
package gui.menus.util.compactXYPlot.tables;

import annotations.DataSet;

import gui.menus.util.compactXYPlot.settings.CompactXyLineConfig;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.table.rendererseditors.LineRenderer;
import gui.table.rendererseditors.TableSorter;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

import utilities.gui.ColorPool;

public class DataSetSelectionLineTable extends JTable {

    
    private final DataSetSelectionLineTableModel model;
    
    public DataSetSelectionLineTable(DataSet[] dataSets, ColorPool colorPool, List<CompactXyRangeAxis> axes, CompactXyRangeAxis defaultAxis) {
        model = new DataSetSelectionLineTableModel(dataSets, colorPool, axes, defaultAxis);
		// getModel now returns the sorter rather than the settings model, which is why
		// getCoreModel exists.
		TableSorter sorterModel = new TableSorter(model, getTableHeader());
		setModel(sorterModel);
		getTableHeader().setReorderingAllowed(false);
		setColumnSelectionAllowed(false);
		setCellSelectionEnabled(false);
		setRowSelectionAllowed(true);
                
        // The model's column 1 holds each row's CompactXyLineConfig, so registering the renderer
        // for that class draws the line sample in that column.
        setDefaultRenderer(CompactXyLineConfig.class, new LineRenderer(0));
        
		TableColumn column = null;
		// Widths follow the model's five columns in order; any extra column would get 150.
		for (int i=0; i<getModel().getColumnCount(); i++) {
			column = getColumnModel().getColumn(i);
			switch (i) {
			// Selected
			case 0:
				column.setPreferredWidth(25);
				break;
                        case 1: // Color
                            column.setPreferredWidth(40);
                            break;
			// Data set name
			case 2:
				column.setPreferredWidth(250);
				break;
			// Description
			case 3:
				column.setPreferredWidth(300);
				break;
			// Project
			case 4:
				column.setPreferredWidth(250);
				break;
			// default
			default:
				column.setPreferredWidth(150);
				break;
			}
		}
    }
    
     public DataSetSelectionLineTableModel getCoreModel() {
        return model;
    }
    
}
