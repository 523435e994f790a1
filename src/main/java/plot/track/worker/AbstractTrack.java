/*
 * Base for plot tracks that load data lazily as the visible domain changes. loadData keeps a
 * running union of loaded regions, so only the uncovered parts of each request start a background
 * PlotWorker, which the subclass builds. Domain changes and cacheFlanks both go through loadData
 * under the instance lock. Each worker registers this track as its cancel listener, and a cancel
 * request sets the shared flag that workers poll.
 */
package plot.track.worker;

import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import gui.interfaces.CancelListener;

import org.jfree.chart.JFreeChart;

import plot.PlotAxisManager;
import plot.track.worker.shape.PlotWorker;
import plot.utilities.PlotDomainChangeListener;

public abstract class AbstractTrack implements PlotDomainChangeListener, CancelListener, PlotItemCount{

	protected final JFreeChart chart;
	protected final PlotAxisManager plotAxisManager;
	protected Location currentPlotLocation;
	protected final NonContinuousLocation loadedDataLocation;
	
	/**
	 * When true, loadData gives workers a snapshot of what was loaded before the current request,
	 * so they can skip items that overlap it; subclasses may turn it off.
	 */
	protected boolean trackPreviousLocations = true;
	protected boolean cancel = false;
	protected int numItems = 0;
	
	public AbstractTrack(Location plotLocation, PlotAxisManager plotAxisManager, JFreeChart chart){
		this.currentPlotLocation = plotLocation;
		this.chart = chart;
		this.plotAxisManager = plotAxisManager;
		this.loadedDataLocation = new NonContinuousLocation();
	}

	protected synchronized void loadData(Location loadLocation){
		// The snapshot is taken before the new location is added, so it excludes the region being
		// requested now; it is null when tracking is off.
		NonContinuousLocation previousLocations = trackPreviousLocations ? loadedDataLocation.getCopy() : null;
		NonContinuousLocation newLocations = loadedDataLocation.getLocationsUniqueToQueryLocation(loadLocation);
		// The location is marked as loaded before workers run, so a later overlapping request will
		// not fetch the same region again.
		loadedDataLocation.addLocation_IS_BOTTLENECK(loadLocation);
		for (Location newPlotRegion: newLocations.getOrderedUnidirectionalLocationsForSequence(currentPlotLocation.getSequence())){
			PlotWorker worker = getPlotWorker(newPlotRegion, previousLocations);
			worker.addCancelListener(this);
			worker.execute();
		}
	}

	protected abstract PlotWorker getPlotWorker(Location plotRegion, NonContinuousLocation previousLocations);

	@Override
	public void domainChanged(double newXMin, double newXMax) {
		domainUpdate(newXMin, newXMax);
	}
	
	private synchronized void domainUpdate(double newXMin, double newXMax) {
		// Rounds inward to whole coordinates, e.g. 10.3–99.7 becomes 11–99.
		currentPlotLocation = new Location((int)Math.ceil(newXMin), (int)Math.floor(newXMax), true, currentPlotLocation.getSequence());
		loadData(currentPlotLocation);	
	}
	
	/**
	 * This is useful for loading flanking regions, 
	 * so that data is immediately available when the user begins panning
	 */
	public void cacheFlanks(int size){
		int minX = currentPlotLocation.getMin();
		int maxX = currentPlotLocation.getMax();
		// Clamped to the sequence: with min 100 and size 500 the left flank starts at 1, not at
		// -400.
		loadData(new Location(Math.max(1, minX-size), Math.min(currentPlotLocation.getSequence().getLength(), maxX+size), true, currentPlotLocation.getSequence()));	
	}

	@Override
	public void cancelRequested() {
		this.cancel = true;
	}

	@Override
	public int getNumItems() {
		return numItems;
	}
	
}
