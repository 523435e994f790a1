package gui.menus.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import annotations.SequenceSet;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import gui.main.GUIController;
import gui.menus.database.storage.ArchiveData;
import gui.menus.database.storage.DatabaseUtilities;

import io.database.DatabaseUpdater;
import io.database.initialize.JavaDBHelper;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import settings.GlobalSettings;

import testutil.TestDatabase;

/**
 * The File menu's database jobs: the Database Manager's workers and Defragment Database. Switching
 * databases ends the program (it must be restarted), so that cycle runs in JVMs of its own in a
 * scratch folder and leaves the database of this JVM alone.
 */
public class DatabaseJobsTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/** The settings the jobs store include the place of the program's window, which must show. */
	@BeforeClass
	public static void openDatabase() throws Exception {
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		TestDatabase.init();
		SwingUtilities.invokeAndWait(() -> GUIController.getInstance().getFrame().setVisible(true));
	}

	@AfterClass
	public static void hideWindow() throws Exception {
		SwingUtilities.invokeAndWait(() -> GUIController.getInstance().getFrame().setVisible(false));
	}

	private static ArchiveData archiveNamed(String name) throws Exception {
		for (ArchiveData ad : DatabaseUtilities.getArchivedDatabaseProperties(false)) {
			if (ad.getName().equals(name)) {
				return ad;
			}
		}
		throw new AssertionError("No archive named " + name);
	}

	/**
	 * Stored properties over 1,024 bytes, which once froze reading and writing them: a long folder
	 * in the settings and a long database name. The archive is listed, read for its lock, exported with a lock and read back.
	 */
	@Test(timeout = 60000)
	public void archiveWithPropertiesOverOneKilobyteExportsAndReadsBack() throws Exception {
		StringBuilder path = new StringBuilder(dir.getRoot().getPath());
		for (int i = 0; i < 5; i++) {
			path.append(File.separator).append(String.valueOf((char) ('a' + i)).repeat(230));
		}
		File longFolder = new File(path.toString());
		assertTrue(longFolder.mkdirs());
		File previous = GlobalSettings.getInstance().getLastSelectedDirectory();
		File backup = new File(dir.getRoot(), "settings.cvw");
		GlobalSettings.getInstance().setLastSelectedDirectory(longFolder);
		try {
			assertTrue(WorkerTestSupport.run(new DatabaseExporter(null, backup, DatabaseUtilities.getActiveDBData(), false, false)));
		} finally {
			GlobalSettings.getInstance().setLastSelectedDirectory(previous);
		}
		String name = WorkerTestSupport.uniqueName("Long") + "n".repeat(1100);
		assertTrue(WorkerTestSupport.run(new DatabaseImporter(null, backup, name)));

		ArchiveData archive = archiveNamed(name);
		assertFalse(DatabaseUtilities.isArchiveLocked(archive.getArchiveFile()));
		File exported = new File(dir.getRoot(), "locked.cvw");
		assertTrue(WorkerTestSupport.run(new DatabaseExporter(null, exported, archive, false, true)));

		assertEquals(name, DatabaseUtilities.getArchiveData(exported, false).getName());
		Properties settings = DatabaseUtilities.getArchiveGlobalSettingsIfAvailable(exported);
		assertEquals(longFolder.getAbsolutePath(), settings.getProperty("FILEDIRECTORY"));
		assertTrue(DatabaseUtilities.isArchiveLocked(exported));
	}

	/**
	 * Defragmenting gives back the space of deleted rows: motif matrices fill a shared table,
	 * their deletion leaves its pages in place, and the defragmented table holds a fraction of
	 * them while the kept motif reads back unchanged.
	 */
	@Test
	public void defragmentShrinksTheDatabaseAndKeepsItsData() throws Exception {
		double[][] matrix = new double[3000][];
		for (int i = 0; i < matrix.length; i++) {
			matrix[i] = new double[] {0.1, 0.2, 0.3, 0.4};
		}
		String kept = WorkerTestSupport.uniqueName("Kept");
		DatabaseUpdater.getInstance().motif_ADD(new SequenceMotif(kept, new double[][] {{0.7, 0.1, 0.1, 0.1}}, null));
		List<ScorableSeq> doomed = new ArrayList<ScorableSeq>();
		for (int i = 0; i < 10; i++) {
			String name = WorkerTestSupport.uniqueName("Wide");
			DatabaseUpdater.getInstance().motif_ADD(new SequenceMotif(name, matrix, null));
			doomed.add(MotifIndex.getInstance().getMotif(name));
		}
		assertTrue(WorkerTestSupport.run(new DeleteMotifFromDB(null, doomed)));
		assertNull(MotifIndex.getInstance().getMotif(doomed.get(0).getName()));
		long before = pagesOfMatrixTable();

		assertTrue(WorkerTestSupport.run(new DatabaseDefragment(null)));
		assertTrue(before + " pages before, " + pagesOfMatrixTable() + " after", pagesOfMatrixTable() * 4 < before);
		ScorableSeq motif = MotifIndex.getInstance().getMotif(kept);
		assertArrayEquals(new double[] {0.7, 0.1, 0.1, 0.1}, motif.getMatrix()[0], 1e-9);
	}

	/** The pages, used and free, that the matrix table and its index take in the database files. */
	private static long pagesOfMatrixTable() throws Exception {
		JavaDBHelper helper = DatabaseUpdater.getInstance().getHelperIfJavaDB();
		PreparedStatement stmt = helper.getConnection().prepareStatement(
				"SELECT SUM(NUMALLOCATEDPAGES + NUMFREEPAGES) FROM TABLE (SYSCS_DIAG.SPACE_TABLE(?, ?)) T");
		stmt.setString(1, helper.getSchemaName());
		stmt.setString(2, "MOTIF_FREQMATRIX_TABLE");
		ResultSet rs = stmt.executeQuery();
		rs.next();
		long pages = rs.getLong(1);
		stmt.close();
		return pages;
	}

	/**
	 * Back up the active database, create another, switch to it, then restore the backup and
	 * switch to that: each switch ends the program, so each step is one start in its own JVM.
	 */
	@Test
	public void backupCreateSwitchAndRestore() throws Exception {
		File folder = dir.newFolder();
		assertEquals("left Auto-generated Database", startInFolder(folder, "leave"));
		assertEquals("Other: 0 sets; archived [Auto-generated Database]", startInFolder(folder, "switched"));
		assertEquals("Restored: [Kept]", startInFolder(folder, "restored"));
	}

	private static String startInFolder(File folder, String step) throws Exception {
		File log = new File(folder, step + ".log");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), DatabaseJobsTest.class.getName(), step)
				.directory(folder).redirectErrorStream(true).redirectOutput(log).start();
		if (!p.waitFor(2, TimeUnit.MINUTES)) {
			p.destroyForcibly();
		}
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(String.join("\n", lines), 0, p.exitValue());
		return lines.get(lines.size() - 1);
	}

	/**
	 * One start of the program in the working directory for backupCreateSwitchAndRestore; it
	 * prints what it finds and ends as the Database Manager ends the program after a switch.
	 */
	public static void main(String[] args) throws Exception {
		openDatabase();
		String active = DatabaseUtilities.getActiveDBData().getName();
		File backup = new File("backup.cvw");
		String result;
		if (args[0].equals("leave")) {
			DatabaseUpdater.getInstance().sequenceSet_ADD(new SequenceSet(Species.OTHER, "Kept", ""));
			check(new DatabaseExporter(null, backup, DatabaseUtilities.getActiveDBData(), false, false));
			check(new DatabaseCreateNew(null, "Other"));
			check(new DatabaseActivator(null, archiveNamed("Other"), true));
			result = "left " + active;
		} else if (args[0].equals("switched")) {
			TreeSet<String> archived = new TreeSet<String>();
			for (ArchiveData ad : DatabaseUtilities.getArchivedDatabaseProperties(false)) {
				archived.add(ad.getName());
			}
			result = active + ": " + AnnoIndex.getInstance().sequenceSets_GET_ALL().size() + " sets; archived " + archived;
			check(new DatabaseImporter(null, backup, "Restored"));
			check(new DatabaseActivator(null, archiveNamed("Restored"), true));
		} else {
			List<String> sets = new ArrayList<String>();
			for (SequenceSet ss : AnnoIndex.getInstance().sequenceSets_GET_ALL()) {
				sets.add(ss.getName());
			}
			result = active + ": " + sets;
		}
		System.out.println(result);
		System.exit(0);
	}

	private static void check(DatabaseTask task) {
		if (!WorkerTestSupport.run(task)) {
			throw new IllegalStateException(task.getClass().getSimpleName() + " failed: " + task.errorMessage);
		}
	}
}
