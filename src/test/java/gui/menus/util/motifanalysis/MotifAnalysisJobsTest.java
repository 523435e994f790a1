/*
 * Drives MotifAnalyzerPanel as the motif analysis window does. Each test imports sequences and
 * location sets into the test database and stores a motif. It then builds the panel and starts the
 * analysis on the event dispatch thread, and polls from the test thread until every data row
 * reports that scanning is done. It checks the window and hit counts, the best possible score
 * column, and the aligned p-values. addMotif, waitUntilScanned and onEdt are shared by all three
 * tests.
 */
package gui.menus.util.motifanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.location.Location;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import gui.menus.components.alignment.AlignmentConstraintSettings;
import gui.menus.workers.ImportAlignmentToDB;
import gui.menus.workers.TableTestData;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

import org.apache.commons.math.util.MathUtils;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Components;

public class MotifAnalysisJobsTest {
	/**
	 * One temporary folder serves every test in the class and is removed after the last one.
	 */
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
		// Each location covers one site: 90..130 is 41 bases and 395..415 is 21 bases.
		final LocationSet ls = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\nchr1\t90\t130\nchr1\t395\t415\n");
		// As the window does: the whole sequence set is a stand-in location set, handed over as global.
		final LocationSet full = new LocationSet("-- FULL SEQUENCE SET --", "", LocationType.Other, null, ss);
		final ScorableSeq motif = addMotif(TableTestData.uniqueName("MA"), "CATGGTAC");

		// The panel is a Swing component, so it is built and started on the event thread, and the
		// result is passed back through onEdt.
		final MotifAnalyzerPanel panel = onEdt(new Callable<MotifAnalyzerPanel>() {
			public MotifAnalyzerPanel call() {
				MotifAnalyzerPanel p = new MotifAnalyzerPanel(Collections.singleton(full));
				p.startAnalysis(ls.getSequenceSet(), Collections.singletonList(motif), Arrays.asList(ls, full), null, false, false, null);
				return p;
			}
		});
		final MotifAnalyzerPanel.DataRow[] rows = Components.find(panel, MotifAnalysisResultsTable.class).getCoreModel().getDataRows();
		boolean done = false;
		// This waits at most 200 × 50 ms, about 10 s. If rows are still scanning, the assertTrue
		// below fails.
		for (int i = 0; i < 200 && !done; i++) {
			Thread.sleep(50);
			done = onEdt(new Callable<Boolean>() {
				public Boolean call() {
					return rows[0].isDoneScanning() && rows[1].isDoneScanning();
				}
			});
		}
		assertTrue(done);
		// Row order is not assumed; the row is picked by the identity of its location set.
		MotifAnalyzerPanel.DataRow locs = rows[0].getLocationSet() == ls ? rows[0] : rows[1];
		MotifAnalyzerPanel.DataRow whole = locs == rows[0] ? rows[1] : rows[0];
		assertEquals(2, locs.getNumLocationsChecked());
		// An 8-base motif fits length − 7 windows per location: 41 − 7 = 34 plus 21 − 7 = 14 gives
		// 48.
		assertEquals((41 - 7) + (21 - 7), locs.getNumSitesChecked());
		// The single 600-base sequence gives 593 windows; the count is not doubled for the two
		// strands.
		assertEquals(600 - 7, whole.getNumSitesChecked());
		for (MotifAnalyzerPanel.DataRow row : rows) {
			// The two full-score sites also count under index 9, so a bin's count includes the
			// hits scoring above it.
			assertEquals("100% bin", 2, row.getNumHits(10));
			assertEquals("90% bin", 2, row.getNumHits(9));
		}
	}

	/**
	 * With the sets' own backgrounds, each location set scores the motif with the frequencies
	 * stored for it (here an AT-rich and a GC-rich set), so its rows show the best possible score
	 * under those frequencies.
	 */
	@Test
	public void eachLocationSetScoresWithItsOwnBackground() throws Exception {
		// Each half is 100 + 8 + 92 = 200 bases, so chr1 is 400 bases and each location set below
		// holds one copy of the site.
		String at = "AT".repeat(50) + "TAATTAAC" + "AT".repeat(46);
		String gc = "GC".repeat(50) + "TAATTAAC" + "GC".repeat(46);
		SequenceSet ss = TableTestData.importSequenceSet(dir.getRoot(), ">chr1\n" + at + gc + "\n");
		final LocationSet atRich = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\nchr1\t1\t200\n");
		final LocationSet gcRich = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\nchr1\t201\t400\n");
		final ScorableSeq motif = addMotif(TableTestData.uniqueName("MA"), "TAATTAAC");

		final MotifAnalyzerPanel panel = onEdt(new Callable<MotifAnalyzerPanel>() {
			public MotifAnalyzerPanel call() {
				MotifAnalyzerPanel p = new MotifAnalyzerPanel(Collections.<LocationSet>emptySet());
				p.startAnalysis(atRich.getSequenceSet(), Collections.singletonList(motif), Arrays.asList(atRich, gcRich), null, false, true, null);
				return p;
			}
		});
		MotifAnalysisResultsTableModel model = Components.find(panel, MotifAnalysisResultsTable.class).getCoreModel();
		// waitUntilScanned returns false after about 10 s, which fails the test instead of hanging
		// it.
		assertTrue(waitUntilScanned(model.getDataRows()));
		for (int row = 0; row < model.getRowCount(); row++) {
			ScorableSeq expected = motif.getCopy();
			// The expected value is recomputed for each row from the background stored for that
			// row's location set.
			MotifUtilities.applyBGFreqsAndUpdateLODwhereAppropriate(
					DatabaseFetcher.getInstance().locationSet_GET_BG_FREQ(model.getDataRows()[row].getLocationSet()),
					Collections.singletonList(expected), false);
			// Column 5 shows the best possible score rounded to two decimal places, so the
			// expected value is rounded the same way.
			assertEquals(MathUtils.round(expected.getMaxPossibleScore(), 2), (Double) model.getValueAt(row, 5), 1e-9);
		}
	}

	/**
	 * Against the whole sequence set as control, with an alignment whose other genome matches
	 * chr1 base for base, the aligned p-value of every score bin is the bin's own p-value.
	 */
	@Test
	public void alignedPValueIsGivenPerScoreBin() throws Exception {
		SequenceSet ss = TableTestData.importTwoSiteSequenceSet(dir.getRoot());
		final LocationSet ls = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\nchr1\t90\t130\nchr1\t395\t415\n");
		final LocationSet full = new LocationSet("-- FULL SEQUENCE SET --", "", LocationType.Other, null, ss);
		// The plus strand of chr1, bases 1..600, is fetched so that the alignment's second genome
		// can repeat it base for base.
		String chr1 = new Location(1, 600, true, AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(ss).iterator().next())
				.attemptToFetchSequence(SequenceDirection.plusStrand);
		String alignName = TableTestData.uniqueName("AL");
		File alignFile = new File(dir.getRoot(), alignName.replace(' ', '_') + ".txt");
		// The block aligns src 1-600 on chr1 with tgt 1-600 on chrT using identical text, and "="
		// closes it. Spaces in the name become underscores for the file name.
		Files.write(alignFile.toPath(), ("#Genome=src\n#Genome=tgt\n> src:1-600 + chr1\n" + chr1 + "\n> tgt:1-600 + chrT\n" + chr1 + "\n=\n").getBytes());
		// The import must succeed before the alignment set can be looked up by name below.
		assertTrue(TableTestData.run(new ImportAlignmentToDB(null, new LocationSet(alignName, "", LocationType.AlignmentBlock, null, ss),
				"src", alignFile, false, null)));
		final AlignmentConstraintSettings align = new AlignmentConstraintSettings(AnnoIndex.getInstance().locationSet_GET_BY_NAME(alignName),
				1, null, null, new int[] {1});
		final ScorableSeq motif = addMotif(TableTestData.uniqueName("MA"), "CATGGTAC");

		final MotifAnalyzerPanel panel = onEdt(new Callable<MotifAnalyzerPanel>() {
			public MotifAnalyzerPanel call() {
				MotifAnalyzerPanel p = new MotifAnalyzerPanel(Collections.singleton(full));
				// full is passed as the control set and align as the alignment constraint.
				p.startAnalysis(ls.getSequenceSet(), Collections.singletonList(motif), Arrays.asList(ls, full), full, false, false, align);
				return p;
			}
		});
		MotifAnalyzerPanel.DataRow[] rows = Components.find(panel, MotifAnalysisResultsTable.class).getCoreModel().getDataRows();
		assertTrue(waitUntilScanned(rows));
		final MotifAnalyzerPanel.DataRow row = rows[0].getLocationSet() == ls ? rows[0] : rows[1];
		// [0] aligned, [1] unaligned, asked from the highest bin down
		double[][] pvals = onEdt(new Callable<double[][]>() {
			public double[][] call() {
				// Both arrays have 11 slots so that the bin number can serve as the index; slot 0
				// is never filled and stays 0.
				double[][] p = new double[2][11];
				for (int bin = 10; bin >= 1; bin--) {
					p[0][bin] = row.getPValueAlign(bin);
					p[1][bin] = row.getPValue(bin);
				}
				return p;
			}
		});
		// The bins are checked to differ, so the per-bin equality below is not met by one constant
		// value.
		assertNotEquals(pvals[1][10], pvals[1][1], 1e-9);
		for (int bin = 1; bin <= 10; bin++) {
			// With an identical aligned genome, each aligned p-value must equal the unaligned
			// p-value of the same bin.
			assertEquals("bin " + bin, pvals[1][bin], pvals[0][bin], 1e-9);
		}
	}

	/** Stores a sharp frequency motif with the given consensus, as the motif windows list them. */
	private static ScorableSeq addMotif(String name, String consensus) throws Exception {
		SequenceMotif motif = TableTestData.sharpMotif(name, consensus);
		// An empty SeqMotifAnno is attached before the motif is stored.
		motif.setOptionalAnnotation(new SeqMotifAnno());
		DatabaseUpdater.getInstance().motif_ADD(motif);
		// The instance that MotifIndex holds under the name is returned, and that is what the
		// tests hand to the panel.
		return MotifIndex.getInstance().getMotif(name);
	}

	/**
	 * This polls up to 200 times, sleeping 50 ms first each time, and reads isDoneScanning on the
	 * event thread. It returns true once every row is done, and false on timeout. An empty array
	 * returns true after the first sleep.
	 */
	private static boolean waitUntilScanned(final MotifAnalyzerPanel.DataRow[] rows) throws Exception {
		for (int i = 0; i < 200; i++) {
			Thread.sleep(50);
			boolean done = onEdt(new Callable<Boolean>() {
				public Boolean call() {
					for (MotifAnalyzerPanel.DataRow row : rows) {
						if (!row.isDoneScanning()) return false;
					}
					return true;
				}
			});
			if (done) return true;
		}
		return false;
	}

	private static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		// invokeAndWait runs the task on the event thread and blocks until it ends. It throws an
		// Error if called from the event thread itself.
		SwingUtilities.invokeAndWait(task);
		// get returns the callable's result or throws ExecutionException wrapping whatever the
		// callable threw.
		return task.get();
	}
}
