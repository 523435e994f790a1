/*
 * Tests ImportGffGeneAnnoToDB by feeding small GFF3 texts through one helper. The helper writes
 * the file, runs the import into a fresh gene Location Set on a shared 1500-base chr1, and maps
 * the stored genes by feature name. The cases cover isoforms with exons and a CDS, an exon shared
 * by two transcripts with different bounds, and the yeast workaround flag, under which a CDS-only
 * gene and a tRNA feature are read as genes.
 */
package gui.menus.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.GeneIsoform;

import io.database.DatabaseFetcher;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportGffGeneAnnoToDBTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Created once in setUp and shared by every test; each import makes its own uniquely named
	 * Location Set on it.
	 */
	private static SequenceSet ss;

	@BeforeClass
	public static void setUp() throws Exception {
		ss = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chr1\n" + WorkerTestSupport.randomDna(3, 1500) + "\n");
	}

	/** Imports the GFF lines as a new gene set and returns its genes by feature name. */
	private static Map<String, GeneAnno> importGenes(boolean yeastWorkaround, String... lines) throws Exception {
		StringBuilder sb = new StringBuilder("##gff-version 3\n");
		// Lines are written with spaces for readability and turned into GFF's tab separators here,
		// so no field in a test line may itself contain a space.
		for (String line : lines) sb.append(line.replace(' ', '\t')).append("\n");
		File file = WorkerTestSupport.write(dir.newFile(), sb.toString());
		String name = WorkerTestSupport.uniqueName("Genes");
		// The helper asserts success itself, so a failed import fails the calling test here rather
		// than at a later map lookup.
		assertTrue(WorkerTestSupport.run(new ImportGffGeneAnnoToDB(null, Arrays.asList("MRNA", "TRNA"), yeastWorkaround, false, 10,
				new LocationSet(name, "", LocationType.Gene, null, ss), file, null)));
		LocationSet ls = AnnoIndex.getInstance().locationSet_GET_BY_NAME(name);
		Map<String, GeneAnno> genes = new HashMap<String, GeneAnno>();
		// Keys come from getFeatureName: in these files that is the Name attribute (GENA, GENB)
		// or, where there is no Name, the ID (GENC, TRNA1).
		for (GeneAnno gene : DatabaseFetcher.getInstance().geneAnno_GET_ALL(ls)) genes.put(gene.getFeatureName(), gene);
		return genes;
	}

	@Test
	public void importsGenesWithTheirIsoformsAndExons() throws Exception {
		Map<String, GeneAnno> genes = importGenes(false,
				"chr1 src gene 101 600 . + . ID=g1;Name=GENA",
				"chr1 src mRNA 101 600 . + . ID=t1;Parent=g1",
				"chr1 src exon 101 200 . + . Parent=t1",
				"chr1 src exon 401 600 . + . Parent=t1",
				"chr1 src CDS 421 580 . + . Parent=t1",
				"chr1 src mRNA 101 450 . + . ID=t2;Parent=g1",
				"chr1 src exon 101 450 . + . Parent=t2",
				"chr1 src gene 801 1200 . - . ID=g2;Name=GENB",
				"chr1 src mRNA 801 1200 . - . ID=t3;Parent=g2");
		// g1 with two mRNAs and g2 with one make exactly two genes; the mRNA, exon and CDS child
		// lines add none.
		assertEquals(2, genes.size());
		GeneAnno a = genes.get("GENA");
		assertEquals(2, a.getNumIsoforms());
		// Isoform 1 is t1, the transcript with two exons and a CDS.
		GeneIsoform first = a.getIsoformByNumber(1);
		Location[] exons = first.getExons();
		assertEquals(2, exons.length);
		// The second exon is 401..600, so the exons come back from low to high position.
		assertEquals(401, exons[1].getMin());
		assertEquals(600, exons[1].getMax());
		// The CDS 421..580 lies inside t1's exons and is stored with the bounds as given.
		assertEquals(421, first.getOptionalCdsLocation().getMin());
		assertEquals(580, first.getOptionalCdsLocation().getMax());
		GeneAnno b = genes.get("GENB");
		assertEquals(801, b.getMin());
		assertEquals(1200, b.getMax());
		// The minus-strand gene still reports min 801 and max 1200; strand is shown by
		// isPlusStrand, not by swapped bounds.
		assertFalse(b.isPlusStrand());
	}

	/** An exon shared by two isoforms that it slightly overhangs is clipped to each isoform on its own. */
	@Test
	public void sharedExonIsClippedToEachIsoform() throws Exception {
		Map<String, GeneAnno> genes = importGenes(false,
				"chr1 src gene 101 600 . + . ID=g1;Name=GENA",
				"chr1 src mRNA 105 600 . + . ID=t1;Parent=g1",
				"chr1 src mRNA 101 195 . + . ID=t2;Parent=g1",
				"chr1 src exon 101 200 . + . Parent=t1,t2");
		GeneAnno a = genes.get("GENA");
		// Isoform 1 is t1, the first mRNA listed.
		Location longer = a.getIsoformByNumber(1).getExons()[0];
		// Worked case: exon 101..200 against t1 at 105..600 keeps 105..200, the part inside t1.
		assertEquals(105, longer.getMin());
		assertEquals(200, longer.getMax());
		Location shorter = a.getIsoformByNumber(2).getExons()[0];
		// Against t2 at 101..195 the same exon becomes 101..195, clipped at the other end.
		assertEquals(101, shorter.getMin());
		assertEquals(195, shorter.getMax());
	}

	@Test
	public void yeastStyleFileReadsTranscriptTypesAsGenes() throws Exception {
		// With the yeast flag, GENC has only a CDS child and no mRNA, and TRNA1 is a tRNA with a
		// noncoding_exon child.
		Map<String, GeneAnno> genes = importGenes(true,
				"chr1 src gene 101 400 . + . ID=GENC",
				"chr1 src CDS 101 400 . + . Parent=GENC",
				"chr1 src tRNA 901 980 . - . ID=TRNA1",
				"chr1 src noncoding_exon 901 980 . - . Parent=TRNA1");
		// Both top-level features become genes, giving two.
		assertEquals(2, genes.size());
		assertEquals(1, genes.get("TRNA1").getNumIsoforms());
		// A start of 101 shows that the CDS line became the coding region of GENC's isoform 1.
		assertEquals(101, genes.get("GENC").getIsoformByNumber(1).getOptionalCdsLocation().getMin());
	}
}
