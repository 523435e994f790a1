/*
 * Shows one combo of sequence sets and exports the chosen set as a FASTA file through
 * ExportSequenceSetAsFasta. The constructor fills the combo from the index, then initSettings
 * preselects the stored preferred sequence set or, failing that, the first entry. On submit,
 * attemptToFinalize disables both buttons, checks that a set is selected, asks for a save file
 * with a "fasta" suffix, runs the task modally and re-enables the buttons on every return path.
 */
package gui.menus.export;

import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ExportSequenceSetAsFasta;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import settings.GlobalSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;

public class ExportSequenceSetMenu extends MenuPanel{
	private final GenericComboBox <SequenceSet> ssCombo;
	
	public ExportSequenceSetMenu(){
		AnnoIndex ai = AnnoIndex.getInstance();
		submitButton.setToolTipText("Export Sequence Set");
		this.ssCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		initListeners();
		initSettings();
		initButtons();
		initLayout();
	}
	private void initListeners(){
		
	}
	private void initLayout(){
		JPanel mainPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		JPanel ssPanel = GuiUtilityMethods.getComboPanel(ssCombo, "Select Sequence Set");
		mainPanel.add(ssPanel);
		mainPanel.add(Box.createVerticalGlue());
		add(mainPanel, BorderLayout.CENTER);
		
	}
	private void initSettings(){
		SequenceSet seqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (seqSet != null){
			ssCombo.setObjectAsSelected(seqSet);
		}
		else{
			ssCombo.setFirstObjectAsSelected();
		}
	}
	private void initButtons(){
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				GuiUtilityMethods.closeFrame(ExportSequenceSetMenu.this);
			}});
		submitButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				attemptToFinalize();
			}});
	}
	private void attemptToFinalize(){
		// Both buttons stay off during the dialogs and the task so only one export runs at a time.
		buttonsEnabled(false, false);
		SequenceSet seqSet = ssCombo.getCurrentSelectedObject();
			
		//now check for errors
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		
		// With no selection the error dialog is shown and the export stops before any file prompt.
		if (seqSet == null){
			error = true;
			errMessage += "<li>No <b>Sequence Set</b> selected.";
		}
		if (error){
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			buttonsEnabled(true, true);
			return;
		}
		
		//get save file
		File destination = GuiUtilityMethods.promptUserForSaveFile(this);
		// The null check follows the suffix step, so that step receives whatever the prompt
		// returned.
		destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "fasta");
		if (destination == null || ! GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)){
			buttonsEnabled(true, true);
			return;
		}
	
		//initiate worker Thread
		DatabaseTask task = new ExportSequenceSetAsFasta(this, seqSet, destination);
		task.runTaskWithModalProgressDisplay();
		if (task.wasSuccessful()){
			//Check if user wants to open the file or containing directory
			GuiUtilityMethods.checkIfUserWantsToOpenDirectory(destination, this);
			//close
			if (GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) GuiUtilityMethods.closeFrame(ExportSequenceSetMenu.this);
		}
		buttonsEnabled(true, true);
	}
	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel){
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
	}
}
