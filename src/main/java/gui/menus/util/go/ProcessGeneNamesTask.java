/*
 * Resolves user-supplied gene names against one location set on a background thread. Each name is
 * looked up in the database: exactly one hit adds that gene to the result, no hit records the name
 * as not found, and several hits record it as ambiguous. The full gene list of the set is fetched
 * as well and kept for getAllGenes. The two rejected-name lists are exposed directly and as sample
 * strings for messages.
 */
package gui.menus.util.go;

import annotations.LocationSet;
import annotations.location.gene.GeneAnno;

import io.database.DatabaseFetcher;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

import utilities.FileAndStringUtilities;

public class ProcessGeneNamesTask extends SwingWorker<List<GeneAnno>, GeneAnno> {

	private final LocationSet locationSet;
	private final List<String> submittedNames;
	private List<String> notFoundNames = null;
	private List<String> ambiguousNames = null;
	private List<GeneAnno> allGenes = null;
	
	public ProcessGeneNamesTask(LocationSet locationSet, List<String> submittedNames) {
		
		this.locationSet = locationSet;
		this.submittedNames = submittedNames;
		
	}
	
	@Override
	protected List<GeneAnno> doInBackground() throws Exception {
		
		DatabaseFetcher ldf = DatabaseFetcher.getInstance();
		
		double progressIncrement = 100d / (submittedNames.size());
		double progress = 0;
		int lastProgressInt = 0;

		//get everything in this location set
		List<GeneAnno> genes = ldf.geneAnno_GET_ALL(locationSet);
		
		List<GeneAnno> submittedGenes = null;
		
		// With no names submitted, the task returns null and the not-found and ambiguous lists
		// stay null.
		if (!submittedNames.isEmpty()) {
			
			//bail on cancel
			if (isCancelled()) return null;
			
			int progInt = (int) Math.round(progress);
			
			if (progInt != lastProgressInt) {
				
				lastProgressInt = progInt;
				
				setProgress(Math.min(99, lastProgressInt));
				
			}		
			
			//check provided genes
			submittedGenes = new ArrayList<GeneAnno>();
			// Built in locals and published to the fields only after the loop, so a cancelled run
			// leaves the fields null.
			List<String> notFoundNames = new ArrayList<String>();
			List<String> ambiguousNames = new ArrayList<String>();
			
			for (String s : submittedNames) {
				
				if (isCancelled()) return null;
				
				List<GeneAnno> hits = ldf.geneAnno_GET_HITS(locationSet, s);
				
				progress += progressIncrement;
				progInt = (int) Math.round(progress);
				if (progInt != lastProgressInt) {
					lastProgressInt = progInt;
					setProgress(Math.min(99, lastProgressInt));
				}
				
				// Exactly one hit is required; a name matching two genes is rejected rather than
				// taking either one.
				if (hits.size() == 1) {
					
					submittedGenes.add(hits.get(0));
					
				} else if (hits.isEmpty()){
					
					notFoundNames.add(s);

				} else {
					
					ambiguousNames.add(s);
					
				}
				
			}
			
			this.notFoundNames = notFoundNames;
			this.ambiguousNames = ambiguousNames;
			
		}
		
		// Set only on a run that reaches the end; a cancelled run leaves it null.
		allGenes = genes;
		
		setProgress(100);
		
		return submittedGenes;
		
	}
	
	public List<String> getNotFoundNames() {
		
		return notFoundNames;
		
	}
	
	public List<String> getAmbiguousNames() {
		
		return ambiguousNames;
		
	}
	
	public String getAmbiguousSample() {
		
		return FileAndStringUtilities.getSample(ambiguousNames, 50, true);
		
	}
	
	public String getNotFoundSample() {
		
		return FileAndStringUtilities.getSample(notFoundNames, 50, true);
		
	}
	
	public List<String> getSubmittedNames() {
		
		return submittedNames;
		
	}
	
	protected List<GeneAnno> getAllGenes() {
		
		return allGenes;
		
	}
	
	
}
