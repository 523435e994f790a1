/*
 * A Swing menu panel that collects parameters for scanning Tiled Set values and building a new
 * Location Set and a Data Set from them, then runs a database task that does the extraction. The
 * constructor builds each widget from AnnoIndex listings, then calls initListeners, initSettings
 * and initLayout in that order. Listeners are wired before initSettings picks a Sequence Set, so
 * that choice can reach the dependent Location Set and Project combos and both Tiled Set tables.
 * Submit calls attemptToFinalize, which reads every widget, validates, and hands the values to
 * ExtractDataSetFromTiledSet. buttonsEnabled keeps the buttons off while a child dialog or the
 * task is open.
 */
package gui.menus.util;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.enums.DataMergeOperation;
import annotations.enums.LocationType;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.ValueTransform;

import gui.interfaces.SelectionListener;
import gui.main.GUIController;
import gui.menus.components.commonelements.BGChoicePanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.components.tables.TiledSetSelectionTable;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ExtractDataSetFromTiledSet;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.SQLException;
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

import utilities.dataTransform.TransformTiled;
import utilities.dataTransform.TransformValues;
import utilities.gui.GuiUtilityMethods;

/**
 * Two-tab form: "Settings" holds extraction parameters and strand tables, "Annotation" holds
 * project, data type, names and background frequencies. submitButton and cancelButton are used
 * here without being declared, so they come from MenuPanel.
 */
public class ExtractDataSetFromTiledSetMenu extends MenuPanel{

	/* DECLARE FIELDS */
	private final GenericComboBox<SequenceSet> seqSetCombo;
	
	/**
	 * Merge approach for values from several selected Tiled Sets; on submit it becomes a
	 * TransformValues through DataMergeOperation.getTransformValues.
	 */
	private final GenericComboBox<DataMergeOperation> dataPointSelectionCombo;
	/**
	 * Optional scaffolding Location Set, tied to the Sequence Set; it is read only while
	 * cbScaffoldSet is checked.
	 */
	private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2ssCombo;
	/**
	 * Project choice, tied to the Sequence Set; it is used only when its combo is enabled and
	 * cbProject is checked, otherwise data are assigned globally.
	 */
	private final GenericConditionalComboBox<ProjectAnno, SequenceSet> projectAnnoCombo;
	
	
	private final JCheckBox cbScaffoldSet;
	private final JCheckBox cbLog2;
	private final JCheckBox cbAbsolute;
	/**
	 * Starts checked but disabled; the scaffold checkbox listener enables it only while
	 * scaffolding is on and a Location Set exists.
	 */
	private final JCheckBox cbSplitAfterScaffold;
	
	/**
	 * Integer spinner where 0 is turned into a null gap fill at submit.
	 */
	private final JToolTippedSpinner spinGapFill;
	
	/**
	 * Plus-strand and minus-strand tables list the same Tiled Sets; each has its own select/search
	 * button panel.
	 */
	private final TiledSetSelectionTable tiledSetTablePlus;
	private final SelectAndSearchButtonPanel ssbpPlus;
	
	private final TiledSetSelectionTable tiledSetTableMinus;
	private final SelectAndSearchButtonPanel ssbpMinus;
	
	/**
	 * Parameters passed straight to the extraction task: window size, window-average cutoff, trim
	 * multiplier and minimum final Location size.
	 */
	private final JToolTippedSpinner spinWindowSize;
	private final JToolTippedSpinner spinWindowCoverageCutoff;
	private final JToolTippedSpinner spinMinLocSize;
	private final JToolTippedSpinner spinTrimMultiplier;
	
	private final JButton addDataTypeButton;
	private final GenericComboBox<DataType> dataTypeCombo;

	
	private final JCheckBox cbProject;
	private final JButton addProjectButton;
	/**
	 * Background base frequencies, either from the Sequence Set or entered by hand; it is read at
	 * submit even when not shown.
	 */
	private final BGChoicePanel bgChoice = new BGChoicePanel(true, true);
	
	private final JCheckBox perSetDataPointSelection;
	private final TextEditorPanel nameDescPanelForLocationSet;
	private final TextEditorPanel nameDescPanelForDataSet = TextEditorPanel.getStandardNameDescMenu();
	
        
	/*CONSTRUCTOR*/
	public ExtractDataSetFromTiledSetMenu() {
		// One name/description editor for the new Location Set; the one for the Data Set is built
		// in its field declaration.
		nameDescPanelForLocationSet = TextEditorPanel.getStandardNameDescMenu();
		
		ssbpPlus = new SelectAndSearchButtonPanel();
		ssbpMinus = new SelectAndSearchButtonPanel();
		
		perSetDataPointSelection = new JCheckBox("Apply 'value selection criterion' on a per-Tiled Set basis");
		perSetDataPointSelection.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If selected, the 'value selection criterion' is applied to the set of values gathered from each <b>Tiled Set</b> " +
				"individually before applying to the data collected for all selected <b>Tiled Set</b>s.  Note that this is irrelevant if " +
				"'min' or 'max' is selected, or if only a single <b>Tiled Set</b> is selected.", 100, "<br>"));
		perSetDataPointSelection.setSelected(true);
		
		
		// Every list the combos and tables start with comes from this one AnnoIndex instance.
		AnnoIndex ai = AnnoIndex.getInstance();
		
		submitButton.setToolTipText("Create Data Set");
			
		// Each conditional combo gets its full ordered list plus a map to Sequence Sets, so it can
		// respond to the Sequence Set combo.
		seqSetCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		ls2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(ai.locationSet_GET_ALL_ORDERED(), ai.locationSets_GET_SEQUENCESET_MAP(), false);
		dataPointSelectionCombo = new GenericComboBox<DataMergeOperation>(DataMergeOperation.getOrderedList());
		projectAnnoCombo = new GenericConditionalComboBox<ProjectAnno, SequenceSet>(ai.projectAnnos_GET_ALL_ORDERED(), ai.projectAnnos_GET_SEQUENCESET_MAP(), false);
                
               
		
		List<TiledSet> allTiledSets = ai.tiledSet_GET_ALL_ORDERED();
		// Both tables start from the same ordered list but each gets its own array, so their
		// selections stay independent.
		tiledSetTablePlus = new TiledSetSelectionTable(allTiledSets.toArray(new TiledSet[allTiledSets.size()]));
		tiledSetTableMinus = new TiledSetSelectionTable(allTiledSets.toArray(new TiledSet[allTiledSets.size()]));
		
		// Int arguments pick the Integer model and mixed decimal arguments pick the Double model;
		// the casts in attemptToFinalize depend on this. Window size 150 in 1..10000, cutoff 20.0
		// in 0.1..100000 step 0.1, trim 0.01 in 0..0.999, gap fill 0 in 0..10000, minimum size 50
		// in 1..100000.
		spinWindowSize = new JToolTippedSpinner(new SpinnerNumberModel(150, 1, 10000, 1));
		spinWindowCoverageCutoff = new JToolTippedSpinner(new SpinnerNumberModel(20.0, 0.1, 100000, 0.1));
		spinTrimMultiplier = new JToolTippedSpinner(new SpinnerNumberModel(0.01, 0, 0.999, 0.001));
		spinGapFill = new JToolTippedSpinner(new SpinnerNumberModel(0, 0, 10000, 1));
		spinMinLocSize = new JToolTippedSpinner(new SpinnerNumberModel(50, 1, 100000, 1));
		// One shared Dimension sets all five spinners to the same preferred size.
		Dimension d = new Dimension(110, 20);
		spinWindowSize.setPreferredSize(d);
		spinWindowCoverageCutoff.setPreferredSize(d);
		spinTrimMultiplier.setPreferredSize(d);
		spinGapFill.setPreferredSize(d);
		spinMinLocSize.setPreferredSize(d);
		
		// Only Decimal data types are offered, since the new Data Set stores decimal values.
		dataTypeCombo = new GenericComboBox<DataType>(
			AnnoIndex.getInstance().dataTypes_GET_FOR_TYPE_ORDERED(ValueType.Decimal));
		addDataTypeButton = new JButton(StaticSettings.ICON_ADD_SMALL); //icon

		
		cbAbsolute = new JCheckBox(" Use the absolute value of Tiled Set values");
		cbAbsolute.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
			"<html>If you are using two <b>Tiled Set</b>s to display plus- and minus-strand data, respectively, then you are probably " +
			"using negative values to represent the minus-strand data and will want to use absolute values when scanning the data.", 100, "<br>"));
		cbLog2 = new JCheckBox(" My Tiled Set data are log2-transformed");
		cbLog2.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If your data are log2-transformed, the utility will reverse the transformation (this occurs after the absolute value is " +
				"taken, if that option is selected as well).  If you are not using the absolute value, any values below zero are considered zero.  " +
				"Note that the new <b>Data Set</b> will contain non-log2 values as well.", 100, "<br>"));
		cbProject = new JCheckBox();
		cbProject.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Deselect to globally assign data instead of assigning to a specific Project.", 45, "<br>"));
		cbScaffoldSet = new JCheckBox();
		
		cbSplitAfterScaffold = new JCheckBox(" Split Locations spanning multiple scaffold elements.");
		cbSplitAfterScaffold.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If a <b>Location</b> spans multiple scaffold elements (after the scaffolding step is complete), if this option is enabled " +
				"the Location will be split at the midway point of the gap(s) between scaffolding elements.  If scaffolding RNA-Seq data against known " +
				"genes, this is likely the desired setting, as it prevents the merger of genes that are close together.", 100, "<br>"));
		addProjectButton = new JButton(StaticSettings.ICON_ADD_SMALL); //icon
		addProjectButton.setToolTipText("Create a new Project");
		
		
		// Listeners go in before settings, and settings before layout, so the initial Sequence Set
		// selection goes through the listeners.
		initListeners();
		initSettings();
		initLayout();
	}
	
	
	/*INITIALIZE LISTENERS*/
	private void initListeners() {
		
		//SEQUENCE SET COMBOBOX
		seqSetCombo.addListener(ls2ssCombo);
		// Both conditional combos are registered as listeners, so a new Sequence Set selection is
		// passed to them.
		seqSetCombo.addListener(projectAnnoCombo);
		
		//TILED SET PANELS
		tiledSetTablePlus.hookUpButtonPanel(ssbpPlus);
		// Links each table to its own select/search button panel.
		tiledSetTableMinus.hookUpButtonPanel(ssbpMinus);
		
		//SEQUENCE SET => TILED SET - NEW SELECTION LISTENER
		seqSetCombo.addListener(new SelectionListener<SequenceSet>() {
			public void newSelection(SequenceSet ss) {
				// Both strand tables are limited to Tiled Sets of the chosen Sequence Set;
				// attemptToFinalize later reads only rows that are still visible.
				tiledSetTablePlus.getCoreModel().showForSequenceSet(ss);
				tiledSetTableMinus.getCoreModel().showForSequenceSet(ss);
			}
		});
		
		
		//LOCATION SET - NEW SELECTION LISTENER
		ls2ssCombo.addListener(new SelectionListener<LocationSet>() {
			public void newSelection(LocationSet object) {
				// The scaffold checkbox is usable only while a Location Set is selected. On null
				// it is also unchecked and the combo turned off, so no stale scaffold can be
				// submitted.
				cbScaffoldSet.setEnabled(object != null);
				if (object == null) {
					cbScaffoldSet.setSelected(false);
					ls2ssCombo.getJComboBox().setEnabled(false);
				}
			}
		});
		
		//SCAFFOLD CHECKBOX SELECTED ITEM LISTENER
		cbScaffoldSet.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				// An empty Location Set list keeps the combo and the split option off whatever the
				// checkbox says. Otherwise both follow the checkbox: checked enables both,
				// unchecked disables both.
				if (ls2ssCombo.isCurrentlyEmpty()) {
					ls2ssCombo.getJComboBox().setEnabled(false);
					cbSplitAfterScaffold.setEnabled(false);
				} else {
					ls2ssCombo.getJComboBox().setEnabled(cbScaffoldSet.isSelected());
					cbSplitAfterScaffold.setEnabled(cbScaffoldSet.isSelected());
				}
			}	
		});
		
		//ADD PROJECT BUTTON LISTENER
		addProjectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				attemptToAddProject();
			}
		});
		
		
		//CANCEL BUTTON
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Cancel closes the enclosing frame without creating anything.
				GuiUtilityMethods.closeFrame(ExtractDataSetFromTiledSetMenu.this);
			}
		});
	
		//SUBMIT BUTTON
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize();
			}
		});
		
		//PROJECT LISTENER
		cbProject.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				// The project combo is enabled only when it has entries and cbProject is checked.
				if (projectAnnoCombo.isCurrentlyEmpty()) {
					projectAnnoCombo.getJComboBox().setEnabled(false);
				} else {
					projectAnnoCombo.getJComboBox().setEnabled(!projectAnnoCombo.isCurrentlyEmpty() && cbProject.isSelected());
				}
			}	
		});
		projectAnnoCombo.addListener(new SelectionListener<ProjectAnno>() {
			public void newSelection(ProjectAnno object) {
				// A null project unchecks and disables cbProject, so assignGlobal becomes true at
				// submit. A real project only enables the checkbox and leaves its state unchanged.
				if (object == null) {
					cbProject.setSelected(false);
					cbProject.setEnabled(false);
					projectAnnoCombo.getJComboBox().setEnabled(false);
				} else  {
					cbProject.setEnabled(true);
					projectAnnoCombo.getJComboBox().setEnabled(cbProject.isSelected() && !projectAnnoCombo.isCurrentlyEmpty());
				}
			}
		});
		
		//ADD DATA TYPE BUTTON
		addDataTypeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				attemptToAddDataType();
			}
		});
	}
	
	/*INITIALIZE SETTINGS*/
	private void initSettings() {
		
		
		// Uses the globally preferred Sequence Set if one is set, otherwise the first in the list.
		SequenceSet ss = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (ss != null) {
			seqSetCombo.setObjectAsSelected(ss);
		} else {
			seqSetCombo.setFirstObjectAsSelected();
		}
		
		// The scaffold combo starts disabled until cbScaffoldSet is checked.
		ls2ssCombo.getJComboBox().setEnabled(false);
		
		// The project starts unassigned; with no projects at all the checkbox cannot be turned on.
		cbProject.setSelected(false);
		projectAnnoCombo.getJComboBox().setEnabled(false);
		if (projectAnnoCombo.isCurrentlyEmpty()) {
			cbProject.setEnabled(false);
		}
		
		dataPointSelectionCombo.setFirstObjectAsSelected();
		dataTypeCombo.setFirstObjectAsSelected();
		
		
		// Splitting defaults to on but stays disabled until scaffolding is chosen.
		cbSplitAfterScaffold.setSelected(true);
		cbSplitAfterScaffold.setEnabled(false);
		
	}

	/*INITIALIZE LAYOUT*/
	private void initLayout() {
		// Settings tab: Sequence Set, spinners, transforms, scaffolding, merge approach, tables.
		// Annotation tab: project, data type, names, background.
		JTabbedPane tabPane = new JTabbedPane();
		
		JPanel settingsContainer = GuiUtilityMethods.getBasicBoxLayoutPanel();
		settingsContainer.add(getComboPanel("Select Sequence Set", seqSetCombo.getJComboBox(),
			"<html>Select <b>Sequence Set</b> (will update the <b>Location Set</b> pulldown menu and <b>Tiled Set</b> tables)."));
		
		
		JPanel additionalSettingsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Extraction Settings");
		
		
		// Each spinner is left-aligned with a 3-pixel gap before its label.
		JPanel pSpinSize = GuiUtilityMethods.leftAlignUsingBoxLayout(3, spinWindowSize, " Sliding window size (bp)");
		JPanel pSpinWindow = GuiUtilityMethods.leftAlignUsingBoxLayout(3, spinWindowCoverageCutoff, " Location thresold cutoff");
		pSpinWindow.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This value denotes the minimum value for a window average for " +
						"inclusion in a <b>Location</b>.  Please note that any value transformations (i.e. absolute value and/or log2-transformation) are performed <i>before</i> " +
						"this average is calculated, so set your cutoff accordingly.", 100, "<br>"));
		JPanel pSpinTPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3, spinTrimMultiplier, " Trim multiplier");
		JPanel pSpinGapPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3, spinGapFill, " Max. gap size for Location merge (bp)");
		JPanel pSpinMinLocSizePanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3, spinMinLocSize, " Minimum size (bp) for final Location");
		// A 3x2 grid holds the five spinner rows, so the last cell stays empty.
		GridLayout grid = new GridLayout(3, 2);
		grid.setVgap(3);
		JPanel spinGrid = new JPanel(grid);
		spinGrid.add(pSpinSize); spinGrid.add(pSpinWindow);
		spinGrid.add(pSpinTPanel); spinGrid.add(pSpinGapPanel);
		spinGrid.add(pSpinMinLocSizePanel);
		additionalSettingsPanel.add(spinGrid);
		
		JPanel cbPanel = new JPanel(new GridLayout(1, 2));
		cbPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(cbAbsolute));
		cbPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(cbLog2));
		additionalSettingsPanel.add(cbPanel);
		
		settingsContainer.add(additionalSettingsPanel);
		
		// The scaffold panel combines its checkbox with the conditional Location Set combo, and
		// the split option sits below it.
		JPanel lsComboPanel = GuiUtilityMethods.getCheckboxComboPanelWithSearch(cbScaffoldSet, ls2ssCombo, null, false);
			JPanel cbScaffPanel = GuiUtilityMethods.getCheckBoxPanelLeftAligned(22, cbSplitAfterScaffold);
		lsComboPanel.add(cbScaffPanel);
		JPanel scaffOuterPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select scaffolding Location Set (optional)");
		scaffOuterPanel.add(lsComboPanel);
		scaffOuterPanel.add(cbScaffPanel);
		scaffOuterPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If a <b>Location Set</b> is chosen for scaffolding, all extracted <b>Locations</b> that " +
			"overlap a <b>Location</b> in the scaffold will be extended to the scaffold <b>Location</b>'s boundaries (this may join multiple " +
			"extracted <b>Location</b>s).  This option was added to allow the use of a set of genes as scaffolding for extracted RNA-Seq transcripts, " +
			"which are sometimes fragmented due to non-uniform sequencing coverage.", 150, "<br>"));
		settingsContainer.add(scaffOuterPanel);

		settingsContainer.add(getComboPanel("Select Tiled Set data merge approach", dataPointSelectionCombo.getJComboBox(),
			GuiUtilityMethods.wrapTextWithNewLine("<html>If multiple <b>Tiled Set</b>s are selected, the data are merged using the selected approach.  " +
				"(Missing data are interpreted as a value of zero.)", 100, "<br>")));
		
		
		// Two equal rows: plus-strand table on top, minus-strand below.
		JPanel tableGrid = new JPanel(new GridLayout(2,1));
		
		JScrollPane tableScrollPlus = new JScrollPane(tiledSetTablePlus);
		// A dark, opaque viewport fills the space below the table rows; the minus table is styled
		// the same way.
		tableScrollPlus.getViewport().setBackground(Color.DARK_GRAY);
		tableScrollPlus.getViewport().setOpaque( true );
		tableScrollPlus.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new LineBorder(Color.DARK_GRAY, 2)));
		
		JPanel outerTablePlus = new JPanel(new BorderLayout());
		outerTablePlus.setBorder(GuiUtilityMethods.getTitledBorder("Select PLUS-STRAND Tiled Set(s)"));
		outerTablePlus.add(tableScrollPlus, BorderLayout.CENTER);
		outerTablePlus.add(ssbpPlus, BorderLayout.SOUTH);
		
		JScrollPane tableScrollMinus = new JScrollPane(tiledSetTableMinus);
		tableScrollMinus.getViewport().setBackground(Color.DARK_GRAY);
		tableScrollMinus.getViewport().setOpaque( true );
		tableScrollMinus.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new LineBorder(Color.DARK_GRAY, 2)));
		
		JPanel outerTableMinus = new JPanel(new BorderLayout());
		outerTableMinus.setBorder(GuiUtilityMethods.getTitledBorder("Select MINUS-STRAND Tiled Set(s)"));
		outerTableMinus.add(tableScrollMinus, BorderLayout.CENTER);
		outerTableMinus.add(ssbpMinus, BorderLayout.SOUTH);
		
		
		tableGrid.add(outerTablePlus);
		tableGrid.add(outerTableMinus);
		tableGrid.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Because <b>Tiled Set</b>s have no strand-specificity, you must choose " +
			"the <b>Tiled Set</b>s to be used to extract plus- and minus-strand <b>Location</b>s separately.  If you choose multiple <b>Tiled Set</b>s the " +
			"data are combined before extraction.", 100, "<br>"));
		
		settingsContainer.add(tableGrid);	
		settingsContainer.add(Box.createVerticalGlue());
		
		tabPane.addTab("Settings", settingsContainer);
		
		
		JPanel annotationContainer = GuiUtilityMethods.getBasicBoxLayoutPanel();
		
		// The add button opens AddProjectMenu; the checkbox and combo decide whether a project is
		// assigned.
		JPanel projectPanel = GuiUtilityMethods.getButtonCheckboxThenComboPanel(addProjectButton, cbProject, 
			projectAnnoCombo.getJComboBox(), "Select Project (optional)", GuiUtilityMethods.wrapTextWithNewLine("<html>Associate the imported " +
										"<b>Data Set</b>s with a <b>Project</b>.  This is not required, and is primarily used for organizing " +
										"data in tables", 100, "<br>"));	
	
		// The add button opens AddDataTypeMenu limited to Decimal.
		JPanel dtPanel = GuiUtilityMethods.getButtonThenComboPanel(addDataTypeButton, 
			dataTypeCombo.getJComboBox(), "Select Decimal Data Type for new Data Set", 
			"<html>The new <b>Data Set</b> must have a <b>Data Type</b> with a <b>Value Type</b> of <i>Decimal</i>.");
	
		
		
		
		annotationContainer.add(projectPanel);
		annotationContainer.add(dtPanel);
		
		JPanel nameDescGrid = new JPanel(new GridLayout(2,1));
		
		JPanel annoPanelLocSet = GuiUtilityMethods.getBasicBoxLayoutPanel("Enter Annotation for new Location Set");
		annoPanelLocSet.add(nameDescPanelForLocationSet);
		nameDescGrid.add(annoPanelLocSet);
		
		JPanel annoPanelDataSet = GuiUtilityMethods.getBasicBoxLayoutPanel("Enter Annotation for new Data Set");
		annoPanelDataSet.add(nameDescPanelForDataSet);
		nameDescGrid.add(annoPanelDataSet);
		
		annotationContainer.add(nameDescGrid);
		
		// A large preferred size lets the Data Set annotation panel take the free space in the
		// Annotation tab.
		annoPanelDataSet.setPreferredSize(new Dimension(2000, 1000));
		
		// The background chooser is shown only when the global setting does not hide it.
		if (!GlobalSettings.getInstance().isHideBackgroundCalculationMenu()) annotationContainer.add(bgChoice);
		
		annotationContainer.add(Box.createVerticalGlue());
		
		tabPane.addTab("Annotation", annotationContainer);
		
		add(tabPane, BorderLayout.CENTER);
	}
	
	
	/**
	 * The set of data types is taken before the modal AddDataTypeMenu and compared with the list
	 * after it. If, for example, 5 became 6, the first type missing from the old set that is also
	 * Decimal is selected after the combo is reloaded with Decimal types. A new non-Decimal type
	 * leaves the combo unchanged.
	 */
	private void attemptToAddDataType() {
		AnnoIndex index = AnnoIndex.getInstance();
		
		// Closing the parent dialog and all four buttons are blocked while the child menu is open,
		// then restored.
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		buttonsEnabled(false);
		Set<DataType> currentDataTypes = index.dataTypes_GET_ALL();
		AddDataTypeMenu menu = new AddDataTypeMenu(ValueType.Decimal);
		GUIController.getInstance().launchInModalFrame(menu, new Dimension(600, 400), "Add Data Type (Value Type: Decimal)");

		GuiUtilityMethods.enableCloseOfParentalJDialog(this);
		List<DataType> newDataTypes = index.dataTypes_GET_ALL_ORDERED();
		if (newDataTypes.size() != currentDataTypes.size()) {
			for (DataType dt : newDataTypes) {
				if (!currentDataTypes.contains(dt) && dt.getValueType() == ValueType.Decimal) {
					dataTypeCombo.reinitializeBox(index.dataTypes_GET_FOR_TYPE_ORDERED(ValueType.Decimal));
					dataTypeCombo.setObjectAsSelected(dt);
					break;
				}
			}
		}
		buttonsEnabled(true);
	}
	
	/*ATTEMPT TO ADD PROJECT*/
	private void attemptToAddProject() {
		AnnoIndex index = AnnoIndex.getInstance();
		
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		buttonsEnabled(false);
		Set<ProjectAnno> currentProjects = index.projectAnnos_GET_ALL();
		AddProjectMenu menu = new AddProjectMenu(seqSetCombo.getCurrentSelectedObject());
		GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 400), "Add Project Annotation");

		GuiUtilityMethods.enableCloseOfParentalJDialog(this);
		List<ProjectAnno> newProjects = index.projectAnnos_GET_ALL_ORDERED();
		if (newProjects.size() != currentProjects.size()) {
			for (ProjectAnno proj : newProjects) {
				if (!currentProjects.contains(proj)) {
					// Reloads the combo with the full ordered list and a fresh Sequence Set map,
					// so the new project is included.
					projectAnnoCombo.reinitializeBox(newProjects, index.projectAnnos_GET_SEQUENCESET_MAP());
					cbProject.setSelected(true);
					projectAnnoCombo.setObjectAsSelected(proj);
					break;
				}
			}
		}
		buttonsEnabled(true);
	}

	/**
	 * Covers submit, cancel and both add buttons; every exit path of the dialog and submit methods
	 * calls it with true again.
	 */
	private void buttonsEnabled(boolean enabled) {
		submitButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
		addProjectButton.setEnabled(enabled);
		addDataTypeButton.setEnabled(enabled);
	}

	/**
	 * Titled combo panel capped at the default menu width and 20 pixels high; a null tooltip is
	 * skipped.
	 */
	private JPanel getComboPanel(String title, JComboBox box, String tooltip) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(GuiUtilityMethods.getTitledBorder(title));
		panel.add(box, BorderLayout.CENTER);
		panel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		if (tooltip != null) panel.setToolTipText(tooltip);
		return panel;	
	}
	
	/*ATTEMPT TO FINALIZE*/
	private void attemptToFinalize() {
		
		// Buttons stay off for the whole method; each early return re-enables them first.
		buttonsEnabled(false);
	
		
		// Only rows that are both selected and visible under the current Sequence Set filter are
		// used.
		List<TiledSet> tiledSetsPlus = tiledSetTablePlus.getCoreModel().getCurrentlySelectedAndVisibleTiledSets();
		List<TiledSet> tiledSetsMinus = tiledSetTableMinus.getCoreModel().getCurrentlySelectedAndVisibleTiledSets();
		// With the checkbox off no scaffold is passed, even if the combo still holds a Location
		// Set.
		LocationSet scaffoldLocationSet = cbScaffoldSet.isSelected() ? ls2ssCombo.getCurrentSelectedObject() : null;
		SequenceSet seqSet = seqSetCombo.getCurrentSelectedObject();
		// Global assignment applies when the project combo is disabled or cbProject is unchecked;
		// projectAnno is then null.
		boolean assignGlobal = !projectAnnoCombo.getJComboBox().isEnabled() || !cbProject.isSelected();
		ProjectAnno projectAnno = assignGlobal ? null : projectAnnoCombo.getCurrentSelectedObject();
		DataType dataType = dataTypeCombo.getCurrentSelectedObject();
		
		// These casts match the Double and Integer spinner models chosen in the constructor.
		double windowCoverageCutoff = (Double) spinWindowCoverageCutoff.getValue();
		double trimValue = (Double) spinTrimMultiplier.getValue();
		int windowSize = (Integer) spinWindowSize.getValue();
		// Entry 0 is the name and entry 1 the description in both annotation editors.
		String dsName = nameDescPanelForDataSet.getEntry(0, true);
		String dsDesc = nameDescPanelForDataSet.getEntry(1, true);
		String lsName = nameDescPanelForLocationSet.getEntry(0, true);
		String lsDesc = nameDescPanelForLocationSet.getEntry(1, true);
		
		DataMergeOperation dataMergeOperation = dataPointSelectionCombo.getCurrentSelectedObject();
		
		
		// acgtBG stays null when neither background option is chosen or when no Sequence Set is
		// selected; a failed fetch is reported and nothing is created.
		double[] acgtBG = null;
		// A failed read of the Sequence Set frequencies stops the submit with an error dialog.
		if (bgChoice.isUseSequenceSetSelected() && seqSet != null) {
			try {
				acgtBG = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(seqSet);
			} catch (SQLException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(getRootPane(), "Could not read the background frequencies of the Sequence Set.", "", JOptionPane.ERROR_MESSAGE);
				buttonsEnabled(true);
				return;
			}
		} else if (bgChoice.isEnterManuallySelected()) {
			acgtBG = bgChoice.getManualBackgroundFrequencies();	
		}
	
		
		//FOR CHECKING LATER ON IN THE METHOD
		boolean error = false;
		// Checks add to one HTML list instead of stopping at the first failure, so the user sees
		// every problem at once.
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		
		// One strand may be left empty; only both empty is an error.
		if (tiledSetsPlus.isEmpty() && tiledSetsMinus.isEmpty()) {
			error = true;
			errMessage += "<li>No Tiled Sets selected";
		}

		if (dataType == null) {
			error = true;
			errMessage += "<li>No Data Type selected (see tab#2)";
		}
		// A project was requested but the combo has no selection.
		if (!assignGlobal && projectAnno == null) {
			error = true;
			errMessage += "<li>No Project selected";
		}
		
		
		// An empty name is reported; only a non-empty name is checked for uniqueness.
		if (lsName.isEmpty()) {
			error = true;
			errMessage += "<li>Location Set requires name (see tab#2)";
		} else if (AnnoIndex.getInstance().locationSet_GET_BY_NAME(lsName) != null) {
			error = true;
			errMessage += "<li>Location Set name is already taken";
		}
		
		if (dsName.isEmpty()) {
			error = true;
			errMessage += "<li>Data Set requires name (see tab#2)";
		} else if (AnnoIndex.getInstance().dataSet_CHECK_IF_NAME_IS_TAKEN(dsName)) {
			error = true;
			errMessage += "<li>Data Set name is already taken";
		}
		
		// Manual frequencies must sum to between 0.9 and 1.01. For example 0.25 each sums to 1.0
		// and passes, 0.85 is too low, and 1.02 is too high.
		if (bgChoice.isEnterManuallySelected()) {
			if (bgChoice.getSumOfEnteredBackgroundFrequencies() < 0.9) {
				error = true;
				errMessage += "<li>Sum of background frequencies should be close to 100%";
			} else if (bgChoice.getSumOfEnteredBackgroundFrequencies() > 1.01) {
				error = true;
				errMessage += "<li>Sum of background frequencies cannot exceed 100%";
			}
		}
		
		
		// Shows the collected problems as an information dialog, then re-enables the buttons and
		// stops.
		if (error) { //display missing information message
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			buttonsEnabled(true);
			return;
		}
		

		// The new Location Set has type Other and a null project when assigned globally; the Data
		// Set points to this new Location Set.
		LocationSet locationSetToCreate = new LocationSet(lsName, lsDesc, LocationType.Other, projectAnno, seqSetCombo.getCurrentSelectedObject());
		DataSet dataSetToCreate = new DataSet(projectAnno, locationSetToCreate, dataType, dsName, dsDesc);
		boolean log2 = cbLog2.isSelected();
		boolean absVal = cbAbsolute.isSelected();
		
		// No transform is passed when neither box is checked. Log2 alone gives
		// TransformTiled(true, false).
		ValueTransform valueTransform = (!log2 && !absVal ? null : new TransformTiled(log2, absVal));

		TransformValues tv = DataMergeOperation.getTransformValues(dataMergeOperation); 
		
		// Kept boxed so the zero case below can be passed on as null.
		Integer optionalGapFill = (Integer) spinGapFill.getValue();
		
		// a gap size of zero means no gap filling
		if (optionalGapFill == 0) optionalGapFill = null;
		
		// This panel is passed to the task along with both strand lists, the merge transform, the
		// optional scaffold and gap fill, the split flag and the background frequencies.
		DatabaseTask task = new ExtractDataSetFromTiledSet(this, locationSetToCreate, dataSetToCreate, windowSize, windowCoverageCutoff, 
			trimValue, (Integer) spinMinLocSize.getValue(), tiledSetsPlus, tiledSetsMinus, valueTransform, tv, scaffoldLocationSet, optionalGapFill,
			cbSplitAfterScaffold.isSelected(), acgtBG); 
		// Runs the extraction while a modal progress display is shown.
		task.runTaskWithModalProgressDisplay();
		
		// The menu closes only when the task succeeded and the global setting asks for utilities
		// to close after completion.
		if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
			GuiUtilityMethods.closeFrame(this);
		}
		
		// Buttons come back on after success or failure, so the user can adjust parameters and
		// submit again.
		buttonsEnabled(true); 
	}
}
