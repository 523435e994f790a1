package plot.track.worker.linebar;

import annotations.enums.LocationOverlapCriterion;
import annotations.enums.ValueType;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import data.filters.DataFilter;

import io.database.DatabaseFetcher;

import java.awt.BasicStroke;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import plot.state.LineState;
import plot.track.worker.AbstractTrack;
import plot.track.worker.shape.PlotWorker;
import plot.utilities.DynamicStroke;
import plot.utilities.PlotDomainChangeListener;
import plot.utilities.TrackManager;

/**
 * A single line series with its own dataset, renderer and range axis added to the shared plot;
 * each region's data is loaded by the PlotWorker built below.
 */
public class LineTrack extends AbstractTrack {

	private final boolean isFiltered;
	private final TrackSettings trackSettings;	
	private final Integer trackNumber;

	// Required objects for the plot
	private final XYSeriesCollection xyCollection;
	private final MyXYSeries xySeries;
	
	public LineTrack(Location plotLocation, TrackSettings trackSettings, PlotDisplaySettings settings, PlotAxisManager plotAxisManager, boolean ignoreDataSetFilters, JFreeChart chart){
		super(plotLocation, plotAxisManager, chart);
		
		// Set the global properties
		this.trackSettings = trackSettings;
		// Dataset filters apply only when the track is filtered and the caller has not asked to
		// ignore them.
		this.isFiltered = trackSettings.isFiltered() && !ignoreDataSetFilters;
		// Axis-bound styles leave trackNumber null for the axis manager's segment lookups below;
		// other styles pass their order.
		if (trackSettings.getTrackStyle().isAxisBound()){
			trackNumber = null;
		} else {
			trackNumber = trackSettings.getTrackStyle().getOrder();
		}

		// Find the common tracks
		TrackManager manager = new TrackManager(settings.getTrackSettingsSorted(false), true);
		// Get the set of tracks
		TrackManager.TrackSet tsSet = manager.getTrackSetForSettings(trackSettings);
				
		// Iterate over the track sets - find the line state and the max and min values
		LineState lineState = LineState.Lines;
		// The bounds start at opposite extremes, so the first track's preferred min and max
		// replace them. If the set holds no tracks, the axis gets these starting values unchanged.
		double yValLow = Double.MAX_VALUE, yValHigh = Double.NEGATIVE_INFINITY;
		for (TrackSettings ts : tsSet.getTracks()){
			yValLow = Math.min(yValLow, ts.getDataSet().getDataType().getPreferredYmin());
			yValHigh = Math.max(yValHigh, ts.getDataSet().getDataType().getPreferredYmax());
			
			//Get the line state
			LineState ls =ts.getTrackStyle().getOptionalLineState();
			// The last track in the set with a non-null line state wins; with none, Lines is kept.
			if (ls != null)lineState = ls;
		}
		
		// Initialize the plot
		MyXYPlot plot = (MyXYPlot)chart.getXYPlot();
		
		// Set up the dataset
		xyCollection = new XYSeriesCollection();
		xySeries = new MyXYSeries(trackSettings);
		xyCollection.addSeries(xySeries);
		// The dataset and the axis each take the next free index, and mapDatasetToRangeAxis then
		// ties this dataset to this axis alone.
		int dataIndex = plot.getNextAvailableDatasetIndex();
		plot.setDataset(dataIndex, xyCollection);
		
		// Initialize the XYRenderer
		MyXYLineAndShapeRenderer renderer = new MyXYLineAndShapeRenderer(lineState);
		renderer.setDrawSeriesLineAsPath(true);
		renderer.setSeriesPaint(0, trackSettings.getTrackStyle().getColor()); 
		renderer.setSeriesStroke(0, new DynamicStroke((BasicStroke) trackSettings.getTrackStyle().getStroke(), currentPlotLocation.getLength(), 50000, .75f));
		// The cast relies on the series 0 stroke being the DynamicStroke set just above, so it
		// follows domain changes.
		plotAxisManager.addPlotDomainChangedListener((PlotDomainChangeListener)renderer.getSeriesStroke(0));
		plot.setRenderer(dataIndex, renderer);
		
		// Initialize the TrackAxis
		MyTrackAxis rangeAxis = new MyTrackAxis(trackSettings, plotAxisManager.getSegmentTrackYbot(trackNumber), plotAxisManager.getSegmentTrackYtop(trackNumber), yValLow, yValHigh);
		int axisIndex = plot.getNextAvailableRangeAxisIndex();
		plot.setRangeAxis(axisIndex, rangeAxis, false);
		plot.mapDatasetToRangeAxis(dataIndex, axisIndex);
		
		// Add registration
		plot.registerSettings(trackSettings, settings.getIdForSettings(trackSettings), renderer, xyCollection, 0, xySeries, rangeAxis);

		// Load the tracks
		loadData(currentPlotLocation);
	}

	@Override
	protected synchronized PlotWorker getPlotWorker(final Location newPlotRegion, final NonContinuousLocation previousLocations) {		
			
		PlotWorker worker = new PlotWorker("Line Track: " + newPlotRegion.toString(), chart){

			@Override
			protected Boolean doInBackground() throws Exception {
				
				// First fetch the locations - no reason to block to the EDT
				final List<Location> locations = DatabaseFetcher.getInstance().locations_GET_USING_OVERLAP_CRITERION(trackSettings.getLocationSet(), newPlotRegion, LocationOverlapCriterion.AnyOverlap);
				// Cancel is checked after each blocking step, so a stale request stops before
				// queuing GUI work.
				if (cancel)return false;
			
				// Any value type other than Decimal is read as integers.
				final boolean integerData = (trackSettings.getDataSet().getDataType().getValueType() != ValueType.Decimal);
				
				if (isFiltered){ 
					// If filtered wait for the filter to complete
					DataFilter filter = trackSettings.getFilter();
					filter.startIfNeededAndBlockUntilDone(180L, TimeUnit.SECONDS); // If blocking too long, then gracefully fail
				} 	
				if (cancel)return false;
				
				// Loop through the locations to calculate the position midpoints 
				final int[] xVals = new int[locations.size()];
				int index = 0;
				for (Location loc: locations){
					xVals[index] = loc.getMidpointRoundDown();
					index++;
				}
				
				if (!integerData){
					// Handle as decimal data
					final double[] dblData = DatabaseFetcher.getInstance().data_GET_DECIMAL(trackSettings.getDataSet(), locations);	
					// Need to add to the GUI on the EDT
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							// Above the shared threshold, points are appended unsorted and sorted
							// once at the end; otherwise each add is sorted with its event
							// suppressed. Either way one change event is fired per batch.
							final boolean addWithoutSort = dblData.length > PrimaryDataTrack.maxItemsToAddWithSort;
							for (int i = 0; i < dblData.length; i++){
								// Only plot if the location was not previously loaded
								//Note: use the previous locations saved prior to adding the current target range to the previous locations object
								if (previousLocations.overlapsWithQueryLocation(locations.get(i)))continue;
								
								// Check that the point is not missing, and passes the filter
								if (isFiltered && !trackSettings.getFilter().passes(locations.get(i).getUNIQUE_ID()))continue;
								// NaN marks a missing decimal value.
								if (Double.isNaN(dblData[i]))continue;
								
								// Add the point
								if (addWithoutSort){
									xySeries.addButDontSortOrNotify(xVals[i], dblData[i]);
								} else {
									xySeries.add(xVals[i], dblData[i], false); // suppress notify
								}
								
								//Keep track of total number of points plotted
								numItems++;
							}
							if (addWithoutSort) {
								xySeries.sortData();
							} // call the sort() method and notify
							xySeries.fireSeriesChanged();
						}
					});
				} else if (integerData){
					// Get the integer data
					final Integer[] intData = DatabaseFetcher.getInstance().data_GET_INTEGER(trackSettings.getDataSet(), locations);
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							final boolean addWithoutSort = intData.length > PrimaryDataTrack.maxItemsToAddWithSort;
							int xyPolyIndex = 0;
							for (int i = 0; i < intData.length; i++){
								// Only plot if the location was not previously loaded
								//Note: use the previous locations saved prior to adding the current target range to the previous locations object
								if (previousLocations.overlapsWithQueryLocation(locations.get(i))) continue;
								
								// Filter these locations. 
								if (isFiltered && !trackSettings.getFilter().passes(locations.get(i).getUNIQUE_ID())) {
									xyPolyIndex++;
									continue;
								}
								
								// Check that the point is not missing
								if (intData[i] == null) {
									xyPolyIndex++;
									continue;
								}
								
								// Useful for long lists of points
								if (addWithoutSort){
									xySeries.addButDontSortOrNotify(xVals[i], intData[i]);
								} else {
									xySeries.add(xVals[i], intData[i], false); // suppress notify
								}
								numItems++;
								xyPolyIndex++;
							}
							if (addWithoutSort){
								xySeries.sortData();
							} // call the sort() method and notify
							
							xySeries.fireSeriesChanged();
						}
					});	
				}
				// True means the GUI update was queued, not that it has run.
				return true;
			}
			
		};
		
		return worker;
		
	}
}
