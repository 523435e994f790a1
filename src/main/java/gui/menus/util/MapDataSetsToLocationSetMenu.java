/*
 * Swing form that gathers settings for a new Decimal-valued Data Set and runs the database task
 * that scores each Location of a chosen source Location Set against values taken from the selected
 * Data Sets. The constructor builds the components from AnnoIndex, then calls initListeners,
 * initSettings and initLayout in that order. Because of that order, the listeners on the Sequence
 * Set combo are already attached when initSettings makes its first selection. Both tabs share the
 * same fields, and attemptToFinalize reads all of them, checks them, and runs
 * MapDataSetsToLocationSet with a modal progress display.
 */
package gui.menus.util;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.DataMergeOperation;
import annotations.enums.LocationOverlapCriterion;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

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
import gui.menus.components.tables.DataSetSelectionTable;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.MapDataSetsToLocationSet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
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

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class MapDataSetsToLocationSetMenu extends MenuPanel {

	/**
	 * Holds the LocationOverlapCriterion names as plain strings; attemptToFinalize turns the
	 * selected name back into the enum with getFromName.
	 */
	private final GenericComboBox<String> overlapCombo;
	private final GenericComboBox<DataMergeOperation> dataPointSelectionCombo;
	private final GenericComboBox<SequenceSet> seqSetCombo;
	/**
	 * Location Set choices filtered by the selected Sequence Set; its selection also narrows which
	 * rows dataSetTable shows.
	 */
	private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;
	/**
	 * The enabled state of this combo's JComboBox, not the checkbox, decides at submit time
	 * whether the new Data Set is tied to a Project or assigned globally.
	 */
	private final GenericConditionalComboBox<ProjectAnno, SequenceSet> projectAnnoCombo;
	private final DataSetSelectionTable dataSetTable;
	/**
	 * Minimum number of selected Data Sets that must contribute a value for a Location to receive
	 * one.
	 */
	private final JToolTippedSpinner numDataSetsWithValues;
	private final JButton addDataTypeButton;
	private final GenericComboBox<DataType> dataTypeCombo;
	private final JCheckBox projCheckBox;
	private final JButton addProjectButton;
	private final JCheckBox perSetDataPointSelection;
	
	private final SelectAndSearchButtonPanel ssbp;
	/**
	 * Entry 0 holds the name and entry 1 the description; both the template action and
	 * attemptToFinalize use these indices.
	 */
	private final TextEditorPanel nameDescPanel = TextEditorPanel.getStandardNameDescMenu();
	
	public MapDataSetsToLocationSetMenu() {
		
		ssbp = new SelectAndSearchButtonPanel();
		perSetDataPointSelection = new JCheckBox("Apply 'value selection criterion' on a per-Data Set basis");
		perSetDataPointSelection.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, the 'value "
				+ "selection criterion' is applied to the set of values gathered from each <b>Data Set</b> individually"
				+ " before applying to the data collected for all selected <b>Data Set</b>s.  Note that this is "
				+ "irrelevant if 'min' or 'max' is selected, or if only a single <b>Data Set</b> is selected.", 100, 
				"<br>"));
		// Starts checked, so by default the value selection criterion is applied to each Data Set
		// before being applied to the combined values.
		perSetDataPointSelection.setSelected(true);
		AnnoIndex ai = AnnoIndex.getInstance();
		
		submitButton.setToolTipText("Create Data Set");
		// Copied into a mutable list so it can be sorted before building the table.
		List<DataSet> allDataSets = new ArrayList<DataSet>(ai.dataSet_GET_ALL(true));
		seqSetCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		ls2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(
				ai.locationSet_GET_ALL_ORDERED(), ai.locationSets_GET_SEQUENCESET_MAP());
		// Uses DataSet's natural ordering, which sets the row order the table starts with.
		Collections.sort(allDataSets);
		overlapCombo = new GenericComboBox<String>(LocationOverlapCriterion.getNames());
		dataPointSelectionCombo = new GenericComboBox<DataMergeOperation>(DataMergeOperation.getOrderedList());
		projectAnnoCombo = new GenericConditionalComboBox<ProjectAnno, SequenceSet>(
				ai.projectAnnos_GET_ALL_ORDERED(), ai.projectAnnos_GET_SEQUENCESET_MAP(), false);
		dataSetTable = new DataSetSelectionTable(allDataSets.toArray(new DataSet[allDataSets.size()]));
		dataSetTable.toggleShowAllLocationSetsForCurrentSequenceSets(true);
		// Initial value 1, minimum 1, maximum 100, step 1; the minimum of 1 means at least one
		// Data Set must always overlap.
		numDataSetsWithValues = new JToolTippedSpinner(new SpinnerNumberModel(1,1,100,1));
		
		// Only Decimal data types are offered, matching the Value Type the new Data Set must have.
		dataTypeCombo = new GenericComboBox<DataType>(AnnoIndex.getInstance().
				dataTypes_GET_FOR_TYPE_ORDERED(ValueType.Decimal));
		addDataTypeButton = new JButton(StaticSettings.ICON_ADD_SMALL);
		
		projCheckBox = new JCheckBox();
		projCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Deselect to globally assign data "
				+ "instead of assigning to a specific Project.", 45, "<br>"));
		addProjectButton =  new JButton(StaticSettings.ICON_ADD_SMALL);
		addProjectButton.setToolTipText("Create a new Project");
		
		// initSettings must run after initListeners so its selections reach the registered
		// listeners, and initLayout last once every component exists.
		initListeners();
		initSettings();
		initLayout();
	}
	
	private void initListeners() {
		// The Sequence Set combo feeds both conditional combos, so changing it refilters the
		// Location Set and Project lists together.
		seqSetCombo.addListener(ls2ssCombo);
		seqSetCombo.addListener(projectAnnoCombo);
		dataSetTable.hookUpButtonPanel(ssbp);
		ActionListener al = new ActionListener() {//right-click offers an existing Data Set's name/description as template
			@Override
			public void actionPerformed(ActionEvent e) { 
				LocationSet ls = ls2ssCombo.getCurrentSelectedObject();
				// Without a selected Location Set there is nothing to look up, so the right-click
				// does nothing.
				if (ls == null) return;
				List<? extends Object> list = AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET_ORDERED(ls, true);
				if (list.isEmpty()) {
					SoundController.getInstance().playError(); 
					BottomDisplay.getInstance().setText("No existing items match current Location Set...", 
							2000); 
				} else {
					NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameOnly("Data Set"));
					GUIController.getInstance().launchInModalFrame(box, new Dimension(400, 450), 
							"Choose existing Data Set as template");
					// The result is read right after the modal frame returns; closing it without
					// choosing leaves the name and description unchanged.
					if (!box.entrySubmitted()) return;
					Annotated annotated = (Annotated) box.getSelectedObject();
					SoundController.getInstance().playClick1();
					nameDescPanel.setText(0, annotated.getName());
					nameDescPanel.setText(1, annotated.getDescription());
				}
			}
		};
		nameDescPanel.addRightClickActionListenerToEntry(0, al);
		nameDescPanel.addRightClickActionListenerToEntry(1, al);
		
		ls2ssCombo.addListener(new SelectionListener<LocationSet>() {
			@Override
			public void newSelection(LocationSet ls) {
				// Rows are limited to Data Sets for this Location Set, and only visible rows count
				// as selected at submit.
				dataSetTable.getCoreModel().showForLocationSet(ls);
			}
		});
		
		addProjectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				attemptToAddProject();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) { 
				GuiUtilityMethods.closeFrame(MapDataSetsToLocationSetMenu.this); 
			}
		});
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) { 
				attemptToFinalize(); 
			}
		});
		// Kept as a final local so the anonymous listener below can enable or disable the raw
		// combo.
		final JComboBox projBox = projectAnnoCombo.getJComboBox();
		projCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				// With no Projects for the current Sequence Set the combo stays disabled whatever
				// the checkbox says, which forces global assignment at submit.
				if (projectAnnoCombo.isCurrentlyEmpty()) projBox.setEnabled(false);
				else projBox.setEnabled(projCheckBox.isSelected());
			}
		});
		projectAnnoCombo.addListener(new SelectionListener<ProjectAnno>() {
			@Override
			public void newSelection(ProjectAnno object) {
				// A null selection means no Project applies, so the checkbox is cleared and both
				// controls are disabled; submit then assigns globally.
				if (object == null) {
					projCheckBox.setSelected(false);
					projCheckBox.setEnabled(false);
					projectAnnoCombo.getJComboBox().setEnabled(false);
				} else {
					projCheckBox.setEnabled(true);
					// The checkbox keeps its state; the combo is enabled only if the box is
					// checked and the filtered list is not empty.
					projectAnnoCombo.getJComboBox().setEnabled(projCheckBox.isSelected() && !projectAnnoCombo.isCurrentlyEmpty());
				}
				
			}
		});
		addDataTypeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				attemptToAddDataType();
			}
		});
	}
	
	private void initSettings() {
		// Falls back to the first Sequence Set when no preferred one is stored.
		SequenceSet ss = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (ss != null) {
			seqSetCombo.setObjectAsSelected(ss);
		} else seqSetCombo.setFirstObjectAsSelected();
		// The form opens in global-assignment mode; the user must tick the box to tie the Data Set
		// to a Project.
		projCheckBox.setSelected(false);
		projectAnnoCombo.getJComboBox().setEnabled(false);
		
		overlapCombo.setFirstObjectAsSelected();
		dataPointSelectionCombo.setFirstObjectAsSelected();
		dataTypeCombo.setFirstObjectAsSelected();
	}

	private void initLayout() {
		JTabbedPane tabPane = new JTabbedPane();
		
		JPanel settingsContainer = GuiUtilityMethods.getBasicBoxLayoutPanel();
		settingsContainer.add(getComboPanel("Select Sequence Set", seqSetCombo.getJComboBox(), 
				"Select Sequence Set of Source Location Set (will update the Location Set pulldown menu)."));
		JPanel lsComboPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, "Select source Location Set");
		lsComboPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Each <b>Location</b> in "
				+ "the source <b>Location Set</b> will be scored using the criteria defined below.", 
				150, "<br>"));
		settingsContainer.add(lsComboPanel);
		
		settingsContainer.add(getComboPanel("Select Location Overlap Criterion", overlapCombo.getJComboBox(), 
				GuiUtilityMethods.wrapTextWithNewLine("<html>For each <b>Location</b> in the source"
				+ " <b>Location Set</b>, values will be obtained from the <b>Locations</b> in the source <b>Data"
				+ " Set</b>(s) that meet the selected criterion.", 100, "<br>")));
		settingsContainer.add(getComboPanel("Select Value Selection Criterion", dataPointSelectionCombo.getJComboBox(), 
				GuiUtilityMethods.wrapTextWithNewLine("<html>For each <b>Location</b> in the source <b>Location Set</b>, "
				+ "the assigned value will be determined by applying the selected criterion to the values obtained from all "
				+ "<b>Locations</b> in the source <b>Data Set</b>(s) that passed the location overlap criterion.", 100, "<br>")));
		// Groups the overlap count and the per-set checkbox under one titled border with a shared
		// tooltip.
		JPanel numDsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Additional Settings");
			JPanel numP = GuiUtilityMethods.leftAlignUsingBoxLayout(3, numDataSetsWithValues, 
					" Minimum # of Data Sets with overlapping values for inclusion");
			JPanel cbP = GuiUtilityMethods.getCheckBoxPanelLeftAligned(perSetDataPointSelection);
		numDsPanel.add(numP);
		numDsPanel.add(cbP);
		settingsContainer.add(numDsPanel);
			numDsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>For each <b>Location</b> in the "
					+ "source <b>Location Set</b>, at least '<i>X</i>' source <b>Data Sets</b> must contribute a "
					+ "value, or no value is assigned ('<i>X</i>' is the value entered here).", 100, "<br>"));
		
		JScrollPane tableScroll = new JScrollPane(dataSetTable);
		tableScroll.getViewport().setBackground(Color.DARK_GRAY);
		tableScroll.getViewport().setOpaque(true);
		// Raised bevel outside a two-pixel dark line frames the table against the dark viewport.
		tableScroll.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), 
				new LineBorder(Color.DARK_GRAY, 2)));
		JPanel outerTable = new JPanel(new BorderLayout());
		outerTable.setBorder(GuiUtilityMethods.getTitledBorder("Select Data Set(s)"));
		outerTable.add(tableScroll, BorderLayout.CENTER);
		outerTable.add(ssbp, BorderLayout.SOUTH);
		settingsContainer.add(outerTable);
		
		settingsContainer.add(Box.createVerticalGlue());
		
		tabPane.addTab("Settings", settingsContainer);
		
		JPanel annotationContainer = GuiUtilityMethods.getBasicBoxLayoutPanel();
		JPanel projectPanel = GuiUtilityMethods.getButtonCheckboxThenComboPanel(addProjectButton, 
				projCheckBox, projectAnnoCombo.getJComboBox(), "Select Project (optional)", 
				GuiUtilityMethods.wrapTextWithNewLine("<html>Associate the imported <b>Data Set</b>s with a <b>"
						+ "Project</b>.  This is not required, and is primarily used for organizing data in tables", 
						100, "<br>"));
		JPanel dtPanel = GuiUtilityMethods.getButtonThenComboPanel(addDataTypeButton, 
				dataTypeCombo.getJComboBox(), "Select Decimal Data Type for new Data Set", 
				"<html>The new <b>Data Set</b> must have a <b>Data Type</b> with a <b>Value Type</b> of <i>"
						+ "Decimal</i>.");
		annotationContainer.add(projectPanel);
		annotationContainer.add(dtPanel);
		
		JPanel annoPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Enter Annotation for new Data Set");
		annoPanel.add(nameDescPanel);
		annotationContainer.add(annoPanel);
		// The oversized preferred size lets the name/description panel take up the remaining
		// height of the tab in the box layout.
		annoPanel.setPreferredSize(new Dimension(2000, 1000));
		
		annotationContainer.add(Box.createVerticalGlue());
		
		tabPane.addTab("Annotation for new Data Set", annotationContainer);
		
		add(tabPane, BorderLayout.CENTER);
	}
	
	private void attemptToAddDataType() {
		AnnoIndex index = AnnoIndex.getInstance();
		// The parent dialog's close and this menu's buttons stay disabled while the child modal is
		// open, so the form cannot be closed or resubmitted underneath it.
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		buttonsEnabled(false);
		// Snapshot taken before the child menu opens so any new Data Type can be found afterwards
		// by set difference.
		Set<DataType> currentDataTypes = index.dataTypes_GET_ALL();
		AddDataTypeMenu menu = new AddDataTypeMenu(ValueType.Decimal);
		GUIController.getInstance().launchInModalFrame(menu, new Dimension(600, 400), 
				"Add Data Type (Value Type: Decimal)");
		GuiUtilityMethods.enableCloseOfParentalJDialog(this);
		List<DataType> newDataTypes = index.dataTypes_GET_ALL_ORDERED();
		// A size change is the signal that something was added; e.g. 5 types before and 6 after
		// sends the loop to find the one missing from the snapshot. A new non-Decimal type changes
		// the size but matches nothing, so the combo is left alone.
		if (newDataTypes.size() != currentDataTypes.size()) { //added a new one then
			for (DataType dt : newDataTypes) {
				if (!currentDataTypes.contains(dt) && dt.getValueType() == ValueType.Decimal) {
					// The box is rebuilt from the Decimal list first so the new type exists in it
					// before being selected.
					dataTypeCombo.reinitializeBox(index.dataTypes_GET_FOR_TYPE_ORDERED(ValueType.Decimal));
					dataTypeCombo.setObjectAsSelected(dt);
					// Only the first new Decimal type found is selected.
					break;
				}
			}
		}
		buttonsEnabled(true);
	}
	
	private void attemptToAddProject() {
		AnnoIndex index = AnnoIndex.getInstance();
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		buttonsEnabled(false);
		Set<ProjectAnno> currentProjects = index.projectAnnos_GET_ALL();
		// The new Project menu is seeded with the currently selected Sequence Set.
		AddProjectMenu menu = new AddProjectMenu(seqSetCombo.getCurrentSelectedObject());
		GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 400), 
				"Add Project Annotation");
		GuiUtilityMethods.enableCloseOfParentalJDialog(this);
		List<ProjectAnno> newProjects = index.projectAnnos_GET_ALL_ORDERED();
		if (newProjects.size() != currentProjects.size()) { //added a new one then
			for (ProjectAnno proj : newProjects) {
				if (!currentProjects.contains(proj)) {
					// Rebuilt with the full ordered list and its Sequence Set map, so the
					// conditional combo can refilter for the current Sequence Set.
					projectAnnoCombo.reinitializeBox(newProjects, index.projectAnnos_GET_SEQUENCESET_MAP());
					// Ticking the box before selecting the new Project switches the form out of
					// global assignment, so the new Project is actually used at submit.
					projCheckBox.setSelected(true);
					projectAnnoCombo.setObjectAsSelected(proj);
					break;
				}
			}
		}
		buttonsEnabled(true);
	}
	
	/**
	 * Used to block repeat clicks while a modal child or the database task is running.
	 */
	private void buttonsEnabled(boolean enabled) {
		submitButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
		addProjectButton.setEnabled(enabled);
		addDataTypeButton.setEnabled(enabled);
	}
	
	private JPanel getComboPanel(String title, JComboBox box, String tooltip) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(GuiUtilityMethods.getTitledBorder(title));
		panel.add(box, BorderLayout.CENTER);
		// A fixed height of 20 stops the box layout from stretching the combo vertically.
		panel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		// A null tooltip is skipped rather than set.
		if (tooltip != null) panel.setToolTipText(tooltip);
		return panel;
	}
	
	/**
	 * Create the DataSet - see if any missing critical information (e.g. those required)
	 */
	private void attemptToFinalize() {
		buttonsEnabled(false);
		// Global assignment follows the combo's enabled state, which the checkbox and
		// Project-selection listeners keep in sync.
		boolean assignGlobal = !projectAnnoCombo.getJComboBox().isEnabled();
		// Only rows that are both checked and currently visible for the selected Location Set are
		// used.
		List<DataSet> dataSets = dataSetTable.getCoreModel().getCurrentlySelectedAndVisibleDataSets();
		LocationSet locationSet = ls2ssCombo.getCurrentSelectedObject();
		ProjectAnno projectAnno = assignGlobal ? null : projectAnnoCombo.getCurrentSelectedObject();
		DataType dataType = dataTypeCombo.getCurrentSelectedObject();
		// The spinner model holds Integer values, so the cast matches
		// SpinnerNumberModel(1,1,100,1).
		int numDataSetsOverlappingRequired = (Integer) numDataSetsWithValues.getValue();
		String name = nameDescPanel.getEntry(0, true);
		String desc = nameDescPanel.getEntry(1, true);
		LocationOverlapCriterion lsCriterion = LocationOverlapCriterion.getFromName(overlapCombo.getCurrentSelectedObject());
		DataMergeOperation dpCriterion = dataPointSelectionCombo.getCurrentSelectedObject();
		boolean error = false;
		// Every check below runs and appends its own list item, so the dialog reports all missing
		// parameters at once rather than only the first.
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		if (dataSets.isEmpty()) {
			error = true;
			errMessage += "<li>No Data Sets selected";
		} else if (numDataSetsOverlappingRequired > dataSets.size()) {
			error = true;
			errMessage += "<li>Required # of overlapping Data Sets exceeds number selected";
		}
		if (locationSet == null) {
			error = true;
			errMessage += "<li>No Location Set selected";
		}
		if (dataType == null) {
			error = true;
			errMessage += "<li>No Data Type selected (see tab#2)";
		}
		// A Project is required only when the combo is enabled, i.e. the user chose not to assign
		// globally.
		if (!assignGlobal && (projectAnno == null)) {
			error = true;
			errMessage += "<li>No Project selected";
		}
		if (name.isEmpty()) {
			error = true;
			errMessage += "<li>Data Set requires name (see tab#2)";
		} else if (AnnoIndex.getInstance().dataSet_CHECK_IF_NAME_IS_TAKEN(name)) {
			error = true;
			errMessage += "<li>Data Set name is already taken";
		}
		if (error) {
			JOptionPane optionPane = new JOptionPane(); 
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			// JOptionPane.createDialog returns a modal dialog, so setVisible blocks until the
			// message is dismissed, and only then are the buttons re-enabled.
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			buttonsEnabled(true);
			return;
		}
		// projectAnno is null here when assigning globally.
		DataSet dataSetToCreate = new DataSet(projectAnno, locationSet, dataType, name, desc);
		DatabaseTask task = new MapDataSetsToLocationSet(this, locationSet, dataSets, 
				numDataSetsOverlappingRequired, lsCriterion, dpCriterion, 
				perSetDataPointSelection.isSelected(), dataSetToCreate);
		// The task runs behind a modal progress display, so success can be checked on the next
		// line.
		task.runTaskWithModalProgressDisplay();
		if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) 
			GuiUtilityMethods.closeFrame(this);
		// Buttons are re-enabled on every path, even after the frame was closed.
		buttonsEnabled(true);
	}
}
