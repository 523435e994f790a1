package gui.menus.util.go;

import annotations.LocationSet;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.ScoredGeneAnno;

import gui.interfaces.ActivityListener;

import io.database.DatabaseFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingWorker;

import utilities.MannWhitney;
import utilities.ontology.GOMannWhitneyResult;
import utilities.ontology.GoAnnotation;
import utilities.ontology.GoAssignment;
import utilities.ontology.GoConfig;
import utilities.ontology.GoResult;

/**	Class to actually run the 
 *  Mann Whitney test for GO term enrichment over scored genes.*/
public class GoEnrichmentMannWhitneyTask extends SwingWorker<List<GoResult>, GoResult> {
	/**
	 * Listeners receive results from process() only when publishIndividualResults is set;
	 * otherwise they get nothing and callers read the returned list.
	 */
	private List<ActivityListener<GoResult>> resultListeners; 
	
	private final GoConfig goConfig;

	private final List<ScoredGeneAnno> allGenes;
	private final LocationSet geneSet;

	private final double pValueCutoff;
	private final boolean applyCutoffAfterCorrecting;

	private final boolean publishIndividualResults;

	private boolean verbose = false;
	private int numGoTermsPassing = 0;

	public GoEnrichmentMannWhitneyTask(LocationSet geneSet, List<ScoredGeneAnno> allScoredGenes, 
			GoConfig goConfig, boolean publishIndividualResults) {
		// Copied because retainAll may shrink it later; the caller's list is never changed, and
		// index i here matches scores[i] and groups[i] below.
		this.allGenes = new ArrayList<ScoredGeneAnno>(allScoredGenes);
		this.geneSet = geneSet;

		this.goConfig = goConfig;

		this.pValueCutoff = goConfig.getPValueCutoff();
		this.applyCutoffAfterCorrecting = goConfig.isApplyCutoffAfterCorrecting();

		this.publishIndividualResults = publishIndividualResults;

		this.resultListeners = new ArrayList<ActivityListener<GoResult>>();
	}

	@Override
	protected List<GoResult> doInBackground() throws Exception {
		double progress = 0;

		//get the go terms given the reference gene info
		Map<GoAnnotation, Set<GoAssignment>> go2ass = DatabaseFetcher.getInstance()
				.goAssignments_GET_ALL(geneSet, null);
		progress += 2;
		setProgress(Math.min(99, (int)Math.round(progress)));
		if (isCancelled()) return null;

		if (verbose) {
			System.out.println("*****BEFORE*****");
			GoConfig.profileMap(go2ass);
		}

		//remove GO terms with evidence we want to exclude
		Set<GeneAnno> validGenes = goConfig.cullGenesByEvidenceCode(go2ass);

		//if requested, cull all input genes that lack a valid annotation
		if (goConfig.isIgnoreGenesWithNoAnnotation()) allGenes.retainAll(validGenes);

		progress += 2;
		setProgress(Math.min(99, (int)Math.round(progress)));
		if (isCancelled()) return null;

		if (verbose) {
			System.out.println("*****AFTER 1st CULL*****");
			System.out.println(""+validGenes.size()+" valid genes");
			GoConfig.profileMap(go2ass);
		}

		List<GoAnnotation> goToTest = goConfig.getValidAnnosForGeneCountAspectAndSlim(go2ass);
		progress += 2;
		setProgress(Math.min(99, (int)Math.round(progress)));
		if (isCancelled()) return null;

		if (verbose) System.out.println("Testing "+goToTest.size()+" of "+go2ass.keySet()+" terms...");

		// Returns null rather than an empty list when the lookup found no annotations. Callers
		// must handle null as well as cancellation.
		if (go2ass.isEmpty()) return null;

		validGenes = null;
		// Counts terms selected for testing, not terms that passed the cutoff.
		numGoTermsPassing = goToTest.size();

		//loop through each annotation and test it
		int numTests = goToTest.size();
		List<GoResult> results = new ArrayList<GoResult>();

		// Setup has used 6 points, so the other 94 are spread over the terms, e.g. 47 terms give 2
		// points each. Progress stays at 99 or below until sorting is done.
		double progressPerTest = (100 - progress) / (double)numTests;
		int lastProgressInteger = (int)Math.round(progress);

		//set the scores, which won't change
		double[] scores = new double[allGenes.size()];
		int[] groups = new int[allGenes.size()];
		for (int i=0; i<scores.length; i++) {
			double val = allGenes.get(i).getScore();
			// NaN compares unequal to everything, so unscored genes are given the lowest possible
			// score and rank below all real scores.
			if (Double.isNaN(val)) val = Double.NEGATIVE_INFINITY;
			scores[i] = val;
			groups[i] = 2;
		}

		MannWhitney mw = new MannWhitney();

		//loop through go terms
		for(GoAnnotation goa : goToTest) {
			if (isCancelled()) return null;

			Set<GeneAnno> genes = goConfig.getGenesForAnno(goa, go2ass);

			//check if genes examined are in GO set
			int numFound = 0;
			// Every entry is rewritten for each term (1 = in the term, 2 = not), so the shared
			// array carries nothing over from the previous term.
			for (int i=0; i<groups.length; i++) {
				if (genes.contains(allGenes.get(i))) {
					groups[i] = 1;
					numFound++;
				} else groups[i] = 2;
			}
			// A term with fewer than two scored genes, or with every scored gene (nothing left to
			// compare against), gets no test and no result, and progress is not advanced for it;
			// the final setProgress(100) covers the gap.
			if (numFound < 2 || numFound == groups.length) continue;
			
			double pValuePessimist = mw.getP(scores, groups, false);
			// Bonferroni correction over all tested terms, e.g. p = 0.001 with 50 terms gives
			// 0.05. The value is not capped, so it can exceed 1.
			double pValuePessimistCorrected = pValuePessimist * numTests;
			double pValToTestAgainstCutoff = applyCutoffAfterCorrecting ? 
					pValuePessimistCorrected : pValuePessimist;

			if (pValToTestAgainstCutoff <= pValueCutoff) {
				// The optimistic p-value is computed only for terms that pass, and the pessimistic
				// one alone decides the cutoff.
				double pValueOptimist = mw.getP(scores, groups, true);

				//create the go result
				List<ScoredGeneAnno> hits = new ArrayList<>();
				for (int i=0; i<groups.length; i++) {
					if (groups[i]==1) hits.add(allGenes.get(i));
				}
				GOMannWhitneyResult result = new GOMannWhitneyResult(numTests, goa, 
						hits,
						pValuePessimist, pValuePessimistCorrected,
						pValueOptimist, pValueOptimist*numTests);
				results.add(result);

				//publish if requested
				if (publishIndividualResults) publish(result);
			}

			//update progress
			progress += progressPerTest;
			int progressInt = (int)Math.round(progress);
			if (progressInt != lastProgressInteger) {
				setProgress(Math.min(99, progressInt));
				lastProgressInteger = progressInt;
			}
		}

		//sort results by significance, most significant first
		Collections.sort(results, new Comparator<GoResult>() {
			@Override
			public int compare(GoResult arg0, GoResult arg1) {
				double p1 = arg0.getNegativeLog10pValueAfterCorrection();
				double p2 = arg1.getNegativeLog10pValueAfterCorrection();
				if (p1 > p2) return -1;
				if (p2 > p1) return 1;
				return arg0.getGoAnno().getName().compareTo(
						arg1.getGoAnno().getName());
			}
		});

		//result
		setProgress(100);
		return results;
	}

	@Override
	public void process(List<GoResult> results) {
		for (GoResult r : results) {
			for (ActivityListener<GoResult> al : resultListeners) {
				al.newActivity(r);
			}
		}
	}

	public void addListener(ActivityListener<GoResult> listener) { resultListeners.add(listener); }

	protected int getNumGoTermsPassing() { return numGoTermsPassing; }
	/**
	 * Null while running; once done, always an empty set, because this task does not track
	 * rejected query genes.
	 */
	protected Set<GeneAnno> getQueryGenesThatWereNotConsideredBecauseNotAnnotated() { 
		if (!isDone()) return null;
		return new HashSet<>();}
	/**
	 * Size after the optional cull to annotated genes.
	 */
	protected int getNumberOfGenesConsidered() { return allGenes.size(); }
}
