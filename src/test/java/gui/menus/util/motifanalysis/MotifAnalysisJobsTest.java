package gui.menus.util.motifanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.MotifIndex;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import gui.menus.workers.TableTestData;

import io.database.DatabaseUpdater;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Components;

public class MotifAnalysisJobsTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/**
	 * CATGGTAC sits at 101..108 and, reverse complemented, at 401..408 of a 600 bp sequence. The
	 * analysis counts, per location set, the windows scanned and the hits in each 10% score bin:
	 * only the two sites reach 90% of the motif's best score.
	 */
	@Test
	public void countsWindowsAndHitsPerScoreBin() throws Exception {
		SequenceSet ss = TableTestData.importTwoSiteSequenceSet(dir.getRoot());
		final LocationSet ls = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\nchr1\t90\t130\nchr1\t395\t415\n");
		// As the window does: the whole sequence set is a stand-in location set, handed over as global.
		final LocationSet full = new LocationSet("-- FULL SEQUENCE SET --", "", LocationType.Other, null, ss);
		final ScorableSeq motif = addMotif(TableTestData.uniqueName("MA"), "CATGGTAC");

		final MotifAnalyzerPanel panel = onEdt(new Callable<MotifAnalyzerPanel>() {
			public MotifAnalyzerPanel call() {
				MotifAnalyzerPanel p = new MotifAnalyzerPanel(Collections.singleton(full));
				p.startAnalysis(ls.getSequenceSet(), Collections.singletonList(motif), Arrays.asList(ls, full), null, false, false, null);
				return p;
			}
		});
		final MotifAnalyzerPanel.DataRow[] rows = Components.find(panel, MotifAnalysisResultsTable.class).getCoreModel().getDataRows();
		boolean done = false;
		for (int i = 0; i < 200 && !done; i++) {
			Thread.sleep(50);
			done = onEdt(new Callable<Boolean>() {
				public Boolean call() {
					return rows[0].isDoneScanning() && rows[1].isDoneScanning();
				}
			});
		}
		assertTrue(done);
		MotifAnalyzerPanel.DataRow locs = rows[0].getLocationSet() == ls ? rows[0] : rows[1];
		MotifAnalyzerPanel.DataRow whole = locs == rows[0] ? rows[1] : rows[0];
		assertEquals(2, locs.getNumLocationsChecked());
		assertEquals((41 - 7) + (21 - 7), locs.getNumSitesChecked());
		assertEquals(600 - 7, whole.getNumSitesChecked());
		for (MotifAnalyzerPanel.DataRow row : rows) {
			assertEquals("100% bin", 2, row.getNumHits(10));
			assertEquals("90% bin", 2, row.getNumHits(9));
		}
	}

	/** Stores a sharp frequency motif with the given consensus, as the motif windows list them. */
	private static ScorableSeq addMotif(String name, String consensus) throws Exception {
		SequenceMotif motif = TableTestData.sharpMotif(name, consensus);
		motif.setOptionalAnnotation(new SeqMotifAnno());
		DatabaseUpdater.getInstance().motif_ADD(motif);
		return MotifIndex.getInstance().getMotif(name);
	}

	private static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}
}
