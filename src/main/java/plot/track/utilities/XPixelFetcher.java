package plot.track.utilities;

import annotations.location.Location;

import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;

/**
 * Class for converting genomic X coordinates to pixels, using the data area and domain axis.
 */
public class XPixelFetcher {

    private final double xOffset;
    private final double xOffsetWithHalfBase;
    private final double xWidth;
    private final int xIntLow;
    private final int xIntHigh;
    private final double pixelsPerBase;


    public XPixelFetcher(Rectangle2D dataArea, ValueAxis domainAxis) {

        xOffset = dataArea.getMinX();
        xWidth = dataArea.getWidth();
        // Bounds are rounded inward to whole bases that lie inside the axis range.
        xIntLow = (int) Math.ceil(domainAxis.getLowerBound());
        xIntHigh = (int) Math.floor(domainAxis.getUpperBound());
        pixelsPerBase = xWidth / domainAxis.getRange().getLength();
        // Shifted by half a base so each coordinate maps to the centre of its span. For example,
        // 100 pixels over a range of length 50 gives 2 pixels per base, and xIntLow lands at
        // xOffset + 1.
        xOffsetWithHalfBase = xOffset + pixelsPerBase / 2.0;

    }

    public double getXpixelAtCoordinate(int coordinate) {
        return xOffsetWithHalfBase + ((coordinate - xIntLow) * pixelsPerBase);
    }

    public double getXpixelAtCoordinate(double coordinate) {
        return xOffsetWithHalfBase + ((coordinate - xIntLow) * pixelsPerBase);
    }

    public int getXpixelAtCoordinateAsInt(double coordinate) {
        return (int) Math.round(xOffsetWithHalfBase + ((coordinate - xIntLow) * pixelsPerBase));
    }

    /**
     * The inverse of getXpixelAtCoordinate, giving a fractional coordinate.
     */
    public double getXforPixel(double pixel) {
        double xValue = (pixel - xOffsetWithHalfBase) / pixelsPerBase;
        return xValue + xIntLow;
    }

    /**
     * @param pixel
     * @return pixelStartCoord, pixelEndCoord in chromosome coordinates
     */
    public int[] getXBoundsForPixel(int pixel) {
        // Takes half a pixel either side and rounds each end to the nearest base. At more than one
        // pixel per base, both ends can round to the same coordinate.
        return new int[]{(int) Math.round(getXforPixel(((double) pixel) - 0.5)), (int) Math.round(getXforPixel(pixel + 0.5))};
    }

    public double getPixelsPerBase() {
        return pixelsPerBase;
    }

    /**
     * Gets the number of pixels that this location takes up in the current view. No bounds checks are done.
     *
     * @param loc
     * @return
     */
    public double getNumPixelsForLocationInsideArea(Location loc) {
        return pixelsPerBase * (loc.getLength());
    }

    /**
     * Gets the number of pixels that this location takes up in the current view, clipped to the visible range;
     * 0 if it lies entirely outside.
     *
     * @param loc
     * @return
     */
    public double getNumPixelsForLocation(Location loc) {
        // Clips to the visible whole bases and counts inclusively. For example, a location
        // spanning 10..19 that is fully visible is 10 bases × pixelsPerBase.
        int x1 = Math.max(loc.getMin(), xIntLow);
        int x2 = Math.min(loc.getMax(), xIntHigh);
        if (x1 > xIntHigh || x2 < xIntLow) {
            return 0;
        }
        return pixelsPerBase * (x2 - x1 + 1);
    }


}
