/*
 * Tests each GO term for over-representation in a query gene set against a background gene list,
 * using a hypergeometric probability, on a SwingWorker background thread. doInBackground fetches
 * all term-to-assignment mappings for the location set, culls assignments by evidence code, can
 * drop genes lacking a valid annotation from both query and background, picks the terms to test,
 * then scores each term and keeps those at or under the p-value cutoff. Passing results can be
 * streamed through publish to registered listeners as they appear. The full list is returned
 * sorted by corrected significance, and the protected getters report counts and rejected genes
 * afterwards.
 */
package gui.menus.util.go;

import annotations.LocationSet;
import annotations.location.gene.GeneAnno;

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

import belbefen.CalculateHyperGeometric;

import utilities.ontology.GoAnnotation;
import utilities.ontology.GoAssignment;
import utilities.ontology.GoConfig;
import utilities.ontology.GoResult;

public class GoEnrichmentTask extends SwingWorker<List<GoResult>, GoResult> {
	private List<ActivityListener<GoResult>> resultListeners; 
	
	private final GoConfig goConfig;
	//genes in query group
	private final Set<GeneAnno> queryGenes;
	/**
	 * Copy of the query set that the annotation cull may shrink; queryGenes keeps the caller's set
	 * so the rejected genes can be worked out against it.
	 */
	private final Set<GeneAnno> queryGenesAfterInvalidCull;
	//query genes that were rejected because unannotated
	private final Set<GeneAnno> queryGenesThatWereNotConsideredBecauseNotAnnotated;
	//genes in background group
	private final List<GeneAnno> allGenes;

	private final LocationSet geneSet;

	/**
	 * Both settings are read once from goConfig at construction, so later changes to the config do
	 * not reach a running task.
	 */
	private final double pValueCutoff;
	private final boolean applyCutoffAfterCorrecting;

	private final boolean publishIndividualResults;

	private boolean verbose = false;
	/**
	 * Set in doInBackground; stays 0 if the task is cancelled or returns before the terms are
	 * chosen.
	 */
	private int numGoTermsPassing = 0;

	public GoEnrichmentTask(LocationSet geneSet, Set<GeneAnno> genesToTest,
			List<GeneAnno> allGenes, GoConfig goConfig,
			boolean publishIndividualResults) {
		// The background is copied because the cull below calls retainAll on it.
		this.allGenes = new ArrayList<GeneAnno>(allGenes);
		this.geneSet = geneSet;
		this.queryGenes = genesToTest;
		this.queryGenesAfterInvalidCull = new HashSet<GeneAnno>(genesToTest);

		this.goConfig = goConfig;

		this.pValueCutoff = goConfig.getPValueCutoff();
		this.applyCutoffAfterCorrecting = goConfig.isApplyCutoffAfterCorrecting();

		this.publishIndividualResults = publishIndividualResults;

		this.resultListeners = new ArrayList<ActivityListener<GoResult>>();
		
		queryGenesThatWereNotConsideredBecauseNotAnnotated = new HashSet<GeneAnno>();
	}

	@Override
	protected List<GoResult> doInBackground() throws Exception {
		double progress = 0;

		//get the go terms given the reference gene info
		Map<GoAnnotation, Set<GoAssignment>> go2ass = DatabaseFetcher.getInstance()
				.goAssignments_GET_ALL(geneSet, null);
		// Each of the three setup stages adds 2, reserving 6 points before the per-term loop, and
		// each is followed by a cancellation check that returns null instead of a list.
		progress += 2;
		setProgress(Math.min(99, (int)Math.round(progress)));
		if (isCancelled()) return null;

		if (verbose) {
			System.out.println("*****BEFORE*****");
			GoConfig.profileMap(go2ass);
		}

		//remove GO terms with evidence we want to exclude
		Set<GeneAnno> validGenes = goConfig.cullGenesByEvidenceCode(go2ass);
		
		//if requested, cull all genes that lack a valid annotation
		if (goConfig.isIgnoreGenesWithNoAnnotation()) {
			// Query and background both lose genes without a surviving annotation; the rejected
			// set is the original query minus validGenes, e.g. query {A,B,C} with only A valid
			// gives {B,C}. Without this option the rejected set stays empty.
			queryGenesAfterInvalidCull.retainAll(validGenes);
			allGenes.retainAll(validGenes);
			queryGenesThatWereNotConsideredBecauseNotAnnotated.addAll(queryGenes);
			queryGenesThatWereNotConsideredBecauseNotAnnotated.removeAll(validGenes);
		}
		
		progress += 2;
		setProgress(Math.min(99, (int)Math.round(progress)));
		if (isCancelled()) return null;

		if (verbose) {
			System.out.println("*****AFTER 1st CULL*****");
			System.out.println(""+validGenes.size()+" valid genes");
			GoConfig.profileMap(go2ass);
		}

		// The number of terms chosen here is also the Bonferroni multiplier used below.
		List<GoAnnotation> goToTest = goConfig.getValidAnnosForGeneCountAspectAndSlim(go2ass);
		progress += 2;
		setProgress(Math.min(99, (int)Math.round(progress)));
		if (isCancelled()) return null;

		if (verbose) System.out.println("Testing "+goToTest.size()+" of "+go2ass.keySet()+" terms...");

		// An empty map ends the task with null rather than an empty list, after progress has
		// already reached 6.
		if (go2ass.isEmpty()) return null;
		
		validGenes = null;
		numGoTermsPassing = goToTest.size();

		//hypergeometric calculator over the background, sized to the query set
		double[] lookup = CalculateHyperGeometric.getFactorialLookup();
		// Population size is the culled background and sample size is the culled query count; the
		// success count given here is 0 and is replaced for each term before its probability is
		// taken.
		CalculateHyperGeometric hyper = new CalculateHyperGeometric(
				allGenes.size(), 
				0, 
				queryGenesAfterInvalidCull.size(), 
				lookup);

		//loop through each annotation and test it
		int numTests = goToTest.size();
		List<GoResult> results = new ArrayList<GoResult>();
		// Set form of the background, used to count each term's genes that are in the population.
		Set<GeneAnno> population = new HashSet<GeneAnno>(allGenes);

		// The remaining 94 points are split evenly over the tests, e.g. 200 terms give 0.47 each;
		// progress is pushed only when its rounded value changes and is held at 99 until the final
		// setProgress(100).
		double progressPerTest = (100 - progress) / (double)numTests;
		int lastProgressInteger = (int)Math.round(progress);

		//loop through go terms
		for(GoAnnotation goa : goToTest) {
			if (isCancelled()) return null;

			//get all genes in group
			Set<GeneAnno> genes = goConfig.getGenesForAnno(goa, go2ass);

			//intersect set of genes in GO term with query set to get success
			Set<GeneAnno> intersection = new HashSet<GeneAnno>(genes);
			// Terms with no overlap with the culled query get no result but still advance
			// progress.
			intersection.retainAll(queryGenesAfterInvalidCull);
			//if there is no overlap, don't bother trying to calculate p-value
			if(intersection.isEmpty()) {
				progress += progressPerTest;
				int progressInt = (int)Math.round(progress);
				if (progressInt != lastProgressInteger) {
					setProgress(Math.min(99, progressInt));
					lastProgressInteger = progressInt;
				}
				continue;
			}

			if (verbose) {
				System.out.println(goa.getName()+" ("+genes.size()+"): "+
						GoResult.getSample(genes, 500));
				System.out.println("  -> Kept "+intersection.size()+" of "+genes.size());
			}

			//calculate p-value and bonferoni corrected p-value
			Set<GeneAnno> termGenesInPopulation = new HashSet<GeneAnno>(genes);
			// Successes count only term genes that are also in the background, so the term size
			// matches the population the query is drawn from.
			termGenesInPopulation.retainAll(population);
			hyper.setNumberOfSuccesses(termGenesInPopulation.size());
			double pValue = hyper.probabilityXorMore(intersection.size());
			// The correction multiplies by the number of tested terms and is not capped, so it can
			// exceed 1; p = 0.001 over 50 terms gives 0.05, which passes a 0.05 cutoff because the
			// test is <=.
			double pValueCorrected = pValue * numTests;
			double pValToTestAgainstCutoff = applyCutoffAfterCorrecting ? 
					pValueCorrected : pValue;

			// publish hands the result to process on the event thread, where several results may
			// arrive in one batch.
			if (pValToTestAgainstCutoff <= pValueCutoff) {
				GoResult result = new GoResult(numTests, goa,
						queryGenesAfterInvalidCull, queryGenesThatWereNotConsideredBecauseNotAnnotated,
						genes, intersection,
						pValue, pValueCorrected);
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
				// Larger -log10 values, meaning smaller corrected p-values, sort first; equal
				// values are ordered by term name.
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
		// Each result goes to every listener in the order they were added; a listener added after
		// a result was published does not receive it.
		for (GoResult r : results) {
			for (ActivityListener<GoResult> al : resultListeners) {
				al.newActivity(r);
			}
		}
	}

	public void addListener(ActivityListener<GoResult> listener) { resultListeners.add(listener); }

	protected int getNumGoTermsPassing() { return numGoTermsPassing; }
	protected Set<GeneAnno> getQueryGenesThatWereNotConsideredBecauseNotAnnotated() { 
		// Returns null while the task is unfinished; afterwards the set is empty unless the
		// ignore-unannotated option was on.
		if (!isDone()) return null;
		return queryGenesThatWereNotConsideredBecauseNotAnnotated; }
	/**
	 * Before doInBackground culls, this is the full query size.
	 */
	protected int getNumberOfGenesConsidered() { return queryGenesAfterInvalidCull.size(); }
}
