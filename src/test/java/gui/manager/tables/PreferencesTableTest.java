package gui.manager.tables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import annotations.LocationSet;
import annotations.indices.AnnoIndex;

import gui.menus.util.PreferencesMenu;
import gui.menus.workers.TableTestData;

import java.awt.GraphicsEnvironment;

import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Components;

public class PreferencesTableTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void preferencesMenuListsEverySequenceSetAndEditsWithTheCellsOwnComboBox() throws Exception {
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		LocationSet genes = TableTestData.importGeneSet(dir.getRoot());
		JFrame frame = new JFrame();
		try {
			frame.add(new PreferencesMenu());
			frame.pack();
			frame.setVisible(true);
			PreferencesTable table = Components.find(frame, PreferencesTable.class);
			assertEquals(AnnoIndex.getInstance().sequenceSets_GET_ALL().size(), table.getRowCount());
			int row = 0;
			while (table.getValueAt(row, 0) != genes.getSequenceSet()) {
				row++;
			}

			// The gene set column edits with the row's own combo box; a choice ends the edit.
			JComboBox box = (JComboBox) table.getValueAt(row, 1);
			assertTrue(table.editCellAt(row, 1));
			assertSame(box, table.getEditorComponent());
			box.setSelectedIndex(0);
			assertFalse(table.isEditing());
		} finally {
			frame.dispose();
		}
	}
}
