package plot.jfreechartOverride;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.ui.RectangleEdge;

import plot.settings.YAxisSettings;

/**
 * A y axis drawn in the font, color and visibility of its {@link YAxisSettings}, which also name
 * its side and hold its current values. It shares its column with the other axes on its side: it
 * asks for no more room than the widest of them, and hands the cursor back where it was, so that
 * the next axis is drawn in the same column. The primary axis ({@link MyNumberAxis}) and the axes
 * of line and bar tracks ({@link MyTrackAxis}) are of this kind.
 */
public abstract class MySettingsAxis extends NumberAxis {

	private static final long serialVersionUID = 1L;

	private final YAxisSettings yAxisSettings;

	/**
	 * @param yAxisSettings settings the axis is drawn with and that hold its current values
	 */
	protected MySettingsAxis(YAxisSettings yAxisSettings) {
		super(null);
		this.yAxisSettings = yAxisSettings;
	}

	/**
	 * The settings the axis is drawn with and keeps its current values in.
	 */
	public YAxisSettings getYAxisSettings() {
		return this.yAxisSettings;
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
	 * Draws the axis line from the value low to the value high only.
	 */
	protected void drawAxisLine(Graphics2D g2, double cursor, Rectangle2D dataArea, RectangleEdge edge, double low, double high) {
		double yTop = valueToJava2D(high, dataArea, edge);
		double yBot = valueToJava2D(low, dataArea, edge);
		g2.setPaint(getAxisLinePaint());
		g2.setStroke(getAxisLineStroke());
		g2.draw(new Line2D.Double(cursor, yTop, cursor, yBot));
	}

	/**
	 * Draws the axis, then {@link #drawBesideAxis}, and hands back the cursor where it was, so
	 * that the next axis is drawn in the same column.
	 */
	@Override
	public AxisState draw(Graphics2D g2, double cursor, Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge,
			PlotRenderingInfo plotState) {
		AxisState state = super.draw(g2, cursor, plotArea, dataArea, edge, plotState);
		drawBesideAxis(g2, cursor, state.getCursor(), dataArea, edge);
		state.setCursor(cursor);
		return state;
	}

	/**
	 * Called once the axis is drawn, with the cursor before and after it; draws nothing here.
	 */
	protected void drawBesideAxis(Graphics2D g2, double cursor, double cursorAfterAxis, Rectangle2D dataArea, RectangleEdge edge) {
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
