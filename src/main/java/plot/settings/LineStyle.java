/*
 * Holds a plotted line's look and order, and tells its update listeners about each change. Its
 * color is borrowed lazily from a shared color pool: a selected style draws one on first use,
 * replacing it returns the old one, and deselecting returns it so the line holds no color while
 * unselected. Sorting puts selected styles first, then orders them by order.
 */
package plot.settings;

import annotations.enums.PlotLineFormat;

import gui.interfaces.UpdateListener;
import gui.newplot.tables.ordering.Orderable;

import java.awt.Color;
import java.awt.Stroke;
import java.util.HashSet;
import java.util.Set;

import plot.state.LineState;

import utilities.gui.ColorPool;

/**
 * Display style of a plotted line: its plot line format, stroke, color and order.
 */
public class LineStyle implements Comparable<LineStyle>, Orderable{
	private final Set<UpdateListener> updateListeners;
	private boolean isSelected;
	private Color color;
	private ColorPool colorPool;
	private PlotLineFormat plotLineFormat;
	private Stroke stroke;
	private Integer order=null;
	private String name="";
	private LineState lineState=LineState.Lines;
	private YAxisSettings axisSettings;

	
	public LineStyle(boolean selected,Stroke stroke,PlotLineFormat plotStyle, ColorPool colorPool, YAxisSettings yAxisSettings){
		this.isSelected=selected;
		this.color=null;
		this.colorPool=colorPool;
		this.stroke=stroke;
		this.plotLineFormat=plotStyle;
		this.updateListeners=new HashSet<UpdateListener>();
		this.axisSettings=yAxisSettings;
		// A selected style takes its pool color at once, so it is ready before drawing.
		if (selected) getColor();
	}

	/**
	 * Drawing from the pool goes through setColor, so the first call may notify listeners; with no
	 * pool and no color set it returns null.
	 */
	public synchronized Color getColor(){
		if (color!=null) return color;
		else if (colorPool!=null){
			this.setColor(colorPool.getColor());
			return color;
			
		} else{
			return null;
		}
	}
	
	public synchronized void setColor(Color newColor){
		// Setting the same color is a no-op, so listeners are not told twice.
		if (color!=null && color.equals(newColor)) return;
		
		if (colorPool!=null && color!=null) colorPool.returnColor(color); // the previous color goes back to the pool before it is replaced
		color=newColor;
		notifyUpdateListeners(); 
	}
	
	public boolean isSelected(){
		return isSelected;
	}
	
	
	public void setSelected(boolean selected){
		if (isSelected==selected) return;
		
		if (selected==false && colorPool!=null){
			// The color is cleared so that reselecting draws a fresh one from the pool on the next
			// getColor.
			colorPool.returnColor(color);
			color=null;
		}
		isSelected=selected;
		notifyUpdateListeners();
	}

	public PlotLineFormat getPlotStyle(){
		return plotLineFormat;
	}

	public void setPlotStyle(PlotLineFormat plotLineFormat){
		if (this.plotLineFormat==plotLineFormat) return;
		this.plotLineFormat=plotLineFormat;
		notifyUpdateListeners();
	}

	public Stroke getStroke(){
		return stroke;
	}

	public void setStroke(Stroke stroke){
		// Compared by identity, so an equal but distinct stroke still counts as a change.
		if (this.stroke==stroke) return;
		this.stroke=stroke;
		notifyUpdateListeners();
	}

	public boolean isBarStyle(){
		return (plotLineFormat==PlotLineFormat.BarChart);
	}

	public void addUpdateListener(UpdateListener ul){
		updateListeners.add(ul);
	}
	
	public void removeUpdateListener(UpdateListener ul){
		updateListeners.remove(ul);
	}
	
	private void notifyUpdateListeners(){
		for (UpdateListener ul:updateListeners){
			ul.updated(this);
		}
	}
	
	
	public String getToolTip(){
		StringBuffer sb=new StringBuffer();
		sb.append("<html>");
		if (color!=null){
			sb.append("<b>Color: </b>");
			sb.append("R:"+color.getRed());
			sb.append(", G:"+color.getGreen());
			sb.append(", B:"+color.getBlue());
		}
		
		sb.append("<br><b>Plot Style: </b>");
		sb.append(plotLineFormat.toString());
		
		return sb.toString();
	}

	@Override
	public int compareTo(LineStyle that) {
		// Selected styles sort before unselected ones. Within a group, set orders ascend and unset
		// orders come last, and two unset orders compare equal.
		if (this.isSelected()!=that.isSelected()) return Boolean.valueOf(that.isSelected()).compareTo(this.isSelected());
		if (this.getOrder()!=null){
			if (that.getOrder()==null) return -1;
			return this.getOrder().compareTo(that.getOrder());
		} else if (that.getOrder()!=null){
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public boolean supportsOverlap() {
		return false;
	}

	@Override
	public Integer getOrder() {
		return order;
	}

	@Override
	public void setOrder(Integer order) {
		this.order=order;
	}

	@Override
	public boolean combinesWith(Orderable orderable) {
		return false;
	}
	
	public String getName(){return name;}
	public void setName(String name){this.name=name;}

	public LineState getLineState() {
		return lineState;
	}

	public void setLineState(LineState optionalLineState) {
		// Null resets the state to plain lines, so the state is never null.
		if (optionalLineState==null){
			lineState=LineState.Lines;
		} else {
			lineState=optionalLineState;
		}
	}

	public YAxisSettings getAxisSettings() {
		return axisSettings;
	}

	public void setYAxisSettings(YAxisSettings yas) {
		this.axisSettings=yas;
	}
}
