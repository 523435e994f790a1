/*
 * Holds the display settings a CompactXyPlot reads: whether the title, legend and gridlines show,
 * font sizes for the title, legend, axis labels and axis tick values, and the line width of
 * plotted series. The plot reads them when it is constructed and again in applyNewConfig, which
 * stores the object it is given without copying it. The setters do no validation.
 */
package gui.menus.util.compactXYPlot.plot;

public class CompactXyPlotConfig {

    /**
     * should the title of the plot be visible?
     */
    private boolean showTitle = true;

    /**
     * should the legend be shown?
     */
    private boolean showLegend = true;

    /**
     * Show major gridlines?
     */
    private boolean showGridlines = true;

    /**
     * font size for the plot title
     */
    private float plotTitleFontSize = 16f;

    /**
     * font size for the legend items
     */
    private float plotLegendFontSize = 10f;

    /**
     * font size for the range axis labels
     */
    private float rangeAxisLabelFontSize = 14f;

    /**
     * font size for the domain axis labels
     */
    private float domainAxisLabelFontSize = 14f;

    /**
     * font size for the range axis values
     */
    private float rangeAxisFontSize = 10f;

    /**
     * font size for the domain axis values
     */
    private float domainAxisFontSize = 10f;

    /**
     * the line width of the plotted series
     */
    private float strokeWidth = 1.5f;

    /**
     * Every setting starts from its field initializer, for example a 16 pt title, 10 pt tick
     * values and a 1.5 line width.
     */
    public CompactXyPlotConfig() {

    }

    /**
     * Builds a new instance through the setters so that all ten fields match this one;
     * CompactXyPlot.getConfig returns such a copy, so editing it changes nothing on screen until
     * it is passed to applyNewConfig.
     */
    public CompactXyPlotConfig getCopy() {
        CompactXyPlotConfig copy = new CompactXyPlotConfig();
        copy.setShowGridlines(this.isShowGridlines());
        copy.setShowLegend(this.isShowLegend());
        copy.setShowTitle(this.isShowTitle());
        copy.setPlotLegendFontSize(this.getPlotLegendFontSize());
        copy.setPlotTitleFontSize(this.getPlotTitleFontSize());
        copy.setRangeAxisFontSize(this.getRangeAxisFontSize());
        copy.setDomainAxisFontSize(this.getDomainAxisFontSize());
        copy.setRangeAxisLabelFontSize(this.getRangeAxisLabelFontSize());
        copy.setDomainAxisLabelFontSize(this.getDomainAxisLabelFontSize());
        copy.setStrokeWidth(this.getStrokeWidth());

        return copy;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    /**
     * When false, the plot detaches its kept TextTitle from the chart rather than discarding it,
     * so setting this back to true restores the same title and font.
     */
    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public boolean isShowGridlines() {
        return showGridlines;
    }

    public void setShowGridlines(boolean showGridlines) {
        this.showGridlines = showGridlines;
    }

    /**
     * Font sizes stay float because Font.deriveFont(float) sets the size, whereas an int argument
     * would select deriveFont(int), which sets the style.
     */
    public float getRangeAxisFontSize() {
        return rangeAxisFontSize;
    }

    public void setRangeAxisFontSize(float rangeAxisFontSize) {
        this.rangeAxisFontSize = rangeAxisFontSize;
    }

    public float getDomainAxisFontSize() {
        return domainAxisFontSize;
    }

    public void setDomainAxisFontSize(float domainAxisFontSize) {
        this.domainAxisFontSize = domainAxisFontSize;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Becomes the width of a new BasicStroke that keeps each line's existing cap, join, miter
     * limit and dash pattern.
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public float getRangeAxisLabelFontSize() {
        return rangeAxisLabelFontSize;
    }

    public void setRangeAxisLabelFontSize(float rangeAxisLabelFontSize) {
        this.rangeAxisLabelFontSize = rangeAxisLabelFontSize;
    }

    public float getDomainAxisLabelFontSize() {
        return domainAxisLabelFontSize;
    }

    public void setDomainAxisLabelFontSize(float domainAxisLabelFontSize) {
        this.domainAxisLabelFontSize = domainAxisLabelFontSize;
    }

    public float getPlotTitleFontSize() {
        return plotTitleFontSize;
    }

    public void setPlotTitleFontSize(float plotTitleFontSize) {
        this.plotTitleFontSize = plotTitleFontSize;
    }

    public float getPlotLegendFontSize() {
        return plotLegendFontSize;
    }

    public void setPlotLegendFontSize(float plotLegendFontSize) {
        this.plotLegendFontSize = plotLegendFontSize;
    }
}
