package gui.menus.util.compactPlot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.LocationType;
import annotations.enums.MotifScoreType;
import annotations.enums.ShapeType;
import annotations.location.NamedLocation;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import cancelable.scripts.MotifScanResultScript;
import cancelable.scripts.NamedLocationsFromLocationSetsScript;
import cancelable.scripts.NamedPromoterExtractionScript;
import cancelable.scripts.PromoterImageScript;

import gui.menus.components.commonelements.CancelableProgressRibbon;
import gui.menus.components.commonelements.PromoterCalibrationPanel;
import gui.menus.workers.TableTestData;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Promoter drawing from a location set, a motif and a tiled set, run through the same scripts as
 * the menu: locations, motif scan, then the image.
 */
public class PromoterDrawingTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void sectionsDrawTheMatchesAndValuesAtTheirDistanceFromTheLocationEnd() throws Exception {
		SequenceSet ss = TableTestData.importGeneSet(dir.getRoot()).getSequenceSet();
		LocationSet ls = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.Promoter,
				"SEQ_NAME\tSTART\tEND\tSTRAND\nchr1\t101\t300\t+\nchr1\t1001\t1100\t-\n");
		StringBuilder wig = new StringBuilder("track type=wiggle_0\nvariableStep chrom=chr1 span=1\n");
		for (int c : new int[] { 201, 1051 }) {
			for (int i = c; i < c + 10; i++) {
				wig.append(i).append(" 5\n");
			}
		}
		TiledSet ts = TableTestData.importTiledSet(dir.getRoot(), ss, wig.toString());
		PromoterDataSettings bars = new PromoterDataSettings(ts);
		bars.setToBarStyle();

		CancelableProgressRibbon ribbon = new CancelableProgressRibbon(false);
		NamedLocationsFromLocationSetsScript locScript = new NamedLocationsFromLocationSetsScript(50000, 500000, true, Arrays.asList(ls));
		locScript.run(ribbon, ribbon);
		List<NamedLocation> locations = locScript.getResult();

		// A motif of the 10 bases at 1031-1040 that only an exact copy passes.
		SequenceMotif motif = TableTestData.motifOfBases(locations.get(0).getSequence(), 1031, 1040);
		motif.setSuggestedCutoff(motif.getMaxPossibleScore() * 0.99);
		Map<ScorableSeq, PromoterDrawSettings> motif2settings = new HashMap<ScorableSeq, PromoterDrawSettings>();
		motif2settings.put(motif, new PromoterDrawSettings(ShapeType.Square, 6, 0, new double[] { 0, 1, 2 },
				new Color[] { Color.BLUE, Color.BLUE, Color.BLUE }));

		MotifScanResultScript scanScript = new MotifScanResultScript(locations, motif2settings.keySet(),
				new MotifLocationScoringSettings(MotifScoreType.MaxScore, null, 0, false), 500, 100, false, false);
		scanScript.run(ribbon, ribbon);
		List<PromoterScanResult> scanResults = scanScript.getResult();
		// The location with the match comes first.
		assertEquals(1001, scanResults.get(0).getLocation().getMin());
		assertEquals(1, scanResults.get(0).getMatches().size());
		assertEquals(1031, scanResults.get(0).getMatches().get(0).getMin());
		assertTrue(scanResults.get(1).getMatches().isEmpty());

		PromoterDrawLayout layout = new PromoterDrawLayout();
		PromoterImageScript imageScript = new PromoterImageScript(scanResults, motif2settings,
				Collections.<DataSet, PromoterDataSettings>emptyMap(), Collections.singletonMap(ts, bars), layout);
		imageScript.run(ribbon, ribbon);
		BufferedImage image = (BufferedImage) imageScript.getResult().getImage();
		assertEquals(8 + 8 + 20 + 2 * 76, imageScript.getImageMaker().getImageHeight());

		// x = 25 + (200 - distance from the location end) / 200 * 650, the axis lines at y 46 and
		// 122, values of 5 of 10 reaching 17.5 px above them.
		// Section 1, 1001-1100 on the minus strand: the match (midpoint 1035, distance 34) is
		// drawn below the line as it lies on the other strand; the bar covers distances 50-59.
		assertEquals(Color.BLUE.getRGB(), image.getRGB(565, 46 + 4));
		assertEquals(Color.RED.getRGB(), image.getRGB(498, 46 - 9));
		// Section 2, 101-300 on the plus strand: the bar covers distances 90-99.
		assertEquals(Color.RED.getRGB(), image.getRGB(368, 122 - 9));
		// The 200 bp line reaches x = 200; the 100 bp line above starts at 350.
		assertEquals(Color.BLACK.getRGB(), image.getRGB(200, 122));
		assertNotEquals(Color.BLACK.getRGB(), image.getRGB(200, 46));
	}

	@Test
	public void promotersOfAllGenesLeaveOutGenesWithFewerBasesUpstreamThanTheMinimum() throws Exception {
		// GENA starts at 101, so only 100 bases lie upstream of it.
		LocationSet geneSet = TableTestData.importGeneSet(dir.getRoot());
		NamedPromoterExtractionScript script = new NamedPromoterExtractionScript(geneSet, null, new PromoterSelectionSettings(null,
				new PromoterCalibrationPanel().new PromoterBoundarySettings(101, 200, false), geneSet));
		CancelableProgressRibbon ribbon = new CancelableProgressRibbon(false);
		script.run(ribbon, ribbon);
		Map<String, String> promoters = new TreeMap<String, String>();
		for (NamedLocation p : script.getResult()) {
			promoters.put(p.getName(), p.getMin() + "-" + p.getMax() + (p.isPlusStrand() ? "+" : "-"));
		}
		assertEquals("{GENB=901-1100-, OTHER=1001-1200+}", promoters.toString());
	}
}
