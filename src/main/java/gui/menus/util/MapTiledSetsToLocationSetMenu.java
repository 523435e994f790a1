/*
 * Collects settings for scoring each Location of a chosen Location Set from the values of selected
 * plus- and minus-strand Tiled Sets, and the annotation for the new Data Set that holds the
 * scores. The constructor builds every widget, then runs initListeners, initSettings and
 * initLayout in that order, so any notification raised by the starting selections in initSettings
 * reaches listeners that are already attached. The Sequence Set combo is the hub: its selection is
 * passed to the Location Set combo, the Project combo and both Tiled Set tables, which narrows
 * what the other controls offer. Submitting runs attemptToFinalize, which checks the inputs,
 * builds a DataSet and runs MapTiledSetsToLocationSet as a modal database task. The add-Project
 * and add-Data-Type buttons open modal sub-menus, then compare the index before and after to
 * select whatever was created.
 */
package gui.menus.util;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.DataMergeOperation;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;
import annotations.interfaces.ValueTransform;

import gui.interfaces.SelectionListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.NameOptionsBox;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.components.tables.TiledSetSelectionTable;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.MapTiledSetsToLocationSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.dataTransform.TransformAbs;
import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class MapTiledSetsToLocationSetMenu extends MenuPanel {
	
	// Panel settings
	private final GenericComboBox<DataMergeOperation> dataPointSelectionCombo;
	private final GenericComboBox<SequenceSet> seqSetCombo;
	/**
	 * Location Sets filtered by the Sequence Set selected in seqSetCombo, which is registered as
	 * its listener in initListeners.
	 */
	private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;
	/**
	 * Its enabled state, not projCheckBox, is what attemptToFinalize reads to decide between a
	 * global Data Set and one tied to the selected Project.
	 */
	private final GenericConditionalComboBox<ProjectAnno, SequenceSet> projectAnnoCombo;

	/**
	 * Plus-strand and minus-strand pickers; both are built from the same sorted list and filtered
	 * together whenever the Sequence Set changes.
	 */
	private final TiledSetSelectionTable tiledSetTablePlus;
	private final TiledSetSelectionTable tiledSetTableMinus;
	/**
	 * Minimum number of Tiled Sets that must supply a value, from 1 to 100 in steps of 1; ignored
	 * and sent as 0 while missing values are treated as zeros.
	 */
	private final JToolTippedSpinner numTiledSetsWithValues;
	
	private final JButton addDataTypeButton; // Add DT panel
	private final GenericComboBox<DataType> dataTypeCombo; // DT combo
	private final JCheckBox projCheckBox; // projectAnno panel
	private final JCheckBox useAbsoluteValueCheckBox;
	private final JButton addProjectButton;
	/**
	 * Passed straight to the task as its per-set flag; starts selected.
	 */
	private final JCheckBox perSetDataPointSelection;
	private final JCheckBox cbTreatMissingValuesAsZero;
	
	private final SelectAndSearchButtonPanel ssbpPlus;
	private final SelectAndSearchButtonPanel ssbpMinus;
	
	// Tab-2 and construction of DataSet
	private final TextEditorPanel nameDescPanel = TextEditorPanel.getStandardNameDescMenu();
	
	public MapTiledSetsToLocationSetMenu() {
		
		super();
		
		ssbpPlus = new SelectAndSearchButtonPanel();
		ssbpMinus = new SelectAndSearchButtonPanel();
		
		perSetDataPointSelection = new JCheckBox("Apply 'value selection criterion' on a per-Tiled Set basis");
		perSetDataPointSelection.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, the 'value selection criterion' is applied "
				+ "to the set of values gathered from each <b>Tiled Set</b> individually before applying to the data "
				+ "collected for all selected <b>Tiled Set</b>s.  Otherwise, the criterion is applied on a per-base basis "
				+ "and then again on the set of values across the full <b>Location</b>.", 100, "<br>"));
		// Per-Tiled Set application of the criterion is the default.
		perSetDataPointSelection.setSelected(true);
		
		AnnoIndex ai = AnnoIndex.getInstance();
		
		super.submitButton.setToolTipText("Create Tiled Set");
		
		useAbsoluteValueCheckBox = new JCheckBox("Use absolute value of Tiled Set data");
		useAbsoluteValueCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, the absolute value of the <b>Tiled Set</b> data "
				+ "is used.  (This option is provided because some <b>Tiled Set</b>s use negative values for minus-strand data merely for display purposes.)", 100, "<br>"));
		
		cbTreatMissingValuesAsZero = new JCheckBox("Treat missing values as if they were zeros (span of 1bp only)");
		cbTreatMissingValuesAsZero.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When merging <b>Tiled Set</b> values, missing values are not taken "
				+ "into account when determining the final value unless this option is selected (this is particularly important if taking the average or median).  This becomes "
				+ "an issue if, to conserve space, zeroes are simply not included in the <b>Tiled Set</b> (as is often the case for Sequencing counts).  "
				+ "For example, if only a single tile overlaps then the value associated with that tile is the min, max, median, or average, even if a large portion of the "
				+ "<b>Location</b> has no overlapping tile.", 100, "<br>"));
		
		seqSetCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		ls2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(ai.locationSet_GET_ALL_ORDERED(), ai.locationSets_GET_SEQUENCESET_MAP());
		dataPointSelectionCombo = new GenericComboBox<DataMergeOperation>(DataMergeOperation.getOrderedList());
		projectAnnoCombo = new GenericConditionalComboBox<ProjectAnno, SequenceSet>(
				ai.projectAnnos_GET_ALL_ORDERED(), ai.projectAnnos_GET_SEQUENCESET_MAP(), false);
		
		List<TiledSet> allTiledSets = ai.tiledSet_GET_ALL_ORDERED();
		// Sorts the returned list in place by TiledSet's natural order, so both tables list the
		// sets in the same order; each table gets its own array from toArray.
		Collections.sort(allTiledSets);
		tiledSetTablePlus = new TiledSetSelectionTable(allTiledSets.toArray(new TiledSet[allTiledSets.size()]));
		tiledSetTableMinus = new TiledSetSelectionTable(allTiledSets.toArray(new TiledSet[allTiledSets.size()]));
		// Spinner model: starts at 1, minimum 1, maximum 100, step 1.
		numTiledSetsWithValues = new JToolTippedSpinner(new SpinnerNumberModel(1, 1, 100, 1));
		
		// Init data panel
		dataTypeCombo = new GenericComboBox<DataType>(AnnoIndex.getInstance().dataTypes_GET_FOR_TYPE_ORDERED(ValueType.Decimal));
		addDataTypeButton = new JButton(StaticSettings.ICON_ADD_SMALL);
		
		// If there are no projects at launch, the combo is disabled and the checkbox deselected
		projCheckBox = new JCheckBox();
		projCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Deselect to globally assign data instead of assigning to a specific Project.", 45, "<br>"));
		addProjectButton = new JButton(StaticSettings.ICON_ADD_SMALL);
		addProjectButton.setToolTipText("Create a new Project");
		
		// Listeners must exist before initSettings makes its first selections, and the widgets
		// must exist before initLayout places them.
		initListeners();
		initSettings();
		initLayout();
		
	}
	
	private void initListeners() {
		
		// Tab-1
		
		/// Location-Set+Sequence-Set ComboBox link
		seqSetCombo.addListener(ls2ssCombo);
		
		seqSetCombo.addListener(projectAnnoCombo);
		
		// Links each table to its own select/search button panel, so the plus and minus selections
		// stay independent.
		tiledSetTablePlus.hookUpButtonPanel(ssbpPlus);
		tiledSetTableMinus.hookUpButtonPanel(ssbpMinus);
		
		// Tab-2..
		
		/// Data Set name/desc right-click
		ActionListener al = new ActionListener() { public void actionPerformed(ActionEvent e) {
			LocationSet ls = ls2ssCombo.getCurrentSelectedObject();
			// With no Location Set there is nothing to match, so the click is ignored without
			// feedback.
			if (ls == null) {
				return;
			}
			List<? extends Object> list = AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET_ORDERED(ls, true);
			// No candidates: play the error sound and show a timed note in the bottom display
			// instead of opening an empty chooser.
			if(list.isEmpty()) {
				SoundController.getInstance().playError();
				BottomDisplay.getInstance().setText("No existing items match current Location Set...", 2000);
				return;
			}
			NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameOnly("Data Set"));
			GUIController.getInstance().launchInModalFrame(box, new Dimension(400, 450), "Choose existing Data Set as template");
			// The frame is modal, so the box is read only after it closes; a cancelled choice
			// leaves both fields untouched.
			if(box.entrySubmitted() == false) { 
				return;
			}
			
			Annotated annotated = (Annotated) box.getSelectedObject();
			SoundController.getInstance().playClick1();
			nameDescPanel.setText(0, annotated.getName());
			nameDescPanel.setText(1, annotated.getDescription());
			
		} };
		
		nameDescPanel.addRightClickActionListenerToEntry(0, al);
		nameDescPanel.addRightClickActionListenerToEntry(1, al);
		
		// Other
		
		/// Selected SequenceSet -> Update Tiled Sets table
		seqSetCombo.addListener(new SelectionListener<SequenceSet>() { public void newSelection(SequenceSet ss) {
			// Both tables show only Tiled Sets of the newly selected Sequence Set.
			tiledSetTablePlus.getCoreModel().showForSequenceSet(ss);
			tiledSetTableMinus.getCoreModel().showForSequenceSet(ss);
		} });
		
		cbTreatMissingValuesAsZero.addItemListener(new ItemListener() { public void itemStateChanged(ItemEvent e) {
			// The minimum-count spinner is live only when missing values are skipped, because
			// attemptToFinalize sends 0 whenever missing values count as zeros.
			numTiledSetsWithValues.setEnabled(! cbTreatMissingValuesAsZero.isSelected());
		} });
		
		// Data panel
		addProjectButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			attemptToAddProject();
		} });
		
		// Super items
		cancelButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			GuiUtilityMethods.closeFrame(MapTiledSetsToLocationSetMenu.this);
		} });
		submitButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			attemptToFinalize();
		} });
		
		// Disable project combo if its checkbox is deselected
		final JComboBox eaBox = projectAnnoCombo.getJComboBox();
		projCheckBox.addItemListener(new ItemListener() { public void itemStateChanged(ItemEvent e) {
			// An empty Project combo stays disabled whatever the checkbox says, so an empty list
			// cannot be submitted as a Project choice.
			if(projectAnnoCombo.isCurrentlyEmpty()) {
				eaBox.setEnabled(false);
			}
			else {
				eaBox.setEnabled(projCheckBox.isSelected());
			}
		} });
		
		// Disable checkbox if no project is selectable
		projectAnnoCombo.addListener(new SelectionListener<ProjectAnno>() { public void newSelection(ProjectAnno object) {
			// No Project to select: clear and lock the checkbox and disable the combo, which makes
			// the Data Set global at submit time.
			if(object == null) {
				projCheckBox.setSelected(false);
				projCheckBox.setEnabled(false);
				projectAnnoCombo.getJComboBox().setEnabled(false);
			}
			else {
				projCheckBox.setEnabled(true);
				// Re-enables the checkbox but enables the combo only if the user has also ticked
				// it and it has entries.
				projectAnnoCombo.getJComboBox().setEnabled(projCheckBox.isSelected() && ! projectAnnoCombo.isCurrentlyEmpty());
			}
		} });
		
		/// DataType add
		addDataTypeButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) {
			attemptToAddDataType();
		} });
		
	}

	private void initSettings() {
		
		// Prefer the globally preferred Sequence Set, otherwise fall back to the first entry.
		SequenceSet ss = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (ss != null) {
			seqSetCombo.setObjectAsSelected(ss);
		} else {
			seqSetCombo.setFirstObjectAsSelected();
		}
		
		// Starts in global mode: checkbox clear and combo disabled, so assignGlobal is true unless
		// the user opts in.
		projCheckBox.setSelected(false);
		projectAnnoCombo.getJComboBox().setEnabled(false);
		
		dataPointSelectionCombo.setFirstObjectAsSelected();
		dataTypeCombo.setFirstObjectAsSelected();
		
		// Missing-as-zero is on by default, and the spinner is disabled to match the rule the item
		// listener enforces.
		cbTreatMissingValuesAsZero.setSelected(true);
		numTiledSetsWithValues.setEnabled(false);
	}

	private void initLayout() {
		
		JTabbedPane tabPane = new JTabbedPane();
		
		/// MAIN TAB
		JPanel settingsContainer = GuiUtilityMethods.getBasicBoxLayoutPanel();
		
		settingsContainer.add(getComboPanel("Select Sequence Set", seqSetCombo.getJComboBox(),
				"Select Sequence Set of Source Location Set (will update the Location Set pulldown menu)."));
		
		// Location Set chooser with a search option; its tooltip states that every Location in it
		// is scored.
		JPanel lsComboPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, "Select source Location Set");
		lsComboPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Each <b>Location</b> in the source <b>Location Set</b> "
				+ "will be scored using the criteria defined below.", 150, "<br>"));
		settingsContainer.add(lsComboPanel);
		
		settingsContainer.add(getComboPanel("Select Value Selection Criterion", dataPointSelectionCombo.getJComboBox(),
				GuiUtilityMethods.wrapTextWithNewLine("<html>For each <b>Location</b> in the source <b>Location Set</b>, the "
				+ "assigned value will be determined by applying the selected criterion to the values obtained from all <b>Locations</b> "
				+ "in the source <b>Tiled Set</b>(s) that passed the location overlap criterion.", 100, "<br>")));
		
		JPanel numTsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Additional Settings");
		numTsPanel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(cbTreatMissingValuesAsZero));		
		JPanel cbP = GuiUtilityMethods.getCheckBoxPanelLeftAligned(perSetDataPointSelection);
		numTsPanel.add(cbP);
		numTsPanel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(useAbsoluteValueCheckBox));		
		// Spinner left-aligned with its caption; it shares the Additional Settings box with the
		// three checkboxes.
		JPanel numP = GuiUtilityMethods.leftAlignUsingBoxLayout(3, numTiledSetsWithValues, " Minimum # of Tiled Sets with overlapping values for inclusion");
		numTsPanel.add(numP);
		settingsContainer.add(numTsPanel);
		numTsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>For each <b>Location</b> in the source <b>Location Set</b>, at "
				+ "least '<i>X</i>' source <b>Tiled Sets</b> must contribute a value, or no value is assigned ('<i>X</i>' is the value entered here).  "
				+ "Note that this is irrelevant if treating missing values as zeros.", 100, "<br>"));
		
		// Two rows of equal height: plus-strand table above, minus-strand table below.
		JPanel tableGrid = new JPanel(new GridLayout(2,1));
		
		JPanel outerTablePlus = new JPanel(new BorderLayout());
		JScrollPane tableScrollPlus = new JScrollPane(tiledSetTablePlus);
		tableScrollPlus.getViewport().setBackground(Color.DARK_GRAY);
		tableScrollPlus.getViewport().setOpaque(true);
		tableScrollPlus.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new LineBorder(Color.DARK_GRAY, 2)));
		outerTablePlus.setBorder(GuiUtilityMethods.getTitledBorder("Select plus-Strand Tiled Set(s)"));
		outerTablePlus.add(tableScrollPlus, BorderLayout.CENTER);
		outerTablePlus.add(ssbpPlus, BorderLayout.SOUTH);
		tableGrid.add(outerTablePlus);
		
		JPanel outerTableMinus = new JPanel(new BorderLayout());
		JScrollPane tableScrollMinus = new JScrollPane(tiledSetTableMinus);
		tableScrollMinus.getViewport().setBackground(Color.DARK_GRAY);
		tableScrollMinus.getViewport().setOpaque(true);
		tableScrollMinus.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new LineBorder(Color.DARK_GRAY, 2)));
		outerTableMinus.setBorder(GuiUtilityMethods.getTitledBorder("Select minus-Strand Tiled Set(s)"));
		outerTableMinus.add(tableScrollMinus, BorderLayout.CENTER);
		outerTableMinus.add(ssbpMinus, BorderLayout.SOUTH);
		tableGrid.add(outerTableMinus);
		
		settingsContainer.add(tableGrid);
		
		settingsContainer.add(Box.createVerticalGlue());
		tabPane.addTab("Settings", settingsContainer);

		/// Annotation tab
		
		JPanel annotationContainer = GuiUtilityMethods.getBasicBoxLayoutPanel();
		
		JPanel projectPanel = GuiUtilityMethods.getButtonCheckboxThenComboPanel(addProjectButton, projCheckBox, projectAnnoCombo.getJComboBox(), "Select Project (optional)", 
				GuiUtilityMethods.wrapTextWithNewLine("<html>Associate the imported <b>Data Set</b>s with a <b>Project</b>.  This is not required, and is primarily used for organizing data in tables", 100, "<br>") );
		JPanel dtPanel = GuiUtilityMethods.getButtonThenComboPanel(addDataTypeButton, dataTypeCombo.getJComboBox(), "Select Decimal Data Type for new Data Set", 
				"<html>The new <b>Data Set</b> must have a <b>Data Type</b> with a <b>Value Type</b> of <i>Decimal</i>.");
		annotationContainer.add(projectPanel);
		annotationContainer.add(dtPanel);
		
		JPanel annoPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Enter Annotation for new Data Set"); 
		annoPanel.add(nameDescPanel);
		annotationContainer.add(annoPanel);		
		annoPanel.setPreferredSize(new Dimension(2000,1000));
		
		annotationContainer.add(Box.createVerticalGlue());		
		tabPane.addTab("Annotation for new Data Set", annotationContainer);
		
		this.add(tabPane, BorderLayout.CENTER);
		
	}	
	
	/**
	 * Opens the Add Data Type menu and, if it created a Decimal type, rebuilds the combo and
	 * selects the new type. Example: the index holds 5 types before and 6 after; the one missing
	 * from the snapshot is selected if it is Decimal, while a new non-Decimal type leaves the
	 * combo unchanged.
	 */
	private void attemptToAddDataType() {
		
		AnnoIndex index = AnnoIndex.getInstance();
		
		// Blocks closing this dialog and disables the buttons so nothing can be submitted or
		// cancelled while the sub-menu is open.
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		buttonsEnabled(false);
		
		// Snapshot taken before the modal menu; the comparison below finds what was added while it
		// was open.
		Set<DataType> currentDataTypes = index.dataTypes_GET_ALL();
		AddDataTypeMenu menu = new AddDataTypeMenu(ValueType.Decimal);
		GUIController.getInstance().launchInModalFrame(menu, new Dimension(600, 400), "Add Data Type (Value Type: Decimal)");
		
		GuiUtilityMethods.enableCloseOfParentalJDialog(this);
		
		List<DataType> newDataTypes = index.dataTypes_GET_ALL_ORDERED();
		// A matching size means nothing was added, so the loop is skipped.
		if(newDataTypes.size() != currentDataTypes.size()) {
			for(DataType dt : newDataTypes) {
				if(currentDataTypes.contains(dt) == false) {
					if(dt.getValueType() == ValueType.Decimal) {
						dataTypeCombo.reinitializeBox(index.dataTypes_GET_FOR_TYPE_ORDERED(ValueType.Decimal));
						dataTypeCombo.setObjectAsSelected(dt);
						break;
					}
				}
			}
		}
		buttonsEnabled(true);
		
	}
	
	/**
	 * Same before/after comparison as attemptToAddDataType, for Projects; the new Project is
	 * created for the currently selected Sequence Set.
	 */
	private void attemptToAddProject() {
		
		AnnoIndex index = AnnoIndex.getInstance();

		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		buttonsEnabled(false);
		
		Set<ProjectAnno> currentProjectAnnos = index.projectAnnos_GET_ALL();
		AddProjectMenu menu = new AddProjectMenu(seqSetCombo.getCurrentSelectedObject());
		GUIController.getInstance().launchInModalFrame(menu, new Dimension(500,400), "Add Project Annotation");
		
		GuiUtilityMethods.enableCloseOfParentalJDialog(this);
		
		List<ProjectAnno> newProjectAnnos = index.projectAnnos_GET_ALL_ORDERED();
		if(newProjectAnnos.size() != currentProjectAnnos.size()) {
			for(ProjectAnno project : newProjectAnnos) {
				if(currentProjectAnnos.contains(project) == false) {
					// Rebuilds the combo from the full new list together with the fresh Sequence
					// Set map, so filtering still follows the current Sequence Set.
					projectAnnoCombo.reinitializeBox(newProjectAnnos, index.projectAnnos_GET_SEQUENCESET_MAP());
					// The checkbox is ticked before the Project is selected, so the selection
					// listener sees it ticked and enables the combo when it is not empty.
					projCheckBox.setSelected(true);
					projectAnnoCombo.setObjectAsSelected(project);
					break;
				}
			}
		}
		buttonsEnabled(true);
		
	}
	
	/**
	 * Toggles all four action buttons together; every path through the add and finalize methods
	 * ends by passing true.
	 */
	private void buttonsEnabled(boolean enabled) {
		
		super.submitButton.setEnabled(enabled);
		super.cancelButton.setEnabled(enabled);
		
		addProjectButton.setEnabled(enabled);
		addDataTypeButton.setEnabled(enabled);
	}
	
	/**
	 * Wraps a combo in a titled panel capped at 20 pixels high so the vertical box layout does not
	 * stretch it; a null tooltip leaves the panel without one.
	 */
	private JPanel getComboPanel(String title, JComboBox box, String tooltip) {
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(GuiUtilityMethods.getTitledBorder(title));
		panel.add(box, BorderLayout.CENTER);
		panel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		
		if(tooltip != null) {
			panel.setToolTipText(tooltip);
		}
		return panel;
	}
	
	/**
	 * Reads every control, collects every missing or conflicting input into one message, and only
	 * when there are none builds the Data Set and runs the mapping task.
	 */
	private void attemptToFinalize() {
		
		buttonsEnabled(false);
		
		// A disabled combo means global assignment, whether it was disabled by the checkbox or
		// because no Project exists.
		boolean assignGlobal = projectAnnoCombo.getJComboBox().isEnabled() == false;
		
		List<TiledSet> tiledSetsPlus = tiledSetTablePlus.getCoreModel().getCurrentlySelectedAndVisibleTiledSets();
		List<TiledSet> tiledSetsMinus = tiledSetTableMinus.getCoreModel().getCurrentlySelectedAndVisibleTiledSets();
		LocationSet locationSet = ls2ssCombo.getCurrentSelectedObject();
		ProjectAnno projectAnno = assignGlobal ? null : projectAnnoCombo.getCurrentSelectedObject(); 
		DataType dataType = dataTypeCombo.getCurrentSelectedObject();
		// Example: with missing-as-zero selected this is 0; otherwise it is the spinner value,
		// such as 2.
		int numTiledSetsOverlappingRequired = cbTreatMissingValuesAsZero.isSelected() ? 0 : (Integer) numTiledSetsWithValues.getValue();
		
		String name = nameDescPanel.getEntry(0, true);
		String desc = nameDescPanel.getEntry(1, true);
		
		DataMergeOperation dpCriterion = dataPointSelectionCombo.getCurrentSelectedObject();
		
		boolean error = false;
		// Each failed check appends a list item, so the dialog reports all problems at once.
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		
		// The count check fails only when it exceeds both strand selections. Example: required 3,
		// plus 2, minus 4 passes because the minus side has 4.
		if (tiledSetsPlus.isEmpty() && tiledSetsMinus.isEmpty()) {
			error = true;
			errMessage += "<li>No Tiled Sets selected";
		} else if (numTiledSetsOverlappingRequired > tiledSetsPlus.size()
				&& numTiledSetsOverlappingRequired > tiledSetsMinus.size()) {
			error = true;
			errMessage += "<li>Required # of overlapping Tiled Sets exceeds number selected";
		}
		if(locationSet == null) {
			error = true;
			errMessage += "<li>No Location Set selected";
		}
		if(dataType == null) {
			error = true;
			errMessage += "<li>No Data Type selected (see tab#2)";
		}
		// Only reachable when the combo is enabled but has no selection.
		if(assignGlobal == false && projectAnno == null) {
			error = true;
			errMessage += "<li>No Project selected";
		}
		// The name must be non-empty and, only then, is checked against the names already taken.
		if (name.isEmpty()) {
			error = true;
			errMessage += "<li>Data Set requires name (see tab#2)";
		}
		else if(AnnoIndex.getInstance().dataSet_CHECK_IF_NAME_IS_TAKEN(name)) {
			error = true;
			errMessage += "<li>Data Set name is already taken";
		}
		
		// Problems are shown in a plain information dialog, and the buttons are re-enabled so the
		// user can correct the inputs and resubmit.
		if(error) {
			JOptionPane optionPane = new JOptionPane();
		    optionPane.setMessage(errMessage);
		    optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
		    JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
		    dialog.setVisible(true);
		    buttonsEnabled(true);
		    return;
		}	
			
		DataSet dataSetToCreate = new DataSet(projectAnno, locationSet, dataType, name, desc);
		// Absolute values are applied through TransformAbs; null means the values are used
		// unchanged.
		ValueTransform optionalTransform = useAbsoluteValueCheckBox.isSelected() ? new TransformAbs() : null;
		
		DatabaseTask task = new MapTiledSetsToLocationSet(
				this,
				locationSet, tiledSetsPlus, tiledSetsMinus,
				numTiledSetsOverlappingRequired,
				dpCriterion, perSetDataPointSelection.isSelected(),
				cbTreatMissingValuesAsZero.isSelected(),
				optionalTransform, dataSetToCreate );

		// Runs modally; the panel closes only when the task succeeded and the global setting asks
		// for utilities to close after completion.
		task.runTaskWithModalProgressDisplay();
		if (task.wasSuccessful()
				&& GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
			GuiUtilityMethods.closeFrame(this);
		}
		// Buttons come back on in every outcome, including a failed task.
		buttonsEnabled(true);
		
	}
}
