/*
 * Keeps one plot series per tiled data set in step with the visible chart domain, loading tile
 * values in background workers and adding them to the chart on the Swing event thread. The
 * constructor adds a line series to the shared primary-axis collection, or builds a separate
 * interval dataset and bar renderer for bar-style settings, then loads the starting location. Each
 * domain change goes through loadData. That method adjusts every track's span and clears all
 * series when a span changes or an item or worker limit is passed. It then starts one PlotWorker
 * per region not loaded yet. Per-track worker ID sets, span IDs and a shared cancel flag let late
 * results be dropped.
 */
package plot.track.worker.linebar;

import annotations.TiledSet;
import annotations.enums.PlotLineFormat;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import gui.interfaces.CancelListener;

import io.database.DatabaseFetcher;
import io.flatfiles.tiled.SpanTracker;
import io.flatfiles.tiled.TiledBlock;

import java.awt.BasicStroke;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.data.general.Series;
import org.jfree.data.xy.XIntervalSeries;
import org.jfree.data.xy.XIntervalSeriesCollection;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import plot.MyXYPlot;
import plot.jfreechartOverride.MyTiledSetBarRenderer;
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
 * Index i in orderedLineSettings, xySeriesList, orderedTiledSets, spanTrackers, numItems,
 * currentWorkerIDs and activeWorkerIDsList always refers to the same track, and seriesIndices[i]
 * maps that track to its position in the shared line collection.
 */
public class TiledPrimaryDataTrack implements PlotDomainChangeListener, CancelListener, PlotItemCount {

	/**
	 * Replaced on each domain change; its length sets the initial spans and strokes, and its
	 * sequence limits which new regions get workers.
	 */
	private Location currentPlotLocation;
	/**
	 * Union of all regions already requested, shared by every track; it is cleared whenever any
	 * one track resets, which is why one reset forces all tracks to reload.
	 */
	private final NonContinuousLocation loadedDataLocation;
	private final JFreeChart chart;
	/**
	 * Polled by workers before and after each fetch and by the EDT tasks while they add points.
	 */
	private boolean cancel = false;

	// Primary Data Track
	private final LineSettings[] orderedLineSettings;
	/**
	 * Shared dataset holding only the line-style series; each bar-style series lives in a dataset
	 * of its own.
	 */
	private final XYSeriesCollection xySeriesPrimaryTrackLineCollection;
	private final List<Series> xySeriesList;
	private final List<TiledSet> orderedTiledSets;

	private final SpanTracker[] spanTrackers; // Tracks the span data currently represented in the above series arrays
	/**
	 * Position in the shared line collection for line tracks; 0 for bar tracks, which use series 0
	 * of their own dataset.
	 */
	private final int[] seriesIndices;
	/**
	 * Estimated points added since the last reset; passing TiledBarTrack.maxNumberItems triggers a
	 * reset.
	 */
	private int[] numItems;
	/**
	 * IDs of workers whose results are still awaited, per track; an EDT task removes its ID when
	 * it runs, and a task whose ID is already gone treats its data as stale.
	 */
	private final List<Set<Integer>> activeWorkerIDsList;
	/**
	 * Last ID handed out per track; these counters are never cleared, so IDs stay distinct across
	 * resets.
	 */
	private int[] currentWorkerIDs;
	/**
	 * Position in the shared line collection given to the first line-style series; later line
	 * series take the following positions.
	 */
	private final int firstXYLineSeriesIndex;

	/**
	 * Renderer of the shared line collection; its per-series span is kept equal to each line
	 * track's current span.
	 */
	private final MyXYLineAndShapeRenderer lineRenderer;

	/**
	 * Series must exist before the loop below, because the loop sets renderer spans by
	 * seriesIndices; the first load at the end then uses the spans chosen there.
	 */
	public TiledPrimaryDataTrack(JFreeChart chart, PlotDisplaySettings settings, int firstXYLineSeriesIndex,
			Location plotLocation) {

		this.chart = chart;
		this.xySeriesPrimaryTrackLineCollection = (XYSeriesCollection) chart.getXYPlot()
				.getDataset(StaticSettings.PRIMARY_AXIS_LINE_INDEX);
		this.currentPlotLocation = plotLocation;
		this.orderedLineSettings = settings.getLineSettingsTiledSetsOnly()
				.toArray(new LineSettings[0]);
		this.firstXYLineSeriesIndex = firstXYLineSeriesIndex;
		this.xySeriesList = new ArrayList<Series>();
		this.loadedDataLocation = new NonContinuousLocation();
		this.lineRenderer = (MyXYLineAndShapeRenderer) chart.getXYPlot()
				.getRenderer(StaticSettings.PRIMARY_AXIS_LINE_INDEX);
		this.seriesIndices = new int[this.orderedLineSettings.length];

		this.initXYSeries((MyXYPlot) chart.getXYPlot(), settings);
		// Maps each XY series to the TiledSet containing the corresponding data
		this.orderedTiledSets = new ArrayList<TiledSet>();
		// Tracks span information for each TiledSet
		this.spanTrackers = new SpanTracker[this.orderedLineSettings.length];
		this.numItems = new int[this.orderedLineSettings.length];
		// Tells how many plotworker have been requested per primary data track. Worker
		// ID's are incremented each time a new worker is
		// requested, and IDs are kept track of in "activeWorkerIDsList" so that stale
		// workers can be ignored when they return.
		this.currentWorkerIDs = new int[this.orderedLineSettings.length];
		this.activeWorkerIDsList = new ArrayList<Set<Integer>>(this.orderedLineSettings.length);

		int i = 0;
		for (LineSettings ls : this.orderedLineSettings) {
			TiledSet tiledSet = AnnoIndex.getInstance().tiledSet_GET_FOR_DATASET(ls.getDataSet());
			// Set the number of worker requests/responses to 0 for this data track
			this.numItems[i] = 0;
			this.currentWorkerIDs[i] = 0;
			this.activeWorkerIDsList.add(new HashSet<Integer>());
			this.orderedTiledSets.add(tiledSet);
			this.spanTrackers[i] = new SpanTracker(tiledSet);
			// Span is chosen from the initial plot length, so the first loadData call finds it
			// unchanged and does not reset.
			this.spanTrackers[i].adjustSpan(this.currentPlotLocation.getLength());
			if (!ls.isBarStyle()) {
				this.lineRenderer.setSpan(this.seriesIndices[i], this.spanTrackers[i].getCurrentSpan());
			}
			i++;
		}

		// Nothing is loaded yet, so workers are started for the whole initial location.
		this.loadData(plotLocation, 5);
	}

	/**
	 * Line tracks get consecutive positions starting at firstXYLineSeriesIndex: with settings
	 * line, bar, line and a first index of 3, seriesIndices becomes 3, 0, 4.
	 */
	private void initXYSeries(MyXYPlot plot, PlotDisplaySettings settings) {

		int xyLineSeriesIndex = this.firstXYLineSeriesIndex;
		int i = 0;
		ValueAxis rangeAxis = plot.getRangeAxis(0);

		for (LineSettings ls : this.orderedLineSettings) {
			
			if(ls.isBarStyle()) {
				// Bar-style data gets its own dataset and renderer, separate from the
				// shared line collection.
				
				// Placeholder in the seriesIndices array; bar series are not part of
				// the shared line collection.
				this.seriesIndices[i] = 0;
				XIntervalSeries series = new XIntervalSeries(ls);
				this.xySeriesList.add(series);

				// Create a collection for this series
				XIntervalSeriesCollection dataset = new XIntervalSeriesCollection();
				dataset.addSeries(series);
				// Each bar track takes a new dataset slot with its own renderer, mapped to the
				// range axis at PRIMARY_AXIS_LINE_INDEX, the same index used for the line
				// collection.
				int dataIndex = plot.getNextAvailableDatasetIndex();
				plot.setDataset(dataIndex, dataset);

				// Create the renderer for the data set and set to default color.
				MyTiledSetBarRenderer renderer = new MyTiledSetBarRenderer();
				renderer.setSeriesToolTipGenerator(0, null);
				renderer.setSeriesPaint(0, ls.getLineStyle().getColor());
				renderer.setUseYInterval(true);
				plot.setRenderer(dataIndex, renderer);
				plot.mapDatasetToRangeAxis(dataIndex, StaticSettings.PRIMARY_AXIS_LINE_INDEX);

				// Save settings
				plot.registerSettings(ls, settings.getIdForSettings(ls), renderer, dataset, 0, series, rangeAxis);
			} else {
				// Now add a new series to the shared line collection and renderer
				this.seriesIndices[i] = xyLineSeriesIndex;
				XYSeries series = new MyXYSeries(ls);
				this.xySeriesList.add(series);
				this.xySeriesPrimaryTrackLineCollection.addSeries(series);
				this.lineRenderer.setSeriesPaint(xyLineSeriesIndex, ls.getLineStyle().getColor());
				this.lineRenderer.setSeriesStroke(xyLineSeriesIndex,
						new DynamicStroke((BasicStroke) ls.getLineStyle().getStroke(), currentPlotLocation.getLength(),
								50000, .5f));
				// Save settings
				plot.registerSettings(ls, settings.getIdForSettings(ls), this.lineRenderer,
						this.xySeriesPrimaryTrackLineCollection, xyLineSeriesIndex, series, rangeAxis);
				xyLineSeriesIndex++;
			}

			i++;
		}

	}

	/**
	 * Called from the constructor and from domainUpdate; being synchronized, one call's span
	 * adjustment, resets and worker ID assignment finish before another call begins.
	 */
	private synchronized void loadData(Location loadLocation, int priority) {

		// Finish preparing data for plotting and launch a new PlotWorker for the new
		// chromosome ranges that need to be plotted.
		int[][] spanData = new int[this.orderedLineSettings.length][2];
		boolean resetAll = false;
		for (int i = 0; i < this.spanTrackers.length; i++) {
			LineSettings ls = this.orderedLineSettings[i];
			int oldSpan = this.spanTrackers[i].getCurrentSpan();
			this.spanTrackers[i].adjustSpan(loadLocation.getLength());
			int[] newSpanID = this.spanTrackers[i].getCurrentSpanAndID();
			if(oldSpan == newSpanID[0]) {
				// With an unchanged span, new points are estimated from the length still unloaded:
				// 10000 unloaded bases at span 100 add 100 to numItems.
				List<Location> tempLocs = this.loadedDataLocation.getLocationsUniqueToQueryLocation(loadLocation).getOrderedUnidirectionalLocations();
				int ttlCoverage = 0;
				for(Location l : tempLocs) {
					ttlCoverage += l.getLength();
				}
				numItems[i] += (ttlCoverage/newSpanID[0]);
			}
			// A span change leaves existing points at the wrong resolution, and too many points or
			// outstanding workers also force a fresh start.
			if (oldSpan != newSpanID[0] || this.numItems[i] > TiledBarTrack.maxNumberItems || activeWorkerIDsList.get(i).size() > TiledBarTrack.maxNumberWorkers) {
				if (ls.isBarStyle()) {
					((XIntervalSeries) this.xySeriesList.get(i)).clear();
				} else {
					((XYSeries) this.xySeriesList.get(i)).clear();
					this.lineRenderer.setSpan(this.seriesIndices[i], newSpanID[0]);
				}
				activeWorkerIDsList.get(i).clear();
				this.loadedDataLocation.clear();
				numItems[i] = 0;
				resetAll = true;
			}
			// Bring the span of each data track in line with the new plot location
			spanData[i] = newSpanID;
		}
		// loadedDataLocation was cleared, so every track will be refetched from scratch and must
		// also drop its points and pending worker IDs.
		if (resetAll) {
			for (int j = 0; j < this.xySeriesList.size(); j++) {
				if (this.orderedLineSettings[j].isBarStyle()) {
					((XIntervalSeries) this.xySeriesList.get(j)).clear();
				} else {
					((XYSeries) this.xySeriesList.get(j)).clear();
				}
				activeWorkerIDsList.get(j).clear();
				numItems[j] = 0;
			}
		}

		// Determine actual location(s) for which we need to load data (exclude anything
		// we previously loaded).
		NonContinuousLocation newLocations = this.loadedDataLocation.getLocationsUniqueToQueryLocation(loadLocation);

		// Update the loaded data location
		NonContinuousLocation previousLocations = this.loadedDataLocation.getCopy();
		// Marked as loaded at once so a following call does not start workers for the same region;
		// previousLocations was copied first, so workers skip only points inside regions loaded by
		// earlier calls.
		this.loadedDataLocation.addLocation_IS_BOTTLENECK(loadLocation);

		// One worker per region on the current sequence; for every track it gets a fresh ID,
		// registered as active before the worker runs.
		for (Location newPlotRegion : newLocations.getOrderedUnidirectionalLocationsForSequence(this.currentPlotLocation.getSequence())) {

			int[] workerIDs = new int[this.currentWorkerIDs.length];
			for (int i = 0; i < workerIDs.length; i++) {
				workerIDs[i] = ++this.currentWorkerIDs[i];
				this.activeWorkerIDsList.get(i).add(workerIDs[i]);
			}

			PlotWorker worker = this.getPlotWorker(newPlotRegion, previousLocations, spanData, workerIDs);
			worker.addCancelListener(this);
			worker.execute();
		}

	}

	/**
	 * For each track in order, the worker fetches the tile block at the span captured in spanData
	 * and hands the values to the EDT; the captured span ID is compared with the tracker's current
	 * one before loading arrays and again for each point, so data for an outdated span is
	 * discarded.
	 */
	private PlotWorker getPlotWorker(Location newPlotRegion, NonContinuousLocation previousLocations, int[][] spanData, int[] workerIDs) {

		PlotWorker worker = new PlotWorker("Primary Tiled Set Track: " + newPlotRegion.toString(), chart) {
			@Override
			protected Boolean doInBackground() throws Exception {
				
				for (int i = 0; i < orderedLineSettings.length; i++) {
					LineSettings lineSettings = orderedLineSettings[i];
					if (cancel) {
						return false;
					}
					int span = spanData[i][0];
					int spanID = spanData[i][1];
					
					Series series = xySeriesList.get(i);
					TiledSet tiledSet = orderedTiledSets.get(i);
					PlotLineFormat plotStyle = lineSettings.getLineStyle().getPlotStyle();
					XIntervalSeries xIntervalSeries = lineSettings.isBarStyle() ? ((XIntervalSeries) series) : null;
					
					final MyXYSeries xySeries = !lineSettings.isBarStyle() ? (MyXYSeries) series : null;
					TiledBlock block = DatabaseFetcher.getInstance().tiledBlock_GET_OVERLAPPING_REGION(tiledSet, span, newPlotRegion);
					if (cancel) {
						return false;
					}
					if (block != null) {

						block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(newPlotRegion.getMin(),
								newPlotRegion.getMax());

						// Now queue up an addition of the data to the XYSeries. must be done on the EDT
						if (spanID == spanTrackers[i].getCurrentSpanID()) {
							// Returns the number of values inside the region, which sizes the
							// arrays that loadArrays fills.
							int numValues = block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(newPlotRegion.getMin(), newPlotRegion.getMax());
							int[] xVals = new int[numValues];
							double[] dblData = new double[numValues];
							
							block.loadArrays(xVals, dblData);

							final int currentIndex = i;
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									// A missing ID means a reset cleared the set after this worker
									// started, so its data is stale.
									if(!activeWorkerIDsList.get(currentIndex).remove(workerIDs[currentIndex])) {
										return;
									}
									if(xIntervalSeries != null) {
										//disable bar plot notification while points are added
										xIntervalSeries.setNotify(false);
									}
									
									// Large line batches are appended unsorted and sorted once
									// after the loop instead of being sorted on each add.
									boolean addWithoutSort = xySeries != null && dblData.length>PrimaryDataTrack.maxItemsToAddWithSort;
									// Draws each tile at its centre: with span 100, a tile
									// starting at x 1000 covers 1000 to 1099 and is plotted at
									// 1049.
									int midpointAddition = (span-1)/2;
									for (int i = 0; i < dblData.length; i++) {
										if (spanID != spanTrackers[currentIndex].getCurrentSpanID() || cancel) {
											if(xIntervalSeries != null) {
												xIntervalSeries.setNotify(true);
											}
											return;
										}
										
										int x = xVals[i];
										Location loc = new Location(x, x+span-1, true, newPlotRegion.getSequence());
										// Tiles overlapping regions loaded before this call are
										// skipped so their points are not added twice.
										if (!previousLocations.overlapsWithQueryLocation(loc)) {
											switch (plotStyle) {
											case Midpoint:
												if(addWithoutSort) {
													xySeries.addButDontSortOrNotify(x+midpointAddition, dblData[i]); 
												} else {
													xySeries.add(x+midpointAddition, dblData[i], false);
												}
												break;
											case BarChart:
												// The bar extends half a unit past both ends: span
												// 100 at x 1000 gives 999.5 to 1099.5, so bars of
												// adjacent tiles meet.
												xIntervalSeries.add(loc.getMin() - .5, loc.getMin() - .5, loc.getMax() + .5, dblData[i]);
												break;
											default:
												break;
											}
										}
									}
									if(addWithoutSort) {
										xySeries.sortData();
									}
									if(!(xIntervalSeries == null)) {
										xIntervalSeries.setNotify(true);
									}
									if(plotStyle == PlotLineFormat.Midpoint) {
										// Points were added without notification, so a single
										// event tells the chart to redraw.
										xySeries.fireSeriesChanged();
									}
								}
								
							});
						}
					} else {
						final int currentIndex = i;
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Even without a block the ID is retired, so the track's count of
								// outstanding workers drops.
								activeWorkerIDsList.get(currentIndex).remove(workerIDs[currentIndex]);
							}
						});
					}
				}
				return true;
			}
		};

		return worker;
	}

	@Override
	public void domainChanged(double newXMin, double newXMax) {
		this.domainUpdate(newXMin, newXMax);
	}

	/**
	 * Truncates the double bounds to ints, keeps the current sequence, and loads whatever part of
	 * the new range is not loaded yet.
	 */
	private synchronized void domainUpdate(double newXMin, double newXMax) {
		this.currentPlotLocation = new Location((int) newXMin, (int) newXMax, true,
				this.currentPlotLocation.getSequence());
		this.loadData(this.currentPlotLocation, 5);
	}

	public void cacheFlanks(int size) {
		// Not implemented for this track.
	}

	@Override
	public void cancelRequested() {
		// Sets the flag polled by workers and their EDT tasks; nothing in this class clears it, so
		// workers started later also stop at their first check.
		this.cancel = true;
	}

	@Override
	public int getNumItems() {
		// Item counts are not reported for this track.
		return 0;
	}
}
