/*
 * Tests ImportLocationSetToDB on tab-separated tables against one shared 2000-base chr1. The cases
 * are plain rows with strand and annotation columns, rows tied together by a GROUP column, and a
 * row on an unknown sequence. Each test writes its own file, imports it into a uniquely named
 * BindingRegion set, and reads the result back through AnnoIndex and DatabaseFetcher.
 */
package gui.menus.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.location.GroupedLocation;
import annotations.location.Location;

import io.database.DatabaseFetcher;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportLocationSetToDBTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Built once in setUp; every test places its locations on this one chr1.
	 */
	private static SequenceSet ss;

	@BeforeClass
	public static void setUp() throws Exception {
		ss = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chr1\n" + WorkerTestSupport.randomDna(1, 2000) + "\n");
	}

	@Test
	public void importsLocationsWithTheirAnnotations() throws Exception {
		File file = WorkerTestSupport.write(dir.newFile(), "SEQ_NAME\tSTART\tEND\tSTRAND\tANNO_TAG\tANNO_DESC\n"
				+ "chr1\t100\t200\t+\tsiteA\tfirst\n"
				+ "chr1\t500\t650\t-\tsiteB\tsecond\n");
		String name = WorkerTestSupport.uniqueName("LS");
		assertTrue(WorkerTestSupport.run(new ImportLocationSetToDB(null, new LocationSet(name, "", LocationType.BindingRegion, null, ss),
				file, ImportFileType.Normal, true, null)));

		LocationSet ls = AnnoIndex.getInstance().locationSet_GET_BY_NAME(name);
		List<Location> locs = DatabaseFetcher.getInstance().locations_GET(ls);
		// Two rows in, two locations out, in file order.
		assertEquals(2, locs.size());
		Location second = locs.get(1);
		assertEquals(500, second.getMin());
		assertEquals(650, second.getMax());
		// The '-' in STRAND gives a minus-strand location whose min and max are still 500 and 650.
		assertFalse(second.isPlusStrand());
		// The annotation comes back as tag then description, from the ANNO_TAG and ANNO_DESC
		// columns of the second row.
		assertArrayEquals(new String[] {"siteB", "second"}, DatabaseFetcher.getInstance().locationAnno_GET(ls, second));
	}

	@Test
	public void groupedLocationsAreReadBackByIdRange() throws Exception {
		// Both rows carry GROUP 1, so they form one group spanning 100..400.
		File file = WorkerTestSupport.write(dir.newFile(), "SEQ_NAME\tSTART\tEND\tSTRAND\tGROUP\n"
				+ "chr1\t100\t200\t+\t1\n"
				+ "chr1\t300\t400\t+\t1\n");
		String name = WorkerTestSupport.uniqueName("LS");
		assertTrue(WorkerTestSupport.run(new ImportLocationSetToDB(null, new LocationSet(name, "", LocationType.BindingRegion, null, ss),
				file, ImportFileType.Normal, false, null)));

		LocationSet ls = AnnoIndex.getInstance().locationSet_GET_BY_NAME(name);
		// Reads the two locations by item range 1 to 2; with these arguments the entries are
		// GroupedLocation objects, which the cast below relies on.
		List<Location> locs = DatabaseFetcher.getInstance().locations_GET_FROM_ITEM_RANGE(ls, 1, 2, true);
		assertEquals(2, locs.size());
		GroupedLocation second = (GroupedLocation) locs.get(1);
		assertEquals(300, second.getMin());
		// The group start is the lowest start in the group (100) and the group end is the highest
		// end (400), while this location's own min stays 300.
		assertEquals(100, second.getGroupStart());
		assertEquals(400, second.getGroupEnd());
	}

	@Test
	public void failedImportLeavesNoLocationSet() throws Exception {
		// noSuchSeq is not in the Sequence Set, so the row cannot be placed and the import fails.
		File file = WorkerTestSupport.write(dir.newFile(), "SEQ_NAME\tSTART\tEND\nnoSuchSeq\t100\t200\n");
		String name = WorkerTestSupport.uniqueName("LS");
		assertFalse(WorkerTestSupport.run(new ImportLocationSetToDB(null, new LocationSet(name, "", LocationType.BindingRegion, null, ss),
				file, ImportFileType.Normal, false, null)));
		// A null lookup after the failure shows that no partly built set is left under the name.
		assertNull(AnnoIndex.getInstance().locationSet_GET_BY_NAME(name));
	}
}
