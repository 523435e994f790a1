package gui.menus.util.motifFinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.Species;
import annotations.interfaces.Annotated;

import gui.menus.components.commonelements.PromoterCalibrationPanel;
import gui.menus.workers.TableTestData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utilities.motiffinding.GibbsMotifFinder;
import utilities.motiffinding.MotifFinderTask;
import utilities.motiffinding.MotifSearchConfiguration;
import utilities.motiffinding.MotifSearchResult;
import utilities.sequence.MarkovChain;
import utilities.sequence.SequenceUtilities;

/**
 * The three motif finding windows: each collects short sequences and hands them to a
 * MotifFinderTask, which must find the motif CATGGTAC planted once in each (on either strand).
 */
public class MotifFinderJobsTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	private static final String SITE = "CATGGTAC";
	private static SequenceSet ss;
	private static String chr1;

	/** Sites at 51, 251, ... 1051, every other one on the minus strand. */
	@BeforeClass
	public static void setUp() throws Exception {
		StringBuilder sb = new StringBuilder(TableTestData.randomDna(31, 1200));
		for (int i = 0; i < 6; i++) {
			sb.replace(50 + 200 * i, 58 + 200 * i, i % 2 == 0 ? SITE : SequenceUtilities.reverseComplement(SITE));
		}
		chr1 = sb.toString();
		ss = TableTestData.importSequenceSet(dir.getRoot(), ">chr1\n" + chr1 + "\n");
	}

	/** Runs the search as the windows do, with the fastest speed and no refined motifs, and returns the one motif found. */
	private static MotifSearchResult find(List<String> seqs, Annotated bgSource, int markovOrder, MarkovChain optionalMarkov) throws Exception {
		MotifSearchConfiguration config = new MotifSearchConfiguration(SITE.length(), 1, SearchSpeed.Fastest, true, false, false, 25, bgSource, markovOrder);
		MotifFinderTask task = new MotifFinderTask(Species.OTHER, null, 1, seqs.toArray(new String[seqs.size()]), config, optionalMarkov);
		task.execute();
		List<MotifSearchResult> results = task.get(2, TimeUnit.MINUTES);
		assertEquals(1, results.size());
		return results.get(0);
	}

	private static void assertFoundSite(MotifSearchResult motif, int numSeqs) {
		String best = motif.getBestPossibleSequence();
		assertTrue(best, best.equals(SITE) || best.equals(SequenceUtilities.reverseComplement(SITE)));
		assertEquals(numSeqs, motif.getOptionalAnnotation().getNumSequences());
	}

	@Test
	public void findsThePlantedMotifInTheLocationsOfALocationSet() throws Exception {
		StringBuilder text = new StringBuilder("SEQ_NAME\tSTART\tEND\n");
		for (int i = 0; i < 6; i++) text.append("chr1\t" + (31 + 200 * i) + "\t" + (90 + 200 * i) + "\n");
		LocationSet ls = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion, text.toString());
		ProcessSequenceTask fetch = new ProcessSequenceTask(ls, null, null, null, null);
		fetch.execute();
		List<String> seqs = fetch.get(1, TimeUnit.MINUTES);
		assertEquals(chr1.substring(30, 90), seqs.get(0));

		// The window's background: the whole sequence set, Markov order 2.
		assertFoundSite(find(seqs, ss, 2, null), 6);
	}

	@Test
	public void findsThePlantedMotifInPastedSequences() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 6; i++) text.append(">s" + i + "\n" + chr1.substring(30 + 200 * i, 90 + 200 * i).toLowerCase() + "\n\n");
		List<String> seqs = MotifFindingUtilityFromSequences.getSubmittedSequences(text.toString());
		assertEquals(6, seqs.size());

		// Markov order 0: the stored base frequencies of the sequence set.
		assertFoundSite(find(seqs, ss, 0, null), 6);
	}

	/**
	 * The promoter window fetches each named gene's upstream region on the gene's strand and
	 * trains the Markov chain on them. Genes: ORF1/GENA at 101..400 (+), ORF2/GENB at 601..900 (-).
	 */
	@Test
	public void fetchesThePromotersOfTheNamedGenesOnTheirStrand() throws Exception {
		LocationSet genes = TableTestData.importGeneSet(dir.getRoot());
		String genome = TableTestData.randomDna(6, 2000);
		MarkovChain markov = new MarkovChain(1);
		ProcessPromotersTask fetch = new ProcessPromotersTask(genes, new PromoterCalibrationPanel().new PromoterBoundarySettings(50, 100, false),
				Arrays.asList("GENA", "GENB", "NOPE"), markov, null, false);
		fetch.execute();
		List<String> seqs = fetch.get(1, TimeUnit.MINUTES);

		assertEquals(Arrays.asList(genome.substring(0, 100), SequenceUtilities.reverseComplement(genome.substring(900, 1000))), seqs);
		assertEquals(Collections.singletonList("NOPE"), fetch.getNotFoundNames());
		assertEquals(2, find(seqs, null, 1, markov).getOptionalAnnotation().getNumSequences());
	}

	/** One window holding an A, counted with the pseudocounts of background a = t = 0.3, c = g = 0.2. */
	@Test
	public void pseudocountsFollowTheBackgroundOfEachBase() {
		double[] bg = {0.3, 0.2, 0.2, 0.3};
		GibbsMotifFinder finder = new GibbsMotifFinder(new boolean[] {true}, new int[] {0}, 1, new int[][] {{0}}, null, bg, true, null);
		assertArrayEquals(new double[] {0.65, 0.1, 0.1, 0.15}, finder.getFreqMatrix(new int[] {0}, new boolean[] {true}, -1, bg, true)[0], 1e-9);
	}
}
