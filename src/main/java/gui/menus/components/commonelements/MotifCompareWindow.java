/*
 * Shows two motif logos stacked one above the other, each under its name in bold italic, with a
 * close button at the bottom and the Enter key bound to that button. The constructor stores both
 * motifs and the dimension, wires the close action, then builds the layout. Both logos get the
 * same per-position width, taken from the first motif's length, so their columns line up when the
 * two motifs are the same length.
 */
package gui.menus.components.commonelements;

import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import gui.menus.components.motif.AbstractMotifLogoLabel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

/**
 * This class is a JPanel that displays the motif logo for a MotifHit next to the actual full motif for
 * visual comparison.
 */
public class MotifCompareWindow extends JPanel {

	private final JButton closeButton = new JButton(StaticSettings.ICON_YES);
	private final ScorableSeq motif1;
	private final ScorableSeq motif2;
	private final Dimension menuDim;


	/**
	 * The realMotif is shown on top and motifFromHit below it. The dim argument only sets how wide
	 * each logo position is drawn.
	 */
	public MotifCompareWindow(Dimension dim, ScorableSeq realMotif, ScorableSeq motifFromHit) {
		super();
		closeButton.setToolTipText("Close Window");
		motif1 = realMotif;
		motif2 = motifFromHit;
		menuDim = dim;
		initButtons();

		initLayout();
	}

	private void initLayout() {
		setLayout(new BorderLayout());
		JPanel motifPanel = new JPanel();
		motifPanel.setLayout(new BoxLayout(motifPanel, BoxLayout.PAGE_AXIS));

		JLabel label1 = new JLabel(motif1.getName());
		JLabel label2 = new JLabel(motif2.getName());

		Font f = label1.getFont().deriveFont(Font.BOLD | Font.ITALIC);
		label1.setFont(f);
		label2.setFont(f);


		// Both logos share the width per position, computed from the first motif's length. For
		// example, a width of 600 and a length of 12 gives 50, while a length of 7 gives 85.71,
		// which the int cast below cuts to 85.
		double prefWidth = menuDim.getWidth() / motif1.getLength();
		JPanel mpOuter1 = new JPanel(new BorderLayout());
		JPanel mp1 = new JPanel();
		mp1.setLayout(new BoxLayout(mp1, BoxLayout.PAGE_AXIS));
		mp1.setBorder(new BevelBorder(BevelBorder.RAISED));

		JPanel mpOuter2 = new JPanel(new BorderLayout());
		JPanel mp2 = new JPanel();
		mp2.setLayout(new BoxLayout(mp2, BoxLayout.PAGE_AXIS));
		mp2.setBorder(new BevelBorder(BevelBorder.RAISED));

		mpOuter1.add(label1, BorderLayout.NORTH);
		// The literal 75 and the two boolean flags are passed unchanged to
		// MotifUtilities.getLogoLabel, so both logos are drawn with the same settings.
		AbstractMotifLogoLabel ml1 = MotifUtilities.getLogoLabel(motif1, 75, (int) prefWidth, true, false);

		mp1.add(ml1);
		mpOuter1.add(mp1, BorderLayout.CENTER);

		mpOuter2.add(label2, BorderLayout.NORTH);
		AbstractMotifLogoLabel ml2 = MotifUtilities.getLogoLabel(motif2, 75, (int) prefWidth, true, false);
		mp2.add(ml2);

		mpOuter2.add(mp2, BorderLayout.CENTER);
		motifPanel.add(mpOuter1);
		motifPanel.add(mpOuter2);
		// The vertical glue takes up any spare height below the two logo blocks, so they stay
		// packed at the top.
		motifPanel.add(Box.createVerticalGlue());
		JPanel buttonPanel = new JPanel(new GridLayout(1, 1));
		buttonPanel.add(closeButton);

		add(motifPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

	}

	private void initButtons() {
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The close action hands this panel to GuiUtilityMethods.closeFrame, so whatever
				// window holds it is closed from inside the panel.
				GuiUtilityMethods.closeFrame(MotifCompareWindow.this);

			}
		});
		// The WHEN_FOCUSED map fires only while this panel itself has keyboard focus. Enter is
		// ignored if focus is on a child component.
		InputMap inputMap = getInputMap(JComponent.WHEN_FOCUSED);
		ActionMap actionMap = getActionMap();

		KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
				0);

		//map the enter key to the close button.
		inputMap.put(enterKey,
				"Enter");
		actionMap.put("Enter", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The key action clicks the button instead of calling closeFrame directly, so
				// Enter and a mouse click run the same listener.
				closeButton.doClick();
			}
		});

	}


}
