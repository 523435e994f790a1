/*
 * Scans a list of Locations for matches to one motif and returns the hits as Locations. run first
 * fixes a score cutoff. In PValue mode it builds a sampled score distribution and converts the
 * motif's suggested cutoff into a score; otherwise the suggested cutoff is used directly. It then
 * splits each Location into chunks, scores the plus-strand sequence of each chunk and collects
 * every hit at or above the cutoff, stopping with an error once the count passes
 * maxNumberLocations. Progress covers 0 to 20 for the cutoff step and 20 to 100 for the scan, and
 * getResult returns the hits only after a successful run.
 */
package cancelable.scripts;

import annotations.enums.MotifScoreType;
import annotations.enums.SequenceDirection;
import annotations.location.Location;
import annotations.location.ValuedLocation;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.MotifSamplerSetup;
import annotations.motifs.ScorableSeq;

import gui.interfaces.ProgressReporter;
import gui.menus.util.compactPlot.PromoterScanResult;
import gui.menus.workers.CancelRequester;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utilities.BinnedWeightedDistribution;

public class LocationsFromMotifScript extends AbstractCancelableScript {
	
	private final List<Location> locationsToScan;
	private final ScorableSeq motif;
	private final MotifLocationScoringSettings motifScoringSettings;
	/**
	 * When true, each Location is widened by about half the motif length before scanning, so a
	 * match whose midpoint lies inside the Location can still be found.
	 */
	private final boolean justMidpointNeedsToBeInLocation;
	/**
	 * Exceeding this count ends the run with an error instead of truncating the hits.
	 */
	private final int maxNumberLocations;
	
	private List<Location> results = null;
	
	public LocationsFromMotifScript(ScorableSeq motif, List<Location> locationsToScan, MotifLocationScoringSettings motifScoringSettings, 
			boolean justMidpointNeedsToBeInLocation, int maxNumberLocations) {
		
		// This script only supports P-Value and MaxScore modes.
		MotifScoreType type = motifScoringSettings.getScoreTypeIfSingle();
		// Checked only when assertions are enabled; in run, any score type other than PValue takes
		// the direct-cutoff path.
		assert(type != null && (type == MotifScoreType.PValue || type == MotifScoreType.MaxScore));
		
		this.motif = motif;
		this.locationsToScan = locationsToScan;
		this.motifScoringSettings = motifScoringSettings;
		this.justMidpointNeedsToBeInLocation = justMidpointNeedsToBeInLocation;
		this.maxNumberLocations = maxNumberLocations;
	}

	@Override
	public synchronized void run(CancelRequester cancelRequester, ProgressReporter progress) {
		if (this.isDone) {
			return;
		}
		
		progress.setProgress("Scanning Locations for motif matches...", 0);
		
		List<PromoterScanResult> results = new ArrayList<PromoterScanResult>();
		
		MotifScoreType scoreType = motifScoringSettings.getScoreTypeIfSingle();
		
		double cutoff;
		
		// The cutoff stage reports within 0 to 20; the scan switches the range to 20 to 100
		// afterwards.
		progress.updateRange(0, 20);
		
		if (scoreType == MotifScoreType.PValue) {
			progress.setIndeterminate(true);
			
			// The sampler receives the progress reporter and cancel requester, so it can report
			// progress and see cancellation while it works.
			MotifSamplerSetup sampler = new MotifSamplerSetup(motifScoringSettings, this.motif, progress, cancelRequester);
			
			try {
				sampler.calculateMarkov();
			} catch (SQLException e1) {
				this.reportAndLogError("Failed to load p-value markov", e1);
				this.isDone = true;
				return;
			}
			
			if (cancelRequester.isCancelRequested()) {
				this.isDone = true;
				return;
			}
		
			Map<ScorableSeq, BinnedWeightedDistribution> motif2dist;
			
			try {
				motif2dist = sampler.loadDistributions();
				
			} catch (Exception e) {
				this.reportAndLogError("Failed to load p-value sampling distribution", e);
				this.isDone = true;
				return;
			} 
			
			if (cancelRequester.isCancelRequested()) {
				this.isDone = true;
				return;
			}
			
			// The suggested cutoff is read as a negative base-10 exponent: 3 becomes 10^-3 =
			// 0.001, which the sampled distribution turns into a score cutoff.
			cutoff = motif2dist.get(this.motif).getValueFromFrequencyEqualOrHigher(Math.pow(10, -1 * this.motif.getSuggestedCutoff()));
			
			progress.setIndeterminate(false);
			
		} else {
			cutoff = this.motif.getSuggestedCutoff();
		}

		// Total bases drive scan progress; a long sum keeps large Location sets from overflowing
		// an int.
		long numBases = 0;
		for (Location loc : this.locationsToScan) {
			numBases += loc.getLength();
		}
		
		progress.setProgress(100);
		progress.updateRange(20, 100);
		double incrementPerBase = 100 / (double) numBases;
		int lastProgressVal = 0;
		long numBasesScanned = 0;
		
		List<Location> matches = new ArrayList<Location>();
		
		for (Location location : this.locationsToScan) {
			
			if (cancelRequester.isCancelRequested()) {
				this.isDone = true;
				return;
			}

			if (justMidpointNeedsToBeInLocation) {
				// For an even motif length such as 6, the left flank grows by 4 and the right by
				// 3; for an odd length such as 7, the single-argument call is given 3.
				if (motif.getLength() % 2 == 0) {
					location = Location.expandFlanks(location, motif.getLength() / 2 + 1, motif.getLength() / 2);
				} else {
					location = Location.expandFlanks(location, motif.getLength() / 2);
				}	
			}
			
			// Chunking bounds how much sequence each scoring call fetches; progress is updated
			// before each chunk.
			List<Location> chunks = Location.splitLocationForScan(location, 500000, this.motif.getLength());
			
			for (Location chunk : chunks) {

				int progressVal = (int) (incrementPerBase * numBasesScanned);
				if (progressVal > lastProgressVal) {
					progress.setProgress(progressVal);
				}
				lastProgressVal = progressVal;
				
				List<ValuedLocation> motifMatches;
				try {
					// Scores the chunk's plus-strand sequence, passing chunk.getMin() as its
					// starting position along with the fixed cutoff.
					motifMatches = this.motif.scoreSequenceReturnHitsAboveOrEqualToCutoff(
							chunk.getSequence(), 
							chunk.getMin(), 
							chunk.attemptToFetchSequence(SequenceDirection.plusStrand), 
							cutoff, 
							true);			
					
				} catch (Exception e) {
					this.reportAndLogError("Error during motif scan!", e);
					this.isDone = true;
					return;
				}
				
				if (cancelRequester.isCancelRequested()) {
					this.isDone = true;
					return;
				}
				
				for (ValuedLocation hit : motifMatches) {
					matches.add(hit);
					
					// The check runs after each add, so exactly maxNumberLocations hits are
					// allowed and the next one ends the run with no results kept.
					if (matches.size() > this.maxNumberLocations) {
						this.errorReport.addErrorMessage("Exceeded maximum number of Motif matches: " 
								+ NumberFormat.getInstance().format(this.maxNumberLocations));
						this.isDone = true;
						return;
					}

				}

				numBasesScanned += chunk.getLength();
			}
		}
		
		// No hits is reported as an error and the run is not marked successful.
		if (matches.isEmpty()) {
			errorReport.addErrorMessage("No Locations contained motif matches exceeding the motif score cutoff(s)");
			this.isDone = true;
			return;
		}
		
		this.results = matches;
		
		progress.setProgress("Scan complete: Found " + NumberFormat.getInstance().format(matches.size()) + " matches", 100);
		this.isDone = true;
		this.finishedSuccessfully = true;
	}
	
	public List<Location> getResult() {
		if (!this.finishedSuccessfully) {
			return new ArrayList<Location>();
		}
		return this.results;
	}
}
