/*
 * Builds a tabbed dialog that exports the sequences of a chosen Location Set to a FASTA file. The
 * Settings tab picks a Sequence Set, which filters the Location Set combo and updates the
 * refinement panel and the alignment masking tab; the chosen Location Set in turn updates the
 * filter choosers and controls whether submit is enabled. Submitting gathers refinement criteria,
 * strand direction, alignment masking settings and overlap and data filters, validates them, asks
 * for a save file and runs an ExportLocationsAsFasta task with a modal progress display. Buttons
 * are disabled while a submission is handled and re-enabled on each return path.
 */
package gui.menus.export;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.SequenceDirection;
import annotations.indices.AnnoIndex;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.interfaces.SelectionListener;
import gui.menus.components.alignment.AlignmentConstraintMenu;
import gui.menus.components.alignment.AlignmentConstraintSettings;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.RefinementPanel;
import gui.menus.components.filters.CombinedFilterChooser;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ExportLocationsAsFasta;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

import settings.DefaultSettings;
import settings.GlobalSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;

public class ExportLocationSetSequenceMenu extends MenuPanel {

	//Fields
	private final GenericComboBox<SequenceSet> ssCombo;
	/**
	 * Offers only Location Sets mapped to the selected Sequence Set; its current selection decides
	 * whether submit is enabled.
	 */
	private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;
	private final JCheckBox includeAnnotations;
	private final RefinementPanel refinementPanel;
	private final AlignmentConstraintMenu alignMenu;
	private final CombinedFilterChooser filterChoosers;
	private final ButtonGroup groupDirection;
	/**
	 * groupDirection keeps at most one of these selected; attemptToFinalize turns the selected
	 * button's action command into a SequenceDirection.
	 */
	private final JRadioButton radioPreserveDirection, radioPlus, radioMinus;
	
	//Other
	private final JTabbedPane menuTabPane;
	
	
	//Constructor
	public ExportLocationSetSequenceMenu () {
		
		AnnoIndex ai = AnnoIndex.getInstance();

		submitButton.setToolTipText("Export data");
		menuTabPane = new JTabbedPane();

		//Instantiate data filter and overlap filter chooser - to be seen in tabbed pane, but initialized here
		filterChoosers = new CombinedFilterChooser(); 

		//Instantiate and configure special checkboxes
		includeAnnotations = new JCheckBox("Include Location Annotations");
		includeAnnotations.setToolTipText("<html>If the chosen Location Set contains <i>Location Annotation</i>s, the <i>Annotation Tag</i>s will be appended to the end of the name");

		ssCombo = new GenericComboBox<SequenceSet> (ai.sequenceSets_GET_ALL_ORDERED());
		ls2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet> (ai.locationSet_GET_ALL_ORDERED(), ai.locationSets_GET_SEQUENCESET_MAP());

		//Set up checkbox/radio menu for controlling sequence direction export 
		radioPreserveDirection = new JRadioButton("Preserve Location Set directionality");
		radioPlus = new JRadioButton("Use 'Plus Strand' sequence");
		radioMinus = new JRadioButton("Use 'Minus Strand' sequence");
		groupDirection = new ButtonGroup();
		groupDirection.add(radioPreserveDirection);
		groupDirection.add(radioPlus);
		groupDirection.add(radioMinus);
		// The action commands are the only link between a button and a direction, and
		// attemptToFinalize matches these exact strings.
		radioPreserveDirection.setActionCommand("PRESERVE");
		radioPlus.setActionCommand("PLUS");
		radioMinus.setActionCommand("MINUS");
		// Preselected so groupDirection.getSelection() has a button to return when submitting,
		// since a ButtonGroup cannot be cleared by clicking.
		radioPreserveDirection.setSelected(true);
		

		//Alignment constraint menu
		alignMenu = new AlignmentConstraintMenu(ssCombo.getCurrentSelectedObject(), false, false);
		String tt = GuiUtilityMethods.wrapTextWithNewLine("<html>Any base in the exported sequence that is not conserved among the indicated number of genomes (among those selected for consideration) will be masked with the letter 'N'.  This feature is primarily intended for the export of sequence that is intended to be used in MEME for motif finding." , 100, "<br>");
		alignMenu.setNumMatchesLabelAndTooltip("Minimum number of conserved genomes: ", tt);
		refinementPanel = new RefinementPanel();
		
		// initListeners runs before initSettings so the initial Sequence Set selection can
		// propagate to the Location Set combo, refinement panel and alignment menu.
		initListeners();
		initSettings();
		initButtons();
		initLayout();
	}


	private void initListeners() {
		
		//Listener that updates location set list based on change in selected sequence set
		ssCombo.addListener(ls2ssCombo);

		//Updating refinement panel based on selected sequence set
		ssCombo.addListener(refinementPanel);
		
		//Listener that enables submit button only when a location set is selected
		ls2ssCombo.addListener(new SelectionListener<LocationSet> () {
			public void newSelection(LocationSet ls) {
				// A null selection, such as when the Sequence Set has no Location Sets, disables
				// submit but keeps cancel usable.
				if(ls == null) buttonsEnabled(false, true);
				else  buttonsEnabled(true, true);
			}
		});
		
		//Updating overlap and data filter chooser based on change in selected location set
		ls2ssCombo.addListener(filterChoosers);
		
		ssCombo.addListener(new SelectionListener<SequenceSet>() {
			public void newSelection(SequenceSet ss) {
				alignMenu.setSequenceSet(ss);
			}
		});

	}
	
	
	private void initSettings() {

		// Submit starts disabled and is enabled only by the ls2ssCombo listener once a Location
		// Set is selected.
		buttonsEnabled(false, true);

		//Make sure combo boxes are loaded with the same selection
		SequenceSet seqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (seqSet != null) {
			ssCombo.setObjectAsSelected(seqSet);
		} else {
			ssCombo.setFirstObjectAsSelected();
		}
		
	}
	
	
	private void initLayout() {
		
		//Sequence direction panel
		JPanel directionPanel = new JPanel();  //vertical panel that contains the direction radio buttons
		directionPanel.setLayout(new BoxLayout (directionPanel, BoxLayout.PAGE_AXIS));
		directionPanel.setBorder(GuiUtilityMethods.getTitledBorder("Sequence direction"));
		directionPanel.add(getRadioPanel(radioPreserveDirection));
		directionPanel.add(getRadioPanel(radioPlus));
		directionPanel.add(getRadioPanel(radioMinus));
		
		//*******************************MAIN TAB (MENU ITEMS)*********************************************
		JPanel mainTabPanel = new JPanel();  //vertical panel that contains everything
		mainTabPanel.setLayout(new BoxLayout (mainTabPanel, BoxLayout.PAGE_AXIS));
		
		//ssPanel: select sequence set
		JPanel ssPanel = GuiUtilityMethods.getComboPanel (ssCombo, "Select Sequence Set");
		mainTabPanel.add(ssPanel);
		
		//lsPanel: select location set
		JPanel lsPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, "Select Location Set");
 		mainTabPanel.add(lsPanel);
		
 		// The height of 20 is a maximum-size cap so the vertical BoxLayout does not stretch this
 		// panel to fill spare space.
 		directionPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		mainTabPanel.add(refinementPanel);
		mainTabPanel.add(directionPanel);

		//annoPanel - panel with additional options
		JPanel annoPanel = new JPanel();
		annoPanel.setLayout(new BoxLayout(annoPanel, BoxLayout.Y_AXIS));
		annoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Additional Options"));

		annoPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));

		JPanel includeCheckPanel = GuiUtilityMethods.getCheckBoxPanelLeftAligned(includeAnnotations); //checkbox w/horizontal padding

		annoPanel.add(includeCheckPanel);
		mainTabPanel.add(annoPanel);

		//**********************************************************************

		mainTabPanel.add(Box.createVerticalGlue());
		
		//*************************MAIN TABBED PANE***************************

		menuTabPane.addTab("Settings", mainTabPanel);
		menuTabPane.addTab("Alignment Masking (optional)", alignMenu);
		menuTabPane.addTab("Filters (optional)", filterChoosers);

		// Tab indices follow addTab order: index 1 is the alignment masking tab and index 2 the
		// filters tab.
		menuTabPane.setBackgroundAt(1, new Color(0,100,255));

		menuTabPane.setBackgroundAt(2, Color.GREEN);

		//Add tab pane center
		add(menuTabPane, BorderLayout.CENTER);
	}
	
	private void initButtons () {
		
		//Cancel button listener
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				GuiUtilityMethods.closeFrame(ExportLocationSetSequenceMenu.this);
			}
		});

		//Submit button listener
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize();
			}
		});
		
	}

	
	private void attemptToFinalize() {
		
		// Both buttons are disabled for the whole submission so a second submit or a cancel cannot
		// start while this one runs.
		buttonsEnabled(false, false);

		LocationSet locationSet = ls2ssCombo.getCurrentSelectedObject();

		//Get refinement criteria
		RefinementPanel.RefinementCriteria refineCriteria = refinementPanel.getRefinementCriteriaIfActivated();

		//Get direction
		String selectedDirection = groupDirection.getSelection().getActionCommand();
		
		//Get alignment settings 
		AlignmentConstraintSettings alignSettings = alignMenu.getAlignSettings();

		OverlapFilter overlapFilter = filterChoosers.getCurrentOverlapFilter(true);
		DataFilter dataFilter = filterChoosers.getCurrentDataFilter(true);

		// Maps the action command to a direction; "MINUS", for example, yields
		// SequenceDirection.minusStrand, and direction stays null only if no command matches.
		SequenceDirection direction = null;
		if (selectedDirection.equals("PRESERVE")) direction = SequenceDirection.locationDirection;
		else if (selectedDirection.equals("MINUS")) direction = SequenceDirection.minusStrand;
		else if (selectedDirection.equals("PLUS")) direction = SequenceDirection.plusStrand;

		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		if (locationSet == null) {
			error = true;
			errMessage += "<li>No <b>Location Set</b> selected.";
		}
		// Null settings are accepted when the masking menu is inactive, meaning no masking, but
		// count as a configuration error when it is active.
		if (alignSettings == null && alignMenu.isActive()) {
			error = true;
			errMessage += "<li>Alignment Menu configuration error";
		}		
		
		// Non-null settings must select at least one genome and must not require more passes than
		// genomes selected; three genomes selected with four required fails.
		if (alignSettings != null) {
			if (alignSettings.getIndices().length == 0) {
				error = true;	
				errMessage += "<li>Alignment constraint enabled but no genomes selected.";							
			} else if (alignSettings.getNumRequiredToPass() > alignSettings.getIndices().length ) {
				error = true;
				errMessage += "<li>Alignment settings invalid: more genomes required to pass than are selected";
			}
		}
		
		//If error, create dialog and pop up
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(						
					this.getRootPane(), "");
			dialog.setVisible(true);
			// Both buttons are re-enabled so the user can correct the inputs and resubmit.
			buttonsEnabled(true, true);
			return;
		}
		
		File destination = GuiUtilityMethods.promptUserForSaveFile(this);
		destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "fasta");
		
		// Cancelling the file chooser or declining to overwrite returns without running the
		// export.
		if (destination == null || !GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this) ) {
			buttonsEnabled(true, true);
			return;
		}

		// alignSettings may be null here when the masking menu is inactive; it is passed to the
		// task as is.
		DatabaseTask task = new ExportLocationsAsFasta(this, refineCriteria, direction, overlapFilter, dataFilter, locationSet, destination, includeAnnotations.isSelected(), alignSettings);
		task.runTaskWithModalProgressDisplay();

		if (task.wasSuccessful()) {
			// On success the user is offered the output directory before the utility optionally
			// closes itself.
			GuiUtilityMethods.checkIfUserWantsToOpenDirectory(destination, this);
			if (GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
				GuiUtilityMethods.closeFrame(this);
			}
		}
		
		// Reached after both success and failure, so the buttons work again whenever the frame
		// stays open.
		buttonsEnabled(true, true);
	}
	

	/**
	 * Wraps a radio button in a horizontal row with trailing glue so it stays left-aligned inside
	 * the vertical direction panel.
	 */
	private JPanel getRadioPanel (JRadioButton but) {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout (p, BoxLayout.LINE_AXIS));
		p.add(but);
		p.add(Box.createHorizontalGlue());
		return p;
	}

	
	/**
	 * Cancel and submit are set separately so a missing Location Set can block submit while cancel
	 * stays available.
	 */
	private void buttonsEnabled (boolean enableSubmit, boolean enableCancel) {
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
	}

}
