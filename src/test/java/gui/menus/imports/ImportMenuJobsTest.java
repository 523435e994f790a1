/*
 * Runs the Import menu's batch tiled loaders and its MEME and Bioprospector windows on files
 * written to a temporary folder, then checks what they stored. The batch tests parse a
 * tab-separated settings file the way the menus do and run one worker per row. values then reads
 * the resulting tiled set back for chr1. The motif tests go through loadAndAddFirst: on the event
 * thread it opens the window, hands it the file and adds the first motif listed. Meanwhile the
 * test thread fails if any dialog shows. The sequence set and data type made in setUp are shared
 * by every test, which names them in its settings files.
 */
package gui.menus.imports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import annotations.DataSet;
import annotations.DataType;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.motifs.SequenceMotif;

import gui.menus.components.commonelements.MultiFileSelectionPanel;
import gui.menus.components.commonelements.TiledSetConfiguration;
import gui.menus.imports.ImportMotifCustomFormatMenu.MotifCustomFormat;
import gui.menus.util.motifFinder.MotifResultTable;
import gui.menus.util.motifFinder.MotifResultTableModel;
import gui.menus.workers.ImportTiledElandToDB;
import gui.menus.workers.ImportTiledSetToDB;
import gui.menus.workers.TableTestData;

import io.database.DatabaseUpdater;
import io.flatfiles.tiled.BatchTiledElandImportParser;
import io.flatfiles.tiled.BatchTiledElandImportParser.ElandImportSettings;
import io.flatfiles.tiled.BatchTiledImportParser;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Components;

import utilities.tiled.TiledValIterator;

/**
 * The Import menu's jobs whose files are read by code of this package before a worker gets them:
 * the batch tiled loaders and the MEME and Bioprospector windows.
 */
public class ImportMenuJobsTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	private static SequenceSet ss;
	private static String typeName;

	@BeforeClass
	public static void setUp() throws Exception {
		// A single chromosome named chr1, 600 bases long: 12 bases repeated 50 times.
		ss = TableTestData.importSequenceSet(dir.getRoot(), ">chr1\n" + "ACGGTCATGCAT".repeat(50) + "\n");
		typeName = TableTestData.uniqueName("DT");
		// A decimal data type under a unique name, for the settings files to refer to.
		DatabaseUpdater.getInstance().dataType_ADD(new DataType(-1, typeName, "", ValueType.Decimal, 0, 10));
	}

	private static File write(String name, String text) throws Exception {
		File file = new File(dir.getRoot(), name);
		// try-with-resources closes the writer even if the write fails. A FileWriter replaces any
		// earlier file with the same name.
		try (Writer w = new FileWriter(file)) {
			w.write(text);
		}
		return file;
	}

	/** The tiled set's chr1 values as "position:value" pairs, values to two decimals. */
	private static String values(String tiledSetName) throws Exception {
		// The data set is looked up by name with no project, and then its tiled set is taken.
		TiledSet ts = AnnoIndex.getInstance().tiledSet_GET_FOR_DATASET(AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(tiledSetName, null, true));
		// Iterates over the whole of chr1 as one location.
		TiledValIterator it = new TiledValIterator(ts, AnnoIndex.getInstance().sequence_GET_BY_NAME("chr1", ss).getAsLocation(), null);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < it.getXValsNotDefensiveCopy().length; i++) {
			// Rounds to two decimals: -1.999 becomes round(-199.9) / 100.0, which is -2.0.
			sb.append(i == 0 ? "" : " ").append(it.getXValsNotDefensiveCopy()[i]).append(':').append(Math.round(it.getDataNotDefensiveCopy()[i] * 100) / 100.0);
		}
		return sb.toString();
	}

	/** Each settings row becomes a tiled set of its WIG file, with the row's multiplier and sign applied. */
	@Test
	public void batchTiledSetsImportEveryRowWithItsSettings() throws Exception {
		String doubled = TableTestData.uniqueName("TS");
		String negated = TableTestData.uniqueName("TS");
		write("a.wig", "track type=wiggle_0\nvariableStep chrom=chr1\n5 1.5\n9 3\n");
		write("b.wig", "track type=wiggle_0\nfixedStep chrom=chr1 start=20 step=5\n2\n4\n");
		// The first row gives a multiplier of 2 and no sign. The second gives no multiplier and a
		// minus sign.
		File settings = write("batch.txt", "SEQUENCE_SET\tFILE_NAME\tDATA_TYPE\tNAME\tMULTIPLIER\tSIGN\n"
				+ ss.getName() + "\ta.wig\t" + typeName + "\t" + doubled + "\t2\t\n"
				+ ss.getName() + "\tb.wig\t" + typeName + "\t" + negated + "\t\t-\n");

		// As ImportBatchTiledSet.attemptImport reads the chosen file and hands each row to a worker.
		for (TiledSetConfiguration config : new BatchTiledImportParser(settings, settings.getParentFile()).getSettings()) {
			// run reports whether the worker finished without error.
			assertTrue(TableTestData.run(new ImportTiledSetToDB(null, config)));
		}
		// a.wig's values 1.5 and 3, at positions 5 and 9, are doubled to 3.0 and 6.0.
		assertEquals("5:3.0 9:6.0", values(doubled));
		// fixedStep from 20 with step 5 puts the values 2 and 4 at positions 20 and 25, and the
		// minus sign negates them.
		assertEquals("20:-2.0 25:-4.0", values(negated));
	}

	/** A row whose first cell is empty keeps its other cells under their own headers. */
	@Test
	public void batchTiledSetsReadRowsWithAnEmptyFirstCell() throws Exception {
		String name = TableTestData.uniqueName("TS");
		write("c.wig", "track type=wiggle_0\nvariableStep chrom=chr1\n7 2\n");
		// SIGN is the first header, and the row starts with a tab, so its first cell is empty.
		File settings = write("batch-sign-first.txt", "SIGN\tSEQUENCE_SET\tFILE_NAME\tDATA_TYPE\tNAME\n"
				+ "\t" + ss.getName() + "\tc.wig\t" + typeName + "\t" + name + "\n");

		for (TiledSetConfiguration config : new BatchTiledImportParser(settings, settings.getParentFile()).getSettings()) {
			assertTrue(TableTestData.run(new ImportTiledSetToDB(null, config)));
		}
		// With no sign and no multiplier, the value 2 at position 7 is stored as it is.
		assertEquals("7:2.0", values(name));
	}

	/**
	 * Uniquely placed reads are extended to READ_LENGTH and counted per TILING_SPAN bin, one tiled
	 * set per strand, the minus strand negated; unplaced and ambiguous reads are left out.
	 */
	@Test
	public void batchElandTiledSetsCountReadsPerStrand() throws Exception {
		String plus = TableTestData.uniqueName("TS");
		String minus = TableTestData.uniqueName("TS");
		// r1 and r2 are forward reads at 101 and 111, r3 is a reverse read at 300, r4 has no match
		// and r5 has two placements.
		write("reads.txt", ">r1\tACGTACGTAC\t1:0:0\tchr1.fa:101F10\n"
				+ ">r2\tACGTACGTAC\t1:0:0\tchr1.fa:111F10\n"
				+ ">r3\tACGTACGTAC\t1:0:0\tchr1.fa:300R10\n"
				+ ">r4\tACGTACGTAC\tNM\t-\n"
				+ ">r5\tACGTACGTAC\t2:0:0\tchr1.fa:401F10,421R10\n");
		// READ_LENGTH 20, TILING_SPAN 10, and T so that the minus set is negated.
		File settings = write("eland.txt", "SEQUENCE_SET\tFILE_NAME\tDATA_TYPE\tTS_PLUS\tTS_MINUS\tTS_BOTH\tALLOW_MISMATCH\tREAD_LENGTH\tTILING_SPAN\tTS_MINUS_NEGATIVE\n"
				+ ss.getName() + "\treads.txt\t" + typeName + "\t" + plus + "\t" + minus + "\t\tF\t20\t10\tT\n");

		importBatchEland(settings);
		// In bins starting at 1, 11, 21 and so on, r1 extended to 101–120 touches bins 101 and
		// 111, and r2 (111–130) touches 111 and 121. That gives counts of 1, 2 and 1.
		assertEquals("101:1.0 111:2.0 121:1.0", values(plus));
		// The reverse read extended over 290–309 touches bins 281, 291 and 301, each counted as
		// -1.
		assertEquals("281:-1.0 291:-1.0 301:-1.0", values(minus));
	}

	/** A long run of unplaced reads, as real alignment output holds, is skipped and the reads after it are counted. */
	@Test
	public void batchElandTiledSetsSkipLongRunsOfUnplacedReads() throws Exception {
		String plus = TableTestData.uniqueName("TS");
		String minus = TableTestData.uniqueName("TS");
		StringBuilder reads = new StringBuilder();
		// 200000 unplaced reads come before the single placed one.
		for (int i = 0; i < 200000; i++) reads.append(">u").append(i).append("\tACGTACGTAC\tNM\t-\n");
		write("unplaced.txt", reads.append(">r1\tACGTACGTAC\t1:0:0\tchr1.fa:101F10\n").toString());
		File settings = write("eland-unplaced.txt", "SEQUENCE_SET\tFILE_NAME\tDATA_TYPE\tTS_PLUS\tTS_MINUS\tTS_BOTH\tALLOW_MISMATCH\tREAD_LENGTH\tTILING_SPAN\tTS_MINUS_NEGATIVE\n"
				+ ss.getName() + "\tunplaced.txt\t" + typeName + "\t" + plus + "\t" + minus + "\t\tF\t20\t10\tT\n");

		importBatchEland(settings);
		// Only r1 is counted, covering bins 101 and 111.
		assertEquals("101:1.0 111:1.0", values(plus));
	}

	/** As ImportBatchElandTiledSet.attemptImport reads the chosen file and builds each row's worker. */
	private void importBatchEland(File settings) throws Exception {
		for (ElandImportSettings row : new BatchTiledElandImportParser(settings, settings.getParentFile()).getSettings()) {
			DataSet dsPlus = row.getTsPlusDataSet();
			DataSet dsMinus = row.getTsMinusDataSet();
			// The worker gets every setting of the row, with the plus and minus data sets and
			// their location sets, and the reads file last.
			assertTrue(TableTestData.run(new ImportTiledElandToDB(null, row.getSeqSet(), null, null, dsPlus.getLocationSet(), dsPlus,
					dsMinus.getLocationSet(), dsMinus, row.isTsMinusNegativeSign(), row.getCompression(), row.isApplyLog2Transformation(),
					row.isUseMaximumDeviationFromZero(), row.isAllowSingleBaseMismatch(), false, row.getReadLength(), row.getReadShift(),
					row.getPrimarySpan(), row.getElandFile())));
		}
	}

	/**
	 * Opens the window for the format, gives it the text as a file chosen in its file panel, and
	 * adds the first motif its table lists to the database as the table's add button finally does.
	 * Returns the motifs listed; a parse error dialog fails the test.
	 */
	private static List<SequenceMotif> loadAndAddFirst(MotifCustomFormat format, String text) throws Exception {
		// The step does nothing, for formats that need no change to the window before loading.
		return loadAndAddFirst(format, text, menu -> {});
	}

	/** A step done on the opened window before the file is chosen. */
	private interface MenuStep {
		void apply(ImportMotifCustomFormatMenu menu) throws Exception;
	}

	private static List<SequenceMotif> loadAndAddFirst(MotifCustomFormat format, String text, MenuStep beforeLoad) throws Exception {
		// Spaces in the format's name are replaced by underscores, and the name is made unique so
		// that files from different tests never clash.
		File file = write(TableTestData.uniqueName(format.name()).replace(' ', '_') + ".out.txt", text);
		List<SequenceMotif> motifs = new ArrayList<SequenceMotif>();
		// These carry the outcome from the event thread back to the waiting test thread.
		AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		AtomicBoolean done = new AtomicBoolean(false);
		SwingUtilities.invokeLater(() -> {
			try {
				ImportMotifCustomFormatMenu menu = new ImportMotifCustomFormatMenu(format);
				beforeLoad.apply(menu);
				MultiFileSelectionPanel panel = Components.find(menu, MultiFileSelectionPanel.class);
				// The private currentFiles field is set by reflection as if the file had been
				// chosen, and notifyListeners then makes the window load it.
				Field chosen = MultiFileSelectionPanel.class.getDeclaredField("currentFiles");
				chosen.setAccessible(true);
				chosen.set(panel, new File[] {file});
				panel.notifyListeners();
				MotifResultTableModel model = Components.find(menu, MotifResultTable.class).getCoreModel();
				// Column 2 of the table model holds each motif.
				for (int row = 0; row < model.getRowCount(); row++) motifs.add((SequenceMotif) model.getValueAt(row, 2));
				// Only the first motif is added, through the model's own add.
				if (!motifs.isEmpty()) model.doMotifAdd(motifs.get(0));
			} catch (Throwable t) {
				// Any error is caught so that done is still set and the test thread stops waiting.
				error.set(t);
			} finally {
				done.set(true);
			}
		});
		long deadline = System.currentTimeMillis() + 30000;
		while (!done.get()) {
			// A dialog showing during loading means a parse error: it is disposed on the event
			// thread and the test fails.
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					SwingUtilities.invokeLater(() -> w.dispose());
					fail("the window showed a dialog");
				}
			}
			if (System.currentTimeMillis() > deadline) fail("the window did not finish loading");
			Thread.sleep(20);
		}
		// An error from the event thread fails the test with that error as its cause.
		if (error.get() != null) throw new AssertionError(error.get());
		return motifs;
	}

	/**
	 * Site counts of each motif become its frequencies (none below 0.001); motifs are named after
	 * the file.
	 */
	@Test
	public void memeResultsBecomeNamedMotifs() throws Exception {
		List<SequenceMotif> motifs = loadAndAddFirst(MotifCustomFormat.MEME, "Sequence name            Weight Length  Sequence name            Weight Length\n"
				+ "-------------            ------ ------  -------------            ------ ------\n"
				+ "seqA                     1.0000    100  seqB                     1.0000     80\n"
				+ "seqC                     1.0000     90\n"
				+ "********************************************************************************\n"
				+ "model:  mod=         zoops    nmotifs=         2    evt=           inf\n"
				+ motifBlock(1, "3.2e-003", "seqA 11 1.0e-05 AAAA ACGT TTTT", "seqB 21 2.0e-05 CCCC ACGA GGGG", "seqC 31 3.0e-05 GGGG ACGT CCCC")
				+ motifBlock(2, "0.5", "seqA 51 1.0e-04 AAAA GGGG TTTT", "seqC 61 2.0e-04 AAAA GGGC TTTT"));
		assertEquals(2, motifs.size());
		// The first name fits MEME_, word characters, then motif#1.
		assertTrue(motifs.get(0).getName(), motifs.get(0).getName().matches("MEME_\\w+_motif#1"));
		// The second motif's name differs only in its number.
		assertEquals(motifs.get(0).getName().replace("#1", "#2"), motifs.get(1).getName());

		// Fetching the motif from MotifIndex by name shows that the add reached the index.
		SequenceMotif stored = (SequenceMotif) MotifIndex.getInstance().getMotif(motifs.get(0).getName());
		// The first motif's sites are ACGT, ACGA and ACGT. At position 0 every site has A, so A is
		// 1 and the zero counts are raised to 0.001.
		assertArrayEquals(new double[] {1, 0.001, 0.001, 0.001}, stored.getFrequencyMatrix()[0], 1e-9);
		// At position 3 the bases T, A and T give A 1/3 and T 2/3.
		assertArrayEquals(new double[] {1 / 3.0, 0.001, 0.001, 2 / 3.0}, stored.getFrequencyMatrix()[3], 1e-9);
		// Three, the number of listed sequences and also of the first motif's sites.
		assertEquals(3, stored.getOptionalAnnotation().getNumSequences());
	}

	/**
	 * With the minimum-frequency box ticked, the table lists the very motifs the window adjusted,
	 * so the motif added from it has the floor (0.01 by default) enforced.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void minimumFrequencyAppliesToTheMotifsListedAndAdded() throws Exception {
		AtomicReference<List<SequenceMotif>> found = new AtomicReference<List<SequenceMotif>>();
		List<SequenceMotif> motifs = loadAndAddFirst(MotifCustomFormat.MEME, "Sequence name            Weight Length  Sequence name            Weight Length\n"
				+ "-------------            ------ ------  -------------            ------ ------\n"
				+ "seqA                     1.0000    100  seqB                     1.0000     80\n"
				+ "********************************************************************************\n"
				+ "model:  mod=         zoops    nmotifs=         1    evt=           inf\n"
				+ motifBlock(1, "3.2e-003", "seqA 11 1.0e-05 AAAA ACGT TTTT", "seqB 21 2.0e-05 CCCC ACGA GGGG"), menu -> {
					Field box = ImportMotifCustomFormatMenu.class.getDeclaredField("minFreqCheckbox");
					box.setAccessible(true);
					((JCheckBox) box.get(menu)).setSelected(true);
					Field list = ImportMotifCustomFormatMenu.class.getDeclaredField("foundMotifs");
					list.setAccessible(true);
					found.set((List<SequenceMotif>) list.get(menu));
				});
		assertEquals(1, motifs.size());
		// assertSame shows that the table lists the very object from the window's list, not a
		// copy.
		assertSame(found.get().get(0), motifs.get(0));

		SequenceMotif stored = (SequenceMotif) MotifIndex.getInstance().getMotif(motifs.get(0).getName());
		// The sites ACGT and ACGA have A at position 0. With the 0.01 floor on C, G and T, A drops
		// to 0.97, so the row still sums to 1.
		assertArrayEquals(new double[] {0.97, 0.01, 0.01, 0.01}, stored.getFrequencyMatrix()[0], 1e-9);
	}

	/** One motif's part of a MEME text output: header, bits line, consensus and sites. */
	private static String motifBlock(int number, String eValue, String... sites) {
		// The width is the length of the fifth space-separated field: "seqA 11 1.0e-05 AAAA ACGT
		// TTTT" gives ACGT, so the width is 4.
		String width = Integer.toString(sites[0].split(" +")[4].length());
		StringBuilder sb = new StringBuilder("MOTIF  " + number + "\twidth =   " + width + "   sites =   " + sites.length + "   llr = 30   E-value = " + eValue + "\n"
				+ "Simplified        A  a\n"
				+ "(12.5 bits)      0.8 **\n"
				+ "Multilevel           " + sites[0].split(" +")[4] + "\n"
				+ "\tMotif " + number + " sites sorted by position p-value\n"
				+ "--------------------------------------------------------------------------------\n"
				+ "Sequence name             Start   P-value                   Site\n"
				+ "-------------             -----   ---------            --------------\n");
		for (String site : sites) sb.append(site).append("\n");
		// A closing line of dashes ends the sites table.
		return sb.append("--------------------------------------------------------------------------------\n").toString();
	}

	/** Percentages become frequencies, no base below 0.001. */
	@Test
	public void bioprospectorResultsBecomeNamedMotifs() throws Exception {
		List<SequenceMotif> motifs = loadAndAddFirst(MotifCustomFormat.Bioprospector, "BioProspector search\n"
				+ "The highest scoring 1 motifs are:\n\n"
				+ "Motif #1:\n"
				+ "******************************\n"
				+ "Width (3, 1.95); MotifScore 4.25; Sites 20\n"
				+ "\n"
				+ "Blk1 A C G T\n"
				+ "1 90 0 5 5 A A\n"
				+ "2 0 0 100 0 G G\n"
				+ "3 25 25 25 25 N N\n");
		assertEquals(1, motifs.size());

		SequenceMotif stored = (SequenceMotif) MotifIndex.getInstance().getMotif(motifs.get(0).getName());
		// 90 0 5 5 becomes 0.9, 0.001, 0.05 and 0.05. The 0.002 tolerance allows the small shift
		// from raising the zero.
		assertArrayEquals(new double[] {0.9, 0.001, 0.05, 0.05}, stored.getFrequencyMatrix()[0], 0.002);
		// Equal percentages of 25 give exactly 0.25 each.
		assertArrayEquals(new double[] {0.25, 0.25, 0.25, 0.25}, stored.getFrequencyMatrix()[2], 1e-9);
		assertEquals("Bioprospector motif #1", stored.getOptionalAnnotation().getDescription());
	}
}
