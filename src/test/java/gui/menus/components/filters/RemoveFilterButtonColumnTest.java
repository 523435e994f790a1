/*
 * Tests the filter chooser tables, and every test is skipped without a display. For both the data
 * filter table and the overlap filter table, column 3 holds each row's config, and the remove
 * button in that column deletes only that row. Another test checks that the value column renders
 * rows of different value types, including a yes/no filter that has no condition. The tests use
 * one data set, imported into a temporary folder before any test runs. Each test shows its chooser
 * in a frame and disposes the frame at the end, even when an assertion fails.
 */
package gui.menus.components.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeFalse;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.enums.FilterCondition;
import annotations.enums.OverlapCondition;
import annotations.enums.ValueType;

import data.filters.DataFilter;
import data.filters.DataFilterConfig;
import data.filters.OverlapFilterConfig;

import gui.menus.workers.TableTestData;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Components;

public class RemoveFilterButtonColumnTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	private static DataSet dataSet;

	@BeforeClass
	public static void importData() throws Exception {
		// Skips the whole class, setup included, when there is no display.
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		dataSet = TableTestData.importDataSet(dir.getRoot());
	}

	/** Clicks the remove button of the row, as a user does: the click starts the cell's editor. */
	private static void clickRemove(JTable table, int row) {
		// The button exists as a clickable component only while the cell is being edited, so
		// editing column 3 comes before the click.
		table.editCellAt(row, 3);
		((JButton) table.getEditorComponent()).doClick();
	}

	private static JFrame show(Component c) {
		JFrame frame = new JFrame();
		frame.add(c);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}

	@Test
	public void dataFilterTableShowsEachConfigAndItsButtonRemovesThatOne() {
		BetterDataFilterChooser chooser = new BetterDataFilterChooser();
		JFrame frame = show(chooser);
		try {
			DataFilterConfig above = new DataFilterConfig(dataSet, FilterCondition.GreaterThan, 1.0);
			DataFilterConfig below = new DataFilterConfig(dataSet, FilterCondition.LessThan, 5.0);
			chooser.setFilter(new DataFilter(new ArrayList<DataFilterConfig>(Arrays.asList(above, below))));
			BetterFilterTable table = Components.find(chooser, BetterFilterTable.class);
			// Two configs give two rows.
			assertEquals(2, table.getRowCount());
			// Column 0 shows the data set's name.
			assertEquals(dataSet.getName(), table.getValueAt(0, 0));

			// The row order is not assumed, so the row of the above config is found by identity.
			// For example, if row 0 holds below, then aboveRow is 1.
			int aboveRow = table.getValueAt(0, 3) == above ? 0 : 1;
			clickRemove(table, aboveRow);
			assertEquals(1, table.getRowCount());
			// The only row left holds the other config.
			assertSame(below, table.getValueAt(0, 3));
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void dataFilterTableShowsFiltersOfDifferentValueTypes() {
		BetterDataFilterChooser chooser = new BetterDataFilterChooser();
		JFrame frame = show(chooser);
		try {
			// A yes/no filter takes no condition, as the chooser adds it.
			DataSet flags = new DataSet(null, dataSet.getLocationSet(), new DataType(-1, "flag", "", ValueType.Boolean, 0, 1), "flags", "");
			BetterFilterTable table = Components.find(chooser, BetterFilterTable.class);
			// The filter is set on the table directly, since the chooser's own path to the table
			// is not needed for this check.
			table.setDataFilter(new DataFilter(new ArrayList<DataFilterConfig>(Arrays.asList(
					new DataFilterConfig(flags, null, true), new DataFilterConfig(dataSet, FilterCondition.GreaterThan, 1.0)))));
			assertEquals(2, table.getRowCount());
			for (int row = 0; row < table.getRowCount(); row++) {
				// Prepares the renderer of column 2 for each row. The test passes when this throws
				// for neither the yes/no row nor the decimal row.
				table.prepareRenderer(table.getCellRenderer(row, 2), row, 2);
			}
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void overlapFilterTableShowsEachConfigAndItsButtonRemovesThatOne() {
		LocationSet locations = dataSet.getLocationSet();
		BetterOverlapFilterChooser chooser = new BetterOverlapFilterChooser();
		JFrame frame = show(chooser);
		try {
			// The location set is chosen in the chooser before its filters are added.
			chooser.newSelection(locations);
			OverlapFilterConfig keep = new OverlapFilterConfig(locations, OverlapCondition.KeepIfAnyOverlap);
			OverlapFilterConfig exclude = new OverlapFilterConfig(locations, OverlapCondition.ExcludeIfAnyOverlap);
			chooser.addFilter(keep);
			chooser.addFilter(exclude);
			BetterOverlapFilterTable table = Components.find(chooser, BetterOverlapFilterTable.class);
			assertEquals(2, table.getRowCount());
			// Column 1 of the overlap table holds the location set itself.
			assertSame(locations, table.getValueAt(0, 1));

			// As with the data filters, the row of the keep config is found by identity in column
			// 3.
			int keepRow = table.getValueAt(0, 3) == keep ? 0 : 1;
			clickRemove(table, keepRow);
			assertEquals(1, table.getRowCount());
			assertSame(exclude, table.getValueAt(0, 3));
		} finally {
			frame.dispose();
		}
	}
}
