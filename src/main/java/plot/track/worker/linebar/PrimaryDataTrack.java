package plot.track.worker.linebar;

import annotations.LocationSet;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.PlotLineFormat;
import annotations.enums.ValueType;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import data.filters.DataFilter;

import gui.interfaces.CancelListener;

import io.database.DatabaseFetcher;

import java.awt.BasicStroke;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.general.Series;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import plot.MyXYPlot;
import plot.jfreechartOverride.MyXIntervalSeries;
import plot.jfreechartOverride.MyXIntervalSeriesCollection;
import plot.jfreechartOverride.MyXYLineAndShapeRenderer;
import plot.jfreechartOverride.MyXYSeries;
import plot.settings.LineSettings;
import plot.settings.PlotDisplaySettings;
import plot.track.worker.PlotItemCount;
import plot.track.worker.shape.PlotWorker;
import plot.utilities.DynamicStroke;
import plot.utilities.PlotDomainChangeListener;

import settings.StaticSettings;

/**
 * Loads every non-tiled line setting into the plot's shared primary line and bar datasets, and
 * records the loaded regions so that only unloaded parts are fetched.
 */
public class PrimaryDataTrack implements PlotDomainChangeListener, CancelListener, PlotItemCount {

	private Location currentPlotLocation;
	private final NonContinuousLocation loadedDataLocation;
	private final JFreeChart chart;
	private volatile boolean cancel  = false;
	private final boolean ignoreDataSetFilters;	// Whether the DataSet Filters should be applied
	/**
	 * This order fixes index i into xySeriesList and the per-collection series indices.
	 */
	private final LineSettings[] orderedLineSettings;
	
	// Required objects for the plot
	private final XYSeriesCollection xySeriesPrimaryTrackLineCollection; //xy[DataSet(xySeries[x-position,data])]
	private final MyXIntervalSeriesCollection xySeriesPrimaryTrackBarCollection; //xy[DataSet(xySeries[x-position,data])]
	/**
	 * Entry i belongs to orderedLineSettings[i]; the worker reads series by that index.
	 */
	private final List<Series> xySeriesList; // Reference to all series added to the XYSeriesCollection
	private int numItems = 0;
	
	// Parameters
	public static int maxItemsToAddWithSort = 2500; // If more than this many points are being added per batch, then use the optimized add method that does not fire an event
	
	public PrimaryDataTrack(JFreeChart chart, PlotDisplaySettings settings, boolean ignoreDataSetFilters, Location plotLocation) {
		
		//Init class objects
		this.chart = chart;
		// The casts require the plot to already hold datasets of these types at these indices.
		xySeriesPrimaryTrackLineCollection = (XYSeriesCollection)(chart.getXYPlot().getDataset(StaticSettings.PRIMARY_AXIS_LINE_INDEX)); 
		xySeriesPrimaryTrackBarCollection = (MyXIntervalSeriesCollection)(chart.getXYPlot().getDataset(StaticSettings.PRIMARY_AXIS_BAR_INDEX));
		this.currentPlotLocation = plotLocation;
		this.orderedLineSettings = settings.getLineSettingsExcludeTiledSets().toArray(new LineSettings[0]);
		this.ignoreDataSetFilters = ignoreDataSetFilters;
		
		//Create the ordered list of all series in all of the deepest level XYCollections
		xySeriesList = new ArrayList<Series>();
		
		//Create the tracking object
		loadedDataLocation = new NonContinuousLocation();
		
		//Create the series and populate the list xySeriesList
		initXYSeries(plotLocation.getSequence().getLength(), (MyXYPlot)chart.getXYPlot(), settings);
		
		// Load the data into the plot
		loadData(plotLocation, 5);
	}
	
	
	/**
	 * Counts of line and bar settings, which are the next free series indices in each collection;
	 * 3 lines and 2 bars give {3, 2}.
	 */
	public int[] getNextAvailableLineBarIndices(){
		// Get the next line and bar index
		int xyLineSeriesIndex = 0, xyBarSeriesIndex = 0;
		for (LineSettings ls : orderedLineSettings){
			if (!ls.isBarStyle()) xyLineSeriesIndex++;
			else xyBarSeriesIndex++;
		}
		return new int[]{xyLineSeriesIndex, xyBarSeriesIndex};
	}
	
	/**
	 * Line and bar series are numbered separately, each from 0 within its own collection and
	 * renderer.
	 */
	private void initXYSeries(int seqLength, MyXYPlot plot, PlotDisplaySettings settings){
		
		//Loop through and add the series
		int xyLineSeriesIndex = 0, xyBarSeriesIndex = 0;
		
		// Get the range axis
		final ValueAxis rangeAxis = plot.getRangeAxis(0);
		
		for (LineSettings ls : orderedLineSettings){
			
			//Handle the line graphs
			if (!ls.isBarStyle()){	
				
				// Create the series and add to the collection and list
				XYSeries series = new MyXYSeries(ls);
				xySeriesList.add(series);
				xySeriesPrimaryTrackLineCollection.addSeries(series);
			
				// Add the rendering properties for the series
				XYItemRenderer renderer = plot.getRenderer(StaticSettings.PRIMARY_AXIS_LINE_INDEX);
	
				// Set the line state if possible
				if (renderer instanceof MyXYLineAndShapeRenderer){
					((MyXYLineAndShapeRenderer)renderer).setLineState(ls.getLineStyle().getLineState());
				}
				
				// Set the other rendering settings for the series
				renderer.setSeriesPaint(xyLineSeriesIndex, ls.getLineStyle().getColor());
				renderer.setSeriesStroke(xyLineSeriesIndex, new DynamicStroke((BasicStroke)ls.getLineStyle().getStroke(), currentPlotLocation.getLength(), 50000, 0.5f));
				
				// Add the tracking
				plot.registerSettings(ls, settings.getIdForSettings(ls), renderer, xySeriesPrimaryTrackLineCollection, xyLineSeriesIndex, series, rangeAxis);
				
				// Increment
				xyLineSeriesIndex++;
				
			//Handle bar/histo plots
			} else {
				
				// Create the series and add to the collection and list
				MyXIntervalSeries series = new MyXIntervalSeries(ls, seqLength);
				xySeriesList.add(series);
				xySeriesPrimaryTrackBarCollection.addSeries(series);
								
				// Add the rendering properties for the series
				XYItemRenderer renderer = plot.getRenderer(StaticSettings.PRIMARY_AXIS_BAR_INDEX);
				
				// Set the other rendering settings for the series
				renderer.setSeriesPaint(xyBarSeriesIndex, ls.getLineStyle().getColor());
				
				// Add the tracking
				plot.registerSettings(ls, settings.getIdForSettings(ls), renderer, xySeriesPrimaryTrackBarCollection, xyBarSeriesIndex, series, rangeAxis);
				
				// Increment
				xyBarSeriesIndex++;
			}
		}
	}
		
	/**
	 * Synchronized so that finding unloaded parts and recording them as loaded cannot interleave
	 * between callers.
	 */
	private synchronized void loadData(Location loadLocation, int priority){
	
		// Find the parts of the requested location that are not loaded yet
		final NonContinuousLocation newLocations = loadedDataLocation.getLocationsUniqueToQueryLocation(loadLocation);
		
		// Save the current previous locations and add the target range to the loadedDataLocation object
		// This passes a copy of the loadedDataLocation to the background thread, and then updates the local instance with the new locations.
		//The new target range must be added prior to loading the data and firing events so that domain changed events do not attempt to also load the data
		final NonContinuousLocation previousLocations = loadedDataLocation.getCopy();
		loadedDataLocation.addLocation_IS_BOTTLENECK(loadLocation);
		
		// Load the requested data for the location
		for (final Location newPlotRegion : newLocations.getOrderedUnidirectionalLocationsForSequence(currentPlotLocation.getSequence())){
			
			final PlotWorker worker = new PlotWorker("Primary Data Track: " + newPlotRegion.toString(), chart) {
				
				@Override
				protected Boolean doInBackground() throws Exception {
					
					final DatabaseFetcher dataFetch = DatabaseFetcher.getInstance();
					
					// Cache the fetched locations per location set so each set is queried only once
					Map<LocationSet, List<Location>> ls2loc = new HashMap<LocationSet, List<Location>>();
					
					for (int i = 0; i < orderedLineSettings.length; i++){
						final LineSettings lineSettings = orderedLineSettings[i];
						final boolean isFiltered = lineSettings.isFiltered() && !ignoreDataSetFilters;
						
						if (isFiltered){ 
							// If filtered wait for the filter to complete
							DataFilter filter = lineSettings.getFilter();
							// The wait happens per filtered setting, before the cancel check.
							filter.startIfNeededAndBlockUntilDone(180L, TimeUnit.SECONDS); // If blocking too long, then gracefully fail
						} 	
						
						if (cancel)return false;
						
						final Series series = xySeriesList.get(i);
						
						// First fetch the locations if needed from the database - anything overlapping is needed so that image drawing is complete. 
						final List<Location> locations;
						LocationSet locationSet = lineSettings.getDataSet().getLocationSet();
						// Settings that share a location set reuse one fetch within this region.
						if (ls2loc.containsKey(locationSet)) locations = ls2loc.get(locationSet);
						else {
							locations = dataFetch.locations_GET_USING_OVERLAP_CRITERION(locationSet, newPlotRegion, LocationOverlapCriterion.AnyOverlap);
							ls2loc.put(locationSet, locations);
						}
						
						// Get the plot style and the data type
						final PlotLineFormat plotStyle = lineSettings.getLineStyle().getPlotStyle();
						final boolean integerData = (lineSettings.getDataSet().getDataType().getValueType() != ValueType.Decimal);
						
						if (cancel)return false;
						
						// Exactly one of these is non-null, chosen by bar style. Midpoint needs a
						// line setting and BarChart a bar setting.
						final MyXIntervalSeries xIntervalSeries = lineSettings.isBarStyle() ? (MyXIntervalSeries)series: null;
						final MyXYSeries xySeries = !lineSettings.isBarStyle() ? (MyXYSeries)series: null;
	
						if (!integerData){
							// Handle as decimal data
							final double[] dblData = dataFetch.data_GET_DECIMAL(lineSettings.getDataSet(), locations);
							if (cancel)return false;
							
							// Need to add to the GUI on the EDT
							SwingUtilities.invokeLater(new Runnable(){
								public void run(){
									
									// The unsorted fast path is only for XY series; bar points are
									// always added one by one.
									final boolean addWithoutSort = (xySeries!=null) && (dblData.length > maxItemsToAddWithSort);
									for (int i = 0; i < dblData.length; i++){
										// Only plot if the location was not previously loaded
										//Note: use the previous locations saved prior to adding the current target range to the previous locations object
										if (previousLocations.overlapsWithQueryLocation(locations.get(i)))continue;
										
										// Check if the point is a missing value or not passing the data filter
										if (!Double.isNaN(dblData[i]) && (!isFiltered || lineSettings.getFilter().passes(locations.get(i).getUNIQUE_ID()))) {
											numItems++; 
											switch (plotStyle){
												case Midpoint:{
													if (addWithoutSort) xySeries.addButDontSortOrNotify(locations.get(i).getMidpointRoundDown(), dblData[i]);
													else xySeries.add(locations.get(i).getMidpointRoundDown(), dblData[i], false); // suppress notify
													break;
												}
												case BarChart:{
													xIntervalSeries.add(locations.get(i), dblData[i], false);
													break;
												}
											}
										}
									}
									if (addWithoutSort) xySeries.sortData(); // call the sort() method and notify
									// One change event per batch, on whichever series was filled.
									if (xIntervalSeries != null) xIntervalSeries.fireSeriesChanged();
									else xySeries.fireSeriesChanged();
								}
							});
						}
						else if (integerData){
							// Get the integer data
							final Integer[] intData = dataFetch.data_GET_INTEGER(lineSettings.getDataSet(), locations);	
							if (cancel)return false;
							
							SwingUtilities.invokeLater(new Runnable(){
								public void run(){
									final boolean addWithoutSort = (xySeries!=null) && (intData.length > maxItemsToAddWithSort);
									for (int i = 0; i < intData.length; i++){
										// Only plot if the location was not previously loaded
										//Note: use the previous locations saved prior to adding the current target range to the previous locations object
										if (previousLocations.overlapsWithQueryLocation(locations.get(i))) continue;
										
										// Check whether the point is missing or not passing the data filter
										if (intData[i] != null && (!isFiltered || lineSettings.getFilter().passes(locations.get(i).getUNIQUE_ID()))) {
											numItems++;
											switch (plotStyle){
												case Midpoint:{
													if (addWithoutSort) xySeries.addButDontSortOrNotify(locations.get(i).getMidpointRoundDown(), intData[i]);
													else xySeries.add(locations.get(i).getMidpointRoundDown(), intData[i], false); // suppress notify
													break;
												}
												case BarChart:{
													xIntervalSeries.add(locations.get(i), intData[i], false);
													break;
												}
											}
										}								
									}
									// As above, one sort and one change event per batch.
									if (addWithoutSort) xySeries.sortData(); // call the sort() method and notify
									if (xIntervalSeries != null) xIntervalSeries.fireSeriesChanged();
									else xySeries.fireSeriesChanged();
								}
							});	
						}
					}
					return true;
				}
			};
		
			// Add the worker as a listener to allow for cancellation of this track if the overall display changes before all tracks finish
			worker.addCancelListener(this);
			worker.execute();
		}
	}
	
	
	public void domainChanged(double newXMin, double newXMax) {
		domainUpdate(newXMin, newXMax);
	}
	
	private synchronized void domainUpdate(double newXMin, double newXMax){
		
		// Extract the new view limits and update the currentPlotLocation record
		currentPlotLocation = new Location((int)Math.ceil(newXMin), (int)Math.floor(newXMax), true, currentPlotLocation.getSequence());
		
		//load the data
		loadData(currentPlotLocation, 5);
	}
	
	/**
	 * Extends the view by size on each side, clamped to 1 and the sequence length. A view of
	 * 100..200 with size 500 on length 1000 gives 1..700. Parts already loaded are skipped by
	 * loadData.
	 */
	public void cacheFlanks(int size){
		int minX = currentPlotLocation.getMin();
		int maxX = currentPlotLocation.getMax();
		loadData(
				new Location(Math.max(1, minX - size), 
						Math.min(currentPlotLocation.getSequence().getLength(),  maxX + size), true, currentPlotLocation.getSequence()), 
						1);
	}
	
	public void cancelRequested() {
		cancel = true;
	}
	
	public int getNumItems() {
		return 0;
	}
}
