/*
 * Lets the user choose how background base frequencies are obtained: calculated from imported
 * Locations, taken from the Sequence Set, or typed into an embedded BGFreqPanel. The constructor
 * runs tooltips, then default selection and listeners, then layout. The two constructor flags only
 * decide which buttons are laid out; all three buttons are always created and grouped, and the
 * query methods read the selection state directly.
 */
package gui.menus.components.commonelements;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;

public class BGChoicePanel extends JPanel {

	/**
	 * All three share one ButtonGroup, so selecting one deselects the others.
	 */
	private final JRadioButton seqsetButton;
	private final JRadioButton enterButton;
	private final JRadioButton calcButton;
	
	private final BGFreqPanel bgFreqPanel;
	/**
	 * Decides only whether the matching button is added to the layout; the button itself still
	 * exists and belongs to the group.
	 */
	private final boolean allowSequenceSetChoice;
	private final boolean allowCustomChoice;
	

	public BGChoicePanel(boolean allowSequenceSetChoice,boolean allowCustomChoice) {
		this.allowCustomChoice = allowCustomChoice;
		this.allowSequenceSetChoice = allowSequenceSetChoice;
		ButtonGroup buttons = new ButtonGroup();
		seqsetButton = new JRadioButton("Use same background frequencies as chosen Sequence Set");
		enterButton = new JRadioButton("Enter background frequencies manually");
		calcButton = new JRadioButton("Calculate background frequencies from imported Locations");
		
		buttons.add(seqsetButton);
		buttons.add(enterButton);
		buttons.add(calcButton);
		// Null makes the embedded panel start at 0.25 for each base.
		bgFreqPanel = new BGFreqPanel(null);

		initTooltips();
		initSettings();
		initLayout();
	}

	private void initSettings() {
		// The manual spinners start disabled and follow the manual-entry button through the
		// listener below, so they are editable only while that option is selected.
		bgFreqPanel.setEnabled(false);
		
		enterButton.addItemListener(new ItemListener(){
			@Override
			public void itemStateChanged(ItemEvent e) {
				bgFreqPanel.setEnabled(enterButton.isSelected());
			}});
		// The Sequence Set option is preselected only when it is offered and the global setting
		// prefers it; otherwise calculate-from-Locations is preselected, and manual entry never
		// is.
		if( allowSequenceSetChoice && GlobalSettings.getInstance().isBackgroundCalculationMenuDefaultToSeqSet()  ){
			seqsetButton.setSelected(true);
		}else{
			calcButton.setSelected(true);
		}
	}

	private void initTooltips() {
		// The leading <html> makes Swing render the <br> breaks that wrapTextWithNewLine inserts.
		this.seqsetButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If your imported Locations are unlikely to differ " +
				"from the base frequencies of the underlying Sequence Set, " + "" +
				"choosing this option can save time.", 75, "<br>"));

		enterButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>" +
				"If you know the background frequencies of the imported Locations, select this option and enter the " +
				"frequencies manually.", 75,"<br>"));

		calcButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>" +
				"When this option is selected, all imported Locations are merged to eliminate " +
				"overlapping regions, and the background frequencies are calculated from these merged regions.  This can be " +
				"quite time consuming for Locations spanning a large Sequence Set.  Note that for the purpose of calculating " +
				"background frequencies, all Locations are considered to be on the plus strand.",100,"<br>"));
	}

	private void initLayout() {
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		this.setBorder(GuiUtilityMethods.getTitledBorder("Choose background frequency calculation method"));

		this.add(GuiUtilityMethods.leftAlignUsingBoxLayout(calcButton));
		
		if( allowSequenceSetChoice ){
			this.add(GuiUtilityMethods.leftAlignUsingBoxLayout(seqsetButton));
		}
		if( allowCustomChoice ){
			this.add(GuiUtilityMethods.leftAlignUsingBoxLayout(enterButton));
		}
		// Indents the frequency spinners 15 pixels beneath the radio buttons.
		JPanel bgPanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();

		bgPanel.add(Box.createHorizontalStrut(15));
		bgPanel.add(bgFreqPanel);

		this.add(bgPanel);

		this.add(Box.createVerticalGlue());
		// Caps the height at 50 so a BoxLayout parent does not stretch this panel vertically.
		this.setMaximumSize(new Dimension(2000, 50));

	}

	public boolean isCalculateBGselected() {
		return this.calcButton.isSelected();
	}

	/**
	 * Returns the spinner values in A, C, G, T order whichever option is selected.
	 */
	public double[] getManualBackgroundFrequencies() {
		return this.bgFreqPanel.getCurrentBackgroundFrequenceies();
	}

	public boolean isUseSequenceSetSelected() {
		return seqsetButton.isSelected();
	}
	public void selectUseSequenceSet(){
		seqsetButton.setSelected(true);
	}
	
	public boolean isEnterManuallySelected(){
		return enterButton.isSelected();
	}

	/**
	 * Adds all four manual values even when manual entry is not selected; the defaults give 0.25 ×
	 * 4 = 1.0.
	 */
	public double getSumOfEnteredBackgroundFrequencies() {
		double[] bgs = getManualBackgroundFrequencies();
		double sum = 0;
		for( int i =0 ;i < bgs.length ; i++){
			sum+=bgs[i];
		}
		return sum;
	}
	
	

}
