/*
 * Checks the motif manager table against two motifs imported into the shared test database. The
 * table must list every database motif with the expected values and logo. A click on one logo must
 * reverse only that row, and a reversed copy passed to the model must take over its motif's row.
 * Each test builds a new table in a visible frame, which is disposed after the test.
 */
package gui.manager.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import annotations.indices.MotifIndex;
import annotations.motifs.ScorableSeq;

import gui.menus.components.motif.AbstractMotifLogoLabel;
import gui.menus.workers.TableTestData;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import testutil.TestDatabase;

public class MotifTableTest {

	private static String nameA;
	private static String nameB;
	private JFrame frame;

	@BeforeClass
	public static void addMotifs() {
		// Checked before the database is touched, so a headless run skips the whole class.
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		TestDatabase.init();
		// Rows are found by these names, since the shared database may hold other motifs as well.
		nameA = TableTestData.uniqueName("MotA");
		nameB = TableTestData.uniqueName("MotB");
		TableTestData.importMotifs(nameA, nameB);
	}

	@After
	public void close() {
		// The frame is null when a test never reached open.
		if (frame != null) {
			frame.dispose();
		}
	}

	/** Opens the manager's motif table over every motif of the database, as ManagerMenu does. */
	private MotifTable open() {
		List<ScorableSeq> motifs = MotifIndex.getInstance().getMotifsOrderedByName();
		MotifTable table = new MotifTable(motifs.toArray(new ScorableSeq[motifs.size()]), new JButton(), new JButton());
		frame = new JFrame();
		frame.add(new JScrollPane(table));
		// Shown at a fixed size, so the table is laid out before its cells are measured and
		// clicked.
		frame.setSize(900, 400);
		frame.setVisible(true);
		return table;
	}

	private static int rowOf(MotifTable table, String name) {
		for (int row = 0; row < table.getRowCount(); row++) {
			// Column 0 holds the motif name; a missing name fails the test instead of returning
			// -1.
			if (name.equals(table.getValueAt(row, 0))) {
				return row;
			}
		}
		throw new AssertionError("No row for " + name);
	}

	@Test
	public void listsEveryDatabaseMotifWithItsLogo() {
		MotifTable table = open();
		assertEquals(MotifIndex.getInstance().getAllMotifs().size(), table.getRowCount());
		int row = rowOf(table, nameA);
		assertEquals(nameA, ((AbstractMotifLogoLabel) table.getValueAt(row, 6)).getMotif().getName());
		assertEquals("--GLOBAL--", table.getValueAt(row, 2).toString());
		assertEquals(3, table.getValueAt(row, 5));
	}

	@Test
	public void logoClickReversesOnlyThatRowAndAReversedMotifTakesOverItsRow() {
		MotifTable table = open();
		int rowA = rowOf(table, nameA);
		int rowB = rowOf(table, nameB);
		// Clicks 5 pixels inside the logo cell of A's row; dispatchEvent delivers the event to the
		// table at once, so the asserts see its effect.
		Rectangle cell = table.getCellRect(rowA, 6, true);
		table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				cell.x + 5, cell.y + 5, 1, false));
		assertTrue(((AbstractMotifLogoLabel) table.getValueAt(rowA, 6)).isReversed());
		assertFalse(((AbstractMotifLogoLabel) table.getValueAt(rowB, 6)).isReversed());

		// After the summary window reverses a motif, its reversed copy replaces it in the same row.
		MotifTableModel model = table.getCoreModel();
		// The model row is looked up in the model itself, not taken from the view's index, and the
		// last match wins.
		int modelRow = -1;
		for (int i = 0; i < model.getRowCount(); i++) {
			if (model.getMotif(i).getName().equals(nameB)) {
				modelRow = i;
			}
		}
		ScorableSeq reversed = model.getMotif(modelRow).getReverseCopy();
		// Afterwards the row count still equals the number of all motifs, so the copy replaces the
		// motif instead of adding a row.
		model.motifAnnoUpdate(reversed, true);
		assertSame(reversed, model.getMotif(modelRow));
		assertSame(reversed, ((AbstractMotifLogoLabel) model.getValueAt(modelRow, 6)).getMotif());
		assertEquals(MotifIndex.getInstance().getAllMotifs().size(), model.getRowCount());
	}
}
