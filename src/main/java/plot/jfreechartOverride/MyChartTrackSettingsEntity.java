package plot.jfreechartOverride;

import java.awt.Shape;

import org.jfree.chart.entity.ChartEntity;

import plot.settings.TrackSettings;

/**
 * Represents an entity in a chart that is associated with a track ribbon
 */
public class MyChartTrackSettingsEntity extends ChartEntity {

    /**
     * The location ID is kept only as a number; the entity holds no reference to the location
     * itself.
     */
    private final int locID;
    private final double yValue;
    private final TrackSettings trackSettings;

    public MyChartTrackSettingsEntity(Shape area, int locationID, double yValue, TrackSettings trackSettings) {
	super(area);
	this.locID = locationID;
	this.yValue = yValue;
	this.trackSettings = trackSettings;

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
     * @return the trackSettings
     */
    public TrackSettings getTrackSettings() {
	return this.trackSettings;
    }

    /**
     * @see org.jfree.chart.entity.ChartEntity#getURLText()
     */
    @Override
    public String getURLText() {
	// URL text carries only the location ID, as "L=<id>", e.g. "L=7" for ID 7.
	return "L=" + this.locID;
    }

}
