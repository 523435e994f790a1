/*
 * Four spinners hold background frequencies for A, C, G and T, read and written as an array in
 * that order. Each spinner accepts 0.01 to 1 in steps of 0.01, starting from the given array or
 * 0.25 each when it is null. Change listeners and the enabled state are applied to all four
 * spinners together, and a static check turns any frequency array into an error message or null.
 */
package gui.menus.components.commonelements;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeListener;

import org.apache.commons.math.util.MathUtils;

import utilities.gui.GuiUtilityMethods;

public class BGFreqPanel extends JPanel {

	private final JToolTippedSpinner aSpinner;
	private final JToolTippedSpinner cSpinner;
	private final JToolTippedSpinner gSpinner;
	private final JToolTippedSpinner tSpinner;

	public BGFreqPanel(double[] acgt) {
		double[] start = acgt != null ? acgt : new double[] { .25, .25, .25, .25 };
		// A non-null start array needs at least four entries, and SpinnerNumberModel throws
		// IllegalArgumentException for a start value outside 0.01 to 1.
		aSpinner = new JToolTippedSpinner(new SpinnerNumberModel(start[0], .01, 1, .01));
		cSpinner = new JToolTippedSpinner(new SpinnerNumberModel(start[1], .01, 1, .01));
		gSpinner = new JToolTippedSpinner(new SpinnerNumberModel(start[2], .01, 1, .01));
		tSpinner = new JToolTippedSpinner(new SpinnerNumberModel(start[3], .01, 1, .01));
		initLayout();
	}

	/**
	 * Builds one cell: coloured header label on the left, spinner filling the rest, outlined in
	 * the label colour, with a preferred size of 75×22.
	 */
	private JPanel getSpinBox(JSpinner spin, String header, Color lblColor) {

		JPanel p = new JPanel(new BorderLayout());
		JLabel lbl = GuiUtilityMethods.getHeaderLabel(header);
		lbl.setBackground(lblColor);
		p.add(lbl, BorderLayout.WEST);
		p.add(spin, BorderLayout.CENTER);
		p.setBorder(new LineBorder(lblColor, 1));
		p.setPreferredSize(new Dimension(75, 22));
		return p;
	}

	private void initLayout() {

		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		// Cell colours alternate dark blue and black across the four bases.
		JPanel a = getSpinBox(aSpinner, "A:", new Color(0, 0, 75));
		JPanel c = getSpinBox(cSpinner, "C:", new Color(0, 0, 0));
		JPanel g = getSpinBox(gSpinner, "G:", new Color(0, 0, 75));
		JPanel t = getSpinBox(tSpinner, "T:", new Color(0, 0, 0));
		JPanel grid = new JPanel(new GridLayout(1, 4));
		grid.add(a);
		grid.add(c);
		grid.add(g);
		grid.add(t);
		JPanel enterPanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
		// A 3-pixel left inset; the trailing glue keeps the grid pushed to the left.
		enterPanel.add(Box.createHorizontalStrut(3));

		enterPanel.add(grid);
		enterPanel.add(Box.createHorizontalGlue());
		add(enterPanel);

		this.add(Box.createVerticalGlue());

	}

	public void addChangeListener(ChangeListener listener) {
		aSpinner.addChangeListener(listener);
		cSpinner.addChangeListener(listener);
		gSpinner.addChangeListener(listener);
		tSpinner.addChangeListener(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		aSpinner.removeChangeListener(listener);
		cSpinner.removeChangeListener(listener);
		gSpinner.removeChangeListener(listener);
		tSpinner.removeChangeListener(listener);
	}

	public double[] getCurrentBackgroundFrequenceies() {
		double[] bgs = new double[4];
		// The casts hold because each model was built from double arguments, so its values are
		// Double.
		bgs[0] = (Double) aSpinner.getValue();
		bgs[1] = (Double) cSpinner.getValue();
		bgs[2] = (Double) gSpinner.getValue();
		bgs[3] = (Double) tSpinner.getValue();
		return bgs;
	}
	/**
	 * Expects at least four values in A, C, G, T order.
	 */
	public void setCurrentBackgroundFrequences( double[] bg){
		aSpinner.setValue( bg[0]);
		cSpinner.setValue( bg[1]);
		gSpinner.setValue( bg[2]);
		tSpinner.setValue( bg[3]);
	}
	
	/**
	 * Returns null when acceptable. A negative entry returns at once; otherwise the sum must lie
	 * in 0.99 to 1.01. Example: {0.3, 0.3, 0.3, 0.3} sums to 1.2 and yields the "should not
	 * exceed" message showing 1.2; an empty array sums to 0 and yields the "close to 1.00"
	 * message.
	 */
	public static String validateBGfrequenciesReturnErrorMessageIfNotOK( double[] acgt){
		double sum = 0 ;
		for( int i = 0 ; i < acgt.length ; i++){
			sum += acgt[i];
			if( acgt[i] < 0 ){
				return "Background frequency can not be less than zero";
			}
		}
		
		if (sum < .99 ){
			return "Sum of background frequencies (" +MathUtils.round(sum, 2) + ") should be close to 1.00";
		}
		
		if( sum > 1.01){
			return "Sum of background frequencies (" +MathUtils.round(sum, 2) + ") should not exceed 1.00";
		}
		return null;
	}

	/**
	 * JPanel.setEnabled does not reach child components, so each spinner is switched explicitly.
	 */
	@Override
	public void setEnabled( boolean enabled ){
		this.aSpinner.setEnabled(enabled);
		this.cSpinner.setEnabled(enabled);
		this.gSpinner.setEnabled(enabled);
		this.tSpinner.setEnabled(enabled);
		super.setEnabled(enabled);
	}

}
