/*
 * Tests the compact XY plot, either on a CompactXyPlot built directly or through
 * CompactXyPlotScriptThreader as the menu drives it, and reads the results back from the
 * JFreeChart the plot holds. Two tests check that a new config reaches a plot that is still
 * loading and that a hidden title survives retitling. Two tests import small sets into a shared
 * temporary folder and run the threader. They then wait until the threader enables the menu's Go
 * button again, and check each series' x offsets and y values.
 */
package gui.menus.util.compactXYPlot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.AnchorPoint;
import annotations.enums.DataMergeOperation;
import annotations.enums.LocationType;
import annotations.enums.Strand;
import annotations.enums.StrandRelationship;
import annotations.motifs.MotifUtilities;

import gui.menus.util.compactXYPlot.menu.CompactXyPlotTab;
import gui.menus.util.compactXYPlot.menu.CompactXyUtilityMenu;
import gui.menus.util.compactXYPlot.plot.CompactXyPlot;
import gui.menus.util.compactXYPlot.plot.CompactXyPlotConfig;
import gui.menus.util.compactXYPlot.plot.CompactXyPlotScriptThreader;
import gui.menus.util.compactXYPlot.settings.CompactXyAnchorLocationSet;
import gui.menus.util.compactXYPlot.settings.CompactXyLineConfig;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsAcgt;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsLocationSet;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsMotif;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsTiledSet;
import gui.menus.workers.TableTestData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compact XY plot, built as the menu builds it: the threader turns the anchor set and the chosen
 * sets into one series each and adds them to the plot.
 */
public class CompactXyPlotTest {
	/**
	 * One folder serves every test of the class, so each test imports its own sets and does not
	 * reuse another test's data.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void settingsApplyToAPlotStillLoadingItsAnchors() {
		// The 4 is also passed to the threader in the later tests, where each series then holds
		// nine points at x = -4..4.
		CompactXyPlot plot = new CompactXyPlot("Loading anchors...", 4, new CompactXyPlotConfig());
		CompactXyPlotConfig config = new CompactXyPlotConfig();
		config.setDomainAxisFontSize(20f);
		plot.applyNewConfig(config);
		// The size is set exactly, so a delta of 0 is enough.
		assertEquals(20f, plot.getChart().getXYPlot().getDomainAxis().getTickLabelFont().getSize2D(), 0);
	}

	@Test
	public void hiddenTitleStaysHiddenWhenRetitledAndReturnsWithTheNewText() {
		CompactXyPlotConfig noTitle = new CompactXyPlotConfig();
		noTitle.setShowTitle(false);
		CompactXyPlot plot = new CompactXyPlot("Loading anchors...", 4, noTitle);
		// The threader retitles the plot once the anchors are loaded.
		plot.setTitle("ANCHOR: set");
		// While the config hides the title, retitling stores the text without showing it.
		assertNull(plot.getChart().getTitle());
		plot.applyNewConfig(new CompactXyPlotConfig());
		assertEquals("ANCHOR: set", plot.getChart().getTitle().getText());
	}

	@Test
	public void seriesAroundAnchorsHoldTheChosenSetsRelativeToTheAnchorStrand() throws Exception {
		SequenceSet ss = TableTestData.importGeneSet(dir.getRoot()).getSequenceSet();
		// Anchor midpoints 105 (+) and 505 (-).
		LocationSet anchors = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\tSTRAND\nchr1\t101\t109\t+\nchr1\t501\t509\t-\n");
		// 106-107 lies at offsets 1, 2 of the plus anchor; 503-504 at offsets 2, 1 of the minus one.
		LocationSet regions = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\nchr1\t106\t107\nchr1\t503\t504\n");
		// Value c - 100 at 101..109 and 510 - c at 501..509: at offset x both anchors read 5 + x
		// (the minus anchor at 505 - x); read unflipped, the minus anchor would give 5 - x.
		StringBuilder wig = new StringBuilder("track type=wiggle_0\nvariableStep chrom=chr1 span=1\n");
		// Worked case for offset 2: the plus anchor reads base 107, value 7, and the minus anchor
		// reads base 503, value 510 - 503 = 7, so the mean is 7.
		for (int c = 101; c <= 109; c++) {
			wig.append(c).append(" ").append(c - 100).append("\n");
		}
		for (int c = 501; c <= 509; c++) {
			wig.append(c).append(" ").append(510 - c).append("\n");
		}
		TiledSet tiled = TableTestData.importTiledSet(dir.getRoot(), ss, wig.toString());

		CompactXyRangeAxis axis = new CompactXyRangeAxis(AxisLocation.TOP_OR_LEFT, "Axis", new NumberAxis());
		CompactXySettingsLocationSet lsSetting = new CompactXySettingsLocationSet(regions,
				new CompactXyLineConfig(new BasicStroke(1f), Color.RED, axis), Strand.Both, StrandRelationship.EitherStrand, false);
		CompactXySettingsTiledSet tsSetting = new CompactXySettingsTiledSet(tiled, false, false,
				new CompactXyLineConfig(new BasicStroke(1f), Color.BLUE, axis), StrandRelationship.EitherStrand, DataMergeOperation.Mean, 0);
		CompactXyAnchorLocationSet anchorSetting = new CompactXyAnchorLocationSet(AnchorPoint.Midpoint, true, anchors, Strand.Both, null, null);

		CompactXyUtilityMenu menu = new CompactXyUtilityMenu(ss);
		CompactXyPlot plot = new CompactXyPlot("Loading anchors...", 4, new CompactXyPlotConfig());
		// Disabling Go first means the wait below cannot end before the threader enables it again.
		menu.setGoButtonEnabled(false);
		// run() is called on this thread, but the plot changes it makes are only certain once Go
		// is enabled again, hence the loop that follows.
		new CompactXyPlotScriptThreader(new CompactXyPlotTab(plot), menu, 4, null, anchorSetting,
				Collections.singletonList(lsSetting), Collections.singletonList(tsSetting),
				Collections.<CompactXySettingsMotif>emptyList(), Collections.<CompactXySettingsAcgt>emptyList()).run();
		// The threader enables Go again once its last change to the plot is made.
		long deadline = System.currentTimeMillis() + 30000;
		// After 30 seconds the loop just stops and the assertions below report the failure.
		while (!menu.submitButton.isEnabled() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}

		assertEquals("ANCHOR: " + anchors + " [2 locations]", plot.getChart().getTitle().getText());
		XYPlot xy = plot.getChart().getXYPlot();
		// The tiled-set series is at dataset 0 and the location-set series at dataset 1, as read
		// below.
		assertEquals(2, xy.getDatasetCount());
		XYDataset tsSeries = xy.getDataset(0);
		XYDataset lsSeries = xy.getDataset(1);
		double[] coverage = new double[9];
		for (int i = 0; i < 9; i++) {
			assertEquals(i - 4, lsSeries.getXValue(0, i), 0);
			assertEquals(i - 4, tsSeries.getXValue(0, i), 0);
			// The first point is at x = -4 with y = 1 and the last at x = 4 with y = 9. The small
			// tolerance allows for the mean of the two anchors.
			assertEquals(i - 4 + 5, tsSeries.getYValue(0, i), 1e-3);
			coverage[i] = lsSeries.getYValue(0, i);
		}
		// Offsets 1 and 2 are indexes 5 and 6. Both anchors are covered there, plus by 106-107 and
		// minus by 504-503, so each value is 2 of 2 = 1.
		assertEquals(Arrays.toString(new double[] { 0, 0, 0, 0, 0, 1, 1, 0, 0 }), Arrays.toString(coverage));
	}

	@Test
	public void baseProfileKeepsEachBaseAtItsOffsetWhenTheWindowStartsBeforeTheSequence() throws Exception {
		// Both sequences hold a G at base 1 and A elsewhere.
		String seq = "G" + String.join("", Collections.nCopies(49, "A"));
		// The two sequences are identical, so only the anchor strand makes their profiles differ.
		SequenceSet ss = TableTestData.importSequenceSet(dir.getRoot(), ">chr1\n" + seq + "\n>chr2\n" + seq + "\n");
		// Midpoints 3: offsets -4..4 reach bases -1..7 for the plus anchor and 7..-1 for the minus
		// one, so the G lies at offset -2 of the first and at offset 2 of the second.
		LocationSet anchors = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\tSTRAND\nchr1\t1\t5\t+\nchr2\t1\t5\t-\n");

		CompactXyRangeAxis axis = new CompactXyRangeAxis(AxisLocation.TOP_OR_LEFT, "Axis", new NumberAxis());
		CompactXySettingsAcgt gSetting = new CompactXySettingsAcgt(new CompactXyLineConfig(new BasicStroke(1f), Color.GREEN, axis),
				Collections.singleton(MotifUtilities.G));
		CompactXyAnchorLocationSet anchorSetting = new CompactXyAnchorLocationSet(AnchorPoint.Midpoint, true, anchors, Strand.Both, null, null);

		CompactXyUtilityMenu menu = new CompactXyUtilityMenu(ss);
		CompactXyPlot plot = new CompactXyPlot("Loading anchors...", 4, new CompactXyPlotConfig());
		menu.setGoButtonEnabled(false);
		new CompactXyPlotScriptThreader(new CompactXyPlotTab(plot), menu, 4, null, anchorSetting,
				Collections.<CompactXySettingsLocationSet>emptyList(), Collections.<CompactXySettingsTiledSet>emptyList(),
				Collections.<CompactXySettingsMotif>emptyList(), Collections.singletonList(gSetting)).run();
		long deadline = System.currentTimeMillis() + 30000;
		while (!menu.submitButton.isEnabled() && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}

		XYDataset gSeries = plot.getChart().getXYPlot().getDataset(0);
		// There are still nine points although offsets -4 and -3 reach bases -1 and 0, before the
		// sequence starts.
		assertEquals(9, gSeries.getItemCount(0));
		double[] shareG = new double[9];
		for (int i = 0; i < 9; i++) {
			assertEquals(i - 4, gSeries.getXValue(0, i), 0);
			shareG[i] = gSeries.getYValue(0, i);
		}
		// Index 2 is offset -2 and index 6 is offset 2. Each holds the G of only one of the two
		// anchors, so the share there is 1 of 2 = 0.5.
		assertEquals(Arrays.toString(new double[] { 0, 0, 0.5, 0, 0, 0, 0.5, 0, 0 }), Arrays.toString(shareG));
	}
}
