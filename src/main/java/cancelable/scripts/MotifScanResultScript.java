/*
 * Scans every location against every motif, in two phases. For p-value scoring it first samples a
 * score distribution for each motif and turns the motif's suggested cutoff into a raw-score
 * cutoff. It then walks the locations, collecting hits at or above each motif's cutoff and
 * re-expressing p-value hits as -log10 p. Each location's hits are sorted and trimmed. The result
 * list is sorted and trimmed to the top locations whenever the running hit count grows large.
 * Finally, empty locations can be dropped, a last cull is applied and the input order is
 * optionally restored.
 */
package cancelable.scripts;

import annotations.enums.MotifScoreType;
import annotations.enums.SequenceDirection;
import annotations.location.NamedLocation;
import annotations.location.ValuedLocation;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.MotifMatchLocation;
import annotations.motifs.MotifSamplerSetup;
import annotations.motifs.ScorableSeq;

import gui.interfaces.ProgressReporter;
import gui.menus.util.compactPlot.DefaultPromoterScanResult;
import gui.menus.util.compactPlot.PromoterScanResult;
import gui.menus.workers.CancelRequester;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import utilities.BinnedWeightedDistribution;

public class MotifScanResultScript extends AbstractCancelableScript {
	private final List<NamedLocation> locations;
	private final ArrayList<ScorableSeq> motifs;
	private final int maxNumberMatchesPerLocation;
	private final int maxNumberScanResultsKeepingHighestScoring;
	private final MotifLocationScoringSettings motifScoringSettings;
	private final boolean removeLocationsWithNoMatches;
	private final boolean preserveOriginalOrderForRemainingLocations;

	/**
	 * Stays null until a run succeeds; getResult checks finishedSuccessfully before handing it
	 * out.
	 */
	private List<PromoterScanResult> results = null;

	public MotifScanResultScript(List<NamedLocation> locations,
			Collection<ScorableSeq> motifs,
			MotifLocationScoringSettings motifScoringSettings,
			int maxNumberMatchesPerLocation,
			int maxNumberScanResultsKeepingHighestScoring,
			boolean removeLocationsWithNoMatches,
			boolean preserveOriginalOrderForRemainingLocations) {
		// Only a single score type of PValue or MaxScore is accepted, but this is an assert and is
		// checked only when assertions are enabled.
		MotifScoreType type = motifScoringSettings.getScoreTypeIfSingle();
		assert type != null
				&& (type == MotifScoreType.PValue || type == MotifScoreType.MaxScore);
		// Copies the caller's collections so that later changes to them do not affect a scan.
		this.locations = new ArrayList<NamedLocation>(locations);
		this.motifs = new ArrayList<ScorableSeq>(motifs);
		this.maxNumberMatchesPerLocation = maxNumberMatchesPerLocation;
		this.motifScoringSettings = motifScoringSettings;
		this.maxNumberScanResultsKeepingHighestScoring = maxNumberScanResultsKeepingHighestScoring;
		this.removeLocationsWithNoMatches = removeLocationsWithNoMatches;
		this.preserveOriginalOrderForRemainingLocations = preserveOriginalOrderForRemainingLocations;
	}

	@Override
	public synchronized void run(CancelRequester cancelRequester,
			ProgressReporter progress) {
		// With run synchronized, this check turns any second call into a no-op once the first has
		// finished or failed.
		if (isDone)
			return;

		progress.setProgress("Scanning Locations for motif matches...", 0);

		List<PromoterScanResult> results = new ArrayList<PromoterScanResult>();

		Map<ScorableSeq, BinnedWeightedDistribution> motif2weightDistribution = new HashMap<ScorableSeq, BinnedWeightedDistribution>();
		Map<ScorableSeq, Double> motif2cutoff = new HashMap<ScorableSeq, Double>();
		MotifScoreType scoreType = motifScoringSettings.getScoreTypeIfSingle();
		// if score type is p-value, need to get the pvalue cutoff for each motif...
		progress.updateRange(0, 20);
		int motifNum = 0;
		// The first progress phase covers motifs only; for MaxScore motifs it just advances the
		// counter and no cutoff is stored.
		for (ScorableSeq motif : motifs) {
			++motifNum;
			// Percentage of motifs handled so far. For example, motif 3 of 4 gives floor(75.0) =
			// 75 within the range set just above.
			progress.setProgress((int) Math.floor((double) motifNum / motifs.size() * 100));
			if (scoreType == MotifScoreType.PValue) {
				progress.setIndeterminate(true);
				
				// Each motif gets its own sampler. The Markov calculation runs before the
				// distributions are loaded, and any failure or cancel ends run with
				// finishedSuccessfully still false.
				MotifSamplerSetup sampler = new MotifSamplerSetup(
						motifScoringSettings, motif, progress, cancelRequester);
				try {
					sampler.calculateMarkov();
				} catch (SQLException e1) {
					reportAndLogError("Failed to load p-value markov", e1);
					isDone = true;
					return;
				}
				if (cancelRequester.isCancelRequested()) {
					isDone = true;
					return;
				}
				Map<ScorableSeq, BinnedWeightedDistribution> motif2dist;
				try {
					motif2dist = sampler
							.loadDistributions();
				} catch (Exception e) {
					reportAndLogError("Failed to load p-value sampling distribution", e);
					isDone = true;
					return;
				}
				if (cancelRequester.isCancelRequested()) {
					isDone = true;
					return;
				}
				motif2weightDistribution.put(motif, motif2dist.get(motif));
				// The suggested cutoff is treated as a -log10 p-value. A cutoff of 4 asks for the
				// raw score whose equal-or-higher frequency is 10^-4, and that raw score becomes
				// this motif's scanning threshold.
				double adjustedCutoff = motif2dist.get(motif).getValueFromFrequencyEqualOrHigher(Math.pow(10, -motif.getSuggestedCutoff()));
				motif2cutoff.put(motif, adjustedCutoff);
				progress.setIndeterminate(false);
			}
		}
		progress.setProgress(100);
		progress.updateRange(20, 100);
		// Spreads 100 progress units over the locations. With 400 locations each adds 0.25, so the
		// value truncates to 0 for the first three and reaches 1 at the fourth. An empty list
		// yields infinity here, but the loop then never runs.
		double incrementPerGene = 100d / locations.size();
		int lastProgressVal = 0;
		int numLocsScanned = 0;
		long matchCount = 0;
		for (NamedLocation location : locations) {
			if (cancelRequester.isCancelRequested()) {
				isDone = true;
				return;
			}
			++numLocsScanned;
			int progressVal = (int) (incrementPerGene * numLocsScanned);
			// Only calls setProgress when the truncated value actually rises, avoiding repeated
			// updates for the same percentage.
			if (progressVal > lastProgressVal)
				progress.setProgress(progressVal);
			lastProgressVal = progressVal;

			List<MotifMatchLocation> motifMatchLocations = new ArrayList<MotifMatchLocation>();
			for (ScorableSeq motif : motifs) {
				List<ValuedLocation> motifMatches;
				try {
					// P-value motifs use the raw cutoff mapped above; for MaxScore the suggested
					// cutoff is used directly as the raw score.
					double minScore = motif2cutoff.containsKey(motif) ?
							motif2cutoff.get(motif).doubleValue() : motif.getSuggestedCutoff();
					motifMatches = motif
							.scoreSequenceReturnHitsAboveOrEqualToCutoff(location.getSequence(), 
									location.getMin(),
									location.attemptToFetchSequence(SequenceDirection.plusStrand),
									minScore,
									true);
				} catch (Exception e) {
					reportAndLogError("Error during motif scan!", e);
					isDone = true;
					return;
				}

				if (cancelRequester.isCancelRequested()) {
					isDone = true;
					return;
				}
				// Counts every hit scanned, before the per-location trim, and feeds the cull
				// trigger below.
				matchCount += motifMatches.size();
				// if score type is p-value, need to get it now...
				for (ValuedLocation hit : motifMatches) {
					double score = hit.getValue();
					if (scoreType == MotifScoreType.PValue) {
						// A negative-infinity raw score is given a p-value score of 0 instead of
						// being looked up.
						if (score == Double.NEGATIVE_INFINITY) {
							score = 0;
						} else {
							BinnedWeightedDistribution weightDistribution = motif2weightDistribution.get(motif);
							double p = weightDistribution.getFrequencyOfEqualOrHigher(score);
							// A zero frequency would make -log10 infinite, so it falls back to the
							// smallest non-zero frequency. A fallback of 1e-6 gives a score of 6.
							if (p <= 0) {
								p = weightDistribution.getLowestNonZeroFrequencyEqualOrHigher();
							}
							score = -Math.log10(p);
						}
					}
					motifMatchLocations.add(new MotifMatchLocation(hit, score, motif));
				}
			}
			// After this sort, only the first maxNumberMatchesPerLocation entries survive; subList
			// keeps a view over the sorted list.
			MotifMatchLocation.sortByScore(motifMatchLocations, false);
			// cull extra matches
			if (motifMatchLocations.size() > maxNumberMatchesPerLocation) {
				motifMatchLocations = motifMatchLocations.subList(0, maxNumberMatchesPerLocation);
			}
			PromoterScanResult scanResult = new DefaultPromoterScanResult(location.getName(),
					motifMatchLocations,
					location);
			results.add(scanResult);
			// Once more than 500,000 hits have accumulated and there are more locations than the
			// keep limit, the list is culled early. matchCount is then recomputed from the
			// survivors, so the trigger measures only hits still held.
			if (matchCount > 500_000 && results.size() > maxNumberScanResultsKeepingHighestScoring) {
				//sort and perform match cull
				results = sortAndDoMatchCull(results);
				matchCount = 0;
				for (PromoterScanResult result : results) {
					matchCount += result.getMatches().size();
				}
			}
		}
		
		// Empty locations are removed before the final cull so they cannot take up slots in the
		// top-N limit.
		if (removeLocationsWithNoMatches) {
			ListIterator<PromoterScanResult> iter = results.listIterator();
			while (iter.hasNext()) {
				if (iter.next().getMatches().isEmpty()) {
					iter.remove();
				}
			}
		}

		results = sortAndDoMatchCull(results);
		
		if (preserveOriginalOrderForRemainingLocations) {
			// Restores input order by each result's location name. If names repeat, the last index
			// of that name wins.
			Map<String, Integer> name2position = new HashMap<>();
			for (int i = 0; i < locations.size(); ++i) {
				name2position.put(locations.get(i).getName(), i);
			}
			Collections.sort(results, new Comparator<PromoterScanResult>() {

				@Override
				public int compare(PromoterScanResult o1, PromoterScanResult o2) {
					Integer pos1 = name2position.get(o1.getName());
					Integer pos2 = name2position.get(o2.getName());
					return pos1.compareTo(pos2);
				}
			});
		}
		
		// An empty outcome is reported as an error and leaves finishedSuccessfully false, so
		// getResult returns an empty list.
		if (results.isEmpty()) {
			errorReport.addErrorMessage("No Locations contained motif matches exceeding the motif score cutoff(s)");
			isDone = true;
			return;
		}

		this.results = results;
		progress.setProgress("Scan complete!", 100);
		isDone = true;
		finishedSuccessfully = true;
	}

	/**
	 * Sorts the list in place with sortByDescendingScore, then returns either the same list or a
	 * subList view of its first maxNumberScanResultsKeepingHighestScoring entries. For example,
	 * 1,200 results with a limit of 1,000 keep the first 1,000.
	 */
	private List<PromoterScanResult> sortAndDoMatchCull(List<PromoterScanResult> results) {
		DefaultPromoterScanResult.sortByDescendingScore(results);
		if (results.size() <= maxNumberScanResultsKeepingHighestScoring) {
			return results;
		}
		return results.subList(0, maxNumberScanResultsKeepingHighestScoring);
	}

	/**
	 * 
	 * @return the result, otherwise an empty list if
	 *         {@link MotifScanResultScript#run(CancelRequester, ProgressReporter)}
	 *         was not called or did not finish successfully.
	 */
	public List<PromoterScanResult> getResult() {
		// Returns a fresh empty list rather than null, so callers can iterate without a check.
		if (!finishedSuccessfully)
			return new ArrayList<>();
		return results;
	}

}
