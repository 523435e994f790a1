/*
 * A Swing panel with four mutually exclusive motif location scoring modes as radio buttons, a
 * length-correction checkbox and an embedded background-model panel. An item listener on each
 * radio button enables the Markov spinner and the checkbox only while p-value scoring is selected.
 * getScoreSettings packs the chosen mode, the Markov order, the background and the correction flag
 * into a MotifLocationScoringSettings. Sequence set selections this panel receives as a listener
 * are passed on to the embedded panel.
 */
package gui.menus.components.motif;

import annotations.SequenceSet;
import annotations.enums.MotifScoreType;
import annotations.interfaces.Annotated;
import annotations.motifs.MotifLocationScoringSettings;

import gui.interfaces.SelectionListener;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import settings.DefaultSettings;
import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;

public class ScoringTypePanel extends JPanel implements SelectionListener<SequenceSet>  {
	private final JRadioButton scoreMaxButton, scoreCumulativeButton, wScoreButton, scorePvalButton;
	private final ButtonGroup group;
	private final ScoringTypeMarkovAndBackgroundPanel markovPanel; 
	private final JCheckBox correctLengthCheckbox;
	
	public ScoringTypePanel() {
		scoreMaxButton = new JRadioButton("Use maximum motif score for each Location");
		wScoreButton = new JRadioButton("Use Sinha's w-score for each Location (slower)");
		scoreCumulativeButton = new JRadioButton("Use cumulative motif score for each Location");
		scorePvalButton = new JRadioButton("Use maximum motif score -log10 p-value for each Location");
		
		// The group allows only one selected button. After initSettings selects the maximum-score
		// button, user clicks keep exactly one button selected.
		group = new ButtonGroup();
		group.add(scoreMaxButton);
		group.add(scorePvalButton);
		group.add(wScoreButton);
		group.add(scoreCumulativeButton);
		
		// Built as an internal panel without its own sequence-set chooser, so sequence set changes
		// reach it only through newSelection and updateSequenceSet.
		markovPanel = new ScoringTypeMarkovAndBackgroundPanel(true);
		correctLengthCheckbox = new JCheckBox("Apply Location length correction (p-value only)");
		
		// Listeners must be attached before initSettings. Then setSelected(true) on the
		// maximum-score button fires updateEnabledStates, which starts the spinner and checkbox
		// disabled.
		initListeners();
		initSettings();
		initLayout();
	}
	
	
	private void initListeners() {
		ItemListener update = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateEnabledStates();		
			}
		
		};
		
		scoreMaxButton.addItemListener(update);
		scoreCumulativeButton.addItemListener(update);
		wScoreButton.addItemListener(update);
		scorePvalButton.addItemListener(update);
	}
	
	
	
	private void initSettings() {
		SequenceSet seqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		markovPanel.updateSequenceSet(seqSet);
		
		scoreMaxButton.setSelected(true);
	}



	/**
	 * The rows appear in this order: maximum, w-score, cumulative, p-value and then the checkbox;
	 * the order in which buttons join the group does not affect the display.
	 */
	private void initLayout() {
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		this.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		this.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Scoring Settings"));
		
		JPanel innerRadioPanel = GuiUtilityMethods.getBasicInternalBoxLayoutPanel("Location Scoring Type");
		
		
		JPanel b1 =  GuiUtilityMethods.leftAlignUsingBoxLayout(scoreMaxButton);
		JPanel b2 =  GuiUtilityMethods.leftAlignUsingBoxLayout(wScoreButton);
		JPanel b3 =  GuiUtilityMethods.leftAlignUsingBoxLayout(scoreCumulativeButton);
		JPanel b4 =  GuiUtilityMethods.leftAlignUsingBoxLayout(scorePvalButton);
		JPanel cb1 =  GuiUtilityMethods.leftAlignUsingBoxLayout(correctLengthCheckbox);
		
		innerRadioPanel.add(b1);
		innerRadioPanel.add(b2);
		innerRadioPanel.add(b3);
		innerRadioPanel.add(b4);
		innerRadioPanel.add(cb1);
		innerRadioPanel.add(Box.createVerticalGlue());
		this.add(innerRadioPanel);
		this.add(markovPanel);
		this.add(Box.createVerticalGlue());
		
		
		scoreMaxButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Each <b>Location</b> is assigned a value " +
				"equal to the highest scoring window (on either strand) " +
				"within the <b>Location</b> sequence.", 100, "<br>"));		
		wScoreButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Each <b>Location</b> is assigned a score " +
				"based on the w-score alogirthm described in S. Sinha's 2006 Bioinformatics article \"On counting " +
				"position weight matrix matches in a sequence, with application to discriminative motif finding.\".  " +
				"(In the case of PSAM <b>Motif</b>s, a crude approximation of the frequency matrix is used.)", 110, "<br>"));		
		scoreCumulativeButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Each <b>Location</b> is assigned a value " +
				"equal to the sum of the motif score of each scoring window within the <b>Location</b> sequence.  " +
				"For any given window, only the best score of the two strands is considered.  " +
				"For PSFM <b>Motif</b>s, only scores above zero are included in the sum.", 100, "<br>"));		
		scorePvalButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Each <b>Location</b> is assigned a " +
				"-log10-transformed p-value for the maximum LOD score within the <b>Location</b> using the sampling " +
				"technique described by Barash et al. in the 2005 Bioinformatics article \"CIS: compound importance " +
				"sampling method for protein-DNA binding site p-value estimation.\".  " +
				"(In the case of PSAM <b>Motif</b>s, a crude approximation of the frequency matrix is used.)", 110, "<br>"));		
		correctLengthCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When calculating p-values for <b>Location</b>s, " +
				"this setting provides the option of applying a per-<b>Location</b> multiple testing correction to the " +
				"p-value (prior to -log10-transformation).", 100, "<br>"));		
	}
	
	
	

	/**
	 * Each isDo check adds its type, and the button group means normally one type ends up in the
	 * set. The Markov order and length correction count only for p-value, while the background is
	 * passed for every mode. Example: p-value selected, spinner at 3 and box ticked gives
	 * {PValue}, background, 3, true. Cumulative selected gives {Cumulative}, background, 0, false.
	 */
	public MotifLocationScoringSettings getScoreSettings() {
		Set<MotifScoreType> scoreTypes = new HashSet<MotifScoreType>();
		
		if (this.isDoWScore()){
			scoreTypes.add(MotifScoreType.WScore);
		}
		
		if (this.isDoCumulative()){
			scoreTypes.add(MotifScoreType.Cumulative);
		}
		
		if (this.isDoPValue()){
			scoreTypes.add(MotifScoreType.PValue);
		}
		
		if (this.isDoMax()){
			scoreTypes.add(MotifScoreType.MaxScore);
		}
		
		int markov = this.isDoPValue() ? markovPanel.getMarkovOrderOrZeroIfDisabled() : 0;
		Annotated bgAnno = markovPanel.getAnnotated();
			

		return new MotifLocationScoringSettings(scoreTypes, bgAnno, markov, (isDoPValue() && correctLengthCheckbox.isSelected()));
	}
	
	
	/**
	 * Checks run in priority order. MaxScore is also the result if no button is selected.
	 */
	public MotifScoreType getScoreType() {
		if (this.isDoWScore()) {
			return MotifScoreType.WScore;
		} else if (this.isDoCumulative()) {
			return MotifScoreType.Cumulative;
		} else if (this.isDoPValue()) {
			return MotifScoreType.PValue;
		} else {
			return MotifScoreType.MaxScore;
		}
	}

	
	
	public boolean isDoWScore() {
		return wScoreButton.isSelected();
	}
	
	public boolean isDoPValue() {
		return scorePvalButton.isSelected(); 
	}
	
	public boolean isDoCumulative() {
		return scoreCumulativeButton.isSelected(); 
	}
	public boolean isDoMax() {
		return scoreMaxButton.isSelected();
	}
	



	@Override
	public void newSelection(SequenceSet seqSet) {
		// The embedded panel ignores a sequence set that matches its current filter, so repeated
		// events keep the background choice.
		markovPanel.newSelection(seqSet);
	}

	
	/**
	 * Disabling the checkbox keeps its ticked state, but getScoreSettings ignores that state
	 * unless p-value is selected.
	 */
	private void updateEnabledStates(){
		markovPanel.setMarkovEnabled(scorePvalButton.isSelected());
		correctLengthCheckbox.setEnabled(scorePvalButton.isSelected());
	}
}
