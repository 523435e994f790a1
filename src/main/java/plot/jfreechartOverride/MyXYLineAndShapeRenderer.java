package plot.jfreechartOverride;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math.ArgumentOutsideDomainException;
import org.apache.commons.math.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math.analysis.polynomials.PolynomialSplineFunction;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.RendererUtilities;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;

import plot.MyXYPlot;
import plot.random.RendererMinMaxTracker;
import plot.state.LineState;
import plot.track.utilities.XPixelFetcher;
import plot.track.utilities.YPixelFetcher;

/**
 * An XYLineAndShapeRenderer that draws a whole series in one pass (see
 * {@link #drawToCompletion(Graphics2D, Rectangle2D, XYPlot, ValueAxis, ValueAxis, XYDataset, int, EntityCollection)}),
 * with y values kept inside their track by the {@link YPixelFetcher}. Lines and markers follow a
 * {@link LineState}; lines can be smoothed with a natural cubic spline, and a line is broken where
 * two neighbouring points lie further apart than the series' span. The y range of the items drawn
 * last is kept for each series.
 */
public class MyXYLineAndShapeRenderer extends XYLineAndShapeRenderer implements RendererMinMaxTracker {

	private static final long serialVersionUID = 1L;

	/** Markers are circles of this diameter, in pixels. */
	private static final double MARKER_SIZE = 6;
	
	/** In LineState.Both, markers are left out when the visible points average fewer pixels apart than this. */
	private static final double MIN_PIXELS_PER_MARKER = 8;
	
	/** No entities are added for a series with more visible items than this. */
	private static final int MAX_ENTITIES = 3000;

	/** Keyed by series index: {min, max} of the y values drawn last, or null if none was a number. */
	private final Map<Integer, double[]> series2minmax = new HashMap<Integer, double[]>();

	/** Keyed by series index: the largest x distance between two points that are still joined by a line. */
	private final Map<Integer, Integer> series2span = new HashMap<Integer, Integer>();

	private boolean spline = false;

	/**
	 * @see XYLineAndShapeRenderer#XYLineAndShapeRenderer(boolean, boolean)
	 */
	public MyXYLineAndShapeRenderer(boolean lines, boolean shapes) {
		super(lines, shapes);
	}

	/**
	 * Lines and markers are shown as the line state says.
	 */
	public MyXYLineAndShapeRenderer(LineState lineState) {
		super(lineState.isLines(), lineState.isShapes());
	}

	/**
	 * Shows lines and markers as the line state says, for all series.
	 */
	public void setLineState(LineState lineState) {
		setBaseLinesVisible(lineState.isLines());
		setBaseShapesVisible(lineState.isShapes());
	}

	public LineState getLineState() {
		return LineState.getLineState(getBaseShapesVisible(), getBaseLinesVisible());
	}

	/**
	 * Sets the span of the series, for tiled data whose points stand for tiles of this many bases:
	 * two neighbouring points further apart than the span (a missing tile) are not joined. Series
	 * without a span are joined throughout.
	 */
	public void setSpan(int series, int span) {
		this.series2span.put(series, span);
		fireChangeEvent();
	}

	/**
	 * Turns natural cubic spline smoothing of the lines on or off.
	 */
	public void setSpline(boolean spline) {
		if (this.spline != spline) {
			this.spline = spline;
			fireChangeEvent();
		}
	}

	/**
	 * The per-item rendering path of the plot is not supported: a series is drawn through
	 * drawToCompletion.
	 */
	@Override
	public XYItemRendererState initialise(Graphics2D g2, Rectangle2D dataArea, XYPlot plot, XYDataset dataset, PlotRenderingInfo info) {
		throw new IllegalArgumentException("Method not supported by extended class");
	}

	/**
	 * Not supported, see {@link #initialise(Graphics2D, Rectangle2D, XYPlot, XYDataset, PlotRenderingInfo)}.
	 */
	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
			ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass) {
		throw new IllegalArgumentException("Method not supported by extended class");
	}

	/**
	 * Draws the visible part of one series: its line (broken at gaps wider than the span, and at
	 * NaN values), then its markers, and adds an entity for each visible item unless there are
	 * more than 3000. The visible y range is recorded for {@link #getMinMax(int)}.
	 */
	public void drawToCompletion(Graphics2D g2, Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis,
			XYDataset dataset, int series, EntityCollection entities) {

		// A hidden series keeps the min/max of its last drawn pass.
		if (!isSeriesVisible(series)) { return; }

		int itemCount = dataset.getItemCount(series);
		if (itemCount == 0) { return; }

		// One item beyond each end of the visible range is included, so lines run off the edges.
		int[] bounds = RendererUtilities.findLiveItems(dataset, series, domainAxis.getLowerBound(), domainAxis.getUpperBound());
		int first = Math.max(bounds[0] - 1, 0);
		int last = Math.min(bounds[1] + 1, itemCount - 1);

		XPixelFetcher xFetch = new XPixelFetcher(dataArea, domainAxis);
		YPixelFetcher yFetch = new YPixelFetcher(dataArea, rangeAxis);
		Integer span = this.series2span.get(series);

		double minY = Double.POSITIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		int numVisible = 0;

		// Runs of points that are joined by a line: each is a list of {x, y} in data units.
		List<List<double[]>> runs = new ArrayList<List<double[]>>();
		List<double[]> run = null;
		double lastX = Double.NaN;
		for (int item = first; item <= last; item++) {
			double x = dataset.getXValue(series, item);
			double y = dataset.getYValue(series, item);
			if (Double.isNaN(y)) {
				run = null;
				continue;
			}
			if (x >= domainAxis.getLowerBound() && x <= domainAxis.getUpperBound()) {
				numVisible++;
				minY = Math.min(minY, y);
				maxY = Math.max(maxY, y);
			}
			if (run == null || (span != null && x - lastX > span)) {
				run = new ArrayList<double[]>();
				runs.add(run);
			}
			run.add(new double[] {x, y});
			lastX = x;
		}
		this.series2minmax.put(series, numVisible == 0 ? null : new double[] {minY, maxY});

		g2.setPaint(lookupSeriesPaint(series));

		if (getItemLineVisible(series, 0)) {
			g2.setStroke(lookupSeriesStroke(series));
			for (List<double[]> points : runs) {
				if (points.size() < 2) { continue; }
				GeneralPath path = this.spline && points.size() > 2
						? getSplinePath(points, xFetch, yFetch)
						: getLinePath(points, xFetch, yFetch);
				g2.draw(path);
			}
		}

		// Markers are always drawn in Shapes state; in Both state only if they are not too crowded.
		boolean drawMarkers = getItemShapeVisible(series, 0)
				&& (!getItemLineVisible(series, 0) || numVisible * MIN_PIXELS_PER_MARKER <= dataArea.getWidth());

		boolean addEntities = entities != null && numVisible <= MAX_ENTITIES;
		// Tool tips are left out while the plot has them turned off for lines and bars.
		boolean tooltips = !(plot instanceof MyXYPlot) || ((MyXYPlot) plot).isTooltipEnabledForLinesAndBars();
		List<ChartEntity> entityList = new ArrayList<ChartEntity>();
		double r = MARKER_SIZE / 2;
		for (int item = first; item <= last; item++) {
			double x = dataset.getXValue(series, item);
			double y = dataset.getYValue(series, item);
			if (Double.isNaN(y) || x < domainAxis.getLowerBound() || x > domainAxis.getUpperBound()) { continue; }
			double xPixel = xFetch.getXpixelAtCoordinate(x);
			double yPixel = yFetch.getPixelAsDouble(y);
			if (drawMarkers) {
				g2.fill(new Ellipse2D.Double(xPixel - r, yPixel - r, MARKER_SIZE, MARKER_SIZE));
			}
			if (addEntities) {
				int e = getDefaultEntityRadius();
				String tip = null;
				XYToolTipGenerator generator = getToolTipGenerator(series, item);
				if (tooltips && generator != null) {
					tip = generator.generateToolTip(dataset, series, item);
				}
				entityList.add(new XYItemEntity(new Ellipse2D.Double(xPixel - e, yPixel - e, 2 * e, 2 * e), dataset, series, item, tip, null));
			}
		}
		for (ChartEntity e : entityList) {
			entities.add(e);
		}
	}

	/**
	 * Straight segments through the points.
	 */
	private GeneralPath getLinePath(List<double[]> points, XPixelFetcher xFetch, YPixelFetcher yFetch) {
		GeneralPath path = new GeneralPath();
		boolean firstPoint = true;
		for (double[] p : points) {
			float xPixel = (float) xFetch.getXpixelAtCoordinate(p[0]);
			float yPixel = (float) yFetch.getPixelAsDouble(p[1]);
			if (firstPoint) {
				path.moveTo(xPixel, yPixel);
				firstPoint = false;
			} else {
				path.lineTo(xPixel, yPixel);
			}
		}
		return path;
	}

	/**
	 * A natural cubic spline through the points, sampled at every pixel column between the first
	 * and the last point. Points sharing an x value with the point before are left out of the fit,
	 * since the spline needs strictly increasing x values; with fewer than three distinct x values
	 * the straight path is returned.
	 */
	private GeneralPath getSplinePath(List<double[]> points, XPixelFetcher xFetch, YPixelFetcher yFetch) {
		List<double[]> distinct = new ArrayList<double[]>();
		for (double[] p : points) {
			if (distinct.isEmpty() || p[0] > distinct.get(distinct.size() - 1)[0]) {
				distinct.add(p);
			}
		}
		if (distinct.size() < 3) {
			return getLinePath(points, xFetch, yFetch);
		}
		double[] xs = new double[distinct.size()];
		double[] ys = new double[distinct.size()];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = distinct.get(i)[0];
			ys[i] = distinct.get(i)[1];
		}
		PolynomialSplineFunction function = new SplineInterpolator().interpolate(xs, ys);

		GeneralPath path = new GeneralPath();
		double startPixel = xFetch.getXpixelAtCoordinate(xs[0]);
		double endPixel = xFetch.getXpixelAtCoordinate(xs[xs.length - 1]);
		path.moveTo((float) startPixel, (float) yFetch.getPixelAsDouble(ys[0]));
		try {
			for (double pixel = startPixel + 1; pixel < endPixel; pixel++) {
				double y = function.value(xFetch.getXforPixel(pixel));
				path.lineTo((float) pixel, (float) yFetch.getPixelAsDouble(y));
			}
		} catch (ArgumentOutsideDomainException e) {
			// Every sampled x lies between the first and last knot, so this cannot happen.
			throw new IllegalStateException(e);
		}
		path.lineTo((float) endPixel, (float) yFetch.getPixelAsDouble(ys[ys.length - 1]));
		return path;
	}

	/**
	 * The {min, max} of the series' y values that were visible when it was drawn last, or null if
	 * it was never drawn or none of them was a number.
	 */
	@Override
	public double[] getMinMax(int seriesIndex) {
		return this.series2minmax.get(seriesIndex);
	}
}
