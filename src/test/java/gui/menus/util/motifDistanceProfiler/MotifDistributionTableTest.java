/*
 * Shows a MotifDistributionTable in a visible frame, adds two DistributionGraphs of heights 150
 * and 230 to its core model and packs the rows. It then checks that there is one row per graph,
 * that row 1 renders as the tall graph itself, and that each row's height equals its graph's
 * height. The test needs a display and the test database, and imports a motif under a unique name.
 */
package gui.menus.util.motifDistanceProfiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeFalse;

import annotations.indices.MotifIndex;
import annotations.motifs.ScorableSeq;

import gui.menus.workers.TableTestData;

import java.awt.Color;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.junit.Test;

import testutil.TestDatabase;

public class MotifDistributionTableTest {

	@Test
	public void showsOneGraphPerRowAtTheGraphsHeight() {
		// JUnit skips the test rather than failing it on a headless machine, where creating a
		// JFrame throws HeadlessException.
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		TestDatabase.init();
		String name = TableTestData.uniqueName("MotD");
		TableTestData.importMotifs(name);
		ScorableSeq motif = MotifIndex.getInstance().getMotif(name);
		PlotColors colors = new PlotColors(Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED, Color.WHITE, false);

		MotifDistributionTable table = new MotifDistributionTable();
		JFrame frame = new JFrame();
		try {
			frame.add(new JScrollPane(table));
			frame.setSize(700, 500);
			frame.setVisible(true);
			// As MotifDistributionMenu does: one graph per motif, then the rows are packed.
			DistributionGraph small = new DistributionGraph(motif, null, DistributionOffsetType.Middle, 400, 150, 5, 10, colors, null, "", 60);
			DistributionGraph tall = new DistributionGraph(motif, null, DistributionOffsetType.End, 400, 230, 5, 10, colors, null, "", 60);
			table.getCoreModel().addGraph(small);
			table.getCoreModel().addGraph(tall);
			// The row heights checked below are read only after packRows has run over the added
			// graphs.
			table.packRows(0);

			assertEquals(2, table.getRowCount());
			// The component that prepareRenderer returns for row 1, column 0 is the graph object
			// itself, not a copy or a label.
			assertSame(tall, table.prepareRenderer(table.getCellRenderer(1, 0), 1, 0));
			assertEquals(150, table.getRowHeight(0));
			assertEquals(230, table.getRowHeight(1));
		} finally {
			// The frame is disposed in finally, so it is released even when an assertion fails.
			frame.dispose();
		}
	}
}
