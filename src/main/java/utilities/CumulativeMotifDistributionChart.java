/*
 * Plots one or more binned distributions as cumulative-frequency lines on one XY chart inside a
 * Swing panel. The constructor wires a shared plot, line renderer and series collection.
 * addDistribution samples a distribution into a new series, colours it and widens the domain axis
 * to span every series. zoomToMaxPValue then narrows the axes around where the curves drop below a
 * given frequency. Both methods read the same dataset, so zooming does nothing until at least one
 * distribution has been added.
 */
package utilities;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.StandardTickUnitSource;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class CumulativeMotifDistributionChart  extends JPanel {

	private final XYSeriesCollection dataset;
	private final XYLineAndShapeRenderer renderer;
	private final ChartPanel chart;
	private final JFreeChart plot;

    public CumulativeMotifDistributionChart() {

		XYPlot xyPlot = new XYPlot();
		xyPlot.setBackgroundPaint(Color.WHITE);

		plot = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, xyPlot, false);
        chart = new ChartPanel(plot);
        chart.setMinimumDrawWidth(100);
        chart.setMinimumDrawHeight(100);
        chart.setMinimumSize(new Dimension(50,50));
		// Lines only, with no point shapes, so densely sampled curves stay readable.
		renderer = new XYLineAndShapeRenderer(true, false);
        xyPlot.setRenderer(renderer);

		dataset = new XYSeriesCollection();
		xyPlot.setDataset(dataset);
	  
        renderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator());
        xyPlot.setDomainAxis(new NumberAxis("LOD Score"));
        xyPlot.setRangeAxis(new NumberAxis("Cumulative Freq."));
        // The range is fixed to 0..1 because the plotted y values are frequencies.
        xyPlot.getRangeAxis().setUpperBound(1);
        xyPlot.getRangeAxis().setLowerBound(0);
        add(chart);
 
	}
    
    /**
     * For each series it finds the first point after the first whose y falls below pval and uses
     * the point before it: that x is a candidate left edge and that y a candidate top edge,
     * keeping the smallest x and largest y over all series. Example: y values 1.0, 0.5, 0.04 at x
     * 0.5, 1.5, 2.5 with pval 0.05 give left edge 1.5 and top 0.5.
     */
    public void zoomToMaxPValue(double pval) {
    	if (dataset.getSeriesCount()==0) return;
        plot.getXYPlot().getRangeAxis().setUpperBound(pval);
        
		int numSeries=dataset.getSeriesCount();

		double lowerBound=Double.POSITIVE_INFINITY;
		double upperBound=Double.NEGATIVE_INFINITY;
		
		for (int seriesIndex=0; seriesIndex<numSeries; seriesIndex++) {
			XYSeries series=dataset.getSeries(seriesIndex);
			int numItems=series.getItemCount();
			// The scan starts at 1 because each hit reads the previous point, so the first point
			// is never tested on its own.
			for (int x=1; x<numItems; x++) {
				if (series.getY(x).doubleValue()<pval) {
					lowerBound=Math.min(lowerBound, series.getX(x-1).doubleValue());
					upperBound=Math.max(upperBound, series.getY(x-1).doubleValue());
					break;
				}
			}
		}
		// If no series ever drops below pval, the bounds stay infinite and the range keeps the
		// pval ceiling set above.
		if (!Double.isInfinite(lowerBound)) plot.getXYPlot().getDomainAxis().setLowerBound(lowerBound);
		if (!Double.isInfinite(upperBound)) plot.getXYPlot().getRangeAxis().setUpperBound(upperBound);

        // Resets tick units so the labels suit the narrowed range.
        plot.getXYPlot().getRangeAxis().setStandardTickUnits(new StandardTickUnitSource());
        
    }
	
	public void addDistribution(AbstractBinnedDistribution distribution, Color c) {

		// The key is the current count, so series are keyed 0, 1, 2 in insertion order and the key
		// matches the index used for the paint below.
		XYSeries series =new XYSeries(dataset.getSeriesCount());
		
		double delta=distribution.getDelta();
		double upperBound=distribution.getUpperBound();

		// Samples at bin midpoints: lower 0, upper 2 and delta 0.5 give x = 0.25, 0.75, 1.25,
		// 1.75, each with the frequency at or above that x.
		for (double x=distribution.getLowerBound()+delta*.5; x<upperBound; x+=delta) {
			double y=distribution.getFrequencyOfEqualOrHigher(x);
			series.add(x,y);
		}
				
		double max=Double.NEGATIVE_INFINITY;
		double min=Double.POSITIVE_INFINITY;
			
		dataset.addSeries(series);
		renderer.setSeriesPaint(dataset.getSeriesCount()-1, c);
			
		// The domain is recomputed over all series so a narrower new distribution never hides an
		// earlier, wider one.
		for (int i=0; i<dataset.getSeriesCount(); i++){
			max=Math.max(max, dataset.getSeries(i).getMaxX());
			min=Math.min(min, dataset.getSeries(i).getMinX());
		}
		
		plot.getXYPlot().getDomainAxis().setUpperBound(max);
		plot.getXYPlot().getDomainAxis().setLowerBound(min);

	}
	
	
}
