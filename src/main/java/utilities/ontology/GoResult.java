/*
 * Holds the outcome of testing one GO term against a query gene set: the gene sets involved, the
 * genes both share, and the p-values before and after correction. The constructor sorts the shared
 * genes by name and derives capped negative log10 p-values once, so those getters return stored
 * values. The Venn and difference methods compute from the stored sets on each call. Static
 * helpers build a Venn count for any two sets and a length-limited text sample of gene names.
 */
package utilities.ontology;

import annotations.location.gene.GeneAnno;

import gui.menus.util.go.VennResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoResult {

	private final int numTests;
	private final GoAnnotation goAnno;
	private final Set<GeneAnno> queryGenes, queryGenesThatWereNotConsideredBecauseNotAnnotated;
	private final Set<GeneAnno> goGenes;
	private final List<GeneAnno> sharedGenes;
	private final double pValueBeforeCorrection, pValueAfterCorrection, log10pValAfterCorrection, log10pValBeforeCorrection;

	public GoResult(int numTests, GoAnnotation goAnno, Set<GeneAnno> queryGenes,
			Set<GeneAnno> queryGenesThatWereNotConsideredBecauseNotAnnotated, Set<GeneAnno> goGenes,
			Collection<GeneAnno> sharedGenes, double valueBeforeCorrection, double valueAfterCorrection) {
		
		super();
		this.numTests = numTests;
		this.goAnno = goAnno;
		this.queryGenes = queryGenes;
		this.queryGenesThatWereNotConsideredBecauseNotAnnotated = queryGenesThatWereNotConsideredBecauseNotAnnotated;
		this.goGenes = goGenes;
		
		// Copies the given collection into a new list and sorts it by getName in ascending order.
		List<GeneAnno> shared = new ArrayList<GeneAnno>(sharedGenes);
		Collections.sort(shared, new Comparator<GeneAnno>() {
			@Override
			public int compare(GeneAnno arg0, GeneAnno arg1) {
				return arg0.getName().compareTo(arg1.getName());
			}
		});
		this.sharedGenes = shared;
		
		// Negative inputs are raised to 0. The negative log10 is then capped at 13: p = 0.01 gives
		// 2, p = 1e-20 gives 13, and p = 0 gives infinity, which also becomes 13.
		this.pValueBeforeCorrection = Math.max(0, valueBeforeCorrection);
		this.pValueAfterCorrection = Math.max(0, valueAfterCorrection);
		this.log10pValAfterCorrection = Math.min(13, -Math.log10(pValueAfterCorrection));
		this.log10pValBeforeCorrection = Math.min(13, -Math.log10(pValueBeforeCorrection));
	}

	public int getNumTests() {
		return numTests;
	}

	public GoAnnotation getGoAnno() {
		return goAnno;
	}

	public Set<GeneAnno> getQueryGenes() {
		return queryGenes;
	}

	public Set<GeneAnno> getQueryOnlyGenes() {
		// Returns a new set on each call; genes are removed by equality with the shared list's
		// entries.
		Set<GeneAnno> genes = new HashSet<GeneAnno>(queryGenes);
		genes.removeAll(sharedGenes);
		return genes;
	}

	public Set<GeneAnno> getGoOnlyGenes() {
		Set<GeneAnno> genes = new HashSet<GeneAnno>(goGenes);
		genes.removeAll(sharedGenes);
		return genes;
	}

	public Set<GeneAnno> getGoGenes() {
		return goGenes;
	}

	public List<GeneAnno> getSharedGenes() {
		return sharedGenes;
	}

	/**
	 * Looking for proximity info? Use this.
	 */
	public Set<GeneAnno> getSharedGenesUsingQueryGenesToKeepProximityInfo() {
		// HashSet.retainAll keeps the elements already in the copy, so the returned objects are
		// the query set's instances.
		Set<GeneAnno> set = new HashSet<GeneAnno>(queryGenes);
		set.retainAll(goGenes);
		return set;
	}
	
	public double getPValueBeforeCorrection() {
		return pValueBeforeCorrection;
	}

	public double getPValueAfterCorrection() {
		return pValueAfterCorrection;
	}

	public double getNegativeLog10pValueBeforeCorrection() {
		return log10pValBeforeCorrection;
	}
	
	public double getNegativeLog10pValueAfterCorrection() {
		return log10pValAfterCorrection;
	}
	
	public VennResult getVenn() {
		// With 10 query genes, 3 shared and 50 GO genes, the counts are 7, 3 and 47.
		return new VennResult(queryGenes.size() - sharedGenes.size(), sharedGenes.size(), goGenes.size() - sharedGenes.size());
	}
	
	public Set<GeneAnno> getQueryGenesThatWereNotConsideredBecauseNotAnnotated() {
		return queryGenesThatWereNotConsideredBecauseNotAnnotated;
	}

	public static VennResult getVenn(Set<GeneAnno> set1, Set<GeneAnno> set2) {
		Set<GeneAnno> intersect;
		// Copying the smaller set and retaining against the larger keeps the work proportional to
		// the smaller set; the intersection is the same either way.
		if (set1.size() < set2.size()) {
			intersect = new HashSet<GeneAnno>(set1);
			intersect.retainAll(set2);
		}
		else {
			intersect = new HashSet<GeneAnno>(set2);
			intersect.retainAll(set1);
		}
		int shared = intersect.size();
		return new VennResult(set1.size() - shared, shared, set2.size() - shared);
	}
	
	public static String getSample(Collection<GeneAnno> genes, int maxLength) {
		if (genes.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int size = 0;
		int lastNum = genes.size() - 1;
		int num = 0;
		for (GeneAnno gene : genes) {
			String geneName = gene.getName();			
			// Each name costs its length plus 2 for the separator. A name that is not the last
			// also reserves 9 more characters. With names AB, CDE and F and a maxLength of 10, AB
			// is appended (size 4). CDE then needs 4 + 3 + 11 = 18, which exceeds 10, so the loop
			// stops.
			int space = 2;
			if (num != lastNum) {
				space += 9;
			}
			// The first name is always appended, even when it alone exceeds maxLength.
			if (num > 0 && (size + geneName.length() + space) > maxLength) {
				break;
			}
			if (num > 0) {
				sb.append(", ");				
			}
			sb.append(geneName);
			size += geneName.length() + 2;
			num++;
		}
		// A truncated sample gets the "e.g." prefix, and also the "etc." suffix when more than one
		// name was shown; the example above returns "e.g. AB".
		if (num != lastNum + 1) {
			if (num > 1) {
				return "e.g. " + sb.toString() + ", etc.";
			}
			return "e.g. " + sb.toString();
		}
		else {
			return sb.toString();
		}
	}
}
