/*
 * Extends GoResult with optimistic p-values before and after correction. Their negative log10
 * forms are computed once at construction, so the getters only pick between the raw value and the
 * log value.
 */
package utilities.ontology;

import annotations.location.gene.ScoredGeneAnno;

import java.util.Collection;
import java.util.HashSet;

/**
 * A GoResult with some extra values!
 */
public class GOMannWhitneyResult extends GoResult {

	private final double optimisticValueBeforeCorrection;
	private final double optimisticValueAfterCorrection;
	private final double log10pOptimisticValAfterCorrection;
	private final double log10pOptimisticValBeforeCorrection;
	
	public GOMannWhitneyResult(int numTests, GoAnnotation goAnno, Collection<ScoredGeneAnno> goGenes, double valueBeforeCorrection, double valueAfterCorrection, double optimisticValueBeforeCorrection, double optimisticValueAfterCorrection) {
		// The superclass receives two empty sets followed by two separate copies of goGenes, so
		// later changes to either copy or to goGenes stay apart.
		super(numTests, goAnno, new HashSet<>(), new HashSet<>(), new HashSet<>(goGenes), new HashSet<>(goGenes), valueBeforeCorrection, valueAfterCorrection);
		this.optimisticValueBeforeCorrection = optimisticValueBeforeCorrection;
		this.optimisticValueAfterCorrection = optimisticValueAfterCorrection;
		// Negative inputs are clamped to 0 and the score is capped at 13. For example, 0.001 gives
		// 3, while 0 gives infinity from log10 and ends as 13.
		log10pOptimisticValAfterCorrection = Math.min(13, -Math.log10(Math.max(0,optimisticValueAfterCorrection)));
		log10pOptimisticValBeforeCorrection = Math.min(13, -Math.log10(Math.max(0,optimisticValueBeforeCorrection)));
	}

	public double getOptimisticValueBeforeCorrection(boolean log10) {
		if (log10)
			return log10pOptimisticValBeforeCorrection;
		return optimisticValueBeforeCorrection;
	}

	public double getOptimisticValueAfterCorrection(boolean log10) {
		if (log10)
			return log10pOptimisticValAfterCorrection;
		return optimisticValueAfterCorrection;
	}	
	
}
