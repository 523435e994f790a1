package plot.jfreechartOverride;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.Tick;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

import plot.random.RevertableAxis;
import plot.settings.TrackSettings;

import settings.GlobalSettings;
import settings.StaticSettings;

/**
 * The range axis of a line or bar track. The track's values, from {@link #getMinForTrack()} to
 * {@link #getMaxForTrack()}, fill the track's band, which lies from yBot to yTop on the stable
 * track axis (0 to 100), or on the stable zero axis for axis-bound tracks. The axis range itself
 * covers the whole data area and is worked out from that band, so {@link #setRange(Range)} takes
 * the track's values and the bounds follow the stable axis when it moves.
 * <p>
 * The current values are kept in the track's axis settings, which it is drawn with (see
 * {@link MySettingsAxis}); as an external axis it is drawn only beside its band.
 */
public class MyTrackAxis extends MySettingsAxis implements RevertableAxis {

	private static final long serialVersionUID = 1L;

	/** Alpha, out of 255, of the shading beside the band. */
	private static final int SHADING_ALPHA = 40;

	private final TrackSettings trackSettings;
	private final double trackYbot;
	private final double trackYtop;
	private final double originalMin;
	private final double originalMax;
	private double trackMin;
	private double trackMax;

	/**
	 * Starts at the current values of the track's axis settings if they have any, else at
	 * yValLow to yValHigh, which are also the bounds {@link #revertToOriginalBounds()} returns to.
	 * 
	 * @param trackSettings the track
	 * @param trackYbot bottom of the track's band on the stable axis
	 * @param trackYtop top of the track's band on the stable axis
	 * @param yValLow value drawn at the bottom of the band
	 * @param yValHigh value drawn at the top of the band
	 */
	public MyTrackAxis(TrackSettings trackSettings, double trackYbot, double trackYtop, double yValLow, double yValHigh) {
		super(trackSettings.getTrackStyle().getOptionalAxisSettings(true));
		this.trackSettings = trackSettings;
		this.trackYbot = trackYbot;
		this.trackYtop = trackYtop;
		this.originalMin = yValLow;
		this.originalMax = yValHigh;
		setAutoRange(false, false);
		if (getYAxisSettings().hasCurrentMinMax()) {
			setRange(new Range(getYAxisSettings().getCurrentMin(), getYAxisSettings().getCurrentMax()), true, false);
		} else {
			setRange(new Range(yValLow, yValHigh), true, false);
		}
	}

	/**
	 * Takes the values the track band should span, stores them in the track's axis settings and
	 * sets the axis bounds that put them there.
	 */
	@Override
	public void setRange(Range range, boolean turnOffAutoRange, boolean notify) {
		this.trackMin = range.getLowerBound();
		this.trackMax = range.getUpperBound();
		getYAxisSettings().setCurrentMinMax(this.trackMin, this.trackMax);
		super.setRange(getAxisRange(), turnOffAutoRange, notify);
	}

	@Override
	public Range getRange() {
		return getAxisRange();
	}

	@Override
	public double getLowerBound() {
		return getAxisRange().getLowerBound();
	}

	@Override
	public double getUpperBound() {
		return getAxisRange().getUpperBound();
	}

	/**
	 * The bounds at which trackMin lands on the band bottom and trackMax on the band top. The band
	 * is read against the stable axis the track is placed on; without a plot, that axis is taken
	 * as 0 to 100. For example, values 0 to 10 in a band from 20 to 40 of 0 to 100 give bounds -10
	 * to 40.
	 */
	private Range getAxisRange() {
		double refLow = 0, refHigh = 100;
		Plot plot = getPlot();
		if (plot instanceof XYPlot) {
			int index = this.trackSettings.getTrackStyle().isAxisBound() ? StaticSettings.STABLE_ZERO_AXIS_INDEX
					: StaticSettings.STABLE_TRACK_AXIS_INDEX;
			ValueAxis reference = ((XYPlot) plot).getRangeAxis(index);
			if (reference != null) {
				refLow = reference.getLowerBound();
				refHigh = reference.getUpperBound();
			}
		}
		double bot = (this.trackYbot - refLow) / (refHigh - refLow);
		double top = (this.trackYtop - refLow) / (refHigh - refLow);
		double valuesPerAxis = (this.trackMax - this.trackMin) / (top - bot);
		double lower = this.trackMin - bot * valuesPerAxis;
		return new Range(lower, lower + valuesPerAxis);
	}

	/**
	 * The value drawn at the bottom of the band; smaller values are drawn there too.
	 */
	public double getMinForTrack() {
		return this.trackMin;
	}

	/**
	 * The value drawn at the top of the band; larger values are drawn there too.
	 */
	public double getMaxForTrack() {
		return this.trackMax;
	}

	@Override
	public void revertToOriginalBounds() {
		setRange(this.originalMin, this.originalMax);
	}

	@Override
	public boolean isCurrentlyAtOriginalBounds() {
		return this.trackMin == this.originalMin && this.trackMax == this.originalMax;
	}

	/**
	 * Only the ticks inside the band: the standard ticks that fall there, or, if the global
	 * settings ask for min/max labels only, one tick at each end of the band.
	 */
	@Override
	public List refreshTicks(Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge) {
		List ticks = super.refreshTicks(g2, state, dataArea, edge);
		List<Tick> inBand = new ArrayList<Tick>();
		if (GlobalSettings.getInstance().isTrackExtYAxisWithStandardTicks()) {
			// A little slack keeps ticks that sit on a band end despite rounding.
			double slack = (this.trackMax - this.trackMin) * 1e-9;
			for (Object o : ticks) {
				Tick tick = (Tick) o;
				if (tick instanceof NumberTick) {
					double v = ((NumberTick) tick).getValue();
					if (v < this.trackMin - slack || v > this.trackMax + slack) {
						continue;
					}
				}
				inBand.add(tick);
			}
		} else {
			TextAnchor anchor = edge == RectangleEdge.LEFT ? TextAnchor.CENTER_RIGHT : TextAnchor.CENTER_LEFT;
			NumberFormat format = NumberFormat.getInstance();
			inBand.add(new NumberTick(this.trackMin, format.format(this.trackMin), anchor, anchor, 0.0));
			inBand.add(new NumberTick(this.trackMax, format.format(this.trackMax), anchor, anchor, 0.0));
		}
		return inBand;
	}

	/**
	 * The axis line runs along the band only.
	 */
	@Override
	protected void drawAxisLine(Graphics2D g2, double cursor, Rectangle2D dataArea, RectangleEdge edge) {
		drawAxisLine(g2, cursor, dataArea, edge, this.trackMin, this.trackMax);
	}

	/**
	 * Shades the column beside the band in the track's color if the global settings ask for it.
	 */
	@Override
	protected void drawBesideAxis(Graphics2D g2, double cursor, double cursorAfterAxis, Rectangle2D dataArea, RectangleEdge edge) {
		if (isVisible() && GlobalSettings.getInstance().isShowExternalYTrackAxisShading()) {
			Color c = this.trackSettings.getTrackStyle().getColor();
			double yTop = valueToJava2D(this.trackMax, dataArea, edge);
			double yBot = valueToJava2D(this.trackMin, dataArea, edge);
			double xLeft = Math.min(cursor, cursorAfterAxis);
			double width = Math.abs(cursor - cursorAfterAxis);
			g2.setPaint(new Color(c.getRed(), c.getGreen(), c.getBlue(), SHADING_ALPHA));
			g2.fill(new Rectangle2D.Double(xLeft, yTop, width, yBot - yTop));
		}
	}
}
