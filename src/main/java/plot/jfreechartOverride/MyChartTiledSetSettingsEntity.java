/*
 * Chart hit-area entity for a tiled-set bar, pairing a hover shape with the covered x range, the y
 * value to report and the series' CommonSettings, all fixed at construction. The range comes
 * either from two explicit ints or from a Location's min and max.
 */
package plot.jfreechartOverride;

import annotations.location.Location;

import java.awt.Shape;

import org.jfree.chart.entity.ChartEntity;

import plot.settings.CommonSettings;

public class MyChartTiledSetSettingsEntity extends ChartEntity {

    private final int minX;
    private final int maxX;
    private final double yValue;
    private final CommonSettings commonSettings;

    public MyChartTiledSetSettingsEntity(Shape area, int minX, int maxX, double yValue, CommonSettings commonSettings) {
	super(area);
	this.minX = minX;
	this.maxX = maxX;
	this.yValue = yValue;
	this.commonSettings = commonSettings;
    }

    public MyChartTiledSetSettingsEntity(Shape area, Location loc, double yValue, CommonSettings commonSettings) {
	super(area);
	this.minX = loc.getMin();
	this.maxX = loc.getMax();
	this.yValue = yValue;
	this.commonSettings = commonSettings;
    }

    /**
     * @return the minX
     */
    public int getMinX() {
	return this.minX;
    }

    /**
     * @return the maxX
     */
    public int getMaxX() {
	return this.maxX;
    }

    /**
     * @return the yValue
     */
    public double getYValue() {
	return this.yValue;
    }

    /**
     * @return the commonSettings
     */
    public CommonSettings getCommonSettings() {
	return this.commonSettings;
    }

    /**
     * @see org.jfree.chart.entity.ChartEntity#getURLText()
     */
    @Override
    public String getURLText() {
	// Returns an empty string; this entity holds only an x range, with no location ID to put in
	// the text.
	return "";
    }

}
