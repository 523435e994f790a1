package gui.menus.util.compactXYPlot.plot;

import gui.menus.util.compactXYPlot.settings.CompactXyLineConfig;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Stroke;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

/**
 * Swing panel holding one JFreeChart XY plot. The x range is fixed and symmetric around zero. Each
 * added series gets its own dataset and renderer, and series that share a range axis key share one
 * y axis.
 */
public class CompactXyPlot extends JPanel {

    private final XYPlot plot;
    private final JFreeChart chart;

    private final ChartPanel panel;

    private final LegendTitle legend;

    private final TextTitle title;


    /**
     * Next dataset and renderer index. Every addSeries call takes a new one and none is ever
     * reused, so series are never replaced.
     */
    private int numDatasetsAdded = 0;
    /**
     * Range axis key to plot axis index. Indices are handed out 0, 1, 2 in order of first use, so
     * they stay contiguous. Keys match through the key's equals and hashCode.
     */
    private final Map<CompactXyRangeAxis, Integer> axis2index;


    private CompactXyPlotConfig plotConfig;

    /**
     * @param flankSize size of the domain (x) plot range which will
     *                  be symmetric around zero
     */
    public CompactXyPlot(String title, int flankSize, CompactXyPlotConfig plotConfig) {
        super();

        // Must be set before updatePlotDomainAxis below, which reads the font sizes from this
        // field.
        this.plotConfig = plotConfig;

        this.axis2index = new HashMap<CompactXyRangeAxis, Integer>();

        this.plot = new XYPlot();
        this.plot.setBackgroundPaint(Color.WHITE);

        int margin = 20;
        // With margin 20 the insets are 15 at top and bottom and 20 at left and right.
        this.plot.setInsets(new RectangleInsets(3 * margin / 4.0, margin, 3 * margin / 4.0, margin));

        // The chart is created with a legend so that there is a LegendTitle to keep in the legend
        // field.
        this.chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, this.plot, true);
        this.chart.setBackgroundPaint(Color.WHITE);

        //initialize the panel
        this.panel = new ChartPanel(this.chart,  false, false,  true, true, true);
        this.panel.setMinimumDrawWidth(100);
        this.panel.setMinimumDrawHeight(100);
        this.panel.setMaximumDrawHeight(2000);
        this.panel.setMaximumDrawWidth(2000);
        this.panel.setMinimumSize(new Dimension(50, 50));

        //add the title to the chart
        this.chart.setTitle(title);
        // Keep the title, since updatePlotVisibilities detaches it from the chart while hidden
        this.title = this.chart.getTitle();
        this.chart.setAntiAlias(true);
        this.chart.setTextAntiAlias(true);

        //configure the domain axis
        NumberAxis domainAxis = new NumberAxis("Distance from anchor (bp)");
        // flankSize 500 gives -500..500. A negative flankSize makes lower exceed upper, which
        // Range rejects with an exception.
        domainAxis.setRange(new Range(-flankSize, flankSize));
        // Auto range is off, so points outside the flank are clipped rather than widening the
        // axis.
        domainAxis.setAutoRange(false);
        this.plot.setDomainAxis(domainAxis);
        this.plot.setDomainGridlinePaint(Color.BLACK);

        configAxisColors(domainAxis);

        //finally, call the update domain axis to ensure fonts are correct
        updatePlotDomainAxis(domainAxis);

        // Keep the legend before updatePlotVisibilities can remove it, so it can be added again
        // later.
        this.legend = this.chart.getLegend();

        //configure the main panel
        this.initLayout();

        //now initialize the visibility of various parts of the plot
        this.updatePlotVisibilities(plotConfig);
        // Needs a non-null title, because this reads the kept title's font.
        this.updatePlotLegendTitleFont(plotConfig);

    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    /**
     * deriveFont(float) changes only the size and keeps the family and style. Both the title and
     * the kept legend must exist.
     */
    public void updatePlotLegendTitleFont(CompactXyPlotConfig plotConfig) {
        //now update the config of the different parts of the plot
        this.title.setFont(this.title.getFont().deriveFont(plotConfig.getPlotTitleFontSize()));
        //use the kept legend, since it is detached from the chart while hidden
        this.legend.setItemFont(this.legend.getItemFont().deriveFont(plotConfig.getPlotLegendFontSize()));
    }

    /**
     * The legend is added or removed only when its state differs, so repeated calls never add the
     * same legend twice.
     */
    public void updatePlotVisibilities(CompactXyPlotConfig plotConfig) {
        this.plot.setDomainGridlinesVisible(plotConfig.isShowGridlines());
        this.plot.setRangeGridlinesVisible(plotConfig.isShowGridlines());
        this.chart.setTitle(plotConfig.isShowTitle() ? this.title : null);

        if(plotConfig.isShowLegend()) {
            if(this.chart.getLegend() == null) {
                this.chart.addLegend(this.legend);
            }
        } else {
            if(this.chart.getLegend() != null) {
                this.chart.removeLegend();
            }
        }
    }

    /**
     * The stroke must be a BasicStroke or the cast throws. Cap, join, miter and dash are kept and
     * only the width changes.
     */
    private Stroke updateStroke(Stroke stroke, float size) {
        BasicStroke s = (BasicStroke) stroke;
        return new BasicStroke(size,
                s.getEndCap(),
                s.getLineJoin(),
                s.getMiterLimit(),
                s.getDashArray(),
                s.getDashPhase());
    }

    /**
     * Sizes come from the current plotConfig field, not from a parameter.
     */
    public void updatePlotDomainAxis(ValueAxis axis) {
        axis.setTickLabelFont(axis.getTickLabelFont().deriveFont(plotConfig.getDomainAxisFontSize()));
        axis.setLabelFont(axis.getLabelFont().deriveFont(plotConfig.getDomainAxisLabelFontSize()));
    }

    public void updatePlotRangeAxis(ValueAxis axis) {
        axis.setTickLabelFont(axis.getTickLabelFont().deriveFont(plotConfig.getRangeAxisFontSize()));
        axis.setLabelFont(axis.getLabelFont().deriveFont(plotConfig.getRangeAxisLabelFontSize()));
    }

    private void initLayout() {
        this.setLayout(new BorderLayout());
        this.add(this.panel, BorderLayout.CENTER);
    }

    private void configAxisColors(NumberAxis axis) {
        axis.setLabelPaint(Color.BLACK);
        axis.setTickLabelPaint(Color.BLACK);
    }

    /**
     * Add a data series to this plot.
     */
    public void addSeries(XYSeries series, CompactXyLineConfig config) {
        //which dataset index of the JFreeChart is this entry going to be added as?
        int newDatasetIndex = numDatasetsAdded++;

        int axisIndex = 0;
        //do we need to add a new axis for this series?
        //if so, which number index will the axis have?
        CompactXyRangeAxis axis = config.getRangeAxis();
        if(this.axis2index.containsKey(axis)) {
            axisIndex = this.axis2index.get(axis);
        } else {
            // A new key takes the count of keys seen so far, e.g. the third distinct axis gets
            // index 2.
            axisIndex = this.axis2index.keySet().size();
            this.axis2index.put(axis, axisIndex);

            //now add the axis to the plot
            NumberAxis rangeAxis = axis.getNumberAxis(true);
            this.plot.setRangeAxis(axisIndex, rangeAxis);
            this.plot.setRangeAxisLocation(axisIndex, axis.getAxisLocation());
            configAxisColors(rangeAxis);
            updatePlotRangeAxis(rangeAxis);
        }

        //now add the dataset to the plot
        XYSeriesCollection dataset = new XYSeriesCollection(series);
        // One series per collection, so inside its renderer the series is always index 0.
        this.plot.setDataset(newDatasetIndex, dataset);

        //now we need to also tell the plot about a corresponding renderer, for the different
        //line colors
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        renderer.setSeriesPaint(0, config.getLineColor());
        renderer.setSeriesStroke(0, updateStroke(config.getLineStroke(), plotConfig.getStrokeWidth()));
        renderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator());
        // Renderer and dataset share the same index, which pairs them.
        this.plot.setRenderer(newDatasetIndex, renderer);

        // Without this mapping every dataset would be drawn against range axis 0.
        this.plot.mapDatasetToRangeAxis(newDatasetIndex, axisIndex);

        // Draws each line as one path, so dash patterns run on across data points instead of
        // restarting at each one.
        renderer.setDrawSeriesLineAsPath(true);
    }

    public JFreeChart getChart() {
        return this.chart;
    }


    public CompactXyPlotConfig getConfig() {
        // A copy, so edits made by the caller take effect only through applyNewConfig.
        return this.plotConfig.getCopy();
    }


    /**
     * Stores the given object itself, not a copy. Later changes to it show up at the next refresh.
     */
    public void applyNewConfig(CompactXyPlotConfig config) {
        //update the configuration of this plot
         this.plotConfig = config;

        //first update the visibility of the plot elements
        updatePlotVisibilities(config);

        //update legend and title font
        this.updatePlotLegendTitleFont(this.plotConfig);

        //now config all range and domain axises
        //and also update the lines for all data series accordingly
        for(int i = 0; i < this.plot.getRangeAxisCount(); i++) {
            NumberAxis axis = (NumberAxis)this.plot.getRangeAxis(i);
            if(axis == null) {
                continue;
            }
            configAxisColors(axis);
            updatePlotRangeAxis(axis);
        }
        for(int i = 0; i < this.plot.getDomainAxisCount(); i++) {
            NumberAxis axis = (NumberAxis)this.plot.getDomainAxis(i);
            configAxisColors(axis);
            updatePlotDomainAxis(axis);
        }

        for(int i = 0; i < this.plot.getRendererCount(); i++) {
            XYItemRenderer rend = this.plot.getRenderer(i);
            // Null or other renderer types are skipped. The existing stroke's dash and cap are
            // kept and only the width is reset.
            if(rend instanceof XYLineAndShapeRenderer) {
                XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)rend;
                renderer.setSeriesStroke(0, updateStroke(renderer.getSeriesStroke(0), plotConfig.getStrokeWidth()));
            }
        }

    }
}
