/*
 * Asks for a width and a height through two spinners limited to 100 to 5000 in steps of 1. Submit
 * stores the pair and closes the enclosing frame, while cancel closes it without storing anything.
 * The caller reads the stored pair afterwards through getWHOrNullIfCancel.
 */
package gui.menus.components.commonelements;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import utilities.gui.GuiUtilityMethods;

public class WidthHeightPanel extends MenuPanel {

	private final JToolTippedSpinner wSpin, hSpin;
	/**
	 * Stays null unless submit is pressed, which is how a cancel is told apart from a submit.
	 */
	private int[] result = null;


	public WidthHeightPanel(final int wDefault, final int hDefault) {
		super(true, true, false);
		// SpinnerNumberModel throws IllegalArgumentException when the default is outside 100 to
		// 5000, so a default of 50 would fail here.
		wSpin = new JToolTippedSpinner(new SpinnerNumberModel(wDefault, 100, 5000, 1));
		hSpin = new JToolTippedSpinner(new SpinnerNumberModel(hDefault, 100, 5000, 1));

		Dimension d = new Dimension(74,25);
		wSpin.setPreferredSize(d);
		hSpin.setPreferredSize(d);

		this.setFocusable(false);
		wSpin.requestFocus();

		initLayout();
		initButtons();
	}

	private void initLayout(){
		JPanel p = new JPanel(new GridLayout(1,2));
		p.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3, wSpin, " Width"));
		p.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3, hSpin, " Height"));
		add(p, BorderLayout.CENTER);
	}

	private void initButtons(){
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				GuiUtilityMethods.closeFrame(WidthHeightPanel.this);
			}
		});
		submitButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				boolean ok = attemptToFinalize();
				if(ok){
					GuiUtilityMethods.closeFrame(WidthHeightPanel.this);
				}
			}
		});
	}

	private boolean attemptToFinalize(){
		// The casts succeed because the models were built from int values and so hold Integer
		// objects.
		int w = (Integer)wSpin.getValue();
		int h = (Integer)hSpin.getValue();
		
		// No further checks are needed because the spinner models already keep both values in
		// range, so this always returns true.
		this.result = new int[] {w, h};
		
		return true;
	}
	
	public int[] getWHOrNullIfCancel(){
		return this.result;
	}
}
