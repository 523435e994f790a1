/*
 * Shows a color sample that holds a Change button, followed by a text label, and lets the user
 * replace the color through a JColorChooser dialog. The chosen color is kept in currentColor and
 * mirrored on both the sample and the button. Callers read it back through getColor, optionally
 * with a forced opacity.
 */
package gui.menus.util.compactPlot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import utilities.gui.GuiUtilityMethods;

public class ColorChoicePanel extends JPanel {
	private Color currentColor;
	private String text;
	private final JButton cButton;
	private final JPanel sample;

	public ColorChoicePanel(String text, Color startColor) {
		currentColor = startColor;
		this.text = text;

		sample = new JPanel();
		cButton = new JButton("Change");
		cButton.setBackground(currentColor);
		cButton.setFont(cButton.getFont().deriveFont(9f));
		initListeners();
		initSettings();
		initLayout();
	}


	public void initListeners() {
		cButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// showDialog returns null when the dialog is cancelled, and then the old color and
				// both backgrounds stay as they were.
				Color c = JColorChooser.showDialog(ColorChoicePanel.this, "Choose color", currentColor);
				if (c != null) {
					currentColor = c;
					sample.setBackground(c);
					cButton.setBackground(c);
				}
			}
		});
	}

	public void initSettings() {
		sample.setBackground(currentColor);
	}

	public void initLayout() {
		// Zero margins keep the button compact inside the sample panel.
		cButton.setMargin(new Insets(0, 0, 0, 0));
		sample.putClientProperty("substancelaf.colorizationFactor", 1.0);
		sample.add(cButton);

		sample.setBorder(new BevelBorder(BevelBorder.RAISED));
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		add(sample);

		add(Box.createHorizontalStrut(5));
		add(new JLabel(text));

//		strip away the maximum size restriction on this panel
		JPanel spaceHolder = new JPanel();
		// The 2000-pixel preferred width lets this spacer take the spare row width, so the sample
		// and the label stay at the left.
		spaceHolder.setPreferredSize(new Dimension(2000, 5));
		add(spaceHolder);

		add(Box.createHorizontalGlue());
	}

	public Color getColor() {
		return currentColor;
	}

	//	forces a specific opacity instead of returning the opacity of the current color
	public Color getColor(int alpha) {
		return GuiUtilityMethods.changeOpacity(currentColor, alpha);
	}
}
