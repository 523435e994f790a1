/*
 * Walks every start position of a motif across a location, one next call per position. Each call
 * returns either the raw motif score or a p-value, given as -log10 of a tail frequency from a
 * sampled distribution. The location is first widened according to the overlap criterion and then
 * split into chunks. Each chunk's sequence is converted to matrix indices only when that chunk is
 * loaded. hasNext and next share the position and chunk cursors: next moves on to the following
 * chunk after the current chunk's last full window, and resetToStart rewinds to the first chunk.
 */
package annotations.motifs;

import annotations.enums.LocationOverlapCriterion;
import annotations.enums.MotifScoreType;
import annotations.enums.Strand;
import annotations.location.Location;

import java.sql.SQLException;
import java.util.List;

import utilities.BinnedWeightedDistribution;

/**
 * Iterates over motif scores at each position in a location and returns the
 * appropriate type of score for the given motif.
 * 
 */
public class MotifScoreChunkedIterator {
	private final ScorableSeq motif;
	private final List<Location> chunks;
	private final BinnedWeightedDistribution weightDistributionIfPValue; // null if motifScoreType != PValue
	private final boolean isPValue;
	/**
	 * Last motif start in the whole widened location: its max minus motif length plus one.
	 */
	private final int lastValidX;
	/**
	 * Start position of the window scored last; it begins one before the chunk's min so that the
	 * first next scores the window at the min.
	 */
	private int currentX;

	private int currentSeqIndex;
	/**
	 * Last start position whose full window fits inside the loaded chunk.
	 */
	private int lastValidChunkX;
	private int currentChunkIndex = 0;
	/**
	 * Returned for any window whose score is NaN; it is 0 unless set.
	 */
	private double valueForMissing = 0d;
	private int[] currentChunkSeq = null;

	/**
	 * @param motif
	 * @param scoringSettings
	 * @param weightDistributionIfPValue
	 * @param loc to fully cover a location, expandFlanks should be performed
	 *            using the motif length
	 * @param motifOverlap
	 * @param chunkSize
	 * @throws SQLException
	 */
	public MotifScoreChunkedIterator(final ScorableSeq motif, final MotifLocationScoringSettings scoringSettings, final BinnedWeightedDistribution weightDistributionIfPValue, Location loc, final LocationOverlapCriterion motifOverlap, int chunkSize)
			throws SQLException {
		// Only single-type MaxScore or PValue settings are meant to reach this iterator; the check
		// runs only when assertions are enabled.
		assert scoringSettings.getScoreTypeIfSingle() != null && (scoringSettings.getScoreTypeIfSingle() == MotifScoreType.MaxScore || scoringSettings
				.getScoreTypeIfSingle() == MotifScoreType.PValue);

		this.isPValue = scoringSettings.isDoPValue();

		this.motif = motif;
		// The distribution is kept only in p-value mode, so max-score mode never reads it.
		this.weightDistributionIfPValue = isPValue ? weightDistributionIfPValue : null;

		switch (motifOverlap) {
		case FullyContained:
			break;
		case AnyOverlap:
			// AnyOverlap: widening both flanks by length - 1 lets every window that shares at
			// least one base be scored, e.g. a length-8 motif adds 7 bases on each side.
			loc = Location.expandFlanks(loc, motif.getLength() - 1, motif.getLength() - 1, true);
			break;
		case ContainsMidpoint:
			// ContainsMidpoint example: a length-7 motif adds 3 bases on each side; a length-8
			// motif adds 3 on the left and 4 on the right.
			int lFlank = motif.getLength() / 2;
			int rFlank = motif.getLength() / 2;
			if (motif.getLength() % 2 == 0)
				lFlank--;

			loc = Location.expandFlanks(loc, lFlank, rFlank, true);
			break;

		default:
			throw new IllegalArgumentException("Overlap criterion not supported: " + motifOverlap);
		}

		chunkSize = Math.max(motif.getLength(), chunkSize); // to get correct X
															// values, need at
															// least chunkSize >=
															// motifLength.
		chunks = Location.splitLocationForScan(loc, chunkSize, motif.getLength());
		lastValidX = loc.getMax() - motif.getLength() + 1;

		loadChunk(0);
	}

	private void loadChunk(final int index) throws SQLException {
		final Location chunkLoc = chunks.get(index);
		currentChunkIndex = index;
		currentChunkSeq = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(chunkLoc);
		currentX = chunkLoc.getMin() - 1;
		// The sequence index begins at -1 so that the first next scores from index 0 of the new
		// chunk.
		currentSeqIndex = -1;
		// Example: a chunk spanning 101..200 with a length-10 motif gives 191 as its last valid
		// start.
		lastValidChunkX = chunkLoc.getMax() - motif.getLength() + 1;
	}

	public void resetToStart() throws SQLException {
		loadChunk(0);
	}

	public boolean hasNext() {
		return currentX < lastValidX;
	}

	public double next(final Strand strandsToEvaluate) throws Exception {
		// When the previous call scored the chunk's last full window, the next chunk is loaded and
		// scoring restarts at that chunk's minimum.
		if (currentX == lastValidChunkX) {
			currentChunkIndex++;
			loadChunk(currentChunkIndex);
		}

		currentX++;
		currentSeqIndex++;

		double score;
		if (strandsToEvaluate == Strand.Both)
			score = motif.scoreSequenceWindowBothStrandsReturnHighestScore(currentChunkSeq, currentSeqIndex);
		else if (strandsToEvaluate == Strand.Plus)
			score = motif.scoreSequenceWindowPlusStrand(currentChunkSeq, currentSeqIndex);
		else if (strandsToEvaluate == Strand.Minus)
			score = motif.scoreSequenceWindowMinusStrand(currentChunkSeq, currentSeqIndex);
		else
			throw new IllegalArgumentException("Unsupported strand: " + strandsToEvaluate);

		// NaN scores skip the p-value lookup and return valueForMissing.
		if (Double.isNaN(score))
			return valueForMissing;

		if (!isPValue)
			return score;
		else {
			// The tail frequency of scores equal or higher replaces a zero frequency with the
			// smallest non-zero one, so the log stays finite; e.g. a frequency of 0.001 returns 3.
			score = weightDistributionIfPValue.getFrequencyOfEqualOrHigher(score);
			if (score <= 0d)
				score = weightDistributionIfPValue.getLowestNonZeroFrequencyEqualOrHigher();

			return -Math.log10(score);
		}
	}

	public void setValueForMissing(double valueForMissing) {
		this.valueForMissing = valueForMissing;
	}

}
