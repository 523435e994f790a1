package plot.jfreechartOverride;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.Tick;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

import plot.random.RevertableAxis;
import plot.settings.TrackSettings;
import plot.settings.YAxisSettings;

import settings.GlobalSettings;
import settings.StaticSettings;

/**
 * The range axis of a line or bar track. The track's values, from {@link #getMinForTrack()} to
 * {@link #getMaxForTrack()}, fill the track's band, which lies from yBot to yTop on the stable
 * track axis (0 to 100), or on the stable zero axis for axis-bound tracks. The axis range itself
 * covers the whole data area and is worked out from that band, so {@link #setRange(Range)} takes
 * the track's values and the bounds follow the stable axis when it moves.
 * <p>
 * The current values are kept in the track's {@link YAxisSettings}. As an external axis it is
 * drawn only beside its band, in the font, color, side and visibility of those settings, and it
 * shares its column with the other axes of the plot instead of taking a column of its own.
 */
public class MyTrackAxis extends NumberAxis implements RevertableAxis {

	private static final long serialVersionUID = 1L;

	/** Alpha, out of 255, of the shading beside the band. */
	private static final int SHADING_ALPHA = 40;

	private final TrackSettings trackSettings;
	private final YAxisSettings yAxisSettings;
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
		super(null);
		this.trackSettings = trackSettings;
		this.yAxisSettings = trackSettings.getTrackStyle().getOptionalAxisSettings(true);
		this.trackYbot = trackYbot;
		this.trackYtop = trackYtop;
		this.originalMin = yValLow;
		this.originalMax = yValHigh;
		setAutoRange(false, false);
		if (this.yAxisSettings.hasCurrentMinMax()) {
			setRange(new Range(this.yAxisSettings.getCurrentMin(), this.yAxisSettings.getCurrentMax()), true, false);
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
		this.yAxisSettings.setCurrentMinMax(this.trackMin, this.trackMax);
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
	 * The settings the axis is drawn with and keeps its current values in.
	 */
	public YAxisSettings getYAxisSettings() {
		return this.yAxisSettings;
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
	public Paint getAxisLinePaint() {
		return this.yAxisSettings.getAxisExternalFontColor();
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
		double yTop = valueToJava2D(this.trackMax, dataArea, edge);
		double yBot = valueToJava2D(this.trackMin, dataArea, edge);
		g2.setPaint(getAxisLinePaint());
		g2.setStroke(getAxisLineStroke());
		g2.draw(new Line2D.Double(cursor, yTop, cursor, yBot));
	}

	/**
	 * Draws the axis, shades the column beside the band in the track's color if the global
	 * settings ask for it, and hands back the cursor where it was, so that the next axis is drawn
	 * in the same column.
	 */
	@Override
	public AxisState draw(Graphics2D g2, double cursor, Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge,
			PlotRenderingInfo plotState) {
		AxisState state = super.draw(g2, cursor, plotArea, dataArea, edge, plotState);
		if (isVisible() && GlobalSettings.getInstance().isShowExternalYTrackAxisShading()) {
			Color c = this.trackSettings.getTrackStyle().getColor();
			double yTop = valueToJava2D(this.trackMax, dataArea, edge);
			double yBot = valueToJava2D(this.trackMin, dataArea, edge);
			double xLeft = Math.min(cursor, state.getCursor());
			double width = Math.abs(cursor - state.getCursor());
			g2.setPaint(new Color(c.getRed(), c.getGreen(), c.getBlue(), SHADING_ALPHA));
			g2.fill(new Rectangle2D.Double(xLeft, yTop, width, yBot - yTop));
		}
		state.setCursor(cursor);
		return state;
	}

	/**
	 * Asks for at least the room this axis needs, without adding it to the room of the other axes
	 * on the same side (see {@link #draw}).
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
