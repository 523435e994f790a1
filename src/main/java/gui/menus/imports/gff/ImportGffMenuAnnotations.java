/*
 * Collects the user's choices for importing an already scanned GFF file as a Sequence Set, and
 * optionally a Location Set and Data Set, then hands them to an ImportGFF database task. The
 * constructor rejects a scanner whose parse did not succeed, fills the combo boxes from the
 * scanner's attributes and from AnnoIndex, and then calls initListeners, initSettings and
 * initLayout in that order. Which tabs appear depends on justSequenceSet, useExistingSequenceSet
 * and createDataSet. On submit, attemptToFinalize builds the annotation objects, validates them
 * into one HTML error list, asks the user to confirm any partly unmatched seqids, and then runs
 * the task modally.
 */
package gui.menus.imports.gff;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;

import gui.main.GUIController;
import gui.menus.components.commonelements.BGChoicePanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.util.AddDataTypeMenu;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ImportGFF;

import io.flatfiles.GffScanner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

public class ImportGffMenuAnnotations extends MenuPanel{

	private final GenericComboBox<String> tagCombo, descCombo;
	/**
	 * Sentinel for "no annotation"; attemptToFinalize compares the selection to it with ==, so the
	 * combo must hand back this same String instance.
	 */
	private final String NONE = "--Do Not Include Annotation--";
	/**
	 * Entry that stands for the GFF feature type itself rather than one of its attributes; unlike
	 * NONE it is passed on to ImportGFF as is.
	 */
	public static String TYPE = "<FEATURE TYPE>";
	
	private final boolean useExistingSequenceSet;
	private final GenericComboBox<SequenceSet> seqSetCombo;
	private final GenericComboBox<Species> speciesComboBox;
	private final JCheckBox spaceCheckBox;
	private final TextEditorPanel seqSetAnno = TextEditorPanel.getStandardNameDescMenu();
	private final BGChoicePanel bgChoiceForSeqSet;
	
	private final GenericComboBox<LocationType> locationTypeCombo;
	private final TextEditorPanel locSetAnno = TextEditorPanel.getStandardNameDescMenu();
	private final BGChoicePanel bgChoiceForLocSet;
	private final boolean createDataSet;
	private final JButton addDataTypeButton;
	private final GenericComboBox<DataType> dataTypeCombo;
	private final TextEditorPanel dataSetAnno = TextEditorPanel.getStandardNameDescMenu();
	
	private final GffScanner scanned;
	private final List<String> selectedTypes;
	/**
	 * True only when a new Sequence Set is being created and no feature types were selected; then
	 * only the Sequence Set tab is built and no Location Set or Data Set is made.
	 */
	private final boolean justSequenceSet;
	
	public ImportGffMenuAnnotations(GffScanner scannedScanner, List<String> selectedTypes, boolean createDataSet,
			boolean useExistingSequenceSet) {
		if (!scannedScanner.isSuccessfulParse()){
			throw new IllegalArgumentException("Scan must be completed before launching menu!");
		}
		
		this.scanned = scannedScanner;
		this.selectedTypes = selectedTypes;
		// Example: useExistingSequenceSet=false with an empty selectedTypes gives true;
		// useExistingSequenceSet=true gives false even when no types are selected.
		this.justSequenceSet = !useExistingSequenceSet && selectedTypes.isEmpty();
		
		// Both inserts go to index 0, so the final order is NONE, TYPE, then the attributes; this
		// needs the returned list to be modifiable.
		List<String> attributes = scannedScanner.getAttributesForTypes(selectedTypes, false);
		attributes.add(0, TYPE);
		attributes.add(0, NONE);
		
		tagCombo = new GenericComboBox<>(attributes);
		descCombo = new GenericComboBox<>(attributes);
		// Picks defaults case-insensitively: the description comes from "Note" and the tag from
		// "Name". If several spellings match, the last one wins.
		boolean foundNote = false;
		boolean foundName = false;
		for (String s: attributes){
			if (s.equalsIgnoreCase("Note")){
				foundNote = true;
				descCombo.setObjectAsSelected(s);
			}
			if (s.equalsIgnoreCase("Name")){
				foundName = true;
				tagCombo.setObjectAsSelected(s);
			}
		}
		if (!foundNote){
			descCombo.setObjectAsSelected(NONE);
		}
		// Without "Name", the tag falls back to TYPE when a Note was found, so the default never
		// has a description without a tag, which attemptToFinalize rejects. Example: attributes
		// {ID, note} give desc=note and tag=TYPE; {ID} gives NONE for both.
		if (!foundName){
			if (foundNote){
				tagCombo.setObjectAsSelected(TYPE);
			}else{
				tagCombo.setObjectAsSelected(NONE);
			}
		}
		
		this.useExistingSequenceSet = useExistingSequenceSet;
		seqSetCombo = new GenericComboBox<>(
				AnnoIndex.getInstance().sequenceSets_GET_ALL_ORDERED());
		speciesComboBox = new GenericComboBox<>(Species.getSortedByName());
		bgChoiceForSeqSet = new BGChoicePanel(false, true);
		spaceCheckBox  = new JCheckBox("Extract Sequence name from header text up to first space");

		spaceCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If selected, the FASTA header '>Chr1 blah blah blah' would be extracted as 'Chr1'."
				+ "  Otherwise, the entire header (except the '>') is used. (Keep in mind that the maximum allowed length for a <b>Sequence</b> name "
				+ "is " + StaticSettings.MAX_NAME_SIZE+".)", 100, "<br>"));
		
		// Header trimming at the first space is on by default; its state is passed straight to
		// ImportGFF.
		spaceCheckBox.setSelected(true);
		
		locationTypeCombo = new GenericComboBox<>(LocationType.getNonSpecializedLocationTypes());
		bgChoiceForLocSet = new BGChoicePanel(true, true);
		
		addDataTypeButton = new JButton(StaticSettings.ICON_ADD_SMALL);
		dataTypeCombo = new GenericComboBox<>(AnnoIndex.getInstance().dataTypes_GET_ALL_ORDERED());
		this.createDataSet = createDataSet;
		
		// Listeners and default selections are set before initLayout places the components in
		// tabs.
		initListeners();
		initSettings();
		initLayout();
	}
	
	private void initListeners(){
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				GuiUtilityMethods.closeFrame(ImportGffMenuAnnotations.this);
			}
		});
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize();
			}
		});
		// The add button is only placed in the Data Set tab under this same condition, so it is
		// wired only then.
		if (createDataSet){
			addDataTypeButton.addActionListener(new ActionListener() {	
				@Override
				public void actionPerformed(ActionEvent e) {
					attemptToAddDataType();
				}
			});
		}
		
	}
	/**
	 * The preferred Sequence Set from the global settings is selected if there is one, otherwise
	 * the first in the list. The species combo then follows that set's species, so a new Sequence
	 * Set defaults to the same species.
	 */
	private void initSettings(){
		SequenceSet defaultSeqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (defaultSeqSet != null){
			seqSetCombo.setObjectAsSelected(defaultSeqSet);
		}else{
			seqSetCombo.setFirstObjectAsSelected();
		}
		if (seqSetCombo.getCurrentSelectedObject() != null){
			speciesComboBox.setObjectAsSelected(seqSetCombo.getCurrentSelectedObject().getSpecies());
		}else{
			speciesComboBox.setFirstObjectAsSelected();
		}
		locationTypeCombo.setObjectAsSelected(LocationType.Other);
		dataTypeCombo.setFirstObjectAsSelected();
	}
	
	/**
	 * Tab indices are fixed by insertion order: Location Annotation 0, Sequence Set 0 or 1,
	 * Location Set 2, Data Set 3. The hard-coded indices 2 and 3 hold because those tabs are only
	 * added when tabs 0 and 1 already exist.
	 */
	private void initLayout(){
		
		JTabbedPane tabPane = new JTabbedPane();

		
		if (!justSequenceSet){
			//First tab
			JPanel locAnnoTab = new JPanel();
			locAnnoTab.setLayout(new BoxLayout(locAnnoTab, BoxLayout.Y_AXIS));
			locAnnoTab.add(GuiUtilityMethods.getComboPanel(tagCombo, "Select source for Annotation Tag"));
			locAnnoTab.add(GuiUtilityMethods.getComboPanel(descCombo, "Select source for Annotation Description"));
			locAnnoTab.add(Box.createVerticalGlue());
			
			tabPane.addTab("Location Annotation", locAnnoTab);
			tabPane.setToolTipTextAt(0, GuiUtilityMethods.wrapTextWithNewLine("<html>Optionally, you may choose to assign per-<b>Location</b> annotation tags and descriptions based on information extracted from the GFF entry.  "
					+ "The provided options are the attributes associated with at least one of the selected feature types, "
					+ "as well as the feature type itself (useful if your <b>Location Set</b> contains a mixture of feature types).", 100, "<br>"));
		}
		
		//Sequence Set tab
		JPanel seqSetTab = new JPanel();
		seqSetTab.setLayout(new BoxLayout(seqSetTab, BoxLayout.Y_AXIS));
		// An existing set needs only the combo; a new set needs a species, a name and description,
		// the header option and, unless hidden, the background panel.
		if (useExistingSequenceSet){
			JPanel tab = GuiUtilityMethods.getComboPanel(seqSetCombo,
					"Select Sequence Set");
			seqSetTab.add(tab);
			seqSetTab.add(Box.createVerticalGlue());
		}else{
			seqSetTab.add(GuiUtilityMethods.getComboPanel(speciesComboBox, 
					"Select Species"));
			JPanel annoPanel = new JPanel();
			annoPanel.setLayout(new BoxLayout(annoPanel, BoxLayout.Y_AXIS));
			annoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation for Sequence Set"));
			annoPanel.add(seqSetAnno);
			seqSetTab.add(annoPanel);
			JPanel cbPanel = GuiUtilityMethods.getCheckBoxPanelLeftAligned(spaceCheckBox);
			cbPanel.setBorder(GuiUtilityMethods.getTitledBorder("FASTA header name extraction"));
			seqSetTab.add(cbPanel);
			if (!GlobalSettings.getInstance().isHideBackgroundCalculationMenu()){
				seqSetTab.add(bgChoiceForSeqSet);
			}
			
		}
		
		tabPane.addTab("Sequence Set", seqSetTab);
		// The Sequence Set tab is first when the Location Annotation tab was skipped.
		int index = justSequenceSet ? 0 : 1;
		tabPane.setToolTipTextAt(index, GuiUtilityMethods.wrapTextWithNewLine("<html>Select a <b>Sequence Set</b> with <b>Sequence</b> names "
				+ "that match the <i>seqid</i> entries in the GFF file.", 100, "<br>"));
		
		if (!justSequenceSet){
			//Third tab
			JPanel locSetTab = new JPanel();
			locSetTab.setLayout(new BoxLayout(locSetTab, BoxLayout.Y_AXIS));
			
			JPanel lsLocationTypePanel = GuiUtilityMethods.getComboPanel(locationTypeCombo, "Select Location Type");
			locSetTab.add(lsLocationTypePanel);
			JPanel locSetAnnoPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Enter Annotation");
			locSetAnnoPanel.add(locSetAnno);
			locSetAnno.setPreferredSize(new Dimension(2000, 1000));
			locSetTab.add(locSetAnnoPanel);
			
			locSetTab.add(Box.createVerticalGlue());
			
			if (!GlobalSettings.getInstance().isHideBackgroundCalculationMenu()){
				locSetTab.add(bgChoiceForLocSet);
			}
			
			tabPane.addTab("Location Set", locSetTab);
			tabPane.setToolTipTextAt(2, GuiUtilityMethods.wrapTextWithNewLine("<html>Enter the annotation for the <b>Location Set</b> "
					+ "(which will be created using the selected feature types in the GFF file).", 100, "<br>"));
		
			if (createDataSet){
				//Fourth tab
				JPanel dataSetTab = new JPanel();
				dataSetTab.setLayout(new BoxLayout(dataSetTab, BoxLayout.Y_AXIS));
				JPanel dataTypePanel = GuiUtilityMethods.getComboPanel(addDataTypeButton, dataTypeCombo.getJComboBox(), 
						"Select Data Type");
				addDataTypeButton.setToolTipText("<html>Create new <b>Data Type</b>.");
				dataSetTab.add(dataTypePanel);
				
				JPanel dataSetAnnoPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Enter Annotation");
				dataSetAnnoPanel.add(dataSetAnno);
				dataSetAnno.setPreferredSize(new Dimension(2000, 1000));
				dataSetTab.add(dataSetAnnoPanel);
				dataSetTab.add(Box.createVerticalGlue());
				tabPane.addTab("Data Set", dataSetTab);
				
				tabPane.setToolTipTextAt(3, GuiUtilityMethods.wrapTextWithNewLine("<html>Enter the annotation for the <b>Data Set</b> "
						+ "(which will be created using the scores in the GFF file).", 100, "<br>"));
			}
		}
		
		
		add(tabPane, BorderLayout.CENTER);
	}

	/**
	 * Reads every tab, builds the objects, collects all validation problems before showing any,
	 * and only then confirms partial seqid mismatches and starts the import.
	 */
	private void attemptToFinalize(){
		//Form annotation for Location Set
		String tag = tagCombo.getCurrentSelectedObject();
		// Identity check against the sentinel turns "do not include" into null, which is what the
		// tag/description rule and ImportGFF receive.
		if (tag == NONE){
			tag = null;
		}
		String desc = descCombo.getCurrentSelectedObject();
		if (desc == NONE){ 
			desc = null;
		}
		
		//Form annotation for Sequence Set (and SequenceSet itself)
		SequenceSet seqSet;
		if (useExistingSequenceSet){
			seqSet = seqSetCombo.getCurrentSelectedObject();
		}else{
			// The new Sequence Set takes entries 0 and 1 of the editor as name and description;
			// ImportGFF is told to create it through the !useExistingSequenceSet argument.
			seqSet = new SequenceSet(
					speciesComboBox.getCurrentSelectedObject(),
					seqSetAnno.getEntry(0, true),
					seqSetAnno.getEntry(1, true));
		}
		
		LocationSet locSet = null;
		DataSet dataSet = null;
		if (!justSequenceSet){
			locSet= new LocationSet(
					locSetAnno.getEntry(0, true),
					locSetAnno.getEntry(1, true),
					locationTypeCombo.getCurrentSelectedObject(),
					null,
					seqSet);
			if (createDataSet){
				dataSet = new DataSet(
						null,
						locSet,
						dataTypeCombo.getCurrentSelectedObject(),
						dataSetAnno.getEntry(0, true),
						dataSetAnno.getEntry(1, true));
			}
			
		}
		
		// Each failed check appends an <li> item and sets error, so one dialog lists every
		// problem.
		boolean error = false;
		AnnoIndex ai = AnnoIndex.getInstance();
		String errMessage = "<html><b>Missing parameter(s):";
		// A per-Location description is only accepted together with a tag.
		if (!justSequenceSet && desc != null && tag == null){
			error = true;
			errMessage += "<li>If Location Annotation description is included, tag must also be included (tab#1)";
		}
		
		List<String> seqIDsNotInSeqSet = new ArrayList<String>();
		double[] bgSeqSet = null;
		double[] bgLocSet = null;
		if (!useExistingSequenceSet){
			if (seqSet.getName().isEmpty()){
				error = true;
				errMessage += "<li>Sequence Set name field is blank (tab#2)";
			}else if (ai.sequenceSet_GET_BY_NAME(seqSet.getName()) != null){
				error = true;
				errMessage += "<li>Sequence Set name already exists (tab#2)";
			}
			// For a new set, every GFF seqid must be among the FASTA chromosome names from the
			// same file. Example: seqids [chr1, chr2, chrM] and names [chr1, chr2] give one
			// mismatch, reported as "seqid not found ...: chrM".
			List<String> chromNames = scanned.getChromNames();
			List<String> seqIDs = scanned.getSeqIDs();
			List<String> seqIDsNotInFASTA = new ArrayList<String>();
			for(String id : seqIDs){
				if (!chromNames.contains(id)){
					seqIDsNotInFASTA.add(id);
				}
			}
			if (!seqIDsNotInFASTA.isEmpty()){
				error = true;
				if (seqIDsNotInFASTA.size() > 1){
					errMessage += "<li>GFF contains "+seqIDsNotInFASTA.size() + "'seqid's not found in the GFF FASTA entries (e.g. "+seqIDsNotInFASTA.get(0)+")";
				}else{
					errMessage += "<li>GFF contains a seqid not found in the GFF FASTA entries: " +seqIDsNotInFASTA.get(0);
				} 
			}
			// Manually entered background frequencies must sum to between 0.90 and 1.01. Example:
			// 0.95 passes, 0.85 gives "close to 100%", 1.02 gives "cannot exceed".
			if (bgChoiceForSeqSet.isEnterManuallySelected()){
				if (bgChoiceForSeqSet.getSumOfEnteredBackgroundFrequencies() < 0.90){
					error = true;
					errMessage += "<li>Sum of background frequencies should be close to 100% (tab#2)";
				}else if (bgChoiceForSeqSet.getSumOfEnteredBackgroundFrequencies() > 1.01){
					error = true;
					errMessage += "<li>Sum of background frequencies cannot exceed 100% (tab#2)";
				}
				bgSeqSet = bgChoiceForSeqSet.getManualBackgroundFrequencies();
			}
		}else{
			if (seqSet == null){
				error = true;
				errMessage += "<li>No Sequence Set selected (tab#2)";
			}else{
				// Each seqid is looked up by name in the chosen set; unmatched ones are kept for
				// the confirmation prompt and passed to ImportGFF.
				List<String> seqIDs = scanned.getSeqIDs();
				for(String id : seqIDs){
					if (ai.sequence_GET_BY_NAME(id, seqSet)==null){
						//If no sequence found by name
						seqIDsNotInSeqSet.add(id);
					}
				}
				if (seqIDsNotInSeqSet.size() == seqIDs.size()){
					error = true; //If none of the sequences were found, then throw error; partial mismatches are confirmed with the user below
					errMessage += "<li>None of the GFF 'seqid' entries match the <b>Sequence</b> names (e.g. "+seqIDs.get(0)+")";
				}
				
			}
		}
		//Error checking for Location Set/Data Set
		if (!justSequenceSet){
			// locSet is non-null here because it was built under the same !justSequenceSet
			// condition.
			if (locSet.getName().isEmpty()){
				error = true;
				errMessage += "<li>Location Set name field is blank (tab#3)";
			}else if (ai.locationSet_GET_BY_NAME(locSet.getName()) != null){
				error = true;
				errMessage += "<li>Location Set name already exists (tab#3)";
			}
			
			if (bgChoiceForLocSet.isEnterManuallySelected()){
				if (bgChoiceForLocSet.getSumOfEnteredBackgroundFrequencies() < 0.90){
					error = true;
					errMessage += "<li>Sum of background frequencies should be close to 100% (tab#3)";
				}else if (bgChoiceForLocSet.getSumOfEnteredBackgroundFrequencies() > 1.01){
					error = true;
					errMessage += "<li>Sum of background frequencies cannot exceed 100% (tab#3)";
				}
				bgLocSet = bgChoiceForLocSet.getManualBackgroundFrequencies();
			}
			
			// dataSet exists only when createDataSet is set and this is not a Sequence-Set-only
			// import.
			if (dataSet != null){
				if (dataSet.getDataType() == null){
					error = true;
					errMessage += "<li>Data Set requires Data Type (tab#4)";
				}
				if (dataSet.getName().isEmpty()){
					error = true;
					errMessage += "<li>Data Set name field is blank (tab#4)";
				}else if (ai.dataSet_CHECK_IF_NAME_IS_TAKEN(dataSet.getName())){
					error = true;
					errMessage += "<li>Data Set name already exists (tab#4)";
				}
			}
			
			
		}
		
		// Any error shows the list and returns without importing, leaving the menu open so the
		// user can correct it and submit again.
		if (error){
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this, "");
			dialog.setVisible(true);
			return;
		}
		// seqIDsNotInSeqSet is only filled when an existing Sequence Set is used, so new sets
		// never reach this prompt.
		if (!justSequenceSet){
			if (!seqIDsNotInSeqSet.isEmpty()){
				String msg = seqIDsNotInSeqSet.size()+" of " + scanned.getSeqIDs().size()+" 'seqid's in the GFF file do not match the Sequence Set (";
				// At most four names are listed. Example: with 6 unmatched ids a..f the text reads
				// "(a,b,c,d,...)"; with 5 it is the same, since i==4 adds the ellipsis and stops.
				for(int i = 0; i <seqIDsNotInSeqSet.size(); i++){
					if (i > 0){
						msg +=",";
					}
					if (i == 4){
						msg+="...";
						break;
					}
					msg+=seqIDsNotInSeqSet.get(i);
				}
				msg+=")";
				String[] options = {"Ignore These", "Cancel"};
				int n = JOptionPane.showOptionDialog(GUIController.getInstance().getFrame(), msg, "", JOptionPane.YES_NO_OPTION, 
						JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
				// showOptionDialog returns the index of the chosen option, so "Cancel" at index 1
				// equals NO_OPTION; closing the dialog gives CLOSED_OPTION.
				if (n == JOptionPane.NO_OPTION || n == JOptionPane.CLOSED_OPTION){ //On the "cancel" button or dialog closed
					return;
				}
			}
		}
			
		DatabaseTask task = new ImportGFF(this, scanned, tag, desc,
				!useExistingSequenceSet, seqSet, spaceCheckBox.isSelected(), bgSeqSet, 
				locSet, bgLocSet, bgChoiceForLocSet.isUseSequenceSetSelected(),
				selectedTypes, dataSet, seqIDsNotInSeqSet);
		// The task runs with a modal progress display; the menu closes only if the task succeeded
		// and the global setting asks for closing after completion.
		task.runTaskWithModalProgressDisplay();
		if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()){
			GuiUtilityMethods.closeFrame(this);
		}
	}
	
	/**
	 * Blocks closing of the parent dialog while the modal AddDataTypeMenu is open, then restores
	 * it. If no type was added, the combo stays unchanged; otherwise it is reloaded from AnnoIndex
	 * and the new type is selected.
	 */
	private void attemptToAddDataType(){
		AnnoIndex index = AnnoIndex.getInstance();
		//Add a new Data Type
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		AddDataTypeMenu menu = new AddDataTypeMenu();
		GUIController.getInstance().launchInModalFrame(
				menu, new Dimension(600, 400), "Add Data Type");
		GuiUtilityMethods.enableCloseOfParentalJDialog(this);
		DataType newDataType = menu.getAddedDataType();
		if (newDataType == null) return;
		
		dataTypeCombo.reinitializeBox(index.dataTypes_GET_ALL_ORDERED()); 
		dataTypeCombo.setObjectAsSelected(newDataType);
	}

}
