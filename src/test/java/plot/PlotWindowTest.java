package plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.enums.PlotLineFormat;
import annotations.enums.PlotSegmentFormat;
import annotations.enums.PlotStrokeFormats;
import annotations.enums.Species;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import belbefen.ProgressDialog;

import gui.menus.workers.ImportLocationSetAndDataSetToDB;
import gui.menus.workers.ImportSequenceSetToDB;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.XYAnnotationEntity;
import org.jfree.chart.entity.XYItemEntity;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import plot.settings.LineSettings;
import plot.settings.LineStyle;
import plot.settings.PlotDisplaySettings;
import plot.settings.TrackSettings;
import plot.settings.TrackStyle;
import plot.settings.YAxisSettings;
import plot.state.PlotState;
import plot.utilities.ChartSeriesPaints;

import settings.StaticSettings;

import testutil.TestDatabase;

import utilities.gui.ColorPool;

/**
 * Puts a sequence, a location set and a data set into the test database, opens a plot window on
 * them as the program does, and draws its chart to an image.
 */
public class PlotWindowTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static final int SEQ_LENGTH = 1000;

	@Test
	public void drawsTheDataOfTheDatabaseInLineAndTracks() throws Exception {
		TestDatabase.init();
		String tag = Long.toString(System.nanoTime(), 36);

		// A sequence set of one sequence, and a location set with one decimal data set on it.
		StringBuilder dna = new StringBuilder();
		Random r = new Random(7);
		for (int i = 0; i < SEQ_LENGTH; i++) dna.append("ACGT".charAt(r.nextInt(4)));
		File fasta = write("seq.fa", ">chr1\n" + dna + "\n");
		ImportSequenceSetToDB seqTask = new ImportSequenceSetToDB(null, new SequenceSet(Species.OTHER, "SS " + tag, ""),
				Collections.singletonList(fasta), null, true, null) {
			{
				dialog = new ProgressDialog(true, cancelSupported);
				heavyRunnable.run();
			}
		};
		assertTrue(seqTask.wasSuccessful());
		SequenceSet ss = AnnoIndex.getInstance().sequenceSet_GET_BY_NAME("SS " + tag);

		DatabaseUpdater.getInstance().dataType_ADD(new DataType(-1, "DT " + tag, "", ValueType.Decimal, -5, 10));
		DataType type = AnnoIndex.getInstance().dataType_GET_BY_NAME("DT " + tag);
		File data = write("data.txt", "SEQ_NAME\tSTART\tEND\tSIGNAL\n"
				+ "chr1\t101\t150\t2.5\n"
				+ "chr1\t401\t500\t-1.25\n"
				+ "chr1\t701\t720\t7\n");
		LocationSet template = new LocationSet("LS " + tag, "", LocationType.ArrayProbe, null, ss);
		Map<DataSet, String> dataSet2header = new HashMap<DataSet, String>();
		dataSet2header.put(new DataSet(null, template, type, "DS " + tag, ""), "SIGNAL");
		ImportLocationSetAndDataSetToDB dataTask = new ImportLocationSetAndDataSetToDB(null, dataSet2header, template, data,
				ImportFileType.Normal, null) {
			{
				dialog = new ProgressDialog(true, cancelSupported);
				heavyRunnable.run();
			}
		};
		assertTrue(dataTask.wasSuccessful());
		LocationSet ls = AnnoIndex.getInstance().locationSet_GET_BY_NAME("LS " + tag);
		DataSet ds = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO("DS " + tag, null, true);
		List<Location> locations = DatabaseFetcher.getInstance().locations_GET(ls);
		assertEquals(3, locations.size());

		// The data set as a line and as a line track; the location set as a shape track.
		ColorPool pool = new ColorPool(ChartSeriesPaints.getColors());
		LineSettings line = new LineSettings(ds, new LineStyle(true, PlotStrokeFormats.ContinuousLine.getValue(),
				PlotLineFormat.Midpoint, pool, YAxisSettings.getPrimaryAxisDefault()), null);
		TrackSettings shapes = track(ls, null, PlotSegmentFormat.Rectangle, 1, pool);
		TrackSettings lineTrack = track(ls, ds, PlotSegmentFormat.TrackLine, 2, pool);
		List<TrackSettings> tracks = new ArrayList<TrackSettings>();
		tracks.add(shapes);
		tracks.add(lineTrack);
		List<LineSettings> lines = new ArrayList<LineSettings>();
		lines.add(line);
		final PlotDisplaySettings settings = new PlotDisplaySettings("Plot " + tag, ss, SEQ_LENGTH, false, null,
				new Location(1, SEQ_LENGTH, true, AnnoIndex.getInstance().sequences_GET_ORDERED(ss).get(0)),
				tracks, lines, null, new PlotState());
		settings.finalizeYAxisSettings();

		final PlotWindow[] window = new PlotWindow[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window[0] = new PlotWindow(settings, Color.WHITE);
			}
		});
		PlotManager manager = window[0].getPlotManager();
		waitUntilLoaded(manager);

		JFreeChart chart = manager.getChartUseCarefully();
		ChartRenderingInfo info = new ChartRenderingInfo();
		chart.createBufferedImage(1200, 700, info);

		// What the drawn chart holds: location ID -> value for the line and the line track, and
		// the location IDs of the shape track.
		Map<Integer, Double> drawnLine = new TreeMap<Integer, Double>();
		Map<Integer, Double> drawnLineTrack = new TreeMap<Integer, Double>();
		Set<Integer> drawnShapes = new TreeSet<Integer>();
		Map<Integer, Integer> midpoint2id = new HashMap<Integer, Integer>();
		for (Location loc : locations) midpoint2id.put(loc.getMidpointRoundDown(), loc.getUNIQUE_ID());
		int shapesId = settings.getIdForSettings(shapes);
		MyXYPlot plot = (MyXYPlot) chart.getXYPlot();
		for (Object o : info.getEntityCollection().getEntities()) {
			ChartEntity e = (ChartEntity) o;
			if (e instanceof XYItemEntity
					&& ((XYItemEntity) e).getDataset() != plot.getDataset(StaticSettings.STABLE_LEGEND_LINES_INDEX)) {
				XYItemEntity item = (XYItemEntity) e;
				Object key = item.getDataset().getSeriesKey(item.getSeriesIndex());
				Integer id = midpoint2id.get((int) item.getDataset().getXValue(item.getSeriesIndex(), item.getItem()));
				double y = item.getDataset().getYValue(item.getSeriesIndex(), item.getItem());
				if (key == line) drawnLine.put(id, y);
				if (key == lineTrack) drawnLineTrack.put(id, y);
			} else if (e instanceof XYAnnotationEntity && e.getURLText() != null && e.getURLText().endsWith(",TS=" + shapesId)) {
				drawnShapes.add(Integer.parseInt(e.getURLText().split(",")[0].substring(2)));
			}
		}
		Map<Integer, Double> start2value = new HashMap<Integer, Double>();
		start2value.put(101, 2.5);
		start2value.put(401, -1.25);
		start2value.put(701, 7.0);
		Map<Integer, Double> expected = new TreeMap<Integer, Double>();
		for (Location loc : locations) expected.put(loc.getUNIQUE_ID(), start2value.get(loc.getMin()));
		assertEquals(expected, drawnLine);
		assertEquals(expected, drawnLineTrack);
		assertEquals(expected.keySet(), drawnShapes);

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window[0].isClosing();
			}
		});
	}

	private static TrackSettings track(LocationSet ls, DataSet ds, PlotSegmentFormat format, int order, ColorPool pool) {
		TrackStyle style = new TrackStyle(ls, ds, format, false, true, pool);
		style.setOrder(order);
		return new TrackSettings(ls, ds, style, null);
	}

	/** Waits until the chart exists and none of its tracks is loading any more. */
	private static void waitUntilLoaded(PlotManager manager) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		int quiet = 0;
		while (quiet < 5) {
			assertTrue("plot did not finish loading", System.currentTimeMillis() < end);
			Thread.sleep(50);
			// Data reaches the series on the event thread, so that queue is emptied first.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
			quiet = manager.isLoadingOrChartIsNull() ? 0 : quiet + 1;
		}
	}

	private static File write(String name, String text) throws Exception {
		File file = new File(dir.getRoot(), name);
		FileWriter w = new FileWriter(file);
		try {
			w.write(text);
		} finally {
			w.close();
		}
		return file;
	}
}
