package gui.menus.util.motifComparison;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import annotations.motifs.ScorableSeq;

import gui.menus.workers.TableTestData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

import utilities.sequence.SequenceUtilities;

public class MotifComparisonJobsTest {

	/**
	 * A query compared, as the window does, with a copy of itself, the reverse complement of its
	 * last seven columns plus one and a longer unrelated motif, against a library of those plus
	 * random motifs: the copy aligns over all eight columns, the reverse complement over the seven
	 * it shares in the opposite orientation, both with far lower E-values than the unrelated
	 * motif. The query shares no 4-mer with itself elsewhere or with its reverse complement.
	 */
	@Test
	public void findsCopiesOfTheQueryInEitherOrientation() throws Exception {
		ScorableSeq query = TableTestData.sharpMotif("query", "TAACAGAG");
		ScorableSeq twin = TableTestData.sharpMotif("twin", "TAACAGAG");
		ScorableSeq reverse = TableTestData.sharpMotif("reverse", SequenceUtilities.reverseComplement("AACAGAGA"));
		ScorableSeq other = TableTestData.sharpMotif("other", "GGCCGGCCGG");
		List<ScorableSeq> targets = Arrays.asList(twin, reverse, other);
		List<ScorableSeq> library = new ArrayList<ScorableSeq>(Arrays.asList(query, twin, reverse, other));
		for (int seed = 0; seed < 6; seed++) library.add(TableTestData.sharpMotif("random" + seed, TableTestData.randomDna(seed, 8)));

		final CompareMotifsTask task = new CompareMotifsTask(10.0, "", Collections.singletonList(query), targets, library, false);
		task.execute();
		task.get(1, TimeUnit.MINUTES);
		// The results reach the task's table on the event thread, after the work is done.
		final boolean[] complete = new boolean[1];
		for (int i = 0; i < 100 && !complete[0]; i++) {
			Thread.sleep(20);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					complete[0] = task.isQueryComplete(query);
				}
			});
		}
		List<MotifComparisonResult> results = task.getQueryMotif2results().get(query);
		assertEquals(3, results.size());

		MotifComparisonResult same = results.get(0), opposite = results.get(1), unrelated = results.get(2);
		assertFalse(same.isOppositeTargetOrientation());
		assertArrayEquals(new int[] {0, 7}, same.getTargetMotifWindows());
		assertTrue(opposite.isOppositeTargetOrientation());
		assertArrayEquals(new int[] {1, 7}, opposite.getQueryMotifWindows());
		assertArrayEquals(new int[] {0, 6}, opposite.getTargetMotifWindows());
		// Nothing aligns with the unrelated motif, which gets the dummy match: the overlap of both starts.
		assertEquals(0, unrelated.getScore(), 0);
		assertArrayEquals(new int[] {0, 7}, unrelated.getQueryMotifWindows());
		assertArrayEquals(new int[] {0, 7}, unrelated.getTargetMotifWindows());
		// E-value: the corrected score times the library, less the query, in both orientations.
		assertEquals(unrelated.getCorrectedScore() * 2 * (library.size() - 1), unrelated.getEValue(), 1e-12);
		assertTrue(same.getEValue() < unrelated.getEValue() / 100);
		assertTrue(opposite.getEValue() < unrelated.getEValue() / 100);
	}
}
