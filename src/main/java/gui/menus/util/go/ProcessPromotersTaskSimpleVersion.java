/*
 * Derives a promoter region for each gene of a location set on a background thread. Genes are
 * grouped by sequence and sorted, then each gene, optionally limited to a supplied list, gets a
 * region upstream of its start on its own strand. The length is the maximum from the settings
 * unless stopping at gene boundaries is on. In that case the gap to the nearest upstream gene
 * trims the length, and the minimum applies when the gap is short or a gene overlaps. Genes
 * without room for the minimum get no entry; the map from gene to promoter is the result, and the
 * full gene list is kept for getAllGenes.
 */
package gui.menus.util.go;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;

import gui.menus.components.commonelements.PromoterCalibrationPanel;

import io.database.DatabaseFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingWorker;

public class ProcessPromotersTaskSimpleVersion extends SwingWorker<Map<GeneAnno, Location>, Object> {
	
	private final LocationSet locationSet;
	private final List<GeneAnno> optionalListOfGenesToConsider;
	private List<GeneAnno> allGenes = null;
	private final PromoterCalibrationPanel.PromoterBoundarySettings settings;
	
	public ProcessPromotersTaskSimpleVersion(LocationSet locationSet, PromoterCalibrationPanel.PromoterBoundarySettings settings, List<GeneAnno> optionalListOfGenesToConsider) {
		
		this.locationSet = locationSet;
		this.settings = settings;
		this.optionalListOfGenesToConsider = optionalListOfGenesToConsider;
		
	}
	
	@Override
	protected Map<GeneAnno, Location> doInBackground() throws Exception {
		
		DatabaseFetcher ldf = DatabaseFetcher.getInstance();
		
		List<GeneAnno> genes = ldf.geneAnno_GET_ALL(locationSet);
		
		double progressIncrement = 100d / genes.size();
		double progress = 0;
		int lastProgressInt = 0;
		
		Map<GeneAnno, Location> gene2loc = new HashMap<GeneAnno, Location>();
		
		//optimize to find by sequence
		Map<Sequence, List<GeneAnno>> seq2genes = new HashMap<Sequence, List<GeneAnno>>();
		
		for(GeneAnno ga : genes) {
			
			if (isCancelled()) return null;
			
			if (!seq2genes.containsKey(ga.getSequence())) {
				
				seq2genes.put(ga.getSequence(), new ArrayList<GeneAnno>());
				
			}
			
			seq2genes.get(ga.getSequence()).add(ga);
			
		}
		
		// Sorting each list lets the plus-strand scan below stop at the first gene that does not
		// begin before the current start.
		for (Sequence seq : seq2genes.keySet()) {
			
			Collections.sort(seq2genes.get(seq));
			
		}
		
		if (isCancelled()) return null;
		
		for (Sequence seq : seq2genes.keySet()) {
			
			for (GeneAnno ga : seq2genes.get(seq)) {
				
				if (isCancelled()) return null;
				
				// The check calls contains on a List, a linear search for each gene.
				if (optionalListOfGenesToConsider != null && !optionalListOfGenesToConsider.contains(ga)) {
					//not in select list of genes (e.g., only analyzing proximity-assigned genes)
					continue;
				}
				
				Integer desiredPromoterLength = null;
				
				int start = ga.getStart();
				
				// Example: with minLength 100, a plus-strand start of 50 is skipped (49 < 100). A
				// minus-strand start of 950 on a 1000-base sequence is skipped (1050 > 1000).
				if ((ga.isPlusStrand() && start - 1 < settings.getMinLength()) ||
						(!ga.isPlusStrand() && start + settings.getMinLength() > seq.getLength())) {
					
					//skipping, promoter too short based on min len requirement
					continue;
					
				}
				
				if (settings.isStopAtGeneBoundary()) {
					
					Integer currentGap = null;
					
					boolean overlaps = false;
					
					// For a plus-strand gene, upstream genes are those whose min lies before
					// start; the closest end among them sets the gap.
					if (ga.isPlusStrand()) {
						
						for (GeneAnno neighbor : seq2genes.get(seq)) {
							
							//genes are sorted by start, so don't have to evaluate all
							if (neighbor.getMin() < start) {
							
								//there is an overlapping gene upstream
								if (neighbor.getMax() >= start) {
									overlaps = true;
									break;
								}
								
								// Example: start 500 and a neighbor ending at 349 give a gap of
								// 150 free bases, from 350 to 499.
								int gap = start - neighbor.getMax() - 1;
								
								if (currentGap == null || gap < currentGap) {
									currentGap = gap;
								}
								
							} else {
								break;
							}
							
						}
						
					} else if (!ga.isPlusStrand()) {
						
						// For a minus-strand gene, upstream lies at higher positions, and this
						// scan has no early stop, so every gene of the sequence is checked.
						for (GeneAnno neighbor : seq2genes.get(seq)) {
							
							//genes are sorted by start, so this could be expensive
							if (neighbor.getMax() > start) {
								
								//there is an overlapping gene upstream
								if (neighbor.getMin() <= start) {
									overlaps = true;
									break;
								}
								
								int gap = neighbor.getMin() - start - 1;
								
								if (currentGap == null || gap < currentGap) {
									currentGap = gap;
								}
								
							} 
							
						}
						
					}
					
					// An overlapping upstream gene still yields a promoter of minimum length
					// rather than none.
					if (overlaps) {
						
						desiredPromoterLength = settings.getMinLength();
						
					} else if (currentGap == null || currentGap >= settings.getMinLength()) {
					
						if (currentGap == null) {
							
							desiredPromoterLength = settings.getMaxLength();
							
						} else {
							
							// Continuing the example with min 100 and max 1000, the gap of 150
							// gives a length of 150, so the promoter runs from 350 to 499 and ends
							// right next to the neighbor.
							desiredPromoterLength = Math.min(settings.getMaxLength(), currentGap);
							
						}
						
					} else {
						
						// When the gap is shorter than the minimum, the minimum length wins, so
						// the promoter reaches into the neighbor.
						desiredPromoterLength = settings.getMinLength();
						
					}
					
				} else {
					
					desiredPromoterLength = settings.getMaxLength();
					
				}
				
				Location promoter;
				
				if (ga.isPlusStrand()) {
					
					// Clamped to position 1 at the sequence start; the min-length check above
					// keeps at least the minimum within range.
					promoter = new Location( Math.max(1, start - desiredPromoterLength), start - 1, true, seq);
					
				} else {
					
					// The minus-strand region starts just past the gene start and is clamped to
					// the sequence end.
					promoter = new Location(start + 1, Math.min(seq.getLength(), start + desiredPromoterLength), false, seq);
					
				}
				
				gene2loc.put(ga, promoter);
				
				progress += progressIncrement;
				
				int progInt = (int) Math.round(progress);
				
				if (progInt != lastProgressInt) {
					
					lastProgressInt = progInt;
					
					setProgress(Math.min(99, progInt));
					
				}	
				
			}
			
		}
		
		allGenes = genes;

		setProgress(100);
		
		return gene2loc;	
		
	}
	
	/**
	 * Returns null until the task is done.
	 */
	protected List<GeneAnno> getAllGenes() {
		
		if (!isDone())
			return null;
		
		return allGenes;
		
	}

}
