/*
 * Shows a form that imports a tiled data set. The user picks a file and a sequence set, and a
 * TiledSetConfigPanel collects the remaining settings. On submit, the panel's configuration gets
 * the file attached and is passed to an ImportTiledSetToDB task. The config panel listens to the
 * sequence-set combo so it follows the selection, and initSettings hands it the starting selection
 * directly. Validation merges the panel's own error items with the file check into one HTML list.
 */
package gui.menus.imports;

import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import gui.menus.components.commonelements.FileSelectionPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.TiledSetConfigPanel;
import gui.menus.components.commonelements.TiledSetConfiguration;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ImportTiledSetToDB;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import settings.DefaultSettings;
import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;

/**
 * Imports a Tiled Data Set from a file under the selected Sequence Set.
 */
public class ImportTiledMenu extends MenuPanel {

	private final GenericComboBox<SequenceSet> seqSetCombo;
	private final FileSelectionPanel fileSelectionField;
	private final TiledSetConfigPanel tsConfigPanel;
	
	public ImportTiledMenu(){
		AnnoIndex index = AnnoIndex.getInstance();
		seqSetCombo = new GenericComboBox<SequenceSet>(index.sequenceSets_GET_ALL_ORDERED());
		tsConfigPanel = new TiledSetConfigPanel(true, true, true, true, true, true, false);
		fileSelectionField = new FileSelectionPanel();
		
		// Listeners are registered before initSettings changes the selection, so the config panel
		// hears about a preferred Sequence Set.
		initButtonListeners();
		initListeners();
		initSettings();
		initLayout();
	}
	
	private void initListeners(){
		seqSetCombo.addListener(tsConfigPanel);
	}

	private void initSettings(){
		SequenceSet defaultSeqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		// A preferred Sequence Set is applied only if one is configured; otherwise the combo keeps
		// its initial selection.
		if (defaultSeqSet != null) seqSetCombo.setObjectAsSelected(defaultSeqSet);

		//Init config panel for the selected Sequence Set
		tsConfigPanel.newSelection(seqSetCombo.getCurrentSelectedObject());
		
		// The third flag controls the file selection field, so all three controls start enabled.
		buttonsEnabled(true, true, true);
	}

	private void initLayout(){
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		fileSelectionField.setBorder(GuiUtilityMethods.getTitledBorder("Select a File"));
		fileSelectionField.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH,20));
		mainPanel.add(fileSelectionField);
		
		mainPanel.add(GuiUtilityMethods.getComboPanel(seqSetCombo, "Select Sequence Set"));
		mainPanel.add(tsConfigPanel);
		mainPanel.add(Box.createVerticalGlue());
		
		add(mainPanel, BorderLayout.CENTER);
	}
	
	
	private void initButtonListeners(){
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae){
				GuiUtilityMethods.closeFrame(ImportTiledMenu.this);
			}
		});
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae){
				attemptToFinalize();
			}
		});
	}
	
	
	private void attemptToFinalize(){
		File sourceFile = fileSelectionField.getSelectedFile();
		
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		
		// A null result means the panel is valid; any other string is HTML list items appended as
		// is after the opening list tag.
		String tsConfigError = tsConfigPanel.getErrorStringIfNotValidState();
		if (tsConfigError != null){
			error = true;
			errMessage += tsConfigError;
		}
		
		// A missing file also clears the file display, so a stale path is not left shown after the
		// error.
		if (sourceFile == null || !sourceFile.exists()){
			error = true;
			errMessage += "<li>File not found";
			fileSelectionField.clearFileDisplay();
		}

		if (error){
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
			dialog.setVisible(true);
		}else{
			TiledSetConfiguration config = tsConfigPanel.getConfiguration();
			// The file is attached to the configuration only after validation, so the task never
			// receives a file that failed the existence check.
			config.setWigFile(sourceFile);
			DatabaseTask task = new ImportTiledSetToDB(this, config);
			task.runTaskWithModalProgressDisplay();

			if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) GuiUtilityMethods.closeFrame(this);
			buttonsEnabled(true, true, true);
		}
	}


	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel, boolean enableAddButtons){
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
		fileSelectionField.setEnabled(enableAddButtons);
	}
}
