/*
 * Holds the changeable look of one plotted line, its stroke and color, together with the range
 * axis it is drawn against. Several configs may share one axis object.
 */
package gui.menus.util.compactXYPlot.settings;

import java.awt.Color;
import java.awt.Stroke;

public class CompactXyLineConfig {
	private Stroke lineStroke;
	private Color lineColor;
	private CompactXyRangeAxis rangeAxis;
	
	public CompactXyLineConfig(Stroke lineStroke, Color lineColor, CompactXyRangeAxis rangeAxis){
		this.lineStroke = lineStroke;
		this.lineColor = lineColor;
		this.rangeAxis = rangeAxis;
	}
	
	/**
	 * Get a new config with the same stroke and color, still pointing to the same range axis
	 */
	public CompactXyLineConfig getCopyWithoutCloningAxis(){
		// The stroke and color references are copied, so later setters on either config leave the
		// other alone. Both configs keep the very same axis object, so a rename or move of that
		// axis shows in both.
		return new CompactXyLineConfig(lineStroke, lineColor, rangeAxis);
	}
	
	public void setLineStroke(Stroke lineStroke) {
		this.lineStroke = lineStroke;
	}

	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}

	public void setRangeAxis(CompactXyRangeAxis rangeAxis) {
		this.rangeAxis = rangeAxis;
	}

	public Stroke getLineStroke() {
		return lineStroke;
	}

	public Color getLineColor() {
		return lineColor;
	}

	public CompactXyRangeAxis getRangeAxis() {
		return rangeAxis;
	}

}
