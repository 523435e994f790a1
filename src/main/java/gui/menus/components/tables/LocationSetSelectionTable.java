/*
 * Builds a Swing table for picking location sets by checkbox, showing name, description, location
 * type and location count. It wraps a LocationSetSelectionTableModel in a TableSorter and exposes
 * the model through getCoreModel. hookUpButtonPanel connects a search dialog and select-all/none
 * buttons to that model.
 */
package gui.menus.components.tables;

import annotations.LocationSet;

import gui.main.GUIController;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.table.rendererseditors.IntegerFormattedRenderer;
import gui.table.rendererseditors.TableSorter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class LocationSetSelectionTable extends JTable{
	
	private final LocationSetSelectionTableModel model;
	
	public LocationSetSelectionTable(LocationSet[] locationSets){
		model = new LocationSetSelectionTableModel(locationSets);
		// The JTable reads its cells through the sorter, while the listeners below work directly
		// on the core model.
		TableSorter sorterModel = new TableSorter(model, getTableHeader());
		setModel(sorterModel);
		
		// no column reordering, row selection only
		getTableHeader().setReorderingAllowed(false);
		setColumnSelectionAllowed(false);
		setCellSelectionEnabled(false);
		setRowSelectionAllowed(true);
		
		// The model returns the count as a boxed long, so the count column's class is Long and
		// this formatter renders it.
		setDefaultRenderer(Long.class, new IntegerFormattedRenderer());
		
		// There are five columns, indexes 0 to 4, so the default case is not reached.
		TableColumn column = null;
		for(int i = 0; i < getModel().getColumnCount(); i++){
			column = getColumnModel().getColumn(i);
			switch(i){
				case 0:{column.setPreferredWidth(25);break;}
				case 1:{column.setPreferredWidth(200);break;}
				case 2:{column.setPreferredWidth(250);break;}
				case 3:{column.setPreferredWidth(150);break;}
				case 4:{column.setPreferredWidth(150);break;}
				default:{column.setPreferredWidth(150);break;}					
			}			
		}
		
	}
	
	public void hookUpButtonPanel(SelectAndSearchButtonPanel buttonPanel){
		// add the action for the search-and-select box
		
		buttonPanel.getSearchAndSelectButton().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Passing true limits the dialog to sets of the shown sequence set, and gives it
				// an empty array when none is shown.
				SearchBox<LocationSet> searchBox = new SearchBox<LocationSet>(model.getLocationSets(true), 2);
				GUIController.getInstance().launchInModalFrame(searchBox, new Dimension(400, 400), "Location Set Search");
				List<LocationSet> selected = searchBox.getSelectedItems();
				for(LocationSet ls : selected){
					model.selectLocationSet(ls);
				}
			}
		});
		
		// add actions for Select All / Select None
		buttonPanel.getSelectAllButton().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				// Select All and Select None change only rows of the shown sequence set.
				model.setCurrentlyVisibleSelectionState(true);
			}
		});
		
		buttonPanel.getSelectNoneButton().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				model.setCurrentlyVisibleSelectionState(false);
			}
		});
		
	}
	
	public LocationSetSelectionTableModel getCoreModel(){
		return model;
	}
	
}
