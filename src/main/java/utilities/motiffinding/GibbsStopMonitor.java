package utilities.motiffinding;

/**
 * Implementations decide when a run ends and record its end state, which may be null.
 */
public interface GibbsStopMonitor {
	
	// for those who want to monitor the iterations and check stop / record the end point.
	
	public boolean stop(GibbsMotifFinder sga);
	
	public GibbsMotifFinder.IteratorState getFinalState();	
}
