package plot.jfreechartOverride;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.Tick;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;

import plot.random.AxisVisibleRangeListener;
import plot.random.RevertableAxis;
import plot.settings.YAxisSettings;

import settings.GlobalSettings;

/**
 * The primary y axis, drawn as its {@link YAxisSettings} say (see {@link MySettingsAxis}). It is
 * told by the track height manager which part of the plot height (0 to 100) is its own, above the
 * tracks, and if the global settings limit it to that part, it draws its ticks and line there
 * only.
 */
public class MyNumberAxis extends MySettingsAxis implements AxisVisibleRangeListener, RevertableAxis {

	private static final long serialVersionUID = 1L;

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
		super(yAxisSettings);
		this.trackNumber = trackNumberOrZeroIfPrimaryAxis;
		this.originalMin = originalMin;
		this.originalMax = originalMax;
		this.isTrackTitle = isTrackTitle;
		setAutoRange(false, false);
		setRange(new Range(originalMin, originalMax), true, false);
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
		getYAxisSettings().setCurrentMinMax(this.originalMin, this.originalMax);
		setRange(this.originalMin, this.originalMax);
	}

	/**
	 * True when the axis settings hold no values or the original bounds.
	 */
	@Override
	public boolean isCurrentlyAtOriginalBounds() {
		YAxisSettings yas = getYAxisSettings();
		if (!yas.hasCurrentMinMax()) {
			return true;
		}
		return yas.getCurrentMin() == this.originalMin && yas.getCurrentMax() == this.originalMax;
	}

	@Override
	public Paint getLabelPaint() {
		return getYAxisSettings().getAxisExternalFontColor();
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
		drawAxisLine(g2, cursor, dataArea, edge, getValueAtScale100(this.visibleBot), getValueAtScale100(this.visibleTop));
	}
}
