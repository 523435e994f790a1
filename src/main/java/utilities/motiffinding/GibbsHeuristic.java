/*
 * Decides when a Gibbs motif search ends. It stops when the shared Future is cancelled, when the
 * finder has gone numIterationsWithoutImprovement iterations past the last better-scoring state,
 * or when it passes maxNumIterations. stop is called once per iteration with the running finder.
 * The first call records a baseline state, and any later state with better scores replaces it. On
 * a limit stop, the best state goes through finalizeState and is kept for getFinalState.
 */
package utilities.motiffinding;

import gui.interfaces.ProgressListener;

import java.util.List;
import java.util.concurrent.Future;

public class GibbsHeuristic implements GibbsStopMonitor{
	
	private final int numIterationsWithoutImprovement;
	private final int maxNumIterations;
	/**
	 * Stays null if cancellation is seen on the first call, so getFinalState can then return null.
	 */
	private GibbsMotifFinder.IteratorState itState = null;
	private final Future<List<MotifSearchResult>> cancellable;
	private ProgressListener listener = null;
	
    public GibbsHeuristic(int maxNumIterations, int numIterationsWithoutImprovement, Future<List<MotifSearchResult>> cancellable) {
		this.maxNumIterations = maxNumIterations;
		this.numIterationsWithoutImprovement = numIterationsWithoutImprovement;
		this.cancellable = cancellable;
	}

	public void setProgressListener(ProgressListener listener){
    	this.listener = listener;
    }
    
    @Override
	public boolean stop(GibbsMotifFinder sga) {
        iter++;
        if(listener != null && iter%100 == 0){
	        // Based on the number of stop calls, not the finder's count; for example, 2000 calls
	        // against 100000 reports 2.
	        int progress = (int)((double)iter / maxNumIterations * 100);
	        if(progress != lastProgressVal){
	            listener.percentDone(Math.min(progress, 100));
	        }
	        lastProgressVal = progress;
        }
        
		// finish once there has been no improvement for a set number of steps or the maximum number of iterations is exceeded
		if(cancellable.isCancelled()){
			if(listener != null) listener.percentDone(100);
			return true;
		}
		GibbsMotifFinder.IteratorState newState = sga.getCurrentState();
		if(itState == null){
			itState = sga.getCurrentState();
			return false;
		} 
		if (newState.hasBetterScoresThan(itState)) {
			itState = newState;
			return false;
		}
		// For example, with the best state at iteration 40 and a patience of 50, the run continues
		// while the count is below 90 and at most the maximum.
		if (sga.getIterations() < itState.getIterationNumber() + numIterationsWithoutImprovement
				&& sga.getIterations() <= maxNumIterations) {
			return false;
		}

		itState = sga.finalizeState(newState);
		if(listener != null) listener.percentDone(100);
		return true;
    }

	@Override
	public GibbsMotifFinder.IteratorState getFinalState() {
		return itState;
	}
	
	int iter = 0;
	int lastProgressVal = 0;
}
