/*
 * Resolves each submitted gene name to a gene of one gene set by querying the database once per
 * name. A name with exactly one hit is mapped to that gene, a name with none goes to the not-found
 * list, and a name with several goes to the ambiguous list. When fewer genes are found than names
 * were submitted, a message is built. It becomes an error that ends the run if the count is also
 * under minNumberMatches; otherwise it becomes a yes/no query and the run still succeeds. Results
 * and both name lists are published together, and the getters return empty collections unless run
 * finished.
 */
package cancelable.scripts;

import annotations.LocationSet;
import annotations.location.gene.GeneAnno;

import gui.interfaces.ProgressReporter;
import gui.menus.workers.CancelRequester;

import io.database.DatabaseFetcher;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utilities.FileAndStringUtilities;

public class GenesFromNamesScript extends AbstractCancelableScript {
	
	private final LocationSet geneSet;
	private final List<String> geneNames;
	private final int minNumberMatches;

	private Map<GeneAnno, String> gene2name = null;
	private List<String> notFoundNames = null;
	private List<String> ambiguousNames = null;
	
	public GenesFromNamesScript(int minNumberMatches, LocationSet geneSet, List<String> geneNames) {		
		this.geneSet = geneSet;
		// Copied, so later changes to the caller's list do not affect the run.
		this.geneNames = new ArrayList<String>(geneNames);
		this.minNumberMatches = minNumberMatches;
	}
	
	@Override
	public synchronized void run(CancelRequester cancelRequester, ProgressReporter progress) {
		if (this.isDone) {
			return;
		}
		
		// An empty name list is reported as an error rather than treated as an empty success.
		if (geneNames.isEmpty()) {
			this.errorReport.addErrorMessage("No gene names submitted.");
			this.isDone = true;
    		return;
		}
		
		progress.setProgress("Looking up genes for " + NumberFormat.getInstance().format(geneNames.size())
			+ " name(s)...", 0);
		
		Map<GeneAnno, String> gene2name = new HashMap<GeneAnno, String>();
		List<String> notFoundNames = new ArrayList<String>();
		List<String> ambiguousNames = new ArrayList<String>();
		
		// Each name adds 100/size percent; with 8 names the bar moves through 12, 25, 37 and so on
		// after truncation.
		double incrementPerGene = 100.0 / (double) geneNames.size();
		int lastProgressVal = 0;
		int numGenesChecked = 0;
		DatabaseFetcher df = DatabaseFetcher.getInstance();
		
		for (String s : geneNames) {
			
			if (cancelRequester.isCancelRequested()) {
				this.isDone = true;
				return;
			}
			numGenesChecked++;
			
			int progressVal = (int) (incrementPerGene * numGenesChecked);
			if (progressVal > lastProgressVal) {
				progress.setProgress(progressVal);
			}
			lastProgressVal = progressVal;
			
			List<GeneAnno> hits;
			try {
				hits = df.geneAnno_GET_HITS(geneSet, s);
			} catch (SQLException e) {
				// A database failure ends the run with nothing published.
				this.reportAndLogError("Database error occurred during attempt to fetch genes", e);
				this.isDone = true;
				return;
			}
			
			if (hits.size() == 1) {
				// If two names resolve to the same gene, the later name overwrites the earlier
				// one, which leaves numGenesFound below the name count.
				gene2name.put(hits.get(0), s);
			} else if (hits.isEmpty()) {
				notFoundNames.add(s);
			} else {
				ambiguousNames.add(s);
			}
		}
		
		int numGenesFound = gene2name.keySet().size();
		
		// Compares distinct genes found with the number of names submitted, duplicates included,
		// and with the required minimum number of matches.
		if (numGenesFound < geneNames.size() || numGenesFound < minNumberMatches) {
			StringBuilder msg = new StringBuilder();
			
			msg.append(" Found " + NumberFormat.getInstance().format(numGenesFound) + " of " + 
					NumberFormat.getInstance().format(geneNames.size()) + " genes.");
			
			if (numGenesFound < minNumberMatches) {
				msg.append("\nAt least " + minNumberMatches + " valid matches are required.");
			}
			if (!notFoundNames.isEmpty()) {
				msg.append("\n\n" + NumberFormat.getInstance().format(notFoundNames.size()) + " name(s) "
						+ "were not found (" + FileAndStringUtilities.getSample(notFoundNames, 50, true) + ").");
			}
			if (!ambiguousNames.isEmpty()) {
				msg.append("\n\n" + NumberFormat.getInstance().format(ambiguousNames.size()) + " name(s) "
						+ "were ambiguous (" + FileAndStringUtilities.getSample(ambiguousNames, 50, true) + ").");
			}
			
			// With 10 names, 8 found and minNumberMatches 5, a yes/no query is raised and the run
			// succeeds; with minNumberMatches 9 the message becomes an error and no results are
			// kept.
			if (numGenesFound < minNumberMatches) {
				this.errorReport.addErrorMessage(msg.toString());
				this.isDone = true;
				return;
			} else {
				this.errorReport.addYesNoQuery(msg.toString());
			}
		}
		
		// Assigned only after all checks pass, so the three getters always reflect the same
		// completed run.
		this.notFoundNames = notFoundNames;
		this.ambiguousNames = ambiguousNames;
		this.gene2name = gene2name;
		
		progress.setProgress("Done!", 100);
		this.isDone = true;
		this.finishedSuccessfully = true;
	}
	
	public Map<GeneAnno, String> getResult() {
		if (!this.finishedSuccessfully) {
			return new HashMap<GeneAnno, String>();
		}
		return this.gene2name;
	}
	
	public List<String> getNotFoundNames() {
		if (!this.finishedSuccessfully) {
			return new ArrayList<String>();
		}
		return this.notFoundNames;
	}
	
	public List<String> getAmbiguousNames() {
		if (!this.finishedSuccessfully) {
			return new ArrayList<String>();
		}
		return this.ambiguousNames;
	}
}
