package gui.menus.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.DataAddSubtractOperation;
import annotations.enums.DataMergeOperation;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import gui.menus.components.commonelements.TiledSetConfigPanel;
import gui.menus.components.commonelements.TiledSetConfiguration;
import gui.menus.util.peaksAndSmoothing.PeakFilterSettings;
import gui.menus.util.peaksAndSmoothing.SmoothDataSetsToTiledSetMenu;
import gui.menus.util.peaksAndSmoothing.SmoothingSettings;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;
import io.flatfiles.tiled.TiledCompression;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Components;

import utilities.tiled.TiledValIterator;

/**
 * The Data Sets and Tiled Sets utilities, each run on a small input and read back through the
 * program's own fetch and tile decoding. Missing tiled values read back as NaN.
 */
public class TiledSetJobsTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	private static final double NaN = Double.NaN;
	private static SequenceSet ss;
	private static TiledSet a;
	private static TiledSet b;

	@BeforeClass
	public static void setUp() throws Exception {
		ss = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chr1\n" + WorkerTestSupport.randomDna(7, 6000) + "\n");
		a = TableTestData.importTiledSet(dir.getRoot(), ss, "track type=wiggle_0\nvariableStep chrom=chr1\n10 4\n11 6\n12 8\n");
		b = TableTestData.importTiledSet(dir.getRoot(), ss, "track type=wiggle_0\nvariableStep chrom=chr1\n11 2\n12 -2\n13 5\n");
	}

	@Test
	public void mergeKeepsOnlyBasesWhereEnoughTiledSetsHaveAValue() throws Exception {
		TiledSetConfiguration config = newConfig(ss);
		assertTrue(WorkerTestSupport.run(new MergeTiledSets(null, Arrays.asList(a, b), config, DataMergeOperation.Mean, 2, false, null)));
		assertArrayEquals(new double[] {NaN, 4, 3, NaN}, values(config, 10, 13), 1e-6);
	}

	@Test
	public void subtractTakesGroupTwoFromGroupOneWithMissingValuesAsZero() throws Exception {
		TiledSetConfiguration config = newConfig(ss);
		assertTrue(WorkerTestSupport.run(new AddSubtractTiledSets(null, Collections.singletonList(a), Collections.singletonList(b), config,
				DataMergeOperation.Mean, DataAddSubtractOperation.Subtract, 0, true, null)));
		assertArrayEquals(new double[] {0, 4, 4, 10, -5, 0}, values(config, 9, 14), 1e-6);
	}

	@Test
	public void smoothingTiledSetsWeighsNeighboursByDistance() throws Exception {
		TiledSet spike = TableTestData.importTiledSet(dir.getRoot(), ss, "track type=wiggle_0\nvariableStep chrom=chr1\n50 10\n51 4\n");
		TiledSetConfiguration config = newConfig(ss);
		assertTrue(WorkerTestSupport.run(new SmoothTiledSetsToTiledSetTask(null, config, Collections.singletonList(spike),
				new SmoothingSettings(2, 0.01, 100, null, DataMergeOperation.Median), null, 1, false)));
		// A flank of 2 (SD 1) weighs distance 0, 1 and 2 by 1, 2*Phi(-1) and 2*Phi(-2).
		double w1 = 0.3173105079, w2 = 0.0455002639;
		assertArrayEquals(new double[] {NaN, 10, (10 * w1 + 4 * w2) / (w1 + w2), (10 + 4 * w1) / (1 + w1),
				(10 * w1 + 4) / (w1 + 1), (10 * w2 + 4 * w1) / (w2 + w1), 4, NaN}, values(config, 47, 54), 1e-6);
	}

	@Test
	public void smoothingDataSetsInterpolatesGapsUpToTheMaximum() throws Exception {
		// Probe midpoints 35 (2.5) and 350 (7.5), on chr1 of 1000 bp.
		DataSet ds = TableTestData.importDataSet(dir.getRoot());
		TiledSetConfiguration config = newConfig(ds.getSequenceSet());
		// A weight of at least 0.5 reaches 33 bases from a midpoint, leaving 69..316 to interpolate.
		assertTrue(WorkerTestSupport.run(new SmoothDataSetsToTiledSetTask(null, config,
				new SmoothingSettings(100, 0.5, 300, null, DataMergeOperation.Median), Collections.singletonList(ds))));
		double[] vals = values(config, 1, 1000);
		assertArrayEquals(new double[] {NaN, 2.5, 2.5}, Arrays.copyOfRange(vals, 0, 3), 1e-6);
		assertEquals(2.5 + 5 * 124 / 249d, vals[191], 1e-6);
		assertArrayEquals(new double[] {7.5, 7.5, NaN}, Arrays.copyOfRange(vals, 381, 384), 1e-6);
	}

	@Test
	public void smoothingMenuOffersOnlyDecimalDataTypes() throws Exception {
		// Smoothed values are fractions, which an Integer Data Type would not keep.
		DatabaseUpdater.getInstance().dataType_ADD(new DataType(-1, WorkerTestSupport.uniqueName("DT"), "", ValueType.Integer, 0, 10));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JComboBox box = dataTypeBox(Components.find(new SmoothDataSetsToTiledSetMenu(), TiledSetConfigPanel.class));
				assertTrue(box.getItemCount() > 0);
				for (int i = 0; i < box.getItemCount(); i++) {
					assertSame(ValueType.Decimal, ((DataType) box.getItemAt(i)).getValueType());
				}
			}
		});
	}

	/** The combo of the panel that lists Data Types. */
	private static JComboBox dataTypeBox(Component c) {
		if (c instanceof JComboBox && ((JComboBox) c).getItemCount() > 0 && ((JComboBox) c).getItemAt(0) instanceof DataType) {
			return (JComboBox) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JComboBox found = dataTypeBox(child);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void extractionTrimsEnrichedRegionsOnEachStrand() throws Exception {
		StringBuilder wig = new StringBuilder("track type=wiggle_0\nfixedStep chrom=chr1 start=18 step=1\n3\n3\n");
		for (int x = 20; x <= 5039; x++) wig.append(x <= 5019 ? "10\n" : "6\n");
		TiledSet plus = TableTestData.importTiledSet(dir.getRoot(), ss, wig.toString());
		TiledSet minus = TableTestData.importTiledSet(dir.getRoot(), ss, "track type=wiggle_0\nfixedStep chrom=chr1 start=60 step=1\n"
				+ "6\n6\n6\n6\n6\n");
		// On plus, windows reaching the average of 5 span 17..5039 (average 9.98). The bases below
		// 0.8 of that are trimmed off both ends, at the right end further than the last window.
		DataSet ds = extract(ss, Collections.singletonList(plus), Collections.singletonList(minus), null);
		List<Location> locs = DatabaseFetcher.getInstance().locations_GET(ds.getLocationSet());
		assertEquals(2, locs.size());
		assertLocation(locs.get(0), 20, 5019, true);
		assertLocation(locs.get(1), 60, 64, false);
		assertArrayEquals(new double[] {10, 6}, DatabaseFetcher.getInstance().data_GET_DECIMAL(ds, locs), 1e-9);
	}

	@Test
	public void gapFillJoinsRegionsAndAveragesEveryBaseOfTheJoinOnce() throws Exception {
		// The joined span crosses base 100,000, where the values are read in a new chunk, and
		// ends on the sequence's last base.
		SequenceSet longSs = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chr1\n" + WorkerTestSupport.randomDna(8, 100020) + "\n");
		StringBuilder wig = new StringBuilder("track type=wiggle_0\nfixedStep chrom=chr1 start=99980 step=1\n");
		for (int x = 99980; x <= 100020; x++) wig.append(x >= 99990 && x <= 99993 ? "0\n" : "10\n");
		TiledSet plus = TableTestData.importTiledSet(dir.getRoot(), longSs, wig.toString());
		DataSet ds = extract(longSs, Collections.singletonList(plus), Collections.<TiledSet>emptyList(), 5);
		List<Location> locs = DatabaseFetcher.getInstance().locations_GET(ds.getLocationSet());
		assertEquals(1, locs.size());
		assertLocation(locs.get(0), 99980, 100020, true);
		assertArrayEquals(new double[] {370 / 41d}, DatabaseFetcher.getInstance().data_GET_DECIMAL(ds, locs), 1e-3);
	}

	@Test
	public void scaffoldingLeavesOutRegionsBelowTheMinimumSize() throws Exception {
		StringBuilder wig = new StringBuilder("track type=wiggle_0\nvariableStep chrom=chr1\n");
		for (int x = 20; x <= 204; x++) if (x <= 59 || x >= 200) wig.append(x + " 10\n");
		TiledSet plus = TableTestData.importTiledSet(dir.getRoot(), ss, wig.toString());
		LocationSet scaffold = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.Other,
				"SEQ_NAME\tSTART\tEND\tSTRAND\nchr1\t40\t80\t+\nchr1\t195\t230\t+\n");
		// The five bases at 200 form a region shorter than the minimum of 10, so the scaffold over it
		// is not taken.
		DataSet ds = extract(ss, Collections.singletonList(plus), Collections.<TiledSet>emptyList(), null, 10, scaffold);
		List<Location> locs = DatabaseFetcher.getInstance().locations_GET(ds.getLocationSet());
		assertEquals(1, locs.size());
		assertLocation(locs.get(0), 20, 80, true);
	}

	@Test
	public void peakExtractionCentresPeaksOnPlateausAndDropsShallowOnes() throws Exception {
		// One-base probes every 100 bases; a flank of 50 never holds two probes but at the bases
		// halfway, so each probe's value stands on a plateau from 51 before to 49 after it. The
		// bump at 800 rises too little above the valley beside the taller peak at 600 to pass.
		StringBuilder sb = new StringBuilder("SEQ_NAME\tSTART\tEND\tSIGNAL\n");
		double[] probes = {1, 9, 1, 1, 1, 4, 1, 1.05, 0.5};
		for (int i = 0; i < probes.length; i++) sb.append("chr1\t" + (i + 1) * 100 + "\t" + (i + 1) * 100 + "\t" + probes[i] + "\n");
		LocationSet probeLs = new LocationSet(WorkerTestSupport.uniqueName("LS"), "", LocationType.ArrayProbe, null, ss);
		DataSet probeDs = new DataSet(null, probeLs, newType(), WorkerTestSupport.uniqueName("DS"), "");
		assertTrue(WorkerTestSupport.run(new ImportLocationSetAndDataSetToDB(null, Collections.singletonMap(probeDs, "SIGNAL"), probeLs,
				WorkerTestSupport.write(dir.newFile(), sb.toString()), ImportFileType.Normal, null)));

		PeakFilterSettings filter = new PeakFilterSettings(50, 100, 0.58, 0.01, 10000, 0.1, 0, 10, 55, null, null, null);
		filter.setCtrlSamplingValues(1, 0, 1);
		LocationSet ls = new LocationSet(WorkerTestSupport.uniqueName("LS"), "", LocationType.BindingRegion, null, ss);
		DataSet ds = new DataSet(null, ls, probeDs.getDataType(), WorkerTestSupport.uniqueName("DS"), "");
		assertTrue(WorkerTestSupport.run(new PeakExtractionAndImport(null, new SmoothingSettings(50, 0.01, 0, null, DataMergeOperation.Median), filter,
				Collections.singletonList(dataSet(probeDs.getName())), Collections.<DataSet>emptyList(), ls, ds, null, null, null)));
		ds = dataSet(ds.getName());
		List<Location> locs = DatabaseFetcher.getInstance().locations_GET(ds.getLocationSet());
		assertEquals(2, locs.size());
		assertLocation(locs.get(0), 176, 225, true);
		assertLocation(locs.get(1), 576, 625, true);
		assertArrayEquals(new double[] {9, 4}, DatabaseFetcher.getInstance().data_GET_DECIMAL(ds, locs), 1e-9);
	}

	private static void assertLocation(Location loc, int min, int max, boolean plusStrand) {
		assertEquals(min, loc.getMin());
		assertEquals(max, loc.getMax());
		assertEquals(plusStrand, loc.isPlusStrand());
	}

	/**
	 * Runs the extraction as its menu does, with windows of 5 bases averaging at least 5 and ends
	 * trimmed below 0.8 of a region's average, and returns the new Data Set.
	 */
	private static DataSet extract(SequenceSet seqSet, List<TiledSet> plus, List<TiledSet> minus, Integer gapFill) throws Exception {
		return extract(seqSet, plus, minus, gapFill, 1, null);
	}

	/** As above, with a minimum location size and an optional scaffold Location Set. */
	private static DataSet extract(SequenceSet seqSet, List<TiledSet> plus, List<TiledSet> minus, Integer gapFill, int minLocationSize,
			LocationSet scaffold) throws Exception {
		LocationSet ls = new LocationSet(WorkerTestSupport.uniqueName("LS"), "", LocationType.Other, null, seqSet);
		DataSet ds = new DataSet(null, ls, newType(), WorkerTestSupport.uniqueName("DS"), "");
		assertTrue(WorkerTestSupport.run(new ExtractDataSetFromTiledSet(null, ls, ds, 5, 5.0, 0.8, minLocationSize, plus, minus, null,
				DataMergeOperation.getTransformValues(DataMergeOperation.Mean), scaffold, gapFill, false, null)));
		return dataSet(ds.getName());
	}

	private static DataSet dataSet(String name) {
		return AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(name, null, true);
	}

	private static DataType newType() throws Exception {
		String typeName = WorkerTestSupport.uniqueName("DT");
		DatabaseUpdater.getInstance().dataType_ADD(new DataType(-1, typeName, "", ValueType.Decimal, 0, 10));
		return AnnoIndex.getInstance().dataType_GET_BY_NAME(typeName);
	}

	/** The new Tiled Set's settings, as the menus' configuration panel gives them. */
	private static TiledSetConfiguration newConfig(SequenceSet sequenceSet) throws Exception {
		TiledSetConfiguration config = new TiledSetConfiguration(TiledCompression.TRIPLE_BYTE, sequenceSet, newType());
		config.setName(WorkerTestSupport.uniqueName("TS"));
		return config;
	}

	/** The values of the Tiled Set made from the configuration, from min to max on its first sequence. */
	private static double[] values(TiledSetConfiguration config, int min, int max) throws Exception {
		TiledSet ts = AnnoIndex.getInstance().tiledSet_GET_BY_NAME(config.getName());
		TiledValIterator iter = new TiledValIterator(ts, new Location(min, max, true,
				AnnoIndex.getInstance().sequences_GET_ORDERED(ts.getSequenceSet()).get(0)), null);
		iter.setValueForMissing(NaN);
		double[] vals = new double[max - min + 1];
		for (int i = 0; i < vals.length; i++) vals[i] = iter.next();
		return vals;
	}
}
