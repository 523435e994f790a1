/*
 * Shows a text label followed by a pair of mutually exclusive "left" and "right" radio buttons,
 * with one of them selected at start. isLeft reports the current choice, and a listener added
 * through addActionListener is attached to both buttons.
 */
package gui.menus.components.commonelements;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import utilities.gui.GuiUtilityMethods;

/*
 * This class is a JPanel with two JRadioButtons (left and right) and an associated JLabel.
 */

public class RadioLeftRightMiniPanel extends JPanel {
	private final JRadioButton left;
	private final JRadioButton right;

	public RadioLeftRightMiniPanel(String text, boolean startLeft) {
		super();
		left = new JRadioButton("left");
		right = new JRadioButton("right");

		// The ButtonGroup keeps exactly one of the two buttons selected, so isLeft returning false
		// means right is selected.
		ButtonGroup group = new ButtonGroup();
		group.add(left);
		group.add(right);
		if(startLeft){
			left.setSelected(true);
		} else{
			right.setSelected(true);
		}


		initLayout(text);
	}

	public boolean isLeft(){
		return left.isSelected();
	}

	private final void initLayout(String text){
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		JPanel inner = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
		inner.add(new JLabel(text));
		inner.add(left);
		inner.add(right);
		add(inner);


		JPanel spacer = new JPanel();
		// The wide spacer takes up the spare row width so that the label and buttons sit together
		// at the left.
		spacer.setPreferredSize(new Dimension(1000,10));
		add(spacer);
	}

	/**
	 * The same listener is registered on both buttons, so it runs whichever side the user clicks.
	 */
	public void addActionListener(ActionListener al) {
		left.addActionListener(al);
		right.addActionListener(al);
	}
}
