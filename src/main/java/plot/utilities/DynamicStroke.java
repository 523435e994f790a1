package plot.utilities;

import java.awt.BasicStroke;

import settings.GlobalSettings;

/**
 * Line width follows the visible x range: narrower ranges give thicker lines, kept between
 * minStrokeWidth and the GlobalSettings maximum.
 */
public class DynamicStroke extends BasicStroke implements PlotDomainChangeListener {
    boolean highlighted = false;
    private static double HIGHLIGHT_MULTIPLIER = 1.5;
    private float WIDTH_SCALE_CUTOFF = 200000;
    double currentPlotWidth;
    float currentStrokeWidth;
    private float minStrokeWidth = .75f;
    private float maxStrokeWidth = GlobalSettings.getInstance().getMaxLineStrokeWidth();

    /**
     * Stroke whose line width scales inversely with the visible plot width.
     *
     * @param stroke a basic stroke whose cap, join, miter limit and dash pattern are copied
     * @param currentPlotWidth the initial plot width
     * @param widthScaleCutoff the value divided by the plot width to get the line width
     * @param minStrokeWidth the smallest line width allowed
     */
    public DynamicStroke(BasicStroke stroke, int currentPlotWidth, int widthScaleCutoff, float minStrokeWidth) {
        super(stroke.getLineWidth(), stroke.getEndCap(), stroke.getLineJoin(), stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashPhase());
        this.currentPlotWidth = currentPlotWidth - 1;
        this.WIDTH_SCALE_CUTOFF = widthScaleCutoff;
        this.minStrokeWidth = minStrokeWidth;
        recalculateWidth();
    }

    private void recalculateWidth() {
        // Example: a cutoff of 200000 over a width of 100000 gives 2.0 before clamping. A zero
        // width gives Infinity, which clamps to the maximum.
        float width = Math.max(minStrokeWidth, Math.min(maxStrokeWidth, WIDTH_SCALE_CUTOFF / (float) currentPlotWidth));
        // This is applied after clamping, so a highlighted line can be up to 1.5 times
        // maxStrokeWidth.
        if (highlighted) {
            width = (float) (width * HIGHLIGHT_MULTIPLIER);
        }
        this.currentStrokeWidth = width;
    }

    @Override
    public float getLineWidth() {
        return this.currentStrokeWidth;
    }

    @Override
    public void domainChanged(double newMinX, double newMaxX) {
        this.currentPlotWidth = newMaxX - newMinX;
        recalculateWidth();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        // The width is recomputed from the plot width each time, so toggling never compounds the
        // multiplier.
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            recalculateWidth();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Every DynamicStroke, this one included, compares unequal; other objects use BasicStroke
        // equality.
        if (o instanceof DynamicStroke) {
            return false;
        } else {
            return super.equals(o);
        }
    }

    public void updateMaxStrokeWidth() {
        // This takes effect only at the next domain change or highlight toggle.
        this.maxStrokeWidth = GlobalSettings.getInstance().getMaxLineStrokeWidth();
    }
}
