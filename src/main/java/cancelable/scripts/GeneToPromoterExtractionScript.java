/*
 * Computes a promoter Location upstream of each gene in a gene set, with the length bounded by the
 * calibration settings. run fetches all genes of the set from the database, groups them by
 * Sequence and sorts each group. It then visits every gene, or only those in the optional list,
 * and measures the upstream gap to the nearest other gene when stopping at gene boundaries is
 * requested. Genes too close to a sequence end to fit minLength are skipped. The map is published
 * only after the loop ends, and getResult returns an empty map unless run finished.
 */
package cancelable.scripts;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;

import gui.interfaces.ProgressReporter;
import gui.menus.components.commonelements.PromoterCalibrationPanel;
import gui.menus.workers.CancelRequester;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GeneToPromoterExtractionScript extends AbstractCancelableScript {
	
	private final PromoterCalibrationPanel.PromoterBoundarySettings promSettings;
	private final LocationSet geneSet;
	/**
	 * Copied at construction; an empty list, including the one made for a null argument, means
	 * every gene in the set is considered.
	 */
	private final List<GeneAnno> optionalListOfGenesToConsider;

	/**
	 * Replaced by the locally built map when run completes; getResult hides it until then.
	 */
	private Map<GeneAnno, Location> gene2promoter = null;
	
	public GeneToPromoterExtractionScript(LocationSet geneSet, List<GeneAnno> genes, PromoterCalibrationPanel.PromoterBoundarySettings settings) {		
		this.promSettings = settings;
		this.geneSet = geneSet;
		this.optionalListOfGenesToConsider = (genes == null) ? new ArrayList<GeneAnno>() : new ArrayList<GeneAnno>(genes);
		this.gene2promoter = new HashMap<GeneAnno, Location>();
	}
	
	@Override
	public synchronized void run(CancelRequester cancelRequester, ProgressReporter progress) {
		if (this.isDone) {
			return;
		}
		
		int maxLength = promSettings.getMaxLength();
		int minLength = promSettings.getMinLength(); 
		boolean stopAtGeneBoundary = promSettings.isStopAtGeneBoundary();
		
		List<GeneAnno> genes;
		try {
			genes = DatabaseFetcher.getInstance().geneAnno_GET_ALL(geneSet);
		} catch (SQLException e) {
			this.errorReport.addErrorMessage("Failed to fetch genes");
			Logger.getLogger("log").log(Level.SEVERE, "Failed to fetch genes", e);
			this.isDone = true;
			return;
		}
		
		Map<GeneAnno, Location> gene2promoter = new HashMap<GeneAnno, Location>();
		
		// Per-sequence lists let the neighbor searches below look only at genes on the same
		// sequence.
		Map<Sequence, List<GeneAnno>> seq2genes = new HashMap<Sequence, List<GeneAnno>>();
		for (GeneAnno ga : genes) {
			if (!seq2genes.containsKey(ga.getSequence())) {
				seq2genes.put(ga.getSequence(), new ArrayList<GeneAnno>());
			}
			seq2genes.get(ga.getSequence()).add(ga);
		}
		
		for (Sequence seq : seq2genes.keySet()) {
			if (cancelRequester.isCancelRequested()) {
				this.isDone = true;
				return;
			}
			// The plus-strand search below breaks at the first neighbor whose min reaches the gene
			// start, so it depends on this sort order.
			Collections.sort(seq2genes.get(seq));
		}
		
		int numGenesChecked = 0;
		// Progress is scaled to the optional list size when one is given, so each considered gene
		// adds 100/numToCheck percent; with 400 genes each adds 0.25.
		int numToCheck = (optionalListOfGenesToConsider.isEmpty()) ? genes.size() : optionalListOfGenesToConsider.size();
		double incrementPerGene = 100.0 / ((double) numToCheck);
		int lastProgressVal = 0;
		progress.setProgress("Extracting " + NumberFormat.getInstance().format(numToCheck) + " genes...", lastProgressVal);
		
		for (Sequence seq : seq2genes.keySet()) {
			for (GeneAnno ga : seq2genes.get(seq)) {
				// contains is a linear search of the list, run once per gene in the set.
				if (!optionalListOfGenesToConsider.isEmpty() && !optionalListOfGenesToConsider.contains(ga)) {
					continue;
				}
				
				if (cancelRequester.isCancelRequested()) {
					this.isDone = true;
					return;
				}
				numGenesChecked++;
				
				// The value is truncated to an int, and setProgress is called only when the
				// whole-percent value rises.
				int progressVal = (int) (incrementPerGene * numGenesChecked);
				if (progressVal > lastProgressVal) {
					progress.setProgress(progressVal);
				}
				lastProgressVal = progressVal;
				
				// The promoter is built against start, ending at start - 1 on the plus strand and
				// beginning at start + 1 on the minus strand.
				int start = ga.getStart();
				
				// Skips genes whose start leaves too little room for minLength. For example, with
				// minLength 100, a plus-strand start of 50 is skipped (49 < 100). On the minus
				// strand, start 950 on a 1000-base sequence is skipped.
				if (ga.isPlusStrand() && start - 1 < minLength || 
						!ga.isPlusStrand() && start + minLength > seq.getLength()) {
					continue;
				}
				
				Integer desiredPromoterLength;
				
				// Without the boundary option every promoter aims for maxLength, limited only by
				// the sequence ends.
				if (!stopAtGeneBoundary) {
					desiredPromoterLength = maxLength;
					
				} else {
					Integer currentGap = null;
					boolean overlaps = false;
					
					// Tracks the smallest gap to any neighbor ending before start, and flags an
					// overlap when a neighbor covers start. For example, start 1000 and a neighbor
					// ending at 899 give a gap of 1000 - 899 - 1 = 100 bases.
					if ( ga.isPlusStrand()) {
						for (GeneAnno neighbor : seq2genes.get(seq)) {

							if (neighbor.getMin() >= start) {
								break;

							} else if (neighbor.getMax() >= start) {
								overlaps = true;
								break;	

							} else {
								int gap = start - neighbor.getMax() - 1; // Number of bases between the genes
								if (currentGap == null || gap < currentGap) {
									currentGap = gap;
								} 
							}
						}

					} else if ( !ga.isPlusStrand()) {
						// Uses continue rather than break, so every gene on the sequence is
						// checked. Genes ending at or before start are skipped, and the smallest
						// gap is taken to genes beginning after it; start 500 and a neighbor min
						// of 621 give 621 - 500 - 1 = 120.
						for (GeneAnno neighbor : seq2genes.get(seq)) {

							if (neighbor.getMax() <= start) {
								continue;

							} else if (neighbor.getMin() <= start) {
								overlaps = true;
								break;	

							} else {
								int gap = neighbor.getMin() - start - 1;
								if (currentGap == null || gap < currentGap) {
									currentGap = gap;
								}
							}
						}
					}


					// An overlap or a gap under minLength falls back to minLength, so the promoter
					// may reach into the neighbor; minLength 100 with gap 60 gives 100. With gap
					// 300 and maxLength 500 the result is 300, and with no neighbor it is
					// maxLength.
					if ((overlaps || currentGap != null && currentGap < minLength)) {
						desiredPromoterLength = minLength;

					} else {
						if (currentGap == null) {
							desiredPromoterLength = maxLength;

						} else {
							desiredPromoterLength = Math.min(maxLength, currentGap);
						}
					}
				}

				Location promoter;
				if (ga.isPlusStrand()) {
					// Clamped to base 1, so start 300 with a desired length of 500 gives a
					// promoter from 1 to 299.
					int promoterStart = Math.max(1, start - desiredPromoterLength);

					promoter = new Location(promoterStart, start - 1, true, seq);

				} else {
					// Clamped to the sequence length, so a minus-strand promoter never runs past
					// the sequence end.
					int promoterEnd = Math.min(seq.getLength(), start + desiredPromoterLength);

					promoter = new Location(start + 1, promoterEnd, false, seq);
				}

				gene2promoter.put(ga, promoter);
				
			}
		}
		
		// An empty result is reported, but the run still counts as successful and getResult
		// returns the empty map.
		if (gene2promoter.isEmpty()) {
			this.errorReport.addErrorMessage("No valid promoters found.");
		}
		
		progress.setProgress("Promoters extracted", 100);
		this.gene2promoter  = gene2promoter;
		this.isDone = true;
		this.finishedSuccessfully = true;
	}
	
	public Map<GeneAnno, Location> getResult() {
		if (!this.finishedSuccessfully) {
			return new HashMap<GeneAnno, Location>();
		}
		return this.gene2promoter;
	}
}
