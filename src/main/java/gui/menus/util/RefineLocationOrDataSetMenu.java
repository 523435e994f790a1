/*
 * Builds a Swing menu that derives a new Location Set, and optionally a new Data Set, from an
 * existing one by applying refinement criteria and overlap or data filters, then runs the work as
 * a RefineLocationOrDataSet database task. The three combo boxes form a cascade: the chosen
 * Sequence Set narrows the Location Sets, and the chosen Location Set narrows the Data Sets and
 * also feeds the filter chooser. The constructor builds the components, then wires listeners,
 * applies the initial selection, hooks up the buttons and lays out three tabs, in that order. On
 * submit, attemptToFinalize checks names and background frequencies, builds the new annotation
 * objects and runs the task with a modal progress display.
 */
package gui.menus.util;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

import data.filters.DataFilter;
import data.filters.OverlapFilter;

import gui.interfaces.SelectionListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.BGChoicePanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.NameOptionsBox;
import gui.menus.components.commonelements.RefinementPanel;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.components.filters.CombinedFilterChooser;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.RefineLocationOrDataSet;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.SQLException;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import settings.DefaultSettings;
import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class RefineLocationOrDataSetMenu extends MenuPanel{
	
	/**
	 * Root of the selection cascade; its listeners include the Location Set combo and the
	 * refinement panel.
	 */
	private final GenericComboBox<SequenceSet> ssCombo;
	/**
	 * Offers only the Location Sets that the sequence-set map links to the currently selected
	 * Sequence Set.
	 */
	private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;
	/**
	 * Offers only the Data Sets that the map links to the currently selected Location Set.
	 */
	private final GenericConditionalComboBox<DataSet, LocationSet> ds2lsCombo;
	
	/**
	 * Data-set mode applies only when this box is both checked and enabled, and it is enabled only
	 * while the chosen Location Set has Data Sets.
	 */
	private final JCheckBox useDataSetCheckBox;
	/**
	 * Its state is passed unchanged to the refinement task.
	 */
	private final JCheckBox includeAnnotations;
	
	private final CombinedFilterChooser filterChoosers;
	private final RefinementPanel refinementPanel;
	private final JTabbedPane menuTabPane;

	/**
	 * Entry 0 holds the name and entry 1 the description of the new Location Set; dsAnno uses the
	 * same layout for the new Data Set.
	 */
	private final TextEditorPanel lsAnno = TextEditorPanel.getStandardNameDescMenu();
	private final TextEditorPanel dsAnno = TextEditorPanel.getStandardNameDescMenu();
	/**
	 * Decides where background frequencies come from: the Sequence Set, manual entry, or neither.
	 */
	private final BGChoicePanel bgChoice;
	
	/**
	 * All combo contents come from the shared AnnoIndex instance.
	 */
	public RefineLocationOrDataSetMenu(){ 
		
		AnnoIndex ai = AnnoIndex.getInstance();
		
		menuTabPane = new JTabbedPane();
		bgChoice = new BGChoicePanel(true, true);
		includeAnnotations = new JCheckBox("Retain Location annotations");
		includeAnnotations.setToolTipText("If the chosen Location Set is annotated, " +
				"the annotation will be included in the new Location Set");
		
		ssCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		ls2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(
				ai.locationSet_GET_ALL_ORDERED(), 
				ai.locationSets_GET_SEQUENCESET_MAP());
		ds2lsCombo = new GenericConditionalComboBox<DataSet, LocationSet>(
				ai.dataSet_GET_ALL_ORDERED(), 
				ai.dataSet_GET_LOCATIONSET_MAP(), 
				false);
		
		useDataSetCheckBox = new JCheckBox();
		useDataSetCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If checked, the selected Data Set is refined instead " +
				"of " +
				"the Location Set as a whole.  A new Location Set and a new Data Set will be created, and " +
				"the Data Set will only retain Locations that had values associated with them (and that meet the " +
				"filtering criteria).", 75, "<br>"));

		filterChoosers = new CombinedFilterChooser();
		refinementPanel = new RefinementPanel();
		
		// Listeners are attached before initSettings makes the first selection, and initLayout
		// runs last, once every component exists.
		initListeners();
		initSettings();
		initButtons();
		initLayout();
	}

	private void initListeners() {
		
		// Wires the cascade: a Sequence Set change reaches the Location Set combo and the
		// refinement panel, and a Location Set change reaches the Data Set combo.
		ssCombo.addListener(ls2ssCombo);
		ssCombo.addListener(refinementPanel);
		ls2ssCombo.addListener(ds2lsCombo);
		
		// add right click listener to LocationSet annotation
		ActionListener al = new ActionListener(){

			// Fires on a right-click in either Location Set annotation entry and lets the user
			// copy the name and description of an existing Location Set in the current Sequence
			// Set. It does nothing when no Sequence Set is selected or when the user closes the
			// dialog without submitting.
			public void actionPerformed(ActionEvent e) {
				
				SequenceSet ss = ssCombo.getCurrentSelectedObject();
				if (ss == null) return;
				
				List<? extends Object> list = AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_ORDERED(ss);
				// With no candidates, it plays an error sound and shows a message at the bottom
				// display for 2000 instead of opening an empty chooser.
				if (list.isEmpty()){
					SoundController.getInstance().playError();
					BottomDisplay.getInstance().setText("No existing items match current Sequence Set...", 2000);
					return;
				}
				
				NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameOnly("Location Set"));
				
				GUIController.getInstance().launchInModalFrame(box, new Dimension(400, 450), 
						"Choose existing Location Set as template");
				
				if (!box.entrySubmitted()) return;
				
				// The items come from an AnnoIndex Location Set query, so the cast relies on those
				// items implementing Annotated.
				Annotated annotated = (Annotated) box.getSelectedObject();
				
				SoundController.getInstance().playClick1(); 
				
				lsAnno.setText(0, annotated.getName());
				lsAnno.setText(1, annotated.getDescription());

			}
		};
		// The same listener serves both entries, so a right-click on either one fills both the
		// name and the description.
		lsAnno.addRightClickActionListenerToEntry(0, al);
		lsAnno.addRightClickActionListenerToEntry(1, al);
		
		// add right click listener to DataSet annotation
		ActionListener al2 = new ActionListener(){

			// Same template flow for the Data Set annotation, but it lists the Data Sets of the
			// whole Sequence Set, not only those of the selected Location Set.
			public void actionPerformed(ActionEvent e) {
				
				SequenceSet ss = ssCombo.getCurrentSelectedObject();
				if (ss == null) return;
				
				List<? extends Object> list = AnnoIndex.getInstance().dataSet_GET_FOR_SEQUENCESET_ORDERED(ss);
				if (list.isEmpty()){
					SoundController.getInstance().playError();
					BottomDisplay.getInstance().setText("No existing items match current Sequence Set...", 2000);
					return;
				}
				
				NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameOnly("Data Set"));
				
				GUIController.getInstance().launchInModalFrame(box, new Dimension(400, 450), 
						"Choose existing Data Set as template");
				
				if (!box.entrySubmitted()) return;
				
				Annotated annotated = (Annotated) box.getSelectedObject();
				
				SoundController.getInstance().playClick1(); 
				
				dsAnno.setText(0, annotated.getName());
				dsAnno.setText(1, annotated.getDescription());

			}
		};
		dsAnno.addRightClickActionListenerToEntry(0, al2);
		dsAnno.addRightClickActionListenerToEntry(1, al2);
		
		// Submit stays disabled while no Location Set is selected, and Cancel is always enabled.
		ls2ssCombo.addListener(new SelectionListener<LocationSet>(){
			public void newSelection(LocationSet ls) {
				
				if (ls == null){
					buttonsEnabled(false, true);
				}else{
					buttonsEnabled(true, true);
				}
				
				// Unchecking the box here fires its item listener when the state changes, which
				// also disables the Data Set annotation and combo.
				if (ls == null || AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET(ls, true).isEmpty()){
					useDataSetCheckBox.setSelected(false);
					useDataSetCheckBox.setEnabled(false);
				}else{
					useDataSetCheckBox.setEnabled(true);
				}
			}
		});
		
		ls2ssCombo.addListener(filterChoosers);
		
		// The Data Set annotation follows the checkbox; the Data Set combo also needs at least one
		// item to become enabled.
		useDataSetCheckBox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				dsAnno.setEnabled(useDataSetCheckBox.isSelected());
				ds2lsCombo.getJComboBox().setEnabled(!ds2lsCombo.isCurrentlyEmpty() && useDataSetCheckBox.isSelected());
			}
		});
		
		// Recomputes the combo's enabled state whenever the cascade replaces its contents, for
		// example when it becomes empty after a Location Set change.
		ds2lsCombo.addListener(new SelectionListener<DataSet>(){
			public void newSelection(DataSet object) {
				ds2lsCombo.getJComboBox().setEnabled(!ds2lsCombo.isCurrentlyEmpty() && useDataSetCheckBox.isSelected());
			}
		});
		
	}

	/**
	 * Settings, Annotation and Filters tabs are added in that order, so they sit at indices 0, 1
	 * and 2.
	 */
	private void initLayout() {

		JPanel mainTabPanel = new JPanel();
		mainTabPanel.setLayout(new BoxLayout(mainTabPanel, BoxLayout.PAGE_AXIS));
		
		// add the sequence set choice
		JPanel ssPanel = GuiUtilityMethods.getComboPanel(ssCombo, "Select Sequence Set");
		mainTabPanel.add(ssPanel);
		
		// add the location set choice
		JPanel lsPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, "Select Location Set");
		mainTabPanel.add(lsPanel);
		

		JPanel dsPanel = GuiUtilityMethods.getCheckboxComboPanelWithSearch(useDataSetCheckBox, 
				ds2lsCombo, 
				"Select Data Set (Optional)", 
				false);
		mainTabPanel.add(dsPanel);
		
		mainTabPanel.add(refinementPanel);
		
		JPanel annoPanel = new JPanel();
		annoPanel.setLayout(new BoxLayout(annoPanel, BoxLayout.Y_AXIS));
		annoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Additional Options"));
		annoPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		
		JPanel includeCheckPanel = GuiUtilityMethods.getCheckBoxPanelLeftAligned(includeAnnotations);
		annoPanel.add(includeCheckPanel);
		
		mainTabPanel.add(annoPanel);
		
		// The background panel is left out of the layout when the global setting hides it, though
		// its current choice is still read on submit.
		if (!GlobalSettings.getInstance().isHideBackgroundCalculationMenu()){
			mainTabPanel.add(bgChoice);
		}
		
		mainTabPanel.add(Box.createVerticalGlue());

		menuTabPane.addTab("Settings", mainTabPanel);
		
		JPanel annotationTabPanel = new JPanel();
		annotationTabPanel.setLayout(new BoxLayout(annotationTabPanel, BoxLayout.PAGE_AXIS));
		
		JPanel lsAnnoPanel = new JPanel();
		lsAnnoPanel.setLayout(new BoxLayout(lsAnnoPanel, BoxLayout.Y_AXIS));
		lsAnnoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation for new Location Set"));
		lsAnnoPanel.add(lsAnno);
		annotationTabPanel.add(lsAnnoPanel);
		
		JPanel dsAnnoPanel = new JPanel();
		dsAnnoPanel.setLayout(new BoxLayout(dsAnnoPanel, BoxLayout.Y_AXIS));
		dsAnnoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation for new Data Set"));
		dsAnnoPanel.add(dsAnno);
		annotationTabPanel.add(dsAnnoPanel);
		
		
		menuTabPane.addTab("Annotation", annotationTabPanel);
		
		
		menuTabPane.addTab("Filters (optional)", filterChoosers);
		// Index 2 is the Filters tab because it is added third; change this index if the tab order
		// changes.
		menuTabPane.setBackgroundAt(2, Color.GREEN);
		
		
		this.add(menuTabPane, BorderLayout.CENTER);
	}

	/**
	 * Starts with Submit disabled and the Data Set annotation disabled, matching the unchecked
	 * checkbox, then selects the preferred Sequence Set, or the first one if none is set.
	 */
	private void initSettings() {
		buttonsEnabled(false, true);
		dsAnno.setEnabled(false);
		SequenceSet seqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (seqSet != null){
			ssCombo.setObjectAsSelected(seqSet);
		}else{
			ssCombo.setFirstObjectAsSelected();
		}
		
	}
	
	private void initButtons() {
		
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				// Closes the frame that holds this panel.
				GuiUtilityMethods.closeFrame(RefineLocationOrDataSetMenu.this);
			}
		});
		
		submitButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				attemptToFinalize();
			}
		});
		
	}
	
	/**
	 * Runs on the event thread when Submit is pressed. Every failed check re-enables both buttons
	 * and returns without creating anything.
	 */
	private void attemptToFinalize() {
		
		// disable buttons
		buttonsEnabled(false, false);
		
		//
		// check the validity of the input
		//
		
		LocationSet sourceLocationSet = ls2ssCombo.getCurrentSelectedObject();
		RefinementPanel.RefinementCriteria refineCriteria = refinementPanel.getRefinementCriteriaIfActivated();
		OverlapFilter overlapFilter = filterChoosers.getCurrentOverlapFilter(true);	// only return active filters
		DataFilter dataFilter = filterChoosers.getCurrentDataFilter(true);	// only return active filters
		
		// These values change only in data-set mode; the description defaults to an empty string
		// rather than null.
		DataSet optionalSourceDataSet = null;
		String optionalNewDataSetName = null;
		String optionalNewDataSetDesc = "";
		// Stays null when the background choice is neither the Sequence Set nor manual entry.
		double[] acgtBG = null;
		
		// get the background frequencies
		if (bgChoice.isUseSequenceSetSelected() && sourceLocationSet != null){
			try {
				acgtBG = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(sourceLocationSet.getSequenceSet());
			} catch (SQLException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this.getRootPane(), 
						"Unable to retrieve background frequencies for the selected Sequence Set.", 
						"", JOptionPane.ERROR_MESSAGE);
				buttonsEnabled(true, true);
				return;
			}
		}else if (bgChoice.isEnterManuallySelected()){
			acgtBG = bgChoice.getManualBackgroundFrequencies();
		}
		
		// Requiring isEnabled as well makes sure a checkbox left checked for a Location Set with
		// no Data Sets is ignored.
		boolean doDataSet = useDataSetCheckBox.isSelected() && useDataSetCheckBox.isEnabled();
		if (doDataSet){
			optionalNewDataSetName 	= dsAnno.getEntry(0, true);
			optionalNewDataSetDesc 	= dsAnno.getEntry(1, true);
			optionalSourceDataSet = ds2lsCombo.getCurrentSelectedObject();
		}
		
		String newLocationSetName 	= lsAnno.getEntry(0, true);
		String newLocationSetDesc 	= lsAnno.getEntry(1, true);
		
		// Collects every problem into one HTML message, each item starting with <li>, so the user
		// sees all of them at once.
		boolean error = false;
		
		String errMessage = "<html><b>Missing parameter(s):";
		
		// The Location Set name must be non-empty and not already used by any Location Set.
		if (newLocationSetName == null || newLocationSetName.isEmpty()){
			error = true;
			errMessage +="<li>Need valid Location Set name (see 'Annotation' tab)";
		}else{
			// check name validity
			if (AnnoIndex.getInstance().locationSet_GET_BY_NAME(newLocationSetName)!=null){
				error = true;
				errMessage +="<li>Location Set name already taken";
			}
		}
		
		if (doDataSet){
			if (optionalNewDataSetName == null || optionalNewDataSetName.isEmpty()){
				error = true;
				errMessage +="<li>Need valid Data Set name (see 'Annotation' tab)";
			}else{
				// Data Set name uniqueness is checked only within the project annotation of the
				// source Data Set.
				if (AnnoIndex.getInstance().dataSet_GET_FOR_NAME_AND_PROJECTANNO(optionalNewDataSetName, 
						optionalSourceDataSet.getProjectAnno(), true)!=null){
					error = true;
					errMessage +="<li>Data Set name already taken";
				}
			}
		}
		
		// The accepted sum is 0.9 to 1.01: 0.25 four times gives 1.0 and passes, 0.85 is rejected
		// as too low, and 1.02 is rejected as too high.
		if (bgChoice.isEnterManuallySelected()){
			if (bgChoice.getSumOfEnteredBackgroundFrequencies() < 0.9){
				error = true;
				errMessage+="<li>Sum of background frequencies should be close to 100%";
			}else if (bgChoice.getSumOfEnteredBackgroundFrequencies() > 1.01){
				error = true;
				errMessage+="<li>Sum of background frequencies cannot exceed 100%";
			}
		}
		
		// The dialog is modal, so the buttons are re-enabled only after the user dismisses it.
		if (error){
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog ( this.getRootPane(),  "" );
			dialog.setVisible(true);			
			// re-enable buttons
			buttonsEnabled(true, true);
			return;
		}
		
		// The new Data Set takes its project annotation, Location Set and data type from the
		// source Data Set; only the name and description are new.
		DataSet optionalNewDataSet = null;
		if (doDataSet){
			optionalNewDataSet = new DataSet(optionalSourceDataSet.getProjectAnno(), 
					optionalSourceDataSet.getLocationSet(),
					optionalSourceDataSet.getDataType(),
					optionalNewDataSetName, 
					optionalNewDataSetDesc);
		}
		
		// Location types in the special-function group are replaced by Other for the new set, and
		// the user is told about it.
		LocationType lt = sourceLocationSet.getLocationType();
		if (LocationType.getSpecialFunctionLocationTypes().contains(lt)){
			lt = LocationType.Other;
			JOptionPane.showMessageDialog(this.getRootPane(), 
					"<html><i>Note:</i> when refining a <b>Location Set</b> of <b>Location Type</b> '<i>" + sourceLocationSet.getLocationType() + "</i>', the<br>" +
					" resulting <b>Location Set</b> will be reverted to a <b>Location Type</b> of '<i>Other</i>'.",
			"", JOptionPane.INFORMATION_MESSAGE);
		}
		
		// The new Location Set keeps the source's project annotation and Sequence Set.
		LocationSet newLocationSet = new LocationSet(newLocationSetName, 
				newLocationSetDesc, 
				lt, 
				sourceLocationSet.getProjectAnno(), 
				sourceLocationSet.getSequenceSet());
		
		

		// Receives this panel together with every input that was gathered and checked above.
		DatabaseTask task = new RefineLocationOrDataSet(this, 
				refineCriteria,
				overlapFilter,
				dataFilter,
				sourceLocationSet, 
				optionalSourceDataSet,
				newLocationSet,
				optionalNewDataSet, 
				includeAnnotations.isSelected(),
				acgtBG
				);
		
		// Success is read as soon as this call returns.
		task.runTaskWithModalProgressDisplay();
		
		// Closes the menu only when the task succeeded and the global setting asks for it;
		// otherwise both buttons are re-enabled so the user can run again.
		if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()){
			GuiUtilityMethods.closeFrame(this);
		}
		
		buttonsEnabled(true, true);
		
	}
	
	/**
	 * The two buttons are set separately: while a submission runs both are off, and with no
	 * Location Set selected only Cancel is on.
	 */
	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel){
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
	}

}
