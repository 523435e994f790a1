package gui.menus.components.commonelements;

import java.awt.Font;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This panel is a checkbox with given text allowing the checkbox to use the parentheses of
 * the text as context (i.e.
 * "Use preferred cutoff when available" can be broken into 
 * "(" + CHECKBOX + "Use preferred cutoff when available)")
 */
public class ParentheticalCheckPanel extends JPanel {
	private final JCheckBox cb = new JCheckBox();
	
	private JLabel l1;
	private JLabel l2;

	public ParentheticalCheckPanel(boolean startSelected, String text) {
		initLayout(text);
		cb.setSelected(startSelected);
	}

	public void setSelected(boolean selected) {
		if (selected == cb.isSelected()) {
			return;
		}

		cb.setSelected(selected);
	}

	public boolean isSelected() {
		return cb.isSelected();
	}

	/**
	 * Lay out the components
	 */
	private void initLayout(String text) {
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		l1 = new JLabel("(");
		// The closing parenthesis is appended, so text should not include one. For example, "use
		// X" shows as "(", the checkbox, then "use X)".
		l2 = new JLabel(text+")");

		l1.setFont(l1.getFont().deriveFont(Font.ITALIC, 11f));
		l2.setFont(l2.getFont().deriveFont(Font.ITALIC, 11f));

		add(l1);
		add(cb);
		add(l2);

		// The checkbox takes no keyboard focus when clicked.
		cb.setFocusable(false);
	}
	@Override
	public void setToolTipText(String tt) {
		// Each child shows its own tooltip on hover, so the text is copied to all three as well as
		// the panel.
		super.setToolTipText(tt);
		l1.setToolTipText(tt);
		l2.setToolTipText(tt);
		cb.setToolTipText(tt);
	}

	/**
	 * 
	 * @return Return whether the check box is selected
	 */
	public boolean isUsePreferredCutoff() {
		return cb.isSelected();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Disabling a JPanel does not disable its children, so each one is set explicitly.
		super.setEnabled(enabled);
		cb.setEnabled(enabled);
		l1.setEnabled(enabled);
		l2.setEnabled(enabled);
	}
}
