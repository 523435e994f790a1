/*
 * Checks that LineLegendOrderTable, inside a NewPlotMenu, follows the line styles set through the
 * menu's DataSetSettingsTable. Each test imports a data set through TableTestData, shows the menu
 * in a real frame, finds both tables with Components.find and disposes the frame at the end. The
 * tests are skipped, not failed, without a display.
 */
package gui.newplot.tables.ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import annotations.DataSet;
import annotations.enums.PlotLineFormat;

import gui.menus.workers.TableTestData;
import gui.newplot.NewPlotMenu;
import gui.newplot.tables.DataSetSettingsTable;
import gui.newplot.tables.DataSetSettingsTableModel;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import plot.settings.LineStyle;

import testutil.Components;

public class LineLegendOrderTableTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void lineChosenInTheNewPlotMenuJoinsTheLegendOrder() throws Exception {
		// A visible JFrame needs a display, and assumeFalse turns its absence into a skipped test.
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		DataSet first = TableTestData.importDataSet(dir.getRoot());
		JFrame frame = new JFrame();
		try {
			frame.add(new NewPlotMenu());
			frame.pack();
			frame.setVisible(true);
			DataSetSettingsTableModel dataSets = Components.find(frame, DataSetSettingsTable.class).getCoreModel();
			LineLegendOrderTable legend = Components.find(frame, LineLegendOrderTable.class);
			// Counting the rows first keeps the check valid whatever the legend already holds from
			// other data sets in the database.
			int before = legend.getRowCount();

			// A click in the line column of the data set's row selects its line.
			dataSets.showSequenceSet(first.getSequenceSet());
			// The return value is ignored; the test relies only on the side effect of the call.
			dataSets.isCellEditable(dataSets.getCurrentlyVisibleDataSets().indexOf(first), 0);

			// The new line is appended as the last legend row.
			assertEquals(before + 1, legend.getRowCount());
			int row = legend.getRowCount() - 1;
			assertTrue(((String) legend.getValueAt(row, 1)).contains(first.getName()));
			LineStyle line = (LineStyle) legend.getValueAt(row, 2);
			// The legend's first column shows the line's own order value, and its third column
			// holds the LineStyle itself.
			assertEquals(line.getOrder(), legend.getValueAt(row, 0));
			assertTrue(line.isSelected());
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void changedLineStyleRepaintsItsVisibleRowWhileOtherSetsAreHidden() throws Exception {
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		// A second data set is imported so that more than the shown one exists.
		TableTestData.importDataSet(dir.getRoot());
		DataSet shown = TableTestData.importDataSet(dir.getRoot());
		JFrame frame = new JFrame();
		try {
			frame.add(new NewPlotMenu());
			frame.pack();
			frame.setVisible(true);
			DataSetSettingsTableModel dataSets = Components.find(frame, DataSetSettingsTable.class).getCoreModel();
			dataSets.showSequenceSet(shown.getSequenceSet());
			int row = dataSets.getCurrentlyVisibleDataSets().indexOf(shown);
			List<Integer> updated = new ArrayList<Integer>();
			// Records the first row of each event the model fires.
			dataSets.addTableModelListener(e -> updated.add(e.getFirstRow()));

			LineStyle line = (LineStyle) dataSets.getValueAt(row, 1);
			// Switching to whichever format the line does not use ensures the style really
			// changes.
			line.setPlotStyle(line.isBarStyle() ? PlotLineFormat.Midpoint : PlotLineFormat.BarChart);

			// Exactly one update is fired, and it is for the shown set's visible row index.
			assertEquals(Arrays.asList(row), updated);
		} finally {
			frame.dispose();
		}
	}
}
