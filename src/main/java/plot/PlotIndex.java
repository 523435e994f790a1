/*
 * Keeps the plot elements created for each settings object in parallel hash maps and answers
 * queries by track order. Renderer-backed settings are registered with a renderer, dataset,
 * series, series index and axis. Tracks drawn by an annotation are registered only with a painter,
 * so they are missing from the renderer map that every order query scans. The line-state methods
 * keep the style held on each settings object in step with the state on its
 * MyXYLineAndShapeRenderer. The getters hand out the maps themselves, which PlotAxisManager reads
 * for axis and min/max lookups.
 */
package plot;

import annotations.enums.PlotSegmentFormat;

import java.awt.Stroke;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.general.Series;
import org.jfree.data.xy.XYDataset;

import plot.jfreechartOverride.MyXYLineAndShapeRenderer;
import plot.settings.CommonSettings;
import plot.settings.LineSettings;
import plot.settings.LineStyle;
import plot.settings.TrackSettings;
import plot.settings.TrackStyle;
import plot.state.LineState;
import plot.utilities.DynamicStroke;

/**
 * Maps each CommonSettings to the plot elements (renderer, axis, dataset, series, track painter)
 * registered for it.
 */

public class PlotIndex {

    private Map<CommonSettings, XYItemRenderer> settings2renderer;
    private Map<CommonSettings, ValueAxis> settings2axis;
    private Map<CommonSettings, XYDataset> settings2dataset;
    private Map<CommonSettings, Series> settings2series;
    private Map<CommonSettings, Integer> settings2seriesIndex;
    private Map<CommonSettings, AbstractXYAnnotation> settings2trackPainter;
    /**
     * Filled by both registration methods with the caller's trackSettingsIndex; nothing here reads
     * it except its getter.
     */
    private Map<CommonSettings, Integer> settings2Index;

    public PlotIndex() {
        settings2renderer = new HashMap<CommonSettings, XYItemRenderer>();
        settings2axis = new HashMap<CommonSettings, ValueAxis>();
        settings2dataset = new HashMap<CommonSettings, XYDataset>();
        settings2series = new HashMap<CommonSettings, Series>();
        settings2seriesIndex = new HashMap<CommonSettings, Integer>();
        settings2trackPainter = new HashMap<CommonSettings, AbstractXYAnnotation>();
        settings2Index = new HashMap<CommonSettings, Integer>();
    }

    /**
     * Registering a key that is already present replaces its earlier entry in each of these maps.
     */
    public void registerSettings(CommonSettings settings, int trackSettingsIndex, XYItemRenderer renderer, XYDataset dataset, int seriesIndex,
                                 Series series, ValueAxis axis) {
        settings2renderer.put(settings, renderer);
        settings2axis.put(settings, axis);
        settings2dataset.put(settings, dataset);
        settings2Index.put(settings, trackSettingsIndex);
        settings2series.put(settings, series);
        settings2seriesIndex.put(settings, seriesIndex);
    }



    /**
     * This does not touch settings2renderer, so such settings are invisible to getSettings,
     * hasLine, hasLineOrBar and isAlignment.
     */
    public void registerSettings(CommonSettings settings, int trackSettingsIndex, AbstractXYAnnotation trackPainter) {
        settings2Index.put(settings, trackSettingsIndex);
        settings2trackPainter.put(settings, trackPainter);
    }

    /**
     * True when any renderer-backed settings draws a line: a track in line or GC style, or line
     * settings that are not bar style.
     */
    public boolean hasLine() {
        for (CommonSettings cs : settings2renderer.keySet()) {
            if (cs instanceof TrackSettings) {
                TrackSettings ts = (TrackSettings)cs;
                if (ts.isLineStyle() || ts.isGCStyle()) {
                    return true;
                }
            }
            if (cs instanceof LineSettings && !((LineSettings)cs).isBarStyle()) {
                return true;
            }
        }
        return false;
    }


    /**
     * The same test as hasLine(), limited to the settings that getSettings finds for this order.
     */
    public boolean hasLine(int order) {
        List<CommonSettings> settings = getSettings(order);
        for (CommonSettings cs : settings) {
            if (cs instanceof TrackSettings) {
                TrackSettings ts = (TrackSettings)cs;
                if (ts.isLineStyle() || ts.isGCStyle()) {
                    return true;
                }
            }
            if (cs instanceof LineSettings && !((LineSettings)cs).isBarStyle()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The primary order -1 always counts. Other orders need a renderer-backed TrackSettings in
     * line, GC or bar style; LineSettings at other orders are not counted.
     */
    public boolean hasLineOrBar(int order) {
        if (order == -1) {
            return true;
        }
        for (CommonSettings cs : settings2renderer.keySet()) {
            if (cs.getOrderNeg1ForLineSettings() == order && cs instanceof TrackSettings) {
                TrackSettings ts = (TrackSettings)cs;
                if (ts.isLineStyle() || ts.isGCStyle() || ts.isBarStyle()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The renderer is updated for every matched settings, even one that is neither LineSettings
     * nor TrackSettings and so has no style to change.
     */
    public void setLineState(Integer order, LineState ls) {
        List<CommonSettings> settings = getSettings(order);
        for (CommonSettings cs : settings) {
            if (cs instanceof LineSettings) {
                ((LineSettings)cs).getLineStyle().setLineState(ls);
            } else if (cs instanceof TrackSettings) {
                ((TrackSettings)cs).getTrackStyle().setOptionalLineState(ls);
            }
            if (settings2renderer.get(cs) instanceof MyXYLineAndShapeRenderer) {
                ((MyXYLineAndShapeRenderer)settings2renderer.get(cs)).setLineState(ls); // update on renderer
            }
        }
    }

    /**
     * Refreshes the maximum width of each DynamicStroke series stroke, and only for settings whose
     * series index was registered.
     */
    public void updateStrokes() {
        for (CommonSettings cs : settings2renderer.keySet()) {
            if (settings2renderer.get(cs) instanceof MyXYLineAndShapeRenderer) {
                MyXYLineAndShapeRenderer r = (MyXYLineAndShapeRenderer)settings2renderer.get(cs);
                if (settings2seriesIndex.containsKey(cs)) {
                    int index = settings2seriesIndex.get(cs);
                    Stroke s = r.getSeriesStroke(index);
                    if (s instanceof DynamicStroke) {
                        ((DynamicStroke)s).updateMaxStrokeWidth();
                    }
                }

            }
        }
    }
    /**
     * Each settings moves on from its own current state, so states that differ beforehand still
     * differ afterwards. advanceLineStateForAll instead sets every settings to one shared state.
     */
    public void advanceLineState(Integer order) {
        List<CommonSettings> settings =  getSettings(order);
        if (settings.isEmpty()) {
            return;
        }
        for (CommonSettings cs : settings) {
            if (cs instanceof LineSettings) {
                LineStyle style = ((LineSettings)cs).getLineStyle();
                style.setLineState(style.getLineState().getNext());
                if (settings2renderer.get(cs) instanceof MyXYLineAndShapeRenderer) {
                    ((MyXYLineAndShapeRenderer)settings2renderer.get(cs)).setLineState(style.getLineState());
                }
            } else if (cs instanceof TrackSettings) {
                TrackStyle style = ((TrackSettings)cs).getTrackStyle();
                style.setOptionalLineState(style.getOptionalLineState().getNext());
                if (settings2renderer.get(cs) instanceof MyXYLineAndShapeRenderer) {
                    ((MyXYLineAndShapeRenderer)settings2renderer.get(cs)).setLineState(style.getOptionalLineState());
                }
            }
        }

    }

    /**
     * Only entries whose renderer is a MyXYLineAndShapeRenderer change. Such a key that is not
     * LineSettings must be TrackSettings, or the cast throws.
     */
    public void setLineStateForAll(LineState ls) {
        for (Map.Entry<CommonSettings, XYItemRenderer> e : settings2renderer.entrySet()) {
            if (e.getValue() instanceof MyXYLineAndShapeRenderer) {
                ((MyXYLineAndShapeRenderer)e.getValue()).setLineState(ls);
                if (e.getKey() instanceof LineSettings) {
                    ((LineSettings)e.getKey()).getLineStyle().setLineState(ls);
                } else {
                    ((TrackSettings)e.getKey()).getTrackStyle().setOptionalLineState(ls);
                }
            }
        }
    }

    /**
     * Example: two renderers showing Shapes and one showing Lines give Shapes as the majority, so
     * all three become Shapes.getNext(). With no such renderers, nothing changes.
     */
    public void advanceLineStateForAll() {
        // find the most-represented linestyle
        LineState ls = getMajorityLineState();
        if (ls == null) {
            return;
        }
        // advance it one
        setLineStateForAll(ls.getNext());
    }

    /**
     * Counts the states read from the renderers, not from the settings styles.
     */
    private LineState getMajorityLineState() {
        Map<LineState, Integer> ls2count = new HashMap<>();
        for (Map.Entry<CommonSettings, XYItemRenderer> e : settings2renderer.entrySet()) {
            if(e.getValue() instanceof MyXYLineAndShapeRenderer) {
                LineState ls = ((MyXYLineAndShapeRenderer)e.getValue()).getLineState();
                if (ls2count.containsKey(ls)) {
                    ls2count.put(ls, ls2count.get(ls) + 1);
                } else {
                    ls2count.put(ls, 1);
                }
            }
        }
        if (ls2count.isEmpty()) {
            return null;
        }
        // Keeps every state that ties for the highest count, so the preference below can break
        // ties.
        int max = 0;
        Set<LineState> topLineState = new HashSet<>();
        for (Map.Entry<LineState, Integer> e : ls2count.entrySet()) {
            if (e.getValue() > max) {
                max = e.getValue();
                topLineState.clear();
                topLineState.add(e.getKey());
            } else if (e.getValue() == max) {
                topLineState.add(e.getKey());
            }
        }

        // on a tie: lines over shapes, lines&shapes over shapes
        if (topLineState.contains(LineState.Lines)) {
            // Example: a tie between Shapes and Both returns Both. Shapes is returned whenever
            // neither Lines nor Both is among the leaders.
            return LineState.Lines;
        }
        if (topLineState.contains(LineState.Both)) {
            return LineState.Both;
        }
        return LineState.Shapes;
    }

    /**
     * Decides from the first TrackSettings found for the order in map iteration order; if an order
     * has several, only that one is consulted. Order -1 is never an alignment.
     */
    public boolean isAlignment(int order) {
        if (order == -1) {
            return false;
        }
        for (CommonSettings cs : settings2renderer.keySet()) {
            if (cs.getOrderNeg1ForLineSettings() == order && cs instanceof TrackSettings) {
                TrackSettings ts = (TrackSettings)cs;
                return (ts.getTrackStyle().getSegmentFormat() == PlotSegmentFormat.TrackAlign);
            }
        }
        return false;
    }


    /**
     * Returns a new list in HashMap iteration order. It is empty when no renderer-backed settings
     * has this order.
     */
    public List<CommonSettings> getSettings(int order) {
        List<CommonSettings> settings = new ArrayList<>();
        for (CommonSettings cs : settings2renderer.keySet()) {
            if (cs.getOrderNeg1ForLineSettings() == order) {
                settings.add(cs);
            }
        }
        return settings;
    }


    /**
     * These getters return the live maps, so changes made by callers affect every query above.
     */
    public Map<CommonSettings, XYItemRenderer> getSettings2renderer() {
        return settings2renderer;
    }
    public Map<CommonSettings, ValueAxis> getSettings2axis() {
        return settings2axis;
    }
    public Map<CommonSettings, XYDataset> getSettings2dataset() {
        return settings2dataset;
    }
    public Map<CommonSettings, AbstractXYAnnotation> getSettings2trackPainter() {
        return settings2trackPainter;
    }
    public Map<CommonSettings, Integer> getSettings2Index() {
        return settings2Index;
    }

    public Map<CommonSettings, Series> getSettings2series() {
        return settings2series;
    }
    public Map<CommonSettings, Integer> getSettings2seriesIndex() {
        return settings2seriesIndex;
    }
}
