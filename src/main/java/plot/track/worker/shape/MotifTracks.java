/*
 * Scans the DNA sequence around the visible region for hits of every motif track and draws them in
 * stacked painters, one painter per track order. The constructor groups the motif track settings
 * by order and builds one MotifStackTrackPainter per order with that order's motifs and colors. It
 * registers each settings object against its order's painter and records the longest motif length.
 * Each worker fetches the sequence of the region widened by that length and scores it with each
 * motif. It drops hits covered by earlier scans, formats a score label per hit and passes the hits
 * to the right painter on the event thread.
 */
package plot.track.worker.shape;

import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.location.ValuedLocation;
import annotations.motifs.AffinityMotif;
import annotations.motifs.MotifHit;
import annotations.motifs.ScorableSeq;

import gui.main.BottomDisplay;

import io.database.DatabaseFetcher;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.apache.commons.math.util.MathUtils;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

import plot.MyXYPlot;
import plot.PlotAxisManager;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.track.painters.MotifStackTrackPainter;
import plot.track.worker.AbstractTrack;

import settings.StaticSettings;

public class MotifTracks extends AbstractTrack {
    private Map<TrackSettings, Integer> trackSettings2index = new HashMap<>();
    private List<TrackSettings> motifTracks;
    private int maxMotifLength;
    /**
     * Maps each track order to the single painter shared by all motif tracks with that order.
     */
    private final Map<Integer, MotifStackTrackPainter> order2xyData = new HashMap<>();
    private final ChartPanel chartPanel;
    /**
     * Grows by one widened region on each call to getPlotWorker. Workers compare their hits
     * against a copy taken before their own region was added.
     */
    private final NonContinuousLocation nclScanned = new NonContinuousLocation();
    /**
     * Formats affinity scores below 1 with two decimals and no leading zero, so 0.456 becomes
     * ".46".
     */
    private final NumberFormat psamFormat = new DecimalFormat(".00");

    public MotifTracks(final Location plotLocation, final PlotDisplaySettings settings, final PlotAxisManager plotAxisManager, ChartPanel chartPanel, JFreeChart chart) {
        super(plotLocation, plotAxisManager, chart);

        this.motifTracks = settings.getMotifTrackSettings();
        this.chartPanel = chartPanel;

        this.trackPreviousLocations = false;

        MyXYPlot xyPlot = (MyXYPlot) chart.getXYPlot();

        // LETS BIN THE TRACKS BY 'ORDER'
        Integer order;
        double yBot;
        double yTop;
        Map<Integer, Map<ScorableSeq, Color>> order2motif2color = new HashMap<>();
        Map<Integer, double[]> order2yBotTop = new HashMap<>(); // yBot is [0], yTop is [1]
        for (TrackSettings ts : motifTracks) {
            order = ts.getTrackStyle().getOrder();
            yTop = plotAxisManager.getSegmentTrackYtop(ts.getTrackStyle().getOrder());
            yBot = plotAxisManager.getSegmentTrackYbot(ts.getTrackStyle().getOrder());
            // Only the first settings object seen for an order supplies that order's y band. Later
            // tracks with the same order just add their motif and darkened color to the existing
            // map.
            if (!order2motif2color.containsKey(order)) {
                order2motif2color.put(order, new HashMap<ScorableSeq, Color>());
                order2yBotTop.put(order, new double[]{yBot, yTop});
            }
            // Motifs are map keys, so if two tracks in one order share a motif, only the last
            // track's color is kept.
            order2motif2color.get(order).put(ts.getOptionalMotif(), ts.getTrackStyle().getColor().darker());
        }

        // We have a set of colors and motifs for each ORDER
        // Now, add the motif annotation
        for (Integer ord : order2motif2color.keySet()) {
            MotifStackTrackPainter painterForThisOrder = new MotifStackTrackPainter(order2yBotTop.get(ord)[0], order2yBotTop.get(ord)[1], order2motif2color.get(ord), StaticSettings.STABLE_TRACK_AXIS_INDEX);
            order2xyData.put(ord, painterForThisOrder);
            xyPlot.addAnnotation(painterForThisOrder);
        }

        for (TrackSettings ts : motifTracks) {
            // register settings
            order = ts.getTrackStyle().getOrder();
            // Every settings object is registered against its order's shared painter, so several
            // settings objects can point at one painter.
            xyPlot.registerSettings(ts, settings.getIdForSettings(ts), order2xyData.get(order));
        }

        maxMotifLength = 0;
        // maxMotifLength is used to widen each scanned region so that hits crossing the plot edges
        // are still found.
        for (TrackSettings ts : motifTracks) {
            if (ts.getOptionalMotif().getLength() > maxMotifLength) {
                maxMotifLength = ts.getOptionalMotif().getLength();
            }
            trackSettings2index.put(ts, settings.getIdForSettings(ts));
        }

        // Failures in the first load are logged rather than thrown, so the track is still
        // constructed.
        try {
            loadData(currentPlotLocation);
        } catch (Exception e) {
            Logger.getLogger("log").log(Level.SEVERE, "Motif Track", e);
            e.printStackTrace();
        }
    }

    @Override
    protected synchronized PlotWorker getPlotWorker(final Location newPlotRegion, final NonContinuousLocation previousLocations) {
        // The copy is taken before this region is added, so hits inside this worker's own region
        // are not discarded as already scanned. Because the method is synchronized, two calls
        // cannot interleave the copy and the add.
        final NonContinuousLocation previousNCL = nclScanned.getCopy();

        // We are only 'painting' the range of the current plot.
        // However, we are searching for hits in a slightly larger region (flanks expanded by the longest motif).
        final Location expandedLocation = Location.expandFlanks(newPlotRegion, maxMotifLength);
        nclScanned.addLocation_IS_BOTTLENECK(expandedLocation);

        PlotWorker worker = new PlotWorker("Motif Calculations: " + newPlotRegion.toString(), chart) {
            @Override
            protected Boolean doInBackground() throws Exception {

                String sequence = DatabaseFetcher.getInstance().location_GET_DNA_SEQUENCE(expandedLocation);

                // An empty sequence ends the worker with false and draws no hits.
                if (sequence.isEmpty()) {
                    System.out.println("SEQUENCE FETCH FAILED!");
                    return false;
                }

                double yCoordinateScanningText = chart.getXYPlot().getRangeAxis().getRange().getUpperBound();
                yCoordinateScanningText = yCoordinateScanningText - (yCoordinateScanningText / 80.0);

                TrackSettings ts;
                ScorableSeq motif;
                boolean psam;

                for (int i = 0; i < motifTracks.size(); i++) {
                    ts = motifTracks.get(i);
                    // The order is looked up under the same key the painter was stored with.
                    final Integer oForIndex = ts.getTrackStyle().getOrder();

                    motif = ts.getOptionalMotif();
                    psam = motif instanceof AffinityMotif;
                    Double cutoff = motif.getSuggestedCutoff();

                    Thread.yield();

                    if (cancel) {
                        return false;
                    }

                    // A motif whose highest possible score is below its suggested cutoff can never
                    // produce a hit, so scoring it is skipped.
                    if (motif.getMaxPossibleScore() < cutoff) {
                        continue;
                    }

                    List<ValuedLocation> locs;

                    // Regions shorter than 250000 bases use the plain scoring call; longer ones
                    // use the variant that also receives this worker and the value 100000. A null
                    // result from either call is treated as too many hits.
                    if (expandedLocation.getLength() < 250000) {
                        locs = motif.scoreSequenceReturnHitsAboveOrEqualToCutoff(expandedLocation.getSequence(), expandedLocation.getMin(), sequence, cutoff, true);
                    } else {
                        locs = motif.scoreSequenceReturnHitsAboveCutoff(this, 100000, expandedLocation.getSequence(), expandedLocation.getMin(), sequence, cutoff, true);
                    }

                    if (cancel) {
                        return false;
                    }

                    final boolean tooManyHits = (locs == null);

                    final List<MotifHit> hits = new ArrayList<>();

                    if (!tooManyHits) {
                        String txt;
                        for (ValuedLocation loc : locs) {
                            // Hits lying fully inside an area scanned by an earlier worker,
                            // ignoring strand, were already drawn. Hits scored negative infinity
                            // are dropped.
                            if (previousNCL.fullyContainsIgnoreStrand(loc) || loc.getValue() == Double.NEGATIVE_INFINITY) {
                                continue;
                            }

                            // Affinity motifs with scores below 1 use the two-decimal format. All
                            // other scores are rounded to one decimal, so 7.34 gives "7.3".
                            if (psam && !(loc.getValue() >= 1.0)) {
                                txt = psamFormat.format(loc.getValue());
                            } else {
                                txt = ((Double) MathUtils.round(loc.getValue(), 1)).toString();
                            }
                            hits.add(new MotifHit(motif.getOptionalAnnotation().getUNIQUE_ID(), txt, loc));
                        }
                    }

                    // One event-thread task is queued per motif, even when there are no hits. The
                    // oForIndex key picks the painter for this motif's order. With too many hits
                    // the painter is told so instead of receiving hits, and only added hits
                    // trigger a repaint.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (chart == null) {
                                return;
                            }

                            boolean update = false;
                            if (!hits.isEmpty()) {
                                update = true;
                                numItems += hits.size();
                                (order2xyData.get(oForIndex)).addMotifHits(hits);
                            } else if (tooManyHits) {
                                (order2xyData.get(oForIndex)).tooManyHits();
                            }

                            if (update) {
                                chartPanel.getChart().fireChartChanged();
                            }
                        }
                    });
                }

                // Queued after all the per-motif tasks, so the event thread shows the status
                // message only after every hit list has been handed to its painter.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        BottomDisplay.getInstance().setText("Motif Scan completed", 1000);
                    }
                });

                return true;
            }
        };
        return worker;
    }
}
