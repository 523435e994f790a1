package utilities.motiffinding;

import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.SequenceDirection;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.motifs.MotifUtilities;

import gui.interfaces.ProgressListener;

import io.database.DatabaseFetcher;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;

import utilities.sequence.MarkovChain;

/**
 * This unit connects Gibbs Motif Finders with a series of possible time-cutoffs with their look for motifs
 * It reads in a set of sequences and runs a set amount of Gibbs motif finders for each input with a set size
 * It will return a list of motifs.
 */

public class MotifFinderTask extends SwingWorker<List<MotifSearchResult>,MotifSearchResult> {
	
	/**
	 * Property names and values used for progress reporting
	 */
	public static String STATUS_REPORT = "StatusReport";
	public static String PROGRESS_TYPE = "ProgressType";
	public static int INDETERMINATE = -1;
	public static int DETERMINATE = 0;
	
	/**
	 * The raw input sequences; cleared once converted to base indices
	 */
	private final String[] seqs;
	
	/**
	 * The motif settings required
	 */
	private final MotifSearchConfiguration config;
	private final int runNumber; // to record and tell everyone else what run we did here today...
	private final List<MotifResultListener> listeners = new ArrayList<MotifResultListener>();
	private final Species species;
	private final ProjectAnno project;
	private final int MASK_SPAN;
	private final static int MAX_ITERATIONS=100000;
	private final MarkovChain optionalMarkovChain;
	
	
	/**
	 * Copies the array so entries can be nulled later. The strings themselves are shared.
	 */
	public MotifFinderTask(Species species, ProjectAnno project, int runNumber, String[] seqsToCopy, MotifSearchConfiguration config, MarkovChain optionalMarkovChain){
		this.species = species;
		this.project = project;
		this.runNumber = runNumber;
		this.config = config;
		seqs = new String[seqsToCopy.length];
		for(int i = 0; i < seqsToCopy.length; i++) seqs[i] = seqsToCopy[i];
		// For example, a motif size of 10 gives a span of 8, and any size of 4 or less gives 2.
		MASK_SPAN = Math.max(2, config.getMotifSize()-2); // mask span derived from the motif size
		this.optionalMarkovChain = optionalMarkovChain;
	}

	/**
	 * Each round runs several short seeds, continues the best one until no improvement, may refine
	 * the result, then masks the offsets found. Cancellation returns null, but results already
	 * published have reached listeners.
	 */
	@Override
	protected List<MotifSearchResult> doInBackground() throws Exception {
		
		
		/**
		 * The Result List: all motif results found in this run.
		 */
		List<MotifSearchResult> results = new ArrayList<MotifSearchResult>();
		
		/**
		 * Prepare a list of all of the bases for seeding and adding
		 * Will take up large amounts of memory.
		 */
		final int numSeqs = seqs.length;
		final int[][] baseIndices = new int[numSeqs][];
		for(int i = 0; i < numSeqs; i++){
			baseIndices[i] = MotifUtilities.convertSequenceToMatrixIndicesNegOneIfNotRecognized(seqs[i]);
			// From here on seqs holds only nulls, so later code must read baseIndices.
			seqs[i] = null; // save some memory
		}
		

		/**
		 * Create a Markov Model
		 */
		MarkovChain markov;
		// A supplied chain is used as is. Otherwise an order above 0 builds a chain trained below
		// from the background source, and 0 or less loads stored frequencies.
		if(optionalMarkovChain != null){
			markov = optionalMarkovChain;
		}else{
			if(config.getMarkovOrder()>0){
				markov = new MarkovChain(config.getMarkovOrder());
			}else{
				markov = new MarkovChain(DatabaseFetcher.getInstance().annotated_GET_BG_FREQ(config.getBgSourceLsOrSs()));
			}
		}
		if(optionalMarkovChain == null && config.getMarkovOrder()>0){
			  // load background from a set of defined source sequences
			 // here we use a maximum of about 20M bases, fetched in chunks of 5M
			 firePropertyChange(STATUS_REPORT, "","Building Markov model...");
			 Annotated anno = config.getBgSourceLsOrSs();
			 List<Location> locs;
			 if(anno instanceof LocationSet){
				 locs = DatabaseFetcher.getInstance().locations_GET((LocationSet)anno);
			 }else{
				 List<Sequence> seqs = AnnoIndex.getInstance().sequences_GET_ORDERED((SequenceSet)anno);
				 locs = new ArrayList<Location>();
				 for(Sequence s : seqs) locs.add(s.getAsLocation());
			 }
			 locs = new NonContinuousLocation(locs).getOrderedUnidirectionalLocations();
			 long size = 0;
			 for(Location loc : locs){
				 List<Location> split = Location.splitIntoChunks(loc, 5000000);
				 for(Location subLoc : split){
					 // The cap is checked before each chunk, so up to one 5M chunk past 20M (at
					 // most about 25M bases) can be added.
					 if(size > 20000000) break;
					 if(isCancelled()) return null;
					 markov.addString(subLoc.attemptToFetchSequence(SequenceDirection.plusStrand));
					 size += subLoc.getLength();
				 }				 
			 }
		}
		final double[][] windowedMarkovProbs = new double[numSeqs][];
		for(int i = 0; i < numSeqs; i++){
			 firePropertyChange(STATUS_REPORT, "","Calculating background probabilities using Markov model...");
			 windowedMarkovProbs[i] = markov.getWindowedProbabilities(baseIndices[i], config.getMotifSize());
		}
		final double[] bgFreqs =  markov.getBaseFreqs(true);
		
		/**
		 * To prevent duplicates or sub-sets - let's keep track of the best parts that we've already found in larger list of masks
		 */
		List<Set<Integer>> masks = new ArrayList<Set<Integer>>();
		for(int i = 0; i < numSeqs; i++) masks.add(new HashSet<Integer>());
		
		
		long ttlBases = 0;
		for(int i = 0; i < numSeqs; i++) ttlBases += baseIndices[i].length;
		List<MotifSearchResult> basicResults = new ArrayList<MotifSearchResult>();
		double progress = 0;
		// Example: 4 motifs give 25 progress points each. 5 of those go to seeding and 20 to the
		// final run and refinement.
		for(int t = 0; t < config.getNumMotifsToFind(); t++){
			final String textBase = "Searching "+NumberFormat.getInstance().format(numSeqs)+" sequences / "+NumberFormat.getInstance().format(ttlBases)+" bases ["+"motif "+(t+1)+" of "+config.getNumMotifsToFind()+"]";
			final double progressChunk = 100.0/config.getNumMotifsToFind();
			if(isCancelled()) return null;
			List<GibbsStopMonitor> monitors = new ArrayList<GibbsStopMonitor>();
			
			/**
			 * The seeding portion gets 20% of the progress of a single motif search
			 */
			final double perSeedIntProgress = progressChunk/5.0/config.getNumSeeds()/100.0;
			firePropertyChange(STATUS_REPORT, "",textBase+": finding best seed...");
			for(int i = 0; i < config.getNumSeeds(); i++){
				try{
					final double currentProgress = progress;
					if(isCancelled()) return null;
					// The task itself is the Future, so cancelling the task stops each finder at
					// its next check.
					GibbsIteratorCount monitor = new GibbsIteratorCount(500, this);
					GibbsMotifFinder mga = new GibbsMotifFinder(config.getMotifSize(), baseIndices, windowedMarkovProbs, bgFreqs, false, monitor);
					 monitor.setProgressListener(new ProgressListener() {
						@Override
						public void percentDone(int val) {
							setProgress((int)(currentProgress+val*perSeedIntProgress));
						}
					});
					mga.addWindowMasks(masks, MASK_SPAN);
					monitors.add(monitor);
					mga.iterate();
				
					mga = null;			
					progress += 100.0*perSeedIntProgress; // the seeds are 20% of the progress of each motif
				}catch(Exception e){
					Logger.getLogger("log").log(Level.SEVERE, "Motif Finder error", e);
					e.printStackTrace();
				}
			}
			if(isCancelled()) return null;
			final GibbsMotifFinder.IteratorState bestState = getBestSeed(basicResults, monitors);
			
			final double perPrimaryIntProgress = progressChunk*0.8/100.0;
			final double currentProgress = progress;
			firePropertyChange(STATUS_REPORT, "",textBase+": running seed to completion...");
			// The final run has a hard cap of MAX_ITERATIONS plus the configured no-improvement
			// window.
			GibbsHeuristic finalMonitor = new GibbsHeuristic(MAX_ITERATIONS,config.getNumIterationsWithoutImprovement(), this);
			// Starts from the best seed's strands and offsets. Only this run applies the
			// pseudocount setting, because seeds always pass false.
			GibbsMotifFinder mga = new GibbsMotifFinder(bestState.getStrands(), bestState.getOffsetsPlus(), config.getMotifSize(), baseIndices, windowedMarkovProbs, bgFreqs, config.isIncludePseudocounts(), finalMonitor);
			finalMonitor.setProgressListener(new ProgressListener() {
				@Override
				public void percentDone(int val) {
					setProgress((int)(currentProgress+val*perPrimaryIntProgress));
				}
			});
			// Masks keep this motif off regions claimed by earlier motifs.
			mga.addWindowMasks(masks, MASK_SPAN);
			mga.iterate();
			if(isCancelled()) return null;
			
			GibbsMotifFinder.IteratorState basicResult = finalMonitor.getFinalState();
			MotifSearchResult msr = new MotifSearchResult(species, project, runNumber, t+1, 
					basicResult.getCopy(), MotifSearchResult.ResultType.Basic);
			
			if(isCancelled()) return null;
			publish(msr);
			results.add(msr);
			basicResults.add(msr);
			
			if(config.isIncludeRefinedApproach() || config.isIncludeIterativeRefinedApproach()){
				// Refinement reports no percentage, so the bar switches to indeterminate and is
				// switched back afterwards.
				firePropertyChange(PROGRESS_TYPE, DETERMINATE,INDETERMINATE);
				GibbsMotifFinder.IteratorState isRefined = null;
				if(config.isIncludeRefinedApproach()){
					firePropertyChange(STATUS_REPORT, "",textBase+": refining motif...");				
					isRefined = mga.getLoopIteratorStateIfChanged(basicResult, config.getPercentageOfSeqsToInclude()/100.0);
					if(isRefined != null){
						MotifSearchResult msrRefined = new MotifSearchResult(species, project, runNumber, t+1, 
								isRefined, MotifSearchResult.ResultType.Trimmed);
						if(isCancelled()) return null;
						publish(msrRefined);
						results.add(msrRefined);
					}
				}
				// Runs when the single refinement changed the motif, or when single refinement is
				// off.
				if(config.isIncludeIterativeRefinedApproach() && (isRefined != null || !config.isIncludeRefinedApproach())){
					firePropertyChange(STATUS_REPORT, "",textBase+": iteratively refining motif...");
					GibbsMotifFinder.IteratorState isRefined10 = mga.getCulledIteratorStateIfChanged(config.getNumRefinementRounds(), 
							basicResult, 
							config.getPercentageOfSeqsToInclude()/100.0);
					// Published only if no single refinement exists or this one has higher
					// information content.
					if(isRefined10 != null && (isRefined==null || isRefined10.getInfoContent()>isRefined.getInfoContent())){
						MotifSearchResult msrRefined10 = new MotifSearchResult(species, project, runNumber, t+1,
								isRefined10, MotifSearchResult.ResultType.MultiTrimmed);
						if(isCancelled()) return null;
						publish(msrRefined10);
						results.add(msrRefined10);
					}
				}
				firePropertyChange(PROGRESS_TYPE, INDETERMINATE,DETERMINATE);
			}
			
			// The 80% share is added in full even if the final run stopped early. The min keeps
			// the reported value at 100 or less.
			progress += progressChunk*0.8;
			setProgress(Math.min(100,(int)progress));
			if(isCancelled()) return null;
			
			/**
			 * Update masks to prevent future motifs from spanning the same region
			 */			
			int[] offsets = basicResult.getOffsetsPlus();
			// Only sequences scoring above 100 get their offset masked. The offsets index is the
			// sequence index.
			double maskCutoff = 100;
			for(int i = 0; i < offsets.length; i++){
				if(basicResult.getSeqScore(i) > maskCutoff){
					masks.get(i).add(offsets[i]);
				}
			}
		}
		setProgress(100);
		return results;
	}	
		
	@Override
	protected void process (List<MotifSearchResult> results){
		for(MotifResultListener mrl : listeners){
			for(MotifSearchResult msr : results){
				mrl.newMotifResult(msr);
			}
		}
	}

	
	/**
	 * A listener added later does not receive results already processed.
	 */
	public void addMotifListener(MotifResultListener listener){
		listeners.add(listener);
	}
	public void removeMotifListener(MotifResultListener listener){
		listeners.remove(listener);
	}

	/**
	 * The best seed is the one whose final state has the best scores.
	 * @param results
	 * @param monitors
	 * @return
	 */
	private GibbsMotifFinder.IteratorState getBestSeed(List<MotifSearchResult> results, List<GibbsStopMonitor> monitors) {
		GibbsMotifFinder.IteratorState bestState = null;
		for(GibbsStopMonitor m : monitors){
			if(bestState == null || m.getFinalState().hasBetterScoresThan(bestState)){ 
				bestState = m.getFinalState();
			}
		}
		return bestState;
	}

}
