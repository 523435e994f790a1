package plot;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.Series;
import org.jfree.data.xy.XIntervalSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

import plot.jfreechartOverride.MyNumberAxis;
import plot.jfreechartOverride.MySettingsAxis;
import plot.jfreechartOverride.MyTiledSetBarRenderer;
import plot.jfreechartOverride.MyTrackAxis;
import plot.jfreechartOverride.MyXIntervalSeriesCollection;
import plot.jfreechartOverride.MyXYBarRenderer;
import plot.jfreechartOverride.MyXYLineAndShapeRenderer;
import plot.settings.CommonSettings;
import plot.settings.LineSettings;

import settings.StaticSettings;

/**
 * The XYPlot of a plot window. It keeps a {@link PlotIndex} of the renderer, dataset, series and
 * axis (or track painter) of every plotted setting, and draws the datasets of its own renderers
 * ({@link MyXYLineAndShapeRenderer}, {@link MyXYBarRenderer}, {@link MyTiledSetBarRenderer}) one
 * whole series at a time through their drawToCompletion methods; datasets of other renderers are
 * drawn by the XYPlot as usual. The sample lines of the inner legend are drawn after the legend's
 * box, so that they lie on it. Range axes of the plot's own kinds are placed on the side their
 * axis settings name.
 */
public class MyXYPlot extends XYPlot {

	private static final long serialVersionUID = 1L;

	private final PlotIndex plotIndex = new PlotIndex();
	private boolean tooltipEnabledForLinesAndBars = true;

	/**
	 * The renderer is for dataset 0, which is set later.
	 */
	public MyXYPlot(ValueAxis domainAxis, ValueAxis rangeAxis, XYItemRenderer renderer) {
		super(null, domainAxis, rangeAxis, renderer);
	}

	public PlotIndex getPlotIndex() {
		return this.plotIndex;
	}

	/**
	 * See {@link PlotIndex#registerSettings(CommonSettings, int, XYItemRenderer, XYDataset, int, Series, ValueAxis)}.
	 */
	public void registerSettings(CommonSettings settings, int trackSettingsIndex, XYItemRenderer renderer, XYDataset dataset,
			int seriesIndex, Series series, ValueAxis axis) {
		this.plotIndex.registerSettings(settings, trackSettingsIndex, renderer, dataset, seriesIndex, series, axis);
	}

	/**
	 * See {@link PlotIndex#registerSettings(CommonSettings, int, AbstractXYAnnotation)}.
	 */
	public void registerSettings(CommonSettings settings, int trackSettingsIndex, AbstractXYAnnotation trackPainter) {
		this.plotIndex.registerSettings(settings, trackSettingsIndex, trackPainter);
	}

	/**
	 * An index that holds no dataset, at or above the number of datasets held.
	 */
	public int getNextAvailableDatasetIndex() {
		int index = getDatasetCount();
		while (getDataset(index) != null) {
			index++;
		}
		return index;
	}

	/**
	 * An index that holds no range axis, at or above the number of range axes held.
	 */
	public int getNextAvailableRangeAxisIndex() {
		int index = getRangeAxisCount();
		while (getRangeAxis(index) != null) {
			index++;
		}
		return index;
	}

	/**
	 * The dataset registered for the settings, or null if it has none (e.g. a shape track, which
	 * has a track painter instead).
	 */
	public XYDataset getDatasetForSettings(CommonSettings settings) {
		return this.plotIndex.getSettings2dataset().get(settings);
	}

	/**
	 * The index of the range axis the dataset (which must belong to this plot) is drawn against.
	 */
	public int getRangeAxisForDataset(XYDataset dataset) {
		return getRangeAxisIndex(getRangeAxisForDataset(indexOf(dataset)));
	}

	/**
	 * Turns the tool tips of the line and bar items on or off, e.g. off while a point highlight
	 * shows its own.
	 */
	public void setTooltipEnabledForLinesAndBars(boolean enabled) {
		this.tooltipEnabledForLinesAndBars = enabled;
	}

	public boolean isTooltipEnabledForLinesAndBars() {
		return this.tooltipEnabledForLinesAndBars;
	}

	/**
	 * Turns spline smoothing on or off for the renderers of all data set lines (LineSettings).
	 */
	public void setSplineForAllLineSettings(boolean spline) {
		for (Map.Entry<CommonSettings, XYItemRenderer> e : this.plotIndex.getSettings2renderer().entrySet()) {
			if (e.getKey() instanceof LineSettings && e.getValue() instanceof MyXYLineAndShapeRenderer) {
				((MyXYLineAndShapeRenderer) e.getValue()).setSpline(spline);
			}
		}
	}

	/**
	 * A {@link MySettingsAxis} ({@link MyNumberAxis} or {@link MyTrackAxis}) goes to the external
	 * side of its axis settings.
	 */
	@Override
	public RectangleEdge getRangeAxisEdge(int index) {
		ValueAxis axis = getRangeAxis(index);
		if (axis instanceof MySettingsAxis) {
			return ((MySettingsAxis) axis).getYAxisSettings().getAxisExternalSide();
		}
		return super.getRangeAxisEdge(index);
	}

	/**
	 * Draws every series of the dataset at once if its renderer is one of the plot's own;
	 * otherwise leaves the dataset to the XYPlot.
	 */
	@Override
	public boolean render(Graphics2D g2, Rectangle2D dataArea, int index, PlotRenderingInfo info, CrosshairState crosshairState) {
		// The legend's sample lines wait for drawAnnotations.
		if (index == StaticSettings.STABLE_LEGEND_LINES_INDEX) {
			return !DatasetUtilities.isEmptyOrNull(getDataset(index));
		}
		// As in the XYPlot, a dataset without a renderer of its own is drawn by renderer 0.
		XYItemRenderer renderer = getRenderer(index);
		if (renderer == null) {
			renderer = getRenderer();
		}
		if (!(renderer instanceof MyXYLineAndShapeRenderer || renderer instanceof MyXYBarRenderer
				|| renderer instanceof MyTiledSetBarRenderer)) {
			return super.render(g2, dataArea, index, info, crosshairState);
		}
		XYDataset dataset = getDataset(index);
		if (DatasetUtilities.isEmptyOrNull(dataset)) {
			return false;
		}
		ValueAxis domainAxis = getDomainAxisForDataset(index);
		ValueAxis rangeAxis = getRangeAxisForDataset(index);
		if (domainAxis == null || rangeAxis == null) {
			return true;
		}
		EntityCollection entities = info == null ? null : info.getOwner().getEntityCollection();
		// As in the XYPlot, the series are drawn last to first unless the order is FORWARD, so by
		// default series 0 ends up on top.
		int count = dataset.getSeriesCount();
		boolean forward = getSeriesRenderingOrder() == SeriesRenderingOrder.FORWARD;
		for (int i = 0; i < count; i++) {
			int series = forward ? i : count - 1 - i;
			if (renderer instanceof MyXYLineAndShapeRenderer) {
				((MyXYLineAndShapeRenderer) renderer).drawToCompletion(g2, dataArea, this, domainAxis, rangeAxis, dataset, series, entities);
			} else if (renderer instanceof MyXYBarRenderer) {
				((MyXYBarRenderer) renderer).drawToCompletion(g2, dataArea, this, domainAxis, rangeAxis,
						(MyXIntervalSeriesCollection) dataset, series, entities);
			} else {
				((MyTiledSetBarRenderer) renderer).drawToCompletion(g2, dataArea, this, domainAxis, rangeAxis,
						(XIntervalSeriesCollection) dataset, series, entities);
			}
		}
		return true;
	}

	/**
	 * The XYPlot calls this after the foreground annotations of the renderers, among them the box
	 * and text of the inner legend ({@link PlotInnerLegend}), which belong to the legend's renderer.
	 * The legend's sample lines are drawn first, so they lie on that box, then the plot's own
	 * annotations.
	 */
	@Override
	public void drawAnnotations(Graphics2D g2, Rectangle2D dataArea, PlotRenderingInfo info) {
		super.render(g2, dataArea, StaticSettings.STABLE_LEGEND_LINES_INDEX, info, new CrosshairState());
		super.drawAnnotations(g2, dataArea, info);
	}
}
