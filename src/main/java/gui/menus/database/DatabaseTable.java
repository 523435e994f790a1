/*
 * Shows archive records in a single-selection Swing table that sorts by header clicks, and passes
 * row selection to registered listeners as the chosen ArchiveData or null. Each updateModel call
 * builds a new DatabaseTableModel and wraps it in a TableSorter, which maps screen rows back to
 * model rows. It then swaps in one selection handler. getCurrentSelection turns the selected view
 * row into a model row through the sorter, and rows whose status column reads ACTIVE are drawn in
 * bold.
 */
package gui.menus.database;

import gui.interfaces.SelectionListener;
import gui.menus.database.storage.ArchiveData;
import gui.table.rendererseditors.TableSorter;

import java.awt.Component;
import java.awt.Font;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class DatabaseTable extends JTable{
	/**
	 * The unsorted model behind the sorter, kept so getCurrentSelection can index it by model row
	 * number.
	 */
	private DatabaseTableModel customModel;
	private Set<SelectionListener<ArchiveData>> listeners=new HashSet<SelectionListener<ArchiveData>>();
	private ListSelectionListener selectionModelListener;
	
	public DatabaseTable(ArchiveData[] archives){
		getTableHeader().setReorderingAllowed(false);
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setColumnSelectionAllowed(false);
		setCellSelectionEnabled(false);
		setRowSelectionAllowed(true);
		updateModel(archives);
		updateColumns();
		initListeners();
		
	}
	
	public void updateModel(List<ArchiveData> archives){
		updateModel(archives.toArray(new ArchiveData[archives.size()]));
	}
	
	/**
	 * Listeners first receive null because the old selection belonged to the replaced model; the
	 * previous handler is removed before the new one is added, so exactly one forwards selection
	 * changes.
	 */
	public void updateModel(ArchiveData[] archives){
		customModel=new DatabaseTableModel(archives);
		TableSorter sorterModel = new TableSorter(customModel, getTableHeader());
		setModel(sorterModel);
		notifyArchiveSelectionListeners(null);
		getSelectionModel().removeListSelectionListener(selectionModelListener);
		selectionModelListener=new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				notifyArchiveSelectionListeners(getCurrentSelection());
				
			}
		};
		getSelectionModel().addListSelectionListener(selectionModelListener);
	}
	
	public ArchiveData getCurrentSelection(){
		int row = getSelectedRow();
		if(row < 0){
			return null;
		}
		// Sorting reorders only the view, so a selected screen row such as 0 may be model row 2;
		// the sorter converts it before the lookup.
		row=((TableSorter)getModel()).getUnsortedRowNumber(row);
		return customModel.getArchiveDataAtRow(row);
	}
	
	private void initListeners(){
		
	}
	
	private void updateColumns(){
		TableColumn column = null;
		for (int i = 0; i < getModel().getColumnCount(); i++) {
			column = getColumnModel().getColumn(i);
			switch (i) {
			case 0://name
				column.setPreferredWidth(150);
				break;
			case 1://status
				column.setPreferredWidth(125);
				break;
			case 2:
				column.setPreferredWidth(150);
				break;
			case 3:
				column.setPreferredWidth(75);
				break;
			
			
			default:
				column.setPreferredWidth(150);
			}
		}
	}
	
	public DatabaseTableModel getCoreModel(){
		return customModel;
	}
	
	private void notifyArchiveSelectionListeners(ArchiveData selectedArchiveOrNullIfNone){
		for(SelectionListener<ArchiveData> l : listeners){
			l.newSelection(selectedArchiveOrNullIfNone);
		}
	}
	
	public void addArchiveSelectionListener(SelectionListener<ArchiveData> listener){
		listeners.add(listener);
	}
	
	public void removeArchiveSelectionListener(SelectionListener<ArchiveData> listener){
		listeners.remove(listener);
	}
	
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column){
		Component c = super.prepareRenderer(renderer, row, column);
		// Reads the status column (index 1) through the sorter; a case-insensitive match on ACTIVE
		// bolds every cell in that row.
		if(getModel().getValueAt(row, 1).toString().equalsIgnoreCase("ACTIVE")){
			c.setFont(c.getFont().deriveFont(Font.BOLD));
		}
		return c;
	}
	
	
    
    
    
}
