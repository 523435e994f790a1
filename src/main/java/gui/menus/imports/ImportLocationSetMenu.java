/*
 * Builds a Swing form for importing a flat file as a new Location Set tied to a chosen Sequence
 * Set. The constructor creates the combo boxes and file panel, then wires listeners, applies
 * default selections and lays out the panel, in that order. Right-clicking the name or description
 * entry offers existing Location Sets of the selected Sequence Set as templates. Submit runs
 * attemptToFinalize, which validates every input and scans the file. Only input with no errors and
 * a clean scan becomes a LocationSet that a database task imports with optional background
 * frequencies.
 */
package gui.menus.imports;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.BGChoicePanel;
import gui.menus.components.commonelements.FileSelectionPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.NameOptionsBox;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ImportLocationSetToDB;

import io.database.DatabaseFetcher;
import io.flatfiles.ScanFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.SQLException;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import settings.DefaultSettings;
import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class ImportLocationSetMenu extends MenuPanel{
	private final GenericComboBox<SequenceSet> seqSetCombo;
	private final GenericComboBox<LocationType> locationTypeCombo;
	/**
	 * Entry 0 holds the Location Set name and entry 1 its description, as both the template
	 * listener and attemptToFinalize index them.
	 */
	private final TextEditorPanel lsAnno = TextEditorPanel.getStandardNameDescMenu();
	private final FileSelectionPanel fileSelectionField;
	/**
	 * Fixed per menu instance and passed both to the file scanner and to the import task, so both
	 * read the file as the same format.
	 */
	private final ImportFileType importFileType;
	private final BGChoicePanel bgChoice;
	
	/**
	 * The fields must be assigned before the three init calls, since each of them reads the
	 * combos, the text panel or the background panel.
	 */
	public ImportLocationSetMenu(ImportFileType importFileType) {
		AnnoIndex index = AnnoIndex.getInstance();
		
		seqSetCombo = new GenericComboBox<SequenceSet>(index.sequenceSets_GET_ALL_ORDERED());
		locationTypeCombo = new GenericComboBox<LocationType>(LocationType.getNonSpecializedLocationTypes());
		
		fileSelectionField = new FileSelectionPanel();
		
		this.importFileType = importFileType;
		
		bgChoice = new BGChoicePanel(true, true);
		
		initListeners();
		initSettings();
		initLayout();
	}

	/**
	 * One listener instance is attached to both text entries, so a right-click on either one fills
	 * both from the chosen template.
	 */
	private void initListeners() {
		ActionListener al = new ActionListener() {
			@SuppressWarnings("unchecked") @Override
			public void actionPerformed(ActionEvent e) {
				SequenceSet obj = seqSetCombo.getCurrentSelectedObject();
				// No Sequence Set selected means no list to offer, so the click is ignored
				// silently.
				if(obj == null) { return; }
				
				List<? extends Object> list = AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_ORDERED(obj);
				// A Sequence Set with no Location Sets gives an error sound and a bottom-bar
				// message instead of an empty chooser.
				if(list.isEmpty()) {
					SoundController.getInstance().playError();
					BottomDisplay.getInstance().setText("No existing items available...", 2000);
					return;
				}
				NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameDesc("Location Set"));
				GUIController.getInstance().launchInModalFrame(box, new Dimension(400,450), "Choose existing Location Set as template");
				
				// Cancelling the chooser leaves both entries exactly as the user typed them.
				if(!box.entrySubmitted()) { return; }//entry was cancelled
				
				Annotated annotated = (Annotated) box.getSelectedObject();
				SoundController.getInstance().playClick1();
				// Overwrites both name and description, whichever entry was right-clicked.
				lsAnno.setText(0, annotated.getName());
				lsAnno.setText(1, annotated.getDescription());
			}
		};
		
		lsAnno.addRightClickActionListenerToEntry(0, al);
		lsAnno.addRightClickActionListenerToEntry(1, al);
	}

	/**
	 * Each selector panel is capped at the default menu width and 20 pixels high and stacked top
	 * to bottom inside mainPanel.
	 */
	private void initLayout() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		// SEQUENCE SET SELECTION
		JPanel ssPanel = new JPanel();
		ssPanel.setLayout(new BoxLayout(ssPanel, BoxLayout.LINE_AXIS));
		JComboBox gaBox = seqSetCombo.getJComboBox();
		ssPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Sequence Set"));
		ssPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		ssPanel.add(gaBox);
		mainPanel.add(ssPanel);
		
		// LOCATION TYPE
		JPanel ltPanel = new JPanel();
		ltPanel.setLayout(new BoxLayout(ltPanel, BoxLayout.LINE_AXIS));
		JComboBox ltBox = locationTypeCombo.getJComboBox();
		ltPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Location Type"));
		ltPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		ltPanel.add(ltBox);
		mainPanel.add(ltPanel);
		
		// USER INPUT
		JPanel annoPanel = new JPanel();
		annoPanel.setLayout(new BoxLayout(annoPanel, BoxLayout.Y_AXIS));
		annoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation"));
		annoPanel.add(lsAnno);
		mainPanel.add(annoPanel);
		
		// BACKGROUND FREQUENCIES
		if(!GlobalSettings.getInstance().isHideBackgroundCalculationMenu()) {
			mainPanel.add(bgChoice);
		}
		
		// FILE SELECTOR
		fileSelectionField.setBorder(GuiUtilityMethods.getTitledBorder("Select a File"));
		fileSelectionField.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		mainPanel.add(fileSelectionField);
		
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {				
				GuiUtilityMethods.closeFrame(ImportLocationSetMenu.this);
			}
		});
		
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				attemptToFinalize();
			}
		});
		
		this.add(mainPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Without a preferred Sequence Set the combo keeps its own initial selection; the location
	 * type always starts as ArrayProbe.
	 */
	private void initSettings() {
		SequenceSet defaultSeqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		if(defaultSeqSet != null) { seqSetCombo.setObjectAsSelected(defaultSeqSet); }
		locationTypeCombo.setObjectAsSelected(LocationType.ArrayProbe);
	}
	
	private void attemptToFinalize() {
		// importing a file as a new location set, so check whether all required components have been entered (name, location-type, file)
		
		SequenceSet finalSeqSet = seqSetCombo.getCurrentSelectedObject();
		LocationType finalLocationType = locationTypeCombo.getCurrentSelectedObject();
		String name = lsAnno.getEntry(0, true);
		String desc = lsAnno.getEntry(1, true);
		File sourceFile = fileSelectionField.getSelectedFile();
		
		// acgtBG stays null when no sequence set is chosen or when neither background option is
		// selected. Null is passed to the import task as is. If the fetch throws SQLException, the
		// user is told and nothing is imported.
		double[] acgtBG = null;
		if(bgChoice.isUseSequenceSetSelected() && finalSeqSet != null) {
			try {
				acgtBG = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(finalSeqSet);
			} catch (SQLException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(getRootPane(), "Could not read the background frequencies of the Sequence Set.", "", JOptionPane.ERROR_MESSAGE);
				return;
			}
		} else if(bgChoice.isEnterManuallySelected()) {
			acgtBG = bgChoice.getManualBackgroundFrequencies();
		}
		
		// Background frequencies are fetched before this check, so a database failure ends the
		// attempt before any missing-parameter message is shown.
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		
		if(finalSeqSet == null) {
			error = true;
			errMessage += "<li>Sequence Set not selected";
		}
		
		if(finalLocationType == null) {
			error = true;
			errMessage += "<li>Location Type not selected";
		}
		
		if(name.isEmpty()) {
			error = true;
			errMessage += "<li>Location name field is blank";
		} else if(AnnoIndex.getInstance().locationSet_GET_BY_NAME(name) != null) {
			error = true;
			errMessage += "<li>Location Set name already exists";
		}
		
		if(sourceFile == null || sourceFile.exists() == false) {
			error = true;
			errMessage += "<li>File not found";
			
			// clear file display
			fileSelectionField.clearFileDisplay();
		}
		
		// The accepted sum runs from 0.9 to 1.01: four entries of 0.25 sum to 1.0 and pass, four
		// of 0.2 sum to 0.8 and fail as too low, and four of 0.3 sum to 1.2 and fail as too high.
		if(bgChoice.isEnterManuallySelected()) {
			if(bgChoice.getSumOfEnteredBackgroundFrequencies() < 0.9) {//a slight variance is allowed
				error = true;
				errMessage += "<li>Sum of background frequencies should be close to 100%";
			} else if(bgChoice.getSumOfEnteredBackgroundFrequencies() > 1.01) {
				error = true;
				errMessage += "<li>Sum of background frequencies cannot exceed 100%";
			}
		}
		
		// Every failed check adds its own list item, so the user sees all problems in one dialog
		// rather than one per submit.
		if(error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
		} else {//no errors found
			// check file
			ScanFile scanner = new ScanFile(importFileType, sourceFile,0);
			scanner.scanFile(false,null);
			// Checked only after all form fields pass, so a file is scanned only when the rest of
			// the input is complete.
			String scanError = scanner.getErrorHtmlOrNullifValid();//returns html if error, or null if valid
			
			// determine whether contains annotations
			boolean hasAnnotation = scanner.containsHeaderCaseInsensitive("ANNO_TAG") || scanner.containsHeaderCaseInsensitive("ANNOTATION");
			
			if(scanError != null) {
				JOptionPane optionPane = new JOptionPane();
				optionPane.setMessage(scanError);
				optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
				JDialog dialog = optionPane.createDialog(getRootPane(), "");
				dialog.setVisible(true);
			} else {
				// valid location set
				// create Location Set
				LocationSet locationSet = new LocationSet(name, desc, finalLocationType, null, finalSeqSet);
				
				// give to a db-task
				DatabaseTask task = new ImportLocationSetToDB(this, locationSet, sourceFile, importFileType, hasAnnotation, acgtBG);
				// The progress display is modal, so the success check below reads the finished
				// task.
				task.runTaskWithModalProgressDisplay();
				
				// The menu closes only on success and only when the global setting asks for it;
				// otherwise it stays open for another import.
				if(task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
					GuiUtilityMethods.closeFrame(this);
				}
				// Runs after every import attempt that reached the task, successful or not, so
				// both buttons are usable again if the menu stays open.
				buttonsEnabled(true);
			}
		}
	}
	
	/**
	 * Toggles the cancel and submit buttons inherited from MenuPanel together.
	 */
	private void buttonsEnabled(boolean enable) {
		cancelButton.setEnabled(enable);
		submitButton.setEnabled(enable);
	}
}
