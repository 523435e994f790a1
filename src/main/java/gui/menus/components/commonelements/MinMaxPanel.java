package gui.menus.components.commonelements;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import org.apache.commons.math.util.MathUtils;

import utilities.gui.GuiUtilityMethods;

/**
 * A class for determining min and max values from a user.
 * 
 *
 */
public class MinMaxPanel extends MenuPanel {

	private final JToolTippedSpinner minSpin, maxSpin;

	private double[] result = null;

	public MinMaxPanel(double minDefault, double maxDefault) {

		super(true, true, false);

		// Defaults are rounded to two decimals, then min is capped at 0 and max floored at 0. For
		// example, a minDefault of 3.456 becomes 0 and a maxDefault of -2 becomes 0.
		minDefault = Math.min(0, MathUtils.round(minDefault, 2));
		maxDefault = Math.max(0, MathUtils.round(maxDefault, 2));

		// The lower bound extends below -1000000 when the default is lower, so the model accepts
		// it. The upper bound of 0 keeps min from ever being positive.
		this.minSpin = new JToolTippedSpinner(new SpinnerNumberModel(minDefault,
		                                                             Math.min(minDefault,
		                                                                      -1000000),
		                                                             0.0d,
		                                                             0.01d));

		// The lower bound of 0 keeps max from ever being negative. The upper bound grows past
		// 1000000 to fit the default.
		this.maxSpin = new JToolTippedSpinner(new SpinnerNumberModel(maxDefault,
		                                                             0.0d,
		                                                             Math.max(maxDefault,
		                                                                      1000000),
		                                                             0.01d));

		Dimension d = new Dimension(74, 25);
		this.minSpin.setPreferredSize(d);
		this.maxSpin.setPreferredSize(d);

		setFocusable(false);
		this.minSpin.requestFocus();

		initLayout();
		initButtons();
	}

	/**
	 * Initializes the layout of this panel.
	 */
	private void initLayout() {
		JPanel p = GuiUtilityMethods.getBasicBoxLayoutPanel();

		p.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3,
		                                                this.minSpin,
		                                                " Min. y-axis value"));

		p.add(Box.createVerticalStrut(3));

		p.add(GuiUtilityMethods.leftAlignUsingBoxLayout(3,
		                                                this.maxSpin,
		                                                " Max. y-axis value"));

		add(p, BorderLayout.CENTER);
	}

	/**
	 * Initializes the listeners for the submit/cancel buttons.
	 */
	private void initButtons() {
		this.cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				GuiUtilityMethods.closeFrame(MinMaxPanel.this);
			}
		});

		this.submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean ok = attemptToFinalize();
				if (ok)
					GuiUtilityMethods.closeFrame(MinMaxPanel.this);
			}
		});
	}

	/**
	 * Attempts to close the menu panel with the max and min values provided by
	 * the user. Will fail if the max value is not strictly greater than the min
	 * value.
	 *
	 * @return "true" if OK (i.e. max strictly greater than min).
	 */
	private boolean attemptToFinalize() {
		double min = ((Double) this.minSpin.getValue()).doubleValue();
		double max = ((Double) this.maxSpin.getValue()).doubleValue();
		// Equal values are rejected. Because min <= 0 <= max, this fails only when both are 0.
		if (min >= max) {
			JOptionPane.showMessageDialog(this,
			                              "Max value must exceed min value");
			return false;
		}

		// The result is set only on a valid submit. A cancel leaves it null.
		this.result = new double[] { min, max };
		return true;
	}

	/**
	 * Returns the min and max values entered, or null if the user cancelled.
	 * 
	 * @return min and max values or null if canceled.
	 */
	public double[] getMinMaxOrNullIfCancel() {
		return this.result;
	}

}
