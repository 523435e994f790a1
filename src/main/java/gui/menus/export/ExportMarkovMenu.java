/*
 * Collects export settings for a Markov background model and hands them to an ExportMarkovModel
 * database task. The constructor builds a sequence-set combo and a location-set combo that listens
 * to it. It then fills in the initial selection and lays out the form. The submit action checks
 * that a location set is chosen, asks for a save file, and runs the task under a modal progress
 * display. The submit and cancel buttons are disabled while this runs and re-enabled on every exit
 * path.
 */
package gui.menus.export;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ExportMarkovModel;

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

public class ExportMarkovMenu extends MenuPanel {
	
//--------RESOURCE BUTTONS------*
	private final GenericComboBox<SequenceSet> ssCombo;
	/**
	 * Built from all location sets plus a location-set-to-sequence-set map, and registered as a
	 * listener of ssCombo; its current selection is the only resource value the export reads.
	 */
	private final GenericConditionalComboBox<LocationSet,SequenceSet> ls2ssCombo;

//--------SETTINGS----------*
	private final JToolTippedSpinner markovSpin;

//-----INITIALIZATION-------*
	public ExportMarkovMenu() {
		super();
		
		submitButton.setToolTipText("Export Markov Model");
		AnnoIndex annoIndex=AnnoIndex.getInstance();
		
		ssCombo = new GenericComboBox<SequenceSet>(annoIndex.sequenceSets_GET_ALL_ORDERED());
		ls2ssCombo = new GenericConditionalComboBox<LocationSet,SequenceSet>(annoIndex.locationSet_GET_ALL_ORDERED(), annoIndex.locationSets_GET_SEQUENCESET_MAP());
		// Starts at order 4 and allows whole orders from 0 to 5 in steps of 1, so the value read
		// on submit is always an Integer in that range.
		markovSpin = new JToolTippedSpinner(new SpinnerNumberModel(4,0,5,1));
		
		// Listeners are wired before initSettings sets the first selection, so ls2ssCombo is
		// already registered when ssCombo's initial selection is made.
		initListeners();
		initSettings();
		initButtons();
		initLayout();
	}
	private void initListeners() {
		ssCombo.addListener(ls2ssCombo);
	}
	private void initSettings() {
		// A preferred sequence set from the global settings wins; when none is stored, the first
		// entry of the ordered list is selected instead.
		SequenceSet seqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
		if (seqSet!=null)
			ssCombo.setObjectAsSelected(seqSet);
		else
			ssCombo.setFirstObjectAsSelected();
	}
	private void initLayout() {
		JPanel mainPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		
		JPanel ssPanel = GuiUtilityMethods.getComboPanel(ssCombo, "Select Sequence Set");
		JPanel lsPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, "Select Location Set",false);
		JPanel bgPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Background Model Settings");
		JPanel markov = GuiUtilityMethods.leftAlignUsingBoxLayout(3,markovSpin," Markov model order");
		markov.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Select the order of Markov model that will be constructed from the set of all promoter sequences.  (order '0' is the same as ACGT frequencies, order '1' considers the frequencies of all combinations of two bases, and so forth.)", 100, "<br>"));
		bgPanel.add(markov);
		
		mainPanel.add(ssPanel);
		mainPanel.add(lsPanel);
		mainPanel.add(bgPanel);
		mainPanel.add(Box.createVerticalGlue());
		mainPanel.add(Box.createVerticalGlue());
		
		add(mainPanel, BorderLayout.CENTER);
	}
	private void initButtons() {
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				GuiUtilityMethods.closeFrame(ExportMarkovMenu.this);			
			}
		});
		
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				attemptToFinalize();
			}
		});
	}
	
//-----IMPLEMENTATION-------*
	private void attemptToFinalize() {
		// Both buttons are disabled during validation and export so the action cannot be started
		// twice; each branch below turns them back on.
		buttonsEnabled(false,false);	
		LocationSet locSet = ls2ssCombo.getCurrentSelectedObject();
		boolean error = false;
		String errMessage = "<html><b>Missing parameter(s):<ul>";
		
		if (locSet == null) {
			error=true;
			errMessage += "<li>No Location Set selected.";
		}
		
		// JOptionPane.createDialog returns a modal dialog, so setVisible blocks until the user
		// dismisses the message, and only then are the buttons restored.
		if (error) {
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage(errMessage);
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);	
			JDialog dialog = optionPane.createDialog(getRootPane(), "");
			dialog.setVisible(true);
			buttonsEnabled(true,true);
			return;
		}
		
		File destination = GuiUtilityMethods.promptUserForSaveFile(this);
		// The suffix is added before the null test below; a name without an extension gets ".txt".
		destination = FileAndStringUtilities.addSuffixIfNonePresent(destination, "txt");
		
		// If there is no destination or the user declines to overwrite an existing file, nothing
		// is exported and the form is simply re-enabled.
		if (destination!=null && GuiUtilityMethods.fileOverwriteOkOrNotNeeded(destination, this)) {
			// Only the location set, the spinner's order and the file go to the task; the selected
			// sequence set is not passed on.
			DatabaseTask task = new ExportMarkovModel(this,locSet,(Integer)markovSpin.getValue(),destination);
			task.runTaskWithModalProgressDisplay();

			// The offer to open the folder and the optional auto-close happen only after a
			// successful run; on failure the form stays open with its values.
			if (task.wasSuccessful()) {
				GuiUtilityMethods.checkIfUserWantsToOpenDirectory(destination, this);
				if (GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
					GuiUtilityMethods.closeFrame(this);
				}
			}
			buttonsEnabled(true,true);
		} else
			buttonsEnabled(true,true);
	}
	/**
	 * The submit flag is given first and the cancel flag second.
	 */
	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel) {
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
	}
}
