/*
 * Tests the preferences window as a user sees it, and both tests are skipped when there is no
 * display. The first test builds the preferences menu in a frame and checks that its table has one
 * row for each sequence set in the index. It then checks that the combo box stored as a cell's
 * value is also that cell's editor. The second test clears one sequence set's preferred URL
 * prefix, reloads the settings and checks that the other set's prefix survives. Afterwards it puts
 * the cleared prefix back.
 */
package gui.manager.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import gui.main.GUIController;
import gui.menus.util.PreferencesMenu;
import gui.menus.workers.TableTestData;

import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import settings.GlobalSettings;

import testutil.Components;

public class PreferencesTableTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void preferencesMenuListsEverySequenceSetAndEditsWithTheCellsOwnComboBox() throws Exception {
		// assumeFalse marks the test as skipped, not failed, when no screen is available.
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		LocationSet genes = TableTestData.importGeneSet(dir.getRoot());
		JFrame frame = new JFrame();
		try {
			frame.add(new PreferencesMenu());
			frame.pack();
			frame.setVisible(true);
			PreferencesTable table = Components.find(frame, PreferencesTable.class);
			// There is exactly one row for each sequence set the index holds, with none left out
			// and none repeated.
			assertEquals(AnnoIndex.getInstance().sequenceSets_GET_ALL().size(), table.getRowCount());
			int row = 0;
			// The rows are scanned by identity with the sequence set in column 0, so the imported
			// gene set's row must be in the table.
			while (table.getValueAt(row, 0) != genes.getSequenceSet()) {
				row++;
			}

			// The gene set column edits with the row's own combo box; a choice ends the edit.
			JComboBox box = (JComboBox) table.getValueAt(row, 1);
			// editCellAt returns true only when an editor was started. The next check shows that
			// this editor is the very box held in the cell.
			assertTrue(table.editCellAt(row, 1));
			assertSame(box, table.getEditorComponent());
			// Choosing an item must stop editing by itself, with no other click.
			box.setSelectedIndex(0);
			assertFalse(table.isEditing());
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void clearingTheLastWrittenUrlPrefixKeepsTheOthersOnReload() throws Exception {
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		SequenceSet a = TableTestData.importSequenceSet(dir.getRoot(), ">chr1\n" + TableTestData.randomDna(31, 200) + "\n");
		SequenceSet b = TableTestData.importSequenceSet(dir.getRoot(), ">chr1\n" + TableTestData.randomDna(32, 200) + "\n");
		GlobalSettings settings = GlobalSettings.getInstance();
		// Writing the properties records where the main window is, so it has to show.
		JFrame main = GUIController.getInstance().getFrame();
		main.setVisible(true);
		// The prefix cleared is the one written last, as "id," at the end of the property.
		String[] written = settings.getAllProperties().getProperty("URLPREFIXES").split(",", -1);
		SequenceSet cleared = AnnoIndex.getInstance().sequenceSet_GET_BY_ID(Integer.parseInt(written[written.length - 2]));
		String clearedUrl = settings.getPreferredURLPrefixOrNullIfNone(cleared);
		// Whichever of the two imported sets was not cleared is the one whose prefix must survive.
		SequenceSet kept = cleared == a ? b : a;
		String keptUrl = settings.getPreferredURLPrefixOrNullIfNone(kept);
		try {
			settings.setPreferredURLPrefix(cleared, "");
			// The properties are fetched again after the clear, and then the data that needs the
			// built index is reloaded, so the assertion sees what a fresh load reads back.
			settings.getAllProperties();
			settings.loadRemainingDataNowThatAnnoIndexIsBuilt();
			assertEquals(keptUrl, settings.getPreferredURLPrefixOrNullIfNone(kept));
		} finally {
			// Restores the cleared set's original prefix so later tests see the settings as they
			// were.
			settings.setPreferredURLPrefix(cleared, clearedUrl);
			main.setVisible(false);
		}
	}
}
