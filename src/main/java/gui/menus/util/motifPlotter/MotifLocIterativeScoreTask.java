/*
 * Scores each location of one or more location sets against copies of the given motifs in a
 * background SwingWorker; a null set entry means every whole sequence of the sequence set is
 * scored instead. doInBackground first applies the preferred background frequencies to the motif
 * copies. It then walks each set: fetch its locations, drop those shorter than the iterator
 * settings' base width, and scan each location in overlapping chunks. Each scan yields either the
 * best single-window score over both strands or a summed cumulative score. Scores go into a
 * non-iterator-style MotifLocScoreResults keyed by set, and cancellation or a database error
 * returns null.
 */
package gui.menus.util.motifPlotter;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;
import annotations.location.Location;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import settings.GlobalSettings;

public class MotifLocIterativeScoreTask extends SwingWorker<MotifLocScoreResults, Void>{

	private final List<LocationSet> locationSets;
	private final ScorableSeq[] motifs;
	private final SequenceSet seqSet;
	private final boolean doCumulativeScoring;
	private final PlotIteratorSettings iteratorSettings;
	
	public MotifLocIterativeScoreTask(SequenceSet seqSet, List<LocationSet> locSets, List<ScorableSeq> motifs,
			PlotIteratorSettings iteratorSettings, boolean doCumulativeScoring) {
		this.locationSets = locSets;
		// toArray builds a new array here, so later changes to the caller's list do not change
		// which motifs are scored.
		this.motifs = motifs.toArray(new ScorableSeq[motifs.size()]);
		this.seqSet = seqSet;
		this.doCumulativeScoring = doCumulativeScoring;
		this.iteratorSettings = iteratorSettings;
	}
	
	@Override
	protected MotifLocScoreResults doInBackground() throws Exception {
		double[] acgt = GlobalSettings.getInstance().getPreferredBGFrequencies(seqSet);
		ScorableSeq[] motifCopies = new ScorableSeq[motifs.length];
		// Background frequencies are applied to the getCopy results, not to the motifs held in the
		// field.
		for (int i = 0; i < motifs.length; i++) motifCopies[i] = motifs[i].getCopy();
		MotifUtilities.applyBGFreqsAndUpdateLODwhereAppropriate(acgt, motifCopies, false);
		
		MotifLocScoreResults results = new MotifLocScoreResults(motifCopies, false);
		
		// Counts work units for the progress bar: a location set adds its stored location count,
		// and a null entry adds the number of sequences in the sequence set, one per
		// whole-sequence location.
		long ttlLocsToScan = 0;
		for (LocationSet ls : locationSets) {
			if (ls != null) ttlLocsToScan += DatabaseFetcher.getInstance()
					.locationSet_LOCATION_COUNT(ls);
			else ttlLocsToScan += AnnoIndex.getInstance()
					.sequences_GET_BY_SEQUENCESET(seqSet).size();
		}
		
		// Each location-motif pair advances progress by an equal share; for example, 50 locations
		// and 2 motifs give 100 / 100 = 1.0 per pair.
		double progressIncrement = 100d / (ttlLocsToScan*motifs.length);
		double progress = 0;
		int lastProgressInt = 0;
		
		Map<LocationSet, Map<ScorableSeq, double[][]>> ls2motif2data = new HashMap<>();
		
		int locCount = 0;
		for (LocationSet ls : locationSets) {

			List<Location> locs;

			try {
				locs = (ls == null ? getLocations(seqSet) :
					getLocations(ls));

			} catch (SQLException e) {
				locs = new ArrayList<Location>();
				Logger.getLogger("log").log(Level.SEVERE, "Failed to get locations " +
						"for motif roc", e);
				e.printStackTrace();
				// A failed fetch abandons the whole task and returns null rather than partial
				// results.
				return null;
			}
			
			//Remove any location shorter than the base width
			Iterator<Location> iter = locs.iterator();
			while (iter.hasNext()) if (iter.next().getLength() < this.iteratorSettings.getBaseWidth()) iter.remove();
			

			ls2motif2data.put(ls, new HashMap<>());
			for (ScorableSeq motif : motifCopies) ls2motif2data.get(ls).put(motif, new double[locs.size()][4]);
			
			//max score is created from both strands
			double[][] motifIndexThenScores = new double[motifs.length][locs.size()];
			// Both indices start at -1 and are incremented at the top of their loops, so they
			// match positions in locs and motifCopies.
			int locIndex = -1;
			for (Location loc : locs) {
				locIndex++;
				if (this.isCancelled()) return null;
				int motifIndex = -1;

				for (ScorableSeq motif : motifCopies) {
					motifIndex++;
					if (this.isCancelled()) return null;

					double bestScore = Double.NEGATIVE_INFINITY;

					//Have to split the location up into chunks here
					int CHUNK_SIZE = 10000000;

					// Each location is read in chunks of at most 10,000,000 bases, and each new
					// chunk starts motif length minus one bases before the previous end. With a
					// motif of length 8, a chunk ending at 10,000,000 is followed by one starting
					// at 9,999,994, so each window start is scored once.
					int currentPosition =loc.getMin();
					boolean done = false;
					int chunkNum = 0;
					double cumulativeScore = 0;
					score_a_single_location:
					while (!done) {
						if (this.isCancelled()) return null;
						chunkNum++;
						int end = Math.min(currentPosition+CHUNK_SIZE -1 ,loc.getMax());
						Location subLocation = new Location(currentPosition,end,true,loc.getSequence());
						int[] charToInt = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(subLocation.attemptToFetchSequence(SequenceDirection.plusStrand));
						// A chunk shorter than the motif has no full window, so the scan stops; on
						// a first chunk the location keeps negative infinity as its best score, or
						// 0 when cumulative.
						if (charToInt.length < motif.getLength()) {
							done=true;
							continue score_a_single_location;
						}

						if (!this.doCumulativeScoring) {
							int stopIndex = charToInt.length - motif.getLength() + 1;
							for (int i = 0; i < stopIndex; i++) {
								if (this.isCancelled()) return null;
								try {
									// An exception from one window is printed and that window is
									// skipped, so the rest of the location is still scored.
									double score = motif.scoreSequenceWindowBothStrandsReturnHighestScore(charToInt, i);
									if (score > bestScore) bestScore = score;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						} else {
							cumulativeScore += motif.scoreSequenceGetCumulativeCheckBothStrands(charToInt);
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
						// Progress is capped at 99, so only the final setProgress(100) after all
						// sets reports completion.
						setProgress(Math.min(99, progInt));
					}

					if (!this.doCumulativeScoring) motifIndexThenScores[motifIndex][locIndex] = bestScore;
					else motifIndexThenScores[motifIndex][locIndex] = cumulativeScore;
				}
			}

			// Results are keyed by the location set, or by the sequence set itself when the entry
			// is null.
			Annotated anno = (Annotated) (ls == null? seqSet : ls);
			for (int i = 0; i < motifCopies.length; i++) {
				results.addResult(anno,motifCopies[i],motifIndexThenScores[i]);
			}
		}

		this.setProgress(100);
		return results;

	}

	/**
	 * Nothing is published during the run, so process has nothing to do.
	 */
	@Override 
	public void process(List<Void> scans) {
	}
	
	private List<Location> getLocations(LocationSet locationSet) throws SQLException {
		return DatabaseFetcher.getInstance().locations_GET(locationSet);
	}
	
	private List<Location> getLocations(SequenceSet sequenceSet) throws SQLException{
		List<Location> locs = new ArrayList<Location>();
		for (Sequence ca : AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(sequenceSet)) {
			// Each sequence becomes one location covering positions 1 to its full length.
			locs.add(new Location(ca.getUNIQUE_ID(),1, ca.getLength(),true,ca));
		}
		return locs;
	}
	
}
