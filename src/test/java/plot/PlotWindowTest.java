/*
 * Runs the plot window end to end against the test database. importData fills it once for the
 * class, using names that carry a per-run tag, and keeps the resulting sets and locations in
 * static fields that every test reads. Drawing tests build PlotDisplaySettings through the line,
 * track and settings helpers, create the PlotWindow on the event thread, poll with
 * waitUntilLoaded, render the chart, and match the recorded entities back to location IDs.
 * Settings tests instead write PlotDisplaySettings through PlotSettingsIO into the class's temp
 * folder and read them back.
 */
package plot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import annotations.DataSet;
import annotations.DataType;
import annotations.Sequence;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.FilterCondition;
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

import data.filters.DataFilter;
import data.filters.DataFilterConfig;

import gui.menus.workers.ImportLocationSetAndDataSetToDB;
import gui.menus.workers.ImportSequenceSetToDB;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import plot.jfreechartOverride.MyChartTrackSettingsEntity;
import plot.settings.LineSettings;
import plot.settings.LineStyle;
import plot.settings.PlotDisplaySettings;
import plot.settings.PlotSettingsIO;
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
 * them as the program does, and draws its chart to an image; and saves plot settings on them and
 * reads them back.
 */
public class PlotWindowTest {
	/**
	 * One folder is shared by all tests of the class; it holds the import files and the saved
	 * settings files.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Serves as the sequence's length, the end of every plot's initial view, and the end of the
	 * moved view.
	 */
	private static final int SEQ_LENGTH = 1000;

	/**
	 * Every name created here carries this suffix, so lookups by name find this run's objects. The
	 * value is nanoTime written in base 36.
	 */
	private static String tag;
	private static SequenceSet ss;
	private static LocationSet ls;
	private static DataSet ds;
	/**
	 * The integer data set; the filter tests filter on it.
	 */
	private static DataSet counts;
	/**
	 * The locations as read back from the database, carrying the unique IDs the database assigned.
	 */
	private static List<Location> locations;

	/**
	 * A sequence set of one sequence, and a location set with a decimal and an integer data set on
	 * it.
	 */
	@BeforeClass
	public static void importData() throws Exception {
		// The database must be ready before any import below runs.
		TestDatabase.init();
		tag = Long.toString(System.nanoTime(), 36);

		StringBuilder dna = new StringBuilder();
		// A fixed seed produces the same sequence on every run.
		Random r = new Random(7);
		for (int i = 0; i < SEQ_LENGTH; i++) dna.append("ACGT".charAt(r.nextInt(4)));
		File fasta = write("seq.fa", ">chr1\n" + dna + "\n");
		// The anonymous subclass's initializer runs after the worker's constructor, gives it a
		// progress dialog and calls heavyRunnable directly on this thread, so the import is
		// finished before wasSuccessful is checked.
		ImportSequenceSetToDB seqTask = new ImportSequenceSetToDB(null, new SequenceSet(Species.OTHER, "SS " + tag, ""),
				Collections.singletonList(fasta), null, true, null) {
			{
				dialog = new ProgressDialog(true, cancelSupported);
				heavyRunnable.run();
			}
		};
		assertTrue(seqTask.wasSuccessful());
		ss = AnnoIndex.getInstance().sequenceSet_GET_BY_NAME("SS " + tag);

		DatabaseUpdater.getInstance().dataType_ADD(new DataType(-1, "DT " + tag, "", ValueType.Decimal, -5, 10));
		DataType type = AnnoIndex.getInstance().dataType_GET_BY_NAME("DT " + tag);
		DatabaseUpdater.getInstance().dataType_ADD(new DataType(-1, "DI " + tag, "", ValueType.Integer, -5, 10));
		DataType intType = AnnoIndex.getInstance().dataType_GET_BY_NAME("DI " + tag);
		// Three rows give three locations, starting at 101, 401 and 701. The SIGNAL values 2.5,
		// −1.25 and 7 go to the decimal set, and the COUNT values 3, −4 and 8 go to the integer
		// set, each through the header mapping below.
		File data = write("data.txt", "SEQ_NAME\tSTART\tEND\tSIGNAL\tCOUNT\n"
				+ "chr1\t101\t150\t2.5\t3\n"
				+ "chr1\t401\t500\t-1.25\t-4\n"
				+ "chr1\t701\t720\t7\t8\n");
		// The import creates the location set from this template; it is then fetched by name.
		LocationSet template = new LocationSet("LS " + tag, "", LocationType.ArrayProbe, null, ss);
		Map<DataSet, String> dataSet2header = new HashMap<DataSet, String>();
		dataSet2header.put(new DataSet(null, template, type, "DS " + tag, ""), "SIGNAL");
		dataSet2header.put(new DataSet(null, template, intType, "DC " + tag, ""), "COUNT");
		// Runs on this thread the same way as the sequence import above.
		ImportLocationSetAndDataSetToDB dataTask = new ImportLocationSetAndDataSetToDB(null, dataSet2header, template, data,
				ImportFileType.Normal, null) {
			{
				dialog = new ProgressDialog(true, cancelSupported);
				heavyRunnable.run();
			}
		};
		assertTrue(dataTask.wasSuccessful());
		ls = AnnoIndex.getInstance().locationSet_GET_BY_NAME("LS " + tag);
		ds = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO("DS " + tag, null, true);
		counts = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO("DC " + tag, null, true);
		locations = DatabaseFetcher.getInstance().locations_GET(ls);
		// One location per data row.
		assertEquals(3, locations.size());
	}

	@Test
	public void drawsTheDataOfTheDatabaseInLineAndTracks() throws Exception {
		// The data set as a line, a line track and a bar track; the location set as a shape track.
		ColorPool pool = new ColorPool(ChartSeriesPaints.getColors());
		LineSettings line = line(PlotLineFormat.Midpoint, pool);
		TrackSettings shapes = track(ls, null, PlotSegmentFormat.Rectangle, 1, pool);
		TrackSettings lineTrack = track(ls, ds, PlotSegmentFormat.TrackLine, 2, pool);
		TrackSettings barTrack = track(ls, ds, PlotSegmentFormat.TrackBar, 3, pool);
		final PlotDisplaySettings settings = settings(Arrays.asList(line), Arrays.asList(shapes, lineTrack, barTrack));

		// The one-element array carries the window out of the anonymous Runnable. invokeAndWait
		// builds the window on the event thread and returns only once it exists.
		final PlotWindow[] window = new PlotWindow[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window[0] = new PlotWindow(settings, Color.WHITE);
			}
		});
		PlotManager manager = window[0].getPlotManager();
		// The chart must not be read before its tracks have finished loading.
		waitUntilLoaded(manager);

		JFreeChart chart = manager.getChartUseCarefully();
		ChartRenderingInfo info = new ChartRenderingInfo();
		chart.createBufferedImage(1200, 700, info);

		// What the drawn chart holds: location ID -> value for the line and the line and bar
		// tracks, and the location IDs of the shape track.
		Map<Integer, Double> drawnLine = new TreeMap<Integer, Double>();
		Map<Integer, Double> drawnLineTrack = new TreeMap<Integer, Double>();
		Map<Integer, Double> drawnBarTrack = new TreeMap<Integer, Double>();
		Set<Integer> drawnShapes = new TreeSet<Integer>();
		// Line items are matched to locations by truncating their x to an int and comparing it
		// with the midpoint rounded down; for 101..150 that is 125.
		Map<Integer, Integer> midpoint2id = new HashMap<Integer, Integer>();
		for (Location loc : locations) midpoint2id.put(loc.getMidpointRoundDown(), loc.getUNIQUE_ID());
		// The shape annotations' URL text ends with ",TS=" and this id, which is how they are told
		// apart from other annotations.
		int shapesId = settings.getIdForSettings(shapes);
		MyXYPlot plot = (MyXYPlot) chart.getXYPlot();
		for (Object o : info.getEntityCollection().getEntities()) {
			ChartEntity e = (ChartEntity) o;
			if (e instanceof XYItemEntity
					&& ((XYItemEntity) e).getDataset() != plot.getDataset(StaticSettings.STABLE_LEGEND_LINES_INDEX)) {
				XYItemEntity item = (XYItemEntity) e;
				// Series are keyed by the settings object itself, so the comparisons below use
				// identity.
				Object key = item.getDataset().getSeriesKey(item.getSeriesIndex());
				Integer id = midpoint2id.get((int) item.getDataset().getXValue(item.getSeriesIndex(), item.getItem()));
				double y = item.getDataset().getYValue(item.getSeriesIndex(), item.getItem());
				if (key == line) drawnLine.put(id, y);
				if (key == lineTrack) drawnLineTrack.put(id, y);
			} else if (e instanceof XYAnnotationEntity && e.getURLText() != null && e.getURLText().endsWith(",TS=" + shapesId)) {
				// Drops the first two characters of the first comma-separated field of the URL
				// text and parses the rest as the location ID.
				drawnShapes.add(Integer.parseInt(e.getURLText().split(",")[0].substring(2)));
			} else if (e instanceof MyChartTrackSettingsEntity && ((MyChartTrackSettingsEntity) e).getTrackSettings() == barTrack) {
				// Bar track entities carry their own location ID and value, so no lookup by x is
				// needed.
				drawnBarTrack.put(((MyChartTrackSettingsEntity) e).getLocID(), ((MyChartTrackSettingsEntity) e).getYValue());
			}
		}
		Map<Integer, Double> start2value = new HashMap<Integer, Double>();
		start2value.put(101, 2.5);
		start2value.put(401, -1.25);
		start2value.put(701, 7.0);
		Map<Integer, Double> expected = new TreeMap<Integer, Double>();
		// Locations are matched to their data rows by start, which makes the expected map go from
		// database ID to value, −1.25 included.
		for (Location loc : locations) expected.put(loc.getUNIQUE_ID(), start2value.get(loc.getMin()));
		assertEquals(expected, drawnLine);
		assertEquals(expected, drawnLineTrack);
		assertEquals(expected, drawnBarTrack);
		// The shape track has no data set, so only which locations were drawn is compared.
		assertEquals(expected.keySet(), drawnShapes);

		// Each test closes its window through isClosing on the event thread.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window[0].isClosing();
			}
		});
	}

	@Test
	public void filteredShapeTrackWithoutADataSetDrawsOnlyThePassingLocations() throws Exception {
		// The location set as a shape track, filtered on its count data set (3, -4, 8) to counts
		// above zero, so the location at 401..500 fails.
		ColorPool pool = new ColorPool(ChartSeriesPaints.getColors());
		TrackStyle style = new TrackStyle(ls, null, PlotSegmentFormat.Rectangle, false, true, pool);
		style.setOrder(1);
		DataFilter filter = new DataFilter(Arrays.asList(new DataFilterConfig(counts, FilterCondition.GreaterThan, 0)));
		TrackSettings shapes = new TrackSettings(ls, null, style, filter);
		// The filter must count as active for the track to be drawn filtered.
		assertTrue(shapes.isFiltered());
		final PlotDisplaySettings settings = settings(new ArrayList<LineSettings>(), Arrays.asList(shapes));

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
		Set<Integer> drawnShapes = new TreeSet<Integer>();
		int shapesId = settings.getIdForSettings(shapes);
		for (Object o : info.getEntityCollection().getEntities()) {
			ChartEntity e = (ChartEntity) o;
			if (e instanceof XYAnnotationEntity && e.getURLText() != null && e.getURLText().endsWith(",TS=" + shapesId)) {
				drawnShapes.add(Integer.parseInt(e.getURLText().split(",")[0].substring(2)));
			}
		}

		Set<Integer> passing = new TreeSet<Integer>();
		for (Location loc : locations) {
			// Location 401..500 holds the count −4, which fails the condition of being above zero.
			if (loc.getMin() != 401) passing.add(loc.getUNIQUE_ID());
		}
		// Confirms that exactly one location was excluded before the drawn set is compared.
		assertEquals(2, passing.size());
		assertEquals(passing, drawnShapes);

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window[0].isClosing();
			}
		});
	}

	@Test
	public void snapshotShowsHighlightedLocationsInAMovedView() throws Exception {
		ColorPool pool = new ColorPool(ChartSeriesPaints.getColors());
		final PlotDisplaySettings settings = settings(new ArrayList<LineSettings>(),
				Arrays.asList(track(ls, null, PlotSegmentFormat.Rectangle, 1, pool)));
		final PlotWindow[] window = new PlotWindow[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window[0] = new PlotWindow(settings, Color.WHITE);
			}
		});
		final PlotManager manager = window[0].getPlotManager();
		waitUntilLoaded(manager);

		// A long highlight, and a short one that lies left of the view moved to 301..1000.
		final Sequence seq = locations.get(0).getSequence();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					// setLocation throws checked exceptions, which Runnable.run cannot declare, so
					// they are rethrown unchecked.
					manager.setLocation(new Location(301, SEQ_LENGTH, true, seq));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				manager.highlightLocation(new Location(51, 600, true, seq));
				manager.highlightLocation(new Location(101, 150, true, seq));
			}
		});
		// Moving the view may start loading again, so the wait is repeated before the snapshot is
		// taken.
		waitUntilLoaded(manager);
		// Because of the wait just above, a non-null snapshot can be required here.
		assertNotNull(manager.getSnapshotUnlessLoading(800, 500));

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window[0].isClosing();
			}
		});
	}

	@Test
	public void savedSettingsReadBackTheSameLinesAndTracks() throws Exception {
		ColorPool pool = new ColorPool(ChartSeriesPaints.getColors());
		TrackSettings shapes = track(ls, null, PlotSegmentFormat.Rectangle, 1, pool);
		TrackSettings barTrack = track(ls, ds, PlotSegmentFormat.TrackBar, 2, pool);
		PlotDisplaySettings settings = settings(Arrays.asList(line(PlotLineFormat.BarChart, pool)), Arrays.asList(shapes, barTrack));
		// As after the track's axis was rescaled.
		barTrack.getTrackStyle().getOptionalAxisSettings(false).setCurrentMinMax(-2, 12);

		File file = new File(dir.getRoot(), "plot.ost");
		assertTrue(PlotSettingsIO.getInstance().writeSettingsToFile(settings, file));
		PlotDisplaySettings read = PlotSettingsIO.getInstance().readSettingsFromFile(file, false);

		assertEquals(PlotLineFormat.BarChart, read.getLineSettings().get(0).getLineStyle().getPlotStyle());
		// Sorted read-back puts the order-1 shape track first and the order-2 bar track second.
		List<TrackSettings> tracks = read.getTrackSettingsSorted(true);
		assertEquals(PlotSegmentFormat.Rectangle, tracks.get(0).getTrackStyle().getSegmentFormat());
		assertEquals(PlotSegmentFormat.TrackBar, tracks.get(1).getTrackStyle().getSegmentFormat());
		assertArrayEquals(new double[] {-2, 12}, tracks.get(1).getTrackStyle().getOptionalAxisSettings(false).getCurrentMinMaxOrNull(), 0);
	}

	@Test
	public void savedFilterOfTwoTracksOnOneDataSetReadsBackOnceWithANegativeValue() throws Exception {
		ColorPool pool = new ColorPool(ChartSeriesPaints.getColors());
		List<TrackSettings> tracks = new ArrayList<TrackSettings>();
		// The two tracks share one data set and each carries its own filter on the count set with
		// the negative bound −2.
		for (int order = 1; order <= 2; order++) {
			TrackStyle style = new TrackStyle(ls, ds, PlotSegmentFormat.TrackBar, false, true, pool);
			style.setOrder(order);
			DataFilter filter = new DataFilter(Arrays.asList(new DataFilterConfig(counts, FilterCondition.GreaterThan, -2)));
			tracks.add(new TrackSettings(ls, ds, style, filter));
		}
		PlotDisplaySettings settings = settings(new ArrayList<LineSettings>(), tracks);

		File file = new File(dir.getRoot(), "filtered.ost");
		assertTrue(PlotSettingsIO.getInstance().writeSettingsToFile(settings, file));
		PlotDisplaySettings read = PlotSettingsIO.getInstance().readSettingsFromFile(file, false);

		for (TrackSettings ts : read.getTrackSettingsSorted(true)) {
			List<DataFilterConfig> configs = ts.getFilter().getConfigs();
			// Each track must read back exactly one filter condition, not a duplicate from the
			// other track, with the bound still −2.
			assertEquals(1, configs.size());
			assertEquals(-2, configs.get(0).getValue());
		}
	}

	@Test
	public void tabsSavedUponCloseComeBackInTabOrder() throws Exception {
		ColorPool pool = new ColorPool(ChartSeriesPaints.getColors());
		List<PlotDisplaySettings> tabs = new ArrayList<PlotDisplaySettings>();
		// Eleven tabs make the prefixes reach two digits; a purely textual order would place 10_
		// and 11_ right after 1_, which this check rejects.
		for (int i = 0; i < 11; i++) {
			tabs.add(settings(new ArrayList<LineSettings>(), Arrays.asList(track(ls, null, PlotSegmentFormat.Rectangle, 1, pool))));
		}
		PlotSettingsIO.getInstance().saveTabsOpenUponClose(tabs, 9);

		List<File> files = PlotSettingsIO.getInstance().getTempSettingsFiles();
		assertEquals(11, files.size());
		for (int i = 0; i < files.size(); i++) {
			// File i must start with i+1 followed by an underscore, so the list returns in tab
			// order.
			assertTrue(files.get(i).getName(), files.get(i).getName().startsWith((i + 1) + "_"));
		}
	}

	/**
	 * A line for the decimal data set with a continuous stroke and the default primary-axis
	 * settings; only the format varies.
	 */
	private static LineSettings line(PlotLineFormat format, ColorPool pool) {
		return new LineSettings(ds, new LineStyle(true, PlotStrokeFormats.ContinuousLine.getValue(), format, pool,
				YAxisSettings.getPrimaryAxisDefault()), null);
	}

	private static PlotDisplaySettings settings(List<LineSettings> lines, List<TrackSettings> tracks) {
		// The initial view covers the whole first sequence of the set, 1..SEQ_LENGTH. The lists
		// are copied into ArrayLists, so the fixed-size lists from Arrays.asList are never the
		// ones stored.
		PlotDisplaySettings settings = new PlotDisplaySettings("Plot " + tag, ss, SEQ_LENGTH, false, null,
				new Location(1, SEQ_LENGTH, true, AnnoIndex.getInstance().sequences_GET_ORDERED(ss).get(0)),
				new ArrayList<TrackSettings>(tracks), new ArrayList<LineSettings>(lines), null, new PlotState());
		// Called before the settings reach a window or a file.
		settings.finalizeYAxisSettings();
		return settings;
	}

	private static TrackSettings track(LocationSet ls, DataSet ds, PlotSegmentFormat format, int order, ColorPool pool) {
		TrackStyle style = new TrackStyle(ls, ds, format, false, true, pool);
		// The order sets the track's place in getTrackSettingsSorted.
		style.setOrder(order);
		return new TrackSettings(ls, ds, style, null);
	}

	/** Waits until the chart exists and none of its tracks is loading any more. */
	private static void waitUntilLoaded(PlotManager manager) throws Exception {
		// Gives up after one minute.
		long end = System.currentTimeMillis() + 60000;
		// Five consecutive not-loading checks, about 250 ms apart in total, are required, so one
		// quiet moment between two loads is not taken as finished; any loading check resets the
		// count to 0.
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
		// The finally block closes the writer even when the write fails.
		try {
			w.write(text);
		} finally {
			w.close();
		}
		return file;
	}
}
