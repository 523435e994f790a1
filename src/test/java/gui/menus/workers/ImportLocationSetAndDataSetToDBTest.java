/*
 * Runs ImportLocationSetAndDataSetToDB on one table that carries both coordinates and a SIGNAL
 * column. It then checks that the single run created the Location Set and a Decimal Data Set on
 * it. The Data Set is built against the unsaved template Location Set and mapped to its column
 * header. After the run, both sets are fetched by name and the values are read in location order.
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
import annotations.enums.LocationType;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportLocationSetAndDataSetToDBTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void importsLocationsAndTheirData() throws Exception {
		// A 1000-base chr1 holds both rows, 10..60 and 300..400.
		SequenceSet ss = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chr1\n" + WorkerTestSupport.randomDna(2, 1000) + "\n");
		String typeName = WorkerTestSupport.uniqueName("DT");
		DatabaseUpdater.getInstance().dataType_ADD(new DataType(-1, typeName, "", ValueType.Decimal, 0, 10));
		DataType type = AnnoIndex.getInstance().dataType_GET_BY_NAME(typeName);
		File file = WorkerTestSupport.write(dir.newFile(), "SEQ_NAME\tSTART\tEND\tSIGNAL\n"
				+ "chr1\t10\t60\t2.5\n"
				+ "chr1\t300\t400\t-1.25\n");
		String lsName = WorkerTestSupport.uniqueName("LS");
		String dsName = WorkerTestSupport.uniqueName("DS");
		LocationSet template = new LocationSet(lsName, "", LocationType.ArrayProbe, null, ss);
		Map<DataSet, String> dataSet2header = new HashMap<DataSet, String>();
		// The map value is the column header whose numbers fill that Data Set; the template is
		// both the Data Set's location set and the one passed to the worker.
		dataSet2header.put(new DataSet(null, template, type, dsName, ""), "SIGNAL");

		assertTrue(WorkerTestSupport.run(new ImportLocationSetAndDataSetToDB(null, dataSet2header, template, file, ImportFileType.Normal, null)));

		LocationSet ls = AnnoIndex.getInstance().locationSet_GET_BY_NAME(lsName);
		DataSet ds = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(dsName, null, true);
		List<Location> locs = DatabaseFetcher.getInstance().locations_GET(ls);
		assertEquals(2, locs.size());
		// The second location starts at 300, matching the second row of the file.
		assertEquals(300, locs.get(1).getMin());
		// Each value lines up with its row: 2.5 for 10..60 and -1.25 for 300..400.
		assertArrayEquals(new double[] {2.5, -1.25}, DatabaseFetcher.getInstance().data_GET_DECIMAL(ds, locs), 1e-9);
	}
}
