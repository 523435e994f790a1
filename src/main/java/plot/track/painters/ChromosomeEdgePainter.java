/*
 * Draws translucent bands at the ends of a sequence once the visible domain range runs past
 * position 1 or past the sequence's maximum. Each draw checks which edge is exposed, picks a
 * gradient or flat paint from the global settings, and fills a rectangle spanning the data area's
 * full height at that edge.
 */
package plot.track.painters;

import annotations.location.Location;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;

import plot.track.utilities.XPixelFetcher;

import settings.GlobalSettings;
import settings.StaticSettings;

/**Experimenting with a gradient paint at the edges of a chromosome
 *
 */
public class ChromosomeEdgePainter extends AbstractXYAnnotation{

	private final Location seqLocation;
	private final Paint fillPaint;
	private final Paint nonGradientFillPaint;
	
	/**
	 * @param seqLocation
	 */
	public ChromosomeEdgePainter(Location seqLocation) {
		this.seqLocation = seqLocation;
		// The cyclic gradient repeats between the points (0,2) and (10,20) in pixel space, and
		// alpha 75 keeps the plot beneath visible.
		fillPaint=new GradientPaint(0f, 2f, new Color(150,0,0,75), 10f, 20f, new Color(30,10,10,75),true );
		nonGradientFillPaint=new Color(70,10,10,75);
	}




	@Override
	public synchronized void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea,
			ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex,
			PlotRenderingInfo info) {
		
		// If the view stays strictly between 1 and the sequence maximum, neither edge is visible,
		// so nothing is drawn.
		if (domainAxis.getLowerBound() > 1 && domainAxis.getUpperBound() < seqLocation.getMax()){
			return;//not yet at edge
		}
		
		double yBot=dataArea.getMinY();
		double yTop=dataArea.getMaxY();
		
		XPixelFetcher pixelFetch=new XPixelFetcher(dataArea, domainAxis);
		Paint p=(GlobalSettings.getInstance().isSuppressGradientPaints())? nonGradientFillPaint:fillPaint;
		g2.setPaint(p);
		
		
		if (domainAxis.getLowerBound() <  1){
			rangeAxis=plot.getRangeAxis(StaticSettings.STABLE_TRACK_AXIS_INDEX);
			double xLeft=pixelFetch.getXpixelAtCoordinate(.5);
			// The band starts at coordinate 0.5 and is at least 4 pixels wide. At coarse zoom,
			// where 0.5 to 0.75 maps to under a pixel, the band's width comes from the 4-pixel
			// minimum.
			double xRight=Math.max(xLeft+4, pixelFetch.getXpixelAtCoordinate(.75));
		
			GeneralPath area=new GeneralPath();
			area.moveTo((float)xLeft,(float) yBot);
			area.lineTo((float)xLeft,(float) yTop);
			area.lineTo((float)xRight,(float) yTop);
			area.lineTo((float)xRight,(float) yBot);
			area.closePath();
			g2.fill(area);
		}		
		if (domainAxis.getUpperBound() > seqLocation.getMax()){
			rangeAxis=plot.getRangeAxis(StaticSettings.STABLE_TRACK_AXIS_INDEX);
			double xRight=pixelFetch.getXpixelAtCoordinate(seqLocation.getMax()+.5d);
			// This mirrors the left edge: the band ends at max+0.5 and extends at least 4 pixels
			// to the left.
			double xLeft=Math.min(xRight-4, pixelFetch.getXpixelAtCoordinate(seqLocation.getMax()+.25d));
		
			GeneralPath area=new GeneralPath();
			area.moveTo((float)xLeft,(float) yBot);
			area.lineTo((float)xLeft,(float) yTop);
			area.lineTo((float)xRight,(float) yTop);
			area.lineTo((float)xRight,(float) yBot);
			area.closePath();
			g2.fill(area);
		}		
		
	}
	
}
