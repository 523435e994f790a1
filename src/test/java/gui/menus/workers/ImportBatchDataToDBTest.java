/*
 * Checks the batch data importer end to end against the test database. It builds a Sequence Set, a
 * Location Set and a Decimal Data Type, then writes two data files and a tab-separated settings
 * table that names them. It scans that table with ScanBatchDataSettings and runs
 * ImportBatchDataToDB on the scanner. The settings must scan with no error HTML before the task is
 * built. After the run, the stored values are read back through AnnoIndex and DatabaseFetcher.
 */
package gui.menus.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;

import io.database.DatabaseFetcher;
import io.database.DatabaseUpdater;
import io.flatfiles.ScanBatchDataSettings;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportBatchDataToDBTest {
	/**
	 * Class-level folder: the settings file and both data files share one root, which is also the
	 * directory handed to the scanner, so the settings rows can name the data files by file name
	 * alone.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The second row fails on a bad value: the task fails with that reason, and the first row's
	 * Data Set stays imported.
	 */
	@Test
	public void importsRowsInOrderAndReportsTheFailingRow() throws Exception {
		// The chr1 sequence must reach past 400 so that both locations, 10..60 and 300..400, fit
		// on it.
		SequenceSet ss = WorkerTestSupport.importSequenceSet(dir.getRoot(), ">chr1\n" + WorkerTestSupport.randomDna(7, 1000) + "\n");
		String lsName = WorkerTestSupport.uniqueName("LS");
		// The Location Set must exist before scanning, since each settings row names it under
		// LOCATION SET NAME; the run is asserted so the later lookups have something to find.
		assertTrue(WorkerTestSupport.run(new ImportLocationSetToDB(null, new LocationSet(lsName, "", LocationType.BindingRegion, null, ss),
				WorkerTestSupport.write(dir.newFile(), "SEQ_NAME\tSTART\tEND\nchr1\t10\t60\nchr1\t300\t400\n"), ImportFileType.Normal, false, null)));
		String typeName = WorkerTestSupport.uniqueName("DT");
		// The Data Type is named in each settings row, so it is added before the scanner reads the
		// table.
		DatabaseUpdater.getInstance().dataType_ADD(new DataType(-1, typeName, "", ValueType.Decimal, 0, 10));
		String goodDs = WorkerTestSupport.uniqueName("DS");
		String badDs = WorkerTestSupport.uniqueName("DS");
		// good.txt has one row for each location, and its value column header is the Data Set
		// name, which is how the imported set is looked up later by goodDs.
		WorkerTestSupport.write(new File(dir.getRoot(), "good.txt"), "SEQ_NAME\tSTART\tEND\t" + goodDs + "\nchr1\t10\t60\t4.5\nchr1\t300\t400\t-1\n");
		// bad.txt's single value 'abc' is not a number; that text is what the error message is
		// checked for.
		WorkerTestSupport.write(new File(dir.getRoot(), "bad.txt"), "SEQ_NAME\tSTART\tEND\t" + badDs + "\nchr1\t10\t60\tabc\n");
		// Shared tail of both settings rows: Custom file type, the two set names, empty project
		// name and description, then the type, giving the seven columns of the header.
		String row = "\tCustom\t" + ss.getName() + "\t" + lsName + "\t\t\t" + typeName + "\n";
		// good.txt comes first, so the failure comes on the second row after the first row's
		// import is done.
		File settings = WorkerTestSupport.write(dir.newFile(), "FILE NAME\tFILE TYPE\tSEQUENCE SET NAME\tLOCATION SET NAME\tPROJECT NAME\tPROJECT DESCRIPTION\tDATA TYPE NAME\n"
				+ "good.txt" + row + "bad.txt" + row);
		ScanBatchDataSettings scanner = new ScanBatchDataSettings(settings, dir.getRoot());
		// A null error means the scan accepted both rows; the bad value only shows up at import
		// time.
		assertNull(scanner.getErrorHtml());

		ImportBatchDataToDB task = new ImportBatchDataToDB(null, scanner);
		assertFalse(WorkerTestSupport.run(task));
		assertEquals(1, task.errorMessage.size());
		assertTrue(task.errorMessage.get(0), task.errorMessage.get(0).startsWith("Batch Import Failed: ") && task.errorMessage.get(0).contains("abc"));
		LocationSet ls = AnnoIndex.getInstance().locationSet_GET_BY_NAME(lsName);
		DataSet ds = AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(goodDs, null, true);
		// Values come back in location order: 4.5 for 10..60 and -1 for 300..400, showing the
		// first row was kept despite the failed batch.
		assertArrayEquals(new double[] {4.5, -1}, DatabaseFetcher.getInstance().data_GET_DECIMAL(ds, DatabaseFetcher.getInstance().locations_GET(ls)), 1e-9);
	}
}
