/*
 * Draws a tiled data set as a line through one point per tile, on a shared chart. It follows the
 * same flow as the bar track: set up the dataset, renderer and axis, fit the span, then launch one
 * background PlotWorker per new continuous region. Each worker's points are added on the Swing
 * event thread, and only while its ID is still active and the span is unchanged. The renderer is
 * also given the current span, and its stroke is told about domain changes on the plot.
 */
package plot.track.worker.linebar;

import annotations.TiledSet;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import io.database.DatabaseFetcher;
import io.flatfiles.tiled.SpanTracker;
import io.flatfiles.tiled.TiledBlock;

import java.awt.BasicStroke;
import java.util.HashSet;
import java.util.List;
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
import plot.state.LineState;
import plot.track.worker.AbstractTrack;
import plot.track.worker.shape.PlotWorker;
import plot.utilities.DynamicStroke;
import plot.utilities.PlotDomainChangeListener;
import plot.utilities.TrackManager;

public class TiledLineTrack extends AbstractTrack {
    /**
     * Null for axis-bound styles, otherwise the style's order; it chooses this track's vertical
     * segment from plotAxisManager.
     */
    private final Integer trackNumber;

    private final XYSeriesCollection xyCollection;
    private final MyXYSeries xySeries;
    private final TiledSet tiledSet;
    private final SpanTracker spanTracker;
    private final MyXYLineAndShapeRenderer renderer;
    /**
     * Holds the IDs of workers whose results are still wanted; a reset in loadData empties it so
     * that late results are dropped.
     */
    private final Set<Integer> activeWorkerIDs = new HashSet<Integer>();
    private int currentWorkerID = 0;

    public TiledLineTrack(Location plotLocation, TrackSettings trackSettings, PlotDisplaySettings settings,
                          PlotAxisManager plotAxisManager, JFreeChart chart) {
        super(plotLocation, plotAxisManager, chart);

        if (!trackSettings.isTiled()) {
            throw new IllegalArgumentException("Must have Tiled Set track");
        }
        this.tiledSet = AnnoIndex.getInstance().tiledAnno_GET_FOR_LOCATIONSET(trackSettings.getLocationSet());

        if (trackSettings.getTrackStyle().isAxisBound()) {
            trackNumber = null;
        } else {
            trackNumber = trackSettings.getTrackStyle().getOrder();
        }

        TrackManager manager = new TrackManager(settings.getTrackSettingsSorted(false), true);
        TrackManager.TrackSet tsSet = manager.getTrackSetForSettings(trackSettings);
        // The line state defaults to lines, and the last non-null optional state among the track
        // set's styles wins.
        LineState lineState = LineState.Lines;
        // Unlike the bar track, the bounds start at the extremes, so the axis spans only the
        // preferred limits. Limits of 5 and 10 give 5 to 10. With no tracks, both bounds keep
        // their starting values.
        double yValLow = Double.MAX_VALUE;
        double yValHigh = Double.NEGATIVE_INFINITY;
        for (TrackSettings ts : tsSet.getTracks()) {
            yValLow = Math.min(yValLow, ts.getDataSet().getDataType().getPreferredYmin());
            yValHigh = Math.max(yValHigh, ts.getDataSet().getDataType().getPreferredYmax());
            LineState ls = ts.getTrackStyle().getOptionalLineState();
            if (ls != null) {
                lineState = ls;
            }
        }

        MyXYPlot plot1 = (MyXYPlot) chart.getXYPlot();
        this.xyCollection = new XYSeriesCollection();
        this.xySeries = new MyXYSeries(trackSettings);
        xyCollection.addSeries(xySeries);
        int dataIndex = plot1.getNextAvailableDatasetIndex();
        plot1.setDataset(dataIndex, xyCollection);

        this.renderer = new MyXYLineAndShapeRenderer(lineState);
        this.renderer.setDrawSeriesLineAsPath(true);
        this.renderer.setSeriesPaint(0, trackSettings.getTrackStyle().getColor());
        // The track's stroke is wrapped in a DynamicStroke, built from the current plot length and
        // fixed parameters.
        this.renderer.setSeriesStroke(0, new DynamicStroke((BasicStroke) trackSettings.getTrackStyle().getStroke(),
                currentPlotLocation.getLength(), 50000, 0.75f));
        // The cast relies on the series stroke being the DynamicStroke set just above; registering
        // it lets it receive plot domain changes.
        plotAxisManager.addPlotDomainChangedListener((PlotDomainChangeListener) this.renderer.getSeriesStroke(0));
        plot1.setRenderer(dataIndex, renderer);

        MyTrackAxis rangeAxis = new MyTrackAxis(trackSettings,
                plotAxisManager.getSegmentTrackYbot(trackNumber),
                plotAxisManager.getSegmentTrackYtop(trackNumber),
                yValLow, yValHigh);
        int axisIndex = plot1.getNextAvailableRangeAxisIndex();
        plot1.setRangeAxis(axisIndex, rangeAxis, false);
        plot1.mapDatasetToRangeAxis(dataIndex, axisIndex);

        plot1.registerSettings(trackSettings, settings.getIdForSettings(trackSettings), renderer, xyCollection, 0, xySeries, rangeAxis);

        this.spanTracker = new SpanTracker(tiledSet);
        spanTracker.adjustSpan(currentPlotLocation.getLength());
        // The renderer gets the starting span here, and loadData updates it whenever a span change
        // resets the series.
        renderer.setSpan(0, spanTracker.getCurrentSpan());
        loadData(currentPlotLocation);
    }

    @Override
    public void cacheFlanks(int size) {

        // Do Nothing
    }

    @Override
    protected synchronized void loadData(final Location loadLocation) {
        final int oldSpan = spanTracker.getCurrentSpan();

        spanTracker.adjustSpan(loadLocation.getLength());
        final int[] newSpanID = spanTracker.getCurrentSpanAndID();

        if (oldSpan == newSpanID[0]) {
            // The span hasn't changed - add the approximate number of items just loaded
            List<Location> tempLocs = loadedDataLocation.getLocationsUniqueToQueryLocation(loadLocation).getOrderedUnidirectionalLocations();
            int ttlCoverage = 0;
            for (Location l : tempLocs) {
                ttlCoverage += l.getLength();
            }
            numItems += ttlCoverage / newSpanID[0];
        }

        // Check to see if there are two many items loaded in - delete the old data if that is the case
        if (oldSpan != newSpanID[0] || numItems > TiledBarTrack.maxNumberItems || activeWorkerIDs.size() > TiledBarTrack.maxNumberWorkers) {
            xySeries.clear();
            loadedDataLocation.clear();
            activeWorkerIDs.clear();
            numItems = 0;
            // The renderer's span is updated together with the reset, so the points loaded
            // afterwards are drawn with the new span.
            renderer.setSpan(0, newSpanID[0]);
        }

        // This is copied before loadLocation is added, so workers skip points over regions that
        // were already loaded.
        final NonContinuousLocation previousLocations = trackPreviousLocations ? loadedDataLocation.getCopy() : null;
        final NonContinuousLocation newLocations = loadedDataLocation.getLocationsUniqueToQueryLocation(loadLocation);
        loadedDataLocation.addLocation_IS_BOTTLENECK(loadLocation);

        // Handle each block of new data to load (each continuous location)
        for (final Location newPlotRegion : newLocations.getOrderedUnidirectionalLocationsForSequence(currentPlotLocation.getSequence())) {
            final int workerID = currentWorkerID++;
            PlotWorker worker = getPlotWorker(newPlotRegion, previousLocations, newSpanID[0], newSpanID[1], workerID);
            worker.addCancelListener(TiledLineTrack.this);
            activeWorkerIDs.add(workerID);
            worker.execute();
        }
    }

    /**
     * The removal runs on the event thread, the same thread that checks and removes IDs when
     * results arrive.
     */
    private void releaseWorkerID(final int workerID) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                activeWorkerIDs.remove(workerID);
            }
        });
    }

    /**
     * Unused by this track; loadData calls the five-argument overload instead.
     */
    @Override
    protected synchronized PlotWorker getPlotWorker(Location newPlotRegion, NonContinuousLocation previousLocations) {
        return null;
    }

    protected synchronized PlotWorker getPlotWorker(final Location newPlotRegion, final NonContinuousLocation previousLocations,
                                                  final int span, final int spanID, final int workerID) {
        PlotWorker worker = new PlotWorker("Tiled Line Track: " + newPlotRegion.toString(), chart) {

            @Override
            protected Boolean doInBackground() throws Exception {

                TiledBlock block = DatabaseFetcher.getInstance().tiledBlock_GET_OVERLAPPING_REGION(tiledSet, span, newPlotRegion);

                if (TiledLineTrack.this.cancel) {
                    releaseWorkerID(workerID);
                    return false;
                }
                if (block == null) {
                    releaseWorkerID(workerID);
                    return true;
                }
                block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(newPlotRegion.getMin(), newPlotRegion.getMax());

                // The span ID captured at launch is compared with the current one; a mismatch
                // means the block's tiles no longer match the displayed span.
                if (spanID != spanTracker.getCurrentSpanID()) {
                    releaseWorkerID(workerID);
                    return true;
                }

                // This call's return value is the number of tiles in the region, and it sizes the
                // arrays that loadArrays fills.
                int numValues = block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(newPlotRegion.getMin(), newPlotRegion.getMax());
                final int[] xVals = new int[numValues];
                final double[] dblData = new double[numValues];

                block.loadArrays(xVals, dblData);

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // If a reset removed this ID, the data belongs to an older load and is
                        // discarded.
                        if (!activeWorkerIDs.remove(workerID)) {
                            return;
                        }
                        xySeries.setNotify(false);

                        // Above the PrimaryDataTrack threshold, points are added unsorted and
                        // sorted once at the end rather than kept sorted on each add.
                        final boolean addWithoutSort = dblData.length > PrimaryDataTrack.maxItemsToAddWithSort;
                        final int xMax = newPlotRegion.getSequence().getLength();

                        for (int i = 0; i < dblData.length; i++) {
                            if (spanID != spanTracker.getCurrentSpanID() || TiledLineTrack.this.cancel) {
                                return;
                            }
                            int x = xVals[i];
                            // This location is used only for the overlap test; the plotted point
                            // sits at the tile's start.
                            Location loc = new Location(x, Math.min(x + span - 1, xMax), true, newPlotRegion.getSequence());

                            if (previousLocations != null && previousLocations.overlapsWithQueryLocation(loc)) {
                                continue;
                            }

                            if (addWithoutSort) {
                                xySeries.addButDontSortOrNotify(xVals[i], dblData[i]);
                            } else {
                                // With the false flag the series is not notified here;
                                // notification is switched back on after the loop.
                                xySeries.add(xVals[i], dblData[i], false);
                            }
                        }
                        if (addWithoutSort) {
                            // A single sort after bulk adding puts the unsorted points back in x
                            // order for the line path.
                            xySeries.sortData();
                        }
                        xySeries.setNotify(true);
                    }
                });
                return true;
            }
        };
        return worker;
    }
}
