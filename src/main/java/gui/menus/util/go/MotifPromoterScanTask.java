/*
 * Scans each gene's promoter location with a scorable motif on a background thread and records the
 * best window score per gene, taking both strands into account. Each promoter is read in chunks of
 * up to a million bases that overlap by motif length minus one, so no window is lost at a chunk
 * edge. Depending on scoreAndReturnAll, the result is every scored gene or only those meeting the
 * optional cutoff. The pass count and the full list are kept for the getters, which return them
 * only once the task is done.
 */
package gui.menus.util.go;

import annotations.enums.SequenceDirection;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.ScoredGeneAnno;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingWorker;

public class MotifPromoterScanTask extends SwingWorker<List<ScoredGeneAnno>, Object> {
	
	private final boolean scoreAndReturnAll;
	private final ScorableSeq motif;
	private final Double optionalScoreCutoff;
	private final Map<GeneAnno, Location> gene2prom;
	private int numPassing = 0;
	private List<ScoredGeneAnno> allScoredGenes = null;
	
	public MotifPromoterScanTask(ScorableSeq motif, Map<GeneAnno, Location> gene2prom, boolean scoreAndReturnAll, Double optionalScoreCutoff) {
		
		this.motif = motif;
		this.gene2prom = gene2prom;
		this.optionalScoreCutoff = optionalScoreCutoff;
		this.scoreAndReturnAll = scoreAndReturnAll;
		
	}
	
	@Override
	protected List<ScoredGeneAnno> doInBackground() throws Exception {
		
		List<ScoredGeneAnno> passingGenes = new ArrayList<ScoredGeneAnno>();
		
		List<ScoredGeneAnno> allGenesScored = new ArrayList<ScoredGeneAnno>();
		
		double progressIncrement = 100d / gene2prom.keySet().size();
		double progress = 0;
		int lastProgressInt = 0;
		
		int motifLength = motif.getLength();
		
		for(Map.Entry<GeneAnno, Location> entry : gene2prom.entrySet()) {
			
			GeneAnno gene  = entry.getKey();
			
			Location loc = entry.getValue();
			
			// Stays negative infinity when a promoter is shorter than the motif, since no window
			// then fits.
			double bestScore = Double.NEGATIVE_INFINITY;
			
			//STEP THROUGH SEQUENCE IN CHUNKS
			final int CHUNK_SIZE = 1000000;
			int currentPosition = loc.getMin();//current position in sequence, measured from start to finish 
			boolean done = false;
			int end;
			
			while (!done) {
				
				end = Math.min(currentPosition + CHUNK_SIZE - 1, loc.getMax());
				
				Location subLocation = new Location(currentPosition, end, true, loc.getSequence());
				
				int[] charToInt = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(subLocation.attemptToFetchSequence(SequenceDirection.plusStrand));
				
				//STEP THROUGH THIS CHUNK TO SCORE
				//For the final chunk, need to limit the length we functionally examine
				int stopIndex = subLocation.getLength() - motifLength + 1;
				
				for (int i=0; i<stopIndex; i++) {
					
					if (isCancelled()) return null;
					
					double score = motif.scoreSequenceWindowBothStrandsReturnHighestScore(charToInt, i);
					
					bestScore = Math.max(score, bestScore);
					
				}
				
				// Continuing the example with the chunk starting at position 1, the last window
				// starts at 999,991; the next chunk begins at end - 10 + 2 = 999,992, the very
				// next start, so no window is scored twice or skipped.
				if (end == loc.getMax()) {
					
					done=true;
					
				} else {
					
					//overlap chunks so windows spanning the boundary are scored
					currentPosition = end - motif.getLength() + 2;
					
				}
				
			}
			
			ScoredGeneAnno scoredGene = new ScoredGeneAnno(gene, bestScore, loc.getLength());
			
			// With no cutoff nothing passes, so only the scoreAndReturnAll list carries scores.
			if (optionalScoreCutoff != null && bestScore >= optionalScoreCutoff) {
				
				passingGenes.add(scoredGene);
				
			}
			
			allGenesScored.add(scoredGene);
			
			progress += progressIncrement;
			
			int progInt = (int) Math.round(progress);
			
			if (progInt != lastProgressInt) {
				
				lastProgressInt = progInt;
				
				// Capped at 99 so that 100 is reported only after the results are stored below.
				setProgress(Math.min(99, progInt));
				
			}
			
		}
		
		allScoredGenes = allGenesScored;
		numPassing = passingGenes.size();
		
		setProgress(100);
		
		if (scoreAndReturnAll) {
			return allGenesScored;
		}
				
		return passingGenes;
		
	}
	
	/**
	 * Returns 0 until the task is done, which is not the same as no gene passing.
	 */
	protected int getNumPassing() {
		
		if (!isDone()) {
			return 0;
		}
		
		return numPassing;
		
	}
	
	protected List<ScoredGeneAnno> getAllScoredGenes() {
		
		if (!isDone()) {
			return null;	
		}
		
		return allScoredGenes;
		
	}

}
