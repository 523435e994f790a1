package gui.menus.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.enums.Species;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.gene.GeneAnno;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;
import io.flatfiles.GffScanner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utilities.tiled.TiledValIterator;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Import menu's jobs whose work is done by a worker of this package, each built the way its
 * menu builds it.
 */
public class ImportJobsTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	private static SequenceSet ss;
	private static DataType decimal;

	@BeforeClass
	public static void setUp() throws Exception {
		ss = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chr1\n" + WorkerTestSupport.randomDna(8, 1000) + "\n>chr2\n"
				+ WorkerTestSupport.randomDna(9, 500) + "\n");
		String typeName = WorkerTestSupport.uniqueName("DT");
		DatabaseUpdater.getInstance().dataType_ADD(new DataType(-1, typeName, "", ValueType.Decimal, 0, 10));
		decimal = AnnoIndex.getInstance().dataType_GET_BY_NAME(typeName);
	}

	/** Two plus-strand locations, chr1 10..60 and 300..400, of the given type. */
	private static LocationSet twoLocations(LocationType type) throws Exception {
		return TableTestData.importLocationSet(dir.getRoot(), ss, type, "SEQ_NAME\tSTART\tEND\nchr1\t10\t60\nchr1\t300\t400\n");
	}

	/**
	 * Imports the file's column into a new data set on the location set, as Import > Data Set
	 * does, and returns the values of the set's locations in order.
	 */
	private static double[] importColumn(LocationSet ls, ImportFileType fileType, String column, String text) throws Exception {
		String name = WorkerTestSupport.uniqueName("DS");
		Map<DataSet, String> dataSet2header = Collections.singletonMap(new DataSet(null, ls, decimal, name, ""), column);
		assertTrue(WorkerTestSupport.run(new ImportDataSetToDB(null, ls, dataSet2header, WorkerTestSupport.write(dir.newFile(), text), fileType)));
		DataSet ds = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(name, null, true);
		return DatabaseFetcher.getInstance().data_GET_DECIMAL(ds, DatabaseFetcher.getInstance().locations_GET(ls));
	}

	/** Rows are matched to locations by coordinates, whatever their order; a location without a row has no value. */
	@Test
	public void dataSetStandardFormatMatchesRowsToLocations() throws Exception {
		LocationSet ls = twoLocations(LocationType.BindingRegion);
		assertArrayEquals(new double[] {Double.NaN, 4.25}, importColumn(ls, ImportFileType.Normal, "SIGNAL",
				"SEQ_NAME\tSTART\tEND\tSTRAND\tSIGNAL\nchr1\t400\t300\t+\t4.25\n"), 1e-9);
	}

	/** Rows name genes by feature or gene name in any case; a name matching no gene is passed over. */
	@Test
	public void dataSetLocationByGeneFindsGenesByName() throws Exception {
		LocationSet genes = TableTestData.importGeneSet(dir.getRoot());
		assertArrayEquals(new double[] {1.5, Double.NaN, -2}, importColumn(genes, ImportFileType.LocationByGene, "EXPR",
				"GENE\tEXPR\ngena\t1.5\nNOSUCH\t9\nORF3\t-2\n"), 1e-9);
	}

	/**
	 * Probes are placed by their NAME, excluded probes are left out, and p-values are stored as
	 * -log10 (to the three decimals the database keeps).
	 */
	@Test
	public void dataSetAgilentProbeStoresMinusLog10OfIncludedProbes() throws Exception {
		LocationSet probes = twoLocations(LocationType.ArrayProbe);
		assertArrayEquals(new double[] {2, Double.NaN}, importColumn(probes, ImportFileType.AgilentProbe, "P-VALUE",
				"NAME\tEXCLUDE\tSTART LOCATION\tP-VALUE\nchr1:10-60\t0\t10\t0.01\nchr1:300-400\t1\t300\t0.5\n"), 0.002);
	}

	/** variableStep rows sit at their positions, fixedStep rows follow each other from start by step. */
	@Test
	public void tiledSetKeepsTheWigValuesAtTheirPositions() throws Exception {
		TiledSet ts = TableTestData.importTiledSet(dir.getRoot(), ss, "track type=wiggle_0\n"
				+ "variableStep chrom=chr1 span=5\n11 2.5\n31 -1\n"
				+ "fixedStep chrom=chr2 start=101 step=10 span=5\n4\n6\n");
		TiledValIterator chr1 = new TiledValIterator(ts, AnnoIndex.getInstance().sequence_GET_BY_NAME("chr1", ss).getAsLocation(), null);
		assertArrayEquals(new int[] {11, 31}, chr1.getXValsNotDefensiveCopy());
		assertArrayEquals(new double[] {2.5, -1}, chr1.getDataNotDefensiveCopy(), 0.01);
		TiledValIterator chr2 = new TiledValIterator(ts, AnnoIndex.getInstance().sequence_GET_BY_NAME("chr2", ss).getAsLocation(), null);
		assertArrayEquals(new int[] {101, 111}, chr2.getXValsNotDefensiveCopy());
		assertArrayEquals(new double[] {4, 6}, chr2.getDataNotDefensiveCopy(), 0.01);
	}

	/** Scans the GFF text as the GFF menu items do before their windows open. */
	private static GffScanner scanGff(String... lines) throws Exception {
		StringBuilder sb = new StringBuilder("##gff-version 3\n");
		for (String line : lines) sb.append(line.startsWith(">") || line.startsWith("##") ? line : line.replace(' ', '\t')).append("\n");
		GffScanner scanner = new GffScanner(WorkerTestSupport.write(dir.newFile(), sb.toString()));
		scanner.startScan(null);
		assertTrue(scanner.isSuccessfulParse());
		return scanner;
	}

	/**
	 * A GFF file with FASTA gives a new Sequence Set and, from the chosen type, a Location Set of
	 * its top-level features tagged from Name and Note (the annotation window's defaults).
	 */
	@Test
	public void gffAnnotationsFromAFileWithFastaMakeSequenceAndLocationSets() throws Exception {
		GffScanner scanner = scanGff(
				"ctg1 src gene 11 40 . + . ID=g1;Name=alpha;Note=first%20gene",
				"ctg1 src gene 21 30 . + . ID=g1b;Parent=g1;Name=inner",
				"ctg1 src gene 51 70 . - . ID=g2;Name=beta",
				"ctg1 src repeat 5 8 . + . ID=r1;Name=rep",
				"##FASTA", ">ctg1 assembled", WorkerTestSupport.randomDna(10, 100));
		String ssName = WorkerTestSupport.uniqueName("SS");
		String lsName = WorkerTestSupport.uniqueName("LS");
		assertTrue(WorkerTestSupport.run(new ImportGFF(null, scanner, "Name", "Note", true, new SequenceSet(Species.OTHER, ssName, ""), true, null,
				new LocationSet(lsName, "", LocationType.Other, null, null), null, true, Arrays.asList("gene"), null, Collections.<String>emptyList())));

		SequenceSet newSs = AnnoIndex.getInstance().sequenceSet_GET_BY_NAME(ssName);
		assertEquals(100, AnnoIndex.getInstance().sequence_GET_BY_NAME("ctg1", newSs).getLength());
		LocationSet ls = AnnoIndex.getInstance().locationSet_GET_BY_NAME(lsName);
		List<Location> locs = DatabaseFetcher.getInstance().locations_GET(ls);
		assertEquals("[ctg1:11-40 [+], ctg1:51-70 [-]]", locs.toString());
		assertArrayEquals(new String[] {"alpha", "first gene"}, DatabaseFetcher.getInstance().locationAnno_GET(ls, locs.get(0)));
		assertArrayEquals(new String[] {"beta", ""}, DatabaseFetcher.getInstance().locationAnno_GET(ls, locs.get(1)));
	}

	/** The score column becomes a Data Set on an existing Sequence Set; a '.' score leaves its Location without a value. */
	@Test
	public void gffAnnotationsWithDataStoreTheScores() throws Exception {
		GffScanner scanner = scanGff(
				"chr1 src peak 101 200 7.5 + . ID=p1",
				"chr1 src peak 301 400 . - . ID=p2",
				"chr2 src peak 51 60 -2 . . ID=p3");
		LocationSet template = new LocationSet(WorkerTestSupport.uniqueName("LS"), "", LocationType.Other, null, ss);
		DataSet dataSet = new DataSet(null, template, decimal, WorkerTestSupport.uniqueName("DS"), "");
		assertTrue(WorkerTestSupport.run(new ImportGFF(null, scanner, null, null, false, ss, true, null,
				template, null, true, Arrays.asList("peak"), dataSet, Collections.<String>emptyList())));

		LocationSet ls = AnnoIndex.getInstance().locationSet_GET_BY_NAME(template.getName());
		DataSet ds = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(dataSet.getName(), null, true);
		assertArrayEquals(new double[] {7.5, Double.NaN, -2}, DatabaseFetcher.getInstance().data_GET_DECIMAL(ds, DatabaseFetcher.getInstance().locations_GET(ls)), 1e-9);
	}

	/** A first update annotates the locations; a second one replaces one annotation and clears the other. */
	@Test
	public void updateLocationAnnotationsAddsReplacesAndClears() throws Exception {
		LocationSet ls = twoLocations(LocationType.BindingRegion);
		assertTrue(WorkerTestSupport.run(new UpdateAnnotation(null, ls, WorkerTestSupport.write(dir.newFile(),
				"SEQ_NAME\tSTART\tEND\tANNO_TAG\tANNO_DESC\nchr1\t10\t60\tsiteA\tfirst\nchr1\t300\t400\tsiteB\tsecond\n"))));
		assertTrue(WorkerTestSupport.run(new UpdateAnnotation(null, ls, WorkerTestSupport.write(dir.newFile(),
				"SEQ_NAME\tSTART\tEND\tANNO_TAG\tANNO_DESC\nchr1\t300\t400\tsiteC\tthird\nchr1\t10\t60\n"))));

		List<Location> locs = DatabaseFetcher.getInstance().locations_GET(ls);
		assertNull(DatabaseFetcher.getInstance().locationAnno_GET(ls, locs.get(0)));
		assertArrayEquals(new String[] {"siteC", "third"}, DatabaseFetcher.getInstance().locationAnno_GET(ls, locs.get(1)));
	}

	/** Genes named in the file get the file's names, description and exons; the others keep theirs. */
	@Test
	public void updateGeneAnnotationsRewritesTheListedGenes() throws Exception {
		LocationSet genes = TableTestData.importGeneSet(dir.getRoot());
		assertTrue(WorkerTestSupport.run(new UpdateGeneAnnotation(null, genes, WorkerTestSupport.write(dir.newFile(),
				"SEQ_NAME\tSTART\tEND\tSTRAND\tFEATURE_NAME\tGENE_NAME\tDESCRIPTION\tTXN_START\tTXN_END\tEXON_COUNT\tEXON_STARTS\tEXON_ENDS\n"
				+ "chr1\t601\t900\t-\tORF2\tNEWB\tkinase\t601\t900\t2\t601|801\t700|900\n"))));

		Map<String, GeneAnno> byFeature = new HashMap<String, GeneAnno>();
		for (GeneAnno gene : DatabaseFetcher.getInstance().geneAnno_GET_ALL(genes)) byFeature.put(gene.getFeatureName(), gene);
		GeneAnno updated = byFeature.get("ORF2");
		assertEquals("NEWB", updated.getGeneName());
		assertEquals("kinase", updated.getDescription());
		assertEquals(801, updated.getIsoformByNumber(1).getExons()[1].getMin());
		assertEquals("GENA", byFeature.get("ORF1").getGeneName());
	}
}
