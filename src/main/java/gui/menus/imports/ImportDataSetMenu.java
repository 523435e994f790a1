/*
 * Builds a Swing import menu that turns the columns of one data file into new Data Sets. The
 * selected Sequence Set narrows the Location Set and Project pull-downs through listeners.
 * Choosing a file calls updated, which rescans the file and rebuilds one row per usable column,
 * each with a name field, a Data Type pull-down and an IGNORE toggle. On submit, attemptToFinalize
 * checks the selections and the names, builds one DataSet per non-ignored column, and hands them
 * to ImportDataSetToDB. The header, name-field and Data Type lists are parallel by index, so they
 * are cleared together in scanFile and refilled in the same header order.
 */
package gui.menus.imports;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

import gui.interfaces.SelectionListener;
import gui.interfaces.UpdateListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.FileSelectionPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.NameOptionsBox;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.util.AddDataTypeMenu;
import gui.menus.util.AddProjectMenu;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ImportDataSetToDB;

import io.flatfiles.ScanFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

/**
 * Registers itself with the file selection panel as an UpdateListener, so every file change leads
 * to a rescan through updated.
 */
public class ImportDataSetMenu extends MenuPanel implements UpdateListener{

	/**
	 * Drives both conditional combos below; initListeners registers them as listeners of this
	 * combo.
	 */
	private final GenericComboBox<SequenceSet> seqSetCombo;
	/**
	 * Offers only the location sets that belong to the selected Sequence Set and that passed the
	 * file-type filter in the constructor.
	 */
	private final GenericConditionalComboBox<LocationSet, SequenceSet> locationSetCombo;
	private final GenericConditionalComboBox<ProjectAnno, SequenceSet> projectAnnoCombo;
	private final FileSelectionPanel fileSelectionField;
	
	private final JButton addProjectButton, addDataTypeButton;
	private JPanel displayPanel;
	private JScrollPane displayScroll;
	/**
	 * Holds the headers that the scanned file has and that fileType accepts as data columns; index
	 * i here is the same column as index i in the two lists below.
	 */
	private final List<String> currentHeaders;
	/**
	 * Holds one name field per header; a disabled field means the column is ignored, which is how
	 * attemptToFinalize skips it.
	 */
	private final List<TextEditorPanel> currentDataSetNameFields;
	private final List<GenericComboBox<DataType>> currentDataTypeComboBoxes;
	/**
	 * Gates the project combo, and attemptToFinalize assigns a project only while that combo is
	 * enabled.
	 */
	private final JCheckBox projCheckBox;

	/**
	 * Chooses which location sets are offered, how the file is scanned and which headers count as
	 * data columns, and is passed on to the import task.
	 */
	private final ImportFileType fileType;

	public ImportDataSetMenu(ImportFileType fileType){
		super();

		this.fileType = fileType;
		AnnoIndex index = AnnoIndex.getInstance();
		//seqSetCombo
		seqSetCombo = new GenericComboBox<SequenceSet>(index.sequenceSets_GET_ALL_ORDERED());
		
		//create an allowedLocationSet list...
		List<LocationSet> allowedLocationSets = new ArrayList<LocationSet>();
		// Filters location sets by file type: LocationByGene keeps only Gene sets, AgilentProbe
		// keeps only ArrayProbe sets, and any other type keeps every set except Gene sets.
		for (LocationSet ls : index.locationSet_GET_ALL_ORDERED()){
			if (fileType == ImportFileType.LocationByGene){
				if (ls.getLocationType() == LocationType.Gene){
					allowedLocationSets.add(ls);
				}
			}
			else if (fileType == ImportFileType.AgilentProbe){
				if (ls.getLocationType() == LocationType.ArrayProbe){
					allowedLocationSets.add(ls);
				}
			}
			else{
				if (ls.getLocationType() != LocationType.Gene){
					//ignore location sets whose location type is gene
					allowedLocationSets.add(ls);
				}
			}			
		}
		//get map of sequenceSet to allowed locationSets...
		Map<SequenceSet, Set<LocationSet>> ss2ls = new HashMap<SequenceSet, Set<LocationSet>>();
		// Groups the allowed location sets by their Sequence Set; for example, two probe sets on
		// the same Sequence Set end up in one set under that key, which the conditional combo uses
		// to decide what to show.
		for (LocationSet ls : allowedLocationSets){
			if (ss2ls.containsKey(ls.getSequenceSet()) == false) ss2ls.put(ls.getSequenceSet(), new HashSet<LocationSet>());
			ss2ls.get(ls.getSequenceSet()).add(ls);
		}
		
		
		locationSetCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(allowedLocationSets, ss2ls);
		locationSetCombo.getJComboBox().setMaximumRowCount(20);
		projectAnnoCombo = new GenericConditionalComboBox<ProjectAnno, SequenceSet>(
				index.projectAnnos_GET_ALL_ORDERED(),
				index.projectAnnos_GET_SEQUENCESET_MAP(), false);
		projectAnnoCombo.getJComboBox().setMaximumRowCount(20);
		fileSelectionField = new FileSelectionPanel();
		addProjectButton = new JButton( StaticSettings.ICON_ADD_SMALL);
		projCheckBox = new JCheckBox();
		addDataTypeButton = new JButton("Create a new Data Type", StaticSettings.ICON_ADD_SMALL);
		addProjectButton.setToolTipText("<html>Create a new <b>Project</b> and add it to the pull-down menu.");
		addDataTypeButton.setToolTipText("<html>Creates a new <b>Data Type</b> and adds it to the pull-down menus.");

		this.currentHeaders = new ArrayList<String>();
		this.currentDataSetNameFields = new ArrayList<TextEditorPanel>();
		this.currentDataTypeComboBoxes = new ArrayList<GenericComboBox<DataType>>();
		
		// Registers the listeners before initSettings selects the default Sequence Set, so that
		// the first selection already reaches the dependent combos.
		initButtonListeners();
		initListeners();
		initSettings();
		
		initLayout();
	}
	
	/**
	 * Stacks the Sequence Set, Location Set, Project and file pickers vertically above a
	 * scrollable display panel that shows a placeholder until a file is scanned.
	 */
	private void initLayout(){
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		JPanel seqSetPanel = GuiUtilityMethods.getComboPanel(seqSetCombo, "Select Sequence Set");
		mainPanel.add(seqSetPanel);
		seqSetPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Choose the <b>Sequence Set</b> that contains the"
				+ " <b>Location Set</b> referenced in your import file (this will update the Location Set pull-down menu).", 100, "<br>"));
		
		JPanel lsPanel = GuiUtilityMethods.getComboPanelWithSearch(locationSetCombo, "Select Location Set");
		lsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Choose the <b>Location Set</b> that contains the"
				+ " <b>Location</b>s referenced in your import file.  Failure to do so will result in an error during import.", 100, "<br>"));
		mainPanel.add(lsPanel);

		// Starts the project combo disabled, so the import has no project unless the user ticks
		// the checkbox.
		projectAnnoCombo.getJComboBox().setEnabled(false);
		JPanel pPanel = GuiUtilityMethods.getButtonCheckboxThenComboPanel(addProjectButton, projCheckBox, projectAnnoCombo.getJComboBox(), "Select Project (optional)", 
				GuiUtilityMethods.wrapTextWithNewLine("<html>Associate the imported <b>Data Set</b>s with a <b>Project</b>."
						+ "  This is not required, and is primarily used for organizing data in tables", 100, "<br>"));
		mainPanel.add(pPanel);
		
		fileSelectionField.setBorder(GuiUtilityMethods.getTitledBorder("Select a File"));
		fileSelectionField.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		mainPanel.add(fileSelectionField);
		
		// updateDisplayPanel clears and refills this panel after every scan.
		displayPanel = new JPanel();
		displayPanel.setLayout(new BoxLayout(displayPanel, BoxLayout.Y_AXIS));
		displayPanel.setBackground(Color.BLACK);
		JLabel lbl = new JLabel("Your data columns will appear here once you load a file...");
		lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC, 16f));
		lbl.setForeground(Color.DARK_GRAY);
		lbl.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		lbl.setAlignmentY(JLabel.CENTER_ALIGNMENT);
		displayPanel.add(Box.createVerticalGlue());
		displayPanel.add(lbl);
		displayPanel.add(Box.createVerticalGlue());
		displayScroll = new JScrollPane(displayPanel);
		mainPanel.add(displayScroll);
		

		add(mainPanel, BorderLayout.CENTER);
		
	}
	
	/**
	 * Used by each row's "Apply to all" button; it sets the Data Type of every row, ignored rows
	 * included.
	 */
	private void updateDataTypeBoxes(DataType dataTypeToSelect){
		for (GenericComboBox<DataType> dtBox : this.currentDataTypeComboBoxes){
			dtBox.setObjectAsSelected(dataTypeToSelect);
		}
	}
	
	/**
	 * Attaches a right-click action to the row's first name entry that offers existing Data Sets
	 * of the current Location Set as name templates. It does nothing when no Location Set is
	 * selected. An empty list plays an error sound and shows a message. Picking an entry copies
	 * that Data Set's name into the field.
	 */
	private void addActionListener(TextEditorPanel anno){
		ActionListener al = new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				LocationSet ls = locationSetCombo.getCurrentSelectedObject();
				if (ls == null) return;
				List<? extends Object> list = AnnoIndex.getInstance().dataSet_GET_FOR_LOCATIONSET_ORDERED(ls, true);
				if (list.isEmpty()){
					SoundController.getInstance().playError();
					BottomDisplay.getInstance().setText("No existing items match current Location Set...", 2000);
				}
				else{
					NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameOnly("Data Set"));
					GUIController.getInstance().launchInModalFrame(box, new Dimension(400,450), "Choose existing Data Set as template");
					// If the dialog was closed without a choice, the field keeps its current text.
					if (box.entrySubmitted() == false) return;
					Annotated annotated = (Annotated) box.getSelectedObject();
					
					SoundController.getInstance().playClick1();
					anno.setText(0, annotated.getName());
				}
			}
		}; 
		anno.addRightClickActionListenerToEntry(0, al);
	}
	/**
	 * Rebuilds the column rows from currentHeaders and appends each row's name field and Data Type
	 * combo to the parallel lists, so the caller must clear those lists first, as scanFile does.
	 * BG_COLOR and BG2_COLOR restore a row's colours when it is re-included, and DISABLED_COLOR
	 * marks an ignored row.
	 */
	private void updateDisplayPanel(){
		final Color BG_COLOR = new Color(0,0,40);
		final Color BG2_COLOR = new Color(20,20,0);
		final Color DISABLED_COLOR = new Color(50,0,0);
		
		this.displayPanel.removeAll();

		final JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));

		
		// Shows the Add Data Type button above the rows only when at least one header was found.
		if (this.currentHeaders.isEmpty() == false){
			JPanel addDTPanel = GuiUtilityMethods.centerAlignUsingBoxLayout(this.addDataTypeButton);
			addDTPanel.setBackground(Color.BLACK);
			addDTPanel.putClientProperty ("substancelaf.colorizationFactor", Double.valueOf(1));
			addDTPanel.setBorder(new EmptyBorder(3,0,3,0));
			innerPanel.add(addDTPanel);
			
			// Warns when the database has no Data Types, because submitting needs a Data Type on
			// every included column.
			if (AnnoIndex.getInstance().dataTypes_GET_ALL().isEmpty()){
				SoundController.getInstance().playPop();
				JOptionPane.showMessageDialog(this, 
						"Each column of data must be assigned to a Data Type using the associated\n"
						+ "pull-down box.  Your database currently has no Data Types.  Use the 'Create\n"
						+ "new Data Type' button to create one.", "", JOptionPane.INFORMATION_MESSAGE);
			}
			for (String header : this.currentHeaders){
				final JPanel rowPanel = new JPanel();
				rowPanel.setLayout(new GridLayout(1,2));
				// Pre-fills the name field with the column header, which becomes the default Data
				// Set name.
				final TextEditorPanel nameField = new TextEditorPanel(header, StaticSettings.MAX_NAME_SIZE, "Data Set Name for Column: " + header );
				addActionListener(nameField);
				final JPanel comboPanel = new JPanel(new BorderLayout());
				Color c = BG2_COLOR;
				comboPanel.setBackground(c);
				
				final GenericComboBox<DataType> dtCombo = new GenericComboBox<>(AnnoIndex.getInstance().dataTypes_GET_ALL_ORDERED());
				JComboBox dtBox =  dtCombo.getJComboBox();
				dtBox.setOpaque(true);
				dtBox.setMaximumSize(new Dimension(2000, 20));
				final JPanel dtP = GuiUtilityMethods.verticalCenterAlignUsingBoxLayout(dtBox);
				dtP.setOpaque(false);
				comboPanel.add(dtP, BorderLayout.CENTER);
				comboPanel.setBorder(GuiUtilityMethods.getDataBrowserTitledBorder("Select Data Type:"));

				JButton applyToAllButton = new JButton("Apply to all");
				applyToAllButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Press button to apply <b>Data Type</b> selection to all rows.", 100, "<br>"));
				applyToAllButton.setFont(applyToAllButton.getFont().deriveFont(9f));
				applyToAllButton.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent event) {
						// Reads this row's current selection when the button is pressed, not when
						// the row is built.
						updateDataTypeBoxes(dtCombo.getCurrentSelectedObject());						
					}
				});
				JPanel bP = GuiUtilityMethods.centerAlignUsingBoxLayout(applyToAllButton);
				bP.setOpaque(false);
				
				comboPanel.add(bP, BorderLayout.SOUTH);
				// Pre-selects the first Data Type, so a row has a type as soon as any Data Types
				// exist.
				dtCombo.setFirstObjectAsSelected();
				rowPanel.setLayout(new GridLayout(1,2));
				rowPanel.setBackground(c);
				rowPanel.putClientProperty ("substancelaf.colorizationFactor", Double.valueOf(1));
				JButton ignore = new JButton("IGNORE");
				
				// toggles whether this column is imported
				ignore.addActionListener(new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent event) {
						// Uses the name field's enabled state as the only ignore flag, so each
						// press flips it. Disabled means the column is skipped on submit, and the
						// Data Type pull-down is left untouched.
						boolean enable = !nameField.isEnabled();
						applyToAllButton.setEnabled(enable);
						nameField.setEnabled(enable);
						if (!enable) {
							nameField.setBackground(DISABLED_COLOR);
							comboPanel.setBackground(DISABLED_COLOR);
							rowPanel.setBackground(DISABLED_COLOR);
						}
						else {
							nameField.setBackground(BG_COLOR);
							comboPanel.setBackground(BG2_COLOR);
							rowPanel.setBackground(BG2_COLOR);
						}
					}
				});
				JPanel iP = GuiUtilityMethods.verticalCenterAlignUsingBoxLayout(ignore);
				iP.setOpaque(false);
				
				JPanel leftPanel = new JPanel(new BorderLayout());
				leftPanel.setOpaque(false);
				leftPanel.add(iP, BorderLayout.WEST);
				leftPanel.add(comboPanel, BorderLayout.CENTER);
				rowPanel.add(leftPanel);
				rowPanel.add(nameField);
				rowPanel.setMaximumSize(new Dimension(2000, 80));
				innerPanel.add(rowPanel);
				
				// Added in header order, so the index matches currentHeaders for
				// attemptToFinalize.
				this.currentDataSetNameFields.add(nameField);
				this.currentDataTypeComboBoxes.add(dtCombo);
			} 
		}
		else{
			// With no headers, either before a file is scanned or after a failed scan, this
			// restores the same placeholder label that initLayout shows.
			JLabel lbl = new JLabel("Your data columns will appear here once you load a file...");
			lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC, 16f));
			lbl.setForeground(Color.DARK_GRAY);
			lbl.setAlignmentX(JLabel.CENTER_ALIGNMENT);
			lbl.setAlignmentY(JLabel.CENTER_ALIGNMENT);
			displayPanel.add(Box.createVerticalGlue());
			displayPanel.add(lbl);
			displayPanel.add(Box.createVerticalGlue());
		}

		// Added in both branches; in the empty case innerPanel has no children.
		displayPanel.add(innerPanel);
	
		// Needed after removeAll and add, or Swing keeps showing the old layout.
		this.displayPanel.revalidate();
		this.displayPanel.repaint();
	}

	/**
	 * A change of Sequence Set refilters both the Location Set and the Project combos, and a file
	 * change triggers updated.
	 */
	private void initListeners() {
		
		seqSetCombo.addListener(this.locationSetCombo);
		seqSetCombo.addListener(this.projectAnnoCombo);
		fileSelectionField.addUpdateListener(this);

		this.projCheckBox.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent event) {
				// Keeps the project combo enabled only while the box is ticked and the combo has
				// entries.
				if (projectAnnoCombo.isCurrentlyEmpty()) projectAnnoCombo.getJComboBox().setEnabled(false);
				else{
					projectAnnoCombo.getJComboBox().setEnabled(projCheckBox.isSelected());
				}
			}
		});

		// A null selection, for example a Sequence Set with no projects, unticks and disables the
		// checkbox, so the import falls back to no project.
		this.projectAnnoCombo.addListener(new SelectionListener<ProjectAnno>() {
			
			@Override
			public void newSelection(ProjectAnno object) {
				if (object == null){
					projCheckBox.setSelected(false);
					projCheckBox.setEnabled(false);
					projectAnnoCombo.getJComboBox().setEnabled(false);
				}
				else{
					projCheckBox.setEnabled(true);
					projectAnnoCombo.getJComboBox().setEnabled(projCheckBox.isSelected() && !projectAnnoCombo.isCurrentlyEmpty());
				}
			}
		});
	}

		/**
		 * Selects the preferred Sequence Set if one is set, otherwise the first one, and through
		 * the listeners this fills the dependent combos.
		 */
		private void initSettings() {
			SequenceSet defaultSeqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
	
			//set default seqSet and trigger other updates...
			if (defaultSeqSet != null) seqSetCombo.setObjectAsSelected(defaultSeqSet);
			else seqSetCombo.setFirstObjectAsSelected();
			
			// Selecting a project here runs the selection listener, which sets the checkbox state
			// for the start.
			projectAnnoCombo.setFirstObjectAsSelected();
			//submit stays disabled until a file is loaded...
			this.buttonsEnabled(false, true,  true);
			
		}

		private void initButtonListeners() {
			this.cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					GuiUtilityMethods.closeFrame( ImportDataSetMenu.this);
				}
			});
			this.submitButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					attemptToFinalize();
				}
			});
			this.addProjectButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					attemptToAddProject();
				}

			});
			this.addDataTypeButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent event) {
					attemptToAddDataType();
				}

			});
	
	
			
		}

		/**
		 * Takes a snapshot of the Data Types before opening the modal Add Data Type menu, then
		 * compares counts afterwards. The first type in the new ordered list that is not in the
		 * snapshot counts as the new one. Every row's combo is refilled; it keeps its old
		 * selection, or takes the new type if nothing was selected. Closing the parent dialog and
		 * all buttons are blocked while the modal is open, and afterwards every button is
		 * re-enabled, submit included.
		 */
		private void attemptToAddDataType() {
			AnnoIndex index = AnnoIndex.getInstance();
			GuiUtilityMethods.disableCloseOfParentalJDialog(this);
			buttonsEnabled(false, false, false);
			Set<DataType> currentDataTypes = index.dataTypes_GET_ALL();
			AddDataTypeMenu menu = new AddDataTypeMenu();
			GUIController.getInstance().launchInModalFrame(menu, new Dimension(600,400),  "Add Data Type");
			GuiUtilityMethods.enableCloseOfParentalJDialog(this);
			List<DataType> newDataTypes = index.dataTypes_GET_ALL_ORDERED();
			if (newDataTypes.size() != currentDataTypes.size()){
				DataType dt = null;
				for (DataType d : newDataTypes) if (currentDataTypes.contains(d) == false) {dt = d; break;}
				if (dt != null) {
					for (GenericComboBox<DataType> dtCombo : this.currentDataTypeComboBoxes){
						DataType current = dtCombo.getCurrentSelectedObject();
						dtCombo.reinitializeBox(index.dataTypes_GET_ALL_ORDERED());
						if (current != null) dtCombo.setObjectAsSelected(current);
						else dtCombo.setObjectAsSelected(dt);
					}
				}
			}
			buttonsEnabled(true, true, true);
		
		}

		/**
		 * Works like attemptToAddDataType, but for projects: the new menu gets the current
		 * Sequence Set, and a newly found project is selected and the project checkbox ticked.
		 */
		private void attemptToAddProject() {
			AnnoIndex index = AnnoIndex.getInstance();
			GuiUtilityMethods.disableCloseOfParentalJDialog(this);
			buttonsEnabled(false, false, false);
			Set<ProjectAnno> currentProjects = index.projectAnnos_GET_ALL();
			AddProjectMenu menu = new AddProjectMenu(this.seqSetCombo.getCurrentSelectedObject());
			GUIController.getInstance().launchInModalFrame(menu, new Dimension(500,400),  "Add Project Annotation");
			GuiUtilityMethods.enableCloseOfParentalJDialog(this);
			List<ProjectAnno> newProjects = index.projectAnnos_GET_ALL_ORDERED();
			if (newProjects.size() != currentProjects.size()){
				ProjectAnno proj = null;
				for (ProjectAnno a : newProjects) if (currentProjects.contains(a) == false) {proj = a; break;}
				if (proj != null) {
					// Refills with both the project list and its Sequence Set map, so the new
					// project is filtered like the others.
					projectAnnoCombo.reinitializeBox(index.projectAnnos_GET_ALL_ORDERED(), index.projectAnnos_GET_SEQUENCESET_MAP());
					projectAnnoCombo.setObjectAsSelected(proj);
					projCheckBox.setEnabled(true);
					// Ticking the box fires the item listener when the state changes, which
					// enables the combo so that attemptToFinalize assigns the project.
					projCheckBox.setSelected(true);
				}
			}
			buttonsEnabled(true, true, true);
		
		}

		/**
		 * Resets the three parallel lists and disables submit before scanning. If the scan reports
		 * an error, it shows the message and clears the file display, leaving no headers, so the
		 * panel returns to its placeholder. Otherwise it keeps only the headers that fileType
		 * accepts and enables submit only if at least one is left. Both paths end by rebuilding
		 * the display.
		 */
		private void scanFile(File dataFile){
			this.currentHeaders.clear();
			this.currentDataSetNameFields.clear();
			this.currentDataTypeComboBoxes.clear();
			buttonsEnabled(false, true, true);
			ScanFile scanner = new ScanFile(this.fileType, dataFile, 1);
			scanner.scanFile(false, null);
			String errMessage = scanner.getErrorHtmlOrNullifValid();
				
				if (errMessage != null) {
					JOptionPane optionPane = new JOptionPane();
					optionPane.setMessage(errMessage);
					optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
					JDialog dialog = optionPane.createDialog(getRootPane(), "");
					dialog.setVisible(true);
					this.fileSelectionField.clearFileDisplay();
				}
				else {
					for (String s : scanner.getRemainingHeaders()) {
						if (fileType.isValidDataSetHeader(s)) currentHeaders.add(s);
					}
					boolean enableSubmit = !currentHeaders.isEmpty();
					buttonsEnabled(enableSubmit, true, true);
				}
				
				updateDisplayPanel();
				
		}
		

	

		
	/**
	 * Collects every missing or bad parameter into one HTML list instead of stopping at the first.
	 * The per-column checks run only when the Sequence Set, Location Set, project and file are
	 * valid.
	 */
	private void attemptToFinalize(){
		LocationSet finalLocationSet = this.locationSetCombo.getCurrentSelectedObject();
		SequenceSet finalSeqSet = this.seqSetCombo.getCurrentSelectedObject();
		// A disabled project combo means no project, so finalProjectAnno is null.
		boolean assignGlobal = !this.projectAnnoCombo.getJComboBox().isEnabled();
		ProjectAnno finalProjectAnno = assignGlobal? null : this.projectAnnoCombo.getCurrentSelectedObject();
		
		File sourceFile = this.fileSelectionField.getSelectedFile();
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):";
			
		if (finalSeqSet== null) {
			error = true;
			errMessage += "<li>Sequence Set not selected";
		}
		if (finalLocationSet == null) {
			error = true;
			errMessage += "<li>No Location Set selected";
		}
		if (!assignGlobal && finalProjectAnno == null){
			error = true;
			errMessage += "<li>No Project selected";
		}
		// Catches both no selection and a file that was deleted or moved after it was chosen.
		if (sourceFile == null || sourceFile.exists() == false){
			error = true;
			errMessage += "<li>File not found";
			this.fileSelectionField.clearFileDisplay();
		}

		Map<DataSet,String> dataSet2header = new HashMap<>();

		Set<String> names = new HashSet<>();
		
		if (error == false) {
			// i walks the three parallel lists together, so it is increased on both the skip path
			// and the normal path.
			int i = 0;
			for (String header : this.currentHeaders){
				// skip columns marked as ignored
				if (!currentDataSetNameFields.get(i).isEnabled()) {
					i++;
					continue;
				}
				DataType dataType = this.currentDataTypeComboBoxes.get(i).getCurrentSelectedObject();
				if (dataType == null) {
					error = true;
					errMessage+= "<li>No Data Type entered for row: " + header;
				}
				String name = this.currentDataSetNameFields.get(i).getFirstEntry();
				if (name.isEmpty()) {
					error = true;
					errMessage += "<li>Data Set has no name in row: " + header;
				}
				else if (names.contains(name)){
					error = true;
					errMessage += "<li>Duplicate Data Set name entry: " + name;
				}
				else if (AnnoIndex.getInstance().dataSet_CHECK_IF_NAME_IS_TAKEN(name)){
					error= true;
					errMessage += "<li>Data Set name already exists: " + name;
				}
				else{
					names.add(name);
				}
				// Builds the DataSet even for a row with errors; the map only reaches the import
				// task when no error was found anywhere.
				DataSet f = new DataSet(finalProjectAnno, finalLocationSet, dataType, name, "");
				dataSet2header.put(f, header);
				i++;
			}
			// Ignoring every column leaves the map empty, which counts as an error.
			if (dataSet2header.isEmpty()) {
				error= true;
				errMessage += "<li>No data columns selected for entry";
			}
		}
		
		if (error == true) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
			dialog.setVisible(true);
			// Re-enables the buttons so the user can correct the entries and submit again.
			buttonsEnabled(true, true, true);
		}
		else {
		
			 // Pairs each new Data Set with the header of the column it came from.
			 DatabaseTask task = new ImportDataSetToDB(this, finalLocationSet,  dataSet2header, sourceFile, fileType);
			 task.runTaskWithModalProgressDisplay();
			 // Closes the menu only after a successful import and only when the global setting
			 // asks for it; otherwise the menu stays open with its buttons re-enabled.
			 if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
				 GuiUtilityMethods.closeFrame(ImportDataSetMenu.this);
			 }
			 buttonsEnabled(true, true, true);
			 
		}
	}

	/**
	 * The first flag controls submit, the second cancel, and the third both add buttons.
	 */
	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel, boolean enableAddButtons) {
		this.cancelButton.setEnabled(enableCancel);
		this.submitButton.setEnabled(enableSubmit);
		this.addProjectButton.setEnabled(enableAddButtons);
		this.addDataTypeButton.setEnabled(enableAddButtons);
	}

	/**
	 * Called by the file selection panel; it rescans whatever file is selected at that moment.
	 */
	@Override
	public void updated(Object object) {
		File selectedFile = this.fileSelectionField.getSelectedFile();
		scanFile(selectedFile);
	}
}
