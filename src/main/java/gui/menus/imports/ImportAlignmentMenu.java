/*
 * Builds a menu panel that imports an alignment file into the database as a new Alignment Block
 * Location Set. The user picks a file, a reference Sequence Set, the header naming that set inside
 * the file, a name and description, and optional background frequencies. Choosing a file triggers
 * a header scan that fills the header combo; submitting validates every input and then runs an
 * ImportAlignmentToDB task. currentSelectedFile is shared by the file listener, the header scan
 * and the final submission. isMauve selects between two file formats in both the scan and the
 * import.
 */
package gui.menus.imports;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

import gui.interfaces.UpdateListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.BGChoicePanel;
import gui.menus.components.commonelements.FileSelectionPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.NameOptionsBox;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ImportAlignmentToDB;

import io.database.DatabaseFetcher;
import io.flatfiles.ImportAlignment;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import settings.DefaultSettings;
import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class ImportAlignmentMenu extends MenuPanel{
	private final GenericComboBox<SequenceSet> seqSetCombo;
	private final GenericComboBox<String> headersCombo;
	private final TextEditorPanel lsAnno = TextEditorPanel.getStandardNameDescMenu();
	private final FileSelectionPanel fileSelectionField;
	private final BGChoicePanel bgChoice;
	/**
	 * Fixed at construction; passed to both the header scan and the import task, and picks the
	 * format hint shown when no headers are found.
	 */
	private final boolean isMauve;
	/**
	 * Null until a file is chosen, and set back to null whenever the scan finds no headers or
	 * fails, so submitting then reports "File not found".
	 */
	private File currentSelectedFile=null;
	
	/**
	 * All components are created before the init calls because initSettings, initListeners and
	 * initLayout all use these fields.
	 */
	public ImportAlignmentMenu(boolean isMauve){
		AnnoIndex index = AnnoIndex.getInstance();
		this.isMauve = isMauve;
		seqSetCombo = new GenericComboBox<SequenceSet>(index.sequenceSets_GET_ALL_ORDERED());
		headersCombo = new GenericComboBox<String>(new ArrayList<String>());
		fileSelectionField = new FileSelectionPanel();
		bgChoice = new BGChoicePanel(true, true);
		initSettings();
		initListeners();
		initLayout();
	}
	
	private void initLayout(){
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		fileSelectionField.setBorder(GuiUtilityMethods.getTitledBorder("Select a File"));
		fileSelectionField.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Load an alignment file.  See manual for file format specifications.", 100, "<br>"));
		fileSelectionField.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		mainPanel.add(fileSelectionField);
		
		JPanel ssPanel = GuiUtilityMethods.getComboPanel(seqSetCombo.getJComboBox(), "Select Reference Sequence Set");
		ssPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The selected <b>Sequence Set</b> must be included in the alignment, "
				+ "and <font color=red>the <b>Sequence</b>s must have been concatenated in alphabetical name order.</font><i> Note that names "
				+ "differing only in a number at the end are sorted by number (e.g. chr8 before chr12).</i>", 100, "<br>"));
		mainPanel.add(ssPanel);
	
		JPanel namePanel = GuiUtilityMethods.getComboPanel(headersCombo.getJComboBox(), "Select header matching selected Sequence Set");
		namePanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Once a file is selected, it is scanned and the file names used to "
				+ "construct the alignment are displayed.  Select the name that corresponds to the reference <b>Sequence Set</b>.", 100, "<br>"));
		mainPanel.add(namePanel);
	
		JPanel annoPanel = new JPanel();
		annoPanel.setLayout(new BoxLayout(annoPanel, BoxLayout.Y_AXIS));
		annoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation"));
		annoPanel.add(lsAnno);
		mainPanel.add(annoPanel);
		
		// When the background menu is hidden the panel is simply not added, but attemptToFinalize
		// still reads its current choices.
		if (!GlobalSettings.getInstance().isHideBackgroundCalculationMenu()){
			mainPanel.add(bgChoice);
		}
		
		this.add(mainPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Fills the header combo from the current file. The combo is cleared first so headers from an
	 * earlier file never remain; with no file it stays empty, which makes submission report a
	 * missing header.
	 */
	private void updateFile(){
		headersCombo.removeAll();
		if (currentSelectedFile == null) return;

		try{
			List<String> names = ImportAlignment.getSequenceFileNames(currentSelectedFile, isMauve);
			// An empty list means the file did not match the expected format. The user is told,
			// and the selection is cleared so a bad file cannot be submitted.
			if (names.isEmpty()) {
				//pop up informing user that file is in invalid format
				JOptionPane optionPane = new JOptionPane();
				if (isMauve) optionPane.setMessage("Could not find header names in file.  Should be in format: '#Sequence1File C:\\genomefile.fasta'");
				else optionPane.setMessage("Could not find header names in file.  Should be in format: '#GENOME=genome name'");
				optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);  
				JDialog dialog = optionPane.createDialog(getRootPane(), "");
				dialog.setVisible(true);
				
				//reset file selection
				currentSelectedFile = null;
				fileSelectionField.clearFileDisplay();
				return;
			}
			// Headers are added in the order the scan returns them, and the first one is
			// preselected.
			for (String name: names){
				headersCombo.addObjectToEndOfList(name);
			}
			headersCombo.setFirstObjectAsSelected();
			
		} catch (IOException e){
			SoundController.getInstance().playError();
			BottomDisplay.getInstance().setText("Error reading file: "+currentSelectedFile.getName(), 10000);

			e.printStackTrace();
			//pop up informing user of error
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage("Error reading file");
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);  
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			
			//reset file selection
			currentSelectedFile = null;
			fileSelectionField.clearFileDisplay();
			return;
		}
	}
	
	private void initListeners(){
		// Right-clicking the name or description entry offers existing Alignment Block Location
		// Sets of the selected Sequence Set as templates. The chosen set's name and description
		// are copied into entries 0 and 1. With no such sets, a status message is shown for 2000
		// ms instead.
		ActionListener entryListener = new ActionListener(){
			public void actionPerformed(ActionEvent e){
				SequenceSet obj = seqSetCombo.getCurrentSelectedObject();
				if (obj==null) return;
				List<? extends Object> list = AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_AND_LOCATIONTYPE_ORDERED(obj, LocationType.AlignmentBlock);
				if (list.isEmpty()) {
					SoundController.getInstance().playError();
					BottomDisplay.getInstance().setText("No existing Location Sets of type 'Alignment Block' available...", 2000);
					return;
				}
				NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameDesc("Location Set"));
				GUIController.getInstance().launchInModalFrame(box, new Dimension(400,450),
						"Choose existing alignment Location Set as template");
				if (!box.entrySubmitted()) return;
				Annotated annotated = (Annotated) box.getSelectedObject();
				SoundController.getInstance().playClick1();
				lsAnno.setText(0, annotated.getName());
				lsAnno.setText(1, annotated.getDescription());
			}
		};
		lsAnno.addRightClickActionListenerToEntry(0, entryListener);
		lsAnno.addRightClickActionListenerToEntry(1, entryListener);
		
		fileSelectionField.addUpdateListener(new UpdateListener(){
			public void updated(Object value) {
				File f = fileSelectionField.getSelectedFile();
				// Reselecting the same absolute path is ignored so the file is not scanned again.
				// If either file is null the scan always runs, so clearing the selection also
				// empties the header combo.
				if (f!=null && currentSelectedFile!=null){
					if (f.getAbsolutePath().equals(currentSelectedFile.getAbsolutePath())){
						return;
					}
				}
				currentSelectedFile = f;
				updateFile();
			}
		});
		
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				GuiUtilityMethods.closeFrame(ImportAlignmentMenu.this);
			}
		});
		
		submitButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize();
			}
		});
	}

	private void initSettings() {
		//initiate with default sequence set
		SequenceSet defaultSeqSet= GlobalSettings.getInstance().getPreferredSequenceSet();
		if (defaultSeqSet !=null) seqSetCombo.setObjectAsSelected(defaultSeqSet);
		else seqSetCombo.setFirstObjectAsSelected();
	}

	/**
	 * Reads every input, fetches or takes the background frequencies, then collects all validation
	 * failures into one HTML list before anything is imported.
	 */
	private void attemptToFinalize(){
		SequenceSet finalSeqSet = seqSetCombo.getCurrentSelectedObject();
		String header = headersCombo.getCurrentSelectedObject();
		String name = lsAnno.getEntry(0, true);
		String desc = lsAnno.getEntry(1, true);
		File sourceFile = currentSelectedFile;
		double[] acgtBG = null;
		// If the Sequence Set frequencies cannot be fetched, the user is told and nothing is
		// imported. acgtBG is null when neither background option is chosen.
		if (bgChoice.isUseSequenceSetSelected() && finalSeqSet!=null) {
			try {
				acgtBG = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(finalSeqSet);
			} catch (SQLException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(getRootPane(), "Could not read the background frequencies of the Sequence Set.", "", JOptionPane.ERROR_MESSAGE);
				return;
			} 
		} else if (bgChoice.isEnterManuallySelected()){
			acgtBG = bgChoice.getManualBackgroundFrequencies();
		}

		boolean error=false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		// The existence check is repeated here because the file may have been removed after it was
		// scanned.
		if (sourceFile==null || sourceFile.exists()!= true){
			error = true;
			errMessage += "<li>File not found";
		}
		if (finalSeqSet==null){
			error = true;
			errMessage += "<li>Sequence Set not selected";
		}
		if (header==null){
			error = true;
			errMessage += "<li>Header name not selected";
		}
		// The name must be non-blank and must not match an existing Location Set name.
		if (name.isEmpty()) {
			error = true;
			errMessage += "<li>Location name field is blank";
		} else if (AnnoIndex.getInstance().locationSet_GET_BY_NAME(name) !=null){
			error = true;
			errMessage += "<li>Location Set name already exists";
		}
		
		//checks for background choice
		if (bgChoice.isEnterManuallySelected()){
			if (bgChoice.getSumOfEnteredBackgroundFrequencies()<.9){
				error = true;
				errMessage += "<li>Sum of background frequencies should be close to 100%";
			} else if (bgChoice.getSumOfEnteredBackgroundFrequencies()>1.01){
				error = true;
				errMessage += "<li>Sum of background frequencies cannot exceed 100%";
			}
		}

		// Any failure shows the whole list in a single dialog and returns without importing.
		if (error){
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);  
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			return;
		}
	
		// The new set is always of type AlignmentBlock and bound to the chosen Sequence Set. The
		// selected header tells the import which sequences in the file belong to that set.
		LocationSet locationSet = new LocationSet(name, desc, LocationType.AlignmentBlock, null, finalSeqSet);
		DatabaseTask task = new ImportAlignmentToDB (this, locationSet, header, sourceFile, isMauve, acgtBG); 
		task.runTaskWithModalProgressDisplay();
		// The frame closes only after a successful task and only when the global
		// close-after-completion setting is on. Otherwise the menu stays open, and the buttons are
		// re-enabled whatever the outcome.
		if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) GuiUtilityMethods.closeFrame(ImportAlignmentMenu.this);
		buttonsEnabled(true);
	}
	
	private void buttonsEnabled(boolean enable){
		cancelButton.setEnabled(enable);
		submitButton.setEnabled(enable);
	}
}
