/*
 * Checks TableSorter, a view over a TableModel that orders rows by a list of directives (column,
 * direction) and maps each view row back to its model row. viewToModel reads that mapping through
 * getUnsortedRowNumber. The tests set the sorting by column, by a copied directive list and by
 * header clicks, and they check that the view follows model edits.
 */
package gui.table.rendererseditors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

public class TableSorterTest {

	/** The directions callers pass to setSortingStatus. */
	private static final int ASCENDING = 1;
	private static final int DESCENDING = -1;
	private static final int NOT_SORTED = 0;

	/** Column 0 holds Strings, column 1 Integers (some null), column 2 plain Objects. */
	private static DefaultTableModel model(Object[][] rows) {
		// The override gives the sorter a class for each column, which it uses to pick a
		// comparator.
		return new DefaultTableModel(rows, new Object[] { "name", "count", "other" }) {
			@Override
			public Class<?> getColumnClass(int column) {
				return column == 0 ? String.class : column == 1 ? Integer.class : Object.class;
			}
		};
	}

	/**
	 * Entry i is the model row shown at view row i.
	 */
	private static int[] viewToModel(TableSorter sorter) {
		int[] rows = new int[sorter.getRowCount()];
		for (int i = 0; i < rows.length; i++) rows[i] = sorter.getUnsortedRowNumber(i);
		return rows;
	}

	/**
	 * Rows 0 and 2 tie on count 2, row 1 has a null count, and rows 1 and 3 tie on name "a".
	 */
	private static Object[][] sample() {
		return new Object[][] {
			{ "b", 2, null },
			{ "a", null, null },
			{ "c", 2, null },
			{ "a", 1, null } };
	}

	@Test
	public void rowsSortByDirectivesInOrderWithNullsFirstAndModelOrderOnTies() {
		JTable table = new JTable();
		TableSorter sorter = new TableSorter(model(sample()), table.getTableHeader());
		table.setModel(sorter);
		// With no directive, the view shows the model order.
		assertArrayEquals(new int[] { 0, 1, 2, 3 }, viewToModel(sorter));

		sorter.setSortingStatus(1, ASCENDING);
		// Ascending by count puts the null first (row 1), then 1 (row 3), then the two 2s (rows 0
		// and 2) in model order.
		assertArrayEquals(new int[] { 1, 3, 0, 2 }, viewToModel(sorter));
		assertEquals("a", sorter.getValueAt(0, 0));

		// Column 1 decides first; the name, sorted later, breaks the tie of rows 0 and 2 (count 2).
		sorter.setSortingStatus(1, DESCENDING);
		sorter.setSortingStatus(0, DESCENDING);
		// Descending count gives rows 0 and 2, then row 3, then row 1 with its null last. Name
		// descending puts "c" (row 2) ahead of "b" (row 0).
		assertArrayEquals(new int[] { 2, 0, 3, 1 }, viewToModel(sorter));

		// A new sorter given the copied sorting shows the same order.
		TableSorter next = new TableSorter(model(sample()), table.getTableHeader());
		next.setSortingStatus(sorter.getCopyOfSortingStatus());
		assertArrayEquals(viewToModel(sorter), viewToModel(next));

		// An empty directive list restores model order.
		sorter.setSortingStatus(Arrays.<TableSorter.Directive>asList());
		assertArrayEquals(new int[] { 0, 1, 2, 3 }, viewToModel(sorter));
	}

	@Test
	public void columnComparatorIsUsedForItsClassAndOtherObjectsSortByText() {
		// StringBuilder is not Comparable, so column 2 sorts by the text x, y, z, which gives rows
		// 1, 0, 2.
		Object[][] rows = { { "bb", 1, new StringBuilder("y") }, { "a", 2, new StringBuilder("x") }, { "ccc", 3, new StringBuilder("z") } };
		TableSorter sorter = new TableSorter(model(rows), new JTable().getTableHeader());

		sorter.setSortingStatus(2, ASCENDING);
		assertArrayEquals(new int[] { 1, 0, 2 }, viewToModel(sorter));

		// Column 2 is cleared so that only column 0 decides the next order.
		sorter.setSortingStatus(2, NOT_SORTED);
		// The comparator ranks longer strings first, so "ccc", "bb", "a" gives rows 2, 0, 1. This
		// shows the comparator is chosen by the column's String class.
		sorter.setColumnComparator(String.class, new Comparator<String>() {
			public int compare(String s1, String s2) {
				return s2.length() - s1.length();
			}
		});
		sorter.setSortingStatus(0, ASCENDING);
		assertArrayEquals(new int[] { 2, 0, 1 }, viewToModel(sorter));
	}

	@Test
	public void modelChangesKeepTheViewSorted() {
		DefaultTableModel model = model(sample());
		TableSorter sorter = new TableSorter(model, new JTable().getTableHeader());
		sorter.setSortingStatus(0, ASCENDING);
		assertArrayEquals(new int[] { 1, 3, 0, 2 }, viewToModel(sorter));

		// "0" sorts before "a", so the new model row 4 appears at view row 0.
		model.addRow(new Object[] { "0", 5, null });
		assertEquals(5, sorter.getRowCount());
		assertEquals(4, sorter.getUnsortedRowNumber(0));

		// Editing through the sorter reaches the model row shown, and the order follows the edit.
		sorter.setValueAt("z", 0, 0);
		// View row 0 was model row 4. Its new value "z" is the largest, so that row moves to view
		// row 4.
		assertEquals("z", model.getValueAt(4, 0));
		assertEquals(4, sorter.getUnsortedRowNumber(4));
	}

	@Test
	public void headerClicksCycleAscendingDescendingUnsorted() {
		JTable table = new JTable();
		TableSorter sorter = new TableSorter(model(sample()), table.getTableHeader());
		table.setModel(sorter);
		// Column 0 spans x 0-74 with the default width of 75.
		Runnable click = () -> table.getTableHeader().dispatchEvent(
				new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED, 0, 0, 10, 5, 1, false));

		click.run();
		// The first click sorts ascending, the second descending, and the third returns to model
		// order.
		assertEquals("a", sorter.getValueAt(0, 0));
		assertEquals("c", sorter.getValueAt(3, 0));
		click.run();
		assertEquals("c", sorter.getValueAt(0, 0));
		click.run();
		assertArrayEquals(new int[] { 0, 1, 2, 3 }, viewToModel(sorter));
	}
}
