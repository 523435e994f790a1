/*
 * Wraps a JFreeChart NumberAxis with a name and a left or right location, keeping the axis label
 * equal to the name through both the constructor and setAxisName. It can hand out the live axis or
 * a partial copy of it. It also renders an HTML tooltip that describes the range and the side.
 */
package gui.menus.util.compactXYPlot.settings;

import annotations.interfaces.ToolTipped;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;

import utilities.gui.GuiUtilityMethods;

public class CompactXyRangeAxis implements ToolTipped{
	private final NumberAxis numberAxis;
	private AxisLocation axisLocation;
	private String axisName;
	
	public CompactXyRangeAxis(AxisLocation axisLocation, String axisName, NumberAxis numberAxis) {
		this.axisLocation = axisLocation;
		this.axisName = axisName;
		// The passed axis is relabelled in place, so whatever label it had before is overwritten
		// with the name.
		numberAxis.setLabel(axisName);
		this.numberAxis = numberAxis;
	}
	
	public AxisLocation getAxisLocation() {
		return axisLocation;
	}

	public String getAxisName() {
		return axisName;
	}

	public void setAxisName(String axisName) {
		this.axisName = axisName;
		numberAxis.setLabel(axisName);
	}

	public NumberAxis getNumberAxis(boolean getCopy){
		if (!getCopy){
			return numberAxis;
		} else {
			//creates a new axis with the same name, bounds and auto-range setting
			NumberAxis copy = new NumberAxis(axisName);
			copy.setUpperBound(numberAxis.getUpperBound());
			copy.setLowerBound(numberAxis.getLowerBound());
			// Auto-range is set last because JFreeChart's bound setters switch auto-range off.
			// Stroke, ticks and other axis settings are not carried into the copy.
			copy.setAutoRange(numberAxis.isAutoRange());
			return copy;
		}
	}
	
	@Override
	public String toString(){
		return axisName;
	}

	@Override
	public String getToolTip() {
		StringBuilder tooltip = new StringBuilder();
		tooltip.append(GuiUtilityMethods.getHtmlHeader(axisName));
		if (numberAxis.isAutoRange()) {
			tooltip.append("<i>Auto-Range:</i> ON");
		} else {
			tooltip.append("<i>Range:</i> " + numberAxis.getLowerBound() + " to "
					+ numberAxis.getUpperBound() + "</b>");
		}
		// Only TOP_OR_LEFT reads as Left; any other location, including null, is reported as
		// Right.
		if (axisLocation == AxisLocation.TOP_OR_LEFT) {
			tooltip.append("<br><i>Location:</i> Left");
		} else {
			tooltip.append("<br><i>Location:</i> Right");
		}
		tooltip.append("</html>");
		return tooltip.toString();
	}

	public void setAxisLocation(AxisLocation axisLocation) {
		this.axisLocation = axisLocation;
	}
	
}
