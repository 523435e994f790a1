/*
 * Draws one series of x-interval data as vertical bars from the zero line, merging items that land
 * on the same screen pixels so drawing work follows the pixel width rather than the item count.
 * drawToCompletion builds an ItemBatcher, which turns each visible item into a pixel range and,
 * walking right to left, yields BatchData runs carrying the min and max y of the items there. Each
 * run becomes a line or filled rectangle above and/or below the zero pixel, and single-item runs
 * also get a hover entity. Per-series y extremes are kept for getMinMax, and JFreeChart's
 * initialise/drawItem path is refused, so callers must invoke drawToCompletion directly.
 */
package plot.jfreechartOverride;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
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
import org.jfree.chart.renderer.RendererUtilities;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XIntervalSeriesCollection;
import org.jfree.data.xy.XYDataset;

import plot.random.RendererMinMaxTracker;
import plot.settings.CommonSettings;
import plot.track.utilities.XPixelFetcher;
import plot.track.utilities.YPixelFetcher;

/**
 * A {@link XYBarRenderer} extension that maintains a map of min/max
 * y-values for every series drawn. These can be retrieved with the {@link #getMinMax(int)} method.
 * 
 * This class also circumvents JFreeCharts slow rendering speed of large
 * datasets by doing a binning approach.
 */
public class MyTiledSetBarRenderer extends XYBarRenderer implements RendererMinMaxTracker{
	
	/**
	 * Key = series, Value = double array with 2 positions, first is min value, second is max value
	 */
	private Map<Integer, double[]> series2minmax = new HashMap<Integer, double[]>();
	/**
	 * One-pixel stroke for the drawLine calls used on single-pixel batches.
	 */
	private Stroke stroke = new BasicStroke(1.0f);

	/**
	 * Constructor that sets the margin between overlapping bars to 0.0
	 */
	public MyTiledSetBarRenderer() {
		// Zero margin, so adjacent bars are not narrowed.
		super(0);
	}

	/**
	 * @see org.jfree.chart.renderer.xy.XYBarRenderer#XYBarRenderer(double)
	 */
	public MyTiledSetBarRenderer(double margin) {
		super(margin);
	}

	/**
	 * Standard per-item rendering is refused; drawing happens only through drawToCompletion.
	 */
	@Override
	public XYItemRendererState initialise(Graphics2D g2, Rectangle2D dataArea, XYPlot plot, XYDataset dataset, PlotRenderingInfo info) {
		throw new IllegalArgumentException("Method not supported");
	}

	/**
	 * Draws the whole series in one pass and, when entities is non-null, appends hover entities
	 * only after all drawing is done.
	 */
	public void  drawToCompletion(Graphics2D g2, Rectangle2D dataArea, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis,
			XIntervalSeriesCollection dataset, int series, EntityCollection entities) {
	    
	    // Neither early return updates series2minmax, so getMinMax keeps whatever an earlier draw
	    // stored for this series.
	    if(!isSeriesVisible(series)){
		return;
	    }
	    
	    int ttlItemCount = dataset.getItemCount(series);
	    
	    if(ttlItemCount == 0){
		return;
	    }
	    
	    int numSingles = 0;
	    // With no entity collection the cap is 0, so the entity branch below is never entered.
	    int maxEntities = entities == null ? 0 : 3000;
	    List<ChartEntity>entityList = new ArrayList<ChartEntity>(maxEntities);
	    
	    // The series key must be a CommonSettings, otherwise this cast throws ClassCastException.
	    CommonSettings cs = (CommonSettings) dataset.getSeriesKey(series);
	    XPixelFetcher pixelFetch = new XPixelFetcher(dataArea, domainAxis);
	    YPixelFetcher yPixelFetch = new YPixelFetcher(dataArea, rangeAxis);
	    // Screen row of y = 0; every bar is measured from this row, which itself is never painted.
	    int yZeroPixel = yPixelFetch.getPixel(0);
	    
	    ItemBatcher itemBatch = new ItemBatcher(pixelFetch, dataset, domainAxis, series);
	    int batchCount = 0;

		Paint paint = getSeriesPaint(series);
		g2.setPaint(paint);
	    g2.setStroke(stroke);

		// Starting values that any batch replaces, because batch extremes always include 0.
		double minY = Double.MAX_VALUE;
		double maxY = Double.NEGATIVE_INFINITY;
		
	    while(itemBatch.hasNext()){
			batchCount++;
	    	BatchData batch = itemBatch.getNext();
	    	
	    	// update the min/max variables
	    	if(batch.getYMax() > maxY){
	    		maxY = batch.getYMax();
	    	}
	    	if(batch.getYMin() < minY){
	    		minY = batch.getYMin();
	    	}

			// Screen y grows downward, so a larger value gives a smaller pixel.
			int yMaxPixel = yPixelFetch.getPixel(batch.getYMax());
			int yMinPixel = yPixelFetch.getPixel(batch.getYMin());
    		int xMin = batch.getXmin();
	    	
	    	// if an item falls completely within the pixel, then add a chart entity to the graph
	    	if(numSingles < maxEntities && batch.getCoordinates() != null){
	    		// coordinates are non-null only when exactly one item formed the batch, so only
	    		// such batches get entities, up to maxEntities.
	    		numSingles++;
	    		
	    		int xMinCoordinate = batch.getCoordinates()[0];
	    		int xMaxCoordinate = batch.getCoordinates()[1];
				// there is a value at this pixel -> show info if mouse hovers over
				if(batch.getPixelCount() == 1){
					// The three cases are exclusive, so each entity covers one side of zero or a
					// small band around it, even when the batch reaches both sides.
					if(yMaxPixel < yZeroPixel){//draw upwards
						entityList.add(
										new MyChartTiledSetSettingsEntity(
												new java.awt.geom.Line2D.Double(
														xMin,
														yMaxPixel,
														xMin,
														yZeroPixel-1
												), 
												xMinCoordinate,
												xMaxCoordinate,
												batch.getYMax(), cs
										)
						);
					}else if(yMinPixel > yZeroPixel){//draw downwards
						entityList.add(
										new MyChartTiledSetSettingsEntity(
												new java.awt.geom.Line2D.Double(
														xMin,
														yMinPixel,
														xMin,
														yZeroPixel+1
												), 
												xMinCoordinate,
												xMaxCoordinate,
												batch.getYMin(), cs
										)
						);
					}else{ // ymin <= 0 <= ymax
						// Reports whichever extreme has the larger magnitude, e.g. yMax 2 and yMin
						// -5 gives -5.
						double val = batch.getYMax();
						if(Math.abs(batch.getYMin()) > val){
							val = batch.getYMin();
						}
						entityList.add(
												new MyChartTiledSetSettingsEntity(
														new java.awt.geom.Line2D.Double(
																xMin,
																yZeroPixel-1,
																xMin,
																yZeroPixel+1
														), 
														xMinCoordinate,
														xMaxCoordinate,
														val, cs
												)
								);
					}
				}else{ // add a rectangle for multiple pixels
					// Inclusive pixel width, e.g. pixels 13 to 20 give w = 8.
					int w = batch.getXmax()-xMin+1;

					if(yMaxPixel < yZeroPixel){//draw upwards
						entityList.add(
									new MyChartTiledSetSettingsEntity(
												new Rectangle(
														xMin, 
														yMaxPixel, 
														w,
														yZeroPixel - yMaxPixel
												), 
												xMinCoordinate,
												xMaxCoordinate,
												batch.getYMax(), cs
									)
						);
					}else if(yMinPixel > yZeroPixel){//draw downwards
						entityList.add(
									new MyChartTiledSetSettingsEntity(
											new Rectangle(
													xMin, 
													yZeroPixel + 1, 
													w, 
													yMinPixel - yZeroPixel
											), 
											xMinCoordinate,
											xMaxCoordinate,
											batch.getYMin(), cs
									)
						);
					}else{ // ymin <= 0 <= ymax
						double val = batch.getYMax();
						if(Math.abs(batch.getYMin()) > val){
							val = batch.getYMin();
						}
						// A fixed 3-pixel-high band below zero, so a batch whose bar collapses
						// onto the zero row can still be hovered.
						entityList.add(
									new MyChartTiledSetSettingsEntity(
													new Rectangle(
															xMin, 
															yZeroPixel + 1, 
															w, 
															3
													), 
													xMinCoordinate,
													xMaxCoordinate,
													val, cs
									)
						);
					}
				}
	    	}
	    	
	    	// The two ifs are independent, so a batch with positive and negative values draws both
	    	// upward and downward, and a batch whose extremes both map to the zero row draws
	    	// nothing.
	    	if(batch.getPixelCount() == 1){
                // there is a value at this pixel -> draw a line
				if(yMaxPixel < yZeroPixel){//draw upwards
		    		g2.drawLine(xMin, yMaxPixel, xMin, yZeroPixel-1);
				}
				if(yMinPixel > yZeroPixel){//draw downwards
		    		g2.drawLine(xMin, yMinPixel, xMin, yZeroPixel+1);
				}
	    	}else{
                // special case - the batch spans more than one pixel -> draw a rectangle
				int w = batch.getXmax()-xMin+1;

		    	// Example: zero row 200 and yMaxPixel 150 give h = 50, filling rows 150 to 199;
		    	// downward bars start at row 201.
		    	if(yMaxPixel < yZeroPixel){//draw upwards
		    		int h = yZeroPixel - yMaxPixel;
		    		g2.fillRect(xMin, yMaxPixel, w, h);
		    	}
		    	if(yMinPixel > yZeroPixel){//draw downwards
		    		int h = yMinPixel - yZeroPixel;
		    		g2.fillRect(xMin, yZeroPixel + 1, w, h);
		    	}
	    	}
	    }

	    // null is stored only when the loop ran no batch.
	    if(minY == Double.MAX_VALUE){
	    	series2minmax.put(series, null);
	    }else{
	    	series2minmax.put(series, new double[]{minY, maxY});
	    }

    	// Adding entities after the loop keeps hover shapes in step with what was drawn.
    	if(entities != null && numSingles <= maxEntities){
    		for(ChartEntity e : entityList){
    			entities.add(e);
    		}
    	}
	    
	}

	/**
	 * Refused for the same reason as initialise: items are never drawn one at a time.
	 */
	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
			XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
			CrosshairState crosshairState, int pass) {
		throw new IllegalArgumentException("Method not supported");
	}
	
	/**
	 * Returns {min, max} from the last drawToCompletion of this series, or null if it was never
	 * drawn or produced no batch.
	 */
	@Override
	public double[] getMinMax(int seriesIndex){
		return series2minmax.get(seriesIndex);
	}

	/**
	 * Walks the visible items from right to left and groups them into batches of pixels.
	 */
	protected class ItemBatcher {

			XPixelFetcher pixelFetch;
			XIntervalSeriesCollection dataset;
			int series;
			
			double pixelsPerBase;
			int firstItem;
			int lastItem;
			int numItems;
			int currentItemIndex;
			int currentPixel;

			/**
			 * Width in x units of the series' first item, taken as the item width for widening the
			 * visible range and for single-item coordinates.
			 */
			int span;

			/**
			 * Per item, relative to firstItem: {start pixel, end pixel}, both rounded.
			 */
			int[][] minMaxPixelsForEachItem;
			
			public ItemBatcher(
						XPixelFetcher pixelFetch, 
						XIntervalSeriesCollection dataset, 
						ValueAxis domainAxis, 
						int series
			){
				this.pixelFetch = pixelFetch;
				this.pixelsPerBase = pixelFetch.getPixelsPerBase();
				this.series = series;
				this.dataset = dataset;
				
				// Example: first item from 100 to 110 gives span 10.
				span = dataset.getEndX(series, 0).intValue() - dataset.getStartX(series, 0).intValue();
				
				// Lowers the left bound by span - 1 so items that start left of the axis but
				// overlap it are still included.
				double minXvalue = domainAxis.getLowerBound()-span+1;
				double maxXvalue = domainAxis.getUpperBound();
				
				// firstItem and lastItem are dataset indices; all other indices in this class are
				// relative to firstItem.
				int[] itemBounds = RendererUtilities.findLiveItems(dataset, series, minXvalue, maxXvalue);
				firstItem = itemBounds[0];
				lastItem = itemBounds[1];
				
				numItems = lastItem - firstItem + 1;
				
				minMaxPixelsForEachItem = new int[numItems][2];
				
				for(int i = 0; i < numItems; i++){
					minMaxPixelsForEachItem[i] = new int[]{
							(int) Math.round(pixelFetch.getXpixelAtCoordinate(dataset.getStartX(series, firstItem+i).doubleValue())),
							(int) Math.round(pixelFetch.getXpixelAtCoordinate(dataset.getEndX(series, firstItem+i).doubleValue()))
					};
				}
				
				// Batching starts at the right-most live item and at its end pixel.
				this.currentItemIndex = numItems - 1;
				this.currentPixel = minMaxPixelsForEachItem[currentItemIndex][1];
			}
			
			/**
			 * Rewinds only the item index; currentPixel keeps its last value.
			 */
			public void reset(){
				this.currentItemIndex = numItems - 1;
			}
			
			/**
			 * Dataset indices, unlike the relative indices used by containsPixel and the pixel
			 * table.
			 */
			public int getFirstItem(){
				return firstItem;
			}

			public int getLastItem(){
				return lastItem;
			}
			
			public boolean hasNext(){
				return currentItemIndex > -1;
			}
			
			/**
			 * Inclusive on both ends; itemIndex is relative to firstItem.
			 */
			public boolean containsPixel(int pixel, int itemIndex){
				return minMaxPixelsForEachItem[itemIndex][0] <= pixel && minMaxPixelsForEachItem[itemIndex][1] >= pixel;
			}

			public BatchData getNext(){

				// Starting at 0 keeps 0 inside every batch's range, so bars always run from the
				// zero line.
				double min = 0;
				double max = 0;

				int lowestPixelToDraw = Integer.MIN_VALUE;
				
				int numHits = 0;
				
				// Collects consecutive items whose pixel range holds currentPixel; the batch's
				// left edge becomes the right-most start pixel among them. Example: B = [13,20]
				// hits at pixel 20, A = [10,12] misses, giving batch [13,20].
				for(int index = currentItemIndex; index > -1; index--){
					if(containsPixel(currentPixel, index)){
						numHits++;
						double val = dataset.getYValue(series, firstItem+index);
						if(val > max){
							max = val;
						}else if(val < min){
							min = val;
						}
						if(minMaxPixelsForEachItem[index][0] > lowestPixelToDraw){
							lowestPixelToDraw = minMaxPixelsForEachItem[index][0];
						}
					}else{
						// Moves the left edge past the first missed item's end pixel, so the batch
						// does not overlap pixels left for later batches.
						if(lowestPixelToDraw <= minMaxPixelsForEachItem[index][1]){
							lowestPixelToDraw = minMaxPixelsForEachItem[index][1] + 1;
						}
						break;
					}
				}

				int[] coordinates;
				
				// A single hit is always the item at currentItemIndex, because the scan stops at
				// the first miss. Example: x 99.5 and span 10 give {100, 109}.
				if(numHits == 1){
					int xMin = (int) Math.ceil(dataset.getXValue(series, firstItem+currentItemIndex));
					coordinates = new int[]{
							xMin, 
							xMin + span - 1
					};
				}else{
					coordinates = null;
				}

				BatchData data = new BatchData(
						new int[] {lowestPixelToDraw, currentPixel},
						min,
						max,
						coordinates
				);
				
				boolean found;
				
				// the left-most item has been processed, nothing is left
				if(currentItemIndex == 0){
					// Index 0 is the left-most live item, so iteration ends.
					currentItemIndex = -1;
				}else{
					// search for the next set of intervals that could have the next pixel. only need to look at
					// intervals that are to the left of this one we just processed
					found = false;
					// Picks the nearest item to the left that starts before this batch's left
					// edge; if none does, iteration ends.
					for(int index = currentItemIndex; index > -1; index--){
						if(minMaxPixelsForEachItem[index][0] < lowestPixelToDraw){
							currentItemIndex = index;
							// Continues just left of the last batch but not past the item's own
							// end; in the example, A gets min(12, 12) = 12, and the next batch is
							// [10,12].
							currentPixel = Math.min(lowestPixelToDraw-1, minMaxPixelsForEachItem[index][1]);
							found = true;
							break;
						}
					}
					if(!found){
						currentItemIndex = -1;
					}
				}
				

				return data;
			}
		}

	/**
	 * Report class for holding pixel and height data about a specific range of pixels.
	 */
	protected class BatchData{
			/**
			 * Inclusive {left, right} screen pixels of the batch.
			 */
			int[] xPixels;
			double yMax;
			double yMin;
			/**
			 * {first, last} x coordinate of the only item, or null when several items were merged.
			 */
			int[] coordinates;

			public BatchData(
					int[] xPixels, 
					double yMin, 
					double yMax,
					int[] coordinates
			){
				this.xPixels = xPixels;
				this.yMin = yMin;
				this.yMax = yMax;
				this.coordinates = coordinates;
			}

			public int[] getXPixel(){
				return xPixels;
			}
			
			public int getXmin(){
				return xPixels[0];
			}
			
			public int getXmax(){
				return xPixels[1];
			}
			
			/**
			 * @return the yMax
			 */
			public double getYMax() {
				return this.yMax;
			}

			/**
			 * @return the yMin
			 */
			public double getYMin() {
				return this.yMin;
			}
			
			/**
			 * Example: pixels 13 to 20 count 8; a count of 1 makes the renderer draw a line
			 * instead of a rectangle.
			 */
			public int getPixelCount(){
				return xPixels[1] - xPixels[0] + 1;
			}
			
			public int[] getCoordinates(){
				return coordinates;
			}
			
			@Override
			public String toString(){
				return "Pixels: "+xPixels[0]+"-"+xPixels[1]+ " ("+(xPixels[1] - xPixels[0] + 1)+")\t" + yMin+ " to "+yMax;
			}
		}
	
}
