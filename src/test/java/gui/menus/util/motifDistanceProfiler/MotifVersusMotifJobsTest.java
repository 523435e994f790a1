package gui.menus.util.motifDistanceProfiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.location.Location;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import gui.interfaces.ActivityListener;
import gui.menus.workers.TableTestData;

import io.database.DatabaseFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MotifVersusMotifJobsTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The primary motif CATGGTAC sits at 11, 201, 701 and 1201, the query GGGCAAAT 20 bases after
	 * the last three. The window scans the whole sequence set for the primary, widens each hit by
	 * the flank (clipped evenly at the sequence start), then profiles the query around the hits,
	 * centred on them.
	 */
	@Test
	public void profilesTheQueryAroundEachPrimaryHit() throws Exception {
		StringBuilder chr1 = new StringBuilder(TableTestData.randomDna(42, 1500));
		for (int start : new int[] {10, 200, 700, 1200}) chr1.replace(start, start + 8, "CATGGTAC");
		for (int start : new int[] {220, 720, 1220}) chr1.replace(start, start + 8, "GGGCAAAT");
		SequenceSet ss = TableTestData.importSequenceSet(dir.getRoot(), ">chr1\n" + chr1 + "\n");
		LocationSet full = new LocationSet("-- FULL SEQUENCE SET --", "", LocationType.Other, null, ss);
		double[] bg = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(ss);
		SequenceMotif primary = TableTestData.sharpMotif("primary", "CATGGTAC");
		primary.setCurrentBackgroundFrequenciesAndUpdateLOD(bg);
		final ScorableSeq query = TableTestData.sharpMotif("query", "GGGCAAAT");
		MotifUtilities.applyBGFreqsAndUpdateLODwhereAppropriate(bg, Collections.singletonList(query), false);

		MotifScanTask scan = new MotifScanTask(ss, null, primary, 50, 1000000, 4.0);
		scan.execute();
		List<Location> hits = scan.get(1, TimeUnit.MINUTES);
		assertEquals(4, hits.size());
		assertEquals(1, hits.get(0).getMin());
		assertEquals(28, hits.get(0).getMax());
		assertEquals(151, hits.get(1).getMin());
		assertEquals(258, hits.get(1).getMax());

		// As the window builds it: both strands, Middle offsets, its default settings.
		MotifDistributionProfileTask task = new MotifDistributionProfileTask(full, hits.toArray(new Location[hits.size()]),
				new ScorableSeq[] {query}, 10000, 95, true, true, false, 1, DistributionOffsetType.Middle, 900, null, "");
		final List<MotifDistributionResult> results = new ArrayList<MotifDistributionResult>();
		task.addListenerForMotif(new ActivityListener<MotifDistributionResult>() {
			public void newActivity(MotifDistributionResult result) {
				results.add(result);
			}
		}, query);
		task.execute();
		task.get(1, TimeUnit.MINUTES);
		assertEquals("hits at 100% of the best score", 3, task.getNumHitsIfAvailable(query)[5]);
		// Results reach the listeners on the event thread; the one 20 bases downstream of the primary's centre:
		final MotifDistributionResult[] at20 = new MotifDistributionResult[1];
		for (int i = 0; i < 100 && at20[0] == null; i++) {
			Thread.sleep(20);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					for (MotifDistributionResult r : results) {
						if (r.getRelativeOffset() == 20) at20[0] = r;
					}
				}
			});
		}
		assertNotNull(at20[0]);
		// Per location, in position order: the clipped one has no window there (-1), the others score 100%.
		assertArrayEquals(new int[] {-1, 100, 100, 100}, at20[0].getMaxScores());
	}
}
