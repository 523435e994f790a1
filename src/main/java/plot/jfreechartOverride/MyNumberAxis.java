package plot.jfreechartOverride;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.Tick;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;

import plot.random.AxisVisibleRangeListener;
import plot.random.RevertableAxis;
import plot.settings.YAxisSettings;

import settings.GlobalSettings;

/**
 * The primary y axis. Its font, color, side and visibility come from its {@link YAxisSettings},
 * which also hold its current values. It is told by the track height manager which part of the
 * plot height (0 to 100) is its own, above the tracks, and if the global settings limit it to that
 * part, it draws its ticks and line there only. Like {@link MyTrackAxis} it shares its column with
 * the other axes on its side.
 */
public class MyNumberAxis extends NumberAxis implements AxisVisibleRangeListener, RevertableAxis {

	private static final long serialVersionUID = 1L;

	private final YAxisSettings yAxisSettings;
	private final Integer trackNumber;
	private final double originalMin;
	private final double originalMax;
	private final boolean isTrackTitle;

	/** The part of the plot height the axis owns, on a scale of 0 (bottom) to 100 (top). */
	private double visibleTop = 100;
	private double visibleBot = 0;

	/**
	 * @param yAxisSettings settings the axis is drawn with and that hold its current values
	 * @param trackNumberOrZeroIfPrimaryAxis 0 for the primary axis
	 * @param originalMin lower bound the axis starts at and reverts to
	 * @param originalMax upper bound the axis starts at and reverts to
	 * @param isTrackTitle whether the axis belongs to a track title
	 */
	public MyNumberAxis(YAxisSettings yAxisSettings, Integer trackNumberOrZeroIfPrimaryAxis, double originalMin, double originalMax,
			boolean isTrackTitle) {
		super(null);
		this.yAxisSettings = yAxisSettings;
		this.trackNumber = trackNumberOrZeroIfPrimaryAxis;
		this.originalMin = originalMin;
		this.originalMax = originalMax;
		this.isTrackTitle = isTrackTitle;
		setAutoRange(false, false);
		setRange(new Range(originalMin, originalMax), true, false);
	}

	/**
	 * The settings the axis is drawn with and keeps its current values in.
	 */
	public YAxisSettings getYAxisSettings() {
		return this.yAxisSettings;
	}

	@Override
	public void setVisibleRangeScale100to0(double startX, double endX) {
		this.visibleTop = startX;
		this.visibleBot = endX;
		fireChangeEvent();
	}

	@Override
	public Integer getTrackNumberOrZeroIfPrimaryAxis() {
		return this.trackNumber;
	}

	@Override
	public boolean isTrackTitle() {
		return this.isTrackTitle;
	}

	/**
	 * The axis values live in the axis settings, as the values asked for before room was made for
	 * the tracks. Reverting sets them, and the axis, back to the original bounds.
	 */
	@Override
	public void revertToOriginalBounds() {
		this.yAxisSettings.setCurrentMinMax(this.originalMin, this.originalMax);
		setRange(this.originalMin, this.originalMax);
	}

	/**
	 * True when the axis settings hold no values or the original bounds.
	 */
	@Override
	public boolean isCurrentlyAtOriginalBounds() {
		if (!this.yAxisSettings.hasCurrentMinMax()) {
			return true;
		}
		return this.yAxisSettings.getCurrentMin() == this.originalMin && this.yAxisSettings.getCurrentMax() == this.originalMax;
	}

	@Override
	public boolean isVisible() {
		return super.isVisible() && this.yAxisSettings.isAxisExternalVisible();
	}

	@Override
	public Font getTickLabelFont() {
		return super.getTickLabelFont().deriveFont(this.yAxisSettings.getAxisExternalFontSize());
	}

	@Override
	public Paint getTickLabelPaint() {
		return this.yAxisSettings.getAxisExternalFontColor();
	}

	@Override
	public Paint getLabelPaint() {
		return this.yAxisSettings.getAxisExternalFontColor();
	}

	@Override
	public Paint getAxisLinePaint() {
		return this.yAxisSettings.getAxisExternalFontColor();
	}

	/**
	 * Whether only the part of the plot the axis owns is drawn on.
	 */
	private boolean isLimited() {
		return GlobalSettings.getInstance().isLimitPrimaryYAxisToAreaAboveTracks();
	}

	/**
	 * The value at the given height of the plot, 0 being the bottom and 100 the top.
	 */
	private double getValueAtScale100(double height) {
		return getLowerBound() + getRange().getLength() * height / 100.0;
	}

	/**
	 * If limited, only the ticks in the part of the plot the axis owns.
	 */
	@Override
	public List refreshTicks(Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge) {
		List ticks = super.refreshTicks(g2, state, dataArea, edge);
		if (!isLimited()) {
			return ticks;
		}
		double min = getValueAtScale100(this.visibleBot);
		double max = getValueAtScale100(this.visibleTop);
		List<Tick> visible = new ArrayList<Tick>();
		for (Object o : ticks) {
			Tick tick = (Tick) o;
			if (tick instanceof NumberTick) {
				double v = ((NumberTick) tick).getValue();
				if (v < min || v > max) {
					continue;
				}
			}
			visible.add(tick);
		}
		return visible;
	}

	/**
	 * If limited, the axis line runs along the part of the plot the axis owns only.
	 */
	@Override
	protected void drawAxisLine(Graphics2D g2, double cursor, Rectangle2D dataArea, RectangleEdge edge) {
		if (!isLimited()) {
			super.drawAxisLine(g2, cursor, dataArea, edge);
			return;
		}
		double yTop = valueToJava2D(getValueAtScale100(this.visibleTop), dataArea, edge);
		double yBot = valueToJava2D(getValueAtScale100(this.visibleBot), dataArea, edge);
		g2.setPaint(getAxisLinePaint());
		g2.setStroke(getAxisLineStroke());
		g2.draw(new Line2D.Double(cursor, yTop, cursor, yBot));
	}

	/**
	 * Hands back the cursor where it was, so that the next axis is drawn in the same column.
	 */
	@Override
	public AxisState draw(Graphics2D g2, double cursor, Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge,
			PlotRenderingInfo plotState) {
		AxisState state = super.draw(g2, cursor, plotArea, dataArea, edge, plotState);
		state.setCursor(cursor);
		return state;
	}

	/**
	 * Asks for at least the room this axis needs, without adding it to the room of the other axes
	 * on the same side.
	 */
	@Override
	public AxisSpace reserveSpace(Graphics2D g2, Plot plot, Rectangle2D plotArea, RectangleEdge edge, AxisSpace space) {
		AxisSpace mine = super.reserveSpace(g2, plot, plotArea, edge, new AxisSpace());
		if (space == null) {
			space = new AxisSpace();
		}
		space.ensureAtLeast(mine);
		return space;
	}
}
