package plot.jfreechartOverride;

import java.awt.Shape;

import org.jfree.chart.entity.ChartEntity;

import plot.settings.LineSettings;

/**
 * Represents an entity in a chart that is associated with a track line
 */
public class MyChartLineSettingsEntity extends ChartEntity {

    /**
     * The location ID is kept only as a number; the entity holds no reference to the location
     * itself.
     */
    private final int locID;
    private final double yValue;
    private final LineSettings lineSettings;

    public MyChartLineSettingsEntity(Shape area, int locationID, double yValue, LineSettings lineSettings) {
	super(area);
	this.locID = locationID;
	this.yValue = yValue;
	this.lineSettings = lineSettings;

    }

    /**
     * @return the locID
     */
    public int getLocID() {
	return this.locID;
    }

    /**
     * @return the yValue
     */
    public double getYValue() {
	return this.yValue;
    }

    /**
     * @return the lineSettings
     */
    public LineSettings getLineSettings() {
	return this.lineSettings;
    }

    /**
     * @see org.jfree.chart.entity.ChartEntity#getURLText()
     */
    @Override
    public String getURLText() {
	// URL text carries only the location ID, as "L=<id>", e.g. "L=42" for ID 42.
	return "L=" + this.locID;
    }

}
