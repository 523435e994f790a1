package utilities.tiled;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.indices.AnnoIndex;
import annotations.interfaces.ValueTransform;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.location.ValuedLocation;

import gui.interfaces.ProgressReporter;
import gui.menus.workers.CancelRequester;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utilities.RollingDoubleArray;
import utilities.dataTransform.TransformValues;

/**
 * Slides a window of windowSize positions over every sequence, using each position's combined
 * value across all tiled sets. It records regions whose window average reaches minAvgCoverage,
 * trims both ends, and stores them as ValuedLocations per sequence.
 */
public class TiledSetEnrichedRegionExtractor {

	private final int windowSize;

	private final double minAvgCoverage;
	private final double trimmingFraction;
	private final List<TiledSet> tiledSets;
	private final int numTiledSets;
	private final int minLocationSize;

	private final ValueTransform optionalIndividualValuesTransform;
	private final TransformValues acrossTiledSetsTransform;
	
	/**
	 * One slot per tiled set, refilled for every position to avoid allocating. Because it is
	 * shared, the combine methods must not run concurrently.
	 */
	private final double[] reusedWindowCoverageArray;
	
	// Results of the scan; replaced by the refinement step
	private final Map<Sequence, List<ValuedLocation>> seq2locs;

	private static int scanChunkSize=100000; // handle this many bp at a time during the scan
	private static int trimChunkSize=5000; // handle this many bp at a time during trimming
	/**
	 * The scan stops once the total count over all sequences is strictly greater than this.
	 */
	private static int maxNumberLocations = 1000000;
	private final boolean isPlusStrand;
	private final SequenceSet sequenceSet;
	
	private ProgressReporter optionalProgressReporter = null;
	private CancelRequester cancelRequester = null;

	
	public TiledSetEnrichedRegionExtractor(int windowSize, double minAvgCoverage, double trimmingFraction, int minLocationSize, List<TiledSet> tiledSets, ValueTransform optionalIndividualValuesTransform, TransformValues acrossTiledSetsTransform, boolean isPlusStrand) {
		this.numTiledSets = tiledSets.size();
		this.minLocationSize = minLocationSize;
		this.reusedWindowCoverageArray = new double[numTiledSets];
		// tiledSets must be non-empty, since get(0) throws on an empty list. Sequence sets are
		// compared by reference, so every set must hold the same instance.
		this.sequenceSet = tiledSets.get(0).getSequenceSet();
		for (TiledSet ts : tiledSets) {
			if (ts.getSequenceSet() != this.sequenceSet) throw new IllegalArgumentException("All Tiled Sets must have same Sequence Set");
		}
		
		this.windowSize = windowSize;
		this.minAvgCoverage = minAvgCoverage;
		this.trimmingFraction = trimmingFraction;
		this.tiledSets = tiledSets;
		this.optionalIndividualValuesTransform = optionalIndividualValuesTransform;
		this.acrossTiledSetsTransform = acrossTiledSetsTransform;
		this.seq2locs = new HashMap<Sequence, List<ValuedLocation>>();
		
		this.isPlusStrand = isPlusStrand;
	}
	
	
	public void setProgressReporter(ProgressReporter optionalProgressReporter) {
		this.optionalProgressReporter = optionalProgressReporter;
	}
	
	
	public void setCancelRequester(CancelRequester cancelRequester) {
		this.cancelRequester = cancelRequester;
	}
	
	
	/**
	 * @returns a Map that links each Sequence to a List of ValueLocations.
	 */
	public Map<Sequence, List<ValuedLocation>> getSeq2LocMap() {
		return(this.seq2locs);
	}
	
	
	public boolean isCanceled() {
		return(this.cancelRequester != null && this.cancelRequester.isCancelRequested());
	}
	
	
	public void startScan() throws SQLException {
		List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(this.sequenceSet);

		for (Sequence seq : seqs) {
			// Counted first so the progress message reports only the regions found on this
			// sequence.
			int numLocsBeforeScan = this.getCurrentLocationCount();
			if (this.optionalProgressReporter != null) this.optionalProgressReporter.setProgress("--> Scanning " + seq.getName() + "...");

			this.doScan(seq);

			if (this.exceededLocationCap()) {
				if (this.optionalProgressReporter != null) this.optionalProgressReporter.setProgress("--> Scan aborted: exceeded Location count limit (" + NumberFormat.getInstance().format(maxNumberLocations) + ")");
				return;
			}

			if (this.optionalProgressReporter != null) this.optionalProgressReporter.setProgress("    --> Found " + NumberFormat.getInstance().format(this.getCurrentLocationCount() - numLocsBeforeScan) + " region(s)");
		}
	}

	
	private void doScan(Sequence seq) throws SQLException {
		// The empty list is stored first so trimAndAddTr can always append, and so sequences
		// shorter than the window still appear with no regions.
		this.seq2locs.put(seq, new ArrayList<ValuedLocation>());
		if (seq.getLength() < this.windowSize) return;

		List<Location> chunks = Location.splitLocationForScan(seq.getAsLocation(), scanChunkSize, this.windowSize);

		TrInProgress tr = null;
		int chunkCount = 0;
		for (Location chunk : chunks) {
			if (this.isCanceled()) return;
			chunkCount++;
			// The open region is carried from chunk to chunk, so a region can cross chunk
			// boundaries; it is closed only after the last chunk.
			tr = this.scan(chunk, tr, chunkCount == chunks.size());
			if (this.exceededLocationCap()) return;
		}
	}
	
	
	public boolean exceededLocationCap() {
		return(this.getCurrentLocationCount() > maxNumberLocations);
	}


	/**
	 * Slides a window over the chunk and tracks whether the rolling average over the tiled sets
	 * reaches the minimum coverage.  While it does, a region in progress is started or extended;
	 * once it drops below, the region in progress is trimmed and added to seq2locs.
	 * 
	 * @returns the region still in progress at the end of the chunk, or null
	 */
	private TrInProgress scan(Location chunk, TrInProgress currentTr, boolean isLast) throws SQLException {
		int startX = chunk.getMin();
		// The last coordinate of the first full window; e.g. chunk min 1 and window 50 give 50.
		int rightEdgeX = startX + this.windowSize - 1;
		
		List<TiledValIterator> iters = new ArrayList<TiledValIterator>();
		for (TiledSet ts : this.tiledSets) {
			if (this.isCanceled()) return(null);	
			TiledValIterator iter = new TiledValIterator(ts, chunk, this.optionalIndividualValuesTransform);
			iters.add(iter);
		}

		// fill the window up to one position short of its size
		RollingSum rollingSum = new RollingSum(this.windowSize);
		for (int i = 0; i < this.windowSize-1; i++) {
			rollingSum.advance(this.getCombinedCoverageAndAdvance(iters));
		}

		// Right edges below this value still feed the rolling sum but cannot start or extend a
		// region.
		int nextEligibleRightEdgeX = rightEdgeX;
		while (rightEdgeX <= chunk.getMax()) {
			if (this.isCanceled()) return(null);
			
			double val = this.getCombinedCoverageAndAdvance(iters);
			rollingSum.advance(val);

			// The value was already added to the rolling sum above, so skipping keeps the window
			// correct.
			if (rightEdgeX < nextEligibleRightEdgeX) {  // skip positions that are not yet eligible to start or extend a region
				rightEdgeX++;
				continue;
			}

			nextEligibleRightEdgeX++;
			if (rollingSum.equalsOrExceedsAverage(this.minAvgCoverage)) {
				if (currentTr != null) {
					// Only the newest value is added. The region's sum covers every position from
					// its start, not just the current window.
					currentTr.addToEnd(val);

				} else {
					// A new region spans the whole current window. It copies the window's sum and
					// values, which trim() later uses for the left edge.
					currentTr = new TrInProgress(chunk.getSequence(), rightEdgeX - this.windowSize + 1, rightEdgeX, rollingSum);
				}

			} else {
				if (currentTr != null) {
					this.trimAndAddTr(currentTr);
					currentTr = null;
					if (this.exceededLocationCap()) return(null);

					// The next eligible window starts right after the current right edge, so it
					// cannot overlap the closed region. E.g. closing at right edge 200 with window
					// 50 gives next edge 250, whose window starts at 201.
					nextEligibleRightEdgeX = rightEdgeX + this.windowSize;  // prevent overlapping regions
				}
			}
			
			rightEdgeX++;
		}

		if (isLast && currentTr != null) {
			this.trimAndAddTr(currentTr);
			currentTr = null;
		}
		return(currentTr);
	}


	/**
	 * Recounted by summing every list on each call.
	 */
	private int getCurrentLocationCount() {
		int count = 0;
		for (List<ValuedLocation> locs : this.seq2locs.values()) {
			count += locs.size();
		}
		return(count);
	}
	

	/**
	 * Used during trimming, when moving backwards from the end: combines the previous value
	 * of each tiled set into one value.
	 */
	private double getCombinedCoverageAndIncrement(List<TiledValReverseIterator> iters) {
		// Same rule as getCombinedCoverageAndAdvance, but reading backwards.
		if (this.numTiledSets == 1) {
			return(iters.get(0).prev());		
		}
		
		for (int i = 0; i < this.numTiledSets; i++) this.reusedWindowCoverageArray[i] = iters.get(i).prev();
		return(this.acrossTiledSetsTransform.getValue(this.reusedWindowCoverageArray));
	}
	
	
	/**
	 * Combines the next value of each tiled set into one value.
	 */
	private double getCombinedCoverageAndAdvance(List<TiledValIterator> iters) {
		// With a single tiled set the raw value is returned and acrossTiledSetsTransform is not
		// applied.
		if (this.numTiledSets == 1) {
			return(iters.get(0).next());		
		}
		
		for (int i = 0; i < this.numTiledSets; i++) this.reusedWindowCoverageArray[i] = iters.get(i).next();
		return(this.acrossTiledSetsTransform.getValue(this.reusedWindowCoverageArray));
	}
	
	
	/**
	 * Sum of the last windowSize values added. Until the window is full, the value removed is
	 * zero, so the sum covers only what has been added.
	 */
	public class RollingSum {
		private double rollingSum = 0;
		
		private final RollingDoubleArray rollingSumVals;
		
		public RollingSum(int windowSize) {
			this.rollingSumVals = new RollingDoubleArray(windowSize);
		}
		
		public double[] getCurrentValues() {
			return(this.rollingSumVals.getCurrentValuesInOrderAdded());
		}
		
		public void advance(double val) {
			// The value leaving the window is removed before the new one is added.
			this.rollingSum -= this.rollingSumVals.getNextValueToBeReplacedOrZeroIfNotYetRolling();
			this.rollingSumVals.add(val);
			this.rollingSum += val;
		}
		
		public double getCurrentSum() {
			return(this.rollingSum);
		}
		
		public double getCurrentAverage() {
			// Always divides by the full window size. The average is only tested after the
			// pre-fill, when the window is full.
			return(this.rollingSum / TiledSetEnrichedRegionExtractor.this.windowSize);
		}
		
		public boolean equalsOrExceedsAverage(double minAvgCoverage) {
			return(this.getCurrentAverage() >= minAvgCoverage);
		}
	}
	
	
	private void trimAndAddTr(TrInProgress tr) throws SQLException {
		tr.trim();
		// If cancelled during trimming, the region is dropped rather than stored half-trimmed.
		if (this.isCanceled()) return;

		ValuedLocation loc = tr.getValuedLocation();
		
		// The list exists because doScan stores it before scanning.
		this.seq2locs.get(loc.getSequence()).add(loc);
	}
	
	
	private class TrInProgress {
		private Sequence seq;
		private int currentStart;
		private int currentLastCoordinate;
		private double currentSum;
		/**
		 * The starting window's values, oldest first; these are the region's first windowSize
		 * positions.
		 */
		private final double[] leftSideValues;
		/**
		 * Holds at most the last windowSize values from addToEnd; positions of the starting window
		 * are not in it.
		 */
		private final RollingDoubleArray rightRollingDoubles; // the most recent values added to the end
	
		private TrInProgress(Sequence seq, int start, int currentLastCoordinate, RollingSum rollingSum) {
			this.seq = seq;
			this.currentStart = start;
			this.currentLastCoordinate = currentLastCoordinate;
			this.currentSum = rollingSum.getCurrentSum();
			this.rightRollingDoubles = new RollingDoubleArray(TiledSetEnrichedRegionExtractor.this.windowSize);
			this.leftSideValues = rollingSum.getCurrentValues();
		}
	
	
		public void addToEnd(double val) {
			this.currentLastCoordinate++;
			this.currentSum += val;
			this.rightRollingDoubles.add(val);
		}
	
	
		/**
		 * Trims positions below trimmingFraction times the current average from both ends of the region,
		 * first using the values kept in memory and then, if needed, by reading further values.
		 */
		public void trim() throws SQLException {
			// The cutoff is fixed from the average before any trimming; e.g. fraction 0.5 and
			// average 10 trim positions below 5.
			double minCutoff = TiledSetEnrichedRegionExtractor.this.trimmingFraction * this.getCurrentAverage();
	
			int leftIndex = 0, rightIndex = 0;
	
			// first move left edge of the TR *only* for positions in the original window
			for (leftIndex = 0; leftIndex < this.leftSideValues.length; leftIndex++) {
				if (this.leftSideValues[leftIndex] < minCutoff) {
					this.trimFromStart(this.leftSideValues[leftIndex]);
				} else {
					break;
				}
			}
			// False only when every in-memory left value fell below the cutoff, so trimming has to
			// continue by reading stored data.
			boolean leftFlankTrimComplete = leftIndex < this.leftSideValues.length;
	
			// then do right side for the most recently added positions
			double[] rightSideValues = this.rightRollingDoubles.getCurrentValuesInOrderAdded();
			for (rightIndex = rightSideValues.length-1; rightIndex > -1; rightIndex--) {
				if (rightSideValues[rightIndex] < minCutoff) {
					this.trimFromEnd(rightSideValues[rightIndex]);
				} else {
					break;
				}
			}
		
	
			boolean rightFlankTrimComplete = rightIndex > -1;
	
			// now continue trimming on left if there are more positions to check with iterators
	
			int chunkSize = trimChunkSize;
			if (!leftFlankTrimComplete) {
				// Chunks are taken from the already-trimmed location, so reading begins at the new
				// start.
				List<Location> chunks = Location.splitIntoChunks(this.getValuedLocation(), chunkSize);
	
				for (Location chunk : chunks) {
					if (leftFlankTrimComplete) break;
	
					List<TiledValIterator> iters = new ArrayList<TiledValIterator>();
					for (TiledSet ts : TiledSetEnrichedRegionExtractor.this.tiledSets) {
						iters.add(new TiledValIterator(ts, chunk, TiledSetEnrichedRegionExtractor.this.optionalIndividualValuesTransform));
					}
	
					// Only the first iterator is checked; all iterators cover the same chunk.
					while (iters.get(0).hasNext()) {
						if (TiledSetEnrichedRegionExtractor.this.isCanceled()) return;
	
						double val = TiledSetEnrichedRegionExtractor.this.getCombinedCoverageAndAdvance(iters);
	
						// Written as a negation so that a NaN value stops the trim.
						if (!(val < minCutoff)) {
							leftFlankTrimComplete = true;
							break;
						} else {
							this.trimFromStart(val);
						}
					}
				}
			}
	
			if (!rightFlankTrimComplete) {
				List<Location> chunks = Location.splitIntoChunks(this.getValuedLocation(), chunkSize);
				// The right flank is read backward from the end, so the last chunk comes first.
				Collections.reverse(chunks);
	
				int trims = 0;
	
				for (Location chunk : chunks) {
					if (rightFlankTrimComplete) return;
	
					List<TiledValReverseIterator> iters = new ArrayList<TiledValReverseIterator>();
					for (TiledSet ts : TiledSetEnrichedRegionExtractor.this.tiledSets) {
						iters.add(new TiledValReverseIterator(ts, chunk, TiledSetEnrichedRegionExtractor.this.optionalIndividualValuesTransform));
					}
	
					while (iters.get(0).hasPrev()) {
						if (TiledSetEnrichedRegionExtractor.this.isCanceled()) return;
	
						double val = TiledSetEnrichedRegionExtractor.this.getCombinedCoverageAndIncrement(iters);
	
						if (!(val < minCutoff)) {
							rightFlankTrimComplete = true;
							break;
						}

						trims++;
						this.trimFromEnd(val);
					}
				}				
			}
		}


		public void trimFromStart(double val) {
			this.currentStart++;
			this.currentSum -= val;
		}


		public void trimFromEnd(double val) {
			this.currentLastCoordinate--;
			this.currentSum -= val;
		}
		
	
		public int getLength() {
			return(this.currentLastCoordinate - this.currentStart + 1);
		}
	
	
		public double getCurrentAverage() {
			return(this.currentSum / this.getLength());
		}
	
	
		public int getMin() {
			return(this.currentStart);
		}
	
	
		public int getMax() {
			return(this.currentLastCoordinate);
		}
	
	
		public ValuedLocation getValuedLocation() {
			double avg = this.getCurrentAverage();
			// truncate average for very large numbers
			if (avg > 99999d) {
				avg = 99999d;
			} else if (avg < -99999d) {
				avg = -99999d;
			}
			return(new ValuedLocation(this.currentStart, this.currentLastCoordinate, TiledSetEnrichedRegionExtractor.this.isPlusStrand, this.seq, avg));
		}
	}
	
	
	/**
	 * 
	 * @param optionalScaffoldSet
	 * @param optionalGapFill if a value is provided, fill gaps of this size or smaller.
	 * @throws SQLException
	 */
	public void doLocationRefinement(LocationSet optionalScaffoldSet, boolean splitMultiLocSpansAfterScaffolding, Integer optionalGapFill) throws SQLException {
		// With nothing to refine, seq2locs keeps the scan results.
		if (optionalScaffoldSet == null && optionalGapFill == null && this.minLocationSize == 0) return;

		Map<Sequence, List<Location>> merge2locs = this.refineLocations(optionalScaffoldSet, splitMultiLocSpansAfterScaffolding, optionalGapFill);
		// Refilled per sequence below. An early return on the cap or a cancel leaves unprocessed
		// sequences absent.
		this.seq2locs.clear();

		// re-calculate averages for locations that are not already valued
		for (Sequence seq : merge2locs.keySet()) {
			if (this.optionalProgressReporter != null) this.optionalProgressReporter.setProgress("    --> Re-calculating values for " + seq.getName() + "...");

			List<Location> chunks = Location.splitIntoChunks(seq.getAsLocation(), scanChunkSize);
			List<ValuedLocation> valuedLocs = new ArrayList<ValuedLocation>(merge2locs.get(seq).size());

			int currentLocIndex = 0;
			double currentSum = 0d;
			List<Location> locs = merge2locs.get(seq);

			// Leading locations that already carry a value keep their scan average and need no
			// data read.
			while (currentLocIndex < locs.size()) {
				if (locs.get(currentLocIndex) instanceof ValuedLocation) {
					valuedLocs.add((ValuedLocation) locs.get(currentLocIndex));
					currentLocIndex++;
				} else {
					break;
				}
			}
			
			for (Location chunk : chunks) {
				if (this.exceededLocationCap()) return;
				if (currentLocIndex == locs.size()) break;
				
				// Skips chunks that end before the next location needing a value.
				if (locs.get(currentLocIndex).getMin() > chunk.getMax()) continue;

				List<TiledValIterator> iters = new ArrayList<TiledValIterator>();
				for (TiledSet ts : this.tiledSets) {
					if (this.isCanceled()) return;	
					TiledValIterator iter = new TiledValIterator(ts, chunk, this.optionalIndividualValuesTransform);
					iters.add(iter);
				}

				for (int currentX = chunk.getMin(); currentX <= chunk.getMax(); currentX++) {
					if (this.isCanceled()) return;	
					
					int xMin = locs.get(currentLocIndex).getMin();
					
					if (xMin > chunk.getMax()) break; // we're done with the chunk: the next location starts in a downstream chunk
					
					// The iterators advance once per position from the chunk start, so positions
					// before the location are read and discarded to stay aligned.
					if (currentX < xMin) { // just advance the iterators until the start of the current location
						for (TiledValIterator iter : iters) {
							iter.next();
						}
						continue;
					}
					if (currentX > locs.get(currentLocIndex).getMax()) continue;
					
					currentSum += this.getCombinedCoverageAndAdvance(iters);
					
					// if done with loc (reached end), create a new location with the summed value and advance to the next
					if (currentX == locs.get(currentLocIndex).getMax()) {
						// E.g. a sum of 300 over a 100-position location gives 3.
						double avg = currentSum / locs.get(currentLocIndex).getLength();

						// truncate average for very large numbers
						if (avg > 99999d) {
							avg = 99999d;
						} else if (avg < -99999d) {
							avg = -99999d;
						}

						valuedLocs.add(new ValuedLocation(locs.get(currentLocIndex), avg));
						
						currentSum = 0d;
						currentLocIndex++;
						while (currentLocIndex < locs.size()) { // add back locations that already carry a value
							if (locs.get(currentLocIndex) instanceof ValuedLocation) {
								valuedLocs.add((ValuedLocation) locs.get(currentLocIndex));
								currentLocIndex++;
							} else {
								break;
							}
						}				
						if (currentLocIndex == locs.size()) break;
					}
				}
			}
			// Every location must end up with a value; a count mismatch raises this exception.
			if (locs.size() != valuedLocs.size()) throw new SQLException("Programmer error");
			this.seq2locs.put(seq, valuedLocs);
			merge2locs.get(seq).clear();
		}
	}	

	
	private Map<Sequence, List<Location>> refineLocations(LocationSet optionalScaffoldSet, boolean splitMultiLocSpansAfterScaffolding, Integer optionalGapFill) throws SQLException {
		boolean doMinLocSize = this.minLocationSize > 0;
		// apply gap fill and/or minimum location size
		Map<Sequence, List<Location>> seq2gapFillAndOrMinLocSize = null;
		if (optionalGapFill != null || doMinLocSize) {
			seq2gapFillAndOrMinLocSize = new HashMap<Sequence, List<Location>>();
			for (Sequence seq : this.seq2locs.keySet()) {
				List<ValuedLocation> vLocs = this.seq2locs.get(seq);
				List<Location> newLocs = new ArrayList<>();
				if (optionalGapFill == null) {
					for (ValuedLocation vl : vLocs) {
						if (vl.getLength() >= this.minLocationSize) {
							newLocs.add(vl);
						}
					}			
				} else {
					// Consecutive locations are merged into one span while each gap stays within
					// optionalGapFill, so vLocs must be ordered by start.
					int maxIndex  = vLocs.size() - 1;
					for (int i = 0; i < vLocs.size(); i++) {
						int startI = i;
						int xMin = vLocs.get(i).getMin();
						int xMax = vLocs.get(i).getMax();
						while (i < maxIndex) {
							// E.g. with gap fill 5, max 100 and next min 106 (empty 101–105) give
							// a difference of 6 and merge.
							if (vLocs.get(i+1).getMin() - xMax <= optionalGapFill + 1) { // +1 because eg. (20, 20) and (21, 21) 
								i++;
								xMax = vLocs.get(i).getMax();
							} else {
								break;
							}
						}
						// The minimum size is tested on the merged span, not on its pieces.
						if (!doMinLocSize || xMax - xMin + 1 >= this.minLocationSize)
							if (startI == i) {
								newLocs.add(vLocs.get(startI));
							} else { // merged region takes this extractor's strand
								newLocs.add(new Location(xMin, xMax, this.isPlusStrand, seq));
							}
					}
				}
				seq2gapFillAndOrMinLocSize.put(seq, newLocs);
			}
		}

		// now apply scaffold if requested
		if (optionalScaffoldSet == null) return(seq2gapFillAndOrMinLocSize);
		
		List<Location> locs = DatabaseFetcher.getInstance().locations_GET(optionalScaffoldSet);
		Map<Sequence, List<Location>> scaffSeq2Locs = new HashMap<Sequence, List<Location>>();
		// Only sequences that were scanned receive scaffolds.
		for (Sequence seq : this.seq2locs.keySet()) {
			scaffSeq2Locs.put(seq, new ArrayList<Location>());
		}
		for (Location loc : locs) {
			if (loc.isPlusStrand() != this.isPlusStrand) continue; // only scaffolds on this strand
			List<Location> scaffLocs = scaffSeq2Locs.get(loc.getSequence());
			if (scaffLocs == null) continue; // skip scaffolds on sequences that don't intersect with the current sequence set
			scaffLocs.add(loc);
		}
		locs.clear();

		if (this.optionalProgressReporter != null) this.optionalProgressReporter.setProgress("    --> Scaffolding using " + optionalScaffoldSet.getName() + "...");
		
		Map<Sequence, List<Location>> mergeSeq2Locs = new HashMap<Sequence, List<Location>>();
		for (Sequence seq : this.seq2locs.keySet()) {
			NonContinuousLocation nclTrs;
			if (seq2gapFillAndOrMinLocSize == null) {
				nclTrs	= new NonContinuousLocation(this.seq2locs.get(seq), true);
			} else {
				nclTrs	= new NonContinuousLocation(seq2gapFillAndOrMinLocSize.get(seq), true);
			}

			for (Location scaffLoc : scaffSeq2Locs.get(seq)) {
				if (this.isCanceled()) return(scaffSeq2Locs);
				// Only scaffold locations overlapping a region are added, ignoring strand;
				// scaffolds far from every region are dropped.
				if (nclTrs.overlapsIgnoreStrand(scaffLoc)) {
					nclTrs.addLocation_IS_BOTTLENECK(scaffLoc);
				}
			}
			mergeSeq2Locs.put(seq, nclTrs.getOrderedUnidirectionalLocations(this.isPlusStrand));
		}
		
		if (!splitMultiLocSpansAfterScaffolding) return(mergeSeq2Locs);
		
		// if requested, split multi-scaffold overlapping merged locs up as necessary

		if (this.optionalProgressReporter != null) this.optionalProgressReporter.setProgress("    --> Segmenting scaffolds...");
		
		for (Sequence seq : mergeSeq2Locs.keySet()) {
			NonContinuousLocation nclScaff = new NonContinuousLocation(scaffSeq2Locs.get(seq), false);
			
			List<Location> postSplitLocs = new ArrayList<>();
			for (Location mergeLoc : mergeSeq2Locs.get(seq)) {
				if (this.isCanceled()) return(scaffSeq2Locs);
				// The scaffold pieces that fall inside this merged location, in order.
				List<Location> intersect = NonContinuousLocation.getIntersection(nclScaff, new NonContinuousLocation(mergeLoc)).getOrderedUnidirectionalLocations();
				if (intersect.size() < 2) { // if there is only one scaffolded location, add and continue
					postSplitLocs.add(mergeLoc);
					continue;
				}
				
				// otherwise, partition at the midpoint between each subsequent pair of intersections
				List<Integer> xMaxes = new ArrayList<>();
				for (int i = 1; i < intersect.size(); i++) {
					// E.g. pieces ending at 100 and starting at 200 split at 150, and the next
					// piece starts at 151. Integer division rounds down for positive coordinates.
					int xMax = (intersect.get(i-1).getMax() + intersect.get(i).getMin()) / 2;
					xMaxes.add(xMax);
				}
				// The last piece runs to the merged location's end unless a split point already
				// reaches it.
				if (xMaxes.get(xMaxes.size()-1) < mergeLoc.getMax()) xMaxes.add(mergeLoc.getMax());
				for (int i = 0; i < xMaxes.size(); i++) {
					int xMin = i == 0 ? mergeLoc.getMin() : xMaxes.get(i-1) + 1;
					postSplitLocs.add(new Location(xMin, xMaxes.get(i), this.isPlusStrand, seq));
				}
			}
			mergeSeq2Locs.put(seq, postSplitLocs);
		}

		return(mergeSeq2Locs);
	}
}
