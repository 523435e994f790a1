/*
 * Draws alignment annotations from one location set as rectangle-based shapes on a chart track.
 * The constructor works out the colors, the vertical band and the genome list, creates an
 * AlignmentTrackPainter, registers it with the plot and starts the first load. Each later load
 * goes through getPlotWorker: its background task queries the overlapping locations, wraps each
 * one in an AlignedLocation and passes the resulting polys to the painter on the Swing event
 * thread. All workers the track creates share the painter, the colors and the genome array.
 */
package plot.track.worker.shape;

import annotations.LocationSet;
import annotations.align.AlignedLocation;
import annotations.enums.LocationOverlapCriterion;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;

import io.database.DatabaseFetcher;

import java.awt.Color;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

import plot.MyXYPlot;
import plot.PlotAxisManager;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.track.painters.AlignmentTrackPainter;
import plot.track.painters.BasicTrackPainter;
import plot.track.polys.AlignTrackPoly;
import plot.track.polys.RectanglePoly;
import plot.track.polys.TrackPoly;
import plot.track.worker.AbstractTrack;

import settings.StaticSettings;

public class AlignTrack extends AbstractTrack {
    private final Color fillColor;
    private final Color borderColor;
    private final int axisIndex;
    private final BasicTrackPainter trackPainter;
    /**
     * A null value is passed on to the axis manager's segment lookups; that is how an axis-bound
     * track asks for its vertical band.
     */
    private final Integer trackNumber; //null => axis bound
    private final Integer trackSettingsIndex;
    private final ChartPanel chartPanel;
    private final LocationSet locationSet;
    private final String[] genomes;

    public AlignTrack(final Location plotLocation, TrackSettings trackSettings, PlotDisplaySettings settings, PlotAxisManager plotAxisManager, JFreeChart chart, ChartPanel chartPanel) throws SQLException {
        super(plotLocation, plotAxisManager, chart);
        locationSet = trackSettings.getLocationSet();

        this.chartPanel = chartPanel;
        trackSettingsIndex = settings.getIdForSettings(trackSettings);
        Color baseColor = trackSettings.getTrackStyle().getColor();
        borderColor = baseColor.darker();
        fillColor = baseColor;
        axisIndex = StaticSettings.STABLE_TRACK_AXIS_INDEX;
        // Fetched once here and reused for every AlignedLocation that later workers build. A
        // database failure here surfaces as the constructor's SQLException, not inside a worker.
        genomes = DatabaseFetcher.getInstance().align_anno_GET(locationSet);

        if (trackSettings.getTrackStyle().isAxisBound()) {
            trackNumber = null;
        } else {
            trackNumber = trackSettings.getTrackStyle().getOrder();
        }

        double yBotCoordinateForPlotting = plotAxisManager.getSegmentTrackYbot(trackNumber);
        double yTopCoordinateForPlotting = plotAxisManager.getSegmentTrackYtop(trackNumber);

        trackPainter = new AlignmentTrackPainter(locationSet, borderColor, fillColor, yTopCoordinateForPlotting, yBotCoordinateForPlotting, trackSettings, trackSettingsIndex, axisIndex, new RectanglePoly(), trackSettings.getTrackStyle().getAlignmentDisplay());

        // The painter has to be registered and added as an annotation before loadData, because the
        // first worker pushes its results into it.
        MyXYPlot xyPlot = (MyXYPlot) chart.getXYPlot();
        xyPlot.registerSettings(trackSettings, trackSettingsIndex, trackPainter);
        xyPlot.addAnnotation(trackPainter);

        loadData(currentPlotLocation);
    }

    @Override
    protected synchronized PlotWorker getPlotWorker(final Location newPlotRegion, final NonContinuousLocation previousLocations) {
        PlotWorker worker = new PlotWorker("Alignment Track: " + newPlotRegion.toString(), chart) {
            @Override
            protected Boolean doInBackground() throws Exception {
                List<Location> locations;
                try {

                    // AnyOverlap also returns locations that only partly reach into the region, so
                    // a location that is only partly visible at an edge is still drawn.
                    locations = DatabaseFetcher.getInstance().locations_GET_USING_OVERLAP_CRITERION(locationSet, newPlotRegion, LocationOverlapCriterion.AnyOverlap);

                } catch (SQLException e) {
                    Logger.getLogger("log").log(Level.SEVERE, "Alignment Track", e);
                    e.printStackTrace();
                    return false;
                }

                // The cancel check comes after the query, so a cancelled worker still waits for
                // the database but builds no polys.
                if (cancel) {
                    return false;
                }

                final List<TrackPoly> xyPolys = new ArrayList<>();
                AlignedLocation alignLoc;
                TrackPoly xyPoly;

                for (Location location : locations) {
                    if (cancel) {
                        return false;
                    }
                    // Locations already drawn by earlier loads are skipped, so scrolling back over
                    // a region adds no duplicate polys.
                    if (previousLocations.overlapsWithQueryLocation(location)) {
                        continue;
                    }

                    alignLoc = new AlignedLocation(locationSet, genomes, location);
                    // The returned scores are not used here. The call runs on the worker thread
                    // before the location reaches the painter.
                    alignLoc.getScores();


                    xyPoly = new AlignTrackPoly(alignLoc, "", fillColor, borderColor);
                    xyPolys.add(xyPoly);

                }

                // Painter state, numItems and the chart change only on the event thread, and the
                // worker no longer touches the final list once it is handed over. Nothing is
                // scheduled when every location was skipped.
                if (!xyPolys.isEmpty()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            numItems += xyPolys.size();
                            trackPainter.addTrackPolys(xyPolys);
                            chartPanel.getChart().fireChartChanged();
                        }
                    });
                }
                return true;
            }
        };
        return worker;
    }
}
