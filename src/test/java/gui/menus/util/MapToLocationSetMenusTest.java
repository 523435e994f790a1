package gui.menus.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import gui.menus.workers.TableTestData;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Components;
import testutil.TestDatabase;

/**
 * The mapping menus submit a global Data Set (no Project) unless the user ticks the Project box:
 * they read a disabled Project combo as global and an enabled one as a Project choice, so the
 * combo must start disabled, also when no Project exists that would make its listener disable it.
 */
public class MapToLocationSetMenusTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void newMenusAssignGloballyUntilTheProjectBoxIsTicked() throws Exception {
		TestDatabase.init();
		TableTestData.importDataSet(dir.getRoot());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				assertFalse("data sets menu", projectCombo(new MapDataSetsToLocationSetMenu()).isEnabled());
				assertFalse("tiled sets menu", projectCombo(new MapTiledSetsToLocationSetMenu()).isEnabled());
			}
		});
	}

	/** The combo beside the check box that switches between global and Project assignment. */
	private static JComboBox projectCombo(Component menu) {
		JCheckBox box = findProjectBox(menu);
		assertNotNull("no Project check box", box);
		return Components.find(box.getParent(), JComboBox.class);
	}

	private static JCheckBox findProjectBox(Component c) {
		if (c instanceof JCheckBox && String.valueOf(((JCheckBox) c).getToolTipText()).contains("globally assign")) {
			return (JCheckBox) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				JCheckBox found = findProjectBox(child);
				if (found != null) return found;
			}
		}
		return null;
	}
}
