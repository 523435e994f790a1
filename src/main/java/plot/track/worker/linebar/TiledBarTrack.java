/*
 * Draws a tiled data set as a bar track on a shared chart, one bar per tile. The constructor finds
 * the tiled set for the track's location set and adds its own dataset, renderer and range axis to
 * the plot. It then fits the tile span to the visible length and loads the visible region. Each
 * loadData call starts one background PlotWorker per continuous region not yet loaded. A worker's
 * bars are added on the Swing event thread, and only while its ID is still in activeWorkerIDs and
 * the span has not changed since it started.
 */
package plot.track.worker.linebar;

import annotations.TiledSet;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import io.database.DatabaseFetcher;
import io.flatfiles.tiled.SpanTracker;
import io.flatfiles.tiled.TiledBlock;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XIntervalSeries;
import org.jfree.data.xy.XIntervalSeriesCollection;

import plot.MyXYPlot;
import plot.PlotAxisManager;
import plot.jfreechartOverride.MyTiledSetBarRenderer;
import plot.jfreechartOverride.MyTrackAxis;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.track.worker.AbstractTrack;
import plot.track.worker.shape.PlotWorker;
import plot.utilities.TrackManager;

public class TiledBarTrack extends AbstractTrack {
    /**
     * Null when the track style is axis-bound, otherwise the style's order; plotAxisManager uses
     * it to work out the top and bottom of this track's segment.
     */
    private final Integer trackNumber;

    private final TiledSet tiledSet;
    private final SpanTracker spanTracker;
    private final XIntervalSeriesCollection xyCollection;
    private final XIntervalSeries xySeries;
    /**
     * IDs of workers whose results are still wanted. Emptying the set in loadData makes any
     * pending result be dropped, because that result's event-thread task then fails to remove its
     * ID.
     */
    private final Set<Integer> activeWorkerIDs = new HashSet<Integer>();
    /**
     * Only ever incremented, so each worker started by this track gets a distinct ID.
     */
    private int currentWorkerID = 0;


    /**
     * Limits on loaded items and running workers before loadData clears everything. TiledLineTrack
     * also reads these through this class.
     */
    public static int maxNumberItems = 5000;
    public static int maxNumberWorkers = 5;

    public TiledBarTrack(Location plotLocation, TrackSettings trackSettings, PlotDisplaySettings settings,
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
        // Both bounds start at 0, so the range always includes zero. Preferred limits of 5 and 10
        // give an axis from 0 to 10.
        double yValLow = 0;
        double yValHigh = 0;
        for (TrackSettings ts : tsSet.getTracks()) {
            yValLow = Math.min(yValLow, ts.getDataSet().getDataType().getPreferredYmin());
            yValHigh = Math.max(yValHigh, ts.getDataSet().getDataType().getPreferredYmax());
        }

        MyXYPlot plot1 = (MyXYPlot) chart.getXYPlot();
        this.xyCollection = new XIntervalSeriesCollection();
        this.xySeries = new XIntervalSeries(trackSettings);
        xyCollection.addSeries(xySeries);
        int dataIndex = plot1.getNextAvailableDatasetIndex();
        plot1.setDataset(dataIndex, xyCollection);

        MyTiledSetBarRenderer renderer = new MyTiledSetBarRenderer();
        renderer.setSeriesToolTipGenerator(0, null);
        renderer.setSeriesPaint(0, trackSettings.getTrackStyle().getColor());
        renderer.setUseYInterval(true);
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
        // The span is fitted here before loadData so that loadData's old-span reading is already
        // sized to the initial length.
        spanTracker.adjustSpan(currentPlotLocation.getLength());
        loadData(currentPlotLocation);
    }

    @Override
    protected void loadData(final Location loadLocation) {
        // This is read before adjustSpan so that a change of span for the new length can be
        // detected.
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
        if (oldSpan != newSpanID[0] || numItems > maxNumberItems || activeWorkerIDs.size() > maxNumberWorkers) {
            xySeries.clear();
            activeWorkerIDs.clear();
            loadedDataLocation.clear();
            numItems = 0;
        }

        // The copy is taken before loadLocation is recorded, so workers can skip bars over regions
        // that were already drawn. After a reset it is an empty copy.
        final NonContinuousLocation previousLocations = trackPreviousLocations ? loadedDataLocation.getCopy() : null;
        // This must come before loadLocation is added, or nothing would be left as unique. Right
        // after a reset it covers the whole of loadLocation.
        final NonContinuousLocation newLocations = loadedDataLocation.getLocationsUniqueToQueryLocation(loadLocation);
        loadedDataLocation.addLocation_IS_BOTTLENECK(loadLocation);

        // Handle each block of new data to load (each continuous location)
        for (final Location newPlotRegion : newLocations.getOrderedUnidirectionalLocationsForSequence(currentPlotLocation.getSequence())) {
            final int workerID = currentWorkerID++;
            PlotWorker worker = getPlotWorker(newPlotRegion, previousLocations, newSpanID[0], newSpanID[1], workerID);
            activeWorkerIDs.add(workerID);
            worker.addCancelListener(TiledBarTrack.this);
            worker.execute();
        }
    }

    /**
     * This track never builds workers through this overload; loadData uses the five-argument
     * version below, which also carries the span, span ID and worker ID.
     */
    @Override
    protected synchronized PlotWorker getPlotWorker(Location newPlotRegion, NonContinuousLocation previousLocations) {
        return null;
    }

    @Override
    public void cacheFlanks(int size) {
        // Do Nothing
    }

    /**
     * The removal is posted to the event thread, where the tasks that add results also test and
     * remove IDs, so the set is only changed there after loading.
     */
    private void releaseWorker(final int workerID) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                activeWorkerIDs.remove(workerID);
            }
        });
    }

    private PlotWorker getPlotWorker(final Location newPlotRegion, final NonContinuousLocation previousLocations,
                                                  final int span, final int spanID, final int workerID) {
        PlotWorker worker = new PlotWorker("Tiled Bar Track: " + newPlotRegion.toString(), chart) {

            @Override
            protected Boolean doInBackground() throws Exception {

                // The fetch runs on the worker's background thread. Every early exit below
                // releases the ID so that the active-worker count falls.
                TiledBlock block = DatabaseFetcher.getInstance().tiledBlock_GET_OVERLAPPING_REGION(tiledSet, span, newPlotRegion);

                // A cancelled track reports false; a missing block or an outdated span reports
                // true with nothing added.
                if (TiledBarTrack.this.cancel) {
                    releaseWorker(workerID);
                    return false;
                }
                if (block == null) {
                    releaseWorker(workerID);
                    return true;
                }

                // The span ID is compared to the one captured at launch. If a later loadData
                // changed the span, this block's tiles have the wrong width.
                if (spanID != spanTracker.getCurrentSpanID()) {
                    releaseWorker(workerID);
                    return true;
                }

                // The block is narrowed to the region, and the returned count sizes both arrays
                // that loadArrays fills.
                int numValues = block.setOffsetBoundariesToMatchOverlappingRegionAndResetIterator(newPlotRegion.getMin(), newPlotRegion.getMax());
                final int[] xVals = new int[numValues];
                final double[] dblData = new double[numValues];

                block.loadArrays(xVals, dblData);

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Removing the ID both frees the worker's slot and checks that no reset
                        // has happened since launch; if the ID is already gone, the data is stale.
                        if (!activeWorkerIDs.remove(workerID)) {
                            return;
                        }
                        // Notification is held off while many bars are added and switched back on
                        // after the loop.
                        xySeries.setNotify(false);
                        final int seqLength = newPlotRegion.getSequence().getLength();

                        for (int i = 0; i < dblData.length; i++) {
                            if (spanID != spanTracker.getCurrentSpanID() || TiledBarTrack.this.cancel) {
                                return;
                            }
                            int x = xVals[i];
                            // Each tile covers span positions from its start, capped at the
                            // sequence end. For x=4951, a span of 100 and a length of 5000, the
                            // tile covers 4951 to 5000.
                            Location loc = new Location(x, Math.min(seqLength, x + span - 1), true, newPlotRegion.getSequence());

                            // Tiles overlapping the earlier loaded regions are already plotted, so
                            // they are skipped to avoid duplicates.
                            if (previousLocations != null && previousLocations.overlapsWithQueryLocation(loc)) {
                                continue;
                            }
                            // The half-unit widening makes the bar cover whole positions: 4951 to
                            // 5000 is drawn from 4950.5 to 5000.5, with the tile's value as its
                            // height.
                            xySeries.add(loc.getMin() - 0.5, loc.getMin() - 0.5, loc.getMax() + 0.5, dblData[i]);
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
