/*
 * Holds one output of DistributionGraphTask: the cumulative distribution, the scored counts, the
 * location-ordered scores and the pixel span chosen for the bar. The arrays are stored as given.
 */
package gui.menus.util.motifDistanceProfiler;

public class GraphTaskResult {

	private final double 	percentSequencesIncluded;
	private final int 		numScored;
	/**
	 * Index p holds the fraction of scored locations with score <= p; entries past
	 * lastPercentCalculated were never filled.
	 */
	private final double[]	values0to100;
	private final int[] 	scoresUnsorted;
	/**
	 * Holds {left, right} pixels as adjusted by the task.
	 */
	private final int[]	 	newXYvals;
	private final int 		lastPercentCalculated;
	private final boolean 	isFirstPublishedOffset, isLastPublishedOffset;
	
	public GraphTaskResult(final double percentSequencesIncluded, final int numScored, double[] values0to100, 
						   int[] scoresUnsorted, int[] newXYvals, int lastPercentCalculated, boolean isFirstPublishedOffset, 
						   boolean isLastPublishedOffset) {
		this.percentSequencesIncluded = percentSequencesIncluded;
		this.numScored = numScored;
		this.values0to100 = values0to100;
		this.scoresUnsorted = scoresUnsorted;
		this.newXYvals = newXYvals;
		this.lastPercentCalculated = lastPercentCalculated;
		this.isFirstPublishedOffset = isFirstPublishedOffset;
		this.isLastPublishedOffset = isLastPublishedOffset;
	}
	
	public double getCumulativePercent(int percent0to100) {
		// Above lastPercentCalculated, the task stopped filling values because the fraction had
		// reached 1.0, so 1.0 is returned. A negative argument still indexes the array directly.
		if (percent0to100 > lastPercentCalculated) {
			return 1.0;
		}
		return this.values0to100[percent0to100];
	}
	
	public double getPercentSequencesIncluded() {
		return percentSequencesIncluded;
	}
	public int getNumScored() {
		return numScored;
	}
	public double[] getValues0to100() {
		return values0to100;
	}
	public int[] getScoresUnsorted() {
		return scoresUnsorted;
	}
	public int[] getNewXYvals() {
		return newXYvals;
	}
	public boolean isFirstPublishedOffset() {
		return isFirstPublishedOffset;
	}
	public boolean isLastPublishedOffset() {
		return isLastPublishedOffset;
	}
	
}
