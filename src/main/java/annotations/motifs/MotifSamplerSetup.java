/*
 * Prepares what p-value scoring of motifs needs: a Markov background model and, for each motif, a
 * binned score distribution loaded by a sampler that is given that model. calculateMarkov or
 * setMarkov must run before loadDistributions, because each sampler is built with the stored
 * chain. Both steps report progress to the optional dialog when one is given. Both stop early and
 * return null when the optional cancel requester asks them to.
 */
package annotations.motifs;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import gui.interfaces.ProgressReporter;
import gui.menus.workers.CancelRequester;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import utilities.BinnedWeightedDistribution;
import utilities.sequence.MarkovChain;

public class MotifSamplerSetup {
	private final MotifLocationScoringSettings scoreSettings;
	private final ProgressReporter optionalDialog;
	private final CancelRequester optionalCancelRequester;
	private final Collection<ScorableSeq> motifs;

	private MarkovChain markov;
	private Map<ScorableSeq, BinnedWeightedDistribution> weightDistribution;

	public MotifSamplerSetup(MotifLocationScoringSettings scoreSettings, ScorableSeq motif, ProgressReporter optionalDialog, CancelRequester optionalCancelRequester) {
		this.scoreSettings = scoreSettings;
		this.optionalDialog = optionalDialog;
		this.optionalCancelRequester = optionalCancelRequester;
		// A single motif is put in a new set so both constructors give loadDistributions the same
		// kind of collection.
		this.motifs = new HashSet<ScorableSeq>();
		motifs.add(motif);
	}
	
	public MotifSamplerSetup(MotifLocationScoringSettings scoreSettings, Collection<ScorableSeq> motifs, ProgressReporter optionalDialog, CancelRequester optionalCancelRequester) {
		this.scoreSettings = scoreSettings;
		this.optionalDialog = optionalDialog;
		this.optionalCancelRequester = optionalCancelRequester;
		// The given collection is stored by reference, not copied.
		this.motifs = motifs;
	}
	
	public MarkovChain calculateMarkov() throws SQLException {
		int order = scoreSettings.getMarkovOrder();
		// Order zero needs no sequence scan: the chain is built directly from the background
		// frequencies, which may be the global override or the uniform fallback.
		if (order == 0)
			markov = new MarkovChain(scoreSettings.getBackgroundFrequencies());
		else {
			// Create Markov background model for background frequencies.
			if (optionalDialog != null)
				optionalDialog.setProgress("--> Building Markov model...");
	
			Annotated anno = scoreSettings.getBgSource();
			List<Location> bgLocs;
			// A location-set background is read from the database; any other background source is
			// cast to a sequence set and read from the index.
			if (anno instanceof LocationSet)
				bgLocs = DatabaseFetcher.getInstance().locations_GET((LocationSet) anno);
			else
				bgLocs = AnnoIndex.getInstance().sequences_GET_AS_LOCATIONS((SequenceSet) anno);
	
			markov = new MarkovChain(order, false);
			List<Location> nonOverlapping = new NonContinuousLocation(bgLocs).getOrderedUnidirectionalLocations();
			// Dropping the reference lets the raw location list be garbage-collected during the
			// long scan that follows.
			bgLocs = null;
			for (Location loc : nonOverlapping) {
				// Sequence is fetched one sub-location at a time rather than one region at a time,
				// using a size of 1,000,000 and a window of order + 1, one context plus its next
				// base.
				List<Location> subLocations = Location.splitLocationForScan(loc, 1000000, order + 1);
				for (Location subloc : subLocations) {
					// Cancellation is checked before each fetch; returning null leaves the partly
					// trained chain in the field.
					if (optionalCancelRequester != null && optionalCancelRequester.isCancelRequested())
						return null;
					// Only the plus strand of each sub-location is added to the chain.
					markov.addStringSkipNonACGT(subloc.attemptToFetchSequence(SequenceDirection.plusStrand));
				}
			}
		}
		return markov;
	}
	
	public void setMarkov(MarkovChain markov) {
		this.markov = markov;
	}
	
	public Map<ScorableSeq, BinnedWeightedDistribution> loadDistributions() throws Exception {
		// Each call starts a fresh map, replacing any earlier one.
		weightDistribution = new HashMap<ScorableSeq, BinnedWeightedDistribution>();
		
		for (ScorableSeq motif : motifs) {
			if (optionalCancelRequester != null && optionalCancelRequester.isCancelRequested())
				return null;
			
			if (optionalDialog != null)
				optionalDialog.setProgress("--> Loading '" + motif.getName() + "' score distribution for p-value calculation...");
	
			// The distribution for this motif spans -25.0 up to the motif's maximum possible
			// score, with 5000 as its bin count.
			weightDistribution.put(motif, new BinnedWeightedDistribution(5000, -25.0, motif.getMaxPossibleScore()));
			// The sampler receives this motif's distribution object from the map along with the
			// stored chain; the map returned below holds those same objects.
			CompoundImportanceSampler sampler = new CompoundImportanceSampler(motif, markov, 8, weightDistribution.get(motif), 2000, false);
			sampler.loadDistribution(optionalCancelRequester);
		}
		
		return weightDistribution;
	}
}
