package gui.menus.util.lsCompare;

import annotations.SequenceSet;

import gui.table.rendererseditors.TableSorter;

import java.util.Comparator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**  
 * Table for a summary of the data for a given Location Set, signed and unsigned values.
 * Coverage is by region.
 *  
 */

public class SummaryLocCompareTable extends JTable{

	private SummaryLocCompareTableModel currentModel;
	private final DataPackComparative.PackCompCategory category;

	
	/** Constructor. Creates and configures table. */
	public SummaryLocCompareTable(DataPackComparative.PackCompCategory category){
		// Null data produces an empty model whose cells read "N/A".
		this(null, null, category);
	}
	
	
	/** Constructor. Creates and configures table. */
	public SummaryLocCompareTable(SequenceSet seqSet, Map<Object, DataPackComparative> reg2dp, DataPackComparative.PackCompCategory category){
		super();
		this.category = category;
		
		currentModel = new SummaryLocCompareTableModel(seqSet, reg2dp, category);

    	configureForModel(currentModel);
	}
	
	
	/** Wraps the model in a sorter and configures the table for it. */
	private void configureForModel(SummaryLocCompareTableModel model){
		// Every model gets a new sorter, so the comparator and column widths below are set again
		// on each update.
		TableSorter sorterModel = new TableSorter(model, getTableHeader());  
		setModel(sorterModel);
		getTableHeader().setReorderingAllowed(false);
		setColumnSelectionAllowed(false);
		setCellSelectionEnabled(false);
		setRowSelectionAllowed(true);
		
		sorterModel.setColumnComparator(String.class, new Comparator<String>(){
			@Override
			public int compare(String first, String second) {
				// Matches a leading number with an optional " (...)" suffix, e.g. "12.5 (3%)"
				// compares as 12.5. Grouped text such as "1,234" compares as 1234.
				// Numeric cells sort before non-numeric ones.
				String number = "^\\s*(\\d[\\d,]*\\.?\\d*)( \\(.*\\))?\\s*$";
				Pattern p = Pattern.compile(number);
				Matcher m1 = p.matcher(first);
				Matcher m2 = p.matcher(second);
				boolean f1 = m1.find();
				boolean f2 = m2.find();
				
				if (f1 && f2){
					String s1 = m1.group(1).replace(",", "");
					String s2 = m2.group(1).replace(",", "");
					Double d1 = Double.parseDouble(s1);
					Double d2 = Double.parseDouble(s2);
					return d1.compareTo(d2);
				} else if (f1 != f2){
					if (f1 && !f2) return -1;
					else return 1;
				} else {
					return first.compareTo(second);
				}
			}
			
		});
    	
		TableColumn column = null;
    	// Region column 200, the three value columns 75, any others 50.
    	for (int i=0; i<getModel().getColumnCount(); i++){
    		column = getColumnModel().getColumn(i);
            
            switch(i){
            case 0: column.setPreferredWidth(200);  break;   // Region
            case 1: 
            case 2:
            case 3: column.setPreferredWidth(75);  break;
            default: column.setPreferredWidth(50);
            }
    	}
    }
	
	
	/**
	 * The category set in the constructor is kept. Only the data is replaced.
	 */
	public void updateData(SequenceSet seqSet, Map<Object, DataPackComparative> reg2dp){
		currentModel = new SummaryLocCompareTableModel(seqSet, reg2dp, category);
		configureForModel(currentModel);
	}
	

	/**
	 * Returns the underlying (unsorted) table model.
	 */
    public SummaryLocCompareTableModel getCoreModel(){
    	return currentModel;
    }
    
    
	public DataPackComparative.PackCompCategory getCategory() {
		return category;
	}

} // end SummaryLocCompareTable class
