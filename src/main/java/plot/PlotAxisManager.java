/*
 * Keeps a JFreeChart's y axes scaled around the tracks drawn under the data, and reports changes
 * to the x range. The constructor finds the plot's PlotIndex and builds a TrackHeightManager. It
 * then scales the primary line axis once and registers itself as a chart change listener. Every
 * primary rescale goes through scaleYAxes, which reserves plot height for tracks, aligns the
 * stable zero axis with the primary axis, stores the bounds and fires a chart change. Track axes
 * are set from renderer min/max data or reverted to their original bounds, and chartChanged
 * notifies domain listeners only when the primary domain bounds move.
 */
package plot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.event.ChartChangeEvent;
import org.jfree.chart.event.ChartChangeListener;
import org.jfree.chart.renderer.xy.XYItemRenderer;

import plot.jfreechartOverride.MyNumberAxis;
import plot.jfreechartOverride.MyTrackAxis;
import plot.random.AxisVisibleRangeListener;
import plot.random.RendererMinMaxTracker;
import plot.random.RevertableAxis;
import plot.random.TrackHeightManager;
import plot.settings.CommonSettings;
import plot.settings.PlotDisplaySettings;
import plot.settings.YAxisSettings;
import plot.utilities.PlotDomainChangeListener;

import settings.StaticSettings;

public class PlotAxisManager implements ChartChangeListener {
    private final JFreeChart chart;
    private final PlotIndex plotMap;
    private PlotDisplaySettings settings;
    /**
     * NaN until scaleYAxes first runs; after that it holds the primary range that was last
     * applied.
     */
    private double lastChartYTop = Double.NaN;
    private double lastChartYBot = Double.NaN;
    /**
     * Seeded in the constructor from the primary domain axis, so chartChanged notifies only once
     * the x range differs from its starting value.
     */
    private double lastChartXmin;
    private double lastChartXmax;
    private final TrackHeightManager trackHeightManager;
    /**
     * Used when scaling to the preferred range or to a new min/max. The constructor's saved-range
     * path and scaleYAxesToFitCurrentValues pass true regardless of this flag.
     */
    private boolean keepYminAboveTracks;

    private final Set<PlotDomainChangeListener> domainListeners;
    /**
     * Read once in the constructor. When it is non-null, every primary rescale writes the chosen
     * min/max back into it.
     */
    private final YAxisSettings optionalYAxisSettings;

    public PlotAxisManager(JFreeChart chart, PlotDisplaySettings displaySettings, boolean titlesVisibleAndAboveTracks, boolean keepYminAboveTracks) {
        this.chart = chart;
        this.plotMap = ((MyXYPlot) chart.getXYPlot()).getPlotIndex();
        this.settings = displaySettings;
        domainListeners = new HashSet<>();
        lastChartXmin = chart.getXYPlot().getDomainAxis(StaticSettings.PRIMARY_AXIS_LINE_INDEX).getLowerBound();
        lastChartXmax = chart.getXYPlot().getDomainAxis(StaticSettings.PRIMARY_AXIS_LINE_INDEX).getUpperBound();
        // Built before any scaling, because scaleYAxes reads the track space fractions from it.
        this.trackHeightManager = new TrackHeightManager(displaySettings, titlesVisibleAndAboveTracks, false);
        this.keepYminAboveTracks = keepYminAboveTracks;
        optionalYAxisSettings = displaySettings.getCurrentPrimaryYAxisSettingsOrNullIfNone();
        // A saved current range wins and is applied with the track-room flag forced on; otherwise
        // the preferred bottom and top from the display settings are used.
        double[] current = optionalYAxisSettings != null? optionalYAxisSettings.getCurrentMinMaxOrNull() : null;
        if (current != null) {
            scaleYAxes(null, current, true);
        } else {
            scaleYAxesToFitPreferredMinMax(null);
        }
        // Registered after the initial scaling, so the chart change fired by that scaling does not
        // reach chartChanged.
        chart.addChangeListener(this);
    }
    public boolean hasLineOrBar(int order) {
        return plotMap.hasLineOrBar(order);
    }
    public boolean isAlignment(int order) {
        return plotMap.isAlignment(order);
    }

    /**
     * Checks the axes of settings with this order and returns the answer of the first
     * RevertableAxis found in map iteration order; returns true when there is none, including when
     * nothing has this order.
     */
    public boolean isCurrentlyUsingDefaultAxisValues(int order) {
        Map<CommonSettings, XYItemRenderer> cs2rend = plotMap.getSettings2renderer();
        for (CommonSettings cs : cs2rend.keySet()) {
            if (cs.getOrderNeg1ForLineSettings() != order) {
                continue;
            }
            ValueAxis axis = plotMap.getSettings2axis().get(cs);
            if (axis instanceof RevertableAxis) {
                return ((RevertableAxis) axis).isCurrentlyAtOriginalBounds();
            }
        }
        return true;
    }

    public void scaleYAxesToFitPreferredMinMax(Set<Integer> ordersOrNullForAll) {
        scaleYAxes(ordersOrNullForAll, new double[] {settings.getPreferredYbot(), settings.getPreferredYtop() }, keepYminAboveTracks);
    }

    /**
     * Track axes are set inside the helper; the primary axis changes only if order -1 was included
     * and produced data. A null result means no renderer reported a range, and then no chart
     * change is fired.
     */
    public void scaleYAxesToFitCurrentValues(Set<Integer> ordersOrNullForAll) {
        double[] newMinMax = rescaleYAxesToFitCurrentValues(ordersOrNullForAll);
        if (newMinMax == null) {
            return;
        }
        scaleYAxes(ordersOrNullForAll, newMinMax, true);
    }

    public void scalePrimaryYAxisToFitNewMinMax(double[] minMax) {
        scaleYAxes(null, minMax, keepYminAboveTracks);
    }
    /**
     * Order -1 is the primary line axis; a given set without -1 only triggers a redraw.
     */
    private void scaleYAxes(Set<Integer> ordersOrNullForAll, double[] primaryMinMax, boolean keepYminAboveTracks) {
        if (ordersOrNullForAll != null && !ordersOrNullForAll.contains(-1)) {
            chart.fireChartChanged();
            return;
        }
        if (primaryMinMax == null) {
            System.out.println("WTF?");
            return;
        }
        double newChartTop = primaryMinMax[1];
        double newChartBot = primaryMinMax[0];
        if (optionalYAxisSettings != null) {
            optionalYAxisSettings.setCurrentMinMax(primaryMinMax[0], primaryMinMax[1]);
        }

        // Both values are used below as fractions of the full plot height.
        double neededTrackSpace = trackHeightManager.getPercentOfPlotRequiredForTracks();

        double neededSubZeroAxisBoundItemSpace = trackHeightManager.getPercentOfPlotRequiredForZeroBound();


        // Example: top 100, bottom 0, track fraction 0.2 gives span 100, calc (100-80)/0.8 = 25
        // and result -25, so the data fills 100/125 = 80% and the tracks get the lower 20%.
        // Math.min keeps a bottom that is already lower.
        if (settings.containsAnyPrimaryYAxisMaterial(false) && (keepYminAboveTracks)) {

            double span = newChartTop - newChartBot;

            // extend the bottom so the tracks get the needed fraction of the plot below the data
            double calc = (span - span*(1.0-neededTrackSpace)) / (1.0-neededTrackSpace);
            double result = newChartTop - span - calc;
            newChartBot = Math.min(result, newChartBot);

        }

        neededTrackSpace += neededSubZeroAxisBoundItemSpace/2.0; // A hair padded to allow the track items to lurk barely below y=0.0
        // The cap keeps the divisor below positive; at 0.99 the factor is 99.
        neededTrackSpace = Math.min(0.99, neededTrackSpace);
        // This applies whatever the flag. Example: top 100 and fraction 0.25 give -(0.25/0.75*100)
        // = -33.3, so y=0 sits a quarter of the way up the range.
        double maxAcceptableMinY = -1.0 * ((neededTrackSpace) / (1.0 - neededTrackSpace) * newChartTop);

        if (maxAcceptableMinY < newChartBot) {
            newChartBot = maxAcceptableMinY;
        }

        // Percent of the primary range lying above zero. Example: top 100 and bottom -33.3 give
        // 75, so the stable axis spans -25..75 and its 0 lands at the same height as the primary
        // 0.
        double heightOnRange = (newChartTop - 0.0) / (newChartTop - newChartBot) * 100.0;
        chart.getXYPlot().getRangeAxis(StaticSettings.STABLE_ZERO_AXIS_INDEX).setRange(heightOnRange - 100.0, heightOnRange);  // line 0.0 = track 0.0, line 1.0 = track top

        lastChartYTop = newChartTop;
        lastChartYBot = newChartBot;

        chart.getXYPlot().getRangeAxis(StaticSettings.PRIMARY_AXIS_LINE_INDEX).setRange(lastChartYBot, lastChartYTop);
        chart.fireChartChanged();

    }


    /**
     * Sets minMax[0]..minMax[1] on each MyTrackAxis of settings with this order and leaves other
     * axis types alone. It fires a change even when nothing matched.
     */
    public void rescaleTrackYAxis(int order, double[] minMax) {
        Map<CommonSettings, XYItemRenderer> cs2rend = plotMap.getSettings2renderer();
        for (CommonSettings cs : cs2rend.keySet()) {
            if (cs.getOrderNeg1ForLineSettings() != order) {
                continue;
            }
            ValueAxis axis = plotMap.getSettings2axis().get(cs);
            if (axis != null && axis instanceof MyTrackAxis) {
                axis.setRange(minMax[0], minMax[1]);
            }
        }
        chart.fireChartChanged();
    }

    /**
     * Builds one min/max envelope per order from renderers that are RendererMinMaxTracker. It
     * applies each envelope directly to the axes of non-primary orders and returns the order -1
     * envelope for scaleYAxes to apply, or null when no renderer reported a range.
     */
    private double[] rescaleYAxesToFitCurrentValues(Set<Integer> ordersOrNullForAll) {

        Map<CommonSettings, XYItemRenderer> cs2rend = plotMap.getSettings2renderer();

        Map<Integer, double[]> trackOrder2minmax = new HashMap<>();
        Map<Integer, Collection<ValueAxis>> trackOrder2axes = new HashMap<>();
        Map<Integer, Set<CommonSettings>> order2csSet = new HashMap<>();
        for (CommonSettings cs : cs2rend.keySet()) {

            if (ordersOrNullForAll != null && !ordersOrNullForAll.contains(cs.getOrderNeg1ForLineSettings())) {
                continue;
            }

            XYItemRenderer renderer = cs2rend.get(cs);
            if (renderer instanceof RendererMinMaxTracker) {
                double[] minmax = ((RendererMinMaxTracker) renderer).getMinMax(plotMap.getSettings2seriesIndex().get(cs));
                if (minmax != null) {
                    Integer order = cs.getOrderNeg1ForLineSettings();
                    // Several settings sharing an order are merged into one envelope: the lowest
                    // minimum and the highest maximum.
                    if (trackOrder2minmax.containsKey(order)) {
                        double[] prev = trackOrder2minmax.get(order);
                        prev[0] = Math.min(prev[0], minmax[0]);
                        prev[1] = Math.max(prev[1], minmax[1]);
                        order2csSet.get(order).add(cs);
                        trackOrder2axes.get(order).add(plotMap.getSettings2axis().get(cs));
                    } else {
                        trackOrder2minmax.put(order, minmax);
                        trackOrder2axes.put(order, new ArrayList<ValueAxis>());
                        trackOrder2axes.get(order).add(plotMap.getSettings2axis().get(cs));
                        order2csSet.put(order, new HashSet<CommonSettings>());
                        order2csSet.get(order).add(cs);
                    }
                }
            }
        }

        if (trackOrder2minmax.isEmpty()) {
            return null;
        }


        for (Integer order : trackOrder2minmax.keySet()) {
            // The primary order is skipped here, because its range still needs the track space
            // adjustment in scaleYAxes.
            if (order == -1) {
                continue;
            }
            Collection<ValueAxis> axes = trackOrder2axes.get(order);

            double[] minMax = trackOrder2minmax.get(order);
            // A flat series would give a zero-width range, so the range is stretched to reach 0.
            // All values 5 give 0..5, all values -3 give -3..0, and all zeros stay 0..0.
            if(minMax[0] == minMax[1]) {
                if (minMax[0] < 0) {
                    minMax[1] = 0;
                } else {
                    minMax[0] = 0;
                }
            }

            for (ValueAxis axis : axes) {
                axis.setRange(minMax[0], minMax[1]);
            }
        }

        // The primary envelope is returned without the flat-range widening.
        return trackOrder2minmax.get(-1);
    }

    /**
     * Restores original bounds on every RevertableAxis of the selected orders, then reruns
     * preferred scaling, which changes the primary axis only when the selection is null or holds
     * -1.
     */
    public void revertAxesToDefault(Set<Integer> ordersOrNullForAll) {
        for (Map.Entry<CommonSettings, ValueAxis> e : plotMap.getSettings2axis().entrySet()) {
            if (ordersOrNullForAll != null && !ordersOrNullForAll.contains(e.getKey().getOrderNeg1ForLineSettings())) {
                continue;
            }
            if (e.getValue() instanceof RevertableAxis) {
                if(e.getValue() instanceof MyNumberAxis) {

                }
                ((RevertableAxis)e.getValue()).revertToOriginalBounds();
            }
        }
        scaleYAxesToFitPreferredMinMax(ordersOrNullForAll);
        chart.fireChartChanged();
    }


    /**
     * Track geometry comes straight from the TrackHeightManager built in the constructor.
     */
    public double getTopOfTopTrack() {
        return trackHeightManager.getTopOfTopTrack();
    }
    public double getSegmentTrackYtop(Integer segmentTrackNumber) {
        return trackHeightManager.getSegmentTrackYtop(segmentTrackNumber);
    }
    public double getSegmentTrackYbot(Integer segmentTrackNumber) {
        return trackHeightManager.getSegmentTrackYbot(segmentTrackNumber);
    }
    public double getSegmentTrackYmid(Integer segmentTrackNumber) {
        return trackHeightManager.getSegmentTrackYmid(segmentTrackNumber);
    }
    public double getSmallestTrackHeight() {
        return trackHeightManager.getSmallestTrackHeight();
    }
    public double getSegmentTrackSpacer() {
        return trackHeightManager.getSegmentTrackSpacer();
    }
    private void notifyDomainListeners() {
        for (PlotDomainChangeListener l : domainListeners) {
            // Listeners receive the bounds that chartChanged has just stored.
            l.domainChanged(lastChartXmin, lastChartXmax);
        }
    }
    /**
     * Held in a HashSet, so adding the same listener twice registers it once, and notification
     * order is unspecified.
     */
    public void addPlotDomainChangedListener(PlotDomainChangeListener listener) {
        domainListeners.add(listener);
    }
    public void addAxisVisibleRangeListener(AxisVisibleRangeListener listener, boolean notifyOfCurrentStatus) {
        trackHeightManager.addListener(listener, notifyOfCurrentStatus);
    }

    @Override
    public void chartChanged(ChartChangeEvent ev) {
        if (lastChartXmin != chart.getXYPlot().getDomainAxis(StaticSettings.PRIMARY_AXIS_LINE_INDEX).getLowerBound()
                || lastChartXmax != chart.getXYPlot().getDomainAxis(StaticSettings.PRIMARY_AXIS_LINE_INDEX).getUpperBound()) {
            lastChartXmin = chart.getXYPlot().getDomainAxis(StaticSettings.PRIMARY_AXIS_LINE_INDEX).getLowerBound();
            lastChartXmax = chart.getXYPlot().getDomainAxis(StaticSettings.PRIMARY_AXIS_LINE_INDEX).getUpperBound();
            notifyDomainListeners();
        }
    }



}
