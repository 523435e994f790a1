/*
 * Collects the minimum and maximum promoter lengths and a flag for stopping at a neighbouring
 * gene's boundary. These are shown as three labelled rows with matching tooltips. The getters read
 * the live control values, and getSettings captures all three into an immutable
 * PromoterBoundarySettings at the time of the call.
 */
package gui.menus.components.commonelements;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SpringUtilities;

/**
 * PromoterCalibrationPanel allows for viewing and subsequent retrieval of the settings for the minimum promoter
 * size, the maximum promoter size, and the boolean indicating whether to stop the promoter at the neighboring
 * gene's boundary.
 *
 */
public class PromoterCalibrationPanel extends JPanel {

	/**
	 * Both spinners accept whole numbers from 1 to 500000 in steps of 1. They start at 200 and
	 * 800.
	 */
	private final JSpinner minPromoterLengthSpinner = new JToolTippedSpinner(new SpinnerNumberModel(200, 1, 500000, 1));

	private final JSpinner maxPromoterLengthSpinner = new JToolTippedSpinner(new SpinnerNumberModel(800, 1, 500000, 1));

	private final JCheckBox stopAtGeneBoundary = new JCheckBox("", true);


	public PromoterCalibrationPanel() {
		this("Promoter Constraints");
	}


	public PromoterCalibrationPanel(String borderTitle) {
		super();
		initLayout(borderTitle);
	}

	private void initLayout(String borderTitle) {
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		setBorder(GuiUtilityMethods.getTitledBorder(borderTitle));

		// Labels and controls are added in pairs, one row at a time, because makeCompactGrid below
		// fills its 3 by 2 grid in the order the components were added.
		JPanel settingsPanel = new JPanel(new SpringLayout());
		JLabel lbl1 = new JLabel("Minimum promoter length: ");
		settingsPanel.add(lbl1);
		settingsPanel.add(minPromoterLengthSpinner);
		JLabel lbl2 = new JLabel("Maximum promoter length: ");
		settingsPanel.add(lbl2);
		settingsPanel.add(maxPromoterLengthSpinner);
		JLabel lbl3 = new JLabel("Stop at gene boundary: ");
		settingsPanel.add(lbl3);
		settingsPanel.add(stopAtGeneBoundary);

		String minTT = GuiUtilityMethods.wrapTextWithNewLine(
				"<html>This setting overrides any neighboring gene constraints. Furthermore, any promoter for a gene on the end of a Sequence that lacks this minimal length will be ignored.", 100, "<br>");

		lbl1.setToolTipText(minTT);
		minPromoterLengthSpinner.setToolTipText(minTT);

		String maxTT = GuiUtilityMethods.wrapTextWithNewLine(
				"<html>This setting sets the maximum allowed length for a promoter sequence. ", 100,
				"<br>");

		lbl2.setToolTipText(maxTT);
		maxPromoterLengthSpinner.setToolTipText(maxTT);

		String cbTT = GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If enabled the promoter will be truncated at the point where it overlaps a neighboring gene boundary " +
						"(subject to override by the minimum length setting).", 100,
				"<br>");

		lbl3.setToolTipText(cbTT);
		stopAtGeneBoundary.setToolTipText(cbTT);

		// The arguments give 3 rows and 2 columns, a zero initial offset, and padding of 2 between
		// cells.
		SpringUtilities.makeCompactGrid(settingsPanel, 3, 2, 0, 0, 2, 2);

		add(Box.createHorizontalStrut(5));
		add(settingsPanel);
		add(Box.createHorizontalGlue());

	}

	@Override
	public void setEnabled(boolean enabled) {
		minPromoterLengthSpinner.setEnabled(enabled);
		maxPromoterLengthSpinner.setEnabled(enabled);
		stopAtGeneBoundary.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	public int getMinPromoterSize() {
		// The cast holds because a SpinnerNumberModel built from int arguments stores Integer
		// values.
		return (Integer) minPromoterLengthSpinner.getValue();
	}

	public int getMaxPromoterSize() {
		return (Integer) maxPromoterLengthSpinner.getValue();
	}

	public PromoterBoundarySettings getSettings() {
		// The values are read at the moment of the call, so later changes in the controls do not
		// affect the returned object.
		return new PromoterBoundarySettings(getMinPromoterSize(), getMaxPromoterSize(), isStopAtBoundary());
	}

	public boolean isStopAtBoundary() {
		return stopAtGeneBoundary.isSelected();
	}

	/**
	 * As a non-static inner class, this type can only be created together with an instance of the
	 * enclosing panel, which is how getSettings creates it.
	 */
	public class PromoterBoundarySettings {
		private final int minLength;
		private final int maxLength;
		private final boolean isStopAtGeneBoundary;

		public PromoterBoundarySettings(int minLength, int maxLength, boolean isStopAtGeneBoundary) {
			this.minLength = minLength;
			this.maxLength = maxLength;
			this.isStopAtGeneBoundary = isStopAtGeneBoundary;
		}

		public int getMinLength() {
			return minLength;
		}

		public int getMaxLength() {
			return maxLength;
		}

		public boolean isStopAtGeneBoundary() {
			return isStopAtGeneBoundary;
		}
	}
}
