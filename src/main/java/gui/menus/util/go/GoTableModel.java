/*
 * Backs a read-only Swing table of GO enrichment results, one row per GoResult in the order of the
 * supplied list. getValueAt maps each visible row through rowRemap to a list index and then builds
 * the cell for the requested column. When the model is built for Mann-Whitney results, the column
 * labels and the meaning of the first columns switch. A selected annotation, set through
 * setCurrentResult, drives the last two columns: each row is compared with the selected result for
 * gene overlap and for child or parent relation in the GoConfig hierarchy, and every change of
 * selection refreshes the whole table.
 */
package gui.menus.util.go;

import annotations.interfaces.ToolTipped;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import utilities.ontology.GOMannWhitneyResult;
import utilities.ontology.GoAnnotation;
import utilities.ontology.GoConfig;
import utilities.ontology.GoResult;

public class GoTableModel extends AbstractTableModel {

	//GENERAL
	private final GoConfig goConfig;
	private final List<Integer> hiddenRows;
	private final Map<Integer, Integer> rowRemap;
	private final List<GoResult> goResults;
	/**
	 * Lets the selected annotation be turned back into its result when column 7 is built; if two
	 * results share an annotation, the later one in the list wins.
	 */
	private final Map<GoAnnotation, GoResult> goa2result;
	private final boolean isMannWhitney;
	private GoAnnotation currentResult = null;
	
	/**
	 * An instance field initializer, so each model gets its own array and the Mann-Whitney
	 * relabelling below changes only this model's labels.
	 */
	private String[] columnNames = {"Venn (Enrichment)", "# Matching", "pVal (-log10)", "pVal: Corrected", "GO Term", "GO Aspect", "Shared Genes", "Venn (Terms)", "P/C"};
	
	
	public GoTableModel(GoConfig goConfig, List<GoResult> results, boolean isMannWhitney) {
		
		//GENERAL
		goResults = results;
		this.goConfig = goConfig;
		
		goa2result = new HashMap<GoAnnotation, GoResult>();
		
		for (GoResult r : results) {
			goa2result.put(r.getGoAnno(), r);
		}
		
		this.isMannWhitney = isMannWhitney;
		
		if (isMannWhitney) {
			columnNames[0] = "# Genes";
			columnNames[1] = "pVal[+] (-log10)";
			columnNames[2] = "pVal[-] (-log10)";
			columnNames[3] = "pVal[-]: Corrected";
			columnNames[6] = "GO Genes";
		}
		
		hiddenRows = new ArrayList<Integer>();
		rowRemap = new HashMap<Integer, Integer>();
		// At construction hiddenRows is empty, so each visible row maps to the same list index.
		updateRowRemap();
		
	}

	@Override
	public int getColumnCount() {
		
		return columnNames.length;
		
	}

	@Override
	public int getRowCount() {
		
		return goResults.size() - hiddenRows.size();
		
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class getColumnClass(int c) {
		
		if (goResults.isEmpty()) return String.class;
		
		// The class of row 0's cell stands for the whole column, so the renderer chosen from it is
		// used for every row.
		return getValueAt(0, c).getClass();
		
	}
	
	@Override
	public boolean isCellEditable(int row, int col) {
		
		return false;
		
	}

	@Override
	public Object getValueAt(int row, int col) {
		
		if (goResults.isEmpty()) {	
			return "";	
		}
		
		row = adjustRow(row);
		
		GoResult result = goResults.get(row);
		
		switch(col) {
		
			case 0 :
				if (isMannWhitney) {
					return (double) result.getSharedGenes().size();
				} else {
					return result.getVenn();					
				}
			
			case 1 : 
				if (isMannWhitney) {
					// In Mann-Whitney mode every result must be a GOMannWhitneyResult, or this
					// cast throws ClassCastException.
					return ((GOMannWhitneyResult) result).getOptimisticValueBeforeCorrection(true);
				} else {
					return result.getSharedGenes().size() + " of " + result.getGoGenes().size();					
				}
			
			// Clamped at zero so that a negative value shows as 0.0.
			case 2 : return Math.max(0.0, result.getNegativeLog10pValueBeforeCorrection());
			case 3 : return Math.max(0.0, result.getNegativeLog10pValueAfterCorrection());
			case 4 : return new ToolTippedString(result.getGoAnno().getName(), result.getGoAnno().getToolTip());
			case 5 : return result.getGoAnno().getAspect().toString();
			case 6 : return GoResult.getSample(result.getSharedGenes(), 150);
			case 7 :
				
				// Columns 7 and 8 show an empty Venn or a blank until an annotation with a result
				// in this table is selected.
				if (currentResult == null) {
					return new VennResult(0,0,0);
				}
				
				GoResult selectedResult = goa2result.get(currentResult);
				
				if (selectedResult == null) {
					return new VennResult(0,0,0);
				}
				
				// Compares the selected term's GO genes with this row's GO genes, so the selected
				// row's own cell shows complete overlap.
				return GoResult.getVenn(selectedResult.getGoGenes(), result.getGoGenes());
				
			case 8 :
				
				if (currentResult == null) {
					return "";
				}
				
				// Child is tested before parent, so a term listed as both shows "Child"; an
				// unrelated term gets a single space, while no selection gives an empty string.
				boolean isChild = goConfig.getAllowedChildren(currentResult).contains(result.getGoAnno());
				
				if (isChild) {
					return "Child";
				}
				
				boolean isParent = goConfig.getAllowedParents(currentResult).contains(result.getGoAnno());
				
				if (isParent) {
					return "Parent";
				}
				
				return " ";
		}
		
		return null;
		
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		
	}

	@Override
	public String getColumnName(int col) {
		
		return columnNames[col];
		
	}
	
	public void setCurrentResult(GoAnnotation goa) {
		
		// Reselecting the same annotation skips the refresh; an annotation with no result here
		// clears the selection.
		if (goa == currentResult) {
			return;
		}
		
		if (goa2result.containsKey(goa)) {
			currentResult = goa;
		} else {
			currentResult = null;
		}
		
		fireTableDataChanged();
		
	}
	
	/**
	 * A row of -1, the JTable value for no selection, clears the selection.
	 */
	public void setCurrentResult(int row) {
		
		if (row == -1) {
			setCurrentResult((GoAnnotation) null);
		} else {
			setCurrentResult(goResults.get(row).getGoAnno());			
		}
		
	}
	
	public GoResult getGoResult(int row) {
		
		if (row==-1) return null;
		
		return goResults.get(row);
		
	}
	
	public List<GoResult> getCurrentResults() {
		
		// Returns a copy, so callers can reorder or trim it without changing the table's rows.
		return new ArrayList<GoResult>(goResults);
		
	}
	
	private void updateRowRemap() {
		
		rowRemap.clear();
		
		int offset = 0;
		
		// Example: with three results and raw index 1 hidden, getRowCount is 2; row 0 maps to 0,
		// and row 1 finds 1 hidden, raises offset to 1 and maps to 2.
		for (int i=0; i<getRowCount(); i++) {
			
			while(hiddenRows.contains(i+offset)) offset++;
			
			rowRemap.put(i, i + offset);
			
		}
		
		fireTableDataChanged();
		
	}
	
	private int adjustRow(int row) {
		
		return rowRemap.get(row);
		
	}
	
	/**
	 * Pairs the GO term name shown in the cell with its tooltip text, exposed through the
	 * ToolTipped interface.
	 */
	public class ToolTippedString implements ToolTipped {
		
		private final String txt;
		private final String tooltip;
		
		public ToolTippedString(String txt, String tooltip) {
			
			this.txt = txt;
			this.tooltip = tooltip;
			
		}
		
		@Override
		public String toString() {
			
			return txt;
			
		}

		@Override
		public String getToolTip() {
			
			return tooltip;
			
		}
		

	}

}
