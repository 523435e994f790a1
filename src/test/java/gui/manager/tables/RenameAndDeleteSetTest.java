/*
 * Drives the manager's set tables through their edit and delete buttons and through the Enter key,
 * much as a user would. The action runs on the event thread, and the test thread polls the open
 * dialogs and answers them. In an edit window it types the new name and submits; in a question it
 * picks Delete; in a finished progress window it clicks the yes icon. The assertions then check
 * the index, the table rows and the JavaDB tables. Before importing the shared data set, the setup
 * first starts the test database. Each test shows its table in the frame field, and that frame is
 * disposed after each test.
 */
package gui.manager.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;

import belbefen.ProgressDialog;

import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.workers.TableTestData;

import io.database.DatabaseUpdater;
import io.database.initialize.JavaDBHelper;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import settings.StaticSettings;

import testutil.TestDatabase;

/**
 * The Manager's Location Set table renames a set through its edit window and deletes it, with its
 * Data Set, through the delete button: each window that opens is answered as a person would.
 */
public class RenameAndDeleteSetTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Imported once for the whole class and shared by the rename tests. The delete test imports
	 * its own data set so that this one stays in place.
	 */
	private static DataSet dataSet;
	/**
	 * The window shown by the current test. showSelecting disposes the previous one before it
	 * replaces it.
	 */
	private JFrame frame;

	@BeforeClass
	public static void importSets() throws Exception {
		// In a class setup this assumption skips every test of the class when there is no display.
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		// The database must be started before anything is imported into it.
		TestDatabase.init();
		dataSet = TableTestData.importDataSet(dir.getRoot());
	}

	@After
	public void close() {
		// The field is null when the test never showed a table.
		if (frame != null) {
			frame.dispose();
		}
	}

	/** The manager's table over every location set, shown with the row of one selected. */
	private LocationSetTable tableSelecting(LocationSet set, JButton delete, JButton edit) {
		Collection<LocationSet> all = AnnoIndex.getInstance().locationSet_GET_ALL();
		// The table gets the two given buttons, so clicking them later acts on whichever row is
		// selected.
		LocationSetTable table = new LocationSetTable(all.toArray(new LocationSet[all.size()]), delete, edit);
		frame = new JFrame();
		frame.add(new JScrollPane(table));
		frame.setSize(900, 400);
		frame.setVisible(true);
		int row = rowOf(table, set.getName());
		// The row is selected before any click, because the buttons act on the selection.
		table.setRowSelectionInterval(row, row);
		return table;
	}

	private static int rowOf(LocationSetTable table, String name) {
		for (int row = 0; row < table.getRowCount(); row++) {
			// Calling equals on the name tolerates a null cell value. Column 1 holds the set's
			// name.
			if (name.equals(table.getValueAt(row, 1))) {
				return row;
			}
		}
		// A result of -1 means that no row shows the name, which the delete test expects after
		// deleting.
		return -1;
	}

	@Test
	public void renameThroughTheEditWindowIsStoredAndShown() throws Exception {
		LocationSet set = dataSet.getLocationSet();
		String oldName = set.getName();
		// A unique name cannot clash with a set made by any other test.
		String newName = TableTestData.uniqueName("Renamed");
		JButton edit = new JButton();
		LocationSetTable table = tableSelecting(set, new JButton(), edit);
		click(edit, newName);

		// assertSame shows that the index renamed the existing object instead of storing a new one
		// under the new name.
		assertSame(set, AnnoIndex.getInstance().locationSet_GET_BY_NAME(newName));
		assertNull(AnnoIndex.getInstance().locationSet_GET_BY_NAME(oldName));
		assertTrue(rowOf(table, newName) >= 0);
		JavaDBHelper helper = DatabaseUpdater.getInstance().getHelperIfJavaDB();
		// Reads the name from the database row by the set's id, so the test checks what was stored
		// and not just the cached object.
		PreparedStatement stmt = helper.getConnection().prepareStatement("SELECT LOCATIONSET_NAME FROM "
				+ helper.getSchemaName() + ".LOCATIONSET_TABLE WHERE LOCATIONSET_ID=?");
		stmt.setInt(1, set.getUNIQUE_ID());
		ResultSet stored = stmt.executeQuery();
		assertTrue(stored.next());
		assertEquals(newName, stored.getString(1));
		stmt.close();
	}

	@Test
	public void deleteRemovesTheSetItsDataSetAndTheirTables() throws Exception {
		// A data set of its own, so deleting it leaves the shared dataSet for the other tests.
		DataSet ds = TableTestData.importDataSet(dir.getRoot());
		LocationSet set = ds.getLocationSet();
		JButton delete = new JButton();
		LocationSetTable table = tableSelecting(set, delete, new JButton());
		int rows = table.getRowCount();
		// The delete button opens no edit window, so no name is needed. act answers the question
		// with Delete and closes the progress window.
		click(delete, null);

		// Exactly one row fewer, and no row keeps the deleted set's name.
		assertEquals(rows - 1, table.getRowCount());
		assertEquals(-1, rowOf(table, set.getName()));
		assertFalse(AnnoIndex.getInstance().locationSet_GET_ALL().contains(set));
		assertTrue(AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET(set, true).isEmpty());
		JavaDBHelper helper = DatabaseUpdater.getInstance().getHelperIfJavaDB();
		// The set's location table and the data set's value table are named with their ids, and
		// both must be dropped.
		assertFalse(helper.containsTable("LOCATION_TABLE" + set.getUNIQUE_ID()));
		assertFalse(helper.containsTable("DATA_DECIMAL_TABLE" + ds.getUNIQUE_ID()));
	}

	/** Shows the table with its rows first to last selected. */
	private void showSelecting(JTable table, int first, int last) {
		// Disposes any earlier frame so that only one test window is open at a time.
		close();
		frame = new JFrame();
		frame.add(new JScrollPane(table));
		frame.setSize(900, 400);
		frame.setVisible(true);
		table.setRowSelectionInterval(first, last);
	}

	private static ProjectAnno addProject(SequenceSet ss) throws Exception {
		String name = TableTestData.uniqueName("PJ");
		// The project is added under a unique name and then fetched back, so the test works with
		// the object the index holds.
		DatabaseUpdater.getInstance().projectAnno_ADD(new ProjectAnno(name, "", ss));
		return AnnoIndex.getInstance().projectAnno_GET_BY_NAME(name);
	}

	@Test
	public void renameToTheNameOfAnotherOfTheSameKindIsRefused() throws Exception {
		DataType type = dataSet.getDataType();
		String typeName = type.getName();
		String takenType = TableTestData.uniqueName("DT");
		// A second data type whose name the first one then tries to take.
		DatabaseUpdater.getInstance().dataType_ADD(new DataType(-1, takenType, "", ValueType.Decimal, 0, 10));
		JButton edit = new JButton();
		showSelecting(new DataTypeTable(new DataType[] {type}, new JButton(), edit), 0, 0);
		click(edit, takenType);
		// The refused rename leaves the name as it was.
		assertEquals(typeName, type.getName());

		SequenceSet ss = dataSet.getSequenceSet();
		ProjectAnno project = addProject(ss);
		String projectName = project.getName();
		edit = new JButton();
		showSelecting(new ProjectTable(new ProjectAnno[] {project}, new JButton(), edit), 0, 0);
		// A fresh project under the same sequence set supplies a name that is already taken.
		click(edit, addProject(ss).getName());
		assertEquals(projectName, project.getName());

		SequenceSet other = TableTestData.importSequenceSet(dir.getRoot(), ">chr1\n" + TableTestData.randomDna(7, 500) + "\n");
		String otherName = other.getName();
		edit = new JButton();
		showSelecting(new SequenceSetTable(new SequenceSet[] {other}, new JButton(), edit), 0, 0);
		// Renaming to another sequence set's name is refused.
		click(edit, ss.getName());
		assertEquals(otherName, other.getName());
		// A location set's name is no sequence set's, so it is free.
		String lsName = dataSet.getLocationSet().getName();
		// The same table and button are reused: the location set's name is accepted, so names are
		// checked only among sets of the same kind.
		click(edit, lsName);
		assertEquals(lsName, other.getName());
	}

	/**
	 * Enter on sets of two sequence sets opens no project window, so the second set does not get
	 * the first one's project.
	 */
	@Test
	public void enterOnSetsOfTwoSequenceSetsLeavesTheirProjects() throws Exception {
		DataSet first = TableTestData.importDataSet(dir.getRoot());
		DataSet second = TableTestData.importDataSet(dir.getRoot());
		// Only the first data set, its location set and its tiled set get the project; the second
		// ones have none.
		ProjectAnno project = addProject(first.getSequenceSet());
		first.setProject(project);
		DatabaseUpdater.getInstance().dataSet_UPDATE(first);
		first.getLocationSet().setProject(project);
		DatabaseUpdater.getInstance().locationSet_UPDATE_NAME_DESC_PROJ_LOCTYPE(first.getLocationSet());
		String wig = "track type=wiggle_0\nvariableStep chrom=chr1\n10 4\n11 6\n";
		TiledSet firstTiled = TableTestData.importTiledSet(dir.getRoot(), first.getSequenceSet(), wig);
		TiledSet secondTiled = TableTestData.importTiledSet(dir.getRoot(), second.getSequenceSet(), wig);
		firstTiled.setProject(project);
		DatabaseUpdater.getInstance().tiledSet_UPDATE(firstTiled);

		// Each table has both rows selected, and the second set must not end up with the first
		// set's project.
		pressEnter(new DataSetTable(new DataSet[] {first, second}, new JButton(), new JButton()));
		assertNotSame(project, second.getProjectAnno());
		pressEnter(new LocationSetTable(new LocationSet[] {first.getLocationSet(), second.getLocationSet()}, new JButton(), new JButton()));
		assertNotSame(project, second.getLocationSet().getProjectAnno());
		pressEnter(new TiledSetTable(new TiledSet[] {firstTiled, secondTiled}, new JButton(), new JButton()));
		assertNotSame(project, secondTiled.getProjectAnno());
	}

	/** Selects both rows and presses Enter, submitting any window that opens. */
	private void pressEnter(JTable table) throws Exception {
		showSelecting(table, 0, 1);
		// The table's "enter" action is run directly with a null event. No name is passed, because
		// no edit window is expected.
		act(() -> table.getActionMap().get("enter").actionPerformed(null), null);
	}

	private static void click(JButton button, String newName) throws Exception {
		act(button::doClick, newName);
	}

	/**
	 * Runs the action on the event thread and answers each window it opens until the action
	 * returns: an edit window gets the new name and is submitted, the question is answered Delete,
	 * and the finished progress window is closed.
	 */
	private static void act(Runnable action, String newName) throws Exception {
		// The FutureTask lets the test thread see when the action ends and any exception it threw.
		FutureTask<Void> click = new FutureTask<Void>(action, null);
		// invokeLater, and not invokeAndWait, because the action may block in a modal dialog that
		// this thread still has to answer.
		SwingUtilities.invokeLater(click);
		long deadline = System.currentTimeMillis() + 60000;
		while (!click.isDone()) {
			// Fails when the action has not ended within 60 seconds.
			assertTrue("the manager is still waiting", System.currentTimeMillis() < deadline);
			// A modal dialog keeps pumping events, so this scan runs on the event thread even
			// while the action waits inside the dialog.
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						// The first component of the dialog's content pane decides how the dialog
						// is answered.
						answer(((JDialog) w).getContentPane().getComponent(0), newName);
					}
				}
			});
			Thread.sleep(50);
		}
		// get rethrows any exception the action threw, wrapped in an ExecutionException, so the
		// test fails with it.
		click.get();
	}

	private static void answer(Component content, String newName) {
		// In an edit window the name text goes into the first text area of its first
		// TextEditorPanel. When there is no such panel, the window is just submitted.
		if (content instanceof MenuPanel) {
			TextEditorPanel nameDesc = first((Container) content, TextEditorPanel.class);
			if (nameDesc != null) {
				first(nameDesc, JTextArea.class).setText(newName);
			}
			((MenuPanel) content).submitButton.doClick();
		} else if (content instanceof JOptionPane) {
			((JOptionPane) content).setValue("Delete");
		} else if (content instanceof ProgressDialog) {
			// Only the button showing the yes icon is clicked, matched by identity with the shared
			// icon.
			for (Component child : ((Container) content).getComponents()) {
				if (child instanceof JButton && ((JButton) child).getIcon() == StaticSettings.ICON_YES) {
					((JButton) child).doClick();
				}
			}
		}
	}

	/**
	 * A depth-first search that returns the first match in component order, or null when nothing
	 * matches.
	 */
	private static <T> T first(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			// Searches a child's contents before moving on to its later siblings.
			if (child instanceof Container) {
				T found = first((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
