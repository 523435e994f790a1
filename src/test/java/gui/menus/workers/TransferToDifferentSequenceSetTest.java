/*
 * Checks that TransferToDifferentSequenceSet carries a location set, its annotations and its data
 * sets from one imported sequence set to another by matching sequence, and logs each location it
 * cannot place to its static transferLog file. Each test imports seeded random DNA as source and
 * target sequence sets through WorkerTestSupport and builds a map from the source location set to
 * the data sets to carry. It then runs the worker on the calling thread and reads back the sets
 * named with " [Map]" that it created. The second test requires transferLog to be absent, so the
 * tests that produce the file delete it at the end.
 */
package gui.menus.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utilities.sequence.SequenceUtilities;

public class TransferToDifferentSequenceSetTest {
	/**
	 * One folder for the whole class, holding the FASTA and table files written for the imports.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void transfersLocationsAnnotationsAndDataAndLogsTheUnmapped() throws Exception {
		// A fixed seed gives the same 2000 bases on every run, and their 8-mers are very likely
		// unique, so each piece of chr1 matches at most one place in the target.
		String source = WorkerTestSupport.randomDna(4, 2000);
		SequenceSet sourceSs = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chr1\n" + source + "\n");
		// The target holds the first half of chr1 reverse-complemented, 300 bases in.
		SequenceSet targetSs = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chrT\n" + WorkerTestSupport.randomDna(5, 300)
				+ SequenceUtilities.reverseComplement(source.substring(0, 1000)) + WorkerTestSupport.randomDna(6, 300) + "\n");

		String typeName = WorkerTestSupport.uniqueName("DT");
		// The stored type is read back from the index by name rather than taken from the object
		// passed in, and the data sets below refer to it.
		DatabaseUpdater.getInstance().dataType_ADD(new DataType(-1, typeName, "", ValueType.Decimal, 0, 10));
		DataType type = AnnoIndex.getInstance().dataType_GET_BY_NAME(typeName);
		String lsName = WorkerTestSupport.uniqueName("LS");
		// The import takes its name, location type and sequence set from this template.
		LocationSet template = new LocationSet(lsName, "", LocationType.BindingRegion, null, sourceSs);
		Map<DataSet, String> dataSet2header = new HashMap<DataSet, String>();
		String dsName = WorkerTestSupport.uniqueName("DS");
		// Maps each data set to the table column that holds its values.
		dataSet2header.put(new DataSet(null, template, type, dsName, ""), "SIGNAL");
		// This Data Set has no value on the Location that maps, so it is not transferred.
		String unmappedDsName = WorkerTestSupport.uniqueName("DS");
		dataSet2header.put(new DataSet(null, template, type, unmappedDsName, ""), "ONLY_LOST");
		// The first row carries only a SIGNAL value. The second row lies in the half of chr1 that
		// is absent from the target.
		File file = WorkerTestSupport.write(dir.newFile(), "SEQ_NAME\tSTART\tEND\tSTRAND\tANNO_TAG\tANNO_DESC\tSIGNAL\tONLY_LOST\n"
				+ "chr1\t201\t300\t+\tkept\tmapped\t1.5\t\n"
				+ "chr1\t1501\t1600\t+\tlost\tnot in target\t2.5\t3.5\n");
		assertTrue(WorkerTestSupport.run(new ImportLocationSetAndDataSetToDB(null, dataSet2header, template, file, ImportFileType.Normal, null)));
		// The imported set is stored under the template's name.
		LocationSet sourceLs = AnnoIndex.getInstance().locationSet_GET_BY_NAME(lsName);
		Map<LocationSet, List<DataSet>> sourceLs2Ds = new HashMap<LocationSet, List<DataSet>>();
		sourceLs2Ds.put(sourceLs, Arrays.asList(AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(dsName, null, true),
				AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(unmappedDsName, null, true)));

		assertTrue(WorkerTestSupport.run(new TransferToDifferentSequenceSet(null, sourceSs, targetSs, null, null, -1, true, sourceLs2Ds)));

		// The worker names the new set after the source set with " [Map]" added.
		LocationSet targetLs = AnnoIndex.getInstance().locationSet_GET_BY_NAME(lsName + " [Map]");
		assertEquals(targetSs, targetLs.getSequenceSet());
		List<Location> locs = DatabaseFetcher.getInstance().locations_GET(targetLs);
		assertEquals(1, locs.size());
		Location loc = locs.get(0);
		// A source position p within the first 1000 bases lands at 300 + 1001 - p in the target.
		// So chr1 201 maps to 1100 and chr1 300 maps to 1001, on the minus strand.
		assertEquals(1001, loc.getMin());
		assertEquals(1100, loc.getMax());
		assertFalse(loc.isPlusStrand());
		// The tag and description from the ANNO_TAG and ANNO_DESC columns follow the location.
		assertArrayEquals(new String[] {"kept", "mapped"}, DatabaseFetcher.getInstance().locationAnno_GET(targetLs, loc));
		DataSet targetDs = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(dsName + " [Map]", null, true);
		// The mapped location keeps its SIGNAL value of 1.5.
		assertArrayEquals(new double[] {1.5}, DatabaseFetcher.getInstance().data_GET_DECIMAL(targetDs, locs), 1e-9);
		assertFalse(AnnoIndex.getInstance().dataSet_CHECK_IF_NAME_IS_TAKEN(unmappedDsName + " [Map]"));
		List<String> log = Files.readAllLines(TransferToDifferentSequenceSet.transferLog.toPath());
		assertEquals(2, log.size());
		// The lost row is reported with its source coordinates and strand, followed by the reason
		// "No Match".
		assertEquals(lsName + "\tchr1\t1501\t1600\t+\tNo Match", log.get(1));
		TransferToDifferentSequenceSet.transferLog.delete();
	}

	@Test
	public void exactTransferFindsASeedThatIsTheTargetsLastEightMer() throws Exception {
		String source = WorkerTestSupport.randomDna(11, 600);
		SequenceSet sourceSs = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chrIV\n" + source + "\n");
		// The target is the whole source reverse-complemented, so source position p maps to 601 -
		// p.
		SequenceSet targetSs = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">vIV\n" + SequenceUtilities.reverseComplement(source) + "\n");
		// The reverse complement of the seed of chrIV 1-20, chrIV 1-8, is vIV 593-600.
		LocationSet sourceLs = TableTestData.importLocationSet(dir.getRoot(), sourceSs, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\tSTRAND\nchrIV\t1\t20\t+\nchrIV\t301\t320\t+\n");
		Map<LocationSet, List<DataSet>> sourceLs2Ds = new HashMap<LocationSet, List<DataSet>>();
		// An empty list carries only the locations, with no data sets.
		sourceLs2Ds.put(sourceLs, Collections.<DataSet>emptyList());

		assertTrue(WorkerTestSupport.run(new TransferToDifferentSequenceSet(null, sourceSs, targetSs, null, null, -1, true, sourceLs2Ds)));

		List<Location> locs = DatabaseFetcher.getInstance().locations_GET(AnnoIndex.getInstance().locationSet_GET_BY_NAME(sourceLs.getName() + " [Map]"));
		// Sorted so that the check does not depend on the order in which the locations are
		// fetched.
		Collections.sort(locs);
		assertEquals(2, locs.size());
		// By 601 - p, chrIV 301-320 maps to 281-300 and chrIV 1-20 maps to 581-600.
		assertEquals(Arrays.asList(281, 300, 581, 600), Arrays.asList(locs.get(0).getMin(), locs.get(0).getMax(), locs.get(1).getMin(), locs.get(1).getMax()));
		// Both locations were placed, so no log file is written.
		assertFalse(TransferToDifferentSequenceSet.transferLog.exists());
	}

	@Test
	public void scannedLocationsAfterOneWithManyHitsStillReportEveryMatch() throws Exception {
		// Neither piece has eight plain bases in a row, so both are found by scanning the target.
		String many = "ACGTNCAGTNGGCANTTACN";
		String twice = "TTGCNAGGTNCCATNGATCN";
		StringBuilder target = new StringBuilder();
		// Each copy of "many" follows 40 different random bases, so the target holds "many" 12
		// times.
		for (int i = 0; i < 12; i++) target.append(WorkerTestSupport.randomDna(30 + i, 40)).append(many);
		String tail = WorkerTestSupport.randomDna(14, 100);
		// "twice" appears exactly two times in the target, and the target ends with tail's bases
		// 10 to 59.
		target.append(WorkerTestSupport.randomDna(50, 40)).append(twice).append(WorkerTestSupport.randomDna(51, 40)).append(twice)
				.append(tail.substring(10, 60));
		// In chrS, "many" spans 101-120, "twice" spans 221-240 and tail starts at 241, so chrS
		// 251-300 is tail's bases 10 to 59 and occurs once in the target.
		SequenceSet sourceSs = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chrS\n" + WorkerTestSupport.randomDna(12, 100) + many
				+ WorkerTestSupport.randomDna(13, 100) + twice + tail + "\n");
		SequenceSet targetSs = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chrT\n" + target + "\n");
		LocationSet sourceLs = TableTestData.importLocationSet(dir.getRoot(), sourceSs, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\tSTRAND\nchrS\t101\t120\t+\nchrS\t221\t240\t+\nchrS\t251\t300\t+\n");
		Map<LocationSet, List<DataSet>> sourceLs2Ds = new HashMap<LocationSet, List<DataSet>>();
		sourceLs2Ds.put(sourceLs, Collections.<DataSet>emptyList());

		assertTrue(WorkerTestSupport.run(new TransferToDifferentSequenceSet(null, sourceSs, targetSs, null, null, -1, true, sourceLs2Ds)));

		List<String> log = Files.readAllLines(TransferToDifferentSequenceSet.transferLog.toPath());
		// The 12 hits are reported as "10+", and the count for "twice" is still the exact 2 even
		// though it is scanned after the piece with many hits. The unique third location maps and
		// is not logged.
		assertEquals(Arrays.asList(sourceLs.getName() + "\tchrS\t101\t120\t+\tNot unique (10+ matches)",
				sourceLs.getName() + "\tchrS\t221\t240\t+\tNot unique (2 matches)"), log.subList(1, log.size()));
		TransferToDifferentSequenceSet.transferLog.delete();
	}
}
