/*
 * Shows one row per data set with its line and track styles, behind a TableSorter that the header
 * can sort. The core model is kept so it can be handed out and told to fire changes.
 * prepareRenderer recolors every cell. The row under the mouse, tracked by RollOverListener in
 * rollOverRowIndex, is highlighted. Rows with neither line nor track selected are greyed. The data
 * set last picked through the Ctrl+F search is drawn bold. The search opens a modal SearchBox over
 * the visible data sets and scrolls the table to the chosen row.
 */
package gui.newplot.tables;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;

import data.filters.DataFilter;

import gui.main.GUIController;
import gui.menus.components.commonelements.SearchBox;
import gui.table.rendererseditors.LineStyleRenderer;
import gui.table.rendererseditors.TableSorter;
import gui.table.rendererseditors.ToolTipRenderer;
import gui.table.rendererseditors.TrackStyleRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jvnet.lafwidget.animation.FadeConfigurationManager;
import org.jvnet.lafwidget.animation.FadeKind;

import plot.settings.LineStyle;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackStyle;

import utilities.gui.ColorPool;

public class DataSetSettingsTable extends JTable {

	private final DataSetSettingsTableModel dataSetSettingsTableModel;
	/**
	 * Background for hovered cells whose value is null.
	 */
	private static Color emptyFieldColor = new Color(30, 0, 0);
	private static Color disabledRowColor = new Color(95, 95, 95);
	/**
	 * -1 means no row is hovered; rowAtPoint also gives -1 when the mouse is below the last row.
	 */
	private int rollOverRowIndex = -1;
	/**
	 * Set by the search and compared by identity in prepareRenderer; it stays bold until another
	 * search replaces it.
	 */
	private DataSet lastSearchedDataSet = null;
	
	public DataSetSettingsTable(DataSet[] dataSets, DataFilter[] filters, 
			ColorPool colorPool, PlotDisplaySettings plotDisplaySettings) {
		
		dataSetSettingsTableModel = 
				new DataSetSettingsTableModel(dataSets, filters, colorPool, plotDisplaySettings);
		
		// The table's model is the sorter, so row indices used with getModel() are in view order
		// and may differ from the core model's order.
		TableSorter sorterModel = new TableSorter(dataSetSettingsTableModel, getTableHeader());
		setModel(sorterModel);
		getTableHeader().setReorderingAllowed(false);
		setColumnSelectionAllowed(false);
		setCellSelectionEnabled(false);
		setRowSelectionAllowed(false);
		setFocusable(false);
		 
		// Names that are exactly equal fall back to DataSet.compareTo. Other names compare
		// case-insensitively, so "alpha" sorts before "Beta". "Abc" and "abc" compare as 0,
		// because their names differ exactly but their lowercase forms match.
		sorterModel.setColumnComparator(DataSet.class, new Comparator<DataSet>() {
			@Override
			public int compare(DataSet first, DataSet second) {
				if (first.getName().equals(second.getName())) {
					return first.compareTo(second);
				} 
				
				return first.getName().toLowerCase().compareTo(second.getName().toLowerCase());
			}
		});
		
		RollOverListener rollOverListener = new RollOverListener();
        addMouseMotionListener(rollOverListener);
        addMouseListener(rollOverListener);
        
		setDefaultRenderer(LineStyle.class, new LineStyleRenderer());
		setDefaultRenderer(TrackStyle.class, new TrackStyleRenderer(false));
		setDefaultRenderer(DataSet.class, new ToolTipRenderer());
		setDefaultRenderer(LocationSet.class, new ToolTipRenderer());
		setDefaultRenderer(ProjectAnno.class, new ToolTipRenderer(true));
		
		//filter management button column 
        getColumnModel().getColumn(8).setCellRenderer(
        		new FilterButtonColumn(dataSetSettingsTableModel, 8));
        getColumnModel().getColumn(8).setCellEditor(
        		new FilterButtonColumn(dataSetSettingsTableModel, 8));
		
        TableColumn column = null;
        
        // Widths are keyed by column index. Columns 0 and 2 are capped at 20 pixels, and columns 5
        // and 6 fall to the default of 200.
        for (int i = 0; i < getModel().getColumnCount(); i++) {
        	column = getColumnModel().getColumn(i);
        	
        	switch(i) {
	        	
	        	case 0:
	        		column.setPreferredWidth(20);
	        		column.setMaxWidth(20);	
	        		break;
	        	case 1:
	        		column.setPreferredWidth(125);
	        		break;
	        	case 2:
	        		column.setPreferredWidth(20);
	        		column.setMaxWidth(20);	
	        		break;
	        	case 3:
	        		column.setPreferredWidth(125);
	        		break;
	        	case 4:
	        		column.setPreferredWidth(125);
	        		break;
	        	case 7:
	        		column.setPreferredWidth(75);
	        		break;
	        	case 8:
	        		column.setPreferredWidth(50);
	        		break;
	        	default:
	        		column.setPreferredWidth(200);
	        		break;
	        }
        }
        
        FadeConfigurationManager.getInstance().disallowFades(FadeKind.ROLLOVER, this);
        FadeConfigurationManager.getInstance().disallowFades(FadeKind.SELECTION, this);
        setSearchListener();
	}
	
	public void setSearchListener() {
		// The table is made unfocusable above, so the binding has to live in the window-wide input
		// map for Ctrl+F to reach it.
		InputMap inputMap = this.getInputMap(WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = this.getActionMap();

		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK);
		inputMap.put(key, "searchMe");
		actionMap.put("searchMe", new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				List<DataSet> visible = dataSetSettingsTableModel.getCurrentlyVisibleDataSets();

				if (visible.isEmpty())
					return;
				
				// This sort is case-sensitive, unlike the column comparator, so "Zeta" is listed
				// before "alpha" in the search box.
				Collections.sort(visible, new Comparator<DataSet>() {
					@Override
					public int compare(DataSet o1, DataSet o2) {
						return o1.getName().compareTo(o2.getName());
					}
				});

				SearchBox<DataSet> searchBox = new SearchBox<DataSet>(visible.toArray(new DataSet[visible.size()]));
				GUIController.getInstance().launchInModalFrame(searchBox, 
						new Dimension(400, 400), "Data Set Search");
				
				// A null selection leaves the table and the bold row unchanged.
				DataSet selected = searchBox.getSelectedItem();

				if (selected != null) {
					selectRowForHighlight(selected);
				}		
			} 
		});
	}
	
	/**
	 * Records the target even if no row holds it, then scans view rows for the one whose column 5
	 * is that same object.
	 */
	private void selectRowForHighlight(DataSet selected) {
		lastSearchedDataSet = selected;
		int numRows = this.getModel().getRowCount();

		for (int i = 0; i < numRows; i++) {
			boolean found = this.getModel().getValueAt(i, 5) == selected;
			if (found) {
				Rectangle rect = this.getCellRect(numRows-1, 5, true);
				scrollRectToVisible(rect);//this is inexplicably necessary
				rect = this.getCellRect(i, 5, true);
				scrollRectToVisible(rect);
				
				 //repaint with bolding
				dataSetSettingsTableModel.fireTableDataChanged();
				break;
			}
		}
	}
	
	public DataSetSettingsTableModel getCoreModel() {
		return dataSetSettingsTableModel;
	}

	/**
	 * Assumes every row has a LineStyle in column 1 and a TrackStyle in column 3. Columns 0 and 1
	 * follow the line selection, columns 2 and 3 follow the track selection, and the rest grey out
	 * only when both are off. For example, with the line on and the track off, columns 2 and 3 are
	 * grey while 0, 1 and 5 render normally.
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer renderer,
			int row, int column) {
		boolean rollOver = row == rollOverRowIndex; 
		boolean lineSelected = ((LineStyle)this.getModel().getValueAt(row, 1)).isSelected();
		boolean trackSelected = ((TrackStyle)this.getModel().getValueAt(row, 3)).isSelected();
		boolean rowDisabled = !lineSelected && !trackSelected;
		boolean cellSelected = !rowDisabled;
		
		if (column == 1 || column == 0) {
			cellSelected = lineSelected;
		} else if (column == 3 || column == 2) {
			cellSelected = trackSelected;
		}
		
		Boolean nullObject = this.getModel().getValueAt(row, column) == null;
		boolean wasSearched = lastSearchedDataSet != null && 
				this.getModel().getValueAt(row, 5) == lastSearchedDataSet;
		
        Component c = super.prepareRenderer(renderer, row, column);
        
        // Hover wins over greying, so a disabled row still shows the selection colors while the
        // mouse is on it.
        if (rollOver) {
        	c.setForeground(getSelectionForeground());
            c.setBackground(getSelectionBackground());
            if (nullObject) {
            	c.setBackground(emptyFieldColor);	
            }
        } else if (rowDisabled || !cellSelected) {
        	c.setBackground(disabledRowColor);
            c.setForeground(Color.WHITE);
        } 
        
        // Bolding is applied after the color choice, so the searched row stays bold whether or not
        // it is hovered or greyed.
        if (wasSearched) {
        	c.setFont(c.getFont().deriveFont(Font.BOLD));
        }
	
        return c;
	}
	
	private class RollOverListener extends MouseInputAdapter
	{
	    public void mouseExited(MouseEvent e) {
	        rollOverRowIndex = -1;
	        repaint();
	    }
	 
	    public void mouseMoved(MouseEvent e) {
	        int row = rowAtPoint(e.getPoint());
	        // Repaints only when the hovered row changes, not on every mouse move within the same
	        // row.
	        if (row != rollOverRowIndex)
	        {
	        	rollOverRowIndex = row;
	            repaint();
	        }
	    }
	}
}
