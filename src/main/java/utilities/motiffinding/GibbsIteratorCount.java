/*
 * Stops a Gibbs run when the finder's iteration count equals numIterationsAllowed, or as soon as
 * the shared Future is cancelled. Only the count stop records the finder's state for
 * getFinalState, so a cancelled run leaves it null. When a listener is set, stop reports progress
 * on every call in which the percentage changes.
 */
package utilities.motiffinding;

import gui.interfaces.ProgressListener;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Stops after a fixed number of iterations.
 * Some motifs converge early; larger or more degenerate motifs may be left somewhere in the middle.
 */
public class GibbsIteratorCount implements GibbsStopMonitor{
	
    public final int numIterationsAllowed;
	public GibbsMotifFinder.IteratorState itState = null;
	public final Future<List<MotifSearchResult>> cancellable;
	public ProgressListener listener = null;
	
    public GibbsIteratorCount(int numIterationsAllows, final Future<List<MotifSearchResult>> cancellable){
    	numIterationsAllowed = numIterationsAllows;
    	this.cancellable = cancellable;
    }

    public void setProgressListener(ProgressListener listener){
    	this.listener = listener;
    }
    
	@Override
	public boolean stop(GibbsMotifFinder sga) {
		iter++;
		if(listener!=null){
			int progress = (int)((double)iter/numIterationsAllowed * 100);
			if(progress != lastProgressVal){
				listener.percentDone(Math.min(progress, 100));
			}
			lastProgressVal = progress;
		}
		if(cancellable.isCancelled()){
			if(listener != null) listener.percentDone(100);
			return true;
		}
		// The test is exact equality: with a limit of 500, it fires only on the call where
		// getIterations returns 500.
		if(sga.getIterations() == numIterationsAllowed){
			itState = sga.getCurrentState();
			if(listener != null) listener.percentDone(100);
			return true;
		}
		return false;
	}
	
	@Override
	public GibbsMotifFinder.IteratorState getFinalState() {
		return itState;
	}
	
	int iter = 0;
	int lastProgressVal = 0;
}
