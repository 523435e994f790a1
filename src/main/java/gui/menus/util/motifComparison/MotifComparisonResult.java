/*
 * Holds one query-versus-target comparison: its raw score, the match windows and whether the
 * target matched reversed. It also holds an E-value that stays NaN until setEValue is called,
 * which should follow setNumWindowsTested.
 */
package gui.menus.util.motifComparison;

import annotations.motifs.ScorableSeq;

public class MotifComparisonResult {

	private final ScorableSeq queryMotif;
	private final ScorableSeq targetMotif;
	private final double score;
	private final boolean oppositeTargetOrientation;
	private int numWindowsTested = 0;
	private double eValue = Double.NaN;
	/**
	 * Four indices: query window start and end, then target window start and end, with both ends
	 * inclusive.
	 */
	private final int[] matchWindows;
	
	public MotifComparisonResult(
			ScorableSeq queryMotif, ScorableSeq targetMotif,
			int[] matchWindows,
			double score, boolean oppositePhase) {
		this.queryMotif = queryMotif;
		this.targetMotif = targetMotif;
		this.matchWindows = matchWindows;
		this.score = score;
		this.oppositeTargetOrientation = oppositePhase;
	}
	
	public ScorableSeq getQueryMotif() {
		return queryMotif;
	}

	public ScorableSeq getTargetMotif() {
		return targetMotif;
	}
	
	public double getScore() {
		return score;
	}

	/**
	 * With score 0.99 over 10 windows this is 1 - 0.99^10 ≈ 0.096; with zero windows tested it is
	 * 1 - 1 = 0.
	 */
	public double getCorrectedScore() {
		return (1 - Math.pow(score, numWindowsTested));
	}
	
	public boolean isOppositeTargetOrientation() {
		return oppositeTargetOrientation;
	}

	public boolean isSelfComparison() {
		return queryMotif == targetMotif;
	}

	public int getOverlapSize() {
		return matchWindows[1] - matchWindows[0] + 1;
	}

	public int[] getQueryMotifWindows()  {
		return new int[] {matchWindows[0], matchWindows[1]};
	}

	public int[] getTargetMotifWindows()  {
		return new int[] {matchWindows[2], matchWindows[3]};
	}

	public int getNumWindowsTested() {
		return numWindowsTested;
	}

	public void setNumWindowsTested(int numWindowsTested) {
		this.numWindowsTested = numWindowsTested;
	}

	/**
	 * Scales the corrected score by the library size, floored at 0; 0.096 with a library of 100
	 * gives about 9.6.
	 */
	public void setEValue(int librarySize) {
		this.eValue = Math.max(0, getCorrectedScore() * librarySize);
	}
	
	public double getEValue() {
		return this.eValue;
	}
}
