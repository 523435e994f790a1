/*
 * Describes one horizontal band drawn behind plot tracks: its vertical span, an optional mid-line
 * value with its axis, paints for the normal and highlighted states, a border stroke, a title, a
 * tooltip and a link. When y-axis settings are given, it can also report the band's y-axis labels
 * and which side they go on, formatting either the current bounds or the default ones. Highlight
 * and visibility are the only fields that change after construction.
 */
package plot.track.worker;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.text.NumberFormat;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.ui.RectangleEdge;

import plot.settings.YAxisSettings;

public class BackgroundTrack {

	/**
	 * Kept as an Integer, so it may be null; getOrder returns it as is.
	 */
	private final Integer order;
	private final double yTop;
	private final double yBot;
	private final double yMidOptional;
	private final ValueAxis optionalAxisToPlotYMid;
	private final Paint fillPaint;
	private final Paint highlightFillPaint;
	private final Paint nonGradientFillPaint;
	private final Paint nonGradientHighlightFillPaint;
	private final Paint borderPaint;
	private final Paint titlePaint;
	private final Stroke stroke;
	private final String title;
	private final String tooltip;	
	private final String url;
	
	// Axis parameters
	private final YAxisSettings optionalYAxisSettings;
	/**
	 * Used only when the settings have no current min/max; defaults to 0 and 100 when null is
	 * passed.
	 */
	private final double[] optionalDefaultMinMax;
	/**
	 * Falls back to the default-locale NumberFormat, so labels follow its grouping and
	 * fraction-digit rules.
	 */
	private final NumberFormat optionalNumberFormatter; 
	
	// Mutable options
	private boolean highlighted = false;
	private boolean visible = true;

	
	public BackgroundTrack(Integer order, double yTop, double yBot, double yMidOptional, ValueAxis optionalAxisToPlotYMid, 
			double[] optionalDefaultMinMax, YAxisSettings optionalYAxisSettings, NumberFormat optionalNumberFormatter,
			Paint fillPaint, Paint highlightFillPaint, Paint nonGradientFillPaint, Paint nonGradientHighlightFillPaint, 
			Paint borderPaint, Stroke stroke, String title, String tooltip, String url){

		this.order = order;
		this.yTop = yTop;
		this.yBot = yBot;
		this.yMidOptional = yMidOptional;
		this.optionalAxisToPlotYMid = optionalAxisToPlotYMid;
		this.fillPaint = fillPaint;
		this.highlightFillPaint = highlightFillPaint;
		this.nonGradientFillPaint = nonGradientFillPaint;
		this.nonGradientHighlightFillPaint = nonGradientHighlightFillPaint;
		this.borderPaint = borderPaint;
		this.stroke = stroke;
		this.title = title;
		this.tooltip = tooltip;
		this.url = url;
		this.optionalYAxisSettings = optionalYAxisSettings;
		this.optionalDefaultMinMax = optionalDefaultMinMax == null ? new double[]{0.0, 100.0} : optionalDefaultMinMax;
		this.optionalNumberFormatter = optionalNumberFormatter == null ? NumberFormat.getInstance() : optionalNumberFormatter;

		// The title is drawn in a shade of a Color border darkened twice, or in black for any
		// paint that is not a plain Color.
		if (borderPaint instanceof Color){
			titlePaint = ((Color)borderPaint).darker().darker();
		}
		else{ 
			titlePaint = Color.black;
		}
	}

	public double getYTop() {
		return yTop;
	}

	public double getYBot() {
		return yBot;
	}

	public double getYMidOptional() {
		return yMidOptional;
	}
	
	public ValueAxis getYMidAxisOptional(){
		return this.optionalAxisToPlotYMid;
	}
	
	/**
	 * Returns null when no axis settings were given, so callers must null-check; otherwise it
	 * returns a two-element array of formatted min and max, e.g. with no current bounds and the
	 * default formatter, "0" and "100".
	 */
	public String[] getYAxisMinMaxOptional(){
		if (optionalYAxisSettings == null) {
			return null;
		}
		
		if (optionalYAxisSettings.hasCurrentMinMax()) {
			return new String[]{optionalNumberFormatter.format(optionalYAxisSettings.getCurrentMin()), optionalNumberFormatter.format(optionalYAxisSettings.getCurrentMax())};	
		} else {
			return new String[]{optionalNumberFormatter.format(optionalDefaultMinMax[0]), optionalNumberFormatter.format(optionalDefaultMinMax[1])};
		}
	}
	
	public RectangleEdge getYAxisEdge(){
		// Without axis settings the labels go on the left edge.
		if (optionalYAxisSettings != null) {
			return optionalYAxisSettings.getAxisInternalSide();
		}
		return RectangleEdge.LEFT;
	}
	
	public boolean showYAxisLabels(){
		// Labels show only when settings exist and mark the internal axis as visible.
		return optionalYAxisSettings != null && optionalYAxisSettings.isAxisInternalVisible();
	}
	
	public Paint getFillPaint() {
		return fillPaint;
	}

	public Paint getHighlightFillPaint() {
		return highlightFillPaint;
	}

	public Paint getNonGradientFillPaint() {
		return nonGradientFillPaint;
	}

	public Paint getNonGradientHighlightFillPaint() {
		return nonGradientHighlightFillPaint;
	}

	public Paint getBorderPaint() {
		return borderPaint;
	}

	public Paint getTitlePaint() {
		return titlePaint;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getTooltip() {
		return tooltip;
	}
	
	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public Integer getOrder() {
		return order;
	}
}
