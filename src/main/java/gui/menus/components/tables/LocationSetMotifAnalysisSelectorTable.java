/*
 * Builds a Swing table for choosing location sets for motif analysis, with a selection checkbox
 * and a control radio button per row, and optionally a query radio button. The constructor wraps a
 * LocationSetMotifAnalysisSelectorTableModel in a TableSorter, so the table reads its cells
 * through the sorter. getCoreModel hands out the unsorted model for queries and filtering.
 * hookUpButtonPanel wires a search dialog and select-all/none buttons directly to that model's
 * selection methods.
 */
package gui.menus.components.tables;

import annotations.LocationSet;

import gui.main.GUIController;
import gui.menus.components.commonelements.SearchBox;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.table.rendererseditors.IntegerFormattedRenderer;
import gui.table.rendererseditors.TableSorter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import org.jvnet.substance.api.renderers.SubstanceDefaultTableCellRenderer;

public class LocationSetMotifAnalysisSelectorTable extends JTable{
	
	private final LocationSetMotifAnalysisSelectorTableModel model;
	
	public LocationSetMotifAnalysisSelectorTable(LocationSet[] locationSets){
		this(false, locationSets);
	}
	
	public LocationSetMotifAnalysisSelectorTable(boolean includeQueryColumn, LocationSet[] locationSets){
		model = new LocationSetMotifAnalysisSelectorTableModel(includeQueryColumn, locationSets);
		// The JTable reads every cell through the sorter, which is also given the table header;
		// the listeners in hookUpButtonPanel skip the sorter and act on the core model.
		TableSorter sorterModel = new TableSorter(model, getTableHeader());
		
		setModel(sorterModel);
		
		// no column reordering, row selection only
		getTableHeader().setReorderingAllowed(false);
		setColumnSelectionAllowed(false);
		setCellSelectionEnabled(false);
		setRowSelectionAllowed(true);

		// Set custom renderers for the appropriate columns
		setDefaultRenderer(JRadioButton.class, new RadioRenderer());
		// Both Integer and Long are mapped to the same formatter, so the count column is formatted
		// whichever of the two its values turn out to be.
		setDefaultRenderer(Integer.class, new IntegerFormattedRenderer());
		setDefaultRenderer(Long.class, new IntegerFormattedRenderer());
		
		TableColumn column = null;
		for(int i = 0; i < getModel().getColumnCount(); i++){
			column = getColumnModel().getColumn(i);
			// Without the query column, index 3 is Description and gets the widest slot. With it,
			// every column from Query on moves right by one, so Description is at index 4. The
			// default case is not reached with five or six columns.
			if(!includeQueryColumn){
				switch(i){
					case 0:{column.setPreferredWidth(25);break;}
					case 1:{column.setPreferredWidth(60);break;}
					case 2:{column.setPreferredWidth(250);break;}
					case 3:{column.setPreferredWidth(500);break;}
					case 4:{column.setPreferredWidth(50);break;}
					default:{column.setPreferredWidth(350);break;}					
				}			
			}else{
				switch(i){
					case 0:{column.setPreferredWidth(25);break;}
					case 1:{column.setPreferredWidth(60);break;}
					case 2:{column.setPreferredWidth(60);break;}	
					case 3:{column.setPreferredWidth(250);break;}
					case 4:{column.setPreferredWidth(400);break;}
					case 5:{column.setPreferredWidth(50);break;}
					default:{column.setPreferredWidth(350);break;}					
				}
			}
		}
		
	}
	
	public LocationSetMotifAnalysisSelectorTableModel getCoreModel(){
		return model;
	}
	
	public void hookUpButtonPanel(SelectAndSearchButtonPanel buttonPanel){
		// add the action for the search-and-select box
		
		buttonPanel.getSearchAndSelectButton().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// The dialog is offered every location set, including rows currently hidden by the
				// sequence-set filter.
				SearchBox<LocationSet> searchBox = new SearchBox<LocationSet>(model.getLocationSets(), 2);
				GUIController.getInstance().launchInModalFrame(searchBox, new Dimension(400, 400), "Location Set Search");
				// The chosen items are read right after launchInModalFrame returns, and each one
				// is ticked in the model; this sets only its checkbox and leaves the radio
				// buttons' enabled state alone.
				List<LocationSet> selected = searchBox.getSelectedItems();
				for(LocationSet ls : selected){
					model.selectLocationSet(ls);
				}
			}
		});
		
		// add actions for Select All / Select None
		buttonPanel.getSelectAllButton().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				// Select All and Select None change only rows of the shown sequence set, and do
				// nothing until one has been set on the model.
				model.setCurrentlyVisibleSelectionState(true);
			}
		});
		
		buttonPanel.getSelectNoneButton().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				model.setCurrentlyVisibleSelectionState(false);
			}
		});
		
	}
	
	//class to render radio buttons
	protected class RadioRenderer extends SubstanceDefaultTableCellRenderer{
	    //wraps the button in a transparent panel that centres it horizontally
	    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, 
	                                     boolean hasFocus, int row, int column){
	    	// A null cell value yields no component at all, and any value that is not a radio
	    	// button shows a question-mark label.
	    	if(value == null) return null;
	    	else if (!(value instanceof JRadioButton)) return new JLabel("?");
	    	JRadioButton button = (JRadioButton) value;
	    	
	    	JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
			p.add(Box.createHorizontalGlue());
			p.add(button);
			p.add(Box.createHorizontalGlue());
	        
			// The panel and the button are both made non-opaque, so whatever lies behind the panel
			// shows through around the centred button.
			p.setOpaque(false);
			button.setOpaque(false);
			
	    	return p;
	    }
	}
	
}
