/*
 * Bar track that draws one value per annotated location, as an interval bar spanning that location
 * on the x axis. The constructor builds a dataset, a renderer and a range axis on the shared
 * chart's plot, sizes the axis from every track in the same track set, then loads the initial
 * view. Each uncovered region gets a worker that fetches the overlapping locations and their
 * values off the Swing thread and, if needed, waits for the filter. The worker then adds the
 * surviving bars to the series on the event thread.
 */
package plot.track.worker.linebar;

import annotations.enums.LocationOverlapCriterion;
import annotations.enums.ValueType;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import data.filters.DataFilter;

import io.database.DatabaseFetcher;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.jfree.chart.JFreeChart;

import plot.MyXYPlot;
import plot.PlotAxisManager;
import plot.jfreechartOverride.MyTrackAxis;
import plot.jfreechartOverride.MyXIntervalSeries;
import plot.jfreechartOverride.MyXIntervalSeriesCollection;
import plot.jfreechartOverride.MyXYBarRenderer;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.track.worker.AbstractTrack;
import plot.track.worker.shape.PlotWorker;
import plot.utilities.TrackManager;

public class BarTrack extends AbstractTrack {

	private final TrackSettings trackSettings;
	private final Integer trackNumber;
	private final boolean isFiltered;
	private final MyXIntervalSeriesCollection xyCollection;
	private final MyXIntervalSeries xySeries;

	public BarTrack(Location plotLocation, TrackSettings trackSettings, PlotDisplaySettings settings,
			PlotAxisManager plotAxisManager, boolean ignoreDataSetFilters, JFreeChart chart){
		super(plotLocation, plotAxisManager, chart);
		this.trackSettings = trackSettings;
		// Filtering applies only when the track has a filter and the caller did not ask to ignore
		// data set filters.
		this.isFiltered = trackSettings.isFiltered() && !ignoreDataSetFilters;

		// Axis-bound tracks pass a null track number to the axis manager when it computes their
		// vertical band; other tracks pass their style order.
		if (trackSettings.getTrackStyle().isAxisBound()){
			trackNumber = null;
		}else{
			trackNumber = trackSettings.getTrackStyle().getOrder();
		}

		//Determine how big the Y axis should be based on this tracks DataSet type
		TrackManager manager = new TrackManager(settings.getTrackSettingsSorted(false), true);
		TrackManager.TrackSet tsSet = manager.getTrackSetForSettings(trackSettings);
		// Both bounds start at 0, so the axis always includes zero: preferred ranges -5..10 and
		// 0..20 give -5..20, while 1..5 alone gives 0..5.
		double yValLow = 0, yValHigh = 0;
		for (TrackSettings ts: tsSet.getTracks()){
			yValLow = Math.min(yValLow, ts.getDataSet().getDataType().getPreferredYmin());
			yValHigh = Math.max(yValHigh, ts.getDataSet().getDataType().getPreferredYmax());
		}

		//Create xyPlot and add to chart
		MyXYPlot plot1 = (MyXYPlot) chart.getXYPlot();
		this.xyCollection = new MyXIntervalSeriesCollection();
		this.xySeries = new MyXIntervalSeries(trackSettings, plotLocation.getSequence().getLength());
		this.xyCollection.addSeries(xySeries);
		int dataIndex = plot1.getNextAvailableDatasetIndex();
		plot1.setDataset(dataIndex, xyCollection);
		MyXYBarRenderer renderer = new MyXYBarRenderer();
		// A null generator for series 0 turns off tooltips for these bars.
		renderer.setSeriesToolTipGenerator(0, null);
		renderer.setSeriesPaint(0, trackSettings.getTrackStyle().getColor());
		// With y intervals enabled, each bar is drawn between the interval's low and high y
		// values.
		renderer.setUseYInterval(true);
		plot1.setRenderer(dataIndex, renderer);

		//Add the range to the appropriate axis; use new axis
		MyTrackAxis rangeAxis = new MyTrackAxis(trackSettings, plotAxisManager.getSegmentTrackYbot(trackNumber),
				plotAxisManager.getSegmentTrackYtop(trackNumber), yValLow, yValHigh);
		int axisIndex = plot1.getNextAvailableRangeAxisIndex();
		// Notification is deferred here; the dataset is mapped to this axis on the next line.
		plot1.setRangeAxis(axisIndex, rangeAxis, /*notifyNow*/false);
		plot1.mapDatasetToRangeAxis(dataIndex, axisIndex);

		plot1.registerSettings(trackSettings, settings.getIdForSettings(trackSettings).intValue(), renderer, xyCollection, 0, xySeries, rangeAxis);

		// Must stay last, because loading starts workers that read the series and settings fields
		// set above.
		loadData(currentPlotLocation);
	}

	@Override
	protected synchronized PlotWorker getPlotWorker(Location newPlotRegion, NonContinuousLocation previousLocations){
		
		PlotWorker worker = new PlotWorker("Bar Track: "+newPlotRegion.toString(), chart){

			@Override
			protected Boolean doInBackground() throws Exception {
				
				// These locations and the value arrays fetched below are matched by index, so the
				// value at i belongs to location i.
				final List<Location> locations = DatabaseFetcher.getInstance().locations_GET_USING_OVERLAP_CRITERION(
						trackSettings.getLocationSet(), newPlotRegion, LocationOverlapCriterion.AnyOverlap);
				if (BarTrack.this.cancel){
					return false;
				}
				boolean integerData = trackSettings.getDataSet().getDataType().getValueType() != ValueType.Decimal;
				

				if (isFiltered){
					DataFilter filter = trackSettings.getFilter();
					// Blocks this background thread for up to 180 seconds so that passes() below
					// works on a finished filter.
					filter.startIfNeededAndBlockUntilDone(180, TimeUnit.SECONDS);
				}
				if (BarTrack.this.cancel){
					return false;
				}
				
				if (!integerData){
					final double[] dblData = DatabaseFetcher.getInstance().data_GET_DECIMAL(trackSettings.getDataSet(), locations);
					// Series changes happen on the event thread; the worker returns true once this
					// runnable is queued, not once the bars are added.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							for (int i=0; i<dblData.length; i++){
								// Skips locations that overlap regions loaded before this request,
								// since an earlier load fetched them with the same any-overlap
								// rule and they may already be plotted.
								if (previousLocations.overlapsWithQueryLocation(locations.get(i))){ 
									continue;
								}
								if (isFiltered && !trackSettings.getFilter().passes(locations.get(i).getUNIQUE_ID())){
									continue;
								}
								// NaN marks a missing decimal value and adds neither a bar nor a
								// count.
								if (!Double.isNaN(dblData[i])){
									numItems++;
									xySeries.add(locations.get(i), dblData[i], false);
								}
							}
							// Items are added without notification, then a single change event
							// redraws the whole batch.
							xySeries.fireSeriesChanged();
						}});
				}
				else{				
					if (integerData){
						final Integer[] intData = DatabaseFetcher.getInstance().data_GET_INTEGER(trackSettings.getDataSet(), locations);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								int xyPolyIndex = 0;
								for (int i=0; i<intData.length; i++){
									if (previousLocations.overlapsWithQueryLocation(locations.get(i))){ 
										continue;
									}
									if (isFiltered && !trackSettings.getFilter().passes(locations.get(i).getUNIQUE_ID())){
										xyPolyIndex++;
										continue;
									}
									// A null integer marks a missing value.
									if (intData[i] != null){
										numItems++;
										xySeries.add(locations.get(i), intData[i].intValue(), false);
									}
									xyPolyIndex++;
								}
								xySeries.fireSeriesChanged();
							}
						});
					}
				}
				return true;
			}
		};
		return worker;
	}
}
