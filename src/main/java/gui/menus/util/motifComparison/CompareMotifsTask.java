/*
 * Compares each query motif with each target motif on a SwingWorker background thread, scoring
 * pairs with one MotifCompareQuery built per query from the shared concatenated library. Each
 * result is published as it is produced. process then runs on the Swing event thread, files the
 * result under its query motif and hands it to every registered listener. The lookup methods read
 * that map, so they reflect only results processed so far.
 */
package gui.menus.util.motifComparison;

import annotations.motifs.ScorableSeq;

import gui.interfaces.ActivityListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingWorker;

import utilities.motiffinding.MotifFinderTask;

public class CompareMotifsTask extends SwingWorker<Object, MotifComparisonResult>{
	
	/**
	 * The lists are held by reference, not copied; the library list's size is passed to each
	 * MotifCompareQuery as the background count.
	 */
	private final List<ScorableSeq> queryMotifs, targetMotifs, libraryMotifs;
	private List<ActivityListener<MotifComparisonResult>> resultListeners;
	private final String textBase;
	private final double maxEValToConsider;
	private final boolean penalizeLowInformationAlignments;
	/**
	 * Filled only in process on the event thread; each list is presized for one result per target.
	 */
	private final Map <ScorableSeq, List<MotifComparisonResult>> queryMotif2results;

	
	public CompareMotifsTask (double maxEValToConsider, String textBase, List<ScorableSeq> queryMotifsAllSameType, List<ScorableSeq> targetMotifsAllSameType,
							  List<ScorableSeq> fullLibraryAllSameType, boolean penalizeLowInformationAlignments) {
		this.penalizeLowInformationAlignments = penalizeLowInformationAlignments;
		this.maxEValToConsider = maxEValToConsider;
		this.textBase = textBase;
		queryMotifs = queryMotifsAllSameType;
		targetMotifs = targetMotifsAllSameType;
		libraryMotifs = fullLibraryAllSameType;
		resultListeners = new ArrayList<ActivityListener<MotifComparisonResult>>();
		queryMotif2results = new HashMap<ScorableSeq, List<MotifComparisonResult>>();
	}

	@Override
	protected Object doInBackground() throws Exception {		
		// Progress restarts for each query: with 3 targets each step is 33.33, giving 33, 67 and
		// then 100, which is capped to 99 so that 100 is set only after every query.
		double progressIncrement= 100.0 / targetMotifs.size();
		int motifNum = 0;
		// Built once and shared by every query rather than re-concatenated per query.
		double [][] library = MotifCompUtilities.concatenateMotifs(libraryMotifs);
		for (ScorableSeq queryM: queryMotifs) {
			int numPairsTested = 0;
			int lastReportedProgressIncrement = 0;
			motifNum++;
			this.firePropertyChange(MotifFinderTask.STATUS_REPORT, "", textBase+"Testing #" +
					motifNum+ " of " + queryMotifs.size()+ " (" + queryM.getName()+ ")");
			
			// The final true marks the query as a library member, so its own match is dropped from
			// the background score frequencies.
			MotifCompareQuery mcq = new MotifCompareQuery(queryM, library, maxEValToConsider, penalizeLowInformationAlignments, 
					libraryMotifs.size(), true);

			for (ScorableSeq targetM: targetMotifs) {
				// Checked before each pair, so cancelling stops after at most one more comparison.
				if (isCancelled()) {
					return null;
				}
				MotifComparisonResult mcr = mcq.scoreAgainstMotif(targetM);
				this.publish(mcr);
				numPairsTested++;
				int progress = (int)Math.round(numPairsTested* progressIncrement);
				// setProgress is called only when the rounded percentage rises, not once per pair.
				if (progress > lastReportedProgressIncrement){
					lastReportedProgressIncrement = progress;
					this.setProgress(Math.min(99, progress));
				}
			}
			setProgress(0);
		}
		this.setProgress(100);

		return null;
	}

	@Override
	public void process(List<MotifComparisonResult> results) {	
		for (MotifComparisonResult r: results) {
			if (queryMotif2results.containsKey(r.getQueryMotif()) == false) {
				queryMotif2results.put(r.getQueryMotif(), new ArrayList<MotifComparisonResult>(targetMotifs.size()));
			}
			queryMotif2results.get(r.getQueryMotif()).add(r);
			for (ActivityListener<MotifComparisonResult> al: resultListeners) {
				al.newActivity(r);
			}
		}
	}
	
	/**
	 * True once one result per target has been processed for this query; false if none has
	 * arrived.
	 */
	public boolean isQueryComplete(ScorableSeq colMotif) {
		if (queryMotif2results.containsKey(colMotif) == false) return false;
		return queryMotif2results.get(colMotif).size() == targetMotifs.size();
	}
	
	/**
	 * Counts processed results at or under the cutoff; self matches are excluded by reference
	 * identity of query and target unless includeSelf is set. Returns 0 for a query with no
	 * results yet.
	 */
	public int getNumberBelowEvalueCutoff(ScorableSeq colMotif, double cutoff, boolean includeSelf) {
		if (queryMotif2results.containsKey(colMotif) == false) return 0;
		List<MotifComparisonResult> list = queryMotif2results.get(colMotif);
		int pass = 0;
		for (MotifComparisonResult mcr: list) {
			if (mcr.getEValue() <= cutoff &&
					(includeSelf || mcr.getTargetMotif() != mcr.getQueryMotif())) {
				pass++;
			}
		}
		return pass;
	}

	public List<MotifComparisonResult> getMotifsPassingEValueCutoff (ScorableSeq queryMotif, double eValCutoff, boolean includeSelf){
		List<MotifComparisonResult> hits = new ArrayList<MotifComparisonResult>();
		if (queryMotif2results.containsKey(queryMotif) == false)
			return hits;
		List<MotifComparisonResult> list = queryMotif2results.get(queryMotif);
		for (MotifComparisonResult mcr: list) {
			if (mcr.getEValue() <= eValCutoff && (includeSelf|| mcr.isSelfComparison() == false))
				hits.add(mcr);
		}
		return hits;
	}
	
	public Map <ScorableSeq, List<MotifComparisonResult>> getQueryMotif2results () {
		return queryMotif2results;
	}
	
	/**
	 * A NaN maximum E-value means no cutoff: MotifCompareQuery then scans with Double.MAX_VALUE so
	 * that every alignment is scored.
	 */
	public boolean isExhaustiveSearch() {
		return Double.isNaN(maxEValToConsider);
	}
	
	public void addListener(ActivityListener<MotifComparisonResult> listener) {
		resultListeners.add(listener);
	}
}
