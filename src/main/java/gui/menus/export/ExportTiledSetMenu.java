/*
 * Exports a chosen tiled set to a text file through ExportTiledSet, rounding values to a
 * user-chosen number of decimal digits. The sequence-set combo is registered as a listener source
 * for the tiled-set combo, so changing the sequence set changes which tiled sets are offered;
 * initSettings then preselects the preferred or first sequence set. On submit, attemptToFinalize
 * disables both buttons, requires a tiled set, asks for a destination with a "txt" suffix, runs
 * the task modally with the spinner value, and re-enables the buttons on every return path.
 */
package gui.menus.export;

import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.indices.AnnoIndex;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ExportTiledSet;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import settings.GlobalSettings;

import utilities.FileAndStringUtilities;
import utilities.gui.GuiUtilityMethods;

public class ExportTiledSetMenu extends MenuPanel {
	private final GenericComboBox <SequenceSet> ssCombo;
	/**
	 * Offers only the tiled sets that the index map ties to the sequence set chosen in ssCombo.
	 */
	private final GenericConditionalComboBox <TiledSet, SequenceSet> ts2ssCombo;
	private final JToolTippedSpinner rounderSpin;
	public ExportTiledSetMenu(){
		submitButton.setToolTipText("Export Tiled Set");
		AnnoIndex ai = AnnoIndex.getInstance();
		this.ssCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		this.ts2ssCombo = new GenericConditionalComboBox<TiledSet, SequenceSet>(ai.tiledSet_GET_ALL_ORDERED(), ai.tiledSets_GET_SEQUENCESET_MAP());
		// Starts at 3 digits behind the decimal point, ranging from 0 to 8 in steps of 1.
		this.rounderSpin = new JToolTippedSpinner(new SpinnerNumberModel(3,0,8,1));
		initListeners();
		// initListeners comes before initSettings so the sequence-set selection made there already
		// filters the tiled-set combo.
		initSettings();
		initButtons();
		initLayout();
	}
	private void initListeners(){
		ssCombo.addListener(ts2ssCombo);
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
	private void initLayout(){
		JPanel mainPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		JPanel ssPanel = GuiUtilityMethods.getComboPanel(ssCombo, "Select Sequence Set");
		JPanel lsPanel = GuiUtilityMethods.getComboPanelWithSearch(ts2ssCombo, "Select Tiled Set", false);
		JPanel setPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Additional Settings");
		JPanel roundPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3, rounderSpin, " # digits behind decimal to retain");
		// The tooltip advises zero digits for integer input, since otherwise stored values come
		// back as numbers like 5.0000000002 and bloat the file.
		roundPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The values will be rounded to the chosen number of singificant digits.  If your input values were integers, set this to zero (otherwise due to data compression you will get numbers like <i>5.0000000002</i> and your file size will be considerably bloated).", 100, "<br>"));
		setPanel.add(roundPanel);
		
		mainPanel.add(ssPanel);
		mainPanel.add(lsPanel);
		mainPanel.add(setPanel);
		mainPanel.add(Box.createVerticalGlue());
		add(mainPanel, BorderLayout.CENTER);
	}
	private void initButtons() {
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				GuiUtilityMethods.closeFrame(ExportTiledSetMenu.this);
			}});
		submitButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				attemptToFinalize();
			}});
	}
	private void attemptToFinalize(){
		// Both buttons stay off through validation, the save prompt and the task, so only one
		// export can run at once.
		buttonsEnabled(false, false);
		TiledSet tiledSet = ts2ssCombo.getCurrentSelectedObject();
		
		//now check for errors
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		
		// A null selection stops the export before any file prompt.
		if (tiledSet == null){
			error = true;
			errMessage += "<li>No Tiled Set selected.";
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
		destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "txt");
		// A missing destination or a refused overwrite returns here with the buttons turned back
		// on.
		if (destination == null || ! GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)){
			buttonsEnabled(true, true);
			return;
		}
		
		//Launch worker
		DatabaseTask task = new ExportTiledSet(this, tiledSet, (Integer)rounderSpin.getValue(), destination);
		task.runTaskWithModalProgressDisplay();
		
		if (task.wasSuccessful()){
			//Check if user wants to open the file or containing directory
			GuiUtilityMethods.checkIfUserWantsToOpenDirectory(destination, this);
			//close
			if (GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) GuiUtilityMethods.closeFrame(ExportTiledSetMenu.this);
		}
		// Runs after both success and failure, so the menu stays usable if the export fails.
		buttonsEnabled(true, true);
	}
	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel){
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
	}

}
