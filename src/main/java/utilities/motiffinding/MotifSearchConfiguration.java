/*
 * Holds the settings of one motif search: motif width, number of motifs, stopping limits, seed
 * count, refinement options, and the background source with its Markov order. The shorter
 * constructor takes the iteration, seed and refinement counts from a SearchSpeed and passes
 * everything to the full constructor. Every field is fixed at construction except markovOrder,
 * which setMarkovOrder can change afterwards.
 */
package utilities.motiffinding;

import annotations.interfaces.Annotated;

import gui.menus.util.motifFinder.SearchSpeed;

/**
 * The motif settings required for a search.
 *
 */
public class MotifSearchConfiguration {
		
	public MotifSearchConfiguration(int motifSize, int numMotifsToFind, SearchSpeed speed, boolean includePseudocounts,
			boolean includeRefinedApproach, boolean includeIterativeRefinedApproach, int percentageOfSeqsToInclude, 
			Annotated bgSourceLsOrSs, int markovOrder) {
		// The four counts maxNumIterations, numIterationsWithoutImprovement, numSeeds and
		// numRefinementRounds come from the speed preset.
		this(motifSize, numMotifsToFind, speed.getMaxNumIterations(), speed.getNumIterationsWithoutImprovement(),
				speed.getNumSeeds(), speed.getNumRefinementRounds(), includePseudocounts, includeRefinedApproach, 
				includeIterativeRefinedApproach, percentageOfSeqsToInclude, bgSourceLsOrSs, markovOrder);
	}

	public MotifSearchConfiguration(int motifSize, int numMotifsToFind,
			int maxNumIterations, int numIterationsWithoutImprovement,
			int numSeeds, int numRefinementRounds, boolean includePseudocounts,
			boolean includeRefinedApproach,	boolean includeIterativeRefinedApproach,
			int percentageOfSeqsToInclude, 
			Annotated bgSourceLsOrSs, int markovOrder) {
		super();
		this.motifSize = motifSize;
		this.numMotifsToFind = numMotifsToFind;
		this.maxNumIterations = maxNumIterations;
		this.numIterationsWithoutImprovement = numIterationsWithoutImprovement;
		this.numSeeds = numSeeds;
		this.numRefinementRounds = numRefinementRounds;
		this.includePseudocounts = includePseudocounts;
		this.includeRefinedApproach = includeRefinedApproach;
		this.includeIterativeRefinedApproach = includeIterativeRefinedApproach;
		this.percentageOfSeqsToInclude = percentageOfSeqsToInclude;
		this.bgSourceLsOrSs = bgSourceLsOrSs;
		this.markovOrder = markovOrder;
	}

	public int getMotifSize() {
		return motifSize;
	}

	public int getNumMotifsToFind() {
		return numMotifsToFind;
	}

	public int getMaxNumIterations() {
		return maxNumIterations;
	}

	public int getNumIterationsWithoutImprovement() {
		return numIterationsWithoutImprovement;
	}

	public int getNumSeeds() {
		return numSeeds;
	}

	public int getNumRefinementRounds() {
		return numRefinementRounds;
	}

	public boolean isIncludePseudocounts() {
		return includePseudocounts;
	}

	public boolean isIncludeRefinedApproach() {
		return includeRefinedApproach;
	}

	public boolean isIncludeIterativeRefinedApproach() {
		return includeIterativeRefinedApproach;
	}
	
	/**
	 * A whole percentage; MotifFinderTask divides it by 100.0, so 80 becomes 0.8.
	 */
	public int getPercentageOfSeqsToInclude() {
		return percentageOfSeqsToInclude;
	}

	/**
	 * In MotifFinderTask, an order above zero builds a Markov model from the background source's
	 * sequences. Zero or below loads stored background frequencies instead.
	 */
	public int getMarkovOrder() {
		return markovOrder;
	}

	public void setMarkovOrder(int markovOrder) {
		this.markovOrder = markovOrder;
	}

	/**
	 * MotifFinderTask uses this as a LocationSet if it is one and otherwise casts it to
	 * SequenceSet.
	 */
	public Annotated getBgSourceLsOrSs() {
		return bgSourceLsOrSs;
	}

	private final int motifSize;
	private final int numMotifsToFind;
	private final int maxNumIterations;
	private final int numIterationsWithoutImprovement;
	private final int numSeeds;
	private final int numRefinementRounds;
	private final boolean includePseudocounts;
	private final boolean includeRefinedApproach;
	private final boolean includeIterativeRefinedApproach;
	private Annotated bgSourceLsOrSs;
	/**
	 * The default of 4 never survives construction, because both constructors assign markovOrder.
	 */
	private int markovOrder = 4;
	private final int percentageOfSeqsToInclude;
}
