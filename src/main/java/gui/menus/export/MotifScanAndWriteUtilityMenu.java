/*
 * Builds a Swing menu that collects motif-scan settings, checks them, and passes them to an
 * ExportMotifScans database task that writes motif hits to a text file. The constructor builds
 * every control from the AnnoIndex and MotifIndex singletons and then calls initListeners,
 * initSettings and initLayout in that order, so the listeners are attached before the defaults are
 * set. Choosing a sequence set drives the location-set combo and the background panel through
 * listeners. The cutoff radio buttons and the p-value checkbox all drive updateBGPanels. On
 * submit, attemptToFinalize reads every control, copies the chosen motifs, checks the required
 * inputs, asks for a destination file and runs the export task.
 */
package gui.menus.export;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.MotifScoreType;
import annotations.enums.MotifType;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.motifs.MotifLocationScoringSettings;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.PreferredCutoffCheckPanel;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.motif.ScoringTypeMarkovAndBackgroundPanel;
import gui.menus.components.tables.MotifSelectorTable;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ExportMotifScans;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import settings.GlobalSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

/**
 * Utility to scan Motifs along sequences and export the results to a file.
 */
public class MotifScanAndWriteUtilityMenu extends MenuPanel { 
	
	/**
	 * Lists every indexed motif, ordered by name; attemptToFinalize reads its selected and visible
	 * rows.
	 */
	private final MotifSelectorTable motifSelectionTable;
	private final SelectAndSearchButtonPanel motifButtons;
	
	private final GenericComboBox<SequenceSet> seqSetCombo;
	/**
	 * Shows only the location sets that ss2ls maps to the sequence set chosen in seqSetCombo,
	 * including that set's full-sequence pseudo entry.
	 */
	private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;
	
	/**
	 * The spinner is enabled only while the checkbox is ticked, and its value reaches the task
	 * only then; otherwise the flank is passed as null.
	 */
	private final JCheckBox flankExtensionCheckbox;
	private final JToolTippedSpinner flankExtensionSpinner;
	
	private final JToolTippedSpinner psfmCutoffSpinner;
	private final JToolTippedSpinner psamCutoffSpinner;
	private final JToolTippedSpinner pvalCutoffSpinner;
	private final JToolTippedSpinner cancelThresholdSpinner;
	/**
	 * In initLayout each panel is deselected and left off screen when no motif of its type has a
	 * preferred cutoff, since the user could not change it.
	 */
	private final PreferredCutoffCheckPanel prefPsfmCutoffCheckPanel, prefPsamCutoffCheckPanel;
	
	
	/**
	 * Shared display name for the pseudo location sets built in the constructor, one per sequence
	 * set, each standing for a whole sequence set.
	 */
	private static String seqSetLSName = "-- FULL SEQUENCE SET --";
	/**
	 * Holds those pseudo sets so that attemptToFinalize can recognise them by membership and pass
	 * a null location set instead.
	 */
	private final Set<LocationSet> globalLocSets;
	
	private final ScoringTypeMarkovAndBackgroundPanel bgPanel;
	private final JCheckBox includePValueCheckbox;
	
	/**
	 * These two buttons choose whether the score spinners or the p-value spinner sets the cutoff.
	 */
	private final JRadioButton radioScoreCutoff, radioPvalCutoff;
	private final ButtonGroup group;
	
	
	public MotifScanAndWriteUtilityMenu() {
		
		AnnoIndex ai = AnnoIndex.getInstance();
		
		List<ScorableSeq> allMotifs = MotifIndex.getInstance().getMotifsOrderedByName();	
		// The table is built from an array copy of the name-ordered list.
		motifSelectionTable = new MotifSelectorTable(allMotifs.toArray(new ScorableSeq[allMotifs.size()]));
		
		seqSetCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		
		List<LocationSet> locSets = ai.locationSet_GET_ALL_ORDERED();	
		Map<SequenceSet, Set<LocationSet>> ss2ls = ai.locationSets_GET_SEQUENCESET_MAP();
		globalLocSets = new HashSet<LocationSet>();
		// Each pseudo set is added to its own sequence set's entry in the map and inserted at
		// index 0 of locSets. With keys A then B, locSets begins [B-pseudo, A-pseudo, ...],
		// because each insert goes in front of the previous one.
		for (SequenceSet ss : ss2ls.keySet()) {
			LocationSet seqSetAsLS = new LocationSet(seqSetLSName,  "Scan entire Sequence Set", LocationType.Other, null, ss);
			seqSetAsLS.setTooltipOverride(LocationSet.getLocSetAsSeqSetTooltip(ss));
			ss2ls.get(ss).add(seqSetAsLS);
			locSets.add(0, seqSetAsLS);
			globalLocSets.add(seqSetAsLS);
		}		
		
		ls2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(locSets, ss2ls);
		
		motifButtons = new SelectAndSearchButtonPanel();
		
		flankExtensionCheckbox = new JCheckBox();
		// The default flank is 100 bp, within 1 to 10000 and a step of 10.
		flankExtensionSpinner = new JToolTippedSpinner(new SpinnerNumberModel(100, 1, 10000, 10));
		
		// The default cap is 1,000,000 hits, within 100 to 100,000,000 and a step of 100,000.
		cancelThresholdSpinner = new JToolTippedSpinner(new SpinnerNumberModel(1000000, 100, 100000000, 100000));
		
		psfmCutoffSpinner = GuiUtilityMethods.getMotifCutoffSpinner(MotifType.FrequencyMotif);
		prefPsfmCutoffCheckPanel = new PreferredCutoffCheckPanel(true);
		
		psamCutoffSpinner = GuiUtilityMethods.getMotifCutoffSpinner(MotifType.AffinityMotif);
		prefPsamCutoffCheckPanel = new PreferredCutoffCheckPanel(true);
		
		// The value is a -log10 p-value, so the default of 3 means p of 0.001. The range is 0 to
		// 20 with a step of 0.01.
		pvalCutoffSpinner = new JToolTippedSpinner(new SpinnerNumberModel(3D, 0D, 20D, 0.01D));
		
		bgPanel = new ScoringTypeMarkovAndBackgroundPanel(true);
		includePValueCheckbox = new JCheckBox("Include column with -log10 p-value");
		
		radioScoreCutoff = new JRadioButton("Use Motif score for cutoff: ");
		radioPvalCutoff = new JRadioButton("Use Motif -log10 p-value for cutoff: ");
		// Placing both radios in one group makes selecting one deselect the other.
		group = new ButtonGroup();
		group.add(radioScoreCutoff);
		group.add(radioPvalCutoff);
		
		// initSettings depends on the listeners already being attached: its radio selection fires
		// the shared update listener.
		initListeners();
		initSettings();
		initLayout();
	}
	
	
	/**
	 * Lays out two tabs, one with the combos, cutoffs, p-value, background and additional
	 * settings, and one with the motif table and its buttons.
	 */
	private void initLayout() {
		JPanel selectionPanel = new JPanel();
		selectionPanel.setLayout(new BoxLayout(selectionPanel, BoxLayout.Y_AXIS));
			
		JPanel ssComboPanel = GuiUtilityMethods.getComboPanel(seqSetCombo, "Select Sequence Set");
		ssComboPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The selected <b>Sequence Set</b> determines which <b>Location Set</b>s are displayed in " +
				"the pull-down menu below.", 100, "<br>"));
			
		JPanel outerLsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Location Set to Scan");
		JPanel lsComboPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, null);
		outerLsPanel.add(lsComboPanel);
		outerLsPanel.add(Box.createVerticalGlue());
		
		lsComboPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The selected <b>Location Set</b> will be scanned using the " +
				"<b>Motif</b>s selected in the table below.", 100, "<br>"));
		
		selectionPanel.add(ssComboPanel);
		selectionPanel.add(outerLsPanel);
		
		JPanel cutoffSettingsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Motif Settings");
		
		JPanel cutoffBox = GuiUtilityMethods.getBasicInternalBoxLayoutPanel("Cutoff Settings");
		
		JPanel scoreCutoffRow = GuiUtilityMethods.getBasicBoxLayoutPanel();
		JPanel pvalCutoffRow = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel(); 

		scoreCutoffRow.add(GuiUtilityMethods.leftAlignUsingBoxLayout(radioScoreCutoff));
		pvalCutoffRow.add(radioPvalCutoff);
		
		// A cutoff row is shown only for motif types present in the index. Both score spinners are
		// still read at submit even when their row is hidden.
		boolean hasPSFM = MotifIndex.getInstance().containsPSFM();
		boolean hasPSAM = MotifIndex.getInstance().containsPSAM();
		if (hasPSFM) {
			boolean showPrefPsfm = MotifIndex.getInstance().doAnyMotifHaveAPreferredCutoff(MotifType.FrequencyMotif);
			JPanel psfmCutoffPanel;
			// The preferred-cutoff checkbox is shown only when at least one motif of this type
			// carries a preferred cutoff.
			if (showPrefPsfm) {
				psfmCutoffPanel  = GuiUtilityMethods.leftAlignUsingBoxLayout(25, psfmCutoffSpinner, " PSFM (LOD)", 10, prefPsfmCutoffCheckPanel);
			}
			else { // there are no preferred cutoff values - so don't present checkbox
				psfmCutoffPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(25, psfmCutoffSpinner, " PSFM (LOD)");
				prefPsfmCutoffCheckPanel.setSelected(false);
			}
			scoreCutoffRow.add(psfmCutoffPanel);
			psfmCutoffPanel.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine("<html>For each PSFM <b>Motif</b> being scanned, only windows " +
				"scoring >= the entered LOD score will be written to the file.", 100, "<br>"));
		}
		if (hasPSAM) {
			boolean showPrefPsam = MotifIndex.getInstance().doAnyMotifHaveAPreferredCutoff(MotifType.AffinityMotif);
			JPanel psamCutoffPanel;
			if (showPrefPsam) {
				psamCutoffPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(25, psamCutoffSpinner, " PSAM (Affinity)", 10, prefPsamCutoffCheckPanel);
			}
			else { // there are no preferred cutoff values - so don't present checkbox
				psamCutoffPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(25, psamCutoffSpinner, " PSAM (Affinity)");
				prefPsamCutoffCheckPanel.setSelected(false);
			}
			scoreCutoffRow.add(psamCutoffPanel);	
			psamCutoffPanel.setToolTipText(
					GuiUtilityMethods.wrapTextWithNewLine("<html>For each PSAM <b>Motif</b> being scanned, only windows " +
					"scoring >= the entered score will be written to the file.", 100, "<br>"));
		}	
		pvalCutoffRow.add(pvalCutoffSpinner);	
		pvalCutoffRow.add(Box.createHorizontalGlue());
		
		cutoffBox.add(scoreCutoffRow);
		cutoffBox.add(pvalCutoffRow);
		cutoffBox.add(Box.createVerticalGlue());
		
		cutoffSettingsPanel.add(cutoffBox);
		
		JPanel pvalBox = GuiUtilityMethods.getBasicInternalBoxLayoutPanel("P-Value Settings");
		pvalBox.add(GuiUtilityMethods.leftAlignUsingBoxLayout(includePValueCheckbox));
		cutoffSettingsPanel.add(pvalBox);
		
		cutoffSettingsPanel.add(bgPanel);
		
		cutoffSettingsPanel.add(Box.createVerticalGlue());
		selectionPanel.add(cutoffSettingsPanel);
		
		JPanel moreSettingsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Additional Settings");
		JPanel flankPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(flankExtensionCheckbox, 
				GuiUtilityMethods.leftAlignUsingBoxLayout(flankExtensionSpinner, " Add flanking sequence (bp)"));
		// The 3 is the gap placed before the spinner, matching the 25 and 10 gaps used in the
		// cutoff rows above.
		JPanel threshPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3, cancelThresholdSpinner, " Cancel if number of hits exceeds this value");
		
		moreSettingsPanel.add(flankPanel);
		moreSettingsPanel.add(Box.createVerticalStrut(2));
		moreSettingsPanel.add(threshPanel);
	
		selectionPanel.add(moreSettingsPanel);
		selectionPanel.add(Box.createVerticalGlue());
		
		flankPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The sequence corresponding to " +
				"each <b>Motif</b> hit is included in the output file.  If this option is selected, flanking " +
				"sequence will also be included (in lower case).  If the flank extends off the edge of a <b>Sequence</b>, " +
				"'N's are used as filler.", 100, "<br>"));
		threshPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This is a safeguard against the " +
				"accidental creation of enormous files resulting from overly permissive <b>Motif</b> score cutoffs.", 100, "<br>"));
		
		JPanel motifPanel = new JPanel();
		motifPanel.setLayout(new BorderLayout());
		motifPanel.setBackground(new Color(255, 255, 200));
		motifPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Query Motif(s)"));
		JScrollPane motifScroll = new JScrollPane(motifSelectionTable);
		motifScroll.getViewport().setBackground(Color.DARK_GRAY);
		motifScroll.getViewport().setOpaque(true);
		motifScroll.setBorder(new CompoundBorder(new LineBorder(Color.BLACK), new BevelBorder(BevelBorder.RAISED)));
		motifPanel.add(motifScroll, BorderLayout.CENTER);
		motifPanel.add(motifButtons, BorderLayout.SOUTH);
		
		motifPanel.setToolTipText("<html>Each selected <b>Motif</b> will be scanned against " +
				"the union of all of the <b>Location</b>s in the <b>Location Set<b> selected above.");
		
		// The settings tab is added first and the motif tab second, which matches the "Tab#2"
		// wording in the missing-motif error.
		JTabbedPane tabPane = new JTabbedPane();
		tabPane.addTab("Configure Settings", selectionPanel);
		tabPane.addTab("Select Motif(s)", motifPanel);
		
		this.add(tabPane, BorderLayout.CENTER);
	}

	
	private void initListeners() {
		// cancelButton and submitButton are inherited from MenuPanel.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				GuiUtilityMethods.closeFrame(MotifScanAndWriteUtilityMenu.this);
			}
		});
		submitButton.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent arg0) {
				attemptToFinalize();
			}
		});
		
		// Keeps the flank spinner enabled exactly while the checkbox is selected.
		flankExtensionCheckbox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				flankExtensionSpinner.setEnabled(flankExtensionCheckbox.isSelected());
			}
		});
		
		motifSelectionTable.hookUpButtonPanel(motifButtons);
		
		// Changing the sequence set notifies both the location-set combo and the background panel,
		// so each can refresh its choices.
		seqSetCombo.addListener(ls2ssCombo);
		seqSetCombo.addListener(bgPanel);
		

		// One listener serves all three toggles, because each of them can change which cutoff
		// controls and Markov options apply.
		ItemListener update = new ItemListener() {
			public void itemStateChanged(ItemEvent e) { 
				updateBGPanels();}
		};
		radioScoreCutoff.addItemListener(update);
		radioPvalCutoff.addItemListener(update);
		includePValueCheckbox.addItemListener(update);		
	}

	/**
	 * useP switches the score spinners and preferred-cutoff panels against the p-value spinner.
	 * The Markov options are needed whenever p-values are computed. For example, with the score
	 * radio and the p-value column both selected, Markov and the score spinners are enabled and
	 * the p-value spinner is disabled.
	 */
	private void updateBGPanels() {
		boolean useP = radioPvalCutoff.isSelected();
		boolean includeP = includePValueCheckbox.isSelected();
		bgPanel.setMarkovEnabled(includeP || useP);
		psfmCutoffSpinner.setEnabled(!useP);
		psamCutoffSpinner.setEnabled(!useP);
		pvalCutoffSpinner.setEnabled(useP);
		prefPsfmCutoffCheckPanel.setEnabled(!useP);
		prefPsamCutoffCheckPanel.setEnabled(!useP);
	}
	
	
	private void initSettings() {
		// Both buttons start enabled.
		buttonsEnabled(true, true);
		
		// The globally preferred sequence set is chosen if one exists; otherwise the first entry
		// is chosen.
		SequenceSet ss = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (ss != null) {
			seqSetCombo.setObjectAsSelected(ss);
		}
		else {
			seqSetCombo.setFirstObjectAsSelected();
		}
	
		flankExtensionCheckbox.setSelected(false);
		flankExtensionSpinner.setEnabled(false);
		
		// The background panel is told the starting sequence set directly, in addition to its
		// combo listener.
		bgPanel.newSelection(seqSetCombo.getCurrentSelectedObject());
		radioScoreCutoff.setSelected(true); // default
		// Called explicitly so the control enablement matches the defaults even when no item event
		// follows.
		updateBGPanels();
	}
	
	
	private void attemptToFinalize() {
		SoundController.getInstance().playClick1();
		// Both buttons are disabled while the request is handled. Every return path below
		// (validation failure, finished task, cancelled save) enables them again.
		buttonsEnabled(false, false);
		
		// GET ALL GUI PARAMETERS
		LocationSet selectedLocationSet = ls2ssCombo.getCurrentSelectedObject();
		
		// Null signals that no flank was requested.
		Integer optionalFlankExtension = flankExtensionCheckbox.isSelected() ? 
				(Integer) flankExtensionSpinner.getValue() : null;
		
		Integer cancelThreshold = (Integer) cancelThresholdSpinner.getValue();
		
		// All three cutoffs are read whatever the radio choice; usePValueCutoff tells the task
		// which of them applies.
		Double psfmCutoff = (Double) psfmCutoffSpinner.getValue();
		Double psamCutoff = (Double) psamCutoffSpinner.getValue();
		Double pvalCutoff = (Double) pvalCutoffSpinner.getValue();
		boolean usePValueCutoff = radioPvalCutoff.isSelected();
		
		boolean includePValColumn = includePValueCheckbox.isSelected();
		
		double[] bgFreqs = bgPanel.getBackgroundFrequencies();
		// MaxScore is always computed, and PValue only when p-values serve as the cutoff or as an
		// output column, matching the Markov enablement in updateBGPanels.
		Set<MotifScoreType> scoreTypes = new HashSet<MotifScoreType>();
		scoreTypes.add(MotifScoreType.MaxScore);
		if (includePValColumn || usePValueCutoff) {
			scoreTypes.add(MotifScoreType.PValue);
		}
		// Scoring uses the background panel's annotated set and its Markov order, with 0 when the
		// Markov options are disabled.
		MotifLocationScoringSettings scoreSettings = 
				new MotifLocationScoringSettings(scoreTypes, bgPanel.getAnnotated(), bgPanel.getMarkovOrderOrZeroIfDisabled(), false);
		
		// work on copies of the selected motifs, so that operations performed
		// on them here do not affect the originals
		List<ScorableSeq> origMotifs = motifSelectionTable.getCoreModel().getCurrentlySelectedAndVisibleMotifs();
		List<ScorableSeq> selectedMotifs = new ArrayList<ScorableSeq>();
		for (ScorableSeq m : origMotifs) {
			selectedMotifs.add(m.getCopy());
		}
		
		// The copies are sorted by name and then given the background frequencies from bgPanel,
		// before validation.
		MotifUtilities.sortByName(selectedMotifs);
		
		MotifUtilities.applyBGFreqsAndUpdateLODwhereAppropriate(bgFreqs, selectedMotifs, false);		
	
		// ARE ALL NECESSARY PARAMETERS PRESENT?
		{
			// Every missing input adds its own list item, so all problems show in one dialog. With
			// no motifs and no location set, the message lists both.
			boolean error = false;
			String errMessage = "<html><b>Missing parameter(s):<ul>";
			if (selectedMotifs.isEmpty()) {
				error = true;
				errMessage += "<li>No query Motifs selected (see Tab#2)";
			}
			if (selectedLocationSet == null) {
				error = true;
				errMessage += "<li>No Location Set selected";
			}
			if (bgPanel.getAnnotated() == null) {
				error = true;
				errMessage += "<li>No background Location Set selected";
			}
			
			// On error the informational dialog is shown, the buttons are restored, and the method
			// returns without asking for a file.
			if (error) {
				JOptionPane optionPane = new JOptionPane();
				optionPane.setMessage(errMessage);				
				optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
				JDialog dialog = optionPane.createDialog(MotifScanAndWriteUtilityMenu.this.getRootPane(), "");
				dialog.setVisible(true);
				buttonsEnabled(true, true);
				return;
			}
		}
		
		
		
		// WHERE TO SAVE RESULTS?
		File destination = GuiUtilityMethods.promptUserForSaveFile(this);		
		// A "txt" suffix is added when the chosen name has none.
		destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "txt");
		
		// The export runs only when a file was chosen and overwriting is either allowed or not
		// needed.
		if (destination != null && GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)) {
			SequenceSet ss = selectedLocationSet.getSequenceSet();
			// A pseudo full-sequence set is passed as null, so the task receives only its sequence
			// set. A real location set is passed as is.
			LocationSet ls = globalLocSets.contains(selectedLocationSet) ? null : selectedLocationSet;
			DatabaseTask task = 
					new ExportMotifScans(MotifScanAndWriteUtilityMenu.this, ss, ls, 
							psfmCutoff, psamCutoff, 
							prefPsfmCutoffCheckPanel.isUsePreferredCutoff(), prefPsamCutoffCheckPanel.isUsePreferredCutoff(),
							pvalCutoff,
							scoreSettings, includePValColumn, usePValueCutoff,
							selectedMotifs, cancelThreshold, optionalFlankExtension, destination);
			 task.runTaskWithModalProgressDisplay();
			
			buttonsEnabled(true, true);
			File destFile = destination;
			// Only a successful write offers to open the output directory and, depending on the
			// global setting, closes the utility.
			if (task.wasSuccessful()) { // then file was successfully written
				GuiUtilityMethods.checkIfUserWantsToOpenDirectory(destFile, MotifScanAndWriteUtilityMenu.this);
				if (GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
					GuiUtilityMethods.closeFrame(MotifScanAndWriteUtilityMenu.this);
				}
			}
		}
		else {
			buttonsEnabled(true, true);
		}
	}
	
	
	/**
	 * Sets the submit and cancel buttons independently of each other.
	 */
	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel) {
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
	}
	
}
