package gui.menus.util.go;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import annotations.LocationSet;
import annotations.enums.LocationType;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;
import annotations.location.gene.ScoredGeneAnno;
import annotations.motifs.SequenceMotif;

import gui.menus.components.commonelements.GeneProximityPanel;
import gui.menus.components.commonelements.PromoterCalibrationPanel;
import gui.menus.workers.TableTestData;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utilities.GeneProximityConfig;
import utilities.ontology.EvidenceCode;
import utilities.ontology.GoAspect;
import utilities.ontology.GoConfig;
import utilities.ontology.GoResult;

/**
 * GO enrichment by location set and by motif, chained as their menus chain the tasks. The gene
 * set holds ORF1 (+, 101-400), ORF2 (-, 601-900) and ORF3 (+, 1201-1500); ORF2 is in 'cellular
 * process', ORF3 directly in its parent 'biological_process' and ORF1 only in a function term.
 */
public class GoEnrichmentJobsTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static LocationSet geneSet;

	@BeforeClass
	public static void importGenesWithOntology() throws Exception {
		geneSet = TableTestData.importGeneSet(dir.getRoot());
		TableTestData.importGeneOntology(dir.getRoot(), geneSet, "ORF1", "GO:0003674", "ORF2", "GO:0009987", "ORF3", "GO:0008150");
	}

	private static GoConfig processTermsOfAnySize() {
		Map<EvidenceCode, Boolean> codes = new HashMap<EvidenceCode, Boolean>();
		codes.put(EvidenceCode.IDA, true);
		Map<GoAspect, Boolean> aspects = new HashMap<GoAspect, Boolean>();
		aspects.put(GoAspect.Process, true);
		return new GoConfig(1.0, false, 1, 100, codes, aspects, true, false, false, true, null);
	}

	@Test
	public void enrichmentByLocationSetTestsTheGenesNearestTheLocations() throws Exception {
		// Midpoints 945 and 1155 lie 45 bp from ORF2's start (900) and 46 bp from ORF3's (1201).
		LocationSet peaks = TableTestData.importLocationSet(dir.getRoot(), geneSet.getSequenceSet(), LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\nchr1\t941\t950\nchr1\t1151\t1160\n");
		GeneProximityConfig proximity = new GeneProximityConfig(peaks, geneSet, GeneProximityPanel.OutputFormat.NoExport,
				GeneProximityConfig.GeneCalculationPoint.LocationStart, GeneProximityConfig.LocationCalculationPoint.Midpoint,
				1, 100, 100, false, false, false);
		ProcessGeneProximityAssignmentTask geneTask = new ProcessGeneProximityAssignmentTask(proximity, null, null, null);
		geneTask.execute();
		List<GeneAnno> genes = geneTask.get();
		assertEquals(new HashSet<String>(Arrays.asList("ORF2", "ORF3")), featureNames(genes));
		assertArrayEquals(new int[] { 0, 2, 0, 0, 0, 0 }, geneTask.getNumLocsWithXAssignedGenes());

		GoEnrichmentTask goTask = new GoEnrichmentTask(geneSet, new HashSet<GeneAnno>(genes), geneTask.getAllGenes(), processTermsOfAnySize(), false);
		goTask.execute();
		List<GoResult> results = goTask.get();
		// 3 genes, 2 drawn, C(3,2) = 3. biological_process holds ORF2 and ORF3, both drawn: 1/3.
		// cellular process holds ORF2 alone, drawn in 2 of the 3 draws: 2/3.
		assertEquals("biological_process", results.get(0).getGoAnno().getName());
		assertEquals(1.0 / 3, results.get(0).getPValueBeforeCorrection(), 1e-12);
		assertEquals(2.0 / 3, results.get(0).getPValueAfterCorrection(), 1e-12);
		assertEquals("cellular process", results.get(1).getGoAnno().getName());
		assertEquals(2.0 / 3, results.get(1).getPValueBeforeCorrection(), 1e-12);
		assertEquals(2, goTask.getNumberOfGenesConsidered());
	}

	/** Runs the promoter task as the motif menu does, for promoters of up to 300 bp. */
	private static Map<GeneAnno, Location> promoters(int minLength) throws Exception {
		ProcessPromotersTaskSimpleVersion task = new ProcessPromotersTaskSimpleVersion(geneSet,
				new PromoterCalibrationPanel().new PromoterBoundarySettings(minLength, 300, false), null);
		task.execute();
		return task.get();
	}

	/** Scans the promoters with the motif as the motif menu does. */
	private static List<ScoredGeneAnno> scan(Map<GeneAnno, Location> gene2prom, SequenceMotif motif) throws Exception {
		MotifPromoterScanTask task = new MotifPromoterScanTask(motif, gene2prom, true, null);
		task.execute();
		return task.get();
	}

	/** A motif made from the 12 bases at 951-962, in the promoter that ORF2 and ORF3 share. */
	private static SequenceMotif motif(Map<GeneAnno, Location> gene2prom) {
		return TableTestData.motifOfBases(gene2prom.values().iterator().next().getSequence(), 951, 962);
	}

	@Test
	public void enrichmentByMotifRanksTheGenesByTheirBestPromoterScore() throws Exception {
		// ORF1's promoter is cut to 1-100, and ORF2 and ORF3 share 901-1200.
		Map<GeneAnno, Location> gene2prom = promoters(50);
		Map<String, String> promoters = new TreeMap<String, String>();
		for (GeneAnno gene : gene2prom.keySet()) {
			Location p = gene2prom.get(gene);
			promoters.put(gene.getFeatureName(), p.getMin() + "-" + p.getMax() + (p.isPlusStrand() ? "+" : "-"));
		}
		assertEquals("{ORF1=1-100+, ORF2=901-1200-, ORF3=901-1200+}", promoters.toString());

		// The motif scores highest in the shared promoter.
		SequenceMotif motif = motif(gene2prom);
		List<ScoredGeneAnno> scored = scan(gene2prom, motif);
		Map<String, Double> scores = new TreeMap<String, Double>();
		for (ScoredGeneAnno gene : scored) {
			scores.put(gene.getFeatureName(), gene.getScore());
		}
		double best = motif.getMaxPossibleScore();
		assertEquals(best, scores.get("ORF2"), 1e-9);
		assertEquals(best, scores.get("ORF3"), 1e-9);
		assertTrue(scores.get("ORF1") < best - 1);

		GoEnrichmentMannWhitneyTask goTask = new GoEnrichmentMannWhitneyTask(geneSet, scored, processTermsOfAnySize(), false);
		goTask.execute();
		List<GoResult> results = goTask.get();
		// Only biological_process holds two scored genes. ORF2 and ORF3 outrank ORF1, so U = 0
		// against a mean of 1 and a deviation of sqrt(2 * 1 * 4 / 12): p = Phi(-sqrt(1.5)).
		assertEquals(1, results.size());
		assertEquals("biological_process", results.get(0).getGoAnno().getName());
		assertEquals(0.1103357, results.get(0).getPValueBeforeCorrection(), 1e-6);
	}

	@Test
	public void enrichmentByMotifSkipsATermHoldingEveryScoredGene() throws Exception {
		// Promoters of at least 150 bp leave out ORF1 (start 101), so biological_process holds
		// both scored genes and none is left to rank them against.
		Map<GeneAnno, Location> gene2prom = promoters(150);
		assertEquals(2, gene2prom.size());
		GoEnrichmentMannWhitneyTask goTask = new GoEnrichmentMannWhitneyTask(geneSet, scan(gene2prom, motif(gene2prom)), processTermsOfAnySize(), false);
		goTask.execute();
		assertTrue(goTask.get().isEmpty());
	}

	@Test
	public void promotersLeaveOutAGeneWithFewerBasesUpstreamThanTheMinimum() throws Exception {
		// ORF1 (+, start 101) has 100 bases upstream: enough for a minimum of 100, not of 101.
		assertTrue(featureNames(promoters(100).keySet()).contains("ORF1"));
		assertEquals(new HashSet<String>(Arrays.asList("ORF2", "ORF3")), featureNames(promoters(101).keySet()));
	}

	private static HashSet<String> featureNames(Collection<GeneAnno> genes) {
		HashSet<String> names = new HashSet<String>();
		for (GeneAnno gene : genes) {
			names.add(gene.getFeatureName());
		}
		return names;
	}
}
