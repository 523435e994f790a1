/*
 * Scores each location of the given location sets against copies of the motifs in a background
 * SwingWorker; a null set entry means each whole sequence of the sequence set is scored instead.
 * The single score type from the scoring settings picks the measure: best window over both
 * strands, its p-value, a cumulative sum, or a W score. When p-values are enabled, it first builds
 * a Markov background model and then an importance-sampled score distribution per motif. Locations
 * are then scanned in overlapping chunks, with status text sent as property-change events and
 * progress through setProgress. Scores land in a non-iterator MotifLocScoreResults keyed by set,
 * and cancellation or a database error returns null.
 */
package gui.menus.util.motifPlotter;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.MotifScoreType;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.motifs.CompoundImportanceSampler;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.MotifUtilities;
import annotations.motifs.MotifWScorer;
import annotations.motifs.ScorableSeq;

import gui.menus.workers.CancelRequester;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import utilities.AbstractBinnedDistribution;
import utilities.BinnedWeightedDistribution;
import utilities.motiffinding.MotifFinderTask;
import utilities.sequence.MarkovChain;

public class MotifLocScoreTask extends SwingWorker<MotifLocScoreResults, Void> implements CancelRequester{

	private final List<LocationSet> locationSets;
	private final ScorableSeq[] motifs;
	private final SequenceSet seqSet;
	private final MotifLocationScoringSettings scoreSettings;
	
	public MotifLocScoreTask(SequenceSet seqSet, List<LocationSet> locSets, List<ScorableSeq> motifs,
			MotifLocationScoringSettings scoreSettings) {
		this.locationSets = locSets;
		this.motifs = motifs.toArray(new ScorableSeq[motifs.size()]);
		this.seqSet = seqSet;
		this.scoreSettings = scoreSettings;
	}
	
	@Override
	protected MotifLocScoreResults doInBackground() throws Exception {
		// One score type drives the whole scan: later branches test for MaxScore, PValue and
		// Cumulative, and any other value takes the W score path.
		MotifScoreType scoreType =this.scoreSettings.getScoreTypeIfSingle(); 
		ScorableSeq[] motifCopies = new ScorableSeq[motifs.length];
		for (int i = 0; i < motifs.length; i++) motifCopies[i] = motifs[i].getCopy();
		
		double[] acgt = scoreSettings.getBackgroundFrequencies();
		
		MotifUtilities.applyBGFreqsAndUpdateLODwhereAppropriate(acgt, motifCopies, false);

		MotifLocScoreResults results = new MotifLocScoreResults(motifCopies, false);

		
		//Build a Markov model if needed
		MarkovChain markov = null;
		// Filled only when p-values are requested; PValue scoring later reads each motif copy's
		// distribution from here.
		Map<ScorableSeq, AbstractBinnedDistribution> motif2distribution = new HashMap<>();
		if (this.scoreSettings.isDoPValue()) {
			int order = this.scoreSettings.getMarkovOrder();
			// Order 0 needs no training data, so the chain is built straight from the background
			// frequencies.
			if (order==0) {
				markov = new MarkovChain(this.scoreSettings.getBackgroundFrequencies());
			} else {
				// The old value is an empty string, so it always differs from the message and
				// listeners receive every status report.
				firePropertyChange(MotifFinderTask.STATUS_REPORT,
						"",
						"Building Markov model...");
				Annotated anno = this.scoreSettings.getBgSource();
				List<Location> bgLocs;
				if (anno instanceof LocationSet) bgLocs = this.getLocations((LocationSet) anno);
				else bgLocs = this.getLocations((SequenceSet) anno);

				
				markov = new MarkovChain(order, false);
				
				
				//Prevent overlap
				List<Location> nonOverlapping = new NonContinuousLocation(bgLocs).getOrderedUnidirectionalLocations();
				bgLocs = null;
				
				for (Location loc : nonOverlapping) {
					// Sequence is read piece by piece from splitLocationForScan, and the chain
					// skips non-ACGT characters while counting.
					List<Location> subLocations = Location.splitLocationForScan(loc, 1000000, order+1);
					for (Location subloc : subLocations) {
						if (isCancelled()) return null;
						markov.addStringSkipNonACGT(subloc.attemptToFetchSequence(SequenceDirection.plusStrand));
					}
				}
			}
			
			for (ScorableSeq motif : motifCopies) {
				
				firePropertyChange(MotifFinderTask.STATUS_REPORT,
						"",
						"Loading score distribution for p-value calculation...");
				
				BinnedWeightedDistribution weightDistribution = new BinnedWeightedDistribution(5000, -25, motif.getMaxPossibleScore());
				CompoundImportanceSampler sampler = new CompoundImportanceSampler(motif,markov, 8,
						weightDistribution,2000, false);
				// Passing this as the CancelRequester lets the sampler poll isCancelRequested
				// while it samples.
				sampler.loadDistribution(this);
				if (this.isCancelRequested()) return null;
				
				//finalize the weight distribution
				weightDistribution.finalize();
				// The distribution is finalized before it is stored and queried for p-values.
				motif2distribution.put(motif, weightDistribution);
				
			}
			
		}
		
		
		long ttlLocsToScan = 0;
		for (LocationSet ls : locationSets) {
			if (ls != null) ttlLocsToScan += DatabaseFetcher.getInstance()
					.locationSet_LOCATION_COUNT(ls);
			else ttlLocsToScan += AnnoIndex.getInstance()
					.sequences_GET_BY_SEQUENCESET(seqSet).size();
		}
		
		// Equal progress share per location-motif pair, e.g. 200 locations and 4 motifs give 0.125
		// each.
		double progressIncrement = 100d / (ttlLocsToScan*motifs.length);
		double progress = 0;
		int lastProgressInt = 0;
		
		int locCount = 0;
		for (LocationSet ls : locationSets) {

			if (ls!=null) {
				firePropertyChange(MotifFinderTask.STATUS_REPORT,
					"",
					"Fetching Locations from Location Set: "+ls.getName()+"...");
			} else {
				firePropertyChange(MotifFinderTask.STATUS_REPORT,
						"",
						"Fetching Locations from SequenceSet Set: "+seqSet.getName()+"...");
					
			}
			
			List<Location> locs;

			try {
				// Null entries are scored over whole sequences, fetched as locations from the
				// sequence set.
				locs = (ls == null ? getLocations(seqSet) :
					getLocations(ls));

			} catch (SQLException e) {
				locs = new ArrayList<Location>();
				Logger.getLogger("log").log(Level.SEVERE, "Failed to get locations " +
						"for motif roc", e);
				e.printStackTrace();
				return null;
			}
			
			//max score is created from both strands
			double[][] motifIndexThenScores = new double[motifs.length][locs.size()];
			int locIndex = -1;
			
			if (ls!=null) {
				firePropertyChange(MotifFinderTask.STATUS_REPORT,
					"",
					"Scoring "+NumberFormat.getInstance().format(locs.size())+
					" Locations from Location Set: "+ls.getName()+"...");
			} else firePropertyChange(MotifFinderTask.STATUS_REPORT,
						"",
						"Scoring "+NumberFormat.getInstance().format(locs.size())+
						" Sequences from Sequence Set: "+seqSet.getName()+"...");
			
			for (Location loc : locs) {
				locIndex++;
				// Cancellation is checked per location, motif and chunk, and per window in the
				// best-score path, so a cancel stops the scan promptly.
				if (this.isCancelRequested()) return null;
				int motifIndex = -1;
				for (ScorableSeq motif : motifCopies) {
					motifIndex++;
					if (this.isCancelRequested()) return null;

					double bestScore = Double.NEGATIVE_INFINITY;

					//Have to split the location up into chunks here
					int CHUNK_SIZE = scoreType == MotifScoreType.WScore ? 10000 : 1000000;

					// Chunks are 10,000 bases for W scores and 1,000,000 otherwise, and each new
					// chunk starts motif length minus one bases before the previous end. With a
					// motif of length 10, a chunk ending at 1,000,000 is followed by one starting
					// at 999,992, so no window is scored twice.
					int currentPosition =loc.getMin();
					boolean done = false;
					int chunkNum = 0;
					double cumulativeScore = 0;

					score_a_single_location:
					while (!done) {
						if (this.isCancelRequested()) return null;
						chunkNum++;
						int end = Math.min(currentPosition+CHUNK_SIZE -1 ,loc.getMax());
						Location subLocation = new Location(currentPosition,end,true,loc.getSequence());
						int[] charToInt = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(subLocation.attemptToFetchSequence(SequenceDirection.plusStrand));
						// A chunk shorter than the motif has no full window, so the scan stops; on
						// a first chunk the best score stays negative infinity and the sum stays
						// 0.
						if (charToInt.length < motif.getLength()) {
							done=true;
							continue score_a_single_location;
						}

						// PValue uses the same best window score and turns it into a p-value only
						// after the whole location is scanned.
						if (scoreType ==  MotifScoreType.MaxScore || scoreType ==  MotifScoreType.PValue) {
							int stopIndex = charToInt.length - motif.getLength() + 1;
							for (int i = 0; i < stopIndex; i++) {
								if (this.isCancelRequested()) return null;
								try {
									double score = motif.scoreSequenceWindowBothStrandsReturnHighestScore(charToInt, i);
									if (score > bestScore) bestScore = score;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						else if (scoreType ==  MotifScoreType.Cumulative){
							cumulativeScore += motif.scoreSequenceGetCumulativeCheckBothStrands(charToInt);
						} else { 
							//wscore
							double[][] fm = motif.getFrequencyMatrix();
							// A W score is computed per chunk from the frequency matrix, the
							// background frequencies and the reciprocal of the full location
							// length, and the chunk values are summed.
							MotifWScorer scorer = new MotifWScorer(fm,charToInt,0,acgt, 1.0/loc.getLength(), true);
							cumulativeScore += scorer.getWScore();
							
						}

						if (end == loc.getMax()) done = true;
						else {
							currentPosition = end-motif.getLength() +2;
						}

					}

					//update progress bar 
					locCount++;
					progress+=progressIncrement;
					int progInt = (int) Math.round(progress);
					if (progInt != lastProgressInt) {
						lastProgressInt = progInt;
						// Capped at 99 so only the final setProgress(100) signals completion.
						setProgress(Math.min(99, progInt));
					}

					if (scoreType == MotifScoreType.MaxScore) {
						motifIndexThenScores[motifIndex][locIndex] = bestScore;
					} else if (scoreType ==  MotifScoreType.PValue) {
						// p is the frequency of the motif's sampled distribution at or above the
						// best score.
						double p = motif2distribution.get(motif).getFrequencyOfEqualOrHigher(bestScore);
						//score not reached in the distribution; use the lowest non-zero frequency
						if (p <= 0) p = motif2distribution.get(motif).getLowestNonZeroFrequencyEqualOrHigher();
						
						// With length correction, p is multiplied by twice the location length and
						// capped at 1; for example, p = 1e-6 on a 1,000-base location becomes
						// 0.002, stored below as about 2.70.
						if (this.scoreSettings.isApplyLengthCorrection()) p = Math.min(1, p*(loc.getLength()*2));
						
						// Stored as -log10(p), so smaller p-values give larger scores.
						motifIndexThenScores[motifIndex][locIndex] = -Math.log10(p);
					}
					else motifIndexThenScores[motifIndex][locIndex] = cumulativeScore;
				}
			}
			
			// Results are keyed by the location set, or by the sequence set when the entry is
			// null.
			Annotated anno = (Annotated) (ls == null? seqSet : ls);
			for (int i = 0; i < motifCopies.length; i++) {
				results.addResult(anno,motifCopies[i],motifIndexThenScores[i]);
			}
		}
		
		this.setProgress(100);
		return results;

	}

	@Override 
	public void process(List<Void> scans) {
	}
	
	private List<Location> getLocations(LocationSet locationSet) throws SQLException {
		return DatabaseFetcher.getInstance().locations_GET(locationSet);
	}
	
	private List<Location> getLocations(SequenceSet sequenceSet) throws SQLException{
		return AnnoIndex.getInstance().sequences_GET_AS_LOCATIONS(sequenceSet);
	}

	/**
	 * Lets code that takes a CancelRequester, such as the importance sampler, see this worker's
	 * cancellation.
	 */
	@Override
	public boolean isCancelRequested() {
		return this.isCancelled();
	}
	
}
