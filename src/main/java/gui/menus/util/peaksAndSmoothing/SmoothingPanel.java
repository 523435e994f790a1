/*
 * Builds a titled Swing panel of smoothing inputs and turns the current input values into a
 * SmoothingSettings object. The constructor runs initListeners, then initSettings, then
 * initLayout. A listener ties the spike-limit spinner's enabled state to its checkbox. The layout
 * places each input in its own labelled row and adds a merge-operation row only when asked.
 * getSmoothingSettings reads every input at the moment it is called, so callers get whatever the
 * user last entered.
 */
package gui.menus.util.peaksAndSmoothing;

import annotations.enums.DataMergeOperation;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import utilities.gui.GuiUtilityMethods;

public class SmoothingPanel extends JPanel{	
	
	/**
	 * Flank span in bp: default 500, allowed range 50 to 10000, step 1. The integer model makes
	 * getValue return an Integer, which the cast in getSmoothingSettings depends on.
	 */
	private final JToolTippedSpinner spinnerSmoothingWindowSpan = new JToolTippedSpinner(new SpinnerNumberModel(500, 50, 10000, 1));
	/**
	 * Minimum sum of weights: default 1.01, range 0.01 to 100, step 0.01. The double model yields
	 * a Double.
	 */
	private final JToolTippedSpinner spinnerMinWeightedLocationCount = new JToolTippedSpinner(new SpinnerNumberModel(1.01, 0.01, 100.00, 0.01));
	/**
	 * Largest gap to interpolate, in bp: default 100, range 0 to 10000. A value of 0 is allowed.
	 */
	private final JToolTippedSpinner spinnerMaxGapToInterpolate = new JToolTippedSpinner(new SpinnerNumberModel(100, 0, 10000, 1));
	/**
	 * Largest allowed spike change: default 0.5, range 0.01 to 1000. It is read only while the
	 * spike checkbox is selected.
	 */
	private final JToolTippedSpinner spinnerDataSpikeMaxChange = new JToolTippedSpinner(new SpinnerNumberModel(0.5, 0.01, 1000.00, 0.01));
	private final GenericComboBox<DataMergeOperation> comboDataMergeOperation;
	private final JCheckBox checkboxDataSpikeFilter = new JCheckBox();
	/**
	 * The constructor sets this flag before initLayout runs, because initLayout reads it. The
	 * combo box itself is always created whether or not this flag is set.
	 */
	private final boolean showMergeOperationCombo;

	public SmoothingPanel(boolean showMergeOperationCombo) {
		comboDataMergeOperation = new GenericComboBox<DataMergeOperation> (DataMergeOperation.getOrderedList());
		this.showMergeOperationCombo = showMergeOperationCombo;
		// Listeners are attached before initSettings. Because of this, the setSelected(true) call
		// there goes through the listener and sets the spinner's enabled state to match the
		// checkbox.
		initListeners();
		initSettings();
		initLayout();	
	}
	private void initListeners(){
		checkboxDataSpikeFilter.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Unchecking the box disables the spike spinner, and checking it enables the
				// spinner again.
				spinnerDataSpikeMaxChange.setEnabled(checkboxDataSpikeFilter.isSelected());
			}
		});
	}
	private void initSettings(){
		checkboxDataSpikeFilter.setSelected(true);
		// Median is the default, so a merge operation is still returned when the combo box is
		// hidden.
		comboDataMergeOperation.setObjectAsSelected(DataMergeOperation.Median);
	}
	/**
	 * The change fires the item listener, so the spike spinner is enabled or disabled to match.
	 */
	public void setSpikeFilterSelected(boolean select) {
		checkboxDataSpikeFilter.setSelected(select);
	}
	private void initLayout(){
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(GuiUtilityMethods.getSimpleTitledBorder("Smoothing Settings"));
		
		JPanel pWindow = GuiUtilityMethods.leftAlignUsingBoxLayout(spinnerSmoothingWindowSpan, " Smoothing window flank span (bp)");
        JPanel pGap = GuiUtilityMethods.leftAlignUsingBoxLayout(spinnerMaxGapToInterpolate, " Maximum gap for data interpolation (bp)");
        JPanel pWeight = GuiUtilityMethods.leftAlignUsingBoxLayout(spinnerMinWeightedLocationCount, " Minimum weighted location count for inclusion");
        JPanel pSpike = GuiUtilityMethods.leftAlignUsingBoxLayout(checkboxDataSpikeFilter, spinnerDataSpikeMaxChange, new JLabel (" Reduce spikes in data (max change relative to flanking Locations)"));
        
		// Rows are stacked top to bottom as window, weight, gap and spike, with a 3-pixel strut
		// between each pair.
		add(pWindow);
		add(Box.createVerticalStrut(3));
		add (pWeight);
		add(Box.createVerticalStrut(3));	
		add(pGap);
		add(Box.createVerticalStrut(3));
		add(pSpike);
		// The merge row is added below all other rows, and only when the constructor flag is true.
		if (showMergeOperationCombo){
			JPanel mergePanel = GuiUtilityMethods.getInternalComboPanel(comboDataMergeOperation.getJComboBox(), "Select data-merge approach");
			mergePanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Determines how values are combined when multiple smoothed values are calculated for each base.", 100, "<br>"));
			JPanel shell = new JPanel(new BorderLayout());
			shell.add(mergePanel, BorderLayout.CENTER);
			add(shell);
		}
		pWindow.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>For each base, the smoothed value incorporates those values associated with the <b>Location</b>(s) with midpoints less than or equal to the entered distance.  The weight assigned to each value reduces "
				+ "with distance, down to a weight of 0.0455 (two standard deviations in a normal distribution) for the maximum allowed distance.", 100, "<br>"));
        			
		pWeight.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>The weighting scheme is described in the 'Smoothing window' tooltip.  This setting provides the minimum sum of weights for values within the smoothing span."
				+ "If the minimum is not exceeded, no value is assigned (though it may be interpolated... see below).", 100, "<br>"));
		
		pGap.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>For each base, it is possible that no value will be available (e.g. nothing within the smoothing range or nothing passing the weight cutoff)."
				+ "  In these cases, a linear interpolation of the missing value using the first available smoothed flanking values, provided that the gap of missing values is"
				+ " not larger than the cutoff designated here.", 100, "<br>"));
		
		String tt = GuiUtilityMethods.wrapTextWithNewLine("<html>False peaks can sometimes appear because of a large spike from a single <b>Location</b>."
				+ "Smoothing can be insufficient to suppress these spikes, so this setting applies a 'pre-filter' that requires that no <b>Location</b> value can exceed that of the min-max range defined by the flanking values by more than the entered value.  "
				+ "For example, if a value of '3.5' is flanked by values of '0.5' and '1.4', and the entered value is '1.0', the '3.5' is reduced to '2.4'.", 100, "<br>");
		// The same tooltip is set on both the checkbox and its row panel.
		checkboxDataSpikeFilter.setToolTipText(tt);
		pSpike.setToolTipText(tt);
		
	}	

	public SmoothingSettings getSmoothingSettings(){
		// An unchecked spike filter is passed on as null rather than as the spinner's value.
		Double spike = checkboxDataSpikeFilter.isSelected()? (Double) spinnerDataSpikeMaxChange.getValue():null;
		return new SmoothingSettings(
				(Integer) spinnerSmoothingWindowSpan.getValue(), 
				(Double) spinnerMinWeightedLocationCount.getValue(), 
				(Integer) spinnerMaxGapToInterpolate.getValue(), 
				spike, 
				comboDataMergeOperation.getCurrentSelectedObject());
	}

}
