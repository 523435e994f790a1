/*
 * Bundles one table cell's two logo labels with its comparison result, which is null while the
 * comparison is pending; the score and flag methods give NaN or false until a result exists.
 */
package gui.menus.util.motifComparison;

import gui.menus.components.motif.AbstractMotifLogoLabel;

public class MotifComparisonCellData {

	private final MotifComparisonResult result;
	private final AbstractMotifLogoLabel colLabel;
	private final AbstractMotifLogoLabel rowLabel;
	
	public MotifComparisonCellData(AbstractMotifLogoLabel rowLabel, AbstractMotifLogoLabel colLabel, 
			MotifComparisonResult result) {
		this.rowLabel = rowLabel;
		this.colLabel = colLabel;
		this.result = result;
	}
	
	/**
	 * Columns hold query motifs and rows hold target motifs, so the column label is the query.
	 */
	public AbstractMotifLogoLabel getQueryLabel() {
		return colLabel;
	}
	
	public AbstractMotifLogoLabel getTargetLabel() {
		return rowLabel;
	}
	
	public double getScore() {
		if (result == null) return Double.NaN;
		return result.getScore();
	}

	public boolean isCalculated() {
		return result != null;
	}

	/**
	 * Compares the motif objects by identity, not by equality.
	 */
	public boolean isSelfVersusSelf() {
		return colLabel.getMotif() == rowLabel.getMotif();
	}

	public boolean isPoorMatch() {
		return isCalculated() && result.getScore() < 0;
	}

	public MotifComparisonResult getResult() {
		return result;
	}
}
