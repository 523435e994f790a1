/*
 * Builds a three-tab Swing panel (settings, alignment constraint, results) that collects motif and
 * Location Set choices, checks them, and hands them to a MotifAnalyzerPanel to run the scan. The
 * constructor loads sequence sets, motifs and Location Sets from the indexes. It adds one
 * whole-sequence-set entry per sequence set, builds the widgets, and then runs the tooltip,
 * listener, settings and layout setup in that order. Submit goes through attemptToFinalize, which
 * either lists the missing parameters or locks the controls and starts the analysis. The
 * analyzer's activity listener unlocks the buttons and the dialog close when the scan stops, and
 * all three button states change only through buttonsEnabled.
 */
package gui.menus.util.motifanalysis;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.motifs.ScorableSeq;

import gui.interfaces.SelectionListener;
import gui.interfaces.UpdateListener;
import gui.menus.components.alignment.AlignmentConstraintMenu;
import gui.menus.components.alignment.AlignmentConstraintSettings;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.tables.LocationSetMotifAnalysisSelectorTable;
import gui.menus.components.tables.MotifSelectorTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

public class MotifAnalysisUtilityMenu extends JPanel{

	//Checkboxes/Widgets
	private final JCheckBox checkBoxUnionOfLocations = new JCheckBox("Combine overlapping Locations before scanning");
	/**
	 * Defaults are applied in initSettings: the union box starts checked and the background box
	 * unchecked.
	 */
	private final JCheckBox checkBoxUseLocationSetBG = new JCheckBox("Use individual Location Set background frequencies instead of default");

	
	//Tables
	private final LocationSetMotifAnalysisSelectorTable lsTable;
	private final MotifSelectorTable motifTable; 
	private final MotifAnalyzerPanel analyzerPanel;
	private final AlignmentConstraintMenu alignPanel;
	private final GenericComboBox<SequenceSet> seqSetCombo;
	
	//Buttons/Menus
	private final JButton cancelButton = new JButton(StaticSettings.ICON_NO);
	private final JButton submitButton = new JButton(StaticSettings.ICON_GO);
	private final JButton abortButton = new JButton("Cancel Scan");
	private final SelectAndSearchButtonPanel lsButtonPanel;
	private final SelectAndSearchButtonPanel motifButtonPanel;
	
	//Containers
	public final JTabbedPane tabPane = new JTabbedPane();

	//Other
	private final String fullSequenceSetScan = "-- FULL SEQUENCE SET --";
	/**
	 * Holds one whole-sequence-set entry per sequence set; the same set is passed to the analyzer
	 * panel and also appears in the Location Set table.
	 */
	Set<LocationSet> globalLocSets;

	public MotifAnalysisUtilityMenu(){
		
		//Combo Box
		List<SequenceSet> seqSets = AnnoIndex.getInstance().sequenceSets_GET_ALL_ORDERED();
		seqSetCombo = new GenericComboBox<SequenceSet>(seqSets);
		
		//Motif Table
		List<ScorableSeq> motifs = MotifIndex.getInstance().getMotifsOrderedByName();		
		motifTable = new MotifSelectorTable(motifs.toArray(new ScorableSeq[motifs.size()]));
		
		//Loc Table
		List<LocationSet> locationSets = AnnoIndex.getInstance().locationSet_GET_ALL_ORDERED();
		globalLocSets = new HashSet<LocationSet>();
		for (SequenceSet ss : seqSets){			
			// Each entry shares the fullSequenceSetScan name and is tied to its sequence set. It
			// is appended to the table's list so it can be chosen like any real Location Set.
			LocationSet global = new LocationSet(fullSequenceSetScan, "", LocationType.Other, null, ss);
			global.setTooltipOverride(LocationSet.getLocSetAsSeqSetTooltip(ss));
			globalLocSets.add(global);
			locationSets.add(global);
		}
		lsTable = new LocationSetMotifAnalysisSelectorTable(locationSets.toArray(new LocationSet[locationSets.size()]));
	
		//Analyzer
		analyzerPanel = new MotifAnalyzerPanel(globalLocSets);

		//Other
		lsButtonPanel = new SelectAndSearchButtonPanel();
		motifButtonPanel = new SelectAndSearchButtonPanel();
		
		//Align panel
		alignPanel = new AlignmentConstraintMenu(seqSetCombo.getCurrentSelectedObject(), false, false);
		// The tooltip text matches the scan's rule: a window's final score is the lower of the
		// reference score and the Nth highest aligned score.
		String tt = GuiUtilityMethods.wrapTextWithNewLine("<html>For each scanned sequence window of the reference genome, the selected aligned "
				+ "genomes are also tested for the <b>Motif</b> score (if no aligned sequence is available, or if there is an insert/gap, the score " +
				"is negative infinity).  The 'Nth' highest score is chosen as the aligned genome score.  The final score for the window is then "
				+ "the lower of the reference genome score and the aligned sequences' score.", 100, "<br>");
		alignPanel.setNumMatchesLabelAndTooltip("Take 'Nth' highest aligned genome Motif score: ", tt);
		
		// initListeners runs before initSettings, so the combo's selection listener is already
		// attached when initSettings chooses the preferred sequence set.
		initTooltips();
		initListeners();
		initSettings();
		initLayout();
	}
		
	/**Lays out this menu's components.*/
	public void initLayout(){				
		this.setLayout(new BorderLayout());
		
		//Selection Panel
		JPanel selectionPanel = new JPanel();
		selectionPanel.setLayout(new BoxLayout(selectionPanel, BoxLayout.Y_AXIS));
			//General Settings
			JPanel generalSettings = GuiUtilityMethods.getBasicBoxLayoutPanel("General Settings");
				JPanel check1 = new JPanel();
				check1.setLayout(new BoxLayout(check1, BoxLayout.X_AXIS));
				check1.add(checkBoxUnionOfLocations);
				check1.add(Box.createHorizontalGlue());
			generalSettings.add(check1);
				JPanel check2 = new JPanel();
				check2.setLayout(new BoxLayout(check2, BoxLayout.X_AXIS));
				check2.add(checkBoxUseLocationSetBG);
				check2.add(Box.createHorizontalGlue());
			generalSettings.add(check2);					
			selectionPanel.add(generalSettings);
		
			//Motifs
			JPanel motifPanel = new JPanel();
			motifPanel.setLayout(new BorderLayout());
			motifPanel.setBackground(new Color(255, 255, 200));
			motifPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Motif(s)"));
			JScrollPane motifScroll = new JScrollPane(motifTable);
			motifScroll.getViewport().setBackground(Color.DARK_GRAY);
			motifScroll.getViewport().setOpaque(true);
			motifScroll.setBorder(new CompoundBorder(new LineBorder(Color.BLACK), new BevelBorder(BevelBorder.RAISED)));
			
			motifPanel.add(motifScroll, BorderLayout.CENTER);
			motifPanel.add(motifButtonPanel, BorderLayout.SOUTH);
	 		selectionPanel.add(motifPanel);
	 		
	 		//Location Sets.
			JPanel gcPanel = GuiUtilityMethods.getPanelWithHeaderLabel(seqSetCombo.getJComboBox(), new Color(20, 50, 95), "Sequence Set");
			gcPanel.setBorder(new EmptyBorder(0, 0, 10, 0));
			JPanel lsPanel = new JPanel(new BorderLayout());
			lsPanel.setBackground(new Color(200, 255, 255));
			lsPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Location Set(s)"));
			JScrollPane lsScroll = new JScrollPane(lsTable);
			lsScroll.getViewport().setBackground(Color.DARK_GRAY);
			lsScroll.getViewport().setOpaque(true);
			lsScroll.setBorder(new CompoundBorder(new LineBorder(Color.BLACK), new BevelBorder(BevelBorder.RAISED)));
			
			lsPanel.add(gcPanel, BorderLayout.NORTH);
			lsPanel.add(lsScroll, BorderLayout.CENTER);
			lsPanel.add(lsButtonPanel, BorderLayout.SOUTH);
	 		selectionPanel.add(lsPanel);
	 		
	 		selectionPanel.add(Box.createVerticalGlue());

		//Analysis Panel			
		JPanel resultsPanel = new JPanel();
		resultsPanel.setLayout(new BorderLayout());
		resultsPanel.add(analyzerPanel, BorderLayout.CENTER);
				
		//Adding tabs
		tabPane.addTab("Settings", selectionPanel);
		tabPane.addTab("Alignment Constraint (Optional)", alignPanel);
		tabPane.addTab("Results Display", resultsPanel);
		
		// Tab indices follow the addTab order: 1 is the alignment tab and 2 is the results tab.
		// attemptToFinalize also selects index 2, so reordering the tabs affects both places.
		tabPane.setBackgroundAt(1, new Color(0, 100, 255));
		tabPane.setBackgroundAt(2, Color.YELLOW);
		
		//Button panel
		JPanel buttonPanel = new JPanel(new GridLayout(1, 3));
		buttonPanel.add(submitButton);
		buttonPanel.add(abortButton);
		buttonPanel.add(cancelButton);
		
		this.add(tabPane, BorderLayout.CENTER);
		this.add(buttonPanel, BorderLayout.SOUTH);			
	}
	
	
	/**Initialize Tooltips. */
	public void initTooltips(){
		submitButton.setToolTipText("Start scan");
		cancelButton.setToolTipText("Exit utility");
		abortButton.setToolTipText("Cancels currently active scan.");
		
		checkBoxUnionOfLocations.setToolTipText("When checked, overlapping Location regions are only scanned once (recommended).");
		checkBoxUseLocationSetBG.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When checked, PSFM <b>Motif</b> scores for each Location Set " +
				"are calculated based on the background frequencies for that Location Set.  When unchecked, the background frequencies are taken " +
				"from the Location Set chosen in the 'Preferences' menu.", 100, "<br>"));
	}

	
	/**Forcibly cancels any existing scan.*/
	public void abortScan(){
		// After cancelling, submit and cancel are enabled again and abort is disabled, which is
		// the idle state.
		analyzerPanel.cancelAnalysis();
		buttonsEnabled(true, true, false);
	}
	
	/**Initialize Listeners.*/
	public void initListeners(){
		
		//Sequence Set Combo Box
		seqSetCombo.addListener(new SelectionListener<SequenceSet>() {					
			@Override
			public void newSelection(SequenceSet ss) {
				// Changing the sequence set filters the Location Set table to that set and points
				// the alignment panel at it.
				lsTable.getCoreModel().showForSequenceSet(ss);
				alignPanel.setSequenceSet(ss);
			}
		});

		//Cancel button
		cancelButton.addActionListener(new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent e) {
				// The scan is cancelled first so that none keeps running after the frame closes.
				abortScan();
				GuiUtilityMethods.closeFrame(MotifAnalysisUtilityMenu.this);
			}
		});
		
		//Submit Button
		submitButton.addActionListener(new ActionListener() {						
			@Override
			public void actionPerformed(ActionEvent e) {
				attemptToFinalize();
			}
		});
		
		//Abort Button
		abortButton.addActionListener(new ActionListener() {						
			@Override
			public void actionPerformed(ActionEvent e) {
				abortScan();
			}
		});
		
		//Search and select popup menus
		motifTable.hookUpButtonPanel(motifButtonPanel);
		lsTable.hookUpButtonPanel(lsButtonPanel);
		
		//Results analyzer
		analyzerPanel.addActivityListener(new UpdateListener() {					
			@Override
			public void updated(Object o) {
				// While the analyzer is active only abort is enabled. When it goes inactive,
				// submit and cancel return and the parent dialog may be closed again, undoing the
				// lock set in attemptToFinalize.
				boolean active = analyzerPanel.isActive();
				buttonsEnabled(!active, !active, active);
				if (!active) GuiUtilityMethods.enableCloseOfParentalJDialog(MotifAnalysisUtilityMenu.this);
			}
		});
	}
	
	public void initSettings(){		
		// The preferred sequence set from global settings is selected when one exists; otherwise
		// the combo's first entry is used.
		SequenceSet defaultSeqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (defaultSeqSet != null) seqSetCombo.setObjectAsSelected(defaultSeqSet);
		else seqSetCombo.setFirstObjectAsSelected();
		
		checkBoxUnionOfLocations.setSelected(true);
		checkBoxUseLocationSetBG.setSelected(false);
		
		// Starts idle: submit and cancel enabled, abort disabled.
		buttonsEnabled(true, true, false);
	}
	
	/**
	 * The arguments map in order to the submit, cancel and abort buttons.
	 */
	public void buttonsEnabled(boolean submit, boolean cancel, boolean abort){
		submitButton.setEnabled(submit);
		cancelButton.setEnabled(cancel);
		abortButton.setEnabled(abort);
	}
		
	/**Attempts to convert user input into a set of parameters necessary for the query.
	 * If user input is valid, passes those parameters to the analyzer panel.  Otherwise
	 * displays a warning message with the invalid elements flagged.*/
	public void attemptToFinalize(){
		//Deactivate buttons until finished.
		buttonsEnabled(false, false, false);
		//Fetch user parameters		
		List<ScorableSeq> motifs = motifTable.getCoreModel().getCurrentlySelectedAndVisibleMotifs();
		// Only rows that are both selected and visible count, so entries hidden by the
		// sequence-set filter are left out even if they were selected earlier.
		List<LocationSet> locationSets = lsTable.getCoreModel().getCurrentlySelectedAndVisibleLocationSets();
		// The control Location Set is passed through to the analyzer unchanged.
		LocationSet ctrlLocationSet = lsTable.getCoreModel().getCurrentControlLocationSetIfAnySelected();
		// A null result means the alignment constraint is off; a non-null result is checked below.
		AlignmentConstraintSettings alignSettings = alignPanel.getAlignSettings();

		boolean useUnionOfLocations = checkBoxUnionOfLocations.isSelected();
		boolean useLocationSetBackgrounds = checkBoxUseLocationSetBG.isSelected();
		
		boolean error = false;
		// Each failed check appends one list item. For example, no motifs and no Location Sets
		// together give two items in one message.
		String errMessage = "<html><b>Missing parameter(s):";
		
		//Validate parameters.
		if (motifs.isEmpty()){
			error = true; errMessage += "<li>No motifs selected";
		}
		if (locationSets.isEmpty()){
			error = true; errMessage += "<li>No Location Sets selected";
		}
		if (alignSettings != null){
			// An enabled constraint needs at least one genome, and N may not exceed the number
			// chosen. For example, 3 genomes with 4 required fails the second check.
			if (alignSettings.getIndices().length == 0){
				error = true; errMessage += "<li>Alignment constraint enabled but no genomes selected.";
			}else if (alignSettings.getNumRequiredToPass() > alignSettings.getIndices().length){
				error = true; errMessage += "<li>Alignment settings invalid: more genomes required to pass than are selected";
			}
		}
		
		// The dialog from createDialog is modal, so setVisible blocks until it is dismissed; the
		// buttons are then restored to idle and nothing starts.
		if (error){
		     JOptionPane optionPane = new JOptionPane();
		     optionPane.setMessage(errMessage);
		     optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
		     //create a dialog from the option pane
		     JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
		     dialog.setVisible(true);
			buttonsEnabled(true, true, false);
		    return;
		}

		// Only abort stays usable, and the parent dialog cannot be closed until the analyzer's
		// activity listener reports that it is inactive.
		buttonsEnabled(false, false, true);
		GuiUtilityMethods.disableCloseOfParentalJDialog(MotifAnalysisUtilityMenu.this);		
		
		analyzerPanel.startAnalysis(seqSetCombo.getCurrentSelectedObject(), motifs, locationSets, ctrlLocationSet, 
				useUnionOfLocations, useLocationSetBackgrounds, alignSettings);
		// Switches to the results tab, index 2 in the addTab order.
		tabPane.setSelectedIndex(2);
	}		
}
