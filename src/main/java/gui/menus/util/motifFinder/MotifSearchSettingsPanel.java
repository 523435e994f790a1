/*
 * Builds a Swing panel for motif-search parameters: motif width, number of motifs, pseudocounts,
 * optional refined and iteratively refined motifs with a minimum percentage of sequences, and
 * search speed. It then turns the current selections into a MotifSearchConfiguration. The
 * constructor builds the two combo boxes, then attaches listeners, applies defaults and lays out
 * the components, in that order. The listeners keep the percentage combo enabled only while at
 * least one refinement checkbox is ticked. getSearchConfiguation reads every control at the moment
 * it is called, so the result reflects whatever the user has set, plus the background source and
 * Markov order the caller passes in.
 */
package gui.menus.util.motifFinder;

import annotations.interfaces.Annotated;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import utilities.gui.GuiUtilityMethods;
import utilities.motiffinding.MotifSearchConfiguration;

public class MotifSearchSettingsPanel extends JPanel{
	
	
	/**
	 * Filled with every SearchSpeed value; initSettings selects Normal as the default.
	 */
	private final GenericComboBox<SearchSpeed> speedCombo;
	/**
	 * Holds display strings such as "25%" rather than numbers; getSearchConfiguation strips the
	 * trailing percent sign to get the integer.
	 */
	private final GenericComboBox<String> percentSeqsCombo;
	
	/**
	 * Defaults to 5 and is bounded from 1 to 100 in steps of 1.
	 */
	private final JSpinner numMotifsToFindSpinner = new JToolTippedSpinner(new SpinnerNumberModel(5,1,100,1));
	/**
	 * Width in base pairs; defaults to 12 and may range from 4 to 100.
	 */
	private final JSpinner motifWidthSpinner = new JToolTippedSpinner(new SpinnerNumberModel(12,4,100,1));

	
	private final JCheckBox includePseudoCountsCheckBox= new JCheckBox("Include pseudocounts in detected motifs");
	private final JCheckBox includeRefinedVersionCheckBox = new JCheckBox("Create additional refined motif (if information is improved)");
	private final JCheckBox includeIterativelyRefinedVersionCheckBox = new JCheckBox("Create additional iteratively refined motif (if information is improved)");

	
	public MotifSearchSettingsPanel(){
		speedCombo = new GenericComboBox<SearchSpeed>(Arrays.asList(SearchSpeed.values()));
		List<String> percentSeqs = new ArrayList<String>();
		// Produces 18 entries, from 10% to 95% in steps of 5 (10%, 15%, ..., 95%).
		for (int i =10; i <=95; i=i+5) percentSeqs.add(i+"%");
		percentSeqsCombo  = new GenericComboBox<String>(percentSeqs, false);
		// Listeners are attached before initSettings ticks the refinement boxes, so those state
		// changes fire the listeners and the percentage combo's enabled state matches the defaults
		// from the start.
		initListeners();
		initSettings();
		initLayout();
	}
	

	private void initListeners(){
		includeRefinedVersionCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// The combo is enabled if either refinement is ticked; for example, unticking only
				// the refined box leaves it enabled while the iterative box is still ticked.
				percentSeqsCombo.getJComboBox().setEnabled(includeRefinedVersionCheckBox.isSelected() || includeIterativelyRefinedVersionCheckBox.isSelected());
			}
		});
		
		// The same rule sits on both checkboxes, so a change to either one re-evaluates both.
		includeIterativelyRefinedVersionCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				percentSeqsCombo.getJComboBox().setEnabled(includeRefinedVersionCheckBox.isSelected() || includeIterativelyRefinedVersionCheckBox.isSelected());
			}
		});

	}
	
	private void initLayout(){
		
		// Stacks three groups vertically: basic settings, refined-motif settings and the speed
		// selector.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(GuiUtilityMethods.getTitledBorder("Motif search parameters"));
		
		
		JPanel basicSettingsPanel = GuiUtilityMethods.getOtherBoxLayoutPanel("Basic settings", Color.BLACK);
		JPanel numMotifsPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3,numMotifsToFindSpinner, " Enter number of motifs to find (not including any refined motifs)");		
		JPanel motifWidthPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3,motifWidthSpinner, " Enter desired motif width (bp)");
		JPanel pseudoPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(includePseudoCountsCheckBox);
		// Width is added before the motif count, so the on-screen order differs from the order in
		// which the rows are built above.
		basicSettingsPanel.add(motifWidthPanel);
		basicSettingsPanel.add(Box.createVerticalStrut(3));
		basicSettingsPanel.add(numMotifsPanel);
		basicSettingsPanel.add(Box.createVerticalStrut(3));
		basicSettingsPanel.add(pseudoPanel);
		
		JPanel refinedSettingsPanel = GuiUtilityMethods.getOtherBoxLayoutPanel("Refined Motif settings", Color.BLACK);
		JPanel cullPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(includeRefinedVersionCheckBox);
		JPanel loopPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(includeIterativelyRefinedVersionCheckBox);
		JPanel percentPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3,percentSeqsCombo.getJComboBox(), " Minimum % of sequences to include in refined motif.");
		percentPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If you choose to include refined motifs, this parameter determines the minimum number of sequences that will be used in" +
				" the refined motif.", 100, "<br>"));
		// Caps the combo's size so the BoxLayout row does not stretch it across the full width of
		// the panel.
		percentSeqsCombo.getJComboBox().setMaximumSize(new Dimension(50,30));
		refinedSettingsPanel.add(cullPanel);
		refinedSettingsPanel.add(loopPanel);
		refinedSettingsPanel.add(Box.createVerticalStrut(1));
		refinedSettingsPanel.add(percentPanel);

		
		
		JPanel speedPanel = GuiUtilityMethods.getComboPanel(speedCombo,"Select search speed", Color.BLACK);
		speedPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
						"<html>Slower speed gives higher quality results.", 100, "<br>"));
		
		
		add(basicSettingsPanel);
		add(refinedSettingsPanel);
		add(speedPanel);
		
		
		// Limits how far the panel can grow when the parent's layout honours maximum sizes: up to
		// 2000 wide but only 60 high.
		setMaximumSize(new Dimension(2000,60));
		
		includeRefinedVersionCheckBox.setToolTipText(GuiUtilityMethods
				.wrapTextWithNewLine("<html>Will refine the motif by removing poor matches (i.e. those that reduce the overall information content) "
						+ "until up to <i>x%</i> of the input sequences are removed (where 'x' is set in the pull-down menu below).  "
						+ "This result is displayed in addition to the results obtained from all sequences, and can be identified by "
						+ "the suffix <i>[cull]</i> in the name.", 100, "<br>"));
		includeIterativelyRefinedVersionCheckBox.setToolTipText(GuiUtilityMethods
				.wrapTextWithNewLine("<html>This is a more computationally expensive iterative version of the procedure described for the refinement above." +
						"  This result is displayed in addition to the results obtained from all sequences, and can be identified by " +
						"the suffix <i>[loop]</i> in the name." , 100, "<br>"));
		includePseudoCountsCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The motif presented in the results table will include " +
				"pseudocounts based on background-frequency.", 100, "<br>"));
		
		numMotifsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The motif-finder will continue until the selected number of motifs are found.  " +
				"After each motif is found, the core region of the motif is masked before the next search begins.  " +
				"A search can be stopped at any time using the <i>Cancel Search</i> button.  All motifs found to that " +
				"point will remain in the results table." , 100, "<br>"));
		
		motifWidthPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Enter the desired motif size.  " +
				"If you would like to sample multiple different sizes, you can run the utility several times with different width settings " +
				"(the found motifs will accumulate in the results table)" , 100, "<br>"));
	}
	
	
	/**
	 * Defaults: all three checkboxes ticked, a 25% minimum and Normal speed; the spinners keep
	 * their model defaults of 5 motifs and width 12.
	 */
	private void initSettings(){
		includePseudoCountsCheckBox.setSelected(true);
		includeRefinedVersionCheckBox.setSelected(true);
		includeIterativelyRefinedVersionCheckBox.setSelected(true);
		// The string must match one of the generated entries exactly, including the percent sign.
		percentSeqsCombo.setObjectAsSelected("25%");
		speedCombo.setObjectAsSelected(SearchSpeed.Normal);
	}

	/**
	 * Reads every control at call time; bgSourceLsOrSs and markovOrder are passed through
	 * unchanged into the configuration.
	 */
	public MotifSearchConfiguration getSearchConfiguation(Annotated bgSourceLsOrSs, int markovOrder){
		SearchSpeed speed = speedCombo.getCurrentSelectedObject();
		boolean includePseudocounts = includePseudoCountsCheckBox.isSelected();
		boolean includeRefined = includeRefinedVersionCheckBox.isSelected();
		boolean includeIterativeRefined = includeIterativelyRefinedVersionCheckBox.isSelected();
		// Both spinner models were built from int values, so getValue yields an Integer here.
		int motifSize = (Integer) motifWidthSpinner.getValue();
		int numMotifsToFind = (Integer) numMotifsToFindSpinner.getValue();
		String pS = percentSeqsCombo.getCurrentSelectedObject();
		// Drops the last character to parse the number; for example, "25%" becomes substring "25",
		// which becomes 25.
		int percentSeqsToInclude = Integer.parseInt(pS.substring(0, pS.length()-1));
		
		MotifSearchConfiguration config = new MotifSearchConfiguration(
				motifSize, 
				numMotifsToFind, 
				speed, 
				includePseudocounts, 
				includeRefined, 
				includeIterativeRefined, 
				percentSeqsToInclude, 
				bgSourceLsOrSs,
				markovOrder);
				
		return config;
				

	}
}
