/*
 * Tests the XMS motif import worker against the shared test database. Small XMS files are written
 * to a temporary folder, the worker is run through WorkerTestSupport, and the motifs are then read
 * back from MotifIndex by name. One test checks that weight counts become frequencies and that a
 * species named in a file wins over the species given to the worker. The other checks that a name
 * shared by two files fails the whole run. TestDatabase.init runs once in setUp, before any test
 * touches the database.
 */
package gui.menus.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import annotations.enums.Species;
import annotations.indices.MotifIndex;
import annotations.motifs.SequenceMotif;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDatabase;

public class ImportXmsMotifsToDBTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		TestDatabase.init();
	}

	/** One motif per file, with a column of weights and optional properties. */
	private static File xms(String name, String column, String props) throws Exception {
		// The given column becomes position 0 and a fixed column of 0.1, 0.2, 0.3, 0.4 becomes
		// position 1, so every motif has two columns. The props text goes after the weight matrix,
		// inside the motif element, and the name is inserted without XML escaping.
		return WorkerTestSupport.write(dir.newFile(), "<?xml version=\"1.0\"?>\n<motifset>\n<motif>\n"
				+ "\t<name>" + name + "</name>\n"
				+ "\t<weightmatrix alphabet=\"DNA\" columns=\"2\">\n"
				+ column
				+ "\t\t<column pos=\"1\"><weight symbol=\"adenine\">0.1</weight><weight symbol=\"cytosine\">0.2</weight>"
				+ "<weight symbol=\"guanine\">0.3</weight><weight symbol=\"thymine\">0.4</weight></column>\n"
				+ "\t</weightmatrix>\n" + props + "</motif>\n</motifset>\n");
	}

	@Test
	public void importsMotifsFromEveryFileWithTheirProperties() throws Exception {
		String name1 = WorkerTestSupport.uniqueName("M");
		String name2 = WorkerTestSupport.uniqueName("M");
		// counts are scaled to frequencies
		File f1 = xms(name1, "\t\t<column pos=\"0\"><weight symbol=\"A\">2</weight><weight symbol=\"C\">2</weight>"
				+ "<weight symbol=\"G\">0</weight><weight symbol=\"T\">4</weight></column>\n",
				"\t<prop><key>species</key><value>" + Species.S_cer.getShortName() + "</value></prop>\n"
				+ "\t<prop><key>source</key><value>a &amp; b</value></prop>\n");
		File f2 = xms(name2, "\t\t<column pos=\"0\"><weight symbol=\"adenine\">1</weight><weight symbol=\"cytosine\">0</weight>"
				+ "<weight symbol=\"guanine\">0</weight><weight symbol=\"thymine\">0</weight></column>\n", "");

		// Species.C_alb is the species passed to the worker, and both files are imported in one
		// run.
		assertTrue(WorkerTestSupport.run(new ImportXmsMotifsToDB(null, Arrays.asList(f1, f2), Species.C_alb, null, null)));

		SequenceMotif m1 = (SequenceMotif) MotifIndex.getInstance().getMotif(name1);
		// The first column's counts A=2, C=2, G=0, T=4 sum to 8, giving 2/8=0.25, 0/8=0 and
		// 4/8=0.5. This file spells its symbols as single letters, while f2 uses full base names.
		assertArrayEquals(new double[] {0.25, 0.25, 0, 0.5}, m1.getFrequencyMatrix()[0], 1e-9);
		// The fixed second column already sums to 1, so it is stored unchanged.
		assertArrayEquals(new double[] {0.1, 0.2, 0.3, 0.4}, m1.getFrequencyMatrix()[1], 1e-9);
		assertEquals(Species.S_cer, m1.getOptionalAnnotation().getSourceSpecies());
		// The file's &amp; reads back as a plain ampersand, and the prop other than species is
		// stored as the description "key=value".
		assertEquals("source=a & b", m1.getOptionalAnnotation().getDescription());
		// the chosen species fills in only where the file names none
		SequenceMotif m2 = (SequenceMotif) MotifIndex.getInstance().getMotif(name2);
		// f2 has no props, so its motif takes the species passed to the worker.
		assertEquals(Species.C_alb, m2.getOptionalAnnotation().getSourceSpecies());
	}

	@Test
	public void motifNameRepeatedAcrossFilesImportsNothing() throws Exception {
		String name = WorkerTestSupport.uniqueName("M");
		String column = "\t\t<column pos=\"0\"><weight symbol=\"A\">1</weight><weight symbol=\"C\">0</weight>"
				+ "<weight symbol=\"G\">0</weight><weight symbol=\"T\">0</weight></column>\n";
		// Both files use the same unique name, so run returns false.
		assertFalse(WorkerTestSupport.run(new ImportXmsMotifsToDB(null, Arrays.asList(xms(name, column, ""), xms(name, column, "")),
				Species.OTHER, null, null)));
		// Nothing is stored under the name, not even the motif from the first file.
		assertNull(MotifIndex.getInstance().getMotif(name));
	}
}
