/*
 * Finds peaks in a smoothed per-coordinate signal built from one or more data sets that share a
 * location set, one sequence at a time, then narrows the candidates through optional filters. The
 * public entry method loops over the ordered sequences and calls extractLocalPeaksFromSequence,
 * which loads midpoints and values, smooths each scan piece, and detects single-point and plateau
 * peaks. That method optionally runs a second height-based pass, then always collapses nearby
 * candidates. The resulting sequence-to-peaks map may then pass through a location-set overlap
 * filter, a containment filter and random-sampling significance tests, and the survivors become
 * AnnotatedPeak objects. Cancellation is polled throughout via canceled(), and a cancel at any
 * step makes the public method return null.
 */
package utilities.peak;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.enums.LocationOverlapCriterion;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.location.ValuedLocation;

import gui.menus.util.peaksAndSmoothing.AnnotatedPeak;
import gui.menus.util.peaksAndSmoothing.LocalPeak;
import gui.menus.util.peaksAndSmoothing.PeakFilterSettings;
import gui.menus.util.peaksAndSmoothing.SmoothingSettings;
import gui.menus.workers.CancelRequester;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.math.MathException;

import belbefen.ProgressDialog;

import utilities.MathStatics;

public class PeakExtractor {

	/**
	 * Cap on the running total of candidates across all sequences; once the total exceeds it,
	 * extraction stops and the public method returns null.
	 */
	private final int maxNumberPeakCandidates;
	/**
	 * Two peaks whose coordinates differ by strictly less than this count as overlapping in
	 * peakOverlap and are merged by collapseLocalPeaks.
	 */
	private final int minDistanceBetweenPeaks;
	/**
	 * Sequences shorter than this are skipped, and it sets the width of the window placed around a
	 * peak coordinate by the overlap and containment filters.
	 */
	private final int peakWidth;
	/**
	 * Smoothed values below this can never be a single-point peak or the start of a plateau.
	 */
	private final double minValueForPeak;
	private final SmoothingUtility smoother;
	private final Double optionalSpikeFilterMaxChange;
	/**
	 * Distance in coordinates searched on each side for a taller neighbouring candidate in the
	 * second pass; it also bounds the re-smoothed window on any side without a taller neighbour.
	 */
	private final int maxFlankSearchForFilterPass;
	/**
	 * Neighbouring smoothed values whose absolute difference is below this are treated as the same
	 * plateau level.
	 */
	private final double plateauEntryTolerance;
	/**
	 * When non-null, this turns on the second pass and gives the drop that each side of a peak
	 * must show before it counts.
	 */
	private final Double optionalMinPeakHeightForFilterPass;
	private final CancelRequester optionalCancelRequester;
	private final ProgressDialog optionalProgressDialog;
	/**
	 * Epsilon used when comparing smoothed doubles for equality, for a real rise, or for reaching
	 * a peak's height.
	 */
	private static double FLOAT_TOLERANCE = 0.000001;
	private final int maxGapToInterpolate;
	private final boolean verbose = false;
	private final PeakFilterSettings peakSettings;

	/**
	 * Copies the smoothing and peak-filter settings into final fields and builds the
	 * SmoothingUtility from the smoothing window flank, minimum weighted location sum and data
	 * merge operation.
	 */
	public PeakExtractor(int maxNumberPeakCandidates, SmoothingSettings smoothSettings, PeakFilterSettings peakFilterSettings,
			CancelRequester optionalCancelRequester, ProgressDialog optionalProgressDialog) throws MathException {

		this.maxNumberPeakCandidates = maxNumberPeakCandidates;
		this.peakSettings = peakFilterSettings;

		maxGapToInterpolate = smoothSettings.getMaxGapToInterpolate();
		minDistanceBetweenPeaks = peakFilterSettings.getMinDistanceBetweenPeaks();
		peakWidth = peakFilterSettings.getPeakWidth();
		minValueForPeak = peakFilterSettings.getMinValueForPeakConsideration();
		plateauEntryTolerance = peakFilterSettings.getPlateauEntryTolerance();

		maxFlankSearchForFilterPass = peakFilterSettings.getFilteringWindowFlankSpan();

		smoother = new SmoothingUtility(smoothSettings.getSmoothingWindowFlank(), smoothSettings.getMinWeightedLocationSum(),
				smoothSettings.getDataMergeOperation());
		optionalSpikeFilterMaxChange = smoothSettings.getOptionalDataSpikeMaxChange();

		optionalMinPeakHeightForFilterPass = peakFilterSettings.getMinPeakHeightForSecondPass();

		this.optionalCancelRequester = optionalCancelRequester;
		this.optionalProgressDialog = optionalProgressDialog;
	}

	/**
	 * @return null if canceled or if the maximum peak candidate count is exceeded
	 */
	public List<AnnotatedPeak> extractPeaksNullIfExceedsMaxCountOrCanceled(List<DataSet> dataSetsAllSameLocationSet, List<DataSet> ctrlDataSetsAllSameLocationSet) throws Exception {

		// Empty input yields an empty list rather than null, so a null result always means a
		// cancel or an exceeded candidate cap.
		List<AnnotatedPeak> results = new ArrayList<AnnotatedPeak>();

		if (dataSetsAllSameLocationSet.isEmpty()) {
			return results;
		}

		// Sequences come from the first data set only, because every data set is expected to share
		// the same location set and sequence set.
		List<Sequence> sequences = AnnoIndex.getInstance().sequences_GET_ORDERED(dataSetsAllSameLocationSet.get(0).getSequenceSet());

		Map<Sequence, List<LocalPeak>> seq2peaksThatWillGetSortedByCoordinate = new HashMap<Sequence, List<LocalPeak>>();

		// Running total across sequences, passed to the extractor so it can enforce
		// maxNumberPeakCandidates on the overall count rather than per sequence.
		int numPeaksFound = 0;

		for (Sequence seq : sequences) {

			if (seq.getLength() < peakWidth) {
				continue;
			}

			if (optionalProgressDialog != null) {
				optionalProgressDialog.setCurrent("--> Extracting peaks from " + seq.getName() + "...", null);
			}

			List<LocalPeak> finalPeaks = extractLocalPeaksFromSequence(seq, dataSetsAllSameLocationSet, numPeaksFound);

			// The extractor returns null on a cancel or when the cap is exceeded, and either case
			// ends the whole extraction with null.
			if (finalPeaks == null || canceled()) {
				return null;
			}

			// Only sequences that yielded peaks get an entry, so the filters below never see empty
			// lists.
			if (!finalPeaks.isEmpty()) {
				seq2peaksThatWillGetSortedByCoordinate.put(seq, finalPeaks);
			}

			numPeaksFound += finalPeaks.size();
		}

		if (seq2peaksThatWillGetSortedByCoordinate.isEmpty()) {
			return results;
		}

		// The overlap filter returns null only when canceled, so the canceled() check right after
		// it stops the null map from being used.
		if (peakSettings.doOverlapFiltering()) {
			seq2peaksThatWillGetSortedByCoordinate = overlapFilteringOfLocalPeaks(peakSettings.getOptionalLocationSetFilter(), seq2peaksThatWillGetSortedByCoordinate);

			if (canceled()) {
				return null;
			}
		}

		if (peakSettings.getOptionalTRNALocationSetFilter() != null) {
			seq2peaksThatWillGetSortedByCoordinate = trnaFilteringOfLocalPeaks(peakSettings.getOptionalTRNALocationSetFilter(), seq2peaksThatWillGetSortedByCoordinate);

			if (canceled()) {
				return null;
			}
		}

		if (peakSettings.doSampling()) {

			// experiment sampling, optionally followed by ctrl sampling
			if (peakSettings.doExperimentSampling()) {

				// Experiment sampling keeps peaks that few random resamplings reach, which is
				// judged against getMaxNumPassingSamples.
				results = samplingFilterPassOfPeaks(peakSettings.getNumSamplesToTest(), dataSetsAllSameLocationSet, seq2peaksThatWillGetSortedByCoordinate, false);

				if (canceled()) {
					return null;
				}

				if (!results.isEmpty() && peakSettings.doCtrlSampling()) {
					// The map is rebuilt from the experiment survivors, so control sampling tests
					// only peaks that passed the first test. AnnotatedPeak objects go into
					// LocalPeak lists here, which the list types require to be a subtype.
					seq2peaksThatWillGetSortedByCoordinate.clear();

					for (AnnotatedPeak p : results) {

						if (!seq2peaksThatWillGetSortedByCoordinate.containsKey(p.getSeq())) {
							seq2peaksThatWillGetSortedByCoordinate.put(p.getSeq(), new ArrayList<LocalPeak>());
						}
						seq2peaksThatWillGetSortedByCoordinate.get(p.getSeq()).add(p);
					}

					results = samplingFilterPassOfPeaks(peakSettings.getNumCtrlSamplesToTest(), ctrlDataSetsAllSameLocationSet, seq2peaksThatWillGetSortedByCoordinate, true);

					if (canceled()) {
						return null;
					}
				}

			} else {
				// has to be ctrl sampling only
				results = samplingFilterPassOfPeaks(peakSettings.getNumCtrlSamplesToTest(), ctrlDataSetsAllSameLocationSet, seq2peaksThatWillGetSortedByCoordinate, true);

			}
		} else {

			// Without sampling, every surviving peak is wrapped as is. HashMap iteration means the
			// result is not grouped in sequence order.
			for (Sequence seq : seq2peaksThatWillGetSortedByCoordinate.keySet()) {
				List<LocalPeak> finalPeaks = seq2peaksThatWillGetSortedByCoordinate.get(seq);

				for (LocalPeak peak : finalPeaks) {
					results.add(new AnnotatedPeak(seq, peak));
				}
			}
		}

		// Clears the progress line once a result is ready.
		if (optionalProgressDialog != null) {
			optionalProgressDialog.setCurrent("", null);
		}

		return results;
	}

	/**
	 * With no requester, cancellation is never reported.
	 */
	private boolean canceled() {
		return optionalCancelRequester != null && optionalCancelRequester.isCancelRequested();
	}

	/**
	 * Returns the candidate peaks of one sequence, or null when canceled or when the running total
	 * passes maxNumberPeakCandidates.
	 */
	private List<LocalPeak> extractLocalPeaksFromSequence(Sequence seq, List<DataSet> dataSetsAllSameLocationSet, int currentPeakCount) throws SQLException {

		// Returns null when canceled; the check right after returns before the null list could
		// reach the smoother.
		List<MidpointsAndValues> mavList = getMidpointsAndValues(seq, dataSetsAllSameLocationSet);

		if (canceled()) {
			return null;
		}

		List<LocalPeak> localPeaks = new ArrayList<LocalPeak>();

		// The sequence is smoothed piece by piece over these sub-locations rather than as one
		// array.
		List<Location> subLocations = Location.splitLocationForScan(seq.getAsLocation(), 100000, 3);

		// Declared outside the piece loop, so a plateau still open at the end of one piece carries
		// on into the next piece.
		LocalPeak pendingPlateauLeftEdge = null;

		for (Location subLoc : subLocations) {

			if (canceled()) {
				return null;
			}

			// Index k of the returned array is the value at coordinate subLoc.getMin() + k, as the
			// peak constructors below assume; NaN marks a position with no usable value.
			double[] smoothed = smoother.smoothRegionForMultipleDataSets(subLoc, mavList, maxGapToInterpolate, peakSettings.getMinPercentOfDataSetsContributingValuesToPeak(),
					optionalCancelRequester);

			// Starting at 1 and stopping before the last index keeps i - 1 and i + 1 in bounds, so
			// the first and last positions of a piece are never tested as peaks themselves.
			int stop = smoothed.length - 1;

			piecesloop: for (int i = 1; i < stop; i++) {

				// Checked before every position. For example, with a cap of 1000 and 990 peaks
				// from earlier sequences, the eleventh peak found here makes the method return
				// null.
				if ((currentPeakCount + localPeaks.size()) > maxNumberPeakCandidates) {
					return null;
				}

				// Plateau mode walks right while the next value stays within plateauEntryTolerance
				// of the plateau's starting value. i advances together with p, so walked positions
				// are not tested again.
				if (pendingPlateauLeftEdge != null) {
					// continue along plateau...
					double plateauStartVal = pendingPlateauLeftEdge.getValue();

					int p = i;

					plateauloop: while (p < stop) {
						if (!Double.isNaN(smoothed[p + 1])) {
							if (Math.abs(plateauStartVal - smoothed[p + 1]) < plateauEntryTolerance) {

								i++;
								p++;

							} else if (!Double.isNaN(smoothed[p + 1]) && plateauStartVal < smoothed[p + 1]) {
								// plateau rises further, so it is no peak
								pendingPlateauLeftEdge = null;

								// A value beyond the tolerance and higher means the level keeps
								// rising, so the plateau is dropped and ordinary scanning resumes.
								break plateauloop;

							} else {
								// create peak at middle of plateau

								int rightEdgeCoordinate = subLoc.getMin() + p;

								// The plateau becomes one peak at its integer midpoint with the
								// starting value. For example, a left edge at 1000 and last level
								// position at 1006 give a peak at 1003.
								int middle = (pendingPlateauLeftEdge.getCoordinate() + rightEdgeCoordinate) / 2;

								localPeaks.add(new LocalPeak(middle, pendingPlateauLeftEdge.getValue()));

								pendingPlateauLeftEdge = null;

								// Together with the loop's own increment, this skips the first
								// lower position; that position cannot be a peak because its left
								// neighbour is higher.
								i++;

								break plateauloop;
							}

						} else {
							// A NaN next value ends the plateau without producing a peak.
							pendingPlateauLeftEdge = null;
							break plateauloop;
						}
					}

				} else {
					// NaN positions are never peaks.
					if (!Double.isNaN(smoothed[i])) {

						if (smoothed[i] < minValueForPeak) {
							continue piecesloop;
						}

						// A real rise from the left neighbour is required. A flat or NaN left
						// neighbour fails this test because comparisons with NaN are false.
						if (Math.abs(smoothed[i - 1] - smoothed[i]) > FLOAT_TOLERANCE) {

							if (smoothed[i - 1] < smoothed[i]) {

								// Equal within tolerance on the right opens a plateau, and
								// strictly lower gives a single-point peak (for example 3, 5, 4
								// gives a peak at the 5). A higher or NaN right value produces
								// nothing.
								if (Math.abs(smoothed[i + 1] - smoothed[i]) < plateauEntryTolerance) {
									// potential plateau start, continue looping
									pendingPlateauLeftEdge = new LocalPeak(subLoc.getMin() + i, smoothed[i]);

								} else if (smoothed[i + 1] < smoothed[i]) {
									// just a good ol' simple peak
									localPeaks.add(new LocalPeak(subLoc.getMin() + i, smoothed[i]));
								}
							}
						}
					}
				}
			}
		}

		// Without a second-pass height the candidates go straight to collapsing.
		if (optionalMinPeakHeightForFilterPass == null) {
			return collapseLocalPeaks(localPeaks);
		} else {

			if (optionalProgressDialog != null) {
				optionalProgressDialog.setCurrent("  --> 1st pass yielded " + NumberFormat.getInstance().format(localPeaks.size()) + " candidate peaks...", null);
			}

			// filterPassOfPeaks returns null only on a cancel, and collapseLocalPeaks then returns
			// null at its own cancel check before reading the list.
			localPeaks = collapseLocalPeaks(filterPassOfPeaks(mavList, seq, localPeaks));

			// The null check keeps a canceled run from reporting a count.
			if (localPeaks != null && optionalProgressDialog != null) {
				optionalProgressDialog.setCurrent("  --> 2nd pass retained " + NumberFormat.getInstance().format(localPeaks.size()) + " peaks...", null);
			}

			return localPeaks;
		}
	}

	/**
	 * Second pass over candidates that must be sorted ascending by coordinate, because both
	 * neighbour searches stop at the first candidate beyond the flank distance. A peak with no
	 * strictly taller candidate within the flank on either side passes outright. Otherwise the
	 * region between the taller neighbours is re-smoothed and checked for a real drop on both
	 * sides.
	 */
	private List<LocalPeak> filterPassOfPeaks(List<MidpointsAndValues> mavList, Sequence seq, List<LocalPeak> peaksSortedAscendingAllSameSequence) {

		if (canceled()) {
			return null;
		}

		List<LocalPeak> passed = new ArrayList<LocalPeak>();

		int stop = peaksSortedAscendingAllSameSequence.size();

		for (int i = 0; i < stop; i++) {

			if (canceled()) {
				return null;
			}

			LocalPeak peak = peaksSortedAscendingAllSameSequence.get(i);

			final int midpoint = peak.getCoordinate();
			final double peakVal = peak.getValue();

			LocalPeak tallerLeftPeak = null;
			LocalPeak tallerRightPeak = null;

			if (i != 0) {
				for (int leftSearchIndex = i - 1; leftSearchIndex > -1; leftSearchIndex--) {
					LocalPeak leftPeak = peaksSortedAscendingAllSameSequence.get(leftSearchIndex);

					// Sorted order means every earlier candidate is also too far away, so the
					// search can stop here.
					if (midpoint - leftPeak.getCoordinate() > maxFlankSearchForFilterPass) {
						break;
					}

					if (leftPeak.getValue() - peakVal > FLOAT_TOLERANCE) {
						tallerLeftPeak = leftPeak;

						break;
					}
				}
			}

			if (i < stop - 1) {

				for (int rightSearchIndex = i + 1; rightSearchIndex < stop; rightSearchIndex++) {
					LocalPeak rightPeak = peaksSortedAscendingAllSameSequence.get(rightSearchIndex);

					if (rightPeak.getCoordinate() - midpoint > maxFlankSearchForFilterPass) {
						break;
					}

					if (rightPeak.getValue() - peakVal > FLOAT_TOLERANCE) {
						tallerRightPeak = rightPeak;

						break;
					}
				}
			}

			if (tallerLeftPeak != null || tallerRightPeak != null) {

				// Each side of the window ends at the taller neighbour or at the flank limit. For
				// example, midpoint 5000, flank 200 and a taller left peak at 4900 give a window
				// from 4900 to 5200.
				int min = tallerLeftPeak == null ? midpoint - maxFlankSearchForFilterPass : tallerLeftPeak.getCoordinate();
				int max = tallerRightPeak == null ? midpoint + maxFlankSearchForFilterPass : tallerRightPeak.getCoordinate();

				Location loc = new Location(min, max, true, seq);

				double[] smoothed = smoother.smoothRegionForMultipleDataSets(loc, mavList, maxGapToInterpolate, peakSettings.getMinPercentOfDataSetsContributingValuesToPeak(),
						optionalCancelRequester);

				if (canceled()) {
					return null;
				}

				// Converts the peak coordinate into an index of the re-smoothed array, which
				// starts at loc.getMin().
				int midpointIndex = midpoint - loc.getMin();

				boolean leftSideOK = false;

				// Walks outward to the first value differing from the peak by more than the
				// required height, and NaNs are skipped because comparisons with them are false.
				// For example, peak 10 and height 3 with left values 9, 8, 6 stop at 6, which is
				// lower, so the left side passes. If no value on the left differs enough, the peak
				// fails.
				for (int leftIndex = midpointIndex - 1; leftIndex > -1; leftIndex--) {
					
					if (Math.abs(smoothed[leftIndex] - peakVal) > optionalMinPeakHeightForFilterPass) {
						leftSideOK = smoothed[leftIndex] < peakVal;
						break;
					}
				}

				if (leftSideOK) {
					// The right side applies the same test, and the peak is added only if the
					// first sufficiently different value there is also lower.
					for (int rightIndex = midpointIndex + 1; rightIndex < smoothed.length; rightIndex++) {
						if (Math.abs(smoothed[rightIndex] - peakVal) > optionalMinPeakHeightForFilterPass) {
							if (smoothed[rightIndex] < peakVal) {
								passed.add(peak);
							}
							break;
						}
					}
				}
			} else {
				// No taller candidate nearby: the peak is kept without re-smoothing.
				passed.add(peak);
			}
		}

		return passed;
	}

	/**
	 * Merges runs of candidates in which each adjacent pair lies within minDistanceBetweenPeaks;
	 * only neighbours in list order are compared, so the input must be sorted by coordinate.
	 * Returns null when canceled.
	 */
	private List<LocalPeak> collapseLocalPeaks(List<LocalPeak> peaks) {

		if (canceled()) {
			return null;
		}

		List<LocalPeak> collapsed = new ArrayList<LocalPeak>();

		int stop = peaks.size();

		for (int i = 0; i < stop; i++) {

			if (canceled()) {
				return null;
			}

			// The last candidate, or one that does not overlap its successor, is kept unchanged.
			if (i == stop - 1) {
				collapsed.add(peaks.get(i));

			} else if (!peakOverlap(peaks.get(i + 1), peaks.get(i))) {
				collapsed.add(peaks.get(i));

			} else {
				// we have at least one overlap

				List<LocalPeak> overlapping = new ArrayList<LocalPeak>();
				// A run is a chain of adjacent overlaps, so its first and last members may be far
				// apart.
				overlapping.add(peaks.get(i));
				overlapping.add(peaks.get(i + 1));
				i++;

				// When this loop ends, i points at the run's last member, and the outer loop's
				// increment moves past it.
				for (; i < stop - 1; i++) {
					if (peakOverlap(peaks.get(i + 1), peaks.get(i))) {
						overlapping.add(peaks.get(i + 1));
					} else {
						break;
					}
				}

				// Each round keeps the highest remaining value or values in the run and then
				// removes the members within minDistanceBetweenPeaks of the kept peaks; rounds
				// repeat until the run is empty. A taller peak therefore wins over any lower
				// neighbour close to it.
				while (!overlapping.isEmpty()) {

					List<LocalPeak> newCollapsed = new ArrayList<LocalPeak>();

					double max = overlapping.get(0).getValue();

					for (int j = 1; j < overlapping.size(); j++) {
						max = Math.max(max, overlapping.get(j).getValue());
					}

					Iterator<LocalPeak> iter = overlapping.iterator();

					List<LocalPeak> currentMaxes = new ArrayList<LocalPeak>();

					while (iter.hasNext()) {
						LocalPeak peak = iter.next();

						// Every member within FLOAT_TOLERANCE of the maximum is taken as a tie, in
						// run order, and leaves the pool.
						if (Math.abs(peak.getValue() - max) < FLOAT_TOLERANCE) {
							currentMaxes.add(peak);
							iter.remove();
						}
					}

					if (currentMaxes.size() == 1) {
						newCollapsed.add(currentMaxes.get(0));
					} else {

						int batchStart = 0;
						int end = currentMaxes.size();

						// Tied maxima that chain-overlap are merged into one peak at their
						// integer-average coordinate. For example, with minDistance 15, ties at
						// 100, 110 and 120 become one peak at 110, while ties at 100 and 300 stay
						// as two peaks.
						for (int j = 0; j < end; j++) {

							if (j == end - 1 || !peakOverlap(currentMaxes.get(j), currentMaxes.get(j + 1))) {
								// next overlapping batch
								if (j == batchStart) {
									newCollapsed.add(currentMaxes.get(j));
								} else {

									int sum = 0;
									int numVals = j - batchStart + 1;

									for (int k = batchStart; k <= j; k++) {
										sum = sum + currentMaxes.get(k).getCoordinate();
									}

									int avgCoordinate = sum / numVals;
									newCollapsed.add(new LocalPeak(avgCoordinate, max));
								}

								batchStart = j + 1;
							}
						}
					}

					// Remaining members far from every kept peak stay for the next round.
					iter = overlapping.iterator();

					while (iter.hasNext()) {

						LocalPeak peak = iter.next();

						for (LocalPeak keptPeak : newCollapsed) {
							if (peakOverlap(peak, keptPeak)) {
								iter.remove();
								break;
							}
						}
					}

					// Peaks are appended round by round in height order, so the list can leave
					// coordinate order. samplingFilterPassOfPeaks sorts each list again before
					// scanning it.
					collapsed.addAll(newCollapsed);
				}
			}
		}

		return collapsed;
	}

	/**
	 * Keeps peaks that meet the configured overlap criterion against the locations of ls. Returns
	 * a new map holding only sequences with survivors, or null when canceled.
	 */
	private Map<Sequence, List<LocalPeak>> overlapFilteringOfLocalPeaks(LocationSet ls, Map<Sequence, List<LocalPeak>> seq2peaks) throws SQLException {

		Map<Sequence, List<LocalPeak>> filteredSeq2peaks = new HashMap<Sequence, List<LocalPeak>>();

		long peakCount = 0;

		for (Sequence seq : seq2peaks.keySet()) {
			peakCount += seq2peaks.get(seq).size();
		}

		if (optionalProgressDialog != null) {
			optionalProgressDialog.setCurrent("", null);
			optionalProgressDialog.setCurrent("--> Initiating overlap filtering of " + NumberFormat.getInstance().format(peakCount) + " peak(s)...", null);
		}

		// All locations are loaded once as a NonContinuousLocation. The anonymous Future passes
		// the cancel state through isCancelled, and its other methods return fixed values.
		NonContinuousLocation ncl = DatabaseFetcher.getInstance().locations_GET_AS_NCL(ls, new Future() {

			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				return false;
			}

			@Override
			public Object get() throws InterruptedException, ExecutionException {
				return null;
			}

			@Override
			public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
				return null;
			}

			@Override
			public boolean isCancelled() {
				return canceled();
			}

			@Override
			public boolean isDone() {
				return false;
			}
		});

		if (canceled()) {
			return null;
		}

		List<Sequence> sortedSeqs = new ArrayList<Sequence>(seq2peaks.keySet());

		Collections.sort(sortedSeqs);

		LocationOverlapCriterion overlapCriterion = peakSettings.getOptionalOverlapCriterion();

		for (Sequence seq : sortedSeqs) {

			List<LocalPeak> peaks = seq2peaks.get(seq);

			if (optionalProgressDialog != null) {
				optionalProgressDialog.setCurrent("  --> Overlap filtering " + NumberFormat.getInstance().format(peaks.size()) + " peaks from " + seq.getName() + "...", null);
			}

			for (LocalPeak peak : peaks) {

				if (canceled()) {
					return null;
				}

				boolean keep = false;

				// ContainsMidpoint tests only the peak coordinate, while the other criteria test a
				// peakWidth-wide window.
				if (overlapCriterion == LocationOverlapCriterion.ContainsMidpoint) {
					keep = ncl.containsCoordinate(seq, peak.getCoordinate());

				} else {
					int coordinate = peak.getCoordinate();

					int min;
					int max;

					// An even width puts one more position on the right. For example, width 10 at
					// coordinate 500 gives 496 to 505, and width 11 gives 495 to 505.
					if (peakWidth % 2 == 0) {
						int half = peakWidth / 2;

						min = coordinate - half + 1;
						max = coordinate + half;

					} else {
						int halfRoundDown = peakWidth / 2;

						min = coordinate - halfRoundDown;
						max = coordinate + halfRoundDown;
					}

					// The window is clamped to the sequence, from 1 to its length.
					Location loc = new Location(Math.max(1, min), Math.min(max, seq.getLength()), true, seq);

					// AnyOverlap keeps any touching window. Every other criterion, null included,
					// requires the window to be fully contained.
					if (overlapCriterion == LocationOverlapCriterion.AnyOverlap) {
						keep = ncl.overlapsIgnoreStrand(loc);

					} else {
						keep = ncl.fullyContainsIgnoreStrand(loc);
					}
				}

				if (keep) {

					if (!filteredSeq2peaks.containsKey(seq)) {
						filteredSeq2peaks.put(seq, new ArrayList<LocalPeak>());
					}

					filteredSeq2peaks.get(seq).add(peak);

				}
			}

			if (optionalProgressDialog != null) {
				if (filteredSeq2peaks.containsKey(seq)) {
					optionalProgressDialog.setCurrent("    --> " + NumberFormat.getInstance().format(filteredSeq2peaks.get(seq).size()) + " retained...", null);
				} else {
					optionalProgressDialog.setCurrent("    --> Zero peaks retained...", null);
				}
			}
		}

		return filteredSeq2peaks;
	}

	/**
	 * Keeps a peak only when a query for the locations of ls that meet FullyContained against the
	 * peak's window comes back empty. This makes one database query per peak and returns null when
	 * canceled.
	 */
	private Map<Sequence, List<LocalPeak>> trnaFilteringOfLocalPeaks(LocationSet ls, Map<Sequence, List<LocalPeak>> seq2peaks) throws SQLException {

		Map<Sequence, List<LocalPeak>> filteredSeq2peaks = new HashMap<Sequence, List<LocalPeak>>();

		long peakCount = 0;

		for (Sequence seq : seq2peaks.keySet()) {
			peakCount += seq2peaks.get(seq).size();
		}

		if (optionalProgressDialog != null) {
			optionalProgressDialog.setCurrent("", null);
			optionalProgressDialog.setCurrent("--> Initiating peak-containment filtering of " + NumberFormat.getInstance().format(peakCount) + " peak(s)...", null);
		}

		List<Sequence> sortedSeqs = new ArrayList<Sequence>(seq2peaks.keySet());

		Collections.sort(sortedSeqs);

		for (Sequence seq : sortedSeqs) {

			List<LocalPeak> peaks = seq2peaks.get(seq);

			if (optionalProgressDialog != null) {
				optionalProgressDialog.setCurrent("  --> Peak-containment filtering " + NumberFormat.getInstance().format(peaks.size()) + " peaks from " + seq.getName() + "...", null);
			}

			for (LocalPeak peak : peaks) {

				if (canceled()) {
					return null;
				}

				int coordinate = peak.getCoordinate();

				int min;
				int max;

				// The window is built exactly as in overlapFilteringOfLocalPeaks.
				if (peakWidth % 2 == 0) {
					int half = peakWidth / 2;

					min = coordinate - half + 1;
					max = coordinate + half;

				} else {
					int halfRoundDown = peakWidth / 2;

					min = coordinate - halfRoundDown;
					max = coordinate + halfRoundDown;
				}

				Location loc = new Location(Math.max(1, min), Math.min(max, seq.getLength()), true, seq);

				boolean keep = DatabaseFetcher.getInstance().locations_GET_USING_OVERLAP_CRITERION(ls, loc, LocationOverlapCriterion.FullyContained).isEmpty();

				if (keep) {

					if (!filteredSeq2peaks.containsKey(seq)) {
						filteredSeq2peaks.put(seq, new ArrayList<LocalPeak>());
					}

					filteredSeq2peaks.get(seq).add(peak);

				}
			}

			if (optionalProgressDialog != null) {
				if (filteredSeq2peaks.containsKey(seq)) {
					optionalProgressDialog.setCurrent("    --> " + NumberFormat.getInstance().format(filteredSeq2peaks.get(seq).size()) + " retained...", null);
				} else {
					optionalProgressDialog.setCurrent("    --> Zero peaks retained...", null);
				}
			}
		}

		return filteredSeq2peaks;
	}

	/**
	 * Empirical test of each peak. For each data set, the values of the locations whose midpoints
	 * fall within the smoothing flank of the peak are replaced by random draws from that whole
	 * data set, and the window is re-smoothed at the peak coordinate, numSamplesToTest times. For
	 * each sample, the median across data sets is compared with the peak value. Experiment mode
	 * keeps peaks that are rarely reached, and control mode keeps peaks that are often reached or
	 * whose control value is below the cutoff.
	 */
	private List<AnnotatedPeak> samplingFilterPassOfPeaks(int numSamplesToTest, List<DataSet> dataSetsAllSameLocationSet, Map<Sequence, List<LocalPeak>> seq2peaksThatWillGetSortedByCoordinate,
			boolean isControl) throws Exception {

		long peakCount = 0;

		for (Sequence seq : seq2peaksThatWillGetSortedByCoordinate.keySet()) {
			peakCount += seq2peaksThatWillGetSortedByCoordinate.get(seq).size();
		}

		if (optionalProgressDialog != null) {
			optionalProgressDialog.setCurrent("", null);

			if (isControl) {
				optionalProgressDialog.setCurrent("--> Initiating control-based significance testing of " + NumberFormat.getInstance().format(peakCount) + " peak(s)...", null);
			} else {
				optionalProgressDialog.setCurrent("--> Initiating significance testing of " + NumberFormat.getInstance().format(peakCount) + " peak(s)...", null);
			}
		}

		DatabaseFetcher ldf = DatabaseFetcher.getInstance();

		List<AnnotatedPeak> passed = new ArrayList<AnnotatedPeak>();

		// Locations come from the first data set's location set, which all data sets are expected
		// to share.
		LocationSet ls = dataSetsAllSameLocationSet.get(0).getLocationSet();

		List<Location> locs = ldf.locations_GET(ls);

		if (canceled()) {
			return null;
		}

		Collections.sort(locs);

		if (optionalProgressDialog != null) {
			optionalProgressDialog.setCurrent("  --> Loading data from Data Set(s) into memory for sampling...", null);
		}

		// Parallel lists indexed by data set; at each index exactly one of the two entries is
		// non-null, depending on isDecimal.
		List<double[]> valuesToSampleDecimal = new ArrayList<double[]>();
		List<Integer[]> valuesToSampleInteger = new ArrayList<Integer[]>();

		long lsSize = DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(ls);

		for (DataSet ds : dataSetsAllSameLocationSet) {

			if (ds.isDecimal()) {
				valuesToSampleDecimal.add(ldf.data_GET_DECIMAL(ds, locs));
				valuesToSampleInteger.add(null);
			} else {
				valuesToSampleInteger.add(ldf.data_GET_INTEGER(ds, locs));
				valuesToSampleDecimal.add(null);
			}

			if (canceled()) {
				return null;
			}

			long dsSize = DatabaseFetcher.getInstance().dataSet_LOCATION_COUNT(ds);

			// When a data set covers less than 80 percent of the locations, its missing entries
			// are removed from the sampling pool. For example, 700 values for 1000 locations gives
			// 0.7, so the pool shrinks to the 700 present values. Denser pools keep their gaps,
			// and the draw loops below simply redraw when they hit one.
			if (((double) dsSize) / ((double) lsSize) < 0.8) {

				if (ds.isDecimal()) {
					// we are sampling from values that may contain NaNs (missing data)... so let's pull them out
					double[] toCull = valuesToSampleDecimal.get(valuesToSampleDecimal.size() - 1);

					int numNonNaN = 0;

					for (int i = 0; i < toCull.length; i++) {
						if (!Double.isNaN(toCull[i])) {
							numNonNaN++;
						}
					}

					double[] culled = new double[numNonNaN];

					int cullIndex = 0;

					for (int i = 0; i < toCull.length; i++) {
						if (!Double.isNaN(toCull[i])) {
							culled[cullIndex++] = toCull[i];
						}
					}

					valuesToSampleDecimal.set(valuesToSampleDecimal.size() - 1, culled);

				} else {

					// we are sampling from values that may contain NULLs (missing data)... so let's pull them out
					Integer[] toCull = valuesToSampleInteger.get(valuesToSampleInteger.size() - 1);

					int numNonNaN = 0;

					for (int i = 0; i < toCull.length; i++) {
						if (toCull[i] != null) {
							numNonNaN++;
						}
					}

					Integer[] culled = new Integer[numNonNaN];

					int cullIndex = 0;

					for (int i = 0; i < toCull.length; i++) {
						if (toCull[i] != null) {
							culled[cullIndex++] = toCull[i];
						}
					}

					valuesToSampleInteger.set(valuesToSampleInteger.size() - 1, culled);
				}
			}
		}

		List<Sequence> sortedSeqs = new ArrayList<Sequence>(seq2peaksThatWillGetSortedByCoordinate.keySet());

		Collections.sort(sortedSeqs);

		for (Sequence seq : sortedSeqs) {

			int numPassingForThisSequence = 0;

			if (optionalProgressDialog != null) {
				optionalProgressDialog.setCurrent("  --> Sampling data for " + NumberFormat.getInstance().format(seq2peaksThatWillGetSortedByCoordinate.get(seq).size()) + " peaks from "
						+ seq.getName() + "...", null);
			}

			List<MidpointsAndValues> mavList = getMidpointsAndValues(seq, dataSetsAllSameLocationSet);

			if (canceled()) {
				return null;
			}

			List<LocalPeak> peaks = seq2peaksThatWillGetSortedByCoordinate.get(seq);

			// Ascending coordinate order is required because the per-data-set search start below
			// only moves forward.
			Collections.sort(peaks, new Comparator<LocalPeak>() {

				@Override
				public int compare(LocalPeak arg0, LocalPeak arg1) {

					if (arg0.getCoordinate() < arg1.getCoordinate()) {
						return -1;
					}

					if (arg0.getCoordinate() > arg1.getCoordinate()) {
						return 1;
					}

					return 0;
				}
			});

			// For each data set, holds the index where the last midpoint search stopped; since
			// peaks are ascending, earlier midpoints never need rescanning.
			int[] minIndicesToSearchForFirstMidpointPerDataSet = new int[dataSetsAllSameLocationSet.size()];

			for (LocalPeak peak : peaks) {

				if (canceled()) {
					return null;
				}

				// Rows are data sets and columns are samples; rows skipped for a NaN peak value
				// stay zero but are never read, because numPassed is forced to 0.
				double[][] peakSmoothedValuesPerDataSetForAllSamples = new double[dataSetsAllSameLocationSet.size()][numSamplesToTest];

				double peakValue = peak.getValue();

				// For control testing, the peak value is recomputed from the control data at the
				// single peak coordinate with a minimum contribution of 1.
				if (isControl) {
					// need to smooth.

					Location loc = new Location(peak.getCoordinate(), peak.getCoordinate(), true, seq);

					peakValue = smoother.smoothRegionForMultipleDataSets(loc, mavList, maxGapToInterpolate, 1, optionalCancelRequester)[0];
				}

				for (int dsIndex = 0; dsIndex < dataSetsAllSameLocationSet.size(); dsIndex++) {

					if (Double.isNaN(peakValue)) {
						// peak value is NaN, so there is nothing to sample against
						continue;
					}

					int firstMidpointIndex = -1;
					int lastMidpointIndex;

					int[] midpointsOfLocations = mavList.get(dsIndex).getMidpointsSortedAscending();

					lastMidpointIndex = midpointsOfLocations.length - 1; // we try to find this as well, if not found it'll default to this.

					// The window is the peak coordinate plus or minus the smoothing flank. For
					// example, coordinate 1000 and flank 50 cover midpoints 950 to 1050.
					int lowerBound = peak.getCoordinate() - smoother.getSmoothingFlankSize();
					int upperBound = peak.getCoordinate() + smoother.getSmoothingFlankSize();

					int startIndex = minIndicesToSearchForFirstMidpointPerDataSet[dsIndex];

					// Finds the first midpoint at or above the lower bound and the last one at or
					// below the upper bound. If the first midpoint reached is already above the
					// upper bound, firstMidpointIndex stays -1, meaning the window holds no
					// location.
					for (int i = startIndex; i < midpointsOfLocations.length; i++) {

						if (firstMidpointIndex == -1) {

							if (midpointsOfLocations[i] >= lowerBound) {

								if (midpointsOfLocations[i] > upperBound) {
									// never set a flank...
									lastMidpointIndex = i - 1;
									minIndicesToSearchForFirstMidpointPerDataSet[dsIndex] = i;
									break;

								} else {
									firstMidpointIndex = i;
								}
							}

						} else {
							// we've found our first flanking index

							if (midpointsOfLocations[i] > upperBound) {
								// we've blown past our flank that we'll be pulling from original data values!
								lastMidpointIndex = i - 1;

								minIndicesToSearchForFirstMidpointPerDataSet[dsIndex] = i;
								break;
							}
						}
					}

					// A new unseeded Random is created for each data set of each peak.
					Random r = new Random();

					boolean isDecimal = dataSetsAllSameLocationSet.get(dsIndex).isDecimal();
					// Entries of this array at window and flank indices are overwritten with
					// random draws before every smoothing call below.
					double[] vals = mavList.get(dsIndex).getSortedValues();

					double[] sampleDecimals = valuesToSampleDecimal.get(dsIndex);
					Integer[] sampleIntegers = valuesToSampleInteger.get(dsIndex);

					boolean interpolationFailedSoSkipRemainingSamples = false;

					// done trying to find flanks

					for (int sampleNumber = 0; sampleNumber < numSamplesToTest; sampleNumber++) {

						// Once interpolation fails for a data set, its remaining samples are set
						// to NaN without further work.
						if (interpolationFailedSoSkipRemainingSamples) {
							peakSmoothedValuesPerDataSetForAllSamples[dsIndex][sampleNumber] = Double.NaN;
							continue;
						}

						// we're in a loop per data set and rotating through all samples
						double smoothed;

						// Each sample independently redraws every value in the window, then
						// smooths at the peak coordinate using only those indices.
						if (firstMidpointIndex > -1) {
							// we have at least one Location in range of the peak and its flanks to consider...

							for (int valIndex = firstMidpointIndex; valIndex <= lastMidpointIndex; valIndex++) {

								if (isDecimal) {
									int sampleIndex = r.nextInt(sampleDecimals.length);

									double x;

									// Redraws until a non-missing value is found.
									while (Double.isNaN(x = sampleDecimals[sampleIndex])) {
										sampleIndex = r.nextInt(sampleDecimals.length);
									}

									vals[valIndex] = x;

								} else {
									int sampleIndex = r.nextInt(sampleIntegers.length);

									Integer x;

									while ((x = sampleIntegers[sampleIndex]) == null) {
										sampleIndex = r.nextInt(sampleIntegers.length);
									}

									vals[valIndex] = x;
								}
							}

							smoothed = smoother.getSmoothedValueForSuppliedRegion(peak.getCoordinate(), midpointsOfLocations, vals, firstMidpointIndex, lastMidpointIndex);

						} else {
							// not a single flanking Location Midpoint found
							smoothed = Double.NaN;
						}

						// A NaN smoothed value triggers an attempt to interpolate between the
						// nearest values on each side within maxGapToInterpolate.
						if (!Double.isNaN(smoothed)) {
							peakSmoothedValuesPerDataSetForAllSamples[dsIndex][sampleNumber] = smoothed;

						} else {
							// we'll want to try to interpolate regardless of whether we yielded something before

							// this value could not be calculated (smoothed is NaN)
							// let's try to find a flanking value.

							int minCoordinateUpstreamToSample = Math.max(1, peak.getCoordinate() - maxGapToInterpolate - smoother.getSmoothingFlankSize());

							// Upstream filling starts just left of the window, or just left of
							// where the search stopped when the window was empty.
							int flankIndex = firstMidpointIndex == -1 ? minIndicesToSearchForFirstMidpointPerDataSet[dsIndex] - 1 : firstMidpointIndex - 1;

							boolean samplesMadeUpstream = false;
							boolean samplesMadeDownstream = false;
							boolean successfulInterpolation = false;

							while (flankIndex > -1 && midpointsOfLocations[flankIndex] >= minCoordinateUpstreamToSample) {
								// keep pulling random samples for use in this smoothing operation
								samplesMadeUpstream = true;

								if (isDecimal) {
									int sampleIndex = r.nextInt(sampleDecimals.length);

									double x;

									while (Double.isNaN(x = sampleDecimals[sampleIndex])) {
										sampleIndex = r.nextInt(sampleDecimals.length);
									}

									vals[flankIndex] = x;

								} else {
									int sampleIndex = r.nextInt(sampleIntegers.length);

									Integer x;

									while ((x = sampleIntegers[sampleIndex]) == null) {
										sampleIndex = r.nextInt(sampleIntegers.length);
									}

									vals[flankIndex] = x;
								}

								flankIndex--;
							}

							// we've fleshed out our upstream region (to the extent possible)...

							if (samplesMadeUpstream) {
								// Nearest non-NaN value to the left of the peak, as found by the
								// smoother in the partly resampled data.
								ValuedLocation firstLeftValue = smoother.getFirstFlankingNonNaN(seq, peak.getCoordinate(), peak.getCoordinate(), mavList.get(dsIndex), true, maxGapToInterpolate,
										lastMidpointIndex);

								if (firstLeftValue != null) {
									// at least one non-NaN value upstream

									// let's get to the right side sampling

									int maxCoordinateDownstreamToSample = Math.min(seq.getLength(), firstLeftValue.getMin() + maxGapToInterpolate + smoother.getSmoothingFlankSize());

									flankIndex = lastMidpointIndex + 1;

									while (flankIndex < midpointsOfLocations.length && midpointsOfLocations[flankIndex] <= maxCoordinateDownstreamToSample) {
										// keep pulling random samples for use in this smoothing operation
										samplesMadeDownstream = true;

										if (isDecimal) {
											int sampleIndex = r.nextInt(sampleDecimals.length);

											double x;

											while (Double.isNaN(x = sampleDecimals[sampleIndex])) {
												sampleIndex = r.nextInt(sampleDecimals.length);
											}

											vals[flankIndex] = x;

										} else {
											int sampleIndex = r.nextInt(sampleIntegers.length);

											Integer x;

											while ((x = sampleIntegers[sampleIndex]) == null) {
												sampleIndex = r.nextInt(sampleIntegers.length);
											}

											vals[flankIndex] = x;
										}

										flankIndex++;
									}

									if (samplesMadeDownstream) {
										// find the first non-NaN value downstream

										int searchStart = firstMidpointIndex == -1 ? minIndicesToSearchForFirstMidpointPerDataSet[dsIndex] - 1 : firstMidpointIndex;

										ValuedLocation firstRightValue = smoother.getFirstFlankingNonNaN(seq, peak.getCoordinate(), peak.getCoordinate(), mavList.get(dsIndex), false, maxGapToInterpolate,
												searchStart);

										if (firstRightValue != null) {

											double leftVal = firstLeftValue.getValue();
											int leftCoordinate = firstLeftValue.getMin();

											double rightVal = firstRightValue.getValue();
											int rightCoordinate = firstRightValue.getMin();

											double ttlDistance = rightCoordinate - leftCoordinate;

											// Linear interpolation is used only when the gap
											// between the two flanking coordinates, minus one,
											// fits within maxGapToInterpolate. For example, left
											// 950 with value 2, right 1010 with value 6 and peak
											// 1000 give (10*2 + 50*6) / 60 ≈ 5.33.
											if (ttlDistance - 1 <= maxGapToInterpolate) {
												// use it!
												int leftDistance = peak.getCoordinate() - leftCoordinate;
												int rightDistance = rightCoordinate - peak.getCoordinate();

												// do the weighting
												peakSmoothedValuesPerDataSetForAllSamples[dsIndex][sampleNumber] = ((rightDistance * leftVal) + (leftDistance * rightVal)) / ttlDistance;
												// Each successful interpolation is printed to
												// standard output.
												System.out.println("****************INTERPOLATED!****************" + peakSmoothedValuesPerDataSetForAllSamples[dsIndex][sampleNumber]);
												successfulInterpolation = true;
											}
										}
									}
								}
							}

							// Failure marks this sample NaN and makes the loop skip every later
							// sample for this data set.
							if (!successfulInterpolation) {
								peakSmoothedValuesPerDataSetForAllSamples[dsIndex][sampleNumber] = Double.NaN;
								interpolationFailedSoSkipRemainingSamples = true;
							}
						}
					}
				}

				// Counts the samples whose cross-data-set median reaches the peak value within
				// tolerance. For example, peak 10 with medians 9, 10 and 12 gives numPassed 2, and
				// NaN medians are not counted.
				int numPassed = 0;

				if (Double.isNaN(peakValue)) {
					numPassed = 0;

				} else {

					// This array is reused for every sample, holding one value per data set.
					double[] median = new double[dataSetsAllSameLocationSet.size()];

					for (int sampleNum = 0; sampleNum < numSamplesToTest; sampleNum++) {
						for (int dsIndex = 0; dsIndex < dataSetsAllSameLocationSet.size(); dsIndex++) {
							median[dsIndex] = peakSmoothedValuesPerDataSetForAllSamples[dsIndex][sampleNum];
						}

						double sampledValue = MathStatics.getMedian(median);

						if (!Double.isNaN(sampledValue)) {
							if ((sampledValue + FLOAT_TOLERANCE) > peakValue) {
								numPassed++;
							}
						}
					}
				}

				boolean keepRegardlessOfOutcome = false;

				if (isControl) {

					// A control value below the cutoff keeps the peak whatever the sampling says;
					// a NaN cutoff disables this, and a NaN peak value never satisfies it.
					double cutoff = peakSettings.getMinCtrlValueToConsider();

					if (!Double.isNaN(cutoff) && peakValue + FLOAT_TOLERANCE < cutoff) {
						keepRegardlessOfOutcome = true;
					}
				}

				// A control survivor records both its control value and its pass count.
				if (isControl && (keepRegardlessOfOutcome || numPassed >= peakSettings.getMinNumCtrlPassingSamples())) {
					AnnotatedPeak result = new AnnotatedPeak(seq, peak);
					result.setControlResults(peakValue, numPassed);

					passed.add(result);
					numPassingForThisSequence++;

				} else {

					// An experiment survivor must be reached by at most getMaxNumPassingSamples
					// random samples; for example, with a maximum of 10, eleven samples at or
					// above the peak drop it.
					if (!isControl && numPassed <= peakSettings.getMaxNumPassingSamples()) {
						AnnotatedPeak result = new AnnotatedPeak(seq, peak);
						result.setExperimentalResults(numPassed);

						passed.add(result);
						numPassingForThisSequence++;
					}
				}
			}

			if (optionalProgressDialog != null) {
				optionalProgressDialog.setCurrent("    --> " + NumberFormat.getInstance().format(numPassingForThisSequence) + " retained...", null);
			}
		}

		return passed;
	}

	/**
	 * Loads the locations of the first data set's location set that overlap the sequence, then
	 * each data set's values on those locations. The list index matches the data set index. Spike
	 * filtering, when configured, uses the smoothing flank size, and the method returns null when
	 * canceled.
	 */
	private List<MidpointsAndValues> getMidpointsAndValues(Sequence seq, List<DataSet> dataSetsAllSameLocationSet) throws SQLException {

		LocationSet ls = dataSetsAllSameLocationSet.get(0).getLocationSet();

		List<Location> locs = DatabaseFetcher.getInstance().locations_GET_USING_OVERLAP_CRITERION(ls, seq.getAsLocation(), LocationOverlapCriterion.AnyOverlap);

		if (canceled()) {
			return null;
		}

		List<MidpointsAndValues> mavList = new ArrayList<MidpointsAndValues>();

		for (DataSet ds : dataSetsAllSameLocationSet) {

			if (canceled()) {
				return null;
			}

			MidpointsAndValues mav;

			if (ds.isDecimal()) {
				mav = new MidpointsAndValues(locs, DatabaseFetcher.getInstance().data_GET_DECIMAL(ds, locs));
			} else {
				mav = new MidpointsAndValues(locs, DatabaseFetcher.getInstance().data_GET_INTEGER(ds, locs));
			}

			if (canceled()) {
				return null;
			}

			if (optionalSpikeFilterMaxChange != null) {
				mav.applySpikeFilter(optionalSpikeFilterMaxChange, smoother.getSmoothingFlankSize());
			}

			mavList.add(mav);
		}

		return mavList;
	}

	/**
	 * Strictly closer than minDistanceBetweenPeaks; with 50, coordinates 100 and 149 overlap but
	 * 100 and 150 do not.
	 */
	private boolean peakOverlap(LocalPeak lp1, LocalPeak lp2) {
		return Math.abs(lp1.getCoordinate() - lp2.getCoordinate()) < minDistanceBetweenPeaks;
	}
}
