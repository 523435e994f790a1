package plot.browser.location;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleEdge;

@SuppressWarnings("serial")
public class LocationBrowser extends ChartPanel implements MouseListener{

	final private JFreeChart chart;
	private LocationWidget widget;
	Rectangle2D chartBoundaries = null;

	public LocationBrowser(LocationWidget widget, JFreeChart chart, boolean prop, boolean save, boolean print, boolean zoom, boolean tooltip) {
		super(chart,prop,save,print,zoom,tooltip);
		this.widget  =widget;
		this.chart = chart;
	}

	public void mouseDragged(MouseEvent e){
		// The widget recentres the selection before the panel does its own drag handling.
		this.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.widget.mouseDragged(e);
		super.mouseDragged(e);
	}

	/**
	 * Converts the screen position of the given mouse event into chart
	 * coordinates, using the primary domain and range axes.
	 *
	 * @param e  the mouse event.
	 *
	 * @return The chart coordinates as {x, y}.
	 */
	public synchronized double[] getPointInChart(MouseEvent e) {
		Insets insets = this.getInsets();
		// Insets are removed and the panel scale divided out by the translation into the chart's
		// drawing space.
		int mouseX = e.getX();
		int mouseY = e.getY();
		Point2D p = this.translateScreenToJava2D(new Point(mouseX, mouseY));
		XYPlot plot1 = (XYPlot) chart.getPlot();
		ChartRenderingInfo info = this.getChartRenderingInfo();
		// This is the data area recorded at the last paint, so the result follows the layout as
		// last drawn.
		Rectangle2D dataArea = info.getPlotInfo().getDataArea();
		ValueAxis domainAxis = plot1.getDomainAxis();
		RectangleEdge domainAxisEdge = plot1.getDomainAxisEdge();
		ValueAxis rangeAxis = plot1.getRangeAxis();
		RectangleEdge rangeAxisEdge = plot1.getRangeAxisEdge();
		double chartX = domainAxis.java2DToValue(p.getX(), dataArea,
				domainAxisEdge);
		double chartY = rangeAxis.java2DToValue(p.getY(), dataArea,
				rangeAxisEdge);
		// Values are not clamped, so a point outside the data area gives values beyond the axis
		// bounds.
		return new double []{chartX,chartY};

	}

}
