/*
 * Assigns genes to the locations of a location set by proximity, on a background thread. It first
 * gathers locations: all of the set, or those kept by a RefineScript when any refinement or filter
 * is given. It then sorts them and walks them one sequence at a time, fetching and sorting that
 * sequence's genes only when the sequence changes. Each location is scored by
 * GeneProximityCalculator, the hits are merged into one ProximalGeneAnno per gene, and locations
 * are counted by how many genes they received. The result is the merged genes, with every gene on
 * the visited sequences kept for getAllGenes.
 */
package gui.menus.util.go;

import annotations.Sequence;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.ProximalGeneAnno;

import cancelable.scripts.ErrorReport;
import cancelable.scripts.RefineScript;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.menus.components.commonelements.RefinementPanel;
import gui.menus.workers.CancelRequester;

import io.database.DatabaseFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingWorker;

import utilities.GeneProximityCalculator;
import utilities.GeneProximityConfig;

public class ProcessGeneProximityAssignmentTask extends SwingWorker<List<GeneAnno>, GeneAnno> {
	
	private final GeneProximityConfig config;
	private final RefinementPanel.RefinementCriteria refineCriteria;
	private final DataFilter dataFilter;
	private final OverlapFilter overlapFilter;
	private int numLocsFetched = 0;
	/**
	 * Six bins: index n counts locations assigned n genes, and bin 5 counts those with five or
	 * more.
	 */
	private final int[] numLocsWithXassignedGenes;
	private List<GeneAnno> allGenes = null;
	
	public ProcessGeneProximityAssignmentTask(GeneProximityConfig config, RefinementPanel.RefinementCriteria refineCriteria, DataFilter dataFilter, OverlapFilter overlapFilter) {
		
		this.config = config;
		this.refineCriteria = refineCriteria;
		this.dataFilter = dataFilter;
		this.overlapFilter = overlapFilter;
		numLocsWithXassignedGenes = new int[6];
		
	}

	@Override
	protected List<GeneAnno> doInBackground() throws Exception {
		
		DatabaseFetcher ldf = DatabaseFetcher.getInstance();
		
		double progress = 5;
		double progressIncrement;
		int lastProgressInt = 5;
		setProgress(5);
		
		//Step 1: get locations (or subcategories of locations if refined)
		final List<Location> locs;
		
		if (refineCriteria != null || overlapFilter != null || dataFilter != null) {

			RefineScript task = new RefineScript(config.getLocationSet(), refineCriteria, overlapFilter, dataFilter);
			
			// Bridges cancellation of this worker into the script, so cancelling the task also
			// stops the refinement.
			CancelRequester cancelRequester = new CancelRequester() {
				
				@Override
				public boolean isCancelRequested() {
					
					return ProcessGeneProximityAssignmentTask.this.isCancelled();
					
				}
			};
			
			task.run(cancelRequester, null);
			
			//bail on exit
			if (isCancelled()) {
				return null;
			}
			
			ErrorReport error = task.getErrorReport();
			
			if (error.getErrorCount() > 0) {
				// Script errors are rethrown so that they reach the caller of get() wrapped in an
				// ExecutionException.
				throw new Exception(error.getErrorMessageNotHtml());
			}
			
			locs = task.getResult();
			
			if (locs == null) {
				return null;
			}
			
		} else {
			
			locs = ldf.locations_GET(config.getLocationSet());
			
		}
		
		//bail on exit
		if (isCancelled()) {
			return null;
		}
		
		numLocsFetched = locs.size();
		
		// With no locations the result is an empty list and getAllGenes stays null.
		if (numLocsFetched == 0) {
			setProgress(100);
			return new ArrayList<GeneAnno>();
		}
		
		// Progress begins at 5 and shares the remaining 95 among the locations; 190 locations give
		// 0.5 each.
		progressIncrement = (100d - progress) / numLocsFetched;

		GeneProximityCalculator calc = new GeneProximityCalculator(config);
		
		// The loop below relies on this order placing locations of the same sequence together,
		// because it flushes the per-sequence gene map whenever the sequence changes.
		Collections.sort(locs);
		
		Sequence currentSeq = locs.get(0).getSequence();
		
		//this list is sorted after each fetch, as we need it sorted in program logic
		List<GeneAnno> genesForCurrentSeq = ldf.geneAnno_GET_FOR_SEQUENCE(config.getGeneSet(), currentSeq);
		Collections.sort(genesForCurrentSeq);
		
		List<GeneAnno> finalGenes = new ArrayList<GeneAnno>();//genes, but combined
		List<GeneAnno> allGenesOneSeqAtATime = new ArrayList<GeneAnno>((int) ldf.locationSet_LOCATION_COUNT(config.getGeneSet()));
		
		//bail on exit
		if (isCancelled()) {
			return null;
		}
		
		Map<GeneAnno, ProximalGeneAnno> gene2prox = new HashMap<GeneAnno, ProximalGeneAnno>();
		
		for (Location loc : locs) {
			
			//bail on exit
			if (isCancelled()) {
				return null;
			}
			
			// Sequences are compared by reference, so a change here means a different Sequence
			// object.
			if (loc.getSequence() != currentSeq) {
				
				// Merged genes for the finished sequence move to the result before the map is
				// reused for the next sequence.
				finalGenes.addAll(gene2prox.values());
				gene2prox.clear();
				
				currentSeq = loc.getSequence();
				
				allGenesOneSeqAtATime.addAll(genesForCurrentSeq);
				genesForCurrentSeq = ldf.geneAnno_GET_FOR_SEQUENCE(config.getGeneSet(), currentSeq);
				Collections.sort(genesForCurrentSeq);
				
			}
			
			List<GeneProximityCalculator.ProximityResult> prs = calc.scoreLocation(genesForCurrentSeq, loc);
			
			// Example: a location with seven proximal genes lands in bin 5, and one with none
			// lands in bin 0.
			int geneIndex = Math.min(numLocsWithXassignedGenes.length - 1, prs.size());
			
			numLocsWithXassignedGenes[geneIndex] += 1;
			
			for (GeneProximityCalculator.ProximityResult pr : prs) {
				
				if (!gene2prox.containsKey(pr.getGene())) {
					
					gene2prox.put(pr.getGene(), new ProximalGeneAnno(pr.getGene()));
					
				}
				
				gene2prox.get(pr.getGene()).addProximityResult(pr.getDistance(), pr.getLoc());
				
			}
			
			progress += progressIncrement;
			
			int progInt = (int) Math.round(progress);
			
			if (progInt != lastProgressInt) {
				
				lastProgressInt = progInt;
				
				setProgress(Math.min(99, progInt));
				
			}		
			
		}
		
		// Flushes the last sequence, because no further sequence change triggers it inside the
		// loop.
		finalGenes.addAll(gene2prox.values());
		
		allGenesOneSeqAtATime.addAll(genesForCurrentSeq);
		
		allGenes = allGenesOneSeqAtATime;
		
		setProgress(100);
		
		return finalGenes;
		
	}
	
	/**
	 * Returns null until the task is done, then the count array itself.
	 */
	public int[] getNumLocsWithXAssignedGenes() {
		
		if (!isDone())
			return null;
		
		return numLocsWithXassignedGenes;
		
	}
	
	protected List<GeneAnno> getAllGenes() {
		
		return allGenes;
		
	}

}
