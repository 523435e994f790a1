/*
 * Holds the drawing options for one data source on a promoter plot. The source is either a
 * TiledSet or a DataSet, with the other left null, and isTiledSet/isDataSet tell which one it is.
 * By default it is a red continuous line in line style, with shapes drawn and a range taken from
 * the data type's preferred y bounds. Setters change these values after construction.
 */
package gui.menus.util.compactPlot;

import annotations.DataSet;
import annotations.DataType;
import annotations.TiledSet;
import annotations.enums.PlotStrokeFormats;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

/**Holds simple stroke + color info for drawing data on a plot*/
public class PromoterDataSettings {

	private final TiledSet tiledSet;
	private final DataSet dataSet;
	
	private Stroke stroke = PlotStrokeFormats.ContinuousLine.getValue();
	private Color color = Color.red;
	private double dataRange;
	private boolean barStyle = false;
	private boolean drawShape = true;

	
	public PromoterDataSettings(TiledSet tiledSet){
		this.tiledSet = tiledSet;
		dataSet = null;
		setRange(tiledSet.getDataType());
	}
	public PromoterDataSettings(DataSet dataSet){
		this.tiledSet = null;
		this.dataSet = dataSet;
		setRange(dataSet.getDataType());
	}
	
	private void setRange(DataType dataType){
		// Uses the larger absolute bound, so one value covers both sides of zero: ymin -3 and ymax
		// 2 give 3.
		dataRange = Math.max(Math.abs(dataType.getPreferredYmax()), Math.abs(dataType.getPreferredYmin()));
	}

	public void setRange(double range) {
		this.dataRange = range;
	}
	public void setColor(Color color) {
		this.color = color;
	}
	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
	}
	public void setToBarStyle(){
		this.barStyle = true;
	}
	public void setToLineStyle(){
		this.barStyle = false;
	}
	public boolean isBarStyle(){
		return barStyle;
	}
	public boolean isLineStyle(){
		return !barStyle;
	}
	public boolean isTiledSet(){
		return tiledSet != null;
	}
	public boolean isDataSet(){
		return dataSet != null;
	}
	public TiledSet getTiledSet(){
		return tiledSet;
	}
	public DataSet getDataSet(){
		return dataSet;
	}
	public Stroke getStroke() {
		return stroke;
	}
	/**
	 * Builds a stroke of the given width that keeps the current cap, join, miter limit and dash.
	 * The cast throws ClassCastException if the stroke was set to something other than a
	 * BasicStroke.
	 */
	public Stroke getStroke(float width){
		BasicStroke bs = (BasicStroke)stroke;
		return new BasicStroke(width, bs.getEndCap(), bs.getLineJoin(), 
				bs.getMiterLimit(), bs.getDashArray(), bs.getDashPhase());
	}
	public Color getColor() {
		return color;
	}
	public double getDataRange() {
		return dataRange;
	}
	
	public boolean isDrawShape() {
		return drawShape;
	}
	public void setDrawShape(boolean drawShape) {
		this.drawShape = drawShape;
	}
	

	
	
}
