/*
 * Builds MyXYPlot charts by hand from the program's series, renderer and axis classes, draws each
 * one to an image, and checks the result through the entities the drawing records, a pixel, or a
 * renderer's recorded min/max. Bar tests read the areas and location IDs of
 * MyChartTrackSettingsEntity objects, and drawBars turns those areas into fractions of the data
 * area's height so that band placement can be compared as numbers. A track axis is tied to its
 * dataset through mapDatasetToRangeAxis, and the chart is drawn again after each axis change so
 * that the new mapping is what gets measured.
 */
package plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import annotations.enums.PlotSegmentFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYBoxAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XIntervalSeries;
import org.jfree.data.xy.XIntervalSeriesCollection;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;
import org.junit.Test;

import plot.jfreechartOverride.MyChartTrackSettingsEntity;
import plot.jfreechartOverride.MyTiledSetBarRenderer;
import plot.jfreechartOverride.MyTrackAxis;
import plot.jfreechartOverride.MyXIntervalSeries;
import plot.jfreechartOverride.MyXIntervalSeriesCollection;
import plot.jfreechartOverride.MyXYBarRenderer;
import plot.jfreechartOverride.MyXYLineAndShapeRenderer;
import plot.settings.TrackSettings;
import plot.settings.TrackStyle;
import plot.settings.YAxisSettings;

import settings.StaticSettings;

/**
 * A bar track put together as BarTrack does it: its bars must fill the track's band, and values
 * beyond the track's range must stop at the band's edge. The inner legend's sample lines must lie
 * on the legend's box.
 */
public class MyXYPlotTest {

	@Test
	public void barsFillTheirTrackBandAndStopAtItsEdge() {
		NumberAxis domain = new NumberAxis();
		// The half-base margins make the view cover whole positions 1 to 100.
		domain.setRange(0.5, 100.5);
		NumberAxis primary = new NumberAxis();
		// With auto-range off, the primary axis keeps a fixed range instead of fitting itself to
		// the data added below.
		primary.setAutoRange(false);
		MyXYPlot plot = new MyXYPlot(domain, primary, new MyXYLineAndShapeRenderer(true, false));
		// This hidden 0..100 axis gives the percent scale of plot height in which the track's
		// band, 20 to 40, is placed; that is why the expected fractions below are 0.20 to 0.40.
		ValueAxis stable = new NumberAxis();
		stable.setVisible(false);
		stable.setRange(0, 100);
		plot.setRangeAxis(StaticSettings.STABLE_TRACK_AXIS_INDEX, stable);

		// A track from 20 to 40 of the plot height, for values 0 to 10; the second bar is too high.
		TrackStyle style = new TrackStyle(null, null, PlotSegmentFormat.TrackBar, false, true, Color.RED, null);
		style.setOptionalAxisSettings(YAxisSettings.getTrackDefault());
		TrackSettings ts = new TrackSettings(null, null, style, null);
		MyXIntervalSeries series = new MyXIntervalSeries(ts, 100);
		// The first argument comes back as the entity's location ID, which is how drawBars keys
		// the bars; 11..20 is the span and 5.0 the height.
		series.add(1, 11, 20, 5.0, false);
		series.add(2, 51, 60, 50.0, false);
		MyXIntervalSeriesCollection collection = new MyXIntervalSeriesCollection();
		collection.addSeries(series);
		int dataIndex = plot.getNextAvailableDatasetIndex();
		plot.setDataset(dataIndex, collection);
		plot.setRenderer(dataIndex, new MyXYBarRenderer());
		// The band runs from 20 to 40 for values 0 to 10. A value of 5 maps to 20 + 5/10 × 20 =
		// 30, so the first bar's top is 0.30. The value 50 lies above 10 and is held at the band's
		// top of 40, giving 0.40.
		MyTrackAxis axis = new MyTrackAxis(ts, 20, 40, 0, 10);
		int axisIndex = plot.getNextAvailableRangeAxisIndex();
		plot.setRangeAxis(axisIndex, axis, false);
		// Without this mapping the bar renderer would scale values by the primary axis instead of
		// the track axis.
		plot.mapDatasetToRangeAxis(dataIndex, axisIndex);
		JFreeChart chart = new JFreeChart(null, null, plot, false);

		Map<Integer, double[]> bars = drawBars(chart);
		assertEquals(0.20, bars.get(1)[0], 0.01);
		assertEquals(0.30, bars.get(1)[1], 0.01);
		assertEquals(0.20, bars.get(2)[0], 0.01);
		assertEquals(0.40, bars.get(2)[1], 0.01);

		// Rescaled to 0..50 (as "fit to contents" does), both bars fit the same band.
		axis.setRange(0, 50);
		assertFalse(axis.isCurrentlyAtOriginalBounds());
		// The rescale is passed on to the style's axis settings, which is how the current maximum
		// of 50 becomes visible there.
		assertEquals(50, style.getOptionalAxisSettings(false).getCurrentMax(), 0);
		bars = drawBars(chart);
		assertEquals(0.22, bars.get(1)[1], 0.01);
		assertEquals(0.40, bars.get(2)[1], 0.01);

		// Going back to the original 0..10 puts the first bar's top at 0.30 again.
		axis.revertToOriginalBounds();
		assertTrue(axis.isCurrentlyAtOriginalBounds());
		assertEquals(0.30, drawBars(chart).get(1)[1], 0.01);
	}

	/**
	 * The second bar starts at 101, just right of the view's edge at 100.5.
	 */
	@Test
	public void barJustOutsideTheViewIsNotDrawn() {
		NumberAxis domain = new NumberAxis();
		domain.setRange(0.5, 100.5);
		NumberAxis range = new NumberAxis();
		range.setRange(0, 10);
		MyXYPlot plot = new MyXYPlot(domain, range, new MyXYLineAndShapeRenderer(true, false));
		TrackStyle style = new TrackStyle(null, null, PlotSegmentFormat.TrackBar, false, true, Color.RED, null);
		style.setOptionalAxisSettings(YAxisSettings.getTrackDefault());
		MyXIntervalSeries series = new MyXIntervalSeries(new TrackSettings(null, null, style, null), 200);
		series.add(1, 11, 20, 5.0, false);
		series.add(2, 101, 110, 8.0, false);
		MyXIntervalSeriesCollection collection = new MyXIntervalSeriesCollection();
		collection.addSeries(series);
		int dataIndex = plot.getNextAvailableDatasetIndex();
		plot.setDataset(dataIndex, collection);
		MyXYBarRenderer renderer = new MyXYBarRenderer();
		plot.setRenderer(dataIndex, renderer);

		ChartRenderingInfo info = new ChartRenderingInfo();
		new JFreeChart(null, null, plot, false).createBufferedImage(600, 400, info);
		int bars = 0;
		for (Object o : info.getEntityCollection().getEntities()) {
			if (o instanceof MyChartTrackSettingsEntity) {
				// Only location 1 may produce an entity.
				assertEquals(1, ((MyChartTrackSettingsEntity) o).getLocID());
				bars++;
			}
		}
		assertEquals(1, bars);
		// The renderer's recorded maximum is 5.0, so the 8.0 of the bar outside the view was not
		// counted.
		assertEquals(5.0, renderer.getMinMax(0)[1], 0);
	}

	/**
	 * The timeout turns a drawing that never finishes into a failure after ten seconds.
	 */
	@Test(timeout = 10000)
	public void overlappingTilesReachingIntoTheViewFromTheLeftAreDrawn() {
		NumberAxis domain = new NumberAxis();
		// The view covers positions 51 to 60, and all three tiles start left of it.
		domain.setRange(50.5, 60.5);
		NumberAxis range = new NumberAxis();
		range.setRange(-10, 10);
		MyXYPlot plot = new MyXYPlot(domain, range, new MyXYLineAndShapeRenderer(true, false));
		TrackStyle style = new TrackStyle(null, null, PlotSegmentFormat.TrackBar, false, true, Color.RED, null);
		XIntervalSeries series = new XIntervalSeries(new TrackSettings(null, null, style, null));
		// Tiles of 50 bases, 1..50 and 6..55 and 11..60, as tiles are added: widened by half a base.
		series.add(0.5, 0.5, 50.5, 3.0);
		series.add(5.5, 5.5, 55.5, 4.0);
		// Only this tile reaches the view's right edge at 60.5; the tile ending at 50.5 merely
		// touches the left edge.
		series.add(10.5, 10.5, 60.5, 5.0);
		int dataIndex = plot.getNextAvailableDatasetIndex();
		// The collection is placed on the plot first and the series is then added through
		// getDataset, so the series reaches the plot only through that collection.
		plot.setDataset(dataIndex, new XIntervalSeriesCollection());
		((XIntervalSeriesCollection) plot.getDataset(dataIndex)).addSeries(series);
		MyTiledSetBarRenderer renderer = new MyTiledSetBarRenderer();
		plot.setRenderer(dataIndex, renderer);

		new JFreeChart(null, null, plot, false).createBufferedImage(2000, 400, new ChartRenderingInfo());
		// A maximum of 5.0 can only come from the tile 11..60, which starts at 10.5, far left of
		// the view, so tiles entering from the left must have been counted.
		assertEquals(5.0, renderer.getMinMax(0)[1], 0);
	}

	@Test
	public void legendSampleLinesLieOnTheLegendBox() {
		NumberAxis domain = new NumberAxis();
		domain.setRange(0, 100);
		NumberAxis range = new NumberAxis();
		range.setRange(0, 100);
		MyXYPlot plot = new MyXYPlot(domain, range, new MyXYLineAndShapeRenderer(true, false));

		// As PlotInnerLegend does it: a sample line in the legend dataset, and the legend's box as
		// a foreground annotation of the legend's renderer.
		XYSeries sample = new XYSeries("sample");
		// The sample line runs horizontally at y = 50, through the centre of the 0..100 data area.
		sample.add(10, 50);
		sample.add(90, 50);
		int index = StaticSettings.STABLE_LEGEND_LINES_INDEX;
		plot.setDataset(index, new XYSeriesCollection(sample));
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
		renderer.setSeriesPaint(0, Color.RED);
		// The 5-pixel stroke leaves room for the centre pixel to fall on the line after the
		// coordinates are truncated to ints.
		renderer.setSeriesStroke(0, new BasicStroke(5));
		// The box has no outline and a white fill over the whole data area, so if it were painted
		// after the line the centre pixel would be white.
		renderer.addAnnotation(new XYBoxAnnotation(0, 0, 100, 100, null, null, Color.WHITE), Layer.FOREGROUND);
		plot.setRenderer(index, renderer);

		ChartRenderingInfo info = new ChartRenderingInfo();
		BufferedImage image = new JFreeChart(null, null, plot, false).createBufferedImage(400, 300, info);
		Rectangle2D area = info.getPlotInfo().getDataArea();
		// A red centre pixel shows that the sample line was painted over the legend box.
		assertEquals(Color.RED.getRGB(), image.getRGB((int) area.getCenterX(), (int) area.getCenterY()));
	}

	/**
	 * Draws the chart and gives, per location ID, the bottom and top of its bar as fractions of the
	 * data area height.
	 */
	private static Map<Integer, double[]> drawBars(JFreeChart chart) {
		ChartRenderingInfo info = new ChartRenderingInfo();
		// Drawing into a fresh ChartRenderingInfo collects this draw's entities and data area.
		chart.createBufferedImage(600, 400, info);
		Rectangle2D area = info.getPlotInfo().getDataArea();
		Map<Integer, double[]> bars = new HashMap<Integer, double[]>();
		for (Object o : info.getEntityCollection().getEntities()) {
			if (o instanceof MyChartTrackSettingsEntity) {
				MyChartTrackSettingsEntity e = (MyChartTrackSettingsEntity) o;
				Rectangle2D r = e.getArea().getBounds2D();
				// Java2D y grows downward, so the distance from the data area's bottom is maxY
				// minus the bar's y. Example: area maxY 380 and height 360, bar from y 272 to 308,
				// gives bottom (380−308)/360 = 0.20 and top (380−272)/360 = 0.30.
				bars.put(e.getLocID(), new double[] {(area.getMaxY() - r.getMaxY()) / area.getHeight(),
						(area.getMaxY() - r.getMinY()) / area.getHeight()});
			}
		}
		// Exactly two bars are required, so a bar whose value is above the axis range must still
		// be drawn, held at the edge, and not dropped.
		assertEquals(2, bars.size());
		return bars;
	}
}
