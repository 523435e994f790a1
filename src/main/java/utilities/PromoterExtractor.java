package utilities;

import annotations.Sequence;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;

import gui.menus.components.commonelements.PromoterCalibrationPanel;
import gui.menus.workers.CancelRequester;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromoterExtractor {

	public static Map<GeneAnno, Location> extractPromoters(List<GeneAnno> genes, 
			PromoterCalibrationPanel.PromoterBoundarySettings settings, Collection<GeneAnno> submittedGenes,
			CancelRequester optionalCancelRequester) throws SQLException{
		return extractPromoters(genes, settings.getMinLength(), settings.getMaxLength(), 
				settings.isStopAtGeneBoundary(), submittedGenes, optionalCancelRequester);
	}
	/**
	 * @param submittedGenes : genes that PROMOTERS should be extracted for. All input genes will be considered when
	 * determining the promoter length, regardless
	 */
	public static Map<GeneAnno, Location> extractPromoters(List<GeneAnno> genes, int minLength, int maxLength, 
			boolean stopAtGeneBoundary, 
			Collection<GeneAnno> submittedGenes,
			CancelRequester optionalCancelRequester) throws SQLException{
		Map<GeneAnno, Location> gene2promoter = new HashMap<GeneAnno, Location>();

		Map<Sequence, List<GeneAnno>> seq2genes = new HashMap<Sequence, List<GeneAnno>>();

		for (GeneAnno ga : genes){
			if (!seq2genes.containsKey(ga.getSequence())) seq2genes.put(ga.getSequence(), new ArrayList<GeneAnno>());
			seq2genes.get(ga.getSequence()).add(ga);
		}
		// The plus-strand scan below stops at the first neighbour whose min reaches start, so it
		// assumes this sort puts each sequence's genes in ascending coordinate order.
		for (Sequence seq : seq2genes.keySet()) Collections.sort(seq2genes.get(seq));
		
		// A cancel returns null, not a partial map, so callers must check for null.
		if (optionalCancelRequester!=null && optionalCancelRequester.isCancelRequested()) return null;

		for (Sequence seq : seq2genes.keySet()){
			for (GeneAnno ga : seq2genes.get(seq)){
				if (optionalCancelRequester!=null && optionalCancelRequester.isCancelRequested()) return null;
				
				// A null submittedGenes extracts promoters for every gene. Genes that are not
				// submitted still serve as neighbours when measuring gaps.
				if (submittedGenes!=null && !submittedGenes.contains(ga)) continue;
				Integer desiredPromoterLength = null;
				
				int start = ga.getStart();
				// A gene is skipped when fewer than minLength bases lie upstream of it. For
				// example, a plus gene at 50 with minLength 100 is skipped because 49 < 100.
				if (ga.isPlusStrand() && (start-1)<minLength) continue;
				if (!ga.isPlusStrand() && ((start+minLength)>seq.getLength())) continue;

				if (stopAtGeneBoundary){
					Integer currentGap = null;
					boolean overlaps = false;
					if (ga.isPlusStrand()){
						for (GeneAnno neighbor : seq2genes.get(seq)){
							// neighbor must be upstream (down coordinates)
							if (neighbor.getMin() >= start) break;
							if (neighbor.getMax() >=start){
								overlaps = true;
								break; // current gene lies inside previous gene;
							}
							// test to see whether gap is smaller than the smallest identified gap
							int gap = start - neighbor.getMax()-1;
							if (currentGap==null || gap < currentGap) currentGap = gap;
						}
					}else{
						if (!ga.isPlusStrand()) for (GeneAnno neighbor : seq2genes.get(seq)){
							if (neighbor.getMax() <= start) continue;
							if (neighbor.getMin() <= start){
								overlaps = true;
								break; // current gene lies inside previous gene;
							}
							// test to see whether gap is smaller than the smallest identified gap
							int gap = neighbor.getMin() - start-1;
							if (currentGap==null || gap < currentGap) currentGap = gap;
						}
					}
					// overlapping/too-small genes will get a promoter equivalent to the minimum length
					if (overlaps || (currentGap!=null && currentGap < minLength)){
						desiredPromoterLength = minLength;
					}else{
						if (currentGap==null) desiredPromoterLength = maxLength;
						else desiredPromoterLength = Math.min(maxLength, currentGap);
					}
				}else{
					desiredPromoterLength = maxLength;
				}
				
				Location promoter;
				// The promoter never includes the gene start and is clipped to the sequence. For
				// example, plus start 1000 with length 200 gives 800..999. Minus start 1000 gives
				// 1001..1200.
				if (ga.isPlusStrand()){
					promoter = new Location(
							Math.max(1, start-desiredPromoterLength),
							start-1,
							true, seq);
				}else{
					promoter = new Location(
							start+1,
							Math.min(seq.getLength(), start+desiredPromoterLength),
							false, seq);
				}
				
				gene2promoter.put(ga, promoter);
			}
		}
		return gene2promoter;
	}
}
