/*
 * Tests the Utilities > Motifs workers on the two-site sequence set. MapMotifToLocationSet stores
 * one best score per location, and ConvertMotifSetToDataSet turns whole-sequence hits into a
 * location set plus a score data set. Each test makes MaxScore scoring settings over ss and passes
 * them to motif. motif updates a sharp CATGGTAC motif's LOD for those settings' background, so
 * getMaxPossibleScore is read only after that update.
 */
package gui.menus.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.MotifScoreType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.SequenceMotif;

import io.database.DatabaseFetcher;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The motif conversions of Utilities > Motifs, on the two-site sequence set of TableTestData: the
 * motif CATGGTAC at 101..108 (plus) and as GTACCATG at 401..408 (minus).
 */
public class MotifJobsTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	private static SequenceSet ss;

	@BeforeClass
	public static void setUp() throws Exception {
		ss = TableTestData.importTwoSiteSequenceSet(dir.getRoot());
	}

	/** The motif as the menus pass it: a copy with the scoring background applied. */
	private static SequenceMotif motif(MotifLocationScoringSettings settings) {
		// TableTestData.sharpMotif gives each consensus base 0.91 and each other base 0.03 in
		// every column.
		SequenceMotif motif = TableTestData.sharpMotif(WorkerTestSupport.uniqueName("M"), "CATGGTAC");
		motif.setCurrentBackgroundFrequenciesAndUpdateLOD(settings.getBackgroundFrequencies());
		return motif;
	}

	@Test
	public void mapMotifStoresEachLocationsBestScore() throws Exception {
		// 90..130 holds the plus site at 101..108 and 200..300 holds no site. 395..415 holds the
		// minus-strand copy at 401..408, and 500..504 is 5 bases, shorter than the 8-column motif.
		LocationSet ls = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion, "SEQ_NAME\tSTART\tEND\n"
				+ "chr1\t90\t130\n"
				+ "chr1\t200\t300\n"
				+ "chr1\t395\t415\n"
				+ "chr1\t500\t504\n");
		MotifLocationScoringSettings settings = new MotifLocationScoringSettings(MotifScoreType.MaxScore, ss, 0, false);
		SequenceMotif motif = motif(settings);
		String name = WorkerTestSupport.uniqueName("DS");
		assertTrue(WorkerTestSupport.run(new MapMotifToLocationSet(null, motif, ls, name, "", null, false, settings)));

		DataSet ds = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(name, null, true);
		// The values come back in the order of the locations passed in, which lets the asserts
		// index them 0..3.
		double[] values = DatabaseFetcher.getInstance().data_GET_DECIMAL(ds, DatabaseFetcher.getInstance().locations_GET(ls));
		double max = motif.getMaxPossibleScore();
		assertEquals(max, values[0], 1e-3);
		// The fixed seed 21 keeps the random bases of 200..300 the same on each run, and the test
		// expects them to score more than 1 below a perfect match.
		assertTrue(values[1] < max - 1);
		assertEquals("minus strand hit", max, values[2], 1e-3);
		// The worker stores -10000 for a location too short to hold the motif.
		assertEquals("shorter than the motif", -10000, values[3], 0);
	}

	@Test
	public void convertMotifHitsStoresOneLocationAndScorePerHit() throws Exception {
		MotifLocationScoringSettings settings = new MotifLocationScoringSettings(MotifScoreType.MaxScore, ss, 0, false);
		SequenceMotif motif = motif(settings);
		double max = motif.getMaxPossibleScore();
		String lsName = WorkerTestSupport.uniqueName("Hits");
		String dsName = WorkerTestSupport.uniqueName("DS");
		// As the menu does for the whole sequence set: no location set to scan within.
		ConvertMotifSetToDataSet task = new ConvertMotifSetToDataSet(null, motif, new LocationSet(lsName, "", LocationType.MotifRegion, null, ss),
				null, max - 1, dsName, "", null, null, settings);
		// A threshold of max - 1 admits only the two exact copies, one on each strand.
		assertTrue(WorkerTestSupport.runAndProceed(task));

		LocationSet ls = AnnoIndex.getInstance().locationSet_GET_BY_NAME(lsName);
		List<Location> locs = DatabaseFetcher.getInstance().locations_GET(ls);
		// The asserts below expect the plus hit at index 0 and the minus hit at index 1, in the
		// order locations_GET returns them.
		assertEquals(2, locs.size());
		assertEquals(101, locs.get(0).getMin());
		assertEquals(108, locs.get(0).getMax());
		assertTrue(locs.get(0).isPlusStrand());
		assertEquals(401, locs.get(1).getMin());
		assertEquals(408, locs.get(1).getMax());
		assertFalse(locs.get(1).isPlusStrand());
		double[] values = DatabaseFetcher.getInstance().data_GET_DECIMAL(
				AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(dsName, null, true), locs);
		// Each hit is an exact copy on its strand, so both store the maximum possible score.
		assertEquals(max, values[0], 1e-3);
		assertEquals(max, values[1], 1e-3);
	}
}
