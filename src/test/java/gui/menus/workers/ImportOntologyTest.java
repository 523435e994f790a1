/*
 * Tests ImportOntology and ImportOntologyForGenes against the test database with a small OBO text.
 * The text holds a root process term, an is_a child, a part_of component term, an obsolete term
 * and one subset. One test reads the stored terms and subsets back. Another shows that a file with
 * a dangling parent reference fails without altering what is stored. A third imports a gene set
 * and a GAF file to show that a NOT qualifier keeps a gene off its term.
 */
package gui.menus.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import io.database.DatabaseFetcher;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.TestDatabase;
import utilities.ontology.GoAnnotation;
import utilities.ontology.GoAspect;
import utilities.ontology.GoAssignment;
import utilities.ontology.GoSubset;

public class ImportOntologyTest {

	/**
	 * Term ids come back as integer keys of their numeric part, so GO:0008150 is read as 8150;
	 * GO:0000004 is the obsolete term.
	 */
	private static final String OBO = "format-version: 1.2\n"
			+ "subsetdef: goslim_generic \"Generic GO slim\"\n"
			+ "\n"
			+ "[Term]\n"
			+ "id: GO:0008150\n"
			+ "name: biological_process\n"
			+ "namespace: biological_process\n"
			+ "def: \"Any process.\" [GOC:go_curators]\n"
			+ "subset: goslim_generic\n"
			+ "\n"
			+ "[Term]\n"
			+ "id: GO:0009987\n"
			+ "name: cellular process\n"
			+ "namespace: biological_process\n"
			+ "is_a: GO:0008150 ! biological_process\n"
			+ "\n"
			+ "[Term]\n"
			+ "id: GO:0005623\n"
			+ "name: cell\n"
			+ "namespace: cellular_component\n"
			+ "relationship: part_of GO:0008150\n"
			+ "\n"
			+ "[Term]\n"
			+ "id: GO:0000004\n"
			+ "name: old term\n"
			+ "is_obsolete: true\n"
			+ "\n"
			+ "[Typedef]\n"
			+ "id: part_of\n"
			+ "name: part of\n";

	/**
	 * A fresh folder for each test, while the database is opened only once for the class.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void openDatabase() {
		TestDatabase.init();
	}

	/**
	 * Runs the import without asserting its result, so each caller checks wasSuccessful and
	 * errorMessage itself.
	 */
	private ImportOntology runImport(String obo) throws Exception {
		ImportOntology task = new ImportOntology(null, WorkerTestSupport.write(tmp.newFile(), obo), null);
		WorkerTestSupport.run(task);
		return task;
	}

	@Test
	public void oboTermsAndSubsetsComeBackFromTheDatabase() throws Exception {
		ImportOntology task = runImport(OBO);
		assertTrue(task.errorMessage.toString(), task.wasSuccessful());

		Map<Integer, GoAnnotation> id2go = DatabaseFetcher.getInstance().goTable_GET_ALL();
		// The obsolete term is left out.
		assertEquals(3, id2go.size());
		GoAnnotation root = id2go.get(8150);
		GoAnnotation cellular = id2go.get(9987);
		GoAnnotation cell = id2go.get(5623);
		assertEquals("cellular process", cellular.getName());
		assertEquals(GoAspect.Process, cellular.getAspect());
		assertEquals("Any process.", root.getDescription());
		// The is_a line and the relationship: part_of line fill two separate parent sets.
		assertTrue(cellular.getIsaParentSet().contains(root));
		assertTrue(cell.getPartOfParentSet().contains(root));
		assertEquals(GoAspect.Component, cell.getAspect());

		// Built from the name alone with an empty description, yet still found in the stored
		// subsets, while the stored copy keeps its description from the subsetdef line.
		GoSubset slim = new GoSubset("goslim_generic", "");
		assertTrue(DatabaseFetcher.getInstance().goTable_GET_SUBSETS().contains(slim));
		assertTrue(root.getSubsets().contains(slim));
		assertEquals("Generic GO slim", root.getSubsets().get(0).getDesc());
		// Only the root carries the subset line; the subset is not passed down to its is_a child.
		assertFalse(cellular.getSubsets().contains(slim));
	}

	@Test
	public void aBrokenFileFailsAndKeepsTheStoredOntology() throws Exception {
		assertTrue(runImport(OBO).wasSuccessful());
		// Pointing the is_a line at GO:0001234, a term absent from the file, makes the file fail,
		// and the message names that id.
		ImportOntology task = runImport(OBO.replace("is_a: GO:0008150", "is_a: GO:0001234"));
		assertFalse(task.wasSuccessful());
		assertTrue(task.errorMessage.toString(), task.errorMessage.toString().contains("1234"));
		// Still three terms after the failed run, so the ontology from the earlier successful run
		// is left as it was.
		assertEquals(3, DatabaseFetcher.getInstance().goTable_GET_ALL().size());
	}

	@Test
	public void aGeneWhoseQualifierIncludesNotIsNotAssignedToTheTerm() throws Exception {
		SequenceSet ss = WorkerTestSupport.importSequenceSet(tmp.getRoot(), ">chr1\n" + WorkerTestSupport.randomDna(9, 300) + "\n");
		StringBuilder gff = new StringBuilder("##gff-version 3\n");
		// Two genes, G0 on 1..50 and G1 on 101..150, each with one mRNA and one exon spanning the
		// same range.
		for (int i = 0; i < 2; i++) {
			// The %s slot is filled with the feature type for each of the three lines below.
			String loc = "chr1\tsrc\t%s\t" + (1 + i * 100) + "\t" + (50 + i * 100) + "\t.\t+\t.\t";
			gff.append(String.format(loc, "gene")).append("ID=g" + i + ";Name=G" + i + "\n");
			gff.append(String.format(loc, "mRNA")).append("ID=t" + i + ";Parent=g" + i + "\n");
			gff.append(String.format(loc, "exon")).append("Parent=t" + i + "\n");
		}
		String setName = WorkerTestSupport.uniqueName("GO genes");
		assertTrue(WorkerTestSupport.run(new ImportGffGeneAnnoToDB(null, Arrays.asList("MRNA"), false, false, 10,
				new LocationSet(setName, "", LocationType.Gene, null, ss), WorkerTestSupport.write(tmp.newFile(), gff.toString()), null)));
		LocationSet geneSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(setName);
		// Both the gene set and the ontology must exist before the GAF import, which refers to
		// genes G0 and G1 and term GO:0009987.
		assertTrue(runImport(OBO).wasSuccessful());
		// Both GAF rows point at GO:0009987; only G1's qualifier column contains NOT.
		String gaf = "!gaf-version: 1.0\n"
				+ "TST\tIDG0\tG0\t\tGO:0009987\tPMID:1\tIDA\tx\tP\tG0\tG0\tgene\ttaxon:1\t20100101\tTST\n"
				+ "TST\tIDG1\tG1\tNOT|contributes_to\tGO:0009987\tPMID:1\tIDA\tx\tP\tG1\tG1\tgene\ttaxon:1\t20100101\tTST\n";
		assertTrue(WorkerTestSupport.run(new ImportOntologyForGenes(null, geneSet, WorkerTestSupport.write(tmp.newFile(), gaf))));

		Map<Integer, GoAnnotation> id2go = DatabaseFetcher.getInstance().goTable_GET_ALL();
		// Assignments are grouped by term, keyed by the GoAnnotation objects of the same id2go
		// map.
		Set<GoAssignment> assigned = DatabaseFetcher.getInstance().goAssignments_GET_ALL(geneSet, id2go).get(id2go.get(9987));
		assertEquals(1, assigned.size());
		// The one gene left on the term is G0.
		assertEquals("G0", assigned.iterator().next().getGene().getName());
	}
}
