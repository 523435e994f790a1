/*
 * Checks ExportLocationSetMapping, which writes, for each source location, the target location it
 * maps to. The first test maps through an imported alignment, and each row ends in Yes or No for
 * whether the bases changed. The other two tests use exact mode on a target that is the reverse
 * complement of the source, so positions run backwards and strands flip. Each row gives the source
 * range and strand first, then the target's.
 */
package gui.menus.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import utilities.sequence.SequenceUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportLocationSetMappingTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void mapsThroughTheAlignmentAndSaysWhetherTheSequenceChanged() throws Exception {
		String source = WorkerTestSupport.randomDna(8, 600);
		// The target differs from the source only at base 400.
		char changed = source.charAt(399) == 'A' ? 'C' : 'A';
		// Only base 400 differs, so location 351-450, which covers it, is reported as changed,
		// while 101-200 is not.
		String target = source.substring(0, 399) + changed + source.substring(400);
		SequenceSet sourceSs = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chr1\n" + source + "\n");
		SequenceSet targetSs = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chrT\n" + target + "\n");
		String alignName = WorkerTestSupport.uniqueName("AL");
		File alignFile = WorkerTestSupport.write(dir.newFile(), "#Genome=src\n#Genome=tgt\n> src:1-600 + chr1\n" + source
				+ "\n> tgt:1-600 + chrT\n" + target + "\n=\n");
		// The alignment is a single block over all 600 bases with no gaps, so positions carry over
		// unchanged: 101-200 maps to 101-200.
		assertTrue(WorkerTestSupport.run(new ImportAlignmentToDB(null, new LocationSet(alignName, "", LocationType.AlignmentBlock, null, sourceSs),
				"src", alignFile, false, null)));
		String lsName = WorkerTestSupport.uniqueName("LS");
		assertTrue(WorkerTestSupport.run(new ImportLocationSetToDB(null, new LocationSet(lsName, "", LocationType.BindingRegion, null, sourceSs),
				WorkerTestSupport.write(dir.newFile(), "SEQ_NAME\tSTART\tEND\nchr1\t101\t200\nchr1\t351\t450\n"), ImportFileType.Normal, false, null)));
		File out = dir.newFile();

		assertTrue(WorkerTestSupport.run(new ExportLocationSetMapping(null, sourceSs, targetSs, null,
				AnnoIndex.getInstance().locationSet_GET_BY_NAME(alignName), 1, AnnoIndex.getInstance().locationSet_GET_BY_NAME(lsName), false, out)));

		List<String> lines = Files.readAllLines(out.toPath());
		// The file has a header line plus one row per location.
		assertEquals(3, lines.size());
		assertEquals("chr1\t101\t200\t+\tchrT\t101\t200\t+\tNo\t", lines.get(1));
		assertEquals("chr1\t351\t450\t+\tchrT\t351\t450\t+\tYes\t", lines.get(2));
	}

	@Test
	public void exactModeGivesTheStrandTheSourceStrandsSequenceLiesOn() throws Exception {
		String source = WorkerTestSupport.randomDna(9, 600);
		SequenceSet sourceSs = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chrII\n" + source + "\n");
		// A base at position p of chrII sits at 601 - p on vII.
		SequenceSet targetSs = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">vII\n" + SequenceUtilities.reverseComplement(source) + "\n");
		LocationSet ls = TableTestData.importLocationSet(dir.getRoot(), sourceSs, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\tSTRAND\nchrII\t101\t120\t-\nchrII\t301\t320\t+\n");
		File out = dir.newFile();

		assertTrue(WorkerTestSupport.run(new ExportLocationSetMapping(null, sourceSs, targetSs, null, null, 0, ls, true, out)));

		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(3, lines.size());
		// The minus strand of chrII 101-120 is the plus strand of vII 481-500, and vice versa.
		assertEquals("chrII\t101\t120\t-\tvII\t481\t500\t+\t", lines.get(1));
		// 101-120 becomes 601 - 120 = 481 to 601 - 101 = 500, and 301-320 becomes 281-300.
		assertEquals("chrII\t301\t320\t+\tvII\t281\t300\t-\t", lines.get(2));
	}

	@Test
	public void exactModeFindsASeedThatIsTheTargetsLastEightMer() throws Exception {
		String source = WorkerTestSupport.randomDna(10, 600);
		SequenceSet sourceSs = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chrIII\n" + source + "\n");
		SequenceSet targetSs = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">vIII\n" + SequenceUtilities.reverseComplement(source) + "\n");
		// The reverse complement of the seed, chrIII 1-8, is vIII 593-600.
		LocationSet ls = TableTestData.importLocationSet(dir.getRoot(), sourceSs, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\tSTRAND\nchrIII\t1\t20\t+\n");
		File out = dir.newFile();

		assertTrue(WorkerTestSupport.run(new ExportLocationSetMapping(null, sourceSs, targetSs, null, null, 0, ls, true, out)));

		// 1-20 maps to 601 - 20 = 581 through 601 - 1 = 600, ending at the target's last base.
		assertEquals("chrIII\t1\t20\t+\tvIII\t581\t600\t-\t", Files.readAllLines(out.toPath()).get(1));
	}
}
