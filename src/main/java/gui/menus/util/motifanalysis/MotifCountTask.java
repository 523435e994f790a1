/*
 * Runs a motif scan on a SwingWorker background thread and sends per-motif progress snapshots to
 * result rows on the event thread. The constructor pairs each motif with a data row by list
 * position, keyed on the motif annotation's unique ID. doInBackground loads the locations (whole
 * sequences when no Location Set is given), optionally merges overlaps, and then scans each
 * location for each motif in chunks. It records scores at or above the motif's cutoff and, when
 * alignment data loads, a combined aligned score. Progress trackers publish copies at intervals,
 * and process routes each copy to its row.
 */
package gui.menus.util.motifanalysis;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.align.AlignmentManager;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import gui.menus.components.alignment.AlignmentConstraintSettings;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingWorker;

/**Worker that scores motifs across a set of locations and publishes the progress.*/
public class MotifCountTask extends SwingWorker<Boolean, MotifAnalysisScanProgress> {
		
	private final SequenceSet sequenceSet;
	/**
	 * Null means every sequence of sequenceSet is scanned end to end.
	 */
	private final LocationSet locationSet;
	private final boolean takeUnionOfLocations;
	/**
	 * Null turns the alignment constraint off.
	 */
	private final AlignmentConstraintSettings optionalAlignSettings;
	
	private final List<ScorableSeq> motifs;
	private final int numBins;
	private final double percentIncrement;
	/**
	 * Keyed by the annotation unique ID; two motifs with the same ID would leave only the later
	 * row in the map.
	 */
	private final Map<Integer, MotifAnalyzerPanel.DataRow> motifID2dataRow;
	

	public MotifCountTask(SequenceSet sequenceSet, LocationSet locationSet, boolean takeUnionOfLocations, AlignmentConstraintSettings optionalAlignSettings,
			List<ScorableSeq> motifCopies, List<MotifAnalyzerPanel.DataRow> dataRows, int numBins, double percentIncrement) {
		super();
		this.sequenceSet = sequenceSet;
		this.locationSet = locationSet;
		this.takeUnionOfLocations = takeUnionOfLocations;
		this.optionalAlignSettings = optionalAlignSettings;
		this.motifs = motifCopies;
		this.numBins = numBins;
		this.percentIncrement = percentIncrement;
		motifID2dataRow = new HashMap<Integer, MotifAnalyzerPanel.DataRow>();
		// Rows are matched to motifs by position, so both lists must have the same length.
		if (motifCopies.size() != dataRows.size()) throw new IllegalArgumentException("Programmer Error!");
		int index = 0;
		for (ScorableSeq motif: motifCopies){
			// Each motif needs an annotation with a real ID, because the ID keys both this map and
			// the published progress.
			if (motif.getOptionalAnnotation() == null || motif.getOptionalAnnotation().getUNIQUE_ID() == -1){
				throw new IllegalArgumentException("Programmer Error!");
			}
			motifID2dataRow.put(motif.getOptionalAnnotation().getUNIQUE_ID(), dataRows.get(index++));
		}
	}
	
	//Background thread
	@Override
	protected Boolean doInBackground() throws Exception {		
		boolean alignConstrain = optionalAlignSettings != null;
		AlignmentManager optionalAlignManager = null;
		if (alignConstrain){
			// If the alignment locations cannot be loaded, the manager stays null and the scan
			// runs with no alignment scoring.
			try {
				List<Location> alignLocs = DatabaseFetcher.getInstance().locations_GET(optionalAlignSettings.getAlignSet());
				optionalAlignManager = new AlignmentManager(optionalAlignSettings.getAlignSet(), alignLocs);	
			} catch (SQLException e) {
				e.printStackTrace();
				alignConstrain = false;
			}
		}
		
		List<Location> locs;
		try{
			// Without a Location Set, each sequence becomes one location from base 1 to its
			// length.
			if (locationSet != null) locs = DatabaseFetcher.getInstance().locations_GET(locationSet);
			else{
				locs = new ArrayList<Location>();
				for (Sequence sequence : AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(sequenceSet)){
					locs.add(new Location(1,  sequence.getLength(), true, sequence));
				}
			}
		}catch (SQLException e){
			// A database failure leaves nothing to scan, so the task returns false.
			locs = new ArrayList<Location>();
			e.printStackTrace();
			// Returning here skips every later step, so no progress is published.
			return false;
		}	
		// Merging overlaps means a base covered by several locations is scanned once.
		if (takeUnionOfLocations){
			NonContinuousLocation ncl = new NonContinuousLocation(locs);
			locs = ncl.getOrderedUnidirectionalLocations();
		}
		
		//Calculate number of bases to be scanned
		long ttlNumBases = 0;
		// This total is given to every progress tracker, since each motif scans the same bases.
		for (Location loc : locs) ttlNumBases += loc.getLength();
		
		//Initialize progress trackers
		Map<ScorableSeq,  MotifAnalysisScanProgress> motif2progress = 
				new HashMap<ScorableSeq,  MotifAnalysisScanProgress>();
		for (ScorableSeq motif: motifs){
			MotifAnalysisScanProgress sp = new  MotifAnalysisScanProgress(motif.getOptionalAnnotation().getUNIQUE_ID(),
					numBins, motif.getMaxPossibleScore(),
					percentIncrement, ttlNumBases);
			if (isCancelled() ) return false;
			// An initial snapshot is published for each motif so every row shows its starting
			// state before scanning begins.
			publish(sp.publishCopy());
			motif2progress.put(motif, sp);
		}
		
		//Perform calculations
		for (Location loc : locs) {
			if (isCancelled() ) return false;
			for (ScorableSeq motif: motifs){
								
				if (isCancelled() ) return false;
											
				 MotifAnalysisScanProgress sp = motif2progress.get(motif);
			
				// Chunks cap each sequence fetch at 10,000,000 bases; the end is inclusive, so a
				// location from 1 to 25,000,000 gives chunks 1 to 10,000,000, then later ones.
				final int CHUNK_SIZE = 10000000;					
				int currentPosition = loc.getMin();						
				boolean done = false;
				int chunkNum = 0;
				/* Scan the location in chunks; consecutive chunks overlap by motif length - 1 bases */
				while (!done){
					if (isCancelled() ) return false;

					chunkNum++;
					
					int end = Math.min(currentPosition + CHUNK_SIZE-1, loc.getMax());
					Location subLocation = new Location(currentPosition, end, true, loc.getSequence());
					
					int[] charToInt= MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(subLocation.attemptToFetchSequence(SequenceDirection.plusStrand));
					// A chunk shorter than the motif has no windows; its bases are recorded with
					// zero sites and scanning of this location stops.
					if (charToInt.length < motif.getLength()){
						done = true;
						sp.updateNumSitesChecked(0, subLocation.getLength(), 0);
						if (sp.isPublishInterval()) publish(sp.publishCopy());
						continue;
					}
					// This is the window count. For example, a 10-base chunk and a 4-base motif
					// give 7 windows, at i = 0 to 6.
					final int stopIndex = charToInt.length - motif.getLength() +1;
					for (int i=0; i< stopIndex; i++){
						if (isCancelled() ) return false;
						try {
							// The window scores on both strands, and the higher value is kept.
							double score = motif.scoreSequenceWindowBothStrandsReturnHighestScore(charToInt, i);
							if (score >= motif.getSuggestedCutoff() ){
								sp.addScore(score);
								
								/*If align constraint is enabled and we're above the pwm score threshold, look at optional alignment one and call
								 * an addScoreAlign(), if appropriate*/
								if (optionalAlignManager != null){						
									// The window's genomic start is the chunk start plus its
									// offset.
									int startCoordinate = subLocation.getMin() + i;
									String[] seqs = optionalAlignManager.getSequencesIfAvailable(
											new Location (startCoordinate, startCoordinate + motif.getLength()-1, true, subLocation.getSequence()));
									if (seqs != null){
										String[] cleanSeqs = AlignmentManager.removeRefGapsAndNullNonAlignedSeqs(seqs);
										int[] validIndices = optionalAlignSettings.getIndices();
										int validSequences = 0;
										for (int x=0; x<validIndices.length; x++){
											if (cleanSeqs[validIndices[x]]!=null)	validSequences++;
										}

										// At least N usable aligned sequences are needed before
										// any of them is scored.
										if (validSequences >= optionalAlignSettings.getNumRequiredToPass()){
											List<Double> validScores = new ArrayList<Double>();
											for (int x=0; x<validIndices.length; x++){
												if (cleanSeqs[validIndices[x]]!=null){
													double alignScore = motif.scoreSequenceGetMaxCheckBothStrands(cleanSeqs[validIndices[x]]);
													if (alignScore >= motif.getSuggestedCutoff()) validScores.add(alignScore);
												} 
											}
											
											/*Take the Nth highest aligned score, N being the number required to pass.*/
											if (validScores.size() >= optionalAlignSettings.getNumRequiredToPass()){
												Collections.sort(validScores);
												double lodVal = validScores.get(validScores.size() - optionalAlignSettings.getNumRequiredToPass());
												sp.addScoreAlign(Math.min(score, lodVal));
											}
										}
									}
								}
							}
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
					// The next chunk starts motif length minus 1 bases before the previous end.
					// With a motif of 8 and an end of 10,000,000 it starts at 9,999,994, so each
					// window is scanned once.
					if (end==loc.getMax()) done = true;
					else currentPosition = end - motif.getLength() + 2; //+2 to account for inclusive counting
					
					// Only the final chunk of a location counts it as finished. Later chunks
					// subtract their overlap, so each base is counted once.
					int locCount = done ? 1 : 0; int basesScanned = subLocation.getLength();
					if (chunkNum > 1) basesScanned = basesScanned - (motif.getLength() -1);
					sp.updateNumSitesChecked(/*+1 accounts for inclusive counting*/ subLocation.getLength() - motif.getLength() +1, basesScanned, locCount);
					if (sp.isPublishInterval()) publish(sp.publishCopy());
				}
			}
		}
		return true;
	}
	
	@Override
	public void process(List<MotifAnalysisScanProgress> scans){
		//Push each progress update to its motif's data row
		for (MotifAnalysisScanProgress sp: scans){
			// Each snapshot goes to the row registered for its motif ID.
			motifID2dataRow.get(sp.getMotifID()).updateContents(sp);
		}
	}
	
	public LocationSet getLocationSet(){
		return locationSet;
	}
}
