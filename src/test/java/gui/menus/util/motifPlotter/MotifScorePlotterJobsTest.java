package gui.menus.util.motifPlotter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.MotifScoreType;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.ScorableSeq;

import gui.menus.workers.TableTestData;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Components;
import utilities.sequence.SequenceUtilities;

public class MotifScorePlotterJobsTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The plotter first scores every location of each chosen set, and every whole sequence for the
	 * full-sequence-set choice (passed as null), by its best window on either strand, then plots
	 * the share of locations passing each score threshold. The sites lie at 101..108 (plus) and
	 * 401..408 (minus).
	 */
	@Test
	public void scoresEachLocationByItsBestWindow() throws Exception {
		SequenceSet ss = TableTestData.importTwoSiteSequenceSet(dir.getRoot());
		LocationSet ls = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion, "SEQ_NAME\tSTART\tEND\n"
				+ "chr1\t90\t130\n"
				+ "chr1\t200\t300\n"
				+ "chr1\t395\t415\n");
		MotifLocationScoringSettings settings = new MotifLocationScoringSettings(MotifScoreType.MaxScore, ss, 0, false);
		MotifLocScoreTask task = new MotifLocScoreTask(ss, Arrays.asList(ls, null), Collections.<ScorableSeq>singletonList(
				TableTestData.sharpMotif(TableTestData.uniqueName("MP"), "CATGGTAC")), settings);
		task.execute();
		MotifLocScoreResults results = task.get(1, TimeUnit.MINUTES);

		ScorableSeq scored = results.getMotifs()[0];
		double max = scored.getMaxPossibleScore();
		double[] scores = results.getScores(ls, scored);
		assertEquals(3, scores.length);
		assertEquals(max, scores[0], 1e-9);
		assertTrue(scores[1] < max - 1);
		assertEquals("minus strand site", max, scores[2], 1e-9);
		assertArrayEquals(new double[] {max}, results.getScores(ss, scored), 1e-9);

		// Then it plots, per set, the share of scores at or above each threshold (series by name).
		RocResultTab tab = new RocResultTab(ss, null, null, Arrays.asList(ls, null), Arrays.asList(Color.RED, Color.BLUE), null);
		MotifPlotTask plot = new MotifPlotTask(tab, results, MotifScoreType.MaxScore);
		plot.execute();
		plot.get(1, TimeUnit.MINUTES);
		XYSeriesCollection shares = (XYSeriesCollection) Components.find(tab.getInnerTab(scored, MotifScoreType.MaxScore), ChartPanel.class)
				.getChart().getXYPlot().getDataset();
		XYSeries lsShares = shares.getSeries(0), ssShares = shares.getSeries(1);
		assertEquals(max, lsShares.getMaxX(), 1e-9);
		assertEquals(2 / 3d, lsShares.getY(lsShares.getItemCount() - 1).doubleValue(), 1e-9);
		assertEquals(1, ssShares.getY(ssShares.getItemCount() - 1).doubleValue(), 1e-9);
	}

	/**
	 * The W score counts the expected sites on both strands, so a sequence and its reverse
	 * complement score the same.
	 */
	@Test
	public void wScoreOfASequenceEqualsThatOfItsReverseComplement() throws Exception {
		StringBuilder chr1 = new StringBuilder(TableTestData.randomDna(22, 300));
		chr1.replace(100, 108, "CATGGTAC");
		SequenceSet ss = TableTestData.importSequenceSet(dir.getRoot(),
				">chr1\n" + chr1 + "\n>chr2\n" + SequenceUtilities.reverseComplement(chr1.toString()) + "\n");
		MotifLocationScoringSettings settings = new MotifLocationScoringSettings(MotifScoreType.WScore, ss, 0, false);
		MotifLocScoreTask task = new MotifLocScoreTask(ss, Collections.<LocationSet>singletonList(null), Collections.<ScorableSeq>singletonList(
				TableTestData.sharpMotif(TableTestData.uniqueName("MP"), "CATGGTAC")), settings);
		task.execute();
		MotifLocScoreResults results = task.get(1, TimeUnit.MINUTES);

		double[] scores = results.getScores(ss, results.getMotifs()[0]);
		assertEquals(2, scores.length);
		assertEquals(scores[0], scores[1], 1e-9);
	}
}
