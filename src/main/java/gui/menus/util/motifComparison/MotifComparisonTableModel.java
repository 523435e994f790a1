package gui.menus.util.motifComparison;

import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import gui.interfaces.ActivityListener;
import gui.interfaces.UpdateListener;
import gui.menus.components.motif.AbstractMotifLogoLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Implements a table with motif logo pictures and rating heuristics.
 */
public class MotifComparisonTableModel extends AbstractTableModel implements ActivityListener<MotifComparisonResult> {

	// note: motifs (top row) can appear in top and left positions.
	public static int baseWidth = 15;
	
	private final String[] columnNames;
	private final List<ScorableSeq> colMotifs;
	private final List<ScorableSeq> rowMotifs;
	/**
	 * Plus labels exist for every column and row motif, shared when a motif is on both sides.
	 * Minus labels exist only for row motifs.
	 */
	private final Map<ScorableSeq,AbstractMotifLogoLabel> motif2plusLabel;
	private final Map<ScorableSeq,AbstractMotifLogoLabel> rowMotif2minusLabel;
	/**
	 * Indexed [row][col] without the leading name column; a null entry means the pair is not yet
	 * calculated.
	 */
	private final MotifComparisonResult[][] compareMatrix;
	
	/**
	 * Create a new model for our table, and prep a matrix to hold the
	 * comparison results.
	 * @param colMotifs
	 * @param rowMotifs
	 */
	public MotifComparisonTableModel(List<ScorableSeq> colMotifs, List<ScorableSeq> rowMotifs) {
		
		this.colMotifs = new ArrayList<ScorableSeq>(colMotifs);
		this.rowMotifs = new ArrayList<ScorableSeq>(rowMotifs);
		
		columnNames = new String[colMotifs.size() + 1];
		columnNames[0] = "";
		for (int i=1; i < columnNames.length; i++) {
			columnNames[i] = colMotifs.get(i - 1).getName();
		}

		compareMatrix = new MotifComparisonResult[rowMotifs.size()][colMotifs.size()];
		for (int row = 0; row < rowMotifs.size(); row++) {
			for (int col = 0; col < colMotifs.size(); col++) {
				compareMatrix[row][col] = null;
			}
		}
		
		/**
		 * Map motifs to the logos we will draw in cells.
		 * Since we have both sides drawn in the same window, we need separate
		 * sets of logos to deal with the sets, and some motifs are plus/minus
		 * while others appear only as plus or minus version only for an entire
		 * column or row.
		 */
		motif2plusLabel = new HashMap<ScorableSeq, AbstractMotifLogoLabel>();
		rowMotif2minusLabel = new HashMap<ScorableSeq, AbstractMotifLogoLabel>();
		for (ScorableSeq m : colMotifs) motif2plusLabel.put(m, getLabel(m, true));
		for (ScorableSeq m : rowMotifs) {
			if (!motif2plusLabel.containsKey(m)) motif2plusLabel.put(m, getLabel(m, true));
			rowMotif2minusLabel.put(m, getLabel(m, false));
		}
		
		// length of the longest motif (not used further).
		int longestMotif = 0;
		for (ScorableSeq m : colMotifs) longestMotif = Math.max(m.getLength(), longestMotif);
		for (ScorableSeq m : rowMotifs) longestMotif = Math.max(m.getLength(), longestMotif);
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return rowMotifs.size();
	}

	/**
	 * The class of the row-0 value picks the renderer: the motif's own class for column 0 and
	 * MotifComparisonCellData elsewhere.
	 */
	public Class getColumnClass(int c) {
		if (colMotifs.size() == 0 || rowMotifs.size() == 0) return String.class; // table empty; doesn't matter what we return.
		return getValueAt(0, c).getClass();
	}

	public boolean isCellEditable(int row, int col) {
		return false;
	}

	/**
	 * Table column col maps to matrix column col - 1, and a new cell data object is built on every
	 * call.
	 */
	public Object getValueAt(int row, int col) {
		if (col == 0) {
			return rowMotifs.get(row);
		} else {
			ScorableSeq rowMotif = rowMotifs.get(row);
			ScorableSeq colMotif = colMotifs.get(col - 1);
			// The row label switches to the minus logo only when a result exists with opposite
			// target orientation.
			MotifComparisonResult result = compareMatrix[row][col-1];
			
			// make sure the labels have loaded properly.
			AbstractMotifLogoLabel rowLabel = 
				result == null || !result.isOppositeTargetOrientation() ? 
						motif2plusLabel.get(rowMotif) : 
						rowMotif2minusLabel.get(rowMotif);
			AbstractMotifLogoLabel colLabel = motif2plusLabel.get(colMotif);
			// Loading starts lazily on first access; the label's listener then refreshes the
			// table.
			if (!rowLabel.isLoaded()) rowLabel.loadMotif();
			if (!colLabel.isLoaded()) colLabel.loadMotif();
		
			return new MotifComparisonCellData(rowLabel, colLabel, result);
		}
	}

	public void setValueAt(Object value, int row, int col) {}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	/**
	 * Every label triggers a full table refresh when updated, so a logo finishing its load redraws
	 * all cells.
	 */
	private AbstractMotifLogoLabel getLabel(ScorableSeq motif, boolean plus) {
		AbstractMotifLogoLabel ml = MotifUtilities.getLogoLabel(
				motif, 50, baseWidth, false, !plus);
		ml.addListener(new UpdateListener() {
			public void updated(Object o) {
				MotifComparisonTableModel.this.fireTableDataChanged();
			}
		});
		return ml;
	}

	/**
	 * Matches by reference, not equals, and returns -1 when absent.
	 */
	private int getRow(ScorableSeq m) {
		int row = 0;
		for (ScorableSeq mr : rowMotifs) {
			if (m == mr) return row;
			row++;
		}
		return -1;
	}

	private int getCol(ScorableSeq m) {
		int col = 0;
		for (ScorableSeq mr : colMotifs) {
			if (m == mr) return col;
			col++;
		}
		return -1;
	}
	
	/**
	 * Results whose motifs are not in this table are printed to standard output and dropped.
	 */
	public void newActivity(MotifComparisonResult mcr) {
		int col = getCol(mcr.getQueryMotif());
		int row = getRow(mcr.getTargetMotif());
		
		if (row == -1 || col == -1) {
			System.out.println("Progamming error: " + row + ", " + col);
		} else {
			compareMatrix[row][col] = mcr;
			this.fireTableCellUpdated(row, col + 1);
		}
	}
}
