package plot.jfreechartOverride;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;

import plot.random.RendererMinMaxTracker;
import plot.settings.LineSettings;
import plot.settings.TrackSettings;
import plot.track.utilities.XPixelFetcher;
import plot.track.utilities.YPixelFetcher;

/**
 * An extension of the XYBarRenderer that performs as I would expect.  Specifically the isVisible check performs as expected and
 * when drawing is done the code shortcuts performed seem superior.
 * 
 *
 */
public class MyXYBarRenderer extends XYBarRenderer implements RendererMinMaxTracker {
	
	/** Keyed by the series index.  Stores a double[] (size 2, with {min, max}) or null if not populated OR all data values are NaN. */
	private Map<Integer, double[]> series2minmax = new HashMap<Integer, double[]>();
	

	private Stroke stroke = new BasicStroke(1);
	
	/**
	 * The margin is 0, so bars span each item's full x interval.
	 */
	public MyXYBarRenderer() {
		super(0);
	}
	public MyXYBarRenderer(double margin) {
	}
	
	
	
	/**
	 * Throws an IllegalArgumentException
	 */
	@Override
	public XYItemRendererState initialise(Graphics2D g2, Rectangle2D dataArea,
			XYPlot plot, XYDataset dataset, PlotRenderingInfo info) {
		// Drawing goes through drawToCompletion instead, so the standard per-item rendering path
		// is blocked.
		throw new IllegalArgumentException("Method not supported by extended class");
	}
	
	
	
	/**
	 * Draws the bars for the specified series to the completion.<br>
	 *  If this data item is a track, it draws the line as one would a track line.
	 */
	public void drawToCompletion(Graphics2D g2,
            Rectangle2D dataArea,
            XYPlot plot,
            ValueAxis domainAxis,
            ValueAxis rangeAxis,
            MyXIntervalSeriesCollection dataset,
            int series,
            EntityCollection entities) {		

		// A hidden series returns before its min/max entry is replaced, so getMinMax keeps
		// whatever the last drawn pass stored.
		if (!isSeriesVisible(series)) { return; }
		
		// can't think of how it could be if an empty series has been passed in
		if (dataset.isEmpty(series)) { return; } 
		
		XPixelFetcher pixelFetch = new XPixelFetcher(dataArea, domainAxis);
		YPixelFetcher yPixelFetch = new YPixelFetcher(dataArea, rangeAxis);
		// Baseline row that bars grow from. Items exactly on it are drawn as flat lines.
		int yZeroPixel = yPixelFetch.getPixel(0);
		
		// Integer window used to fetch bins, e.g. axis bounds 10.2..20.8 give minX
		// 10 and maxX 21.
		int minX = (int) Math.floor(domainAxis.getLowerBound());
		int maxX = (int) Math.ceil(domainAxis.getUpperBound());
		


		// ENHANCEMENT: there could probably be a function here that determines
		// if the zoom is whithin
		// one bin and then instead tells the datasource to only give that that
		// bin, or even only
		// the values necessary for the bin (to prevent the below code).
		// this wouldn't change the below code any, but would just make it so
		// less entries get checked.
		Map<Integer, List<MyXIntervalDataItem>> bin2items = dataset
				.getBin2ListNotDefensivelyCopied(series, minX, maxX);

		// Stroke and paint are set once and used for every item of this series.
		g2.setStroke(stroke);
		g2.setPaint(getSeriesPaint(series));

		
		
		int numVisible = 0;
		
		// show entities if there aren't too many, otherwise don't do it
		int maxEntities = entities==null ? 0 : 3000;
		List<ChartEntity> entityList = new ArrayList<ChartEntity>(maxEntities);
		
		TrackSettings ts = dataset.getSeries(series).getTrackSettingsIfAvailable();
		LineSettings ls = dataset.getSeries(series).getLineSettingsIfAvailable();
		// Track series get track-settings entities and all others get line-settings entities, so
		// ls may be null when isTrack is true.
		boolean isTrack = ts != null;
		
		// MAX_VALUE is the "nothing seen" marker tested after the loop. NaN y values fail both
		// comparisons, so an all-NaN window stores null.
		double minY = Double.MAX_VALUE; double maxY = Double.NEGATIVE_INFINITY;
		
		for (List<MyXIntervalDataItem> items : bin2items.values()) {
			for (MyXIntervalDataItem item : items) {
				
				// skip if it isn't in the window
				if (item.getXLowValue() >= domainAxis.getUpperBound()) { continue; }
				// Only items entirely outside the window are skipped. Partial overlaps are clipped
				// to the axis bounds below.
				if (item.getXHighValue() <= domainAxis.getLowerBound()) { continue; }

				// set the minX and maxX values of the point.  There will be
				// a left point, right point, and middle point.  The left
				// point is taken as the minimum x, right point maximum x
				// and y point being the value of interest.
				
			
				
				
				numVisible++;

				// track the min and max
				double yVal = item.getYValue();
				if (yVal > maxY) { maxY = yVal; }
				if (yVal < minY) { minY = yVal; }
				
				// Clamping keeps partly visible bars from extending past the data area edges.
				int minPixel = (int) Math.round(pixelFetch
						.getXpixelAtCoordinate(
								Math.max(domainAxis.getLowerBound(), item.getXLowValue())));
				int maxPixel = (int) Math.round(pixelFetch
						.getXpixelAtCoordinate(
								Math.min(domainAxis.getUpperBound(), item.getXHighValue())));
				

				int yPixel = yPixelFetch.getPixel(item.getYValue());

				// Screen y grows downward, so a smaller pixel means the value lies above zero.
				boolean aboveZero = yPixel < yZeroPixel;
				
				// A zero-height bar would be invisible as a rectangle, so it is drawn as a line on
				// the baseline.
				if (yPixel == yZeroPixel) {
					//draw straight line on the zero line
					g2.drawLine(minPixel, yPixel, maxPixel, yPixel);
					// Only the first maxEntities visible items get entities. They are kept only if
					// the final count stays within the limit.
					if (numVisible <= maxEntities) {
						if (isTrack) {
							entityList.add(new MyChartTrackSettingsEntity(new Line2D.Double(minPixel, yPixel, maxPixel, yPixel), item.getLocID(), item.getYValue(), ts));
						} else {
							entityList.add(new MyChartLineSettingsEntity(new Line2D.Double(minPixel, yPixel, maxPixel, yPixel), item.getLocID(), item.getYValue(), ls));
						}
						
					}
				} else if (minPixel == maxPixel) {
					// draw a straight line in the middle
					if (aboveZero) {
						g2.drawLine(minPixel, yPixel, minPixel, yZeroPixel-1);
					} else {
						g2.drawLine(minPixel, yPixel, minPixel, yZeroPixel+1);
					}					
					if (numVisible <= maxEntities) {
						Shape s = aboveZero ? new Line2D.Double(minPixel, yPixel, minPixel, yZeroPixel-1) : new Line2D.Double(minPixel, yPixel, minPixel, yZeroPixel+1);
						if (isTrack) {
							entityList.add(new MyChartTrackSettingsEntity(s, item.getLocID(), item.getYValue(), ts));
						} else {
							entityList.add(new MyChartLineSettingsEntity(s, item.getLocID(), item.getYValue(), ls));
						}
					}
				} else {
					// draw filled rectangle
					Shape rect;
					if (aboveZero) {
						// maxPixel is inclusive, so pixels 10..14 give width 5. Bars above zero
						// end just above the baseline row, and bars below start just under it.
						rect = new Rectangle(minPixel, yPixel, maxPixel-minPixel+1, yZeroPixel-yPixel);
					} else {
						rect = new Rectangle(minPixel, yZeroPixel+1, maxPixel-minPixel+1, yPixel-yZeroPixel);
					}					

					
					g2.fill(rect);
					if (numVisible <= maxEntities) {
						if (isTrack) {
							entityList.add(new MyChartTrackSettingsEntity(rect, item.getLocID(), item.getYValue(), ts));
						} else {
							entityList.add(new MyChartLineSettingsEntity(rect, item.getLocID(), item.getYValue()
									, ls));
						}
					}
				}
				
			}
		}

		if (minY == Double.MAX_VALUE) {
			series2minmax.put(series, null);
		} else {
			// The range covers only the items visible in this draw, not the whole series.
			series2minmax.put(series, new double[] {minY, maxY});
		}
		
		// add entities if there are an acceptable amount
		if (entities != null && numVisible <= maxEntities) {
			for (ChartEntity e : entityList) {
				entities.add(e);
			}
		}
	}
	
	
	/**
	 * Not supported by this class, will throw exception if attempted.
	 */
	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state,
			Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
			ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset,
			int series, int item, CrosshairState crosshairState, int pass) {
		throw new IllegalArgumentException("Method not supported by extended class");		
	}

	
	@Override
	public double[] getMinMax(int series) {
		// Null if this series was never drawn, had no visible items, or all of them were NaN.
		return series2minmax.get(series);
	}
}
