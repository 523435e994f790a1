/*
 * Maps data y values to screen pixels for one data area and range axis, with larger values placed
 * higher. When the axis is a MyTrackAxis, values outside the track's own minimum and maximum are
 * clamped to the pixels of those limits.
 */
package plot.track.utilities;

import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;

import plot.jfreechartOverride.MyTrackAxis;

/**
 * Class for converting Y values to pixels, using the data area and range axis.
 */
public class YPixelFetcher {

    private final double yOffset;
    private final double yLow;
    private final double yHigh;
    private final double pixelsPerUnit;

    private final boolean isTrack;

    private final double yMin;
    private final double yMax;


    public YPixelFetcher(Rectangle2D dataArea, ValueAxis rangeAxis) {
        yOffset = dataArea.getMinY();
        yHigh = rangeAxis.getUpperBound();
        yLow = rangeAxis.getLowerBound();
        // For a data area 200 pixels tall over an axis from 0 to 10 this gives 20 pixels per unit.
        pixelsPerUnit = dataArea.getHeight() / (yHigh - yLow);

        if (rangeAxis instanceof MyTrackAxis) {
            isTrack = true;
            yMax = ((MyTrackAxis) rangeAxis).getMaxForTrack();
            yMin = ((MyTrackAxis) rangeAxis).getMinForTrack();
        } else {
            isTrack = false;
            // NaN bounds are never compared, because every clamp check is behind isTrack.
            yMax = Double.NaN;
            yMin = Double.NaN;
        }


    }

    public int getPixel(double yValue) {
        if (isTrack) {
            if (yValue < yMin) {
                return getMaxTrackPixel();
            } else if (yValue > yMax) {
                return getMinTrackPixel();
            }
        }
        return (int) Math.round(yOffset + ((yHigh - yValue) * pixelsPerUnit));
    }

    /**
     * The track maximum sits highest on screen, so it gives the smallest pixel.
     */
    public int getMinTrackPixel() {
        // The assert only runs with assertions enabled; otherwise a non-track fetcher computes
        // with NaN.
        assert isTrack;
        return (int) Math.round(yOffset + ((yHigh - yMax) * pixelsPerUnit));
    }

    public int getMaxTrackPixel() {
        assert isTrack;
        return (int) Math.round(yOffset + ((yHigh - yMin) * pixelsPerUnit));
    }

    /**
     * Uses the same clamping as getPixel but leaves the result unrounded.
     */
    public double getPixelAsDouble(double yValue) {
        if (isTrack) {
            if (yValue < yMin) {
                return yOffset + ((yHigh - yMin) * pixelsPerUnit);
            } else if (yValue > yMax) {
                return yOffset + ((yHigh - yMax) * pixelsPerUnit);
            }
        }
        return yOffset + ((yHigh - yValue) * pixelsPerUnit);
    }

    public double getPixelsPerUnit() {
        return pixelsPerUnit;
    }

    public boolean isTrack() {
        return isTrack;
    }
}
