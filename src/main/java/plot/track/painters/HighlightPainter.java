package plot.track.painters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;

import plot.track.entitites.XYHighlightAnnotationEntity;
import plot.track.utilities.XPixelFetcher;
import plot.track.utilities.YPixelFetcher;

import utilities.gui.GuiUtilityMethods;

/**
 * Class for drawing highlight feedback from the runnables or user input. 
 * Currently three types of highlighting are supported:
 * X/Y - Marks where a point in the XY data is
 * XX  - Mark positions on the x axis (i.e. genomic region highlighting)
 * ZOOM - Mark the current zoom window of the track
 */
public class HighlightPainter extends AbstractXYAnnotation {
	
	private static Color TRANSPARENT_GREY = new Color(50, 50, 50, 15); //effectively nothing, for bins
	private static Color BORDER_GREY = new Color(25, 25, 25, 85); //just a bit more dark, for bins	
	private static Stroke borderStroke = new BasicStroke(1.0f);	
	private static Paint ZOOM_PAINT = new GradientPaint(0.0f, 0.0f, new Color(255, 255, 50, 50), //somewhat transparent light yellow
			 30.0f, 60.0f, new Color(255, 150, 0, 50), //somewhat transparent, burnt orange
			 true);
	
	//state is only read and replaced inside synchronized methods
	private int[] xxZoomCoordinates = null; //left and right x coords of the zoom window
	private int[] regionHighlightXXCoordinates = null; //this is just x coords
	private double[] xyCoordinates = null;
	private int currentRangeAxisIndex = -1;
	private Paint currentXYPaint = null;
	private String currentXYTooltip;
	private String currentXYUrl;

	public synchronized double[] getCurrentXY() {
		return xyCoordinates;
	}

	public synchronized int getCurrentRangeAxisIndex() {
		return currentRangeAxisIndex;
	}

	public synchronized int[] getCurrentXX() {
		return regionHighlightXXCoordinates;
	}

	public synchronized void setZoomHighlight(int xLeft, int xRight) {
		xxZoomCoordinates = new int[] {xLeft, xRight};
	}

	public synchronized void clearZoomHighlight() {
		xxZoomCoordinates = null;
	}

	public synchronized void setRegionHighlight(int xLeft, int xRight) {
		regionHighlightXXCoordinates = new int[] {xLeft, xRight};
	}

	public synchronized void clearRegionHighlight() {
		regionHighlightXXCoordinates = null;
	}

	public synchronized void setPointHighlight(int rangeAxisIndex, double x, double y, int length, Paint paint,
			String tooltip, String url) {
		currentRangeAxisIndex = rangeAxisIndex;
		// The length is stored as a double next to x and y, in slot 2, so all three fit one array.
		xyCoordinates = new double[] {x, y, length};
		// paint must be a Color because it is cast. Alpha is raised to 200 for the outline, and
		// the fill later uses the same colour at alpha 100.
		currentXYPaint = GuiUtilityMethods.changeOpacity((Color)paint, 200); //make it more opaque
		currentXYTooltip = tooltip;
		currentXYUrl = url;
	}

	public synchronized void clearPointHighlight() {
		currentRangeAxisIndex = -1;
		xyCoordinates = null;
		currentXYPaint = null;
		currentXYTooltip = null;
		currentXYUrl = null;
	}

	@Override
	public synchronized void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex,
			PlotRenderingInfo info) {
		
		// Nothing is set, so skip building pixel fetchers.
		if (regionHighlightXXCoordinates == null && xyCoordinates == null && xxZoomCoordinates == null) { return; }
		// Entities are added only when the rendering info collects them.
		boolean hasEntities = (info != null && info.getOwner().getEntityCollection() != null);
		
		//get a helper pixel fetcher class
		XPixelFetcher xFetch = new XPixelFetcher(dataArea,  domainAxis); 
				
		//HIGHLIGHT REGIONAL BOUNDRIES, by shading everything outside the region
		if (regionHighlightXXCoordinates != null){
			int xLeft = regionHighlightXXCoordinates[0];
			int xRight = regionHighlightXXCoordinates[1];
			
			//if the left side of the highlighted region is within the bounds
			Rectangle2D lefty = null;
			// Each shaded side is built only when the region edge lies inside the axis range. For
			// example, xLeft 100 with a lower bound of 50 shades from the data area's left edge to
			// the pixel of 99.5.
			if (xLeft > domainAxis.getLowerBound()){
				//for a continuous axis, the start coordinate is really start -1/2 so the box fills correctly when next to data
				lefty = new Rectangle2D.Double(dataArea.getMinX(), dataArea.getMinY(), 
						xFetch.getXpixelAtCoordinate(xLeft-.5) - dataArea.getMinX(), dataArea.getHeight()); 
			}
			Rectangle2D righty = null;
			if (xRight < domainAxis.getUpperBound()){
				//for a continuous axis, the stop coordinate is really stop + 1/2 so the box fills correctly when next to data
				double rPix = xFetch.getXpixelAtCoordinate(xRight+.5);
				righty = new Rectangle2D.Double(rPix, dataArea.getMinY(), 
						dataArea.getMaxX()-rPix, dataArea.getHeight());
			}
			// All fills happen before any borders, so neither box's fill covers the other's
			// outline.
			g2.setPaint(TRANSPARENT_GREY);
			if (lefty != null) { g2.fill(lefty); 	}
			if (righty != null) { g2.fill(righty); 	}
			//draw the border
			g2.setPaint(BORDER_GREY);  g2.setStroke(borderStroke); 
			if (lefty != null) { g2.draw(lefty); 	}
			if (righty != null) { g2.draw(righty); 	}
		}

		/*HIGHLIGHT X/Y POINTS, DRAW AN ELLIPSIS ON THE CURRENT POINT*/
		xyBlock: if (xyCoordinates != null){
			double x = xyCoordinates[0];
			double y = xyCoordinates[1];
			double lengthBases = xyCoordinates[2];
			//get the pixel of the x value we are highlighting, to skip it when off screen
			//(use round not truncate,  an off by one for a low or negative number here could mean a difference)
			int xPixel = (int)Math.round(xFetch.getXpixelAtCoordinate(x));
			// The point counts as off screen once its centre is more than 8 pixels past either
			// edge of the data area. This leaves only the point block, so the zoom window is still
			// painted on that call.
			if (xPixel < dataArea.getMinX() - 8 || xPixel > dataArea.getMaxX() +8) { break xyBlock; } //off or mostly off screen 
			 
			//the point is placed on the range axis it belongs to
			ValueAxis yAxis = plot.getRangeAxis(currentRangeAxisIndex);
			YPixelFetcher yFetch = new YPixelFetcher(dataArea, yAxis);		
			
			//create a circle around the point
			Shape s = new Ellipse2D.Float(xPixel- 9, yFetch.getPixel(y)-9, 17,17); 
			  
			//always do a shadowed effect to make the point very obvious
			Paint fillColor = new GradientPaint(0.0f, 2.0f, new Color(50, 50, 50, 150),2.0f, 3.0f,
					GuiUtilityMethods.changeOpacity((Color)currentXYPaint, 100) );
			g2.setPaint(fillColor);
			g2.fill(s);
			  
			//draw the border, adding thickness
			g2.setPaint(currentXYPaint); g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_BUTT,BasicStroke.JOIN_BEVEL)); 
			g2.draw(s);
			  
			//draw a width for larger objects
			g2.setPaint(fillColor); //use the same color as the circle fill
			// Only draw side bars when the feature is wider than the 17 pixel circle. Adding one
			// base makes the length inclusive, so at 0.5 pixels per base a length of 40 gives 41 *
			// 0.5 = 20.5 pixels and the bars are drawn.
			double pixelWidth = xFetch.getPixelsPerBase() * (lengthBases+1); //add 1 base pair so the length is inclusive
			if (pixelWidth > 18 && regionHighlightXXCoordinates != null){
				// The bar ends come from the region highlight, not from the point's own length, so
				// the bars are drawn only while a region is set.
				double lSide = xFetch.getXpixelAtCoordinate(regionHighlightXXCoordinates[0] - .5 );
				double rSide = xFetch.getXpixelAtCoordinate(regionHighlightXXCoordinates[1] + .5 );
				
				//note the round,  truncate,  conversion from doubles is really inaccurate with small numbers
				g2.drawLine((int)Math.round(lSide), (int)Math.round(s.getBounds2D().getCenterY()),
						(int)Math.round(s.getBounds2D().getMinX()), (int)Math.round(s.getBounds2D().getCenterY()));
				g2.drawLine((int)Math.round(s.getBounds2D().getMaxX()), (int)Math.round(s.getBounds2D().getCenterY()),
						(int)Math.round(rSide), (int)Math.round(s.getBounds2D().getCenterY()));
				g2.drawLine((int)Math.round(lSide), (int)Math.round(s.getBounds2D().getMinY()),
						(int)Math.round(lSide), (int)Math.round(s.getBounds2D().getMaxY()));
				g2.drawLine((int)Math.round(rSide), (int)Math.round(s.getBounds2D().getMinY()),
						(int)Math.round(rSide), (int)Math.round(s.getBounds2D().getMaxY()));
			}
			
			//IF CHART HAS ENTITIES, ADD A NEW ENTITY WITH THE TOOLTIP AND URL TO OUR ELLIPSIS. ---
			if (hasEntities) {
				info.getOwner().getEntityCollection().add(
							new XYHighlightAnnotationEntity(s, rendererIndex, currentXYTooltip, currentXYUrl));
			}
		}
		
		/*HIGHLIGHT the ZOOM*/
		if (xxZoomCoordinates != null){
			int xLeft = xxZoomCoordinates[0];
			int xRight = xxZoomCoordinates[1];
			
			// The zoom box is clamped to the data area. A window that starts left of the visible
			// range begins at dataArea.getMinX().
			double xLeftBounded = Math.max(dataArea.getMinX(), xFetch.getXpixelAtCoordinate(xLeft -.5 ));
			double xRightBounded = Math.min(dataArea.getMaxX(), xFetch.getXpixelAtCoordinate(xRight+.5));
			
			//fill the zoom window, clipped to the data area
			Rectangle2D box = new Rectangle2D.Double(xLeftBounded, dataArea.getMinY(), 
					xRightBounded - xLeftBounded, dataArea.getHeight());
			g2.setPaint(ZOOM_PAINT);
			g2.fill(box);
		}
	}
	public synchronized String getCurrentTooltip() { return currentXYTooltip; }
	public synchronized String getCurrentUrl(){ return currentXYUrl; }

	public boolean isXYActive() {
		return xyCoordinates != null;
	}

	public boolean isRegionHighlightActive() {
		return regionHighlightXXCoordinates != null;
	}

	public boolean isZoomActive() {
		return xxZoomCoordinates != null;
	}
}
