/*
 * Shows a small check box framed by italic parenthesis text, as in "(use preferred cutoff when
 * available)". Callers read it through isUsePreferredCutoff. The panel and both labels share one
 * long explanatory tooltip, while the check box has a shorter one of its own.
 */
package gui.menus.components.commonelements;

import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utilities.gui.GuiUtilityMethods;

/**
 * This is a preferred cutoff check box
 */
public class PreferredCutoffCheckPanel extends JPanel {
	private final JCheckBox cb = new JCheckBox();

	public PreferredCutoffCheckPanel(boolean startSelected) {
		super();
		initLayout();
		cb.setSelected(startSelected);
	}

	public void setSelected(boolean selected) {
		// Setting the value it already holds returns early and leaves the check box untouched.
		if (selected == cb.isSelected()) {
			return;
		}

		cb.setSelected(selected);
	}

	/**
	 * Lay out the components
	 */
	private void initLayout() {
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		//(use preferred cutoff when available)
		JLabel l1 = new JLabel("(");
		JLabel l2 = new JLabel("use preferred cutoff when available)");

		l1.setFont(l1.getFont().deriveFont(Font.ITALIC, 11f));
		l2.setFont(l2.getFont().deriveFont(Font.ITALIC, 11f));

		add(l1);
		add(cb);
		add(l2);

		String tt = GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If this box is checked and a <b>Motif</b> has a preferred cutoff, the preferred cutoff is used rather than the cutoff chosen in this menu.  "
						+ "(Preferred cutoffs are set in the <i>Advanced</i> tab of the <b>Motif</b> editing panel in the <b>MANAGER</b> menu.)"
				, 125, "<br>");

		setToolTipText(tt);

		l1.setToolTipText(tt);
		l2.setToolTipText(tt);
		cb.setToolTipText("<html>Check to activate <b>Motif</b> cutoff override.");

		// The check box is not focusable, so tabbing through a form skips it and it can only be
		// toggled with the mouse.
		cb.setFocusable(false);
	}

	public boolean isUsePreferredCutoff() {
		return cb.isSelected();
	}

	@Override
	public void setEnabled(boolean enabled) {
		cb.setEnabled(enabled);
		super.setEnabled(enabled);
	}
}
