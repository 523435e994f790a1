/*
 * Builds, in the background, threshold curves of motif scores for each annotation set and hands
 * them to the result tab's plots. For each motif it finds the top score across all sets, lays out
 * a ladder of thresholds from a floor up to that top, then walks each set's sorted scores downward
 * against the ladder to get the fraction passing each threshold. When a control set exists, it is
 * processed first, and its pass/fail counts per threshold feed a left-tailed Fisher exact test for
 * every other set, stored as -log10 p. Each finished set is pushed to the plot on the event thread
 * before the next starts.
 */
package gui.menus.util.motifPlotter;

import annotations.enums.MotifScoreType;
import annotations.enums.MotifType;
import annotations.interfaces.Annotated;
import annotations.motifs.ScorableSeq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.math.util.MathUtils;

import belbefen.FisherExact;

public class MotifPlotTask extends SwingWorker<Boolean, Void> {

	private final RocResultTab tab;
	private final MotifLocScoreResults results;
	private final MotifScoreType scoreType;
	private final Annotated optionalCtrl;
	/**
	 * Null means there is no control set, which turns off all p-value work below.
	 */
	private final FisherExact fisherExactNullIfNoCtrl;

	public MotifPlotTask(RocResultTab tab, MotifLocScoreResults results, MotifScoreType scoreType) {
		this.tab = tab;
		this.results = results;
		this.scoreType = scoreType;
		optionalCtrl = tab.getOptionalCtrl();
		fisherExactNullIfNoCtrl = tab.getFisherExactNullIfNoCtrl();
	}

	@Override
	protected Boolean doInBackground() throws Exception {
		final List<Annotated> orderedAnnos = tab.getOrderedAnnos();
		ScorableSeq[] motifs = results.getMotifs();
		// Progress is advanced per score, so totals reach 100 only after every score of every
		// motif is walked.
		double progressIncrement = 100.0 / results.getTotalNumberOfScores();
		double progress = 0.0;
		int lastProgressInt = 0;

		boolean isCumulativeScore = scoreType == MotifScoreType.Cumulative || scoreType == MotifScoreType.WScore;
	
		for (final ScorableSeq motif : motifs) {
			// Score types that cannot go negative start the ladder at 0; all others start at -5.
			final double min = (scoreType == MotifScoreType.PValue || isCumulativeScore || motif.getMotifType() == MotifType.AffinityMotif) ? 0 : -5;
			// Starting at 1 keeps the ladder's top at 1 or more even when every score is lower.
			double max = 1;
			
			
			//get the max for this selected motif. 
			for (Annotated anno : orderedAnnos) {
				if (isCancelled()) return false;
				double[] scores = results.getScores(anno, motif);
				// Sorting in place leaves the scores ascending, so the last entry is the highest;
				// the walk below needs this order and does not sort again.
				Arrays.sort(scores);
				max = Math.max(max, scores[scores.length-1]);				
			}
			
			final double span = max - min;			
			// About 500 steps over the span, never finer than 0.001: min 0 and max 2 give 2/500 =
			// 0.004.
			double increment = Math.max(0.001, MathUtils.round(span/ 500, 3));
			final double[] scoreIncrements = getScoreIncrements(min, max, increment, scoreType);
			
			//resort for each motif, ctrl first, then prev
			final Annotated prevFirst = orderedAnnos.get(0);
			// The control must come first so ctrlPass and ctrlFail are filled before any other set
			// reads them; the previously first set comes next, and the rest go by name.
			Collections.sort(orderedAnnos, new Comparator<Annotated>() {
				@Override
				public int compare(Annotated o1, Annotated o2) {
					if (optionalCtrl !=null) {
						if (o1 == optionalCtrl) return -1;
						if (o2 == optionalCtrl) return 1;
					}
					if (o1 == prevFirst) return -1;
					if (o2 == prevFirst) return 1;
					return o1.getName().compareTo(o2.getName());
				}});
			
			int[] ctrlPass = null;
			int[] ctrlFail = null;
			
			boolean hasCtrl = fisherExactNullIfNoCtrl != null;
			for (final Annotated anno: orderedAnnos) {
				boolean isCtrl = anno == optionalCtrl;
				
				if (isCancelled()) return false;
				double[] scores = results.getScores(anno, motif);
				
				double[] hitRates = new double[scoreIncrements.length];
				// Only non-control sets compared against a control get p-values; otherwise this
				// stays null.
				double[] pvals = (isCtrl ||  fisherExactNullIfNoCtrl == null) ? null : new double[scoreIncrements.length];

				int numLocs = scores.length;
				int ttlNumPassing = 0;
				int currentScoreIndex = numLocs-1;
				int currentIncrementIndex = scoreIncrements.length-1;
				double percentPassed;
				
				if (isCtrl) {
					ctrlPass = new int[scoreIncrements.length];
					ctrlFail = new int[scoreIncrements.length];
				}
				
				//walk thresholds and sorted scores from the highest down
				while (currentIncrementIndex > -1) {
					if (isCancelled()) return false;

					//all scores counted, remaining thresholds get a full hit rate
					if (currentScoreIndex < 0) {
						hitRates[currentIncrementIndex] = 1;
						if (isCtrl) {
							ctrlPass[currentIncrementIndex] = ttlNumPassing;
							ctrlFail[currentIncrementIndex] = numLocs -ttlNumPassing;
						} else {
							if (hasCtrl) {
								long sum = ctrlPass[currentIncrementIndex] + ctrlFail[currentIncrementIndex] + ttlNumPassing + (numLocs - ttlNumPassing);
								// A value of -1 marks a table too large to test.
								if (sum > MotifScorePlotterMenu.maxSumForFisher) pvals[currentIncrementIndex] = -1;
								else {
									double pVal = fisherExactNullIfNoCtrl.getLeftTailedP(ctrlPass[currentIncrementIndex], ctrlFail[currentIncrementIndex], ttlNumPassing, numLocs - ttlNumPassing);
									// A p of zero cannot be logged, so it is shown as the 1000
									// cap.
									if (pVal == 0) pvals[currentIncrementIndex] = 1000;
									else pvals[currentIncrementIndex] = Math.min(1000, Math.abs(-Math.log10(pVal)));
								}									
							}
						}
						currentIncrementIndex--;
						continue;
					}
					
					//count how many pass this threshold
					if (scores[currentScoreIndex] >= scoreIncrements[currentIncrementIndex]) {
						currentScoreIndex--;
						ttlNumPassing++;
					} else {
						//store the hit rate for this threshold
						percentPassed = ((double)ttlNumPassing)/numLocs;
						hitRates[currentIncrementIndex] = percentPassed;
						if (isCtrl) {
							ctrlPass[currentIncrementIndex] = ttlNumPassing;
							ctrlFail[currentIncrementIndex] = numLocs -ttlNumPassing;
						} else {
							if (hasCtrl) {
								long sum = ctrlPass[currentIncrementIndex] + ctrlFail[currentIncrementIndex] + ttlNumPassing + (numLocs - ttlNumPassing);
								if (sum > MotifScorePlotterMenu.maxSumForFisher) pvals[currentIncrementIndex] = -1;
								else {
									double pVal = fisherExactNullIfNoCtrl.getLeftTailedP(ctrlPass[currentIncrementIndex], ctrlFail[currentIncrementIndex], ttlNumPassing, numLocs - ttlNumPassing);
									if (pVal == 0) pvals[currentIncrementIndex] = 1000;
									else pvals[currentIncrementIndex] = Math.min(1000, Math.abs(-Math.log10(pVal)));
								}									
							}
						}
						currentIncrementIndex--;
					}
				}
				
				final double finalMax = max;
				final double[] finalIncrements = scoreIncrements;
				final double[] finalHits = hitRates;
				final double[] finalPVals = pvals;
				final Annotated finalAnno = anno;
				
				// Waiting here makes plot updates run on the event thread one set at a time.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						RocResultPlots inner = tab.getInnerTab(motif, scoreType);
						inner.addScorePlotData(finalAnno, finalIncrements, finalHits, finalPVals);
						inner.setScorePlotBounds(min, finalMax);
					}});

				progress += (scores.length*progressIncrement);
				int progInt = (int) Math.round(progress);
				if (progInt != lastProgressInt) {
					lastProgressInt = progInt;
					// Kept below 100 until the last motif ends, when 100 is set.
					setProgress(Math.min(99, progInt));
				}
			}
		}
		setProgress(100);
		return true;
	}

	/**
	 * doInBackground never calls publish, so nothing arrives here.
	 */
	@Override
	public void process(List<Void> scans) {
	}


	/**
	 * Steps down from max by increment while at or above min, then adds min as the lowest
	 * threshold and returns the list in ascending order.
	 */
	private static double[] getScoreIncrements(double min, double max, double increment, MotifScoreType scoreType) {
		double temp = max;
		List<Double> vals = new ArrayList<Double>();
		
		while (temp>=min) {
			vals.add(temp);
			// W-scores below 0.20 switch to a fixed step of 0.002 for finer low-end resolution.
			if (scoreType == MotifScoreType.WScore && temp < .20) increment = 0.002;
			temp -= increment;
		}
		
		if (temp != min) vals.add(min);
		double[] d = new double[vals.size()];
		// Values were collected from high to low; writing them from the end reverses them to
		// ascending.
		for (int i = 0; i < d.length; i++) d[d.length -i -1] = vals.get(i);
		return d;
	}
}
