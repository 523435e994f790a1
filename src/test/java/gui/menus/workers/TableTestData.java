package gui.menus.workers;

import static org.junit.Assert.assertTrue;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.enums.SequenceDirection;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.motifs.AffinityMotif;
import annotations.TiledSet;
import annotations.motifs.SequenceMotif;

import gui.menus.components.commonelements.TiledSetConfiguration;

import io.database.DatabaseUpdater;
import io.flatfiles.tiled.TiledCompression;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts data into the test database through the program's import workers, for the table tests
 * of other packages.
 */
public final class TableTestData {

	private TableTestData() {
	}

	public static String uniqueName(String prefix) {
		return WorkerTestSupport.uniqueName(prefix);
	}

	/** Adds a three-column frequency motif under each of the given names. */
	public static void importMotifs(String... names) {
		List<SequenceMotif> motifs = new ArrayList<SequenceMotif>();
		for (String name : names) {
			motifs.add(new SequenceMotif(name, new double[][] {{0.7, 0.1, 0.1, 0.1}, {0.1, 0.1, 0.1, 0.7}, {0.1, 0.7, 0.1, 0.1}}, null));
		}
		assertTrue(WorkerTestSupport.run(new ImportMotifsToDB(null, motifs, Collections.<AffinityMotif>emptyList())));
	}

	/** Imports a new sequence set holding a location set with one data set, and returns that data set. */
	public static DataSet importDataSet(File dir) throws Exception {
		SequenceSet ss = WorkerTestSupport.importSequenceSet(dir, ">chr1\n" + WorkerTestSupport.randomDna(5, 1000) + "\n");
		String typeName = uniqueName("DT");
		DatabaseUpdater.getInstance().dataType_ADD(new DataType(-1, typeName, "", ValueType.Decimal, 0, 10));
		DataType type = AnnoIndex.getInstance().dataType_GET_BY_NAME(typeName);
		File file = WorkerTestSupport.write(new File(dir, uniqueName("data").replace(' ', '_') + ".txt"), "SEQ_NAME\tSTART\tEND\tSIGNAL\n"
				+ "chr1\t10\t60\t2.5\n"
				+ "chr1\t300\t400\t7.5\n");
		LocationSet template = new LocationSet(uniqueName("LS"), "", LocationType.ArrayProbe, null, ss);
		String dsName = uniqueName("DS");
		Map<DataSet, String> dataSet2header = new HashMap<DataSet, String>();
		dataSet2header.put(new DataSet(null, template, type, dsName, ""), "SIGNAL");
		assertTrue(WorkerTestSupport.run(new ImportLocationSetAndDataSetToDB(null, dataSet2header, template, file, ImportFileType.Normal, null)));
		return AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(dsName, null, true);
	}

	/**
	 * Imports a new sequence set with a gene set of three genes (feature names ORF1..ORF3, gene
	 * names GENA, GENB, OTHER) and returns the gene set.
	 */
	public static LocationSet importGeneSet(File dir) throws Exception {
		SequenceSet ss = WorkerTestSupport.importSequenceSet(dir, ">chr1\n" + WorkerTestSupport.randomDna(6, 2000) + "\n");
		StringBuilder sb = new StringBuilder("##gff-version 3\n");
		for (String line : Arrays.asList(
				"chr1 src gene 101 400 . + . ID=g1;Name=ORF1;gene=GENA",
				"chr1 src mRNA 101 400 . + . ID=t1;Parent=g1",
				"chr1 src gene 601 900 . - . ID=g2;Name=ORF2;gene=GENB",
				"chr1 src mRNA 601 900 . - . ID=t2;Parent=g2",
				"chr1 src gene 1201 1500 . + . ID=g3;Name=ORF3;gene=OTHER",
				"chr1 src mRNA 1201 1500 . + . ID=t3;Parent=g3")) {
			sb.append(line.replace(' ', '\t')).append("\n");
		}
		File file = WorkerTestSupport.write(new File(dir, uniqueName("genes").replace(' ', '_') + ".gff"), sb.toString());
		String name = uniqueName("Genes");
		assertTrue(WorkerTestSupport.run(new ImportGffGeneAnnoToDB(null, Arrays.asList("MRNA"), false, false, 10,
				new LocationSet(name, "", LocationType.Gene, null, ss), file, null)));
		return AnnoIndex.getInstance().locationSet_GET_BY_NAME(name);
	}

	/** Imports the tab-delimited text (SEQ_NAME, START, END and maybe STRAND) as a new location set of the given type. */
	public static LocationSet importLocationSet(File dir, SequenceSet ss, LocationType type, String text) throws Exception {
		String name = uniqueName("LS");
		File file = WorkerTestSupport.write(new File(dir, name.replace(' ', '_') + ".txt"), text);
		assertTrue(WorkerTestSupport.run(new ImportLocationSetToDB(null, new LocationSet(name, "", type, null, ss), file, ImportFileType.Normal, false, null)));
		return AnnoIndex.getInstance().locationSet_GET_BY_NAME(name);
	}

	/** Imports the WIG text (a track line first) as a new tiled set of a new decimal data type, at the lowest compression. */
	public static TiledSet importTiledSet(File dir, SequenceSet ss, String wig) throws Exception {
		String typeName = uniqueName("DT");
		DatabaseUpdater.getInstance().dataType_ADD(new DataType(-1, typeName, "", ValueType.Decimal, 0, 10));
		TiledSetConfiguration config = new TiledSetConfiguration(TiledCompression.TRIPLE_BYTE, ss, AnnoIndex.getInstance().dataType_GET_BY_NAME(typeName));
		String name = uniqueName("TS");
		config.setName(name);
		config.setWigFile(WorkerTestSupport.write(new File(dir, name.replace(' ', '_') + ".wig"), wig));
		assertTrue(WorkerTestSupport.run(new ImportTiledSetToDB(null, config)));
		return AnnoIndex.getInstance().tiledSet_GET_FOR_DATASET(AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(name, null, true));
	}

	/** Imports the FASTA text as a new sequence set and returns it. */
	public static SequenceSet importSequenceSet(File dir, String fasta) throws Exception {
		return WorkerTestSupport.importSequenceSet(dir, fasta);
	}

	/**
	 * Imports an ontology of three terms, biological_process (GO:0008150), its is_a child
	 * cellular process (GO:0009987) and molecular_function (GO:0003674), then annotates genes of
	 * the gene set with evidence IDA, given as pairs of gene name and GO id.
	 */
	public static void importGeneOntology(File dir, LocationSet geneSet, String... geneAndGoIds) throws Exception {
		String obo = "format-version: 1.2\n\n"
				+ "[Term]\nid: GO:0008150\nname: biological_process\nnamespace: biological_process\n\n"
				+ "[Term]\nid: GO:0009987\nname: cellular process\nnamespace: biological_process\nis_a: GO:0008150\n\n"
				+ "[Term]\nid: GO:0003674\nname: molecular_function\nnamespace: molecular_function\n";
		String name = uniqueName("GO").replace(' ', '_');
		assertTrue(WorkerTestSupport.run(new ImportOntology(null, WorkerTestSupport.write(new File(dir, name + ".obo"), obo), null)));
		StringBuilder gaf = new StringBuilder("!gaf-version: 1.0\n");
		for (int i = 0; i < geneAndGoIds.length; i += 2) {
			String gene = geneAndGoIds[i];
			gaf.append("TST\tID" + gene + "\t" + gene + "\t\t" + geneAndGoIds[i + 1] + "\tPMID:1\tIDA\tx\tP\t" + gene + "\t" + gene
					+ "\tgene\ttaxon:1\t20100101\tTST\n");
		}
		assertTrue(WorkerTestSupport.run(new ImportOntologyForGenes(null, geneSet, WorkerTestSupport.write(new File(dir, name + ".gaf"), gaf.toString()))));
	}

	/**
	 * Returns a motif made from the bases start..end of the sequence (plus strand), which scores
	 * its maximum possible score on an exact copy of them.
	 */
	public static SequenceMotif motifOfBases(Sequence seq, int start, int end) {
		return sharpMotif("bases " + start + "-" + end, new Location(start, end, true, seq).attemptToFetchSequence(SequenceDirection.plusStrand));
	}

	/** Runs the worker as its menu does, minus the modal progress display, and returns whether it succeeded. */
	public static boolean run(DatabaseTask task) {
		return WorkerTestSupport.run(task);
	}

	/** Random bases, the same for the same seed. */
	public static String randomDna(long seed, int length) {
		return WorkerTestSupport.randomDna(seed, length);
	}

	/** A sharp frequency motif: 0.91 for the consensus base of each column, 0.03 for the others. */
	public static SequenceMotif sharpMotif(String name, String consensus) {
		double[][] fm = new double[consensus.length()][];
		for (int i = 0; i < fm.length; i++) {
			fm[i] = new double[] {0.03, 0.03, 0.03, 0.03};
			fm[i]["ACGT".indexOf(consensus.charAt(i))] = 0.91;
		}
		return new SequenceMotif(name, fm, null);
	}

	/**
	 * Imports a new sequence set whose chr1 (600 random bases) holds CATGGTAC at 101..108 and its
	 * reverse complement GTACCATG at 401..408, and returns it.
	 */
	public static SequenceSet importTwoSiteSequenceSet(File dir) throws Exception {
		StringBuilder chr1 = new StringBuilder(randomDna(21, 600));
		chr1.replace(100, 108, "CATGGTAC").replace(400, 408, "GTACCATG");
		return importSequenceSet(dir, ">chr1\n" + chr1 + "\n");
	}
}
