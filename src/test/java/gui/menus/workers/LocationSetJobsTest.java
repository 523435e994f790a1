/*
 * Runs the Location Set workers as their menus build them and compares the results with literal
 * expected lists. Each result set is read back by name and rendered by locations as sorted
 * "chr1:min-max [strand]" text. Sets A and B and their sequence set are made once in setUp and
 * shared by every test. Each test writes under a fresh unique name, so no test reads another's
 * output. The promoter and gene tests import their own gene sets through TableTestData.
 */
package gui.menus.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.LocationType;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import gui.menus.components.commonelements.PromoterCalibrationPanel;
import gui.menus.components.commonelements.RefinementPanel;
import gui.menus.util.CombineLocationSetsMenu.CombineType;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import plot.browsers.sequence.RepeatType;
import plot.browsers.sequence.SearchMode;
import plot.browsers.sequence.SequenceBrowserMenu;
import plot.browsers.sequence.SequenceBrowserSettings;

import testutil.Components;

import utilities.sequence.SequenceUtilities;

/**
 * The jobs of Utilities > Location Sets, each built as its menu builds it. Sets A and B lie on one
 * chr1 of 2000 bp that holds GATTACAGG at 301..309 on the plus strand and at 601..609 on the minus.
 */
public class LocationSetJobsTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	private static SequenceSet ss;
	private static LocationSet a, b;

	@BeforeClass
	public static void setUp() throws Exception {
		// chr1 is built as 300 random bases, GATTACAGG at 301..309, 291 more (310..600), the
		// reverse complement at 601..609, then 1391 more, for 300+9+291+9+1391 = 2000 bases. The
		// fixed seeds 7, 8 and 9 keep the random parts the same on every run.
		ss = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chr1\n" + WorkerTestSupport.randomDna(7, 300) + "GATTACAGG"
				+ WorkerTestSupport.randomDna(8, 291) + SequenceUtilities.reverseComplement("GATTACAGG") + WorkerTestSupport.randomDna(9, 1391) + "\n");
		// A: plus 101..200, minus 301..400, plus 1001..1100.
		a = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\tSTRAND\nchr1\t101\t200\t+\nchr1\t301\t400\t-\nchr1\t1001\t1100\t+\n");
		// B: plus 151..250, plus 351..450, minus 1501..1600. Each location of A and B is 100 bases
		// wide.
		b = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\tSTRAND\nchr1\t151\t250\t+\nchr1\t351\t450\t+\nchr1\t1501\t1600\t-\n");
	}

	@Test
	public void buildPromoterSetStopsAtTheNeighbouringGene() throws Exception {
		LocationSet genes = TableTestData.importGeneSet(dir.getRoot());
		String name = WorkerTestSupport.uniqueName("Promoters");
		assertTrue(WorkerTestSupport.run(new CustomImportPromoterSet(null, new LocationSet(name, "", LocationType.Promoter, null, genes.getSequenceSet()),
				genes, Arrays.asList("GENA", "GENB"), new PromoterCalibrationPanel().new PromoterBoundarySettings(50, 400, true), null)));
		// GENA (+, from 101) is clipped at the sequence start; GENB (-, to 900) stops before OTHER at 1201.
		assertEquals("[chr1:1-100 [+], chr1:901-1200 [-]]", locations(name));
	}

	@Test
	public void sequenceMatchesOnBothStrandsBecomeLocations() throws Exception {
		String name = WorkerTestSupport.uniqueName("Matches");
		SequenceBrowserSettings settings = new SequenceBrowserSettings("GATTACAGG", SequenceBrowserMenu.SearchArea.SequenceSet, 100,
				true, true, 0, 0, null, RepeatType.None, SearchMode.Standard, false, false, null);
		assertTrue(WorkerTestSupport.runAndProceed(new ConvertSequenceMatchToLocationSet(null, new LocationSet(name, "", LocationType.SequenceMatch, null, ss),
				settings, false, false, null)));
		// The plus copy is found at 301..309 and the reverse complement placed at 601..609 is
		// reported on the minus strand, each as its own location.
		assertEquals("[chr1:301-309 [+], chr1:601-609 [-]]", locations(name));
	}

	@Test
	public void samplesOfTheLocationsWidthAreTheLocationsThemselves() throws Exception {
		String name = WorkerTestSupport.uniqueName("Sample");
		// The sample width of 100 equals the width of every location in A, so with FullyContained
		// each sample can only be a whole location of A.
		assertTrue(WorkerTestSupport.run(new SampleLocationsFromLocationSet(null, null, null, a, new LocationSet(name, "", LocationType.BindingRegion, null, ss),
				100, 10, LocationOverlapCriterion.FullyContained, false, false, null)));
		assertEquals(locations(a.getName()), locations(name));
	}

	@Test
	public void refineNarrowsLocationsAroundTheirMidpointAndKeepsTheirData() throws Exception {
		DataSet source = TableTestData.importDataSet(dir.getRoot());
		RefinementPanel refinement = new RefinementPanel();
		// The panel's checkbox and spinner are set as a user would set them, before the criteria
		// are read from the panel.
		Components.find(refinement, JCheckBox.class).setSelected(true);
		Components.find(refinement, JSpinner.class).setValue(20);
		String name = WorkerTestSupport.uniqueName("Refined");
		String dsName = WorkerTestSupport.uniqueName("DS");
		LocationSet sourceLs = source.getLocationSet();
		assertTrue(WorkerTestSupport.run(new RefineLocationOrDataSet(null, refinement.getRefinementCriteriaIfActivated(), null, null, sourceLs, source,
				new LocationSet(name, "", sourceLs.getLocationType(), null, sourceLs.getSequenceSet()),
				new DataSet(null, sourceLs, source.getDataType(), dsName, ""), false, null)));
		// 10..60 has midpoint 35 and 300..400 has 350; 20 bp take 9 bases before and 10 after.
		assertEquals("[chr1:26-45 [+], chr1:341-360 [+]]", locations(name));
		List<Location> refined = sorted(AnnoIndex.getInstance().locationSet_GET_BY_NAME(name));
		// The values 2.5 and 7.5 from TableTestData.importDataSet follow their locations into the
		// refined set, in sorted order.
		assertArrayEquals(new double[] {2.5, 7.5},
				DatabaseFetcher.getInstance().data_GET_DECIMAL(AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(dsName, null, true), refined), 1e-9);
	}

	@Test
	public void unionMergesOverlapsOfEachStrand() throws Exception {
		// With strands kept apart, plus 101..200 and plus 151..250 merge into 101..250. A's minus
		// 301..400 overlaps B's plus 351..450 but stays separate. 1001..1100 and 1501..1600 have
		// no partner and pass through unchanged.
		assertEquals("[chr1:101-250 [+], chr1:301-400 [-], chr1:351-450 [+], chr1:1001-1100 [+], chr1:1501-1600 [-]]",
				unionOrIntersection(CombineType.Union, true));
	}

	@Test
	public void intersectionIgnoringStrandKeepsWhatBothSetsCover() throws Exception {
		// Ignoring strand, 101..200 with 151..250 gives 151..200, and minus 301..400 with plus
		// 351..450 gives 351..400, stored on plus. 1001..1100 and 1501..1600 overlap nothing and
		// are dropped.
		assertEquals("[chr1:151-200 [+], chr1:351-400 [+]]", unionOrIntersection(CombineType.Intersection, false));
	}

	@Test
	public void differenceRemovesTheOtherSetOnTheSameStrand() throws Exception {
		String name = WorkerTestSupport.uniqueName("Difference");
		// Plus 101..200 loses B's plus 151..250 and keeps 101..150, while 1001..1100 overlaps
		// nothing in B.
		assertTrue(WorkerTestSupport.run(new CombineLocationSetsDifference(null, a, Collections.singletonList(b), newSet(name), true, false, null)));
		// B's only minus location lies elsewhere, so A's minus 301..400 stays whole.
		assertEquals("[chr1:101-150 [+], chr1:301-400 [-], chr1:1001-1100 [+]]", locations(name));
	}

	@Test
	public void geneDataMovesToTheGenesOfTheSameNameInTheOtherGeneSet() throws Exception {
		LocationSet sourceGenes = TableTestData.importGeneSet(dir.getRoot());
		// The same genes on chr1 in another order, so that the two sets number them differently.
		String targetName = WorkerTestSupport.uniqueName("Genes");
		// The target gene set lies on the A/B sequence set, with ORF3 first at 101, ORF1 on minus
		// at 601 and ORF2 at 1201.
		assertTrue(WorkerTestSupport.run(new ImportGffGeneAnnoToDB(null, Arrays.asList("MRNA"), false, false, 10,
				new LocationSet(targetName, "", LocationType.Gene, null, ss), WorkerTestSupport.write(dir.newFile(), "##gff-version 3\n"
						+ "chr1\tsrc\tgene\t101\t400\t.\t+\t.\tID=g3;Name=ORF3;gene=OTHER\nchr1\tsrc\tmRNA\t101\t400\t.\t+\t.\tID=t3;Parent=g3\n"
						+ "chr1\tsrc\tgene\t601\t900\t.\t-\t.\tID=g1;Name=ORF1;gene=GENA\nchr1\tsrc\tmRNA\t601\t900\t.\t-\t.\tID=t1;Parent=g1\n"
						+ "chr1\tsrc\tgene\t1201\t1500\t.\t+\t.\tID=g2;Name=ORF2;gene=GENB\nchr1\tsrc\tmRNA\t1201\t1500\t.\t+\t.\tID=t2;Parent=g2\n"), null)));
		LocationSet targetGenes = AnnoIndex.getInstance().locationSet_GET_BY_NAME(targetName);
		String typeName = WorkerTestSupport.uniqueName("DT");
		DatabaseUpdater.getInstance().dataType_ADD(new DataType(-1, typeName, "", ValueType.Decimal, 0, 10));
		String dsName = WorkerTestSupport.uniqueName("DS");
		Map<DataSet, String> dataSet2header = new HashMap<DataSet, String>();
		dataSet2header.put(new DataSet(null, sourceGenes, AnnoIndex.getInstance().dataType_GET_BY_NAME(typeName), dsName, ""), "SIGNAL");
		// With LocationByGene the file rows are keyed by gene name, and only ORF1 and ORF2 get
		// values.
		assertTrue(WorkerTestSupport.run(new ImportDataSetToDB(null, sourceGenes, dataSet2header,
				WorkerTestSupport.write(dir.newFile(), "GENE\tSIGNAL\nORF1\t1.5\nORF2\t2.5\n"), ImportFileType.LocationByGene)));

		assertTrue(WorkerTestSupport.run(new TransferGeneDataToDifferentSequenceSet(null, sourceGenes.getSequenceSet(), ss,
				sourceGenes, targetGenes, null, Arrays.asList(AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(dsName, null, true)))));
		// The transferred Data Set is stored under the source name plus " [Map]".
		DataSet target = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(dsName + " [Map]", null, true);
		assertEquals(targetGenes, target.getLocationSet());
		// ORF3, ORF1, ORF2 in order; ORF3 had no value.
		assertArrayEquals(new double[] {Double.NaN, 1.5, 2.5}, DatabaseFetcher.getInstance().data_GET_DECIMAL(target, sorted(targetGenes)), 1e-9);
	}

	/** Combines A and B as the Union or Intersection menu does and returns the new set's locations. */
	private static String unionOrIntersection(CombineType type, boolean treatStrandsSeparately) throws Exception {
		String name = WorkerTestSupport.uniqueName(type.toString());
		// Both A and B are passed as the sets to combine, with the type and strand flag as the
		// caller gives them.
		assertTrue(WorkerTestSupport.run(new CombineLocationSetsUnionOrIntersect(null, Arrays.asList(a, b), newSet(name), type,
				treatStrandsSeparately, false, false, null)));
		return locations(name);
	}

	/** A new set on chr1 as the Combine menus make it. */
	private static LocationSet newSet(String name) {
		// Every combine result uses BindingRegion on the shared sequence set of A and B.
		return new LocationSet(name, "", LocationType.BindingRegion, null, ss);
	}

	private static List<Location> sorted(LocationSet ls) throws Exception {
		List<Location> locs = DatabaseFetcher.getInstance().locations_GET(ls);
		// Sorting puts the locations in the natural order of Location, which fixes the order of
		// the expected strings. The lists run by start, so minus 301..400 comes before plus
		// 351..450.
		Collections.sort(locs);
		return locs;
	}

	/** The locations of the named set in order, as "chr1:min-max [strand]". */
	private static String locations(String locationSetName) throws Exception {
		// The list's toString joins the locations in brackets, which is the form of the expected
		// strings.
		return sorted(AnnoIndex.getInstance().locationSet_GET_BY_NAME(locationSetName)).toString();
	}
}
