/*
 * Shows a sequence as a thick horizontal line on a JFreeChart XY chart, with a translucent green
 * box marking the current Location, and lets clicks and drags on the panel move that box. The
 * constructor builds the chart, draws the first box, then wraps the chart in a LocationBrowser
 * panel that forwards drags back to this widget. Each mouse position is converted to a chart x
 * value and recentred into a new Location of the same length. That Location goes through
 * setLocation, which swaps the plot annotations and notifies every registered listener.
 */
package plot.browser.location;

import annotations.location.Location;

import gui.interfaces.SelectionListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYPolygonAnnotation;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYSeriesCollection;

public class LocationWidget implements ChartMouseListener{

	public ChartPanel panel;
	private static Color FILL_COLOR = new Color(0,255,0,100);
	private static Color BORDER_COLOR = new Color(0,150,0,200);
	/**
	 * The selection polygon currently on the plot; null until updateBox first runs, and again
	 * briefly inside setLocation while the box is being replaced.
	 */
	private XYPolygonAnnotation currentSelectionBox = null;
	/**
	 * Axis line at y = 0 spanning the whole sequence; it is replaced whenever the sequence
	 * changes.
	 */
	private XYLineAnnotation currentAxisLine = null;
	private Location currentLocation;
	final public JFreeChart chart;

	/**
	 * Being a set, a listener added twice is registered once and notified once per change.
	 */
	private Set<SelectionListener<Location>> listeners = new HashSet<SelectionListener<Location>>();

	/**
	 * Constructs a location browser with a JFreeChart internal chart instance that has applied markings for the given Location.
	 * GUI Pane can be found within the 'panel' accessible class variable.
	 */
	public LocationWidget(Location l) {
		currentLocation = l;
		chart = this.initChart();
		// forceSet is needed because currentLocation already equals l, so the equality check in
		// setLocation would otherwise return before drawing the box.
		this.setLocation(l,true);
		this.initLayout();
	}

	public void addListener(SelectionListener<Location> listener){
		this.listeners.add(listener);
	}

	public void removeListener(SelectionListener<Location> listener){
		this.listeners.remove(listener);
	}

	private void initLayout(){
		// Passing this lets the panel forward drag events to mouseDragged; the chart must already
		// exist, which is why this runs after initChart.
		this.panel = new LocationBrowser(this,chart,false,false,false,false,false); 
		this.panel.setMouseZoomable(false);
		this.panel.addChartMouseListener(this);
	}

	private JFreeChart initChart(){
		XYSeriesCollection dataset = new XYSeriesCollection();

		JFreeChart chart = ChartFactory.createXYLineChart(null, currentLocation.getSequence().getName(), "", dataset,PlotOrientation.VERTICAL, false, false, false);
		// The range is fixed at -5 to 5 so the box (y from -3.5 to 3.5) and the axis line at y = 0
		// keep their positions; the domain is fixed from 1 to the sequence length.
		chart.getXYPlot().getRangeAxis().setAutoRange(false); 
		chart.getXYPlot().getRangeAxis().setUpperBound(5);
		chart.getXYPlot().getRangeAxis().setLowerBound(-5);
		chart.getXYPlot().getRangeAxis().setTickLabelsVisible(false);
		chart.getXYPlot().getDomainAxis().setAutoRange(false);
		chart.getXYPlot().getDomainAxis().setLowerBound(1);
		chart.getXYPlot().getDomainAxis().setUpperBound(currentLocation.getSequence().getLength());
		chart.setBackgroundPaint(new Color(245,245,205));
		chart.getXYPlot().setBackgroundPaint(Color.WHITE);
		chart.getXYPlot().setRangeGridlinesVisible(false);
		chart.getXYPlot().getRangeAxis().setTickMarksVisible(false);
		chart.getXYPlot().setDomainGridlinePaint(new Color(230,230,230));
		chart.getXYPlot().setDomainGridlinesVisible(true);
		chart.getXYPlot().setDomainGridlineStroke(new BasicStroke(0.5f));
		XYLineAnnotation axis = new XYLineAnnotation(1, 0, currentLocation.getSequence().getLength(),0 , new BasicStroke(3) , Color.black);
		currentAxisLine = axis;
		chart.getXYPlot().addAnnotation(axis);

		return chart;
	}

	public synchronized void setLocation(Location location){
		setLocation(location,false);
	}

	public synchronized void setLocation(Location location,boolean forceSet){
		// Sequences are compared by reference and bounds by value, so an identical selection does
		// nothing and notifies no one unless forced.
		if(!forceSet
				&& location.getSequence() == currentLocation.getSequence() 
				&& location.getMin() == currentLocation.getMin()
				&& location.getMax() == currentLocation.getMax() ) return;

		if(location.getSequence() != currentLocation.getSequence()){
			boolean success = false;
			while(!success){success = chart.getXYPlot().removeAnnotation(currentAxisLine);};
			// Only the upper bound is changed, since the lower bound stays at 1 for every
			// sequence.
			chart.getXYPlot().getDomainAxis().setUpperBound(location.getSequence().getLength());
			chart.getXYPlot().getDomainAxis().setLabel(location.getSequence().getName());
			currentAxisLine = new XYLineAnnotation(1, 0, location.getSequence().getLength(),0 , new BasicStroke(3) , Color.black);
			chart.getXYPlot().addAnnotation(currentAxisLine);
		}

		if(currentSelectionBox != null){
			boolean success = false;
			while(!success){success = chart.getXYPlot().removeAnnotation(currentSelectionBox);};
			currentSelectionBox = null;
		}

		// Must be assigned before updateBox, which reads the bounds from currentLocation.
		this.currentLocation = location;
		this.updateBox();


		for(SelectionListener<Location> listener : listeners){
			listener.newSelection(currentLocation);
		}
	}

	private synchronized void updateBox(){
		double boxHeight = 3.5;

		// Corners trace a rectangle, e.g. min 10 and max 20 give (10,-3.5), (10,3.5), (20,3.5),
		// (20,-3.5).
		double[] plotCoordinates = new double[]{currentLocation.getMin(),-1*boxHeight
				,currentLocation.getMin(),boxHeight
				,currentLocation.getMax(),boxHeight
				,currentLocation.getMax(),-1*boxHeight };


		XYPolygonAnnotation xyPoly = new XYPolygonAnnotation(plotCoordinates, new BasicStroke(1), BORDER_COLOR, FILL_COLOR);
		currentSelectionBox = xyPoly;
		chart.getXYPlot().addAnnotation(xyPoly);		
	}

	public void recenterAroundX(int xVal){
		if(currentLocation == null)return;
		int length = currentLocation.getLength();
		// For length 10 and xVal 50 the adjustment is -1, giving xLow 46 and xHigh 55 (10
		// positions); for length 11 it is 0, giving 45 to 55.
		int xLowAdjustment = (length % 2 != 0) ? 0 : -1;
		int xHigh = Math.min(xVal + (length / 2) ,currentLocation.getSequence().getLength());
		int xLow = Math.max(1, xVal - (length / 2) -xLowAdjustment);
		// keep the window size when clamped at either end of the sequence
		if(xLow == 1 && (xHigh < currentLocation.getLength())){
			xHigh = currentLocation.getLength();
		}
		// Example: sequence length 100, window length 10, xVal 99 gives xHigh 100 and xLow 95,
		// only 6 wide, so xLow becomes 91.
		if(xHigh == currentLocation.getSequence().getLength() && (xHigh - xLow + 1) < currentLocation.getLength()){
			xLow = xHigh - currentLocation.getLength() + 1;
		}

		Location newLocation = new Location(xLow,xHigh,true,currentLocation.getSequence());

		setLocation(newLocation);
	}


	public void chartMouseClicked(final ChartMouseEvent ev) {
		double xScreen = ev.getTrigger().getX();
		double yScreen = ev.getTrigger().getY();
		// Uses axis pair 0; the int cast truncates the fractional chart x before recentring.
		double[] xyVals = this.getPointInChart((int) xScreen , (int) yScreen,0);
		recenterAroundX((int)xyVals[0]);
	}

	public void mouseDragged(final MouseEvent ev) {
		double xScreen = ev.getX();
		double yScreen = ev.getY();
		double[] xyVals = this.getPointInChart((int) xScreen , (int) yScreen,0);
		// overshot ends
		if(xyVals[0] > currentLocation.getSequence().getLength()) return;
		if(xyVals[0] < 1) return;
		recenterAroundX((int)xyVals[0]);
	}

	public void chartMouseMoved(ChartMouseEvent arg0) {
	}

	/**
	 * Converts a screen position into chart coordinates on the given axis pair.
	 *
	 * @param screenX  the screen x position.
	 * @param screenY  the screen y position.
	 * @param axisNumber  the index of the domain and range axes to use.
	 *
	 * @return The chart coordinates as {x, y}.
	 */
	private synchronized double[] getPointInChart(int screenX, int screenY, int axisNumber) {
		Insets insets = panel.getInsets();
		int mouseX = screenX;
		int mouseY = screenY;
		// translateScreenToJava2D removes the panel insets and scaling, and the data area comes
		// from the last rendering, so results follow the most recently drawn layout.
		Point2D p = this.panel.translateScreenToJava2D(new Point(mouseX, mouseY));
		XYPlot plot1 = (XYPlot) chart.getPlot();
		ChartRenderingInfo info = panel.getChartRenderingInfo();
		Rectangle2D dataArea = info.getPlotInfo().getDataArea();
		double chartX = plot1.getDomainAxis(axisNumber).java2DToValue(p.getX(), dataArea,
				plot1.getDomainAxisEdge(axisNumber));
		double chartY = plot1.getRangeAxis(axisNumber).java2DToValue(p.getY(), dataArea,
				plot1.getRangeAxisEdge(axisNumber));
		return new double []{chartX,chartY};

	}
}
