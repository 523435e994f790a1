package gui.manager.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.indices.AnnoIndex;

import belbefen.ProgressDialog;

import gui.manager.summaries.LocationSetSummaryWindow;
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

	private static DataSet dataSet;
	private JFrame frame;

	@BeforeClass
	public static void importSets() throws Exception {
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		TestDatabase.init();
		dataSet = TableTestData.importDataSet(dir.getRoot());
	}

	@After
	public void close() {
		if (frame != null) {
			frame.dispose();
		}
	}

	/** The manager's table over every location set, shown with the row of one selected. */
	private LocationSetTable tableSelecting(LocationSet set, JButton delete, JButton edit) {
		Collection<LocationSet> all = AnnoIndex.getInstance().locationSet_GET_ALL();
		LocationSetTable table = new LocationSetTable(all.toArray(new LocationSet[all.size()]), delete, edit);
		frame = new JFrame();
		frame.add(new JScrollPane(table));
		frame.setSize(900, 400);
		frame.setVisible(true);
		int row = rowOf(table, set.getName());
		table.setRowSelectionInterval(row, row);
		return table;
	}

	private static int rowOf(LocationSetTable table, String name) {
		for (int row = 0; row < table.getRowCount(); row++) {
			if (name.equals(table.getValueAt(row, 1))) {
				return row;
			}
		}
		return -1;
	}

	@Test
	public void renameThroughTheEditWindowIsStoredAndShown() throws Exception {
		LocationSet set = dataSet.getLocationSet();
		String oldName = set.getName();
		String newName = TableTestData.uniqueName("Renamed");
		JButton edit = new JButton();
		LocationSetTable table = tableSelecting(set, new JButton(), edit);
		click(edit, newName);

		assertSame(set, AnnoIndex.getInstance().locationSet_GET_BY_NAME(newName));
		assertNull(AnnoIndex.getInstance().locationSet_GET_BY_NAME(oldName));
		assertTrue(rowOf(table, newName) >= 0);
		JavaDBHelper helper = DatabaseUpdater.getInstance().getHelperIfJavaDB();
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
		DataSet ds = TableTestData.importDataSet(dir.getRoot());
		LocationSet set = ds.getLocationSet();
		JButton delete = new JButton();
		LocationSetTable table = tableSelecting(set, delete, new JButton());
		int rows = table.getRowCount();
		click(delete, null);

		assertEquals(rows - 1, table.getRowCount());
		assertEquals(-1, rowOf(table, set.getName()));
		assertFalse(AnnoIndex.getInstance().locationSet_GET_ALL().contains(set));
		assertTrue(AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET(set, true).isEmpty());
		JavaDBHelper helper = DatabaseUpdater.getInstance().getHelperIfJavaDB();
		assertFalse(helper.containsTable("LOCATION_TABLE" + set.getUNIQUE_ID()));
		assertFalse(helper.containsTable("DATA_DECIMAL_TABLE" + ds.getUNIQUE_ID()));
	}

	/**
	 * Clicks the button on the event thread and answers each window it opens until the click
	 * returns: the edit window gets the new name, the question is answered Delete, and the
	 * finished progress window is closed.
	 */
	private static void click(JButton button, String newName) throws Exception {
		FutureTask<Void> click = new FutureTask<Void>(button::doClick, null);
		SwingUtilities.invokeLater(click);
		long deadline = System.currentTimeMillis() + 60000;
		while (!click.isDone()) {
			assertTrue("the manager is still waiting", System.currentTimeMillis() < deadline);
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						answer(((JDialog) w).getContentPane().getComponent(0), newName);
					}
				}
			});
			Thread.sleep(50);
		}
		click.get();
	}

	private static void answer(Component content, String newName) {
		if (content instanceof LocationSetSummaryWindow) {
			first(first((Container) content, TextEditorPanel.class), JTextArea.class).setText(newName);
			((LocationSetSummaryWindow) content).submitButton.doClick();
		} else if (content instanceof JOptionPane) {
			((JOptionPane) content).setValue("Delete");
		} else if (content instanceof ProgressDialog) {
			for (Component child : ((Container) content).getComponents()) {
				if (child instanceof JButton && ((JButton) child).getIcon() == StaticSettings.ICON_YES) {
					((JButton) child).doClick();
				}
			}
		}
	}

	private static <T> T first(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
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
