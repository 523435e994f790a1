/*
 * Draws a straight-line annotation whose y values always go through one fixed range axis of the
 * plot. That axis is picked by index when the annotation is built, so the line keeps its vertical
 * position whichever renderer's axis JFreeChart hands to draw.
 */
package plot.track.utilities;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;

public class StableYAxisXYLineAnnotation extends XYLineAnnotation {

    /**
     * Must name a range axis the plot has by the time draw runs.
     */
    private final int rangeAxisIndex;

    public StableYAxisXYLineAnnotation(int rangeAxisIndex, double x1, double y1, double x2, double y2, BasicStroke stroke, Paint lineColor) {
        super(x1, y1, x2, y2, stroke, lineColor);
        this.rangeAxisIndex = rangeAxisIndex;
    }

    // always draws against the range axis at rangeAxisIndex, ignoring the axis passed in
    @Override
    public void draw(Graphics2D g2d, XYPlot xyPlot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex, PlotRenderingInfo info) {
        // The domain axis, data area and other arguments are passed through unchanged; only the
        // range axis is replaced.
        super.draw(g2d, xyPlot, dataArea, domainAxis, xyPlot.getRangeAxis(rangeAxisIndex), rendererIndex, info);
    }


}
