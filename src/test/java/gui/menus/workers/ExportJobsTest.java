/*
 * Runs the Export menu's workers one at a time against a shared database fixture and compares each
 * written file with text rebuilt from the inputs. setUp imports chr1 as a sequence set and
 * TableTestData's gene set once for the class. Individual tests add their own location sets,
 * alignments, data sets and motifs, named through WorkerTestSupport.uniqueName so that repeated
 * imports do not clash. Every test builds a worker, passes it to WorkerTestSupport.run, requires a
 * true result and then reads the output file. Expected sequences are cut from the same random
 * strings, so a 1-based inclusive location start-end corresponds to substring(start - 1, end).
 */
package gui.menus.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.enums.MotifScoreType;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.location.Location;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import gui.menus.components.alignment.AlignmentConstraintSettings;
import gui.menus.components.commonelements.GeneProximityPanel.OutputFormat;
import gui.menus.components.commonelements.PromoterCalibrationPanel;

import io.database.DatabaseFetcher;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utilities.GeneProximityConfig;
import utilities.sequence.SequenceUtilities;

/** One run per Export menu job, built the way its menu builds it, checking what it writes. */
public class ExportJobsTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The bases of ss's only sequence. Expected output is sliced from this string, so it has to be
	 * the same text that setUp imports as chr1.
	 */
	private static final String CHR1 = WorkerTestSupport.randomDna(21, 600);
	/** chr1 of TableTestData.importGeneSet. */
	private static final String GENE_CHR1 = WorkerTestSupport.randomDna(6, 2000);
	/**
	 * Equal background frequencies for the four bases. The scan test's scores rest on it, since a
	 * 0.7 weight against a 0.25 background gives log10(0.7 / 0.25) for each matching base.
	 */
	private static final double[] UNIFORM = {0.25, 0.25, 0.25, 0.25};
	/**
	 * Both this field and genes are set by setUp before any test runs, and the tests that read
	 * them rely on chr1 and the gene set already being in the database.
	 */
	private static SequenceSet ss;
	private static LocationSet genes;

	@BeforeClass
	public static void setUp() throws Exception {
		ss = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chr1\n" + CHR1 + "\n");
		genes = TableTestData.importGeneSet(dir.getRoot());
	}

	/**
	 * Files.readAllLines splits on line terminators without yielding a trailing empty string, so a
	 * file that ends in a newline compares equal to its lines alone.
	 */
	private static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}

	/** The motif TableTestData imports under the name (A, T, C at 0.7), as the motif tables list it. */
	private static ScorableSeq motif(String name) {
		// The import must come before the lookup, so that the index already holds the motif when
		// getMotif is asked for it.
		TableTestData.importMotifs(name);
		return MotifIndex.getInstance().getMotif(name);
	}

	@Test
	public void sequenceSetIsOneUnwrappedFastaRecordPerSequence() throws Exception {
		SequenceSet two = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chrA\nACGTAC\nGTTGCA\n>chrB\nGGGCCCAATT\n");
		File out = dir.newFile();
		assertTrue(WorkerTestSupport.run(new ExportSequenceSetAsFasta(null, two, out)));
		// Wrapped input is written back joined: chrA's two lines, ACGTAC and GTTGCA, become one
		// line of twelve bases.
		assertEquals(Arrays.asList(">chrA", "ACGTACGTTGCA", ">chrB", "GGGCCCAATT"), lines(out));
	}

	@Test
	public void locationSetSequencesFollowEachLocationsStrand() throws Exception {
		// Location 101-110 on the minus strand is CHR1.substring(100, 110) reverse complemented,
		// while 201-212 on the plus strand is written as it stands. Each record sits under a
		// header of sequence name, range and strand.
		LocationSet ls = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\tSTRAND\nchr1\t101\t110\t-\nchr1\t201\t212\t+\n");
		File out = dir.newFile();
		assertTrue(WorkerTestSupport.run(new ExportLocationsAsFasta(null, null, SequenceDirection.locationDirection, null, null, ls, out, true, null)));
		assertEquals(Arrays.asList(">chr1:101-110 [-]", SequenceUtilities.reverseComplement(CHR1.substring(100, 110)),
				">chr1:201-212 [+]", CHR1.substring(200, 212)), lines(out));
	}

	@Test
	public void alignmentMaskKeepsTheConservedBasesOfAPartlyAlignedLocation() throws Exception {
		// The target differs from chr1 only at base 15; chr1 is aligned over bases 1-20 alone.
		char changed = CHR1.charAt(14) == 'A' ? 'C' : 'A';
		String alignName = WorkerTestSupport.uniqueName("AL");
		assertTrue(WorkerTestSupport.run(new ImportAlignmentToDB(null, new LocationSet(alignName, "", LocationType.AlignmentBlock, null, ss),
				"src", WorkerTestSupport.write(dir.newFile(), "#Genome=src\n#Genome=tgt\n> src:1-20 + chr1\n" + CHR1.substring(0, 20)
						+ "\n> tgt:1-20 + chrT\n" + CHR1.substring(0, 14) + changed + CHR1.substring(15, 20) + "\n=\n"), false, null)));
		// The location 11-30 overlaps the aligned block only over 11-20, so its second half has no
		// alignment to check against.
		LocationSet ls = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion, "SEQ_NAME\tSTART\tEND\tSTRAND\nchr1\t11\t30\t+\n");
		File out = dir.newFile();
		assertTrue(WorkerTestSupport.run(new ExportLocationsAsFasta(null, null, SequenceDirection.locationDirection, null, null, ls, out, true,
				new AlignmentConstraintSettings(AnnoIndex.getInstance().locationSet_GET_BY_NAME(alignName), 2, null, null, new int[] {0, 1}))));
		// Traced: bases 11-14 match and are kept, base 15 differs in tgt and becomes N, bases
		// 16-20 match, and the ten unaligned bases 21-30 all become N.
		assertEquals(CHR1.substring(10, 14) + "N" + CHR1.substring(15, 20) + "NNNNNNNNNN", lines(out).get(1));
	}

	@Test
	public void locationSetRowsCarryAnnotationsAndTheChosenStrandsSequence() throws Exception {
		String name = WorkerTestSupport.uniqueName("LS");
		// The ANNO_TAG and ANNO_DESC columns of the import file become the tag and description
		// carried on the exported row.
		assertTrue(WorkerTestSupport.run(new ImportLocationSetToDB(null, new LocationSet(name, "", LocationType.BindingRegion, null, ss),
				WorkerTestSupport.write(dir.newFile(), "SEQ_NAME\tSTART\tEND\tSTRAND\tANNO_TAG\tANNO_DESC\nchr1\t301\t315\t+\tsiteA\tfirst\n"),
				ImportFileType.Normal, true, null)));
		File out = dir.newFile();
		// minusStrand is requested although the location is on the plus strand, so the sequence
		// column holds the reverse complement of bases 301-315.
		assertTrue(WorkerTestSupport.run(new ExportLocationsAndData(null, null, null, AnnoIndex.getInstance().locationSet_GET_BY_NAME(name),
				Collections.<DataSet>emptyList(), SequenceDirection.minusStrand, true, false, null, Collections.<ScorableSeq>emptyList(), null, UNIFORM, out)));
		assertEquals(Arrays.asList("SEQ_NAME\tSTART\tEND\tSTRAND\tANNO_TAG\tANNO_DESC\tSEQ (Minus Strand)",
				"chr1\t301\t315\t+\tsiteA\tfirst\t" + SequenceUtilities.reverseComplement(CHR1.substring(300, 315))), lines(out));
	}

	@Test
	public void locationSetAndDataWritesEachLocationsValue() throws Exception {
		DataSet ds = TableTestData.importDataSet(dir.getRoot());
		File out = dir.newFile();
		// With one data set, the header gains a column named after it, and each location row ends
		// with that location's value: 2.5 and 7.5 for the two locations TableTestData imports.
		assertTrue(WorkerTestSupport.run(new ExportLocationsAndData(null, null, null, ds.getLocationSet(), Collections.singletonList(ds),
				null, false, false, null, Collections.<ScorableSeq>emptyList(), null, UNIFORM, out)));
		assertEquals(Arrays.asList("SEQ_NAME\tSTART\tEND\tSTRAND\t" + ds.getName(), "chr1\t10\t60\t+\t2.5", "chr1\t300\t400\t+\t7.5"), lines(out));
	}

	@Test
	public void tiledSetIsWrittenAsVariableStepWiggleRoundedToTheDigits() throws Exception {
		File out = dir.newFile();
		// Here the digits argument is 2. 1.234 becomes 1.23, 2.5 is written without a trailing
		// zero, and the track line keeps only the word track.
		assertTrue(WorkerTestSupport.run(new ExportTiledSet(null,
				TableTestData.importTiledSet(dir.getRoot(), ss, "track type=wiggle_0\nvariableStep chrom=chr1 span=5\n11 1.234\n21 2.5\n"), 2, out)));
		assertEquals(Arrays.asList("track", "variableStep chrom=chr1 span=5", "11 1.23", "21 2.5"), lines(out));
	}

	@Test
	public void alignmentIsWrittenWithGenomeLinesAndOneBlockPerLocation() throws Exception {
		// Bases 6-7 of the target are gaps, so its 20 aligned columns cover only 18 bases, hence
		// tgt:1-18 in the import.
		String target = CHR1.substring(0, 5) + "--" + CHR1.substring(7, 20);
		String alignName = WorkerTestSupport.uniqueName("AL");
		assertTrue(WorkerTestSupport.run(new ImportAlignmentToDB(null, new LocationSet(alignName, "", LocationType.AlignmentBlock, null, ss),
				"src", WorkerTestSupport.write(dir.newFile(), "#Genome=src\n#Genome=tgt\n> src:1-20 + chr1\n" + CHR1.substring(0, 20)
						+ "\n> tgt:1-18 + chrT\n" + target + "\n=\n"), false, null)));
		File out = dir.newFile();
		assertTrue(WorkerTestSupport.run(new ExportAlignmentFasta(null, AnnoIndex.getInstance().locationSet_GET_BY_NAME(alignName), out)));
		// The genome lines come back upper-cased as #GENOME and are followed by a blank line. The
		// target's header is written as its genome name alone, without range or strand.
		assertEquals(Arrays.asList("#GENOME=src", "#GENOME=tgt", "", "> src:1-20 + chr1", CHR1.substring(0, 20), "> tgt", target, "="), lines(out));
	}

	@Test
	public void geneSetIsOneRowPerIsoform() throws Exception {
		File out = dir.newFile();
		assertTrue(WorkerTestSupport.run(new ExportGeneSet(null, genes, out, false)));
		List<String> lines = lines(out);
		// The file has four lines in all, and the one at index 2 is GENB's isoform ORF2, a
		// minus-strand gene from 601 to 900.
		assertEquals(4, lines.size());
		assertEquals("chr1\t601\t900\t-\tORF2\tGENB\tg2\t\t601\t900\t\t\t1\t601\t900\t\tY", lines.get(2));
	}

	/** chr1 451-470 with its midpoint 460 against the starts of GENA (101, +), GENB (900, -) and OTHER (1201, +). */
	private static GeneProximityConfig proximity(OutputFormat output) throws Exception {
		// The midpoint of 451-470 is 460. GENA starts at 101, giving 460 - 101 = 359. GENB is on
		// the minus strand, so its start is its right end, giving 900 - 460 = 440.
		LocationSet ls = TableTestData.importLocationSet(dir.getRoot(), genes.getSequenceSet(), LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\nchr1\t451\t470\n");
		return new GeneProximityConfig(ls, genes, output, GeneProximityConfig.GeneCalculationPoint.LocationStart,
				GeneProximityConfig.LocationCalculationPoint.Midpoint, 2, 1000, 1000, false, false, false);
	}

	@Test
	public void geneProximityListsTheNearestGenesAndConcatenatesTheRest() throws Exception {
		File out = dir.newFile();
		assertTrue(WorkerTestSupport.run(new ExportGeneProximities(null, proximity(OutputFormat.LocationsAsRows), out, null, null, null, false, new DataSet[0])));
		// Row shape traced: first the location's four columns, then for each of the two nearest
		// genes its feature name, gene name, range with strand and length, and distance. GENA at
		// 359 comes before GENB at 440.
		assertEquals("chr1\t451\t470\t+\tORF1\tGENA\tchr1: 101-400 [+] (300bp)\t359\tORF2\tGENB\tchr1: 601-900 [-] (300bp)\t440", lines(out).get(1));
	}

	@Test
	public void geneRowsConcatenateTheFifthAndLaterLocationsIntoTheLastTwoColumns() throws Exception {
		// Midpoints 115, 135, ... 215 lie 14, 34, ... 114 bp from GENA's start at 101.
		LocationSet ls = TableTestData.importLocationSet(dir.getRoot(), genes.getSequenceSet(), LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\nchr1\t111\t120\nchr1\t131\t140\nchr1\t151\t160\nchr1\t171\t180\nchr1\t191\t200\nchr1\t211\t220\n");
		GeneProximityConfig config = new GeneProximityConfig(ls, genes, OutputFormat.GenesAsRows, GeneProximityConfig.GeneCalculationPoint.LocationStart,
				GeneProximityConfig.LocationCalculationPoint.Midpoint, 2, 1000, 1000, false, false, false);
		File out = dir.newFile();
		assertTrue(WorkerTestSupport.run(new ExportGeneProximities(null, config, out, null, null, null, false, new DataSet[0])));
		List<String> lines = lines(out);
		String gena = null;
		// The GENA row is the one whose first cell is its feature name ORF1; if several rows
		// matched, the last one would be kept.
		for (String line : lines) {
			if (line.startsWith("ORF1\t")) gena = line;
		}
		// split with limit -1 keeps trailing empty cells, so the cell count can be compared with
		// the header's even when the last columns are blank.
		String[] cells = gena.split("\t", -1);
		assertEquals(lines.get(0).split("\t", -1).length, cells.length);
		// The six locations lie 14, 34, 54, 74, 94 and 114 bp from GENA's start. The fourth,
		// 171-180 at 74, still has its own pair of columns, while the fifth and sixth share the
		// last pair, joined with a pipe as 94|114.
		assertEquals(Arrays.asList("chr1: 171-180 [+] (10bp)", "74", "chr1: 191-200 [+] (10bp)|chr1: 211-220 [+] (10bp)", "94|114"),
				Arrays.asList(cells).subList(cells.length - 4, cells.length));
	}

	@Test
	public void annotatingWithGeneProximityWritesTheGenesIntoTheLocationsAnnotation() throws Exception {
		// With NoExport and no output file, the only effect left to check is the annotation that
		// the run stores.
		GeneProximityConfig config = proximity(OutputFormat.NoExport);
		assertTrue(WorkerTestSupport.run(new ExportGeneProximities(null, config, null, null, null, null, true, new DataSet[0])));
		// The set holds the single location 451-470, so index 0 is that location. Its annotation
		// is read back as a tag and description pair.
		Location loc = DatabaseFetcher.getInstance().locations_GET(config.getLocationSet()).get(0);
		assertArrayEquals(new String[] {"2 genes...", "2 proximal genes: GENA [359bp]; GENB [440bp]"},
				DatabaseFetcher.getInstance().locationAnno_GET(config.getLocationSet(), loc));
	}

	@Test
	public void promoterFastaHoldsTheMinusStrandGenesUpstreamSequence() throws Exception {
		File out = dir.newFile();
		// GENB covers 601-900 on the minus strand, so its upstream side lies to the right. The 100
		// upstream bases are 901-1000, written as the reverse complement of
		// GENE_CHR1.substring(900, 1000).
		assertTrue(WorkerTestSupport.run(new ExportPromoterSequenceFromGeneNames(null, genes, out, Collections.singletonList("GENB"), true,
				new PromoterCalibrationPanel().new PromoterBoundarySettings(50, 100, false))));
		assertEquals(Arrays.asList(">ORF2 (GENB) [100bp promoter]", SequenceUtilities.reverseComplement(GENE_CHR1.substring(900, 1000))), lines(out));
	}

	@Test
	public void promoterFastaLeavesOutGenesWithFewerBasesUpstreamThanTheMinimum() throws Exception {
		File out = dir.newFile();
		// GENA starts at 101, so only 100 bases lie upstream of it.
		assertTrue(WorkerTestSupport.run(new ExportPromoterSequenceFromGeneNames(null, genes, out, Arrays.asList("GENA", "GENB"), true,
				new PromoterCalibrationPanel().new PromoterBoundarySettings(101, 200, false))));
		// With a minimum of 101, GENA is dropped and only GENB remains, taking the full 200 bases
		// 901-1100.
		assertEquals(Arrays.asList(">ORF2 (GENB) [200bp promoter]", SequenceUtilities.reverseComplement(GENE_CHR1.substring(900, 1100))), lines(out));
	}

	@Test
	public void promoterTableStopsAtTheNeighbouringGene() throws Exception {
		File out = dir.newFile();
		// Of the 1000 bases requested, only 901-1200 are written: 300 bases, which is still above
		// the minimum of 50.
		assertTrue(WorkerTestSupport.run(new ExportPromoterSequenceFromGeneNames(null, genes, out, Collections.singletonList("GENB"), false,
				new PromoterCalibrationPanel().new PromoterBoundarySettings(50, 1000, true))));
		// OTHER starts at 1201, so GENB's promoter ends at 1200.
		assertEquals(Arrays.asList("SUBMITTED_NAME\tFEATURE_NAME\tGENE_NAME\tDESCRIPTION\tSTART\tEND\tSTRAND\tSEQUENCE",
				"GENB\tORF2\tGENB\t\t901\t1200\t-\t" + SequenceUtilities.reverseComplement(GENE_CHR1.substring(900, 1200))), lines(out));
	}

	@Test
	public void motifsAreWrittenAsHeaderAndMatrixRows() throws Exception {
		String name = WorkerTestSupport.uniqueName("M");
		File out = dir.newFile();
		assertTrue(WorkerTestSupport.run(new ExportMotifFrequencies(null, Collections.singletonList(motif(name)), out)));
		// The file has one row per motif position, with columns in the order A, C, G, T. The
		// positions A, T and C therefore put 0.7 in the first, fourth and second column.
		assertEquals(Arrays.asList("/NAME=" + name + " TYPE=PSFM", "0.7\t0.1\t0.1\t0.1", "0.1\t0.1\t0.1\t0.7", "0.1\t0.7\t0.1\t0.1"), lines(out));
	}

	@Test
	public void xmsMotifsHoldOneWeightPerBaseAndColumn() throws Exception {
		String name = WorkerTestSupport.uniqueName("M");
		File out = dir.newFile();
		assertTrue(WorkerTestSupport.run(new ExportMotifFrequenciesAsXMS(null, Collections.singletonList(motif(name)), out)));
		List<String> lines = lines(out);
		assertEquals("\t<name>" + name + "</name>", lines.get(2));
		// columns="3" is the motif's length.
		assertEquals("\t<weightmatrix alphabet=\"DNA\" columns=\"3\">", lines.get(3));
		// The block at indices 10-14 is the column with pos="1" and T at 0.7, which is the motif's
		// second position, so pos counts from zero. Within a column the weights follow adenine,
		// cytosine, guanine, thymine.
		assertEquals(Arrays.asList("\t\t<column pos=\"1\">", "\t\t\t<weight symbol=\"adenine\">0.1</weight>", "\t\t\t<weight symbol=\"cytosine\">0.1</weight>",
				"\t\t\t<weight symbol=\"guanine\">0.1</weight>", "\t\t\t<weight symbol=\"thymine\">0.7</weight>"), lines.subList(10, 15));
		assertEquals(Arrays.asList("</motif>", "</motifset>"), lines.subList(lines.size() - 2, lines.size()));
	}

	@Test
	public void motifLogosWriteForwardAndReverseImagesWithoutOverwriting() throws Exception {
		String name = WorkerTestSupport.uniqueName("M");
		List<ScorableSeq> motifs = Collections.singletonList(motif(name));
		File folder = dir.newFolder();
		// 120 and 60 are the image width and height, as the assertions on fwd check.
		assertTrue(WorkerTestSupport.run(new ExportMotifLogos(null, motifs, folder, SequenceDirection.locationDirection, true, true, 120, 60)));
		assertTrue(WorkerTestSupport.run(new ExportMotifLogos(null, motifs, folder, SequenceDirection.minusStrand, true, true, 120, 60)));
		BufferedImage fwd = ImageIO.read(new File(folder, name + "_[FWD].png"));
		assertEquals(120, fwd.getWidth());
		assertEquals(60, fwd.getHeight());
		assertTrue(new File(folder, name + "_[REV].png").isFile());
		assertTrue(new File(folder, name + "_[REV]2.png").isFile());
		// After the two runs the folder holds three images. A name that is already taken gets a 2
		// before .png instead of the earlier file being overwritten.
		assertEquals(3, folder.list().length);
	}

	@Test
	public void motifScanWritesEachHitWithItsStrandAndSequence() throws Exception {
		// ATC reads forward at 6-8 and, as GAT, on the minus strand at 15-17.
		SequenceSet scanned = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chrS\nCCCCCATCCCCCCCGATGCC\n");
		List<ScorableSeq> motifs = Collections.singletonList(motif(WorkerTestSupport.uniqueName("M")).getCopy());
		// Applying the background frequencies updates the copy's log-odds weights, and the scores
		// asserted below depend on those weights.
		MotifUtilities.applyBGFreqsAndUpdateLODwhereAppropriate(UNIFORM, motifs, false);
		MotifLocationScoringSettings settings = new MotifLocationScoringSettings(Collections.singleton(MotifScoreType.MaxScore), scanned, 0, false);
		File out = dir.newFile();
		// A full match scores 3 x log10(0.7 / 0.25) = 1.34, one mismatch 0.50.
		assertTrue(WorkerTestSupport.run(new ExportMotifScans(null, scanned, null, 1, 1, false, false, 3, settings, false, false, motifs, 1000, null, out)));
		List<String> lines = lines(out);
		// The first line of the file is not compared. The minus-strand hit at 15-17 is written as
		// ATC, the reverse complement of GAT, with the same score as the forward hit.
		assertEquals(Arrays.asList("SEQ_NAME\tSTART\tEND\tSTRAND\tSCORE\tSEQUENCE", "chrS\t6\t8\t+\t1.3415\tATC", "chrS\t15\t17\t-\t1.3415\tATC"),
				lines.subList(1, lines.size()));
	}

	@Test
	public void markovModelCountsOverlappingLocationsOnce() throws Exception {
		SequenceSet bases = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chrM\nAAAAAAACCCGTTTTTTTTT\n");
		// The two locations overlap over 6-10, so their union is 1-12. Counting each location
		// separately would read 17 bases, not 12.
		LocationSet ls = TableTestData.importLocationSet(dir.getRoot(), bases, LocationType.BindingRegion, "SEQ_NAME\tSTART\tEND\nchrM\t1\t10\nchrM\t6\t12\n");
		File out = dir.newFile();
		// The counts A 7, C 3, G 1 and T 1, plus one pseudocount each, give 16. N's pseudocount
		// brings the denominator to 17, even though no N row is written.
		assertTrue(WorkerTestSupport.run(new ExportMarkovModel(null, ls, 0, out)));
		// Bases 1-12 are AAAAAAACCCGT; A, C, G, T and N each start with a pseudocount of one.
		assertEquals(Arrays.asList("# 1 -mers", "a\t" + 8 / 17.0, "c\t" + 4 / 17.0, "g\t" + 2 / 17.0, "t\t" + 2 / 17.0), lines(out));
	}
}
