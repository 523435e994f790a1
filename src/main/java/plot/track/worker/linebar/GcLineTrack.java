/*
 * Line track that plots the GC percentage computed from the DNA sequence itself. It overrides
 * loadData to pick a sampling step from the view width, and to discard all plotted points when the
 * step changes or the series grows too large. Each load creates an ActivityMarker shared by its
 * workers, and a reset cancels every live marker so that results from older loads are dropped.
 * Workers fetch the region plus a flanking window, count G and C in a window around each sampled
 * position, and append the points on the event thread.
 */
package plot.track.worker.linebar;

import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import io.database.DatabaseFetcher;

import java.awt.BasicStroke;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeriesCollection;

import plot.MyXYPlot;
import plot.PlotAxisManager;
import plot.jfreechartOverride.MyTrackAxis;
import plot.jfreechartOverride.MyXYLineAndShapeRenderer;
import plot.jfreechartOverride.MyXYSeries;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.track.worker.AbstractTrack;
import plot.track.worker.shape.PlotWorker;
import plot.utilities.DynamicStroke;
import plot.utilities.PlotDomainChangeListener;

public class GcLineTrack extends AbstractTrack{

	private final Integer trackNumber;
	private final XYSeriesCollection xyCollection;
	private final MyXYSeries xySeries;
	private boolean cancel;
	/**
	 * Distance between sampled positions; loadData sets it to 10, 100 or 500 depending on the view
	 * width.
	 */
	private int scanSpacing = 10; // 10, 100, 500
	/**
	 * Markers of loads whose workers have not all finished; access is guarded by synchronizing on
	 * the set, because workers remove markers from other threads.
	 */
	private Set<ActivityMarker> markers = new HashSet<ActivityMarker>(); 

	public GcLineTrack(Location plotLocation, TrackSettings trackSettings, PlotDisplaySettings settings, PlotAxisManager plotAxisManager, JFreeChart chart){

		super(plotLocation, plotAxisManager, chart);
		// No snapshot of previous locations is taken, since this class's loadData never uses one.
		trackPreviousLocations = false;
		if (trackSettings.getTrackStyle().isAxisBound()){
			trackNumber = null;
		}
		else{
			trackNumber = trackSettings.getTrackStyle().getOrder();
		}

		//Create xyPlot and add to chart
		MyXYPlot plot1 = (MyXYPlot) chart.getXYPlot();
		this.xyCollection = new XYSeriesCollection();
		this.xySeries = new MyXYSeries(trackSettings);
		this.xyCollection.addSeries(xySeries);
		int dataIndex = plot1.getNextAvailableDatasetIndex();
		plot1.setDataset(dataIndex, xyCollection);
		MyXYLineAndShapeRenderer renderer = new MyXYLineAndShapeRenderer(true, false);
		// The line state comes from the GC track settings found in the display settings, not from
		// the trackSettings argument.
		renderer.setLineState(settings.getGCTrackSettingsIfExists().getTrackStyle().getOptionalLineState());
		renderer.setDrawSeriesLineAsPath(true);
		renderer.setSeriesPaint(0, trackSettings.getTrackStyle().getColor());
		renderer.setSeriesStroke(0, new DynamicStroke((BasicStroke)trackSettings.getTrackStyle().getStroke(), 
				currentPlotLocation.getLength(), 20000, 0.75F));
		// The DynamicStroke is itself a domain listener, so it is registered with the axis manager
		// to follow domain changes.
		plotAxisManager.addPlotDomainChangedListener((PlotDomainChangeListener)renderer.getSeriesStroke(0));
		plot1.setRenderer(dataIndex, renderer);

		//Add the range to this tracks axis
		MyTrackAxis rangeAxis = new MyTrackAxis(trackSettings, plotAxisManager.getSegmentTrackYbot(trackNumber), 
				plotAxisManager.getSegmentTrackYtop(trackNumber), 0D, 100D);
		int axisIndex = plot1.getNextAvailableRangeAxisIndex();
		plot1.setRangeAxis(axisIndex, rangeAxis, /*notifyNow*/false);
		plot1.mapDatasetToRangeAxis(dataIndex, axisIndex);

		plot1.registerSettings(trackSettings, settings.getIdForSettings(trackSettings).intValue(), renderer, xyCollection, 0, xySeries, rangeAxis);

		loadData(currentPlotLocation);
	}

	@Override
	protected synchronized void loadData(Location loadLocation){
		NonContinuousLocation newLocations = loadedDataLocation.getLocationsUniqueToQueryLocation(loadLocation);
		
		int currentView = loadLocation.getLength();
		boolean scanChange = false;
		// E.g. a 300,000 bp view uses a step of 100; crossing into a different band sets
		// scanChange.
		if (currentView > 1_000_000){
			if (scanSpacing != 500){
				scanChange = true;
				scanSpacing = 500;
			}
		}
		else if (currentView > 250_000){
			if (scanSpacing != 100){
				scanChange = true;
				scanSpacing = 100;
			}
		}
		else{
			if (scanSpacing != 10){
				scanChange = true;
				scanSpacing = 10;
			}
		}
		
		// Some strategies to avoid using too many resources
		int count = xySeries.getItemCount();
		// A reset happens when the step has changed, so that old-spacing points do not mix with
		// new ones. It also happens when the series passes 750,000 points, or passes 500,000 while
		// this load would add more than 100,000 (coverage of 2,000,000 at step 10 gives 200,000).
		if (scanChange ||
				count > 750000 || 
				(count > 500000 && newLocations.getTotalBasePairCoverage() / scanSpacing > 100000L)){
			synchronized(markers){
				for (ActivityMarker m: markers){
					m.cancel();
				}
			}
			numItems = 0;
			xySeries.clear();
			loadedDataLocation.clear();
			// With the loaded set cleared, the whole requested location counts as new and is
			// sampled at the current step.
			newLocations = loadedDataLocation.getLocationsUniqueToQueryLocation(loadLocation);
		}
		
		ActivityMarker marker = new ActivityMarker();
		synchronized(markers){
			markers.add(marker);
		}

		loadedDataLocation.addLocation_IS_BOTTLENECK(loadLocation);
		for (Location newPlotRegion: newLocations.getOrderedUnidirectionalLocationsForSequence(currentPlotLocation.getSequence())){
			// The window is twice the step and the half-window equals the step, so each point
			// covers about two steps of sequence centred on it.
			PlotWorker worker = getPlotWorker(newPlotRegion, marker, scanSpacing, scanSpacing*2, scanSpacing);
			worker.addCancelListener(this);
			worker.execute();
		}
	}
	
	@Override
	protected PlotWorker getPlotWorker(Location newPlotRegion, NonContinuousLocation notUsed){
		// Workers here need a marker and sampling values, so the base class's two-argument form
		// always throws.
		throw new IllegalStateException("Method not allowed in GC track!");
	}

	protected void removeMarker(ActivityMarker marker){
		synchronized(markers){
			markers.remove(marker);
		}
	}
	
	protected PlotWorker getPlotWorker(Location newPlotRegion, ActivityMarker marker, int scanSpacing, int windowSize, int halfWindow){

		PlotWorker worker = new PlotWorker("GC Track: "+newPlotRegion.toString(), chart){

			@Override
			protected Boolean doInBackground() throws Exception {

				if (GcLineTrack.this.cancel){
					removeMarker(marker);
					return false;
				}
				Location expandedRegion = new Location(Math.max(1, newPlotRegion.getMin()-windowSize), 
						Math.min(newPlotRegion.getSequence().getLength(), newPlotRegion.getMax()+windowSize), true, newPlotRegion.getSequence());
				String expandedSeq = DatabaseFetcher.getInstance().location_GET_DNA_SEQUENCE(expandedRegion);
				
				// Rounds the start up and the end down to multiples of the step: region 1234–1299
				// at step 10 gives 1240–1290.
				final int startCoordinate = newPlotRegion.getMin() % scanSpacing == 0 ? newPlotRegion.getMin() : 
					newPlotRegion.getMin() + (scanSpacing - newPlotRegion.getMin() % scanSpacing);
				final int endCoordinate = newPlotRegion.getMax() % scanSpacing == 0 ? newPlotRegion.getMax() : 
					newPlotRegion.getMax() - newPlotRegion.getMax() % scanSpacing;
				
				// A region too short to contain a multiple of the step yields no points and still
				// counts as success.
				if (startCoordinate > endCoordinate){
					removeMarker(marker);
					return true;
				}
				
				// Indexes into expandedSeq, which starts at expandedRegion.getMin(): with a min of
				// 1214, coordinate 1240 is index 26 and the last index is 26+50=76.
				int firstIndex = startCoordinate - expandedRegion.getMin();
				int lastIndex = firstIndex + (endCoordinate -startCoordinate);
				
				if (GcLineTrack.this.cancel){
					removeMarker(marker);
					return false;
				}


				// 1240–1290 at step 10 gives 6 points.
				int numVals = ((endCoordinate - startCoordinate) / scanSpacing) + 1 ;
				final int[] xVals = new int[numVals];
				final double[] yVals = new double[numVals];

				// Make sure we don't go beyond the end of the sequence
				int maxSeqIndex = expandedSeq.length()-1;

				int arrayIndex = 0;
				for (int seqIndex = firstIndex; seqIndex <= lastIndex; seqIndex+=scanSpacing){
					
					// Checked for every sample, so a reset from a later load stops this loop
					// promptly.
					if (marker.isCanceled()){
						removeMarker(marker);
						return false;
					}
					
					// The window runs from seqIndex-halfWindow inclusive to seqIndex+halfWindow
					// exclusive, clipped to the fetched string, so interior points use
					// 2*halfWindow bases, which is 20 at step 10.
					CharSequence subseq = expandedSeq.subSequence(Math.max(0, seqIndex-halfWindow), Math.min(maxSeqIndex, seqIndex+halfWindow));
					int gc = 0;
					for (int j=0; j< subseq.length(); j++){
						char c = subseq.charAt(j);
						// Only uppercase G and C are counted.
						if (c == 'C' || c == 'G'){
							gc++;
						}
					}
					// Converts back to a sequence coordinate: 1214 + 26 = 1240.
					xVals[arrayIndex] = expandedRegion.getMin() + seqIndex;
					// Percentage of window bases that are G or C, matching the 0–100 axis.
					yVals[arrayIndex] = 100D * ((double)gc/(double)(subseq.length()));
					arrayIndex++;
				}

				if (GcLineTrack.this.cancel){
					removeMarker(marker);
					return false;
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// The marker is removed first so it leaves the set either way; if a reset
						// canceled it after the points were computed, they belong to cleared data
						// and are dropped.
						removeMarker(marker);
						if (marker.isCanceled()){
							return;
						}

						// Large batches are appended unsorted and then sorted once, instead of
						// being sorted on each add.
						boolean addWithoutSort = xVals.length > PrimaryDataTrack.maxItemsToAddWithSort;
						for (int i=0; i<xVals.length; i++){

							if (addWithoutSort){
								xySeries.addButDontSortOrNotify(xVals[i], yVals[i]);
							}
							else{
								xySeries.add(xVals[i], yVals[i], false);
							}
							numItems++;
						}
						if (addWithoutSort){
							xySeries.sortData();
						}
						xySeries.fireSeriesChanged();
					}});
				return true;
			}
		};
		return worker;
	}

	/**
	 * Per-load cancellation token; the flag is volatile because it is set and read from different
	 * threads.
	 */
	private class ActivityMarker{
		private volatile boolean canceled;
		private ActivityMarker(){
		}
		private void cancel(){
			this.canceled = true;
		}
		private boolean isCanceled(){
			return this.canceled;
		}
	}
}
