/*
 * Scans a motif across genomic regions on a background worker and collects flank-extended hit
 * locations. Regions come from the location set if one is given, otherwise from the whole
 * sequences of the sequence set. They are merged into ordered single-direction locations and
 * fetched one million bases at a time. Every window is scored on both strands against the LOD
 * cutoff. The largest hit size is kept for getMaxLocationSize, and cancellation makes
 * doInBackground return null.
 */
package gui.menus.util.motifDistanceProfiler;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import io.database.DatabaseFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingWorker;

public class MotifScanTask extends SwingWorker<List<Location>, List<Location>>{
	 
	
	private final SequenceSet sequenceSet;
	private final LocationSet optionalLocationSet;
	private final ScorableSeq motif;
	private final int maxNumHits;
	private final int flankExtensionSize;
	private final double lodCutoff;
	/**
	 * Written on the worker thread and read through the getter from other threads, hence volatile;
	 * stays 0 if no hit is found.
	 */
	private volatile int maxLocationSize = 0;
	
	public MotifScanTask(SequenceSet sequenceSet, LocationSet optionalLocationSet, ScorableSeq motif, int flankExtensionSize, int maxNumHits, double lodCutoff){
	        this.sequenceSet = sequenceSet;
	        this.optionalLocationSet = optionalLocationSet;
	        this.flankExtensionSize = flankExtensionSize;
	        this.motif = motif;
	        this.maxNumHits = maxNumHits;
	        this.lodCutoff = lodCutoff;
	}

	@Override
	protected List<Location> doInBackground() throws Exception {		
		DatabaseFetcher ldf = DatabaseFetcher.getInstance();
		List<Location> locations;
		if (optionalLocationSet != null){
			locations = ldf.locations_GET(optionalLocationSet);
		} else {
			locations = new ArrayList<Location>();
			Set<Sequence> sequences = AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(sequenceSet);
			for (Sequence s : sequences){
				locations.add(s.getAsLocation());
			}
		}
		
		// Merging through NonContinuousLocation gives ordered single-direction locations, so the
		// loop below walks each region once on the plus strand.
		NonContinuousLocation ncl = new NonContinuousLocation(locations);
		locations = ncl.getOrderedUnidirectionalLocations();
		ncl = null;
		
		if (isCancelled()){
			return null;
		}
		
		List<Location> hits = new ArrayList<Location>();
		int motifLength = motif.getLength();
		int numHits = 0;
		for (Location loc : locations){
			int CHUNK_SIZE = 1000000;//loads chromosome in chunks to reduce memory usage
			int currentPosition = loc.getMin();
			boolean done = false;
			while (!done){
				int end = Math.min(currentPosition+CHUNK_SIZE-1, loc.getMax());
				Location subLocation = new Location(currentPosition, end, true, loc.getSequence());
				int[] charToInt = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(subLocation.attemptToFetchSequence(SequenceDirection.plusStrand));
				// Number of window starts in this chunk; zero or negative when the chunk is
				// shorter than the motif, in which case nothing is scored.
				int stopIndex = subLocation.getLength() - motifLength + 1;
				for (int i = 0; i < stopIndex; i++){
					if (isCancelled()){
						return null;
					}
					double score = motif.scoreSequenceWindowBothStrandsReturnHighestScore(charToInt, i);
					if (score >= lodCutoff){
						numHits++;
						int hitStart = subLocation.getMin()+i-flankExtensionSize;
						int hitEnd = subLocation.getMin()+i+motifLength-1+flankExtensionSize;
						// If the extended hit runs past either end of the sequence, the larger
						// overrun is trimmed from both ends so the hit stays centered on the
						// motif: flank 50 and a length-10 motif at 20 give -30..79, correction 31,
						// result 1..48.
						int flankCorrection = 0;
						if (hitStart < 1){
							flankCorrection = 1-hitStart;
						}
						int chromSize = subLocation.getSequence().getLength();
						if (hitEnd > chromSize){
							flankCorrection = Math.max(flankCorrection, hitEnd-chromSize);
						}
						if (flankCorrection>0){
							hitStart = hitStart+flankCorrection;
							hitEnd = hitEnd-flankCorrection;
						}
						int size = hitEnd-hitStart+1;
						if (size>maxLocationSize){
							this.maxLocationSize = size;
						}
						hits.add(new Location(hitStart,hitEnd,true,subLocation.getSequence()));
						if (numHits>maxNumHits){
							return hits;
						}
					}
				}
				if (end == loc.getMax()){
					done = true;
				} else {
					// The last window of this chunk starts at end-m+1, so the next chunk begins at
					// end-m+2: with m=10 and end 1,000,000 it starts at 999,992, and each window
					// is scored exactly once.
					currentPosition = end-motif.getLength()+2;//off by one correction included to make sure no hits are missed
				}
			}
		}
		
		return hits;
	}
	
	public int getMaxLocationSize(){
		return this.maxLocationSize;
	}

}
