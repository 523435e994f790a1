/*
 * Drives the GO enrichment path the way the menu does. A sequence set and a GFF gene set are
 * imported, and TableTestData attaches an ontology and gene-to-term pairs. ProcessGeneNamesTask
 * then turns the submitted names into genes, and GoEnrichmentTask tests terms for those genes
 * against all genes of the set. Each task is started with execute and its result is taken with
 * get. The other two tests check name handling on its own: a wildcard that hits two names of one
 * gene, and how the entry panel splits typed text.
 */
package gui.menus.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.location.gene.GeneAnno;

import gui.menus.components.commonelements.GeneNameEntryPanel;
import gui.menus.util.go.GoEnrichmentTask;
import gui.menus.util.go.ProcessGeneNamesTask;

import io.database.DatabaseFetcher;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utilities.ontology.EvidenceCode;
import utilities.ontology.GoAspect;
import utilities.ontology.GoConfig;
import utilities.ontology.GoResult;

/**
 * GO enrichment by gene names, joined as the menu joins it: sequence set, GFF gene set, OBO
 * ontology and gene-to-GO file are imported, then names are looked up and the terms tested.
 */
public class GoEnrichmentByGeneNamesTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void hypergeometricPValuesOfTheTestedTermsMatchHandWorkedValues() throws Exception {
		SequenceSet ss = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chr1\n" + WorkerTestSupport.randomDna(8, 1200) + "\n");
		String[] names = { "GA", "GB", "GC", "GD", "GE", "GF", "GG", "GH", "GI", "GJ" };
		StringBuilder gff = new StringBuilder("##gff-version 3\n");
		// Gene i spans 1 + 100i to 50 + 100i, so the ten genes end at 950, inside the 1200-base
		// chr1. Each gene gets gene, mRNA and exon lines linked by ID and Parent.
		for (int i = 0; i < names.length; i++) {
			int start = 1 + i * 100;
			// %s is left in the line and filled with the feature type by each String.format call.
			String loc = "chr1\tsrc\t%s\t" + start + "\t" + (start + 49) + "\t.\t+\t.\t";
			gff.append(String.format(loc, "gene")).append("ID=g" + i + ";Name=" + names[i] + "\n");
			gff.append(String.format(loc, "mRNA")).append("ID=t" + i + ";Parent=g" + i + "\n");
			gff.append(String.format(loc, "exon")).append("Parent=t" + i + "\n");
		}
		String setName = WorkerTestSupport.uniqueName("GO genes");
		assertTrue(WorkerTestSupport.run(new ImportGffGeneAnnoToDB(null, Arrays.asList("MRNA"), false, false, 10,
				new LocationSet(setName, "", LocationType.Gene, null, ss), WorkerTestSupport.write(dir.newFile(), gff.toString()), null)));
		LocationSet geneSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(setName);

		// GA, GB in 'cellular process'; GC, GD directly in its parent; the rest only in a function term.
		String[] annotations = new String[2 * names.length];
		// The pairs are flattened: each even slot holds a gene name and the next odd slot its GO
		// id. GA and GB get GO:0009987, GC and GD get GO:0008150, and the other six get
		// GO:0003674.
		for (int i = 0; i < names.length; i++) {
			annotations[2 * i] = names[i];
			annotations[2 * i + 1] = i < 2 ? "GO:0009987" : i < 4 ? "GO:0008150" : "GO:0003674";
		}
		TableTestData.importGeneOntology(dir.getRoot(), geneSet, annotations);

		// GA and GB lie in cellular process, while GE lies only in the function term.
		ProcessGeneNamesTask geneTask = new ProcessGeneNamesTask(geneSet, Arrays.asList("GA", "GB", "GE"));
		geneTask.execute();
		List<GeneAnno> genes = geneTask.get();
		assertEquals(3, genes.size());

		HashMap<EvidenceCode, Boolean> codes = new HashMap<EvidenceCode, Boolean>();
		// Only IDA is enabled among evidence codes and only Process among aspects, which leaves
		// the two Process terms for testing.
		codes.put(EvidenceCode.IDA, true);
		HashMap<GoAspect, Boolean> aspects = new HashMap<GoAspect, Boolean>();
		aspects.put(GoAspect.Process, true);
		GoConfig config = new GoConfig(1.0, false, 1, 100, codes, aspects, true, false, false, true, null);
		GoEnrichmentTask goTask = new GoEnrichmentTask(geneSet, new HashSet<GeneAnno>(genes),
				DatabaseFetcher.getInstance().geneAnno_GET_ALL(geneSet), config, false);
		goTask.execute();
		List<GoResult> results = goTask.get();

		// 10 annotated genes, 3 drawn, C(10,3) = 120; two Process terms tested.
		assertEquals(2, results.size());
		// cellular process: 2 genes, both drawn: C(2,2)C(8,1)/120 = 1/15
		assertEquals(9987, results.get(0).getGoAnno().getId());
		// Results are read by position, and the test expects cellular process, the smaller
		// p-value, at index 0.
		assertEquals(1.0 / 15, results.get(0).getPValueBeforeCorrection(), 1e-12);
		// The corrected value is twice the raw one, matching the two terms tested.
		assertEquals(2.0 / 15, results.get(0).getPValueAfterCorrection(), 1e-12);
		// biological_process holds its own 2 genes plus the child's 2, 2 of them drawn:
		// (C(4,2)C(6,1) + C(4,3)C(6,0))/120 = 1/3
		assertEquals(8150, results.get(1).getGoAnno().getId());
		// In counts, 6 × 6 + 4 × 1 = 40 of the 120 possible draws.
		assertEquals(1.0 / 3, results.get(1).getPValueBeforeCorrection(), 1e-12);
	}

	@Test
	public void aPatternMatchingBothNamesOfOneGeneFindsThatGeneOnce() throws Exception {
		SequenceSet ss = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chr1\n" + WorkerTestSupport.randomDna(9, 300) + "\n");
		String loc = "chr1\tsrc\t%s\t101\t150\t.\t+\t.\t";
		String gff = "##gff-version 3\n"
				+ String.format(loc, "gene") + "ID=g0;Name=YAL001C;gene=YAL1\n"
				+ String.format(loc, "mRNA") + "ID=t0;Parent=g0\n"
				+ String.format(loc, "exon") + "Parent=t0\n";
		String setName = WorkerTestSupport.uniqueName("Named genes");
		assertTrue(WorkerTestSupport.run(new ImportGffGeneAnnoToDB(null, Arrays.asList("MRNA"), false, false, 10,
				new LocationSet(setName, "", LocationType.Gene, null, ss), WorkerTestSupport.write(dir.newFile(), gff), null)));
		LocationSet geneSet = AnnoIndex.getInstance().locationSet_GET_BY_NAME(setName);

		// YAL* matches both g0's Name, YAL001C, and its gene alias, YAL1. Even so, one gene comes
		// back and neither name counts as ambiguous.
		ProcessGeneNamesTask geneTask = new ProcessGeneNamesTask(geneSet, Arrays.asList("YAL*"));
		geneTask.execute();
		assertEquals(1, geneTask.get().size());
		assertTrue(geneTask.getAmbiguousNames().isEmpty());
	}

	@Test
	public void namesEnteredInTheMenuAreSplitOnlyAtSpacesAndLineBreaks() {
		GeneNameEntryPanel panel = new GeneNameEntryPanel();
		panel.setText("tA(AGC)D YFL039C\nsup+");
		// Parentheses and the plus sign stay inside names; only the space and the line break
		// separate them.
		assertEquals(Arrays.asList("tA(AGC)D", "YFL039C", "sup+"), panel.getSubmittedNames());
	}
}
