package gui.menus.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeFalse;

import annotations.indices.MotifIndex;
import annotations.motifs.ScorableSeq;

import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.workers.TableTestData;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import testutil.Components;
import testutil.TestDatabase;

public class AddMotifFromIUPACmenuTest {

	/**
	 * At the default 90% certainty on a uniform background every base gets 0.025 and the allowed
	 * bases share 0.9; a lower case letter, with its box ticked, gets half of that and the rest of
	 * its row spread evenly.
	 */
	@Test
	public void savesTheFrequencyMatrixOfTheIupacText() throws Exception {
		assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		TestDatabase.init();
		final String name = TableTestData.uniqueName("IUPAC");
		final AddMotifFromIUPACmenu[] menu = new AddMotifFromIUPACmenu[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				menu[0] = new AddMotifFromIUPACmenu();
				find(menu[0], JTextField.class, "ACNRGS").setText("ANRt");
				find(menu[0], JCheckBox.class, "lower case").setSelected(true);
				Components.find(menu[0], TextEditorPanel.class).setText(0, name);
			}
		});
		// Submit ends with a modal "Motif added" message, closed here once the motif is stored.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				menu[0].submitButton.doClick();
			}
		});
		ScorableSeq motif = null;
		for (int i = 0; i < 200 && motif == null; i++) {
			Thread.sleep(50);
			motif = MotifIndex.getInstance().getMotif(name);
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) w.dispose();
				}
			}
		});

		assertNotNull(motif);
		double[][] fm = motif.getFrequencyMatrix();
		assertArrayEquals(new double[] {0.925, 0.025, 0.025, 0.025}, fm[0], 1e-9);
		assertArrayEquals(new double[] {0.25, 0.25, 0.25, 0.25}, fm[1], 1e-9);
		assertArrayEquals(new double[] {0.475, 0.025, 0.475, 0.025}, fm[2], 1e-9);
		assertArrayEquals(new double[] {0.1375, 0.1375, 0.1375, 0.5875}, fm[3], 1e-9);
	}

	/** The first component under c of the given type whose text contains the given text. */
	private static <T extends Component> T find(Component c, Class<T> type, String text) {
		String shown = c instanceof JTextField ? ((JTextField) c).getText() : c instanceof JCheckBox ? ((JCheckBox) c).getText() : "";
		if (type.isInstance(c) && shown.contains(text)) return type.cast(c);
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			T found = find(child, type, text);
			if (found != null) return found;
		}
		return null;
	}
}
