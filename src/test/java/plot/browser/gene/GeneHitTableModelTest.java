/*
 * Drives the gene browser as a user would: a gene set imported into a class-wide temporary folder
 * is searched with the wildcard query GEN*. The test then checks that column 1 of the result table
 * holds exactly GENA and GENB, and that selecting the GENB row lets submit return the hit named
 * ORF2. The window is disposed even when an assertion fails, and the test is skipped where no
 * display exists.
 */
package plot.browser.gene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import annotations.LocationSet;

import gui.menus.workers.TableTestData;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Components;

public class GeneHitTableModelTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void geneBrowserListsTheGenesASearchMatchesAndSubmitsTheChosenOne() throws Exception {
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		LocationSet genes = TableTestData.importGeneSet(dir.getRoot());
		GeneBrowser browser = new GeneBrowser((Frame) null, genes);
		try {
			Components.find(browser, JTextComponent.class).setText("GEN*");
			browser.searchButton.doClick();

			JTable table = Components.find(browser, JTable.class);
			assertEquals(2, table.getRowCount());
			Set<String> names = new HashSet<String>();
			for (int row = 0; row < 2; row++) {
				names.add((String) table.getValueAt(row, 1));
			}
			assertEquals(new HashSet<String>(Arrays.asList("GENA", "GENB")), names);

			// Row order is not asserted, so the row holding GENB is looked up rather than assumed.
			int rowB = "GENB".equals(table.getValueAt(0, 1)) ? 0 : 1;
			assertFalse(browser.submitButton.isEnabled());
			table.setRowSelectionInterval(rowB, rowB);
			browser.submitButton.doClick();
			assertTrue(browser.isGeneSubmitted());
			assertEquals("ORF2", browser.getHit().getFeatureName());
		} finally {
			browser.dispose();
		}
	}
}
