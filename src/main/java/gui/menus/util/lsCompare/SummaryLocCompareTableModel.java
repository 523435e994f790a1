package gui.menus.util.lsCompare;

import annotations.Sequence;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.math.util.MathUtils;

/** 
 * TableModel for a summary of the data for a given Location Set, signed and unsigned values.
 * Coverage is by region.
 */
public class SummaryLocCompareTableModel extends AbstractTableModel {

	private final List<Integer>hiddenRows;

	/** Shifts row displayed by hidden rows.  Keys are rows presented in view (external), index is row to get from data (internal). */
	private final Map<Integer,Integer>rowRemap;
	private String[] columnNames = {"Region", "Value (Plus)", "Value (Minus)", "Value (Both as Plus)"};
	private final Object[] regions;
	private final DataPackComparative[] dataPacks;

	private final DataPackComparative.PackCompCategory category;

	private final boolean empty;
	private long ssLength = 0;
	

	/** Constructor */
	public SummaryLocCompareTableModel(SequenceSet seqSet, Map<Object, DataPackComparative> reg2dp, DataPackComparative.PackCompCategory category){
		// A null map gives an empty model: zero rows, and every cell reads "N/A".
		empty = reg2dp == null;
		hiddenRows = new ArrayList<Integer>();
		rowRemap = new HashMap<Integer, Integer>();
		this.category = category;
		
		if (!empty){
			List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(seqSet);
			for (Sequence s: seqs)
				ssLength += s.getLength();
	
			// Row 0 holds the whole sequence set. Rows 1..n hold its sequences in AnnoIndex order,
			// e.g. 3 sequences give 4 rows.
			regions = new Object[seqs.size()+1];
			dataPacks = new DataPackComparative[seqs.size()+1];
			regions[0] = seqSet;
			dataPacks[0] = reg2dp.get(seqSet);
	
			for (int i=1; i<regions.length; i++){
				Sequence seq = seqs.get(i-1);
				regions[i] = seq;
				dataPacks[i] = reg2dp.get(seq);
			}
		} else {
			regions = new Object[0];
			dataPacks = new DataPackComparative[0];
			ssLength = 1;
		}
		
		updateRowRemap();
	}


	public void writeData(BufferedWriter out) throws IOException{
		// Output is a title line, a tab-separated header, one line per region, then a blank line.
		out.write("### LOCATION SET COMPARISON TABLE: " + category.getTabName()); out.newLine();
    	
    	for (int i=0; i<columnNames.length; i++){
    		if (i>0)
    			out.write("\t");
    		out.write(columnNames[i]);
        }
    	out.newLine();


    	for(int i=0; i<regions.length; i++){
    		for (int j=0; j<columnNames.length; j++){
    			if (j>0)
    				out.write("\t");
    			out.write(""+getValueAt(adjustRow(i),j));
    		}
    		out.newLine();
        }
    	out.newLine();
	}

	// *** basic methods ***/

	/** Returns number of columns, including rownames column. */
	public int getColumnCount() {
		return columnNames.length;
	}


	/** Returns number of non-hidden rows.  */
	public int getRowCount() {
		return regions.length - hiddenRows.size();
	}


	/** Returns the class of the column objects (i.e. class of object returned by getValueAt(row,col). */
	public Class getColumnClass(int c) {
		// With no rows there is no sample value, so String is reported. Every column returns
		// formatted text, so the sorter's String comparator applies.
		if (regions.length == 0) return String.class;
		return getValueAt(0,c).getClass();
	}


	/** Ensure that no cells are editable. */
	public boolean isCellEditable(int row, int col) {
		return false;
	}

		
	/** Gets value at row/column. */
	public Object getValueAt(int row, int col) {
		row = adjustRow(row);
		// Column 1 reads the plus strand. Every other column gets MINUS, but only column 2 uses
		// it.
		int strand = col == 1 ? DataPackComparative.PLUS : DataPackComparative.MINUS;
		
		if (empty)
			return "N/A";
		
		switch (col){
		case 0: Object o = regions[row];
				if (o instanceof Sequence){
					Sequence seq = (Sequence)o;
					long bp = seq.getLength();
					// Share of the set's total length to one decimal, e.g. 2,500 bp of 10,000
					// gives 25.0, which formats as "25" in the default locale.
					double percent = MathUtils.round((double)bp / ((double)ssLength) * 100, 1);
					return seq.getName() + " (" + NumberFormat.getInstance().format(percent) + "% of ttl bp)";
				} else {
					return ((SequenceSet)o).getName() + " (" + NumberFormat.getInstance().format(ssLength) + " bp)";
				}
		case 1:
		case 2:	Number val = dataPacks[row].getValue(category, strand);
				String valText;
				// Integer values are shown whole with grouping. Other values are rounded to one
				// decimal, e.g. 1234.56 gives "1,234.6".
				if (val instanceof Integer)
					valText = "" + NumberFormat.getInstance().format(val.intValue());
				else
					valText = NumberFormat.getInstance().format(MathUtils.round(val.doubleValue(),1));
				return valText;
		case 3: return NumberFormat.getInstance().format(dataPacks[row].getValue(category, DataPack.BOTH));
		default: return -1;
		}
	}


	/** No data values are editable. */
	public void setValueAt(Object value, int row, int col) { }
	

	public String getColumnName(int col){
		return columnNames[col];
	}


	// *** Methods for hiding, unhiding ***/

	/** Recalculates rowRemap from the hiddenRows list. */
	private void updateRowRemap(){
		rowRemap.clear();

		int offset = 0;
		// Maps each view row to the next data row that is not hidden, e.g. with 4 regions and row
		// 1 hidden: 0→0, 1→2, 2→3. This needs regions to be set first, because getRowCount depends
		// on it.
		for (int i=0; i<getRowCount(); i++){
			while (hiddenRows.contains(i+offset))
				offset++;
			rowRemap.put(i,i+offset);
		}

		fireTableDataChanged();
	}


	/** Adjusts row id for hidden rows. */
	private int adjustRow(int row){
		// Valid only for view rows 0..getRowCount()-1. Other rows have no entry in rowRemap.
		return rowRemap.get(row).intValue();
	}
	

} // end SummaryLocCompareTableModel class
