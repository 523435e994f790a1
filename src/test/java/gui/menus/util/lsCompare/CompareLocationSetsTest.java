package gui.menus.util.lsCompare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;

import gui.menus.util.lsCompare.DataPack.PackCategory;
import gui.menus.util.lsCompare.DataPackComparative.PackCompCategory;
import gui.menus.workers.TableTestData;

import java.io.BufferedWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Components;

/**
 * Compare Location Sets on two sets of 100 bp plus-strand locations on chrI of a set whose chrM
 * has none, run and saved as the Submit and Save buttons of SummaryChoicePanel do.
 */
public class CompareLocationSetsTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();
	private static SequenceSet ss;
	private static String saved;

	@BeforeClass
	public static void compareAndSave() throws Exception {
		ss = TableTestData.importSequenceSet(dir.getRoot(), ">chrI\n" + "ACGT".repeat(250) + "\n>chrM\n" + "ACGT".repeat(50) + "\n");
		final LocationSet ls1 = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\tSTRAND\nchrI\t101\t200\t+\nchrI\t301\t400\t+\n");
		final LocationSet ls2 = TableTestData.importLocationSet(dir.getRoot(), ss, LocationType.BindingRegion,
				"SEQ_NAME\tSTART\tEND\tSTRAND\nchrI\t151\t250\t+\nchrI\t301\t400\t+\nchrI\t701\t800\t+\n");
		final SummaryLocSetPanel[] panels = new SummaryLocSetPanel[2];
		final LocationSetComparisonUtility[] comparison = new LocationSetComparisonUtility[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panels[0] = new SummaryLocSetPanel(1);
				panels[1] = new SummaryLocSetPanel(2);
				comparison[0] = new LocationSetComparisonUtility(panels[0], panels[1]);
				panels[0].updateData(ls1, null);
				panels[1].updateData(ls2, null);
				comparison[0].updateData(ls1, ls2, null);
			}
		});
		// Each panel's heading shows the set names without "loading" once its tables hold the results.
		long deadline = System.currentTimeMillis() + 30000;
		while (saved == null) {
			assertTrue("comparison did not finish", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					if (heading(panels[0]).equals(ls1.getName()) && heading(panels[1]).equals(ls2.getName())
							&& heading(comparison[0]).contains(ls2.getName())) {
						try {
							StringWriter text = new StringWriter();
							BufferedWriter out = new BufferedWriter(text);
							panels[0].writeTables(out);
							out.newLine();
							panels[1].writeTables(out);
							out.newLine();
							comparison[0].writeTables(out);
							out.close();
							saved = text.toString();
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				}
			});
		}
	}

	/** An empty strand or sequence does not lower the minimum, and set #2 is saved as #2. */
	@Test
	public void secondSetIsSavedUnderItsNumberWithMinimumLengthsOfItsLocations() {
		String set2 = "##### SUMMARIES OF LOCATION SET#2: ";
		assertTrue(saved, saved.contains(set2));
		assertEquals("\t100\t0\t100", values(row(set2, "### LOCATION SET SUMMARY TABLE: " + PackCategory.LengthMin.getTabName(), ss.getName() + " (")));
		assertEquals("\t100\t0\t100", values(row(set2, "### LOCATION SET SUMMARY TABLE: " + PackCategory.LengthMin.getTabName(), "chrI (")));
		assertEquals("\t0\t0\t0", values(row(set2, "### LOCATION SET SUMMARY TABLE: " + PackCategory.LengthMin.getTabName(), "chrM (")));
	}

	@Test
	public void comparisonCountsOverlappingBasesAndLocations() {
		String comparison = "##### LOCATION SET#1 vs LOCATION SET#2";
		String setRow = ss.getName() + " (";
		// 151..200 and 301..400 overlap; only 301..400 lies wholly inside a location of the other set.
		assertEquals("\t150\t0\t150", values(row(comparison, table(PackCompCategory.OverlapInBP), setRow)));
		assertEquals("\t2\t0\t2", values(row(comparison, table(PackCompCategory.OverlapInLocations2), setRow)));
		assertEquals("\t1\t0\t1", values(row(comparison, table(PackCompCategory.FullyContainedLocations2), setRow)));
	}

	private static String heading(java.awt.Component panel) {
		return Components.find(panel, JLabel.class).getText();
	}

	private static String table(PackCompCategory category) {
		return "### LOCATION SET COMPARISON TABLE: " + category.getTabName();
	}

	/** The first row starting with region in the first table of that title after the section heading. */
	private static String row(String section, String table, String region) {
		String text = saved.substring(saved.indexOf(section));
		for (String line : text.substring(text.indexOf(table + "\n")).split("\n")) {
			if (line.startsWith(region)) return line;
		}
		fail(region + " not in " + table);
		return null;
	}

	/** The value columns of a row, each with its leading tab. */
	private static String values(String row) {
		return row.substring(row.indexOf('\t'));
	}
}
