package gui.menus.util.motifDistanceProfiler;

import annotations.motifs.ScorableSeq;

import java.util.Arrays;

/**
 * For all the locations, the percentage of |locations| >= threshold with motif at offset = distanceThresholds.get(MotifObject)[threshold]/|locations| 
 * 
 * 	Get all the scores, re-sort from 0 to 100, then count at each level (break if stops increasing)
 */
public class MotifDistributionResult {
	
	/**
	 * Accumulates, for one motif, the per-location maximum score over consecutive offsets
	 * firstOffset to lastOffset.
	 */
	private final ScorableSeq motif;
	private final int firstOffset, relativeOffset;
	private int lastOffset;
	/**
	 * One entry per location; -1 means unscored.
	 */
	private int[] maxScores;
	private final int maxLocationLength;
	
	private boolean isFirstPublish, isLastPublish, isIgnore, isMiddleCentered;
	
	private int 	numScored = -1;//only valid after calculate0to100() is called
	private double[] scores0to100 = null;//only valid after calculate0to100() is called
	private int 	lastPercentScored = -1;//only valid after calculate0to100() is called
	
	
	public MotifDistributionResult(final ScorableSeq motif, final int maxLocationLength, final int offset, final int relativeOffset, 
			final int[] dirScores, final int[] oppScores, boolean isFirstPublish, boolean isLastPublush, boolean isMiddleCentered) {
		this.maxLocationLength = maxLocationLength;
		this.motif = motif;
		this.firstOffset = offset;
		this.lastOffset = firstOffset;
		this.relativeOffset = relativeOffset;
		// Keeps the larger of the two arrays at each location, so both must share length and
		// location order. A null array yields the other one as is.
		this.maxScores = calculateMaxScores(dirScores, oppScores);
		this.isFirstPublish = isFirstPublish;
		this.isLastPublish = isLastPublush;
		this.isMiddleCentered = isMiddleCentered;
	}
	
	
	/**
	 * We want to get this one object into a text format that can be easily imported into
	 * R (or anything else).
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(motif.getName() + "\t" + relativeOffset + " (" + firstOffset + " to " + lastOffset + ")\n");
		return sb.toString();
	}
	
	public ScorableSeq getMotif() {
		return motif;
	}

	public int[] getOffsets() {
		return new int[] {firstOffset, lastOffset};
	}


	public int getMiddlePixelCorrectedForSmoothing(final int smoothingSpan, final int plotWidth) {
		return getMiddlePixelCorrectedForSmoothing(smoothingSpan, plotWidth, firstOffset);
	}
	
	public int getMiddlePixelCorrectedForSmoothingForPrevOffset(final int smoothingSpan, final int plotWidth) {
		return getMiddlePixelCorrectedForSmoothing(smoothingSpan, plotWidth, firstOffset-1);
	}
	
	public int getMiddlePixelCorrectedForSmoothingForNextOffset(final int smoothingSpan, final int plotWidth) {
		return getMiddlePixelCorrectedForSmoothing(smoothingSpan, plotWidth, lastOffset+1);
	}

	/**
	 * Maps an offset to the x pixel at the centre of its smoothing windows. The parameter shadows
	 * the field. Example: width 240, longest 120 gives 2 px/base; offset 10, motif 6 gives 12.5.
	 * Span 10 gives 4 windows, so 11 and round(22 + 1) = 23.
	 */
	public int getMiddlePixelCorrectedForSmoothing(final int smoothingSpan, final int plotWidth, final int firstOffset) {
		double pixelsPerBase = (double) plotWidth / maxLocationLength;
		double offsetShift = firstOffset + (motif.getLength() - 1)/ 2.0;//add half the window length, which should be 
		//{A}{A} or {A}{A}{A} (if it doesn't divide evenly)
		
		int numWindows = smoothingSpan - motif.getLength();
		if (numWindows < 1) {
			numWindows = 1;//there's only a single offset possible, so let's MIDDLE that sucker
		}
		offsetShift -= (double)(numWindows-1)/2;
		
		double finalshiftMult = 0.5;//just put it in the middle
		if (isMiddleCentered && maxLocationLength % 2 == 1) {//then we're going to MISS the central pixel/bar unless we misalign on purpose
			finalshiftMult = 1.0;
		}
		return (int)Math.round(pixelsPerBase * offsetShift + pixelsPerBase * finalshiftMult);
	}
	
	
	/**
	 * Throws once the distribution has been computed, so all scores must be added first.
	 * isFirstPublish stays true once set; isLastPublish takes the latest value.
	 */
	public void addScores(final int newOffset, final int[] dirScores, final int[] oppScores, final boolean firstChanceToPublish, 
			final boolean lastChanceToPublush) {
		if (this.scores0to100 != null) {
			throw new IllegalArgumentException("Cannot call addScores() after scores0to100 has been calculated.");
		}
		this.lastOffset = newOffset;//yes, this may not BE the last offset when we first call this, but they better be increasing in order or the thing fails
		this.maxScores = calculateMaxScores(this.maxScores, calculateMaxScores(dirScores, oppScores));
		this.isFirstPublish = this.isFirstPublish || firstChanceToPublish;
		this.isLastPublish = lastChanceToPublush;
	}
	
	public int getRelativeOffset() {
		return this.relativeOffset;		
	}
	
	/**
	 * The second array must be at least as long as the first, or indexing throws.
	 */
	private int[] calculateMaxScores(final int[] scores1, final int[] scores2) {
		if (scores1 == null) {
			return scores2;
		} else if (scores2 == null) {
			return scores1;
		}
		int[] max = new int[scores1.length];
		for (int i = 0; i < max.length; i++) {
			max[i] = Math.max(scores1[i], scores2[i]);
		}
		return max;
	}
	
	
	public int[] getMaxScores(){
		return maxScores;
	}

	public int getMaxLocationLength() {
		return this.maxLocationLength;
	}

	public boolean isFirstPublishedOffset() {
		return this.isFirstPublish;
	}

	public boolean isLastPublishedOffset() {
		return this.isLastPublish;
	}

	/**
	 * Computes the distribution only once; later calls do nothing.
	 */
	public void doFinalCalculations() {
		if (this.scores0to100 != null) {
			return;
		}
		calculate0to100();
	}

	private void calculate0to100() {
		// Sorts a copy so maxScores keeps location order.
		int[] sortedScores = Arrays.copyOf(this.maxScores, this.maxScores.length);
		Arrays.sort(sortedScores);
		int currentScoreIndex = 0;
		int numUnscored = 0;
		while (currentScoreIndex < sortedScores.length && sortedScores[currentScoreIndex] == -1) {
			currentScoreIndex++;
			numUnscored++;
		}
		this.numScored = sortedScores.length - numUnscored;
		
		int cumulativeScoreCount = 0;
		scores0to100 = new double[101];
		int lastP = 100;
		for (int percent = 0; percent <= 100; percent++) {
			while (currentScoreIndex < sortedScores.length && sortedScores[currentScoreIndex] <= percent) {
				cumulativeScoreCount++;
				currentScoreIndex++;
			}
			scores0to100[percent] = (double)cumulativeScoreCount/numScored;
			if (scores0to100[percent] == 1.0) {
				lastP = percent;
				break;//save time
			}
		}
		lastPercentScored = lastP;
	}
	
	/**
	 * Computes the distribution on first use, which also blocks any further addScores. Percents
	 * past lastPercentScored read as 1.0.
	 */
	public double getCumulativePercent(final int percent) {
		if (scores0to100 == null) {
			calculate0to100();
		}
		if (percent > lastPercentScored) {
			return 1.0;
		}
		return scores0to100[percent];
	}

	public double getPercentScored() {
		// -1 is the not-yet-computed marker.
		if (this.numScored == -1) {
			this.calculate0to100();
		}
		return ((double)numScored)/this.maxScores.length * 100;
	}

	public boolean isIgnore() {
		return isIgnore;
	}

	public void setIgnore(boolean isIgnore) {
		this.isIgnore = isIgnore;
	}
}
