/*
 * Draws gene annotations as GenePoly shapes, optionally colored by a data set value and labeled
 * with a value or annotation text. The constructor fixes every display option from the track
 * settings, works out the vertical band, and creates and registers a GeneTrackPainter before the
 * first load. Each worker from getPlotWorker fetches the genes overlapping the region and builds
 * gene-to-color and gene-to-text maps. It then waits for the filter if one applies, turns the
 * genes that pass and are not yet drawn into polys in sorted order, and hands them to the painter
 * on the event thread.
 */
package plot.track.worker.shape;

import annotations.DataSet;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.ValueType;
import annotations.location.Location;
import annotations.location.NonContinuousLocation;
import annotations.location.gene.GeneAnno;

import data.filters.DataFilter;

import io.database.DatabaseFetcher;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

import plot.MyXYPlot;
import plot.PlotAxisManager;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.track.painters.GeneTrackPainter;
import plot.track.polys.GenePoly;
import plot.track.polys.TrackPoly;
import plot.track.worker.AbstractTrack;

import settings.StaticSettings;

import utilities.gui.ColorGradient;

public class GeneShapeTrack extends AbstractTrack {
    private final TrackSettings trackSettings;
    private boolean cancel = false;
    private final Color fillColor;
    private final Color borderColor;
    private final GeneTrackPainter genePainter;
    private final int RANGE_INDEX;
    private final boolean isFiltered;
    private final ChartPanel chartPanel;
    private final boolean colorGradient;
    private final boolean editMode;
    private final boolean doAnnotations;

    public GeneShapeTrack(final Location plotLocation, TrackSettings trackSettings, PlotDisplaySettings settings, final PlotAxisManager plotAxisManager, boolean ignoreDataSetFilters, ChartPanel chartPanel, JFreeChart chart) {
        super(plotLocation, plotAxisManager, chart);
        this.chartPanel = chartPanel;
        this.trackSettings = trackSettings;

        // Filtering applies only when the settings ask for it, and is dropped when
        // ignoreDataSetFilters is set for a track that has a data set. For example,
        // isFiltered()=true, ignore=true and hasDataSet()=true gives false, while ignore=true and
        // hasDataSet()=false still gives true.
        isFiltered = trackSettings.isFiltered() && (!ignoreDataSetFilters || !trackSettings.hasDataSet());
        colorGradient = trackSettings.isGradientMode();
        editMode = trackSettings.isEditMode();
        // Annotation text is looked up only for a plain location-set track: one with no motif, no
        // data set, and a location set flagged as containing annotated locations.
        doAnnotations = !(trackSettings.hasMotif()) && trackSettings.getLocationSet().isContainsAnnotatedLocations() && trackSettings.getDataSet() == null;
        // Axis-bound gene tracks draw against the zero axis; all others use the shared track axis.
        RANGE_INDEX = trackSettings.isAxisBoundGeneTrack() ? StaticSettings.STABLE_ZERO_AXIS_INDEX : StaticSettings.STABLE_TRACK_AXIS_INDEX;

        Color fill = trackSettings.getTrackStyle().getColor();
        // An alpha of 100 out of 255 makes the fill roughly 40% opaque, so overlapping genes stay
        // visible. The border is the same base color darkened twice.
        this.fillColor = new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), 100);
        this.borderColor = fill.darker().darker();

        double yBot;
        double yTop;
        Integer trackNumber = trackSettings.getTrackStyle().getOrder();
        // An axis-bound track is centred on zero: with a maximum axis-bound height of 10, yTop is
        // 5 and yBot is -5. Otherwise the band comes from the axis manager's segment for this
        // track's order.
        if (trackSettings.isAxisBoundGeneTrack()) {
            yTop = settings.getMaxAxisBoundTrackHeight() / 2.0;
            yBot = -yTop;
        } else {
            yTop = plotAxisManager.getSegmentTrackYtop(trackNumber);
            yBot = plotAxisManager.getSegmentTrackYbot(trackNumber);
        }
        genePainter = new GeneTrackPainter(trackSettings.getLocationSet().getSequenceSet().getSpecies(), this.borderColor, this.fillColor, yTop, yBot, trackSettings, settings.getIdForSettings(trackSettings), RANGE_INDEX, trackSettings.getPolygonMaker(), trackSettings.isGradientMode(), trackSettings.isEditMode(), true);

        MyXYPlot xyPlot = (MyXYPlot) chart.getXYPlot();

        xyPlot.registerSettings(trackSettings, settings.getIdForSettings(trackSettings), genePainter);

        xyPlot.addAnnotation(genePainter);
        // The painter is already registered and added at this point, so the first worker's polys
        // have somewhere to go.
        loadData(currentPlotLocation);
    }

    @Override
    protected synchronized PlotWorker getPlotWorker(final Location newPlotRegion, final NonContinuousLocation previousLocations) {
        PlotWorker worker = new PlotWorker("Gene Track: " + newPlotRegion.toString(), chart) {
            @Override
            protected Boolean doInBackground() throws Exception {

                // get genes
                List<GeneAnno> genes = new ArrayList<>();

                genes = DatabaseFetcher.getInstance().geneAnnos_GET_BY_SEQUENCE(trackSettings.getLocationSet(), newPlotRegion, LocationOverlapCriterion.AnyOverlap);
                // This check comes after the gene query, so cancellation skips the data-set
                // lookups but not the first fetch.
                if (cancel) {
                    return false;
                }

                Map<Location, Color> gene2color = new HashMap<>();
                Map<Location, String> gene2text = new HashMap<>();

                DataSet dsColorMode;

                // GradientMode
                if (colorGradient || editMode) {
                    // When gradient mode and edit mode are both set, the gradient-mode data set is
                    // used for colors.
                    if (colorGradient) {
                        dsColorMode = trackSettings.getTrackStyle().getOptionalGradientModeDataSet();
                    } else {
                        dsColorMode = trackSettings.getTrackStyle().getOptionalEditModeDataSet();
                    }
                    // The value arrays below are read by index against this array, so vals[i] is
                    // taken as the value of geneArray[i]. Each loop runs to vals.length.
                    Location[] geneArray = genes.toArray(new Location[genes.size()]);
                    ColorGradient cg = trackSettings.getTrackStyle().getOptionalEditOrColorModeGradient();
                    if (dsColorMode.getDataType().getValueType() == ValueType.Decimal) {
                        double[] vals = DatabaseFetcher.getInstance().data_GET_DECIMAL(dsColorMode, geneArray);
                        for (int i = 0; i < vals.length; i++) {
                            gene2color.put(geneArray[i], cg.getColor(vals[i]));
                            // In gradient or edit mode, the decimal color value also becomes the
                            // label when the track has no data set of its own and the value is not
                            // NaN. For example, 2.5 gives the text "2.5".
                            if (!(trackSettings.hasDataSet()) && !Double.isNaN(vals[i])) {
                                gene2text.put(geneArray[i], ((Double) vals[i]).toString());
                            }
                        }
                    } else {
                        Integer[] vals = DatabaseFetcher.getInstance().data_GET_INTEGER(dsColorMode, geneArray);
                        for (int i = 0; i < vals.length; i++) {
                            gene2color.put(geneArray[i], cg.getColor(vals[i]));
                            // Integer values label a gene only outside edit mode; a null value
                            // still gets a color lookup but no text.
                            if (!trackSettings.hasDataSet() && !editMode && vals[i] != null) {
                                gene2text.put(geneArray[i], vals[i].toString());
                            }
                        }
                    }
                }
                // Values from the track's own data set replace any label set from the color data
                // set for the same gene, because put overwrites the earlier entry.
                if (trackSettings.hasDataSet()) {
                    DataSet ds = trackSettings.getTrackStyle().getOptionalDataSet();
                    Location[] geneArray = genes.toArray(new Location[genes.size()]);

                    if (ds.getDataType().getValueType() == ValueType.Decimal) {
                        double[] vals = DatabaseFetcher.getInstance().data_GET_DECIMAL(ds, geneArray);
                        for (int i = 0; i < vals.length; i++) {
                            if (!Double.isNaN(vals[i])) {
                                gene2text.put(geneArray[i], ((Double) vals[i]).toString());
                            }
                        }
                    } else {
                        Integer[] vals = DatabaseFetcher.getInstance().data_GET_INTEGER(ds, geneArray);
                        for (int i = 0; i < vals.length; i++) {
                            if (vals[i] != null) {
                                gene2text.put(geneArray[i], vals[i].toString());
                            }
                        }
                    }
                } else if (doAnnotations) {
                    for (GeneAnno gene : genes) {
                        String[] anno = doAnnotations ? DatabaseFetcher.getInstance().locationAnno_GET(trackSettings.getLocationSet(), gene) : null;
                        // Only the first annotation field is used, and a gene whose first field is
                        // empty gets no text.
                        if (anno != null && !anno[0].isEmpty()) {
                            gene2text.put(gene, anno[0]);
                        }
                    }
                }

                if (isFiltered) {
                    DataFilter f = trackSettings.getFilter();
                    // Blocks this worker for up to 180 seconds while the filter runs, so passes()
                    // below is only asked after it has produced results.
                    f.startIfNeededAndBlockUntilDone(180, TimeUnit.SECONDS);
                }
                // Sorting happens after the maps are built. The maps are keyed by the gene
                // objects, so reordering does not affect the lookups; polys are then added in
                // sorted order.
                Collections.sort(genes);

                final List<TrackPoly> genePolys = new ArrayList<>();
                for (GeneAnno gene : genes) {
                    if (cancel) {
                        return false;
                    }
                    // Genes are filtered by unique id, and a filtered gene is never drawn even if
                    // it was fetched and labeled.
                    if (isFiltered && !trackSettings.getFilter().passes(gene.getUNIQUE_ID())) {
                        continue;
                    }
                    if (previousLocations.overlapsWithQueryLocation(gene)) {
                        continue;
                    }
                    Color shapeFillColor;
                    if (colorGradient || editMode) {
                        // In gradient or edit mode each gene's color comes from the map; otherwise
                        // every gene uses the shared translucent fill.
                        shapeFillColor = gene2color.get(gene);
                    } else {
                        shapeFillColor = fillColor;
                    }
                    String text = gene2text.containsKey(gene) ? gene2text.get(gene) : null;
                    genePolys.add(new GenePoly(gene, text, shapeFillColor, borderColor));
                    gene.getGeneIsoforms(); // ensures that the isoforms are loaded
                }

                // As in the other tracks, painter state, numItems and the repaint are changed only
                // on the event thread, and only when at least one poly was built.
                if (!genePolys.isEmpty()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            numItems += genePolys.size();
                            genePainter.addTrackPolys(genePolys);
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
