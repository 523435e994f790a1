package belbefen;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

import org.jvnet.substance.SubstanceTabbedPaneUI;

/**
 * The tabbed pane UI the program registers under "TabbedPaneUI": Substance's tabbed pane UI,
 * made here so that UIManager builds it by this class's createUI.
 */
public class MySubstanceTabbedPaneUI extends SubstanceTabbedPaneUI {

	public static ComponentUI createUI(JComponent comp) {
		return new MySubstanceTabbedPaneUI();
	}
}
